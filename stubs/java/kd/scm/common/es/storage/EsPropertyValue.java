// Stand-in for the Elasticsearch storage's property value.
package kd.scm.common.es.storage;

public class EsPropertyValue {
    private final String name;
    private final Object value;

    public EsPropertyValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
