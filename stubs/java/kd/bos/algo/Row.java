// Stand-in for the host's algo Row: one row of a DataSet, fields matched case-insensitively.
package kd.bos.algo;

import kd.bos.host.Store;

public class Row {
    private final String[] fields;
    private final Object[] values;

    Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        int i = DataSet.index(fields, field);
        return i < 0 ? null : values[i];
    }

    public String getString(String field) {
        Object v = Store.plain(get(field));
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
