// Stand-in for an Elasticsearch server: the documents of a region in es.json ({"region": {"index": [documents]}}).
package kd.scm.common.es.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class EsStorage {
    private final String region;

    EsStorage(String region) {
        this.region = region;
    }

    private JSONObject all() {
        return JSON.parseObject(Store.read("es.json", "{}"));
    }

    private static List<JSONObject> docs(JSONObject all, String region, String index) {
        JSONObject indexes = all.getJSONObject(region);
        if (indexes == null) {
            all.put(region, indexes = new JSONObject());
        }
        if (!indexes.containsKey(index)) {
            indexes.put(index, new ArrayList<>());
        }
        return indexes.getJSONArray(index).toJavaList(JSONObject.class);
    }

    /** Merges the properties into the document of each id, adding the document when missing. */
    public void batchUpdate(String index, String type, EsBatchValue[] values) {
        JSONObject all = all();
        List<JSONObject> docs = docs(all, region, index);
        for (EsBatchValue value : values) {
            JSONObject doc = docs.stream().filter(d -> Store.equal(d.get("id"), value.getId())).findFirst().orElse(null);
            if (doc == null) {
                docs.add(doc = new JSONObject());
                doc.put("id", value.getId());
            }
            for (EsPropertyValue p : value.getValues()) {
                doc.put(p.getName(), p.getValue());
            }
        }
        all.getJSONObject(region).put(index, docs);
        Store.write("es.json", all);
    }

    /** Documents passing the filters: total hits and the terms / sum aggregations. */
    public EsResultVo search(String index, EsSearchParam param, String aggs) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject doc : docs(all(), region, index)) {
            boolean ok = true;
            for (EsFilterField f : param.getEsFilterFields()) {
                ok &= "=".equals(f.getCompareType()) ? Store.test(doc.get(f.getField()), "in", f.getValues())
                        : Store.test(doc.get(f.getField()), f.getCompareType(), f.getValues()[0]);
            }
            if (ok) {
                hits.add(doc);
            }
        }
        return new EsResultVo(hits.size(), aggregate(hits, aggs == null ? new JSONObject() : JSON.parseObject(aggs)));
    }

    private static Map<String, Map<String, Object>> aggregate(List<JSONObject> docs, JSONObject aggs) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (String name : aggs.keySet()) {
            JSONObject def = aggs.getJSONObject(name);
            Map<String, Object> agg = new LinkedHashMap<>();
            if (def.containsKey("terms")) {
                Map<Object, List<JSONObject>> groups = new LinkedHashMap<>();
                for (JSONObject doc : docs) {
                    // 没有该字段的文档不进任何桶
                    Object key = doc.get(def.getJSONObject("terms").getString("field"));
                    if (key != null) {
                        groups.computeIfAbsent(key, k -> new ArrayList<>()).add(doc);
                    }
                }
                List<Map<String, Object>> buckets = new ArrayList<>();
                // Buckets keep the order in which their keys are first met, and none is dropped.
                // An Elasticsearch terms aggregation instead orders buckets by doc_count, highest
                // first, and by default returns only the top ten.
                groups.forEach((key, group) -> {
                    Map<String, Object> bucket = new LinkedHashMap<>();
                    bucket.put("key", key);
                    bucket.put("doc_count", group.size());
                    bucket.putAll(aggregate(group, def.containsKey("aggs") ? def.getJSONObject("aggs") : new JSONObject()));
                    buckets.add(bucket);
                });
                agg.put("buckets", buckets);
            } else if (def.containsKey("sum")) {
                BigDecimal sum = BigDecimal.ZERO;
                for (JSONObject doc : docs) {
                    Object v = doc.get(def.getJSONObject("sum").getString("field"));
                    sum = v == null ? sum : sum.add(new BigDecimal(v.toString()));
                }
                // The sum stays an exact BigDecimal here, whereas Elasticsearch returns a sum
                // aggregation's value as a double.
                agg.put("value", sum);
            }
            // Any aggregation other than terms or sum, such as avg or max, comes out here as an
            // empty map, while Elasticsearch computes it.
            result.put(name, agg);
        }
        return result;
    }
}
