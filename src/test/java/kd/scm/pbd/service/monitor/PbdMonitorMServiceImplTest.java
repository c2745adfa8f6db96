package kd.scm.pbd.service.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.scm.pbd.TestData;
import kd.scm.pbd.service.PbdMonitorSchemeServiceTest;

class PbdMonitorMServiceImplTest {
    private final PbdMonitorMServiceImpl service = new PbdMonitorMServiceImpl();

    @Test
    void executeMonitorByNumberOrQuery() throws Exception {
        TestData.fresh(PbdMonitorSchemeServiceTest.DATA);
        Map<String, Object> hit = service.executeMonitor("MS01", "PO-102", true);
        assertEquals(true, hit.get("hit"));
        assertEquals("2", hit.get("riskLevel"));
        assertEquals(102, ((Map<?, ?>) hit.get("detail")).get("targetId"));
        assertEquals(false, service.executeMonitor("MS01", "PO-101", false).get("hit"));
        assertTrue(service.executeMonitor("NOPE", "PO-101", true).containsKey("error"));
        Map<String, Object> byQuery = service.executeMonitorByQuery(Map.of("schemeNumber", "MS01", "targetFormId", "pm_purorderbill",
                "queryField", "number", "queryValue", "PO-100", "withDetail", "1"));
        assertEquals(true, byQuery.get("hit"));
        assertFalse(byQuery.containsKey("detail"));
        assertEquals(3, TestData.table("pbd_monitor_result").size());
    }

    @Test
    void warnScheduleAndControl() throws Exception {
        TestData.fresh(PbdMonitorSchemeServiceTest.DATA);
        assertEquals(2, service.monitorByWarnSchedule("W1").size());
        assertEquals(List.of(), service.monitorByWarnSchedule("W2"));
        List<Map<String, Object>> ctrl = service.monitorCtrl(Map.of("entity", "pm_purorderbill", "operation", "submit", "targets", List.of(100L, 101L, 102L)));
        // 有效期内复用预警计划的结果
        assertEquals(2, TestData.table("pbd_monitor_result").size());
        assertEquals("1", ctrl.get(0).get("ctrlStrategy"));
        assertEquals("金额超过100", ctrl.get(0).get("message"));
        assertEquals(null, ctrl.get(1).get("ctrlStrategy"));
        assertEquals(null, ctrl.get(2).get("resultId"));
        Map<Object, Map<String, Object>> stored = service.getCtrlResultByTargetIds(List.of(100L, 102L));
        assertEquals(true, stored.get(100L).get("hit"));
        assertFalse(stored.containsKey(102L));
        assertEquals(Map.of(), service.getCtrlResultByTargetIds(null));
    }
}
