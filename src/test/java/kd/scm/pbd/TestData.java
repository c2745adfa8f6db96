/*
 * Test helpers that point kd.data at a new temporary folder of seed data, run SQL on a route's
 * database, and read entity tables back from the store. Tests call fresh first so that each one
 * starts from its own seed.
 */
package kd.scm.pbd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Store;

/** Points kd.data at a fresh folder seeded with entities (a JSON text, or null for the example data). */
public final class TestData {
    private TestData() {
    }

    public static Path fresh(String entities) throws Exception {
        Path dir = Files.createTempDirectory("kd-data");
        // A null argument copies the example entities file, whose path is relative to the working
        // directory. The returned folder lets a test add more files, such as es.json.
        String text = entities != null ? entities : Files.readString(Paths.get("examples/data/entities.json"));
        Files.writeString(dir.resolve("entities.json"), text);
        System.setProperty("kd.data", dir.toString());
        return dir;
    }

    /** Runs SQL on the H2 database of a route. */
    public static void sql(String route, String sql) {
        DB.execute(DBRoute.of(route), sql, null);
    }

    /** The first column of each row of a query on a route. */
    public static List<Object> column(String route, String sql) {
        List<Object> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of(route), sql)) {
            // Keeps only the first column, looked up by its field name.
            ds.forEach(row -> values.add(row.get(ds.getRowMeta().getFieldNames()[0])));
        }
        return values;
    }

    public static List<Map<String, Object>> table(String entity) {
        return Store.table(entity);
    }

    public static Map<String, Object> record(String entity, long id) {
        // Returns the first record whose id equals the given one under Store.equal, or null if
        // there is none. Tests edit the returned map to change seeded data.
        return table(entity).stream().filter(r -> Store.equal(r.get("id"), id)).findFirst().orElse(null);
    }
}
