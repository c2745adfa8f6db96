// Stand-in for the host's algo DataSet: an in-memory list of rows read once with a cursor.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.host.Expr;
import kd.bos.host.Store;

public class DataSet implements Iterable<Row>, AutoCloseable {
    final String[] fields;
    final List<Object[]> rows;
    private int pos;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    static int index(String[] fields, String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field.trim())) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new Row(fields, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        return new DataSet(fields, rows.subList(pos, rows.size()));
    }

    public int count(String field, boolean distinct) {
        int i = index(fields, field);
        List<Object> values = new ArrayList<>();
        for (Object[] row : rows.subList(pos, rows.size())) {
            values.add(Store.plain(row[i]));
        }
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> list = new ArrayList<>();
        for (Object[] row : rows.subList(pos, rows.size())) {
            if (seen.add(Arrays.asList(row))) {
                list.add(row);
            }
        }
        return new DataSet(fields, list);
    }

    /** The rows for which the filter expression holds. */
    public DataSet filter(String expression) {
        List<Object[]> list = new ArrayList<>();
        for (Object[] row : rows.subList(pos, rows.size())) {
            if (Expr.test(expression, f -> index(fields, f) < 0 ? null : row[index(fields, f)])) {
                list.add(row);
            }
        }
        return new DataSet(fields, list);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    @Override
    public void close() {
        // This stub's close only moves the cursor past the last row, so the set then reads as
        // empty; the host's DataSet close releases the query's resources.
        pos = rows.size();
    }
}
