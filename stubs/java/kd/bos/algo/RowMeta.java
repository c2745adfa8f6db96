// Stand-in for the host's algo RowMeta: the field names of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final String[] fields;

    RowMeta(String[] fields) {
        this.fields = fields;
    }

    public String[] getFieldNames() {
        return fields.clone();
    }
}
