package kd.scm.pbd.business.monitor.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;

/**
 * 监控引擎
 */
public interface PbdMonitorService {

	/**
	 * 逐张单据执行方案的监控项
	 */
	List<PbdMonitorResult> monitor(PbdMonitorParam param);

	/**
	 * 每张单据保存一条监控结果(pbd_monitor_result)，返回其id
	 */
	List<Long> saveMonitorResults(List<PbdMonitorResult> results);

	/**
	 * 有效天数内本方案的最新结果：单据id -> 结果id
	 */
	Map<Object, Long> tryReuseMonitorResults(PbdMonitorScheme scheme, Set<Object> billIds);

	/**
	 * 按方案编码监控业务对象中该编码的单据
	 */
	Map<String, Object> executeMonitor(String schemeNumber, String targetObjNumber, boolean withDetail);

	/**
	 * 按方案编码监控targetFormId中queryField = queryValue的单据
	 */
	Map<String, Object> executeMonitorByQuery(String schemeNumber, String targetFormId, String queryField, String queryValue, boolean withDetail);

	/**
	 * 执行预警计划关联的所有启用方案，返回结果id
	 */
	List<Object> monitorByWarnSchedule(String warnScheduleId);

	/**
	 * 单据操作时的监控控制，每张单据一个控制结果
	 */
	List<PbdMonitorCtrlResult> monitorCtrl(PbdMonitorCtrlParam param);
}
