// Stand-in for the host's query service: rows of the selected fields from the data folder.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * algoKey is ignored here, and the rows are filtered and joined in memory from the data
     * folder's records, unlike the host, which runs the query against the database.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] select = selectFields.split(",");
        String[] keys = new String[select.length];
        String[] paths = new String[select.length];
        for (int i = 0; i < select.length; i++) {
            String[] part = select[i].trim().split("(?i)\\s+as\\s+");
            paths[i] = part[0].trim();
            keys[i] = part[part.length - 1].trim();
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject rec : Store.load(entity, filters)) {
            // 选了分录字段时每个分录行一行
            String entry = null;
            for (String path : paths) {
                String head = path.split("\\.")[0];
                if (path.contains(".") && rec.containsProperty(head) && rec.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? List.of() : rec.getDynamicObjectCollection(entry);
            for (int r = 0; r < Math.max(1, entryRows.size()); r++) {
                Object[] row = new Object[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    boolean inEntry = entry != null && paths[i].toLowerCase().startsWith(entry.toLowerCase() + ".");
                    row[i] = !inEntry ? Store.first(rec, paths[i])
                            : r < entryRows.size() ? Store.first(entryRows.get(r), paths[i].substring(entry.length() + 1)) : null;
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            // Only the first orderBy key and its direction count here, and a key that is not among
            // the selected names sorts on the first column; the host sorts on every listed key.
            String[] order = orderBy.trim().split("\\s+");
            int i = List.of(keys).indexOf(order[0]);
            Comparator<Object[]> cmp = Comparator.comparing(row -> row[Math.max(i, 0)], Comparator.nullsFirst(Store::compare));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? cmp.reversed() : cmp);
        }
        return new DataSet(keys, rows);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        try (DataSet ds = queryDataSet(entity, entity, selectFields, filters, orderBy)) {
            String[] fields = ds.getRowMeta().getFieldNames();
            while (ds.hasNext()) {
                kd.bos.algo.Row row = ds.next();
                DynamicObject obj = col.addNew();
                for (String f : fields) {
                    obj.set(f, row.get(f));
                }
            }
        }
        return col;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.load(entity, filters).isEmpty();
    }
}
