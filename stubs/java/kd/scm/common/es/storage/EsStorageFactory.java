// Stand-in for the Elasticsearch storage factory: the region's in-memory index kept in es.json.
package kd.scm.common.es.storage;

public class EsStorageFactory {
    public static EsStorage getStorage(String region) {
        return new EsStorage(region);
    }
}
