/*
 * Runs monitoring schemes against bills and stores one pbd_monitor_result per bill. Each entry
 * point loads an audited, enabled scheme from cache and turns it into a PbdMonitorScheme. It then
 * fetches the matching bills through PbdSchemeFitlerHelper with the fields the scheme needs, and
 * monitorAndSave evaluates each item via PbdMonitorUtil.compare and saves the results.
 * executeMonitor and executeMonitorByQuery monitor a single bill and return a summary map,
 * monitorByWarnSchedule runs every scheme tied to a warn schedule, and monitorCtrl reuses recent
 * results, monitors the remaining bills, then merges the stored results for each bill.
 */
package kd.scm.pbd.business.monitor.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.pbd.business.PbdSchemeFitlerHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/**
 * 监控引擎实现
 */
public class PbdMonitorServiceImpl implements PbdMonitorService {

	private static final Log log = LogFactory.getLog(PbdMonitorServiceImpl.class);

	/**
	 * Scheme entity read by loadSchemes.
	 */
	private static final String SCHEME = "pbd_monitor_scheme";

	/**
	 * Evaluates every item of the scheme against every bill, giving one result per bill in input
	 * order; nothing is saved here. A bill with no hit item gets hit false and a null risk level.
	 */
	@Override
	public List<PbdMonitorResult> monitor(PbdMonitorParam param) {
		List<PbdMonitorResult> results = new ArrayList<>(16);
		for (DynamicObject target : param.getTargetObjectCol()) {
			PbdMonitorResult result = new PbdMonitorResult();
			result.setSchemeId(param.getSchemeId());
			result.setTargetId(target.get("id"));
			result.setMonitorTime(TimeServiceHelper.now());
			for (PbdMonitorScheme.Item item : param.getMonitorScheme().getItems()) {
				// A missing field gives null, which compare treats as no hit.
				Object value = target.get(item.getField());
				if (!PbdMonitorUtil.compare(value, item.getCompare(), item.getValue())) {
					continue;
				}
				Map<String, Object> hit = new HashMap<>(8);
				hit.put("field", item.getField());
				hit.put("value", value);
				hit.put("risklevel", item.getRiskLevel());
				hit.put("message", item.getMessage());
				result.getHitItems().add(hit);
				// 取命中项中最高的风险等级
				if (result.getRiskLevel() == null || item.getRiskLevel() != null && item.getRiskLevel().compareTo(result.getRiskLevel()) > 0) {
					result.setRiskLevel(item.getRiskLevel());
				}
			}
			result.setHit(!result.getHitItems().isEmpty());
			results.add(result);
		}
		return results;
	}

	/**
	 * Builds one pbd_monitor_result per result in the same order and saves them in one batch. It
	 * then writes each generated id back into the matching PbdMonitorResult, which execute and
	 * monitorByWarnSchedule read afterwards.
	 */
	@Override
	public List<Long> saveMonitorResults(List<PbdMonitorResult> results) {
		DynamicObject[] objs = new DynamicObject[results.size()];
		for (int i = 0; i < objs.length; i++) {
			PbdMonitorResult result = results.get(i);
			objs[i] = BusinessDataServiceHelper.newDynamicObject(PbdMonitorUtil.RESULT);
			objs[i].set("monitorscheme", result.getSchemeId());
			objs[i].set("targetid", result.getTargetId());
			objs[i].set("ishit", result.isHit());
			objs[i].set("risklevel", result.getRiskLevel());
			objs[i].set("monitortime", result.getMonitorTime());
			DynamicObjectCollection entry = objs[i].getDynamicObjectCollection("hitentry");
			for (Map<String, Object> hit : result.getHitItems()) {
				DynamicObject row = entry.addNew();
				// Each hit map key (field, value, risklevel, message) is set as a property of the
				// hitentry row, so the keys must match that entry's fields.
				hit.forEach(row::set);
			}
		}
		List<Long> ids = new ArrayList<>(objs.length);
		// Saving is skipped for an empty list, which gives an empty id list.
		if (objs.length > 0) {
			SaveServiceHelper.save(objs);
		}
		for (int i = 0; i < objs.length; i++) {
			results.get(i).setId(objs[i].getLong("id"));
			ids.add(objs[i].getLong("id"));
		}
		return ids;
	}

	/**
	 * Looks up stored results of this scheme for the given bills whose monitortime falls inside
	 * the validity window.
	 */
	@Override
	public Map<Object, Long> tryReuseMonitorResults(PbdMonitorScheme scheme, Set<Object> billIds) {
		Map<Object, Long> hits = new HashMap<>(16);
		// The window starts at now minus validityDays in milliseconds; for 7 days that is 7 *
		// 86,400,000 = 604,800,000 ms back. The 24L keeps the product in long arithmetic, so large
		// day counts do not overflow int.
		Date since = new Date(TimeServiceHelper.now().getTime() - scheme.getValidityDays() * 24L * 3600 * 1000);
		// 未保存的单据id都是0，其结果不能复用
		DynamicObjectCollection rows = QueryServiceHelper.query(PbdMonitorUtil.RESULT, "id,targetid",
				new QFilter[]{new QFilter("monitorscheme", "=", scheme.getId()), new QFilter("targetid", "in", billIds),
						new QFilter("targetid", "!=", 0L), new QFilter("monitortime", ">=", since)}, "monitortime asc");
		// 按时间升序，后面的(较新的)覆盖前面的
		for (DynamicObject row : rows) {
			hits.put(row.get("targetid"), row.getLong("id"));
		}
		return hits;
	}

	@Override
	public Map<String, Object> executeMonitor(String schemeNumber, String targetObjNumber, boolean withDetail) {
		DynamicObject scheme = loadScheme(schemeNumber);
		if (scheme == null) {
			return error(schemeNumber);
		}
		// The bill is looked up by number in the scheme's own bizobject.
		return execute(scheme, scheme.getString("bizobject"), new QFilter("number", "=", targetObjNumber), targetObjNumber, withDetail);
	}

	@Override
	public Map<String, Object> executeMonitorByQuery(String schemeNumber, String targetFormId, String queryField, String queryValue, boolean withDetail) {
		DynamicObject scheme = loadScheme(schemeNumber);
		if (scheme == null) {
			return error(schemeNumber);
		}
		// Here the caller names both the entity and the field, so the entity need not be the
		// scheme's bizobject.
		return execute(scheme, targetFormId, new QFilter(queryField, "=", queryValue), queryValue, withDetail);
	}

	/**
	 * 已审核且启用的方案
	 */
	private Collection<DynamicObject> loadSchemes(QFilter filter) {
		// loadFromCache returns a map keyed by id; only its values are used, in whatever order the
		// map gives.
		return BusinessDataServiceHelper.loadFromCache(SCHEME,
				new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"), filter}).values();
	}

	/**
	 * If several schemes share the number, the first one the iterator gives is used; a null result
	 * makes callers return the error map.
	 */
	private DynamicObject loadScheme(String schemeNumber) {
		Iterator<DynamicObject> schemes = loadSchemes(new QFilter("number", "=", schemeNumber)).iterator();
		return schemes.hasNext() ? schemes.next() : null;
	}

	/**
	 * Error map with error set to true and a localized message naming the scheme number or bill
	 * value that was not found.
	 */
	private Map<String, Object> error(String number) {
		Map<String, Object> res = new HashMap<>(4);
		res.put("error", true);
		res.put("message", String.format(ResManager.loadKDString("未找到“%s”对应的监控方案或单据。", "PbdMonitorServiceImpl_0", "scm-pbd-mservice"), number));
		return res;
	}

	/**
	 * 满足filter及方案过滤条件的单据
	 */
	private DynamicObjectCollection getBills(PbdMonitorScheme scheme, String entity, QFilter filter) {
		Set<Object> billIds = new HashSet<>();
		// A null filter queries every bill of the entity, as monitorByWarnSchedule does.
		for (DynamicObject bill : QueryServiceHelper.query(entity, "id", filter == null ? null : new QFilter[]{filter})) {
			billIds.add(bill.get("id"));
		}
		// Returning early keeps an empty id set out of the in-query.
		if (billIds.isEmpty()) {
			return new DynamicObjectCollection();
		}
		return PbdSchemeFitlerHelper.getBills(scheme.getFilter(), entity, billIds,
				String.join(",", PbdMonitorUtil.getSelectFieldsByMonitorScheme(scheme)));
	}

	/**
	 * Monitors one bill and returns resultId, hit and riskLevel, adding the whole PbdMonitorResult
	 * under detail when withDetail is true. If no bill is found, it returns the error map naming
	 * billNumber.
	 */
	private Map<String, Object> execute(DynamicObject schemeDyn, String entity, QFilter filter, String billNumber, boolean withDetail) {
		PbdMonitorScheme scheme = PbdMonitorModelBuilder.getMonitorByDyn(schemeDyn);
		DynamicObjectCollection bills = getBills(scheme, entity, filter);
		if (bills.isEmpty()) {
			return error(billNumber);
		}
		// Only the first matching bill is kept, so exactly one result is produced and read back at
		// index 0.
		bills.subList(1, bills.size()).clear();
		PbdMonitorResult result = monitorAndSave(scheme, bills).get(0);
		Map<String, Object> res = new HashMap<>(8);
		res.put("resultId", result.getId());
		res.put("hit", result.isHit());
		res.put("riskLevel", result.getRiskLevel());
		if (withDetail) {
			res.put("detail", result);
		}
		return res;
	}

	/**
	 * Runs monitor, then saveMonitorResults; the returned results carry their saved ids.
	 */
	private List<PbdMonitorResult> monitorAndSave(PbdMonitorScheme scheme, DynamicObjectCollection bills) {
		PbdMonitorParam param = new PbdMonitorParam();
		param.setSchemeId(scheme.getId());
		param.setMonitorScheme(scheme);
		param.setTargetObjectCol(bills);
		List<PbdMonitorResult> results = monitor(param);
		saveMonitorResults(results);
		return results;
	}

	@Override
	public List<Object> monitorByWarnSchedule(String warnScheduleId) {
		List<Object> ids = new ArrayList<>(16);
		for (DynamicObject schemeDyn : loadSchemes(new QFilter("warnschedule", "=", warnScheduleId))) {
			PbdMonitorScheme scheme = PbdMonitorModelBuilder.getMonitorByDyn(schemeDyn);
			// Every bill of the scheme's bizobject that passes the scheme filter is monitored, and
			// each run adds new result rows.
			DynamicObjectCollection bills = getBills(scheme, scheme.getBizobject(), null);
			if (bills.isEmpty()) {
				continue;
			}
			for (PbdMonitorResult result : monitorAndSave(scheme, bills)) {
				ids.add(result.getId());
			}
			log.info("monitor-warnschedule: scheme=" + scheme.getId() + ", bills=" + bills.size());
		}
		return ids;
	}

	/**
	 * Loads each audited, enabled scheme on the entity, narrowed by operation if one is given. For
	 * each scheme, bills that already have a result inside the validity window are skipped, and
	 * the rest are monitored and saved. The newest stored results for each bill and scheme are
	 * then merged, and the returned list follows the order of targets.
	 */
	@Override
	public List<PbdMonitorCtrlResult> monitorCtrl(PbdMonitorCtrlParam param) {
		List<Object> targets = param.getTargets() == null ? Collections.emptyList() : param.getTargets();
		QFilter schemeFilter = new QFilter("bizobject", "=", param.getEntity());
		if (StringUtils.isNotEmpty(param.getOperation())) {
			schemeFilter.and("opentry.operation", "=", param.getOperation());
		}
		for (DynamicObject schemeDyn : loadSchemes(schemeFilter)) {
			PbdMonitorScheme scheme = PbdMonitorModelBuilder.getMonitorByDyn(schemeDyn);
			// 有效期内已有结果的单据直接复用
			Set<String> reused = new HashSet<>();
			if (scheme.getValidityDays() > 0) {
				// Ids are compared as strings, so a Long target matches a stored targetid that was
				// read back as another type.
				tryReuseMonitorResults(scheme, new HashSet<>(targets)).keySet().forEach(id -> reused.add(String.valueOf(id)));
			}
			Set<Object> rest = new HashSet<>();
			for (Object target : targets) {
				if (!reused.contains(String.valueOf(target))) {
					rest.add(target);
				}
			}
			if (!rest.isEmpty()) {
				// Targets that fail the scheme filter get no new result.
				monitorAndSave(scheme, PbdSchemeFitlerHelper.getBills(scheme.getFilter(), scheme.getBizobject(), rest,
						String.join(",", PbdMonitorUtil.getSelectFieldsByMonitorScheme(scheme))));
			}
		}
		// Read only after all schemes have run, so freshly saved results are included.
		Map<Object, PbdMonitorCtrlResult> stored = PbdMonitorUtil.getCtrlResultByTargetIds(targets);
		List<PbdMonitorCtrlResult> ctrlResults = new ArrayList<>(targets.size());
		for (Object target : targets) {
			PbdMonitorCtrlResult ctrlResult = stored.get(target);
			// A target with no stored result gets an empty control result: hit false, with no risk
			// level or strategy.
			if (ctrlResult == null) {
				ctrlResult = new PbdMonitorCtrlResult();
				ctrlResult.setTargetId(target);
			}
			ctrlResults.add(ctrlResult);
		}
		return ctrlResults;
	}
}
