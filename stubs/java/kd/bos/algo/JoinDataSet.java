// Stand-in for the host's algo join builder: a left join of two DataSets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] select;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        select = fields;
        return this;
    }

    public DataSet finish() {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows) {
            boolean matched = false;
            for (Object[] r : right.rows) {
                boolean eq = true;
                for (String[] k : keys) {
                    Object a = l[DataSet.index(left.fields, k[0])];
                    eq &= a != null && Store.equal(a, r[DataSet.index(right.fields, k[1])]);
                }
                if (eq) {
                    matched = true;
                    rows.add(pick(l, r));
                }
            }
            if (!matched) {
                rows.add(pick(l, null));
            }
        }
        return new DataSet(select, rows);
    }

    private Object[] pick(Object[] l, Object[] r) {
        Object[] row = new Object[select.length];
        for (int i = 0; i < select.length; i++) {
            int li = DataSet.index(left.fields, select[i]);
            int ri = DataSet.index(right.fields, select[i]);
            row[i] = li >= 0 ? l[li] : r != null && ri >= 0 ? r[ri] : null;
        }
        return row;
    }
}
