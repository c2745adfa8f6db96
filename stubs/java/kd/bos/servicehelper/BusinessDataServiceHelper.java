// Stand-in for the host's business data service: whole records from the data folder.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * selectFields is ignored here, so every property comes back, unlike the host, which loads
     * only the selected fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.find(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        Store.load(entity, filters).forEach(obj -> map.put(obj.getPkValue(), obj));
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
