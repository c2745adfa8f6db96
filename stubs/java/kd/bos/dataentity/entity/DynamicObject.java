// Stand-in for the host ORM's DynamicObject: a record of an entity (or a plain row) kept as case-insensitive properties.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.host.Store;

public class DynamicObject {
    private final String entity;
    private final Map<String, Object> data = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    /** Wraps a plain map: nested maps become objects, lists of maps entries. */
    public static DynamicObject of(String entity, Map<?, ?> raw) {
        DynamicObject obj = new DynamicObject(entity);
        raw.forEach((k, v) -> obj.data.put(k.toString(), wrap(entity == null ? null : entity + "." + k, v)));
        return obj;
    }

    private static Object wrap(String entity, Object v) {
        if (v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
            return v;
        }
        if (v instanceof Map) {
            return of(null, (Map<?, ?>) v);
        }
        if (v instanceof List && ((List<?>) v).stream().allMatch(x -> x instanceof Map)) {
            DynamicObjectCollection col = new DynamicObjectCollection(entity);
            for (Object row : (List<?>) v) {
                col.add(of(entity, (Map<?, ?>) row));
            }
            return col;
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    public String getEntityName() {
        return entity;
    }

    /** The names of the properties the object holds. */
    public Set<String> propertyNames() {
        return data.keySet();
    }

    public boolean containsProperty(String name) {
        return data.containsKey(name);
    }

    public boolean isReference(String name) {
        return Store.ref(entity, name) != null;
    }

    public Object get(String name) {
        if (data.containsKey(name)) {
            Object v = data.get(name);
            String target = Store.ref(entity, name);
            if (target != null && v != null && !(v instanceof DynamicObject)) {
                return Store.find(target, v);
            }
            return v;
        }
        if (name.toLowerCase().endsWith("_id") && isReference(name.substring(0, name.length() - 3))) {
            Object v = data.get(name.substring(0, name.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return Store.first(this, name);
        }
        // A property the object does not hold gives null in this stub; the host's DynamicObject
        // throws for a name its type does not define.
        return null;
    }

    public void set(String name, Object value) {
        if (!data.containsKey(name) && name.toLowerCase().endsWith("_id") && isReference(name.substring(0, name.length() - 3))) {
            name = name.substring(0, name.length() - 3);
        }
        if (isReference(name) && value instanceof String && ((String) value).matches("\\d+")) {
            value = Long.valueOf((String) value);
        }
        data.put(name, wrap(entity == null ? null : entity + "." + name, value));
    }

    public Object getPkValue() {
        return data.get("id");
    }

    public String getString(String name) {
        Object v = Store.plain(get(name));
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = data.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(entity == null ? null : entity + "." + name);
            data.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** The plain map that is stored: references by id, entries as lists of rows. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        data.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(r.toMap()));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = isReference(k) ? ((DynamicObject) v).getPkValue() : ((DynamicObject) v).toMap();
            }
            map.put(k, Store.plain(v));
        });
        return map;
    }

    @Override
    public String toString() {
        return String.valueOf(toMap());
    }
}
