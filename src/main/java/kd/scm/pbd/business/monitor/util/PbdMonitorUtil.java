/*
 * Helpers shared by the monitoring engine. They work out which bill fields a scheme needs, compare
 * one bill value with an item's constant, and merge stored results into one control result per
 * bill. getCtrlResultByTargetIds reads only pbd_monitor_result rows whose scheme is audited and
 * enabled.
 */
package kd.scm.pbd.business.monitor.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.PbdSchemeFitlerHelper;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;

/**
 * 监控工具
 */
public class PbdMonitorUtil {

	/**
	 * Entity of saved monitoring results, written by saveMonitorResults and read here and in
	 * tryReuseMonitorResults.
	 */
	public static final String RESULT = "pbd_monitor_result";

	/**
	 * 监控要取的单据字段：id、方案过滤条件的字段及各监控项的字段
	 */
	public static Set<String> getSelectFieldsByMonitorScheme(PbdMonitorScheme scheme) {
		// Insertion order is kept and duplicates drop out, so a field used by both the filter and
		// an item is selected only once.
		Set<String> fields = new LinkedHashSet<>();
		fields.add("id");
		fields.addAll(PbdSchemeFitlerHelper.getFilterFields(scheme.getFilter()));
		for (PbdMonitorScheme.Item item : scheme.getItems()) {
			fields.add(item.getField());
		}
		return fields;
	}

	/**
	 * 比较单据值与监控项的值，都是数字时按数值比较
	 */
	public static boolean compare(Object value, String compare, String expected) {
		// Null on either side never hits, whatever the operator.
		if (value == null || expected == null) {
			return false;
		}
		int c;
		try {
			// BigDecimal comparison ignores scale, so "1.0" equals "1", and a value of 15 is >
			// "10".
			c = new BigDecimal(String.valueOf(value)).compareTo(new BigDecimal(expected));
		} catch (NumberFormatException e) {
			// If either side fails to parse as a number, both are compared as strings by code
			// unit; for example, "abc" < "abd".
			c = String.valueOf(value).compareTo(expected);
		}
		switch (compare) {
			case "=":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			default:
				return false;
		}
	}

	/**
	 * 各单据在每个启用方案下最新的监控结果合为控制结果：任一命中即命中，取命中结果中最高的风险等级及其控制策略，
	 * 提示信息为各命中项的提示；没有结果的单据不在其中
	 */
	public static Map<Object, PbdMonitorCtrlResult> getCtrlResultByTargetIds(List<Object> targetIds) {
		// Sized at twice the target count to limit rehashing.
		Map<String, Object> newest = new LinkedHashMap<>(targetIds.size() << 1);
		DynamicObjectCollection rows = QueryServiceHelper.query(RESULT, "id,targetid,monitorscheme",
				new QFilter[]{new QFilter("targetid", "in", targetIds), new QFilter("monitorscheme.status", "=", "C"),
						new QFilter("monitorscheme.enable", "=", "1")}, "monitortime asc");
		for (DynamicObject row : rows) {
			// Rows come oldest first, so a later row for the same bill and scheme overwrites the
			// earlier id and only the newest remains for each pair. The LinkedHashMap keeps the
			// order in which each key was first seen.
			newest.put(row.getString("targetid") + "|" + row.getString("monitorscheme"), row.get("id"));
		}
		Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache(RESULT,
				new QFilter[]{new QFilter("id", "in", newest.values())});
		Map<String, PbdMonitorCtrlResult> byTarget = new HashMap<>(targetIds.size() << 1);
		// Example: bill 1001 has a newest result under scheme A that did not hit and one under
		// scheme B that hit at level "2". It ends with hit true, level "2" and B's ctrlstrategy.
		for (Object resultId : newest.values()) {
			DynamicObject result = results.get(resultId);
			String targetId = result.getString("targetid");
			PbdMonitorCtrlResult ctrlResult = byTarget.computeIfAbsent(targetId, k -> new PbdMonitorCtrlResult());
			boolean hit = Boolean.TRUE.equals(result.get("ishit"));
			// The first result is always taken. A later one replaces it only if it hit and the
			// current one did not, or if both hit and its level compares higher via compare.
			if (ctrlResult.getResultId() == null
					|| hit && (!ctrlResult.isHit() || compare(result.getString("risklevel"), ">", ctrlResult.getRiskLevel()))) {
				ctrlResult.setResultId(result.getLong("id"));
				ctrlResult.setHit(hit);
				ctrlResult.setRiskLevel(result.getString("risklevel"));
				ctrlResult.setCtrlStrategy(hit ? result.getString("monitorscheme.ctrlstrategy") : null);
			}
			for (DynamicObject hitRow : result.getDynamicObjectCollection("hitentry")) {
				String message = hitRow.getString("message");
				// Messages are added for every merged result, whether or not it was the chosen
				// one.
				ctrlResult.setMessage(ctrlResult.getMessage() == null ? message : ctrlResult.getMessage() + "；" + message);
			}
		}
		Map<Object, PbdMonitorCtrlResult> ctrlResults = new HashMap<>(targetIds.size() << 1);
		for (Object targetId : targetIds) {
			// byTarget is keyed by the string form of targetid, so the lookup uses String.valueOf;
			// the caller's original id object is then put back as targetId.
			PbdMonitorCtrlResult ctrlResult = byTarget.get(String.valueOf(targetId));
			if (ctrlResult == null) {
				continue;
			}
			ctrlResult.setTargetId(targetId);
			ctrlResults.put(targetId, ctrlResult);
		}
		return ctrlResults;
	}
}
