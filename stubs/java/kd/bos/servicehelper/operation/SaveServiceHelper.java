// Stand-in for the host's save operation: gives new records and entry rows ids and stores them in the data folder.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.id.ID;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            giveIds(obj);
            Map<String, Object> rec = obj.toMap();
            List<Map<String, Object>> table = Store.table(obj.getEntityName());
            // 已存的记录在原位置替换
            int at = 0;
            while (at < table.size() && !Store.equal(table.get(at).get("id"), obj.getPkValue())) {
                at++;
            }
            if (at < table.size()) {
                table.set(at, rec);
            } else {
                table.add(rec);
            }
        }
        Store.flush();
        return objects;
    }

    private static void giveIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk)) {
            obj.set("id", ID.genLongId());
        }
        for (String k : obj.propertyNames()) {
            if (!obj.isReference(k) && obj.get(k) instanceof DynamicObjectCollection) {
                obj.getDynamicObjectCollection(k).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
