package kd.scm.pbd.service;

import java.util.List;
import java.util.Map;

/**
 * 监控方案微服务
 */
public interface PbdMonitorMService {

    /**
     * 单据最新监控结果的控制信息：单据id -> 控制结果
     */
    Map<Object, Map<String, Object>> getCtrlResultByTargetIds(List<Object> targetIds);

    /**
     * 单据操作时的监控控制
     * @param monitorCtrlParam entity:单据标识 operation:操作 targets:单据id
     */
    List<Map<String, Object>> monitorCtrl(Map<String, Object> monitorCtrlParam);

    /**
     * 按预警计划执行监控
     */
    List<Object> monitorByWarnSchedule(String warnScheduleId);

    /**
     * 按方案编码和单据编码执行监控
     */
    Map<String, Object> executeMonitor(String schemeNumber, String targetObjNumber, boolean withDetail);

    /**
     * 按方案编码和查询条件执行监控
     * @param params schemeNumber、targetFormId、queryField、queryValue、withDetail
     */
    Map<String, Object> executeMonitorByQuery(Map<String, Object> params);
}
