/*
 * Checks that the goods-sales sync task sums the quantities of status-C sales lines per goods,
 * using the configured terms and sum aggregation. It also checks that the task writes the totals
 * into the goods index of the same region and updates its trigger record.
 */
package kd.scm.pbd.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.scm.pbd.TestData;
import kd.scm.pbd.domain.model.esconfig.schedule.PbdEsGoodsSalesSyncTask;

class PbdEsGoodsSalesSyncTaskTest {
    @Test
    void salesOfAuditedLinesGoIntoTheGoodsIndex() throws Exception {
        Path dir = TestData.fresh("{\"pbd_esconfig\": [{\"id\": 1560871593289408512, \"region\": \"mall\", \"indexname\": \"goods\"},"
                + " {\"id\": 2, \"region\": \"mall\", \"indexname\": \"salesorder\", \"aggs\": \"{\\\"salesagg\\\": {\\\"terms\\\": {\\\"field\\\": \\\"goodsid\\\"},"
                + " \\\"aggs\\\": {\\\"entryQtyAgg\\\": {\\\"sum\\\": {\\\"field\\\": \\\"qty\\\"}}}}}\"}],"
                + " \"pbd_data_sync_trigger\": [{\"id\": 9, \"esconfig\": 2, \"total_count\": 4}],"
                + " \"pmm_prodpool\": [{\"id\": 501, \"goods\": 11}, {\"id\": 502, \"goods\": 11}, {\"id\": 503, \"goods\": 12}]}");
        Files.writeString(dir.resolve("es.json"), "{\"mall\": {\"salesorder\": [{\"id\": 1, \"billstatus\": \"C\", \"goodsid\": 11, \"qty\": 5},"
                + " {\"id\": 2, \"billstatus\": \"C\", \"goodsid\": 11, \"qty\": 3}, {\"id\": 3, \"billstatus\": \"A\", \"goodsid\": 11, \"qty\": 100},"
                + " {\"id\": 4, \"billstatus\": \"C\", \"goodsid\": 12, \"qty\": 2}, {\"id\": 5, \"billstatus\": \"C\", \"goodsid\": 13, \"qty\": 7},"
                + " {\"id\": 6, \"billstatus\": \"C\", \"qty\": 1}],"
                + " \"goods\": [{\"id\": 501}, {\"id\": 13}]}}");
        Map<String, Object> params = new HashMap<>();
        params.put("trigger", 9L);
        new PbdEsGoodsSalesSyncTask().execute(RequestContext.get(), params);
        Map<Object, Object> sales = new HashMap<>();
        JSON.parseObject(Files.readString(dir.resolve("es.json"))).getJSONObject("mall").getJSONArray("goods")
                .forEach(d -> sales.put(((Map<?, ?>) d).get("id"), ((Map<?, ?>) d).get("sales")));
        // Product pool rows 501 and 502 both hold goods 11, so both get 8, and 503 gets goods 12's
        // total of 2. Goods 13 has no pool row, so its total lands on the document with id 13.
        // Documents 502 and 503 were not in the index before the run.
        assertEquals(Map.of(501, 8, 502, 8, 503, 2, 13, 7), sales);
        Map<String, Object> trigger = TestData.record("pbd_data_sync_trigger", 9);
        // total_count moves from the seeded 4 to 5, and trigged_time is set.
        assertEquals(5L, trigger.get("total_count"));
        assertNotNull(trigger.get("trigged_time"));
    }
}
