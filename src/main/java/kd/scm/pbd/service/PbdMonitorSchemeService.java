/*
 * Runs the supplier risk monitoring schemes configured for a bill type against one or more bills
 * and returns the ids of the monitoring result records. getScheme and queryAIScheme select
 * audited, enabled schemes of monitoring type 1 for a business object. process is the core. It
 * rebuilds a scheme model, reuses still-valid earlier results when the scheme has a validity
 * period, monitors the remaining bills and saves new results. validator, riskAnalysis and
 * getAIScheme choose which schemes to run, and getResult only reads results already stored for a
 * scheme.
 */
package kd.scm.pbd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.DataSetHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.PbdSchemeFitlerHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;

/**
 *@description 供应商风险监控方案
 */
public class PbdMonitorSchemeService {

	private static Log log = LogFactory.getLog(PbdMonitorSchemeService.class);

	/**
	 * Runs every scheme bound to the bill type and operation; each call to process replaces
	 * results, so the map returned comes from the scheme met last in the map's iteration order.
	 */
	public Map validator(String billname, String actiontype, Set billidSet, DynamicObjectCollection objcol) throws Exception {
		// 拼装返回结果
		Map<String, Map<String, Object>> results = new HashMap<String, Map<String, Object>>(64);

		// 加载方案
		Map<Object, DynamicObject> schemecol = this.getScheme(billname, actiontype,null);
		for (Map.Entry<Object, DynamicObject> scheme : schemecol.entrySet()) {
			results = this.process(scheme.getValue(), billname, billidSet, objcol);
		}
		return results;
	}

	/**
	 * A null or zero scheme id adds no id condition, so all matching schemes load; the returned
	 * map comes from the cache and is keyed by scheme primary key.
	 */
	private Map<Object, DynamicObject> getScheme(String billname, String actiontype,Long schameid ) {

		// 过滤条件
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter monitortype = new QFilter("monitortype", "=", "1");
		if (StringUtils.isNotEmpty(actiontype)) {
			monitortype.and(new QFilter("opentry.operation", "=", actiontype));
		}
		if (schameid != null && schameid.longValue() != 0L) {
			monitortype.and(new QFilter("id", "=", schameid));
		}
		QFilter billentity = new QFilter("bizobject", "=", billname);
		// 加载方案
		return BusinessDataServiceHelper.loadFromCache("pbd_monitor_scheme",
				new QFilter[] { status, enable, billentity, monitortype });
	}

	/**
	 * billidSet must hold at least one element, because its first element is read before anything
	 * else. The map returned holds "ids" only when some bill was monitored or some result was
	 * reused; otherwise it is empty.
	 */
	public Map process(DynamicObject scheme, String billname, Set billidSet, DynamicObjectCollection objcol) {
		Map<String, Object> results = new HashMap<String, Object>(64);
		String filterStr = scheme.getString("filtergridtext_tag");
		// 没有单据ID，当前是界面的编辑状态，使用传输的数据进行监控
		Object pkid = billidSet.iterator().next();

		// 反序列化监控方案
		PbdMonitorScheme monitorScheme = PbdMonitorModelBuilder.getMonitorByDyn(scheme);
		Set<String> selectFields = PbdMonitorUtil.getSelectFieldsByMonitorScheme(monitorScheme);
		String billselector = selectFields.isEmpty() ? "" : String.join(", ", selectFields);
		DynamicObjectCollection billdatas = PbdSchemeFitlerHelper.getBills(filterStr, billname, billidSet, billselector);
		PbdMonitorService pbdMonitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
		Map<Object, Long> reuseHits;
		// With a positive validity period, earlier results for these bills can be reused;
		// reuseHits maps a bill id to an existing result id.
		if (monitorScheme.getValidityDays() > 0 && billidSet != null && !billidSet.isEmpty()) {
			reuseHits = pbdMonitorService.tryReuseMonitorResults(monitorScheme, new HashSet<>(billidSet));
			log.info("monitor-reuse: scheme=" + scheme.getLong("id") + ", hits=" + reuseHits.size());
		} else {
			reuseHits = Collections.emptyMap();
		}

		// A real first id (not null and not "0") whose bills pass the scheme filter in the
		// database selects the stored-bill path; otherwise the bills passed in objcol are checked
		// in memory.
		if (pkid != null && !pkid.toString().equals("0")
				&& billdatas != null && !billdatas.isEmpty()) {
			// 过滤掉已经有监控关系的单据
			if (!reuseHits.isEmpty()) {
				// Bills with a reused result are dropped so they are not monitored twice. For
				// example, with bills {101, 102} and reuseHits {101→9001}, only 102 is scanned,
				// and ids ends as the new result ids followed by 9001.
				billdatas.removeIf(bill -> reuseHits.containsKey(bill.getPkValue()));
			}
			// 执行扫描
			List<Object> ids = new ArrayList<Object>(64);
			if (!billdatas.isEmpty()) {
				PbdMonitorParam monitorParam = new PbdMonitorParam();
				monitorParam.setSchemeId(scheme.getLong("id"));
				monitorParam.setTargetObjectCol(billdatas);
				monitorParam.setMonitorScheme(monitorScheme);
				List<PbdMonitorResult> resultList = pbdMonitorService.monitor(monitorParam);
				ids.addAll(PbdBusinessFactory.serviceOf(PbdMonitorService.class).saveMonitorResults(resultList));
			}
			for (Long hit : reuseHits.values()) {
				ids.add(hit);
			}
			results.put("ids", ids);
		} else if (objcol != null && !objcol.isEmpty()) {
			// 如果有传入的单据
			if (!reuseHits.isEmpty()) {
				// removeIf changes the caller's collection in place, so bills covered by reused
				// results also vanish from the objcol the caller passed in.
				objcol.removeIf(bill -> reuseHits.containsKey(bill.getPkValue()));
			}
			List<Object> ids = new ArrayList<Object>(64);
			if (!objcol.isEmpty()) {
				String[] selectors = selectFields.toArray(new String[0]);
				String filters =
						PbdSchemeFitlerHelper.getFitlerString(filterStr, billname, billidSet);
				// The in-memory bills become a DataSet of the scheme's fields and are filtered
				// with the scheme's filter expression, then turned back into plain objects. Both
				// DataSets are closed when the block ends.
				try (DataSet dataSet = DataSetHelper.toDataSet(objcol.toArray(new DynamicObject[0]), billname, selectors);
						DataSet filteredDataSet = dataSet.filter(filters);) {
					objcol = ORM.create().toPlainDynamicObjectCollection(filteredDataSet);
					// 执行扫描
					PbdMonitorParam monitorParam = new PbdMonitorParam();
					monitorParam.setSchemeId(scheme.getLong("id"));
					monitorParam.setTargetObjectCol(objcol);
					monitorParam.setMonitorScheme(monitorScheme);
					List<PbdMonitorResult> resultList =
							pbdMonitorService.monitor(monitorParam);
					ids.addAll(PbdBusinessFactory.serviceOf(PbdMonitorService.class)
							.saveMonitorResults(resultList));
				}
			}
			for (Long hit : reuseHits.values()) {
				ids.add(hit);
			}
			results.put("ids", ids);
		} else if (!reuseHits.isEmpty()) {
			results.put("ids", new ArrayList<>(reuseHits.values()));
		}
		return results;
	}



	/**
	 * Passes a null objcol, so only bills found in the database, or reuse hits, give ids. The ids
	 * from every matching scheme are concatenated, and a localized warning is returned when no
	 * scheme is enabled.
	 */
	public Map<String, Object> riskAnalysis(Set billidSet, Long schameid, String billname) throws Exception{
		// 存结果集
		List ids =  new ArrayList(64);
		// 加载方案
		Map<Object, DynamicObject> schemecol = this.getScheme(billname, null,schameid);
		// 所有应用生效的方案都进行规则校验
		if(schemecol.isEmpty()){
			Map<String, Object> result = new HashMap<>(4);
			result.put("ids",ids);
			result.put("warning", ResManager.loadKDString("当前没有已启用的风险监控方案，请联系管理员配置", "PbdMonitorSchemeService_0", "scm-pbd-mservice", new Object[0]));
			return result;
		}
		for (Map.Entry<Object, DynamicObject> scheme : schemecol.entrySet()) {
			Map results = this.process(scheme.getValue(),billname, billidSet, null);
			Object idlist = results.get("ids");
			if(idlist instanceof List){
				ids.addAll((List)idlist);
			}
		}
		Map<String, Object> result = new HashMap<String, Object>(64);
		result.put("ids",ids);
		return result;
	}

	/**
	 * Returns the id of the first AI-enabled scheme, in query order, whose filter matches the
	 * bill, or 0 when none matches.
	 */
	public Long getAIScheme(Object billid, String billname){
		// 存结果集
		Long aiSchameid = 0L;
		// 获取AI方案
		DynamicObjectCollection schemecols = this.queryAIScheme(billname);
		Set<Object> billidSet = new HashSet<>(1);
		billidSet.add(billid);
		for(DynamicObject scheme : schemecols){
			String filterStr = scheme.getString("filtergridtext_tag");
			DynamicObjectCollection billdatas =
					PbdSchemeFitlerHelper.getBills(filterStr, billname, billidSet, "id");
			if(billdatas != null && !billdatas.isEmpty()){
				aiSchameid = scheme.getLong("id");
				break;
			}
		}
		return aiSchameid;
	}

	private DynamicObjectCollection queryAIScheme(String billname) {
		// 过滤条件
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter monitortype = new QFilter("monitortype", "=", "1");
		QFilter billentity = new QFilter("bizobject", "=", billname);
		QFilter isAIFilter = new QFilter("openai", "=", "1");
		// 加载AI方案
		return QueryServiceHelper.query("pbd_monitor_scheme", "id,filtergridtext_tag,filtergridtext",
				new QFilter[] { status, enable, monitortype, billentity, isAIFilter});
	}

	/**
	 * Reads stored result ids for the bills under one scheme and triggers no new monitoring.
	 */
	public Map<String, Object > getResult(Set billidSet, Long schameid, String billname) throws Exception{
		// 存结果集
		List<Object> ids =  new ArrayList<Object>(64);
		DynamicObjectCollection monitorResultCols = this.queryMonitorResult(billidSet, schameid);
		for(DynamicObject monitorResult : monitorResultCols){
			ids.add(monitorResult.get("id"));
		}
		Map<String, Object> result = new HashMap<String, Object>(64);
		result.put("ids",ids);
		return result;
	}
	private DynamicObjectCollection queryMonitorResult(Set billidSet, Long schameid) {
		// 过滤条件
		QFilter billidFilter = new QFilter("targetid", "in", billidSet);
		QFilter schameidFilter = new QFilter("monitorscheme", "=", schameid);
		return QueryServiceHelper.query("pbd_monitor_result", "id",
				new QFilter[] { billidFilter, schameidFilter});
	}
}
