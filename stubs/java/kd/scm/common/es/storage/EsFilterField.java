// Stand-in for the Elasticsearch storage's filter: field, comparison and values ("=" means any of the values).
package kd.scm.common.es.storage;

public class EsFilterField {
    private final String field;
    private final String compareType;
    private final Object[] values;

    public EsFilterField(String field, String compareType, Object[] values) {
        this.field = field;
        this.compareType = compareType;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object[] getValues() {
        return values;
    }
}
