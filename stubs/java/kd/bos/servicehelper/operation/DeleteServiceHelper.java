// Stand-in for the host's delete operation: removes records by pk from the data folder.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        List<Object> ids = List.of(pks);
        int before = Store.table(type.getName()).size();
        Store.table(type.getName()).removeIf(rec -> ids.stream().anyMatch(id -> Store.equal(rec.get("id"), id)));
        Store.flush();
        return before - Store.table(type.getName()).size();
    }
}
