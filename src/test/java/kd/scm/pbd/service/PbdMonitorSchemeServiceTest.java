/*
 * Tests the monitor scheme service with scheme MS01 on purchase orders. Its filter keeps supplier
 * S001, its single item flags amounts over 100, and its results stay reusable for three days.
 * validator returns the ids of stored results and getResult finds reusable ones. riskAnalysis runs
 * a given scheme, and getAIScheme reports the AI-enabled scheme that covers an order, or 0.
 */
package kd.scm.pbd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pbd.TestData;

public class PbdMonitorSchemeServiceTest {
    /**
     * Orders 100 and 101 belong to supplier 7, whose number is S001, and order 102 belongs to
     * supplier 8, so only the first two pass the scheme filter.
     */
    public static final String DATA = "{\"bd_supplier\": [{\"id\": 7, \"number\": \"S001\"}, {\"id\": 8, \"number\": \"S002\"}],"
            + " \"pm_purorderbill\": [{\"id\": 100, \"number\": \"PO-100\", \"supplier\": 7, \"amount\": 500},"
            + " {\"id\": 101, \"number\": \"PO-101\", \"supplier\": 7, \"amount\": 50}, {\"id\": 102, \"number\": \"PO-102\", \"supplier\": 8, \"amount\": 900}],"
            + " \"pbd_monitor_scheme\": [{\"id\": 40, \"number\": \"MS01\", \"status\": \"C\", \"enable\": \"1\", \"monitortype\": \"1\", \"bizobject\": \"pm_purorderbill\","
            + " \"opentry\": [{\"id\": 1, \"operation\": \"submit\"}], \"openai\": \"1\", \"filtergridtext_tag\": \"supplier.number = 'S001'\","
            + " \"validitydays\": 3, \"ctrlstrategy\": \"1\", \"warnschedule\": \"W1\","
            + " \"itementry\": [{\"id\": 1, \"field\": \"amount\", \"compare\": \">\", \"value\": \"100\", \"risklevel\": \"2\", \"message\": \"金额超过100\"}]}]}";

    static Map<String, Object> result(Object id) {
        return TestData.record("pbd_monitor_result", (Long) id);
    }

    @Test
    void validatorMonitorsStoresAndReuses() throws Exception {
        TestData.fresh(DATA);
        PbdMonitorSchemeService service = new PbdMonitorSchemeService();
        List<?> ids = (List<?>) service.validator("pm_purorderbill", "submit", Set.of(100L, 101L, 102L), null).get("ids");
        // Order 102 is filtered out, leaving two results. Order 100, at 500, hits; order 101, at
        // 50, does not. The assertions expect the results in the order 100, then 101.
        assertEquals(2, ids.size());
        assertEquals(List.of(true, false), List.of(result(ids.get(0)).get("ishit"), result(ids.get(1)).get("ishit")));
        assertEquals(100L, result(ids.get(0)).get("targetid"));
        // 有效天数内复用
        assertEquals(Set.copyOf(ids), Set.copyOf((List<?>) service.validator("pm_purorderbill", "submit", Set.of(100L, 101L), null).get("ids")));
        // The table still holds two results, so reuse creates no new records.
        assertEquals(2, TestData.table("pbd_monitor_result").size());
        // getResult finds the same stored ids for the same orders and scheme.
        assertEquals(Set.copyOf(ids), Set.copyOf((List<?>) service.getResult(Set.of(100L, 101L), 40L, "pm_purorderbill").get("ids")));

        // 未保存单据：先按方案过滤再监控
        DynamicObjectCollection objcol = new DynamicObjectCollection();
        objcol.add(DynamicObject.of(null, Map.of("id", 0L, "supplier", 8L, "amount", 300)));
        // The unsaved order of supplier 8 fails the filter, so there are no results.
        assertEquals(List.of(), service.validator("pm_purorderbill", "submit", Set.of(0L), objcol).get("ids"));
        objcol.add(DynamicObject.of(null, Map.of("id", 0L, "supplier", 7L, "amount", 300)));
        List<?> unsaved = (List<?>) service.validator("pm_purorderbill", "submit", Set.of(0L), objcol).get("ids");
        // The second unsaved order, supplier 7 with amount 300, passes the filter and hits the
        // over-100 item.
        assertEquals(true, result(unsaved.get(0)).get("ishit"));
        // 另一张未保存单据不复用上面的结果
        objcol.set(1, DynamicObject.of(null, Map.of("id", 0L, "supplier", 7L, "amount", 30)));
        List<?> other = (List<?>) service.validator("pm_purorderbill", "submit", Set.of(0L), objcol).get("ids");
        // Amount 30 is not over 100, so the new result has ishit false.
        assertEquals(false, result(other.get(0)).get("ishit"));
    }

    @Test
    void riskAnalysisAndAiScheme() throws Exception {
        TestData.fresh(DATA);
        PbdMonitorSchemeService service = new PbdMonitorSchemeService();
        // Scheme 0 on an unknown entity gives no ids and adds a warning entry.
        Map<String, Object> none = service.riskAnalysis(Set.of(100L), 0L, "pm_other");
        assertEquals(List.of(), none.get("ids"));
        assertTrue(none.containsKey("warning"));
        assertEquals(1, ((List<?>) service.riskAnalysis(Set.of(100L), 40L, "pm_purorderbill").get("ids")).size());
        assertEquals(40L, service.getAIScheme(100L, "pm_purorderbill"));
        // Order 102's supplier fails the filter, so no AI scheme applies and 0 is returned.
        assertEquals(0L, service.getAIScheme(102L, "pm_purorderbill"));
    }
}
