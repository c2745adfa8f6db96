// Stand-in for the Elasticsearch storage's search result.
package kd.scm.common.es.storage;

import java.util.List;
import java.util.Map;

public class EsResultVo {
    private final long totalHits;
    private final List<? extends Map<String, Object>> hits;
    private final Map<String, Map<String, Object>> aggsData;

    public EsResultVo(long totalHits, List<? extends Map<String, Object>> hits, Map<String, Map<String, Object>> aggsData) {
        this.totalHits = totalHits;
        this.hits = hits;
        this.aggsData = aggsData;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public List<? extends Map<String, Object>> getHits() {
        return hits;
    }

    public Map<String, Map<String, Object>> getAggsData() {
        return aggsData;
    }
}
