// Stand-in for the Elasticsearch storage's update of one document.
package kd.scm.common.es.storage;

public class EsBatchValue {
    private final Object id;
    private final EsPropertyValue[] values;

    public EsBatchValue(Object id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
