package kd.scm.pbd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

/** Points kd.data at a fresh folder seeded with entities (a JSON text, or null for the example data). */
public final class TestData {
    private TestData() {
    }

    public static Path fresh(String entities) throws Exception {
        Path dir = Files.createTempDirectory("kd-data");
        String text = entities != null ? entities : Files.readString(Paths.get("examples/data/entities.json"));
        Files.writeString(dir.resolve("entities.json"), text);
        System.setProperty("kd.data", dir.toString());
        return dir;
    }

    public static List<Map<String, Object>> table(String entity) {
        return Store.table(entity);
    }

    public static Map<String, Object> record(String entity, long id) {
        return table(entity).stream().filter(r -> Store.equal(r.get("id"), id)).findFirst().orElse(null);
    }
}
