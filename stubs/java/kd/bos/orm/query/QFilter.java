// Stand-in for the host ORM's QFilter: field, operator and value, joined with and/or from left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    /** Whether a record passes: one matching value is enough, so an entry field passes when one row does. */
    public boolean test(DynamicObject obj) {
        boolean ok = Store.values(obj, property).stream().anyMatch(v -> Store.test(v, cp, value));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            ok = (Boolean) nest[0] ? ok && next : ok || next;
        }
        return ok;
    }
}
