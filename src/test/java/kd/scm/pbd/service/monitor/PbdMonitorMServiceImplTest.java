/*
 * Checks PbdMonitorMServiceImpl on the monitor data of PbdMonitorSchemeServiceTest.DATA. The tests
 * run scheme MS01 on one bill by number and by a field query, run the schemes of warn schedules,
 * run monitorCtrl for an operation, and then read its results back by target id. Results pile up
 * in pbd_monitor_result, so each asserted row count depends on every call before it in the same
 * test. Both tests change scheme records in place, and later calls then return errors or skip
 * those results.
 */
package kd.scm.pbd.service.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.scm.pbd.TestData;
import kd.scm.pbd.service.PbdMonitorSchemeServiceTest;

class PbdMonitorMServiceImplTest {
    private final PbdMonitorMServiceImpl service = new PbdMonitorMServiceImpl();

    @Test
    void executeMonitorByNumberOrQuery() throws Exception {
        TestData.fresh(PbdMonitorSchemeServiceTest.DATA);
        // PO-100 hits with risk level 2, and its detail names target id 100.
        Map<String, Object> hit = service.executeMonitor("MS01", "PO-100", true);
        assertEquals(true, hit.get("hit"));
        assertEquals("2", hit.get("riskLevel"));
        assertEquals(100, ((Map<?, ?>) hit.get("detail")).get("targetId"));
        assertEquals(false, service.executeMonitor("MS01", "PO-101", false).get("hit"));
        // An unknown scheme number gives a map with an error key rather than an exception. PO-102
        // gives the not-found message.
        assertTrue(service.executeMonitor("NOPE", "PO-101", true).containsKey("error"));
        // 方案过滤条件外的单据
        assertEquals("未找到“PO-102”对应的监控方案或单据。", service.executeMonitor("MS01", "PO-102", false).get("message"));
        // The query finds PO-100 through its number field. The result has no detail key even
        // though withDetail is "1".
        Map<String, Object> byQuery = service.executeMonitorByQuery(Map.of("schemeNumber", "MS01", "targetFormId", "pm_purorderbill",
                "queryField", "number", "queryValue", "PO-100", "withDetail", "1"));
        assertEquals(true, byQuery.get("hit"));
        assertFalse(byQuery.containsKey("detail"));
        // The calls so far leave 3 rows in pbd_monitor_result.
        assertEquals(3, TestData.table("pbd_monitor_result").size());
        TestData.record("pbd_monitor_scheme", 40).put("enable", "0");
        // Once MS01 is disabled, the same call returns an error.
        assertTrue(service.executeMonitor("MS01", "PO-100", false).containsKey("error"));
    }

    @Test
    void warnScheduleAndControl() throws Exception {
        TestData.fresh(PbdMonitorSchemeServiceTest.DATA);
        // Schedule W1 yields 2 results; W2 yields an empty list, not null.
        assertEquals(2, service.monitorByWarnSchedule("W1").size());
        assertEquals(List.of(), service.monitorByWarnSchedule("W2"));
        // 同一操作的第二个方案：不复用，命中风险较低
        TestData.table("pbd_monitor_scheme").add(JSON.parseObject("{\"id\": 41, \"number\": \"MS02\", \"status\": \"C\", \"enable\": \"1\","
                + " \"bizobject\": \"pm_purorderbill\", \"opentry\": [{\"id\": 1, \"operation\": \"submit\"}], \"ctrlstrategy\": \"2\","
                + " \"itementry\": [{\"id\": 1, \"field\": \"amount\", \"compare\": \">\", \"value\": \"400\", \"risklevel\": \"1\", \"message\": \"金额超过400\"}]}"));
        // MS02 flags amount > 400 at risk 1 with strategy 2 and is added without reseeding. The 2
        // rows from the W1 run are therefore still stored.
        List<Map<String, Object>> ctrl = service.monitorCtrl(Map.of("entity", "pm_purorderbill", "operation", "submit", "targets", List.of(100L, 101L, 102L)));
        // MS01有效期内复用预警计划的结果，MS02监控3张
        assertEquals(5, TestData.table("pbd_monitor_result").size());
        // Bill 100 is hit by both schemes. The risk level stays "2", the strategy is "1", and the
        // messages are joined with a full-width semicolon, MS01's first.
        assertEquals(List.of("2", "1", "金额超过100；金额超过400"),
                List.of(ctrl.get(0).get("riskLevel"), ctrl.get(0).get("ctrlStrategy"), ctrl.get(0).get("message")));
        // Results follow the order of targets. Bill 101 hits nothing and has no strategy; bill
        // 102, outside MS01's filter, gets MS02's "2".
        assertEquals(false, ctrl.get(1).get("hit"));
        assertEquals(null, ctrl.get(1).get("ctrlStrategy"));
        assertEquals("2", ctrl.get(2).get("ctrlStrategy"));
        // 停用方案的结果不计
        TestData.record("pbd_monitor_scheme", 41).put("enable", "0");
        // With MS02 disabled, bill 100 keeps only MS01's message, and bill 102, hit only by MS02,
        // drops out.
        Map<Object, Map<String, Object>> stored = service.getCtrlResultByTargetIds(List.of(100L, 102L));
        assertEquals("金额超过100", stored.get(100L).get("message"));
        assertFalse(stored.containsKey(102L));
        // Null ids give an empty map.
        assertEquals(Map.of(), service.getCtrlResultByTargetIds(null));
    }
}
