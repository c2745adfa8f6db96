// Stand-in for the shared SCM library's DataSetHelper: objects to a DataSet of the selected fields.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DataSetHelper {
    public static DataSet toDataSet(DynamicObject[] objects, String entity, String[] selectors) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject given : objects) {
            // 按所给实体读取引用
            DynamicObject obj = given.getEntityName() == null ? DynamicObject.of(entity, given.toMap()) : given;
            Object[] row = new Object[selectors.length];
            for (int i = 0; i < selectors.length; i++) {
                row[i] = Store.first(obj, selectors[i].trim());
            }
            rows.add(row);
        }
        return new DataSet(Arrays.stream(selectors).map(String::trim).toArray(String[]::new), rows);
    }
}
