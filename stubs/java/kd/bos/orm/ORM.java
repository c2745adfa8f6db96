// Stand-in for the host ORM entry point: DataSet rows to plain objects.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        String[] fields = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            DynamicObject obj = col.addNew();
            for (String f : fields) {
                obj.set(f, row.get(f));
            }
        }
        return col;
    }
}
