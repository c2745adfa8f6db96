// Stand-in for the Elasticsearch storage's search result.
package kd.scm.common.es.storage;

import java.util.Map;

public class EsResultVo {
    private final long totalHits;
    private final Map<String, Map<String, Object>> aggsData;

    public EsResultVo(long totalHits, Map<String, Map<String, Object>> aggsData) {
        this.totalHits = totalHits;
        this.aggsData = aggsData;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public Map<String, Map<String, Object>> getAggsData() {
        return aggsData;
    }
}
