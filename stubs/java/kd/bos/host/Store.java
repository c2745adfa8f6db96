// Stand-in for the host platform's data layer: the data folder (kd.data), its entity records, reference metadata and H2 databases.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static String dir;
    private static JSONObject entities;
    private static final Map<String, Connection> connections = new HashMap<>();
    private static Properties refs;

    private Store() {
    }

    /** The data folder; all state starts afresh when kd.data names another folder. */
    public static synchronized Path folder() {
        String d = System.getProperty("kd.data", "data");
        if (!d.equals(dir)) {
            dir = d;
            entities = null;
            for (Connection c : connections.values()) {
                try {
                    c.close();
                } catch (SQLException e) {
                    // 已关闭
                }
            }
            connections.clear();
        }
        return Paths.get(d).toAbsolutePath();
    }

    public static String read(String file, String empty) {
        Path p = folder().resolve(file);
        try {
            return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : empty;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void write(String file, Object value) {
        try {
            Files.createDirectories(folder());
            Files.writeString(folder().resolve(file), JSON.toJSONString(value, SerializerFeature.PrettyFormat), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized JSONObject entities() {
        folder();
        if (entities == null) {
            entities = JSON.parseObject(read("entities.json", "{}"));
        }
        return entities;
    }

    /** The stored records of an entity, as plain maps. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> table(String entity) {
        JSONObject all = entities();
        Object list = all.get(entity);
        if (list == null) {
            list = new ArrayList<>();
            all.put(entity, list);
        }
        return (List<Map<String, Object>>) list;
    }

    public static synchronized void flush() {
        write("entities.json", entities());
    }

    /** The target entity of a reference property, or null when the property is no reference. */
    public static synchronized String ref(String entity, String property) {
        if (refs == null) {
            refs = new Properties();
            for (String name : new String[]{"entity-refs.properties", "host/entity-refs.properties"}) {
                try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
                    if (in != null) {
                        Properties p = new Properties();
                        p.load(in);
                        p.forEach((k, v) -> refs.put(k.toString().toLowerCase(), v.toString().trim()));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return entity == null ? null : refs.getProperty((entity + "." + property).toLowerCase());
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> rec : new ArrayList<>(table(entity))) {
            DynamicObject obj = DynamicObject.of(entity, rec);
            if (matches(obj, filters)) {
                result.add(obj);
            }
        }
        return result;
    }

    public static DynamicObject find(String entity, Object id) {
        for (Map<String, Object> rec : table(entity)) {
            if (id != null && equal(rec.get("id"), id)) {
                return DynamicObject.of(entity, rec);
            }
        }
        return null;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Values a dotted path reaches from an object: references are walked, entry rows fanned out. */
    public static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, out);
        return out;
    }

    private static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                collect(row, path, out);
            }
        } else if (path == null) {
            out.add(obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj);
        } else if (obj instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) obj;
            int dot = path.indexOf('.');
            if (dot < 0 || d.containsProperty(path)) {
                collect(d.isReference(path) ? d.get(path + "_id") : d.get(path), null, out);
            } else {
                String head = path.substring(0, dot);
                String rest = path.substring(dot + 1);
                // ref.id 即引用的id，不必读被引用的记录
                boolean refId = "id".equalsIgnoreCase(rest) && d.isReference(head);
                collect(refId ? d.get(head + "_id") : d.get(head), refId ? null : rest, out);
            }
        }
    }

    public static Object first(Object obj, String path) {
        List<Object> v = values(obj, path);
        return v.isEmpty() ? null : v.get(0);
    }

    /** Plain form of a value for storage and comparison. */
    public static Object plain(Object v) {
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    private static Object norm(Object v) {
        v = plain(v);
        return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
    }

    public static boolean equal(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** One comparison of a filter or an expression: = != <> > >= < <= in. */
    public static boolean test(Object a, String op, Object b) {
        switch (op.trim().toLowerCase()) {
            case "=":
                return equal(a, b);
            case "!=":
            case "<>":
                return !equal(a, b);
            case "in":
                for (Object x : items(b)) {
                    if (equal(a, x)) {
                        return true;
                    }
                }
                return false;
            default:
                if (a == null || b == null) {
                    return false;
                }
                int c = compare(a, b);
                switch (op.trim()) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("operator " + op);
                }
        }
    }

    public static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    /** The H2 database of a DB route, made from the classpath script db/ROUTE.sql on first use. */
    public static synchronized Connection connection(String route) {
        Path folder = folder();
        try {
            Connection c = connections.get(route);
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection("jdbc:h2:file:" + folder.resolve(route) + ";MODE=LEGACY", "sa", "");
                if (Store.class.getClassLoader().getResource("db/" + route + ".sql") != null) {
                    c.createStatement().execute("RUNSCRIPT FROM 'classpath:db/" + route + ".sql'");
                }
                connections.put(route, c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
