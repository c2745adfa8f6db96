/*
 * Exposes the monitor business service through a map-based service interface, so callers pass and
 * receive plain maps and lists instead of the business model types. Most methods get a
 * PbdMonitorService from PbdBusinessFactory on each call and forward to it. Control results are
 * read through PbdMonitorUtil. Typed parameters are built from maps, and typed results turned back
 * into maps, by serializing to JSON and parsing again. No state is kept between calls.
 */
package kd.scm.pbd.service.monitor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;
import kd.scm.pbd.service.PbdMonitorMService;

/**
 * 监控方案服务
 */
public class PbdMonitorMServiceImpl implements PbdMonitorMService {

    @Override
    public Map<Object, Map<String, Object>> getCtrlResultByTargetIds(List<Object> targetIds) {
        // A null list gives an empty map instead of an exception; an empty list still goes on to
        // the util call.
        if (targetIds == null) {
            return new HashMap<>();
        }

        // Capacity is twice the id count, e.g. 10 ids give 20, so one entry per target fits under
        // the default 0.75 load factor without resizing.
        Map<Object, Map<String, Object>> res = new HashMap<>(targetIds.size() << 1);
        Map<Object, PbdMonitorCtrlResult> ctrlResultMap = PbdMonitorUtil.getCtrlResultByTargetIds(targetIds);

        // The fastjson round trip turns each result into a JSONObject, which is a Map; only
        // targets the util returned appear in the result.
        ctrlResultMap.forEach((targetId, ctrlResult) -> res.put(targetId, JSON.parseObject(JSON.toJSONString(ctrlResult))));

        return res;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> monitorCtrl(Map<String, Object> monitorCtrlParam) {
        List<Map<String, Object>> res = new ArrayList<>(16);

        PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);

        // The JSON round trip copies map keys that match PbdMonitorCtrlParam fields onto a new
        // typed instance.
        PbdMonitorCtrlParam ctrlParam =
                SerializationUtils.fromJsonString(SerializationUtils.toJsonString(monitorCtrlParam), PbdMonitorCtrlParam.class);
        // Targets are set from the raw map entry as they are, replacing whatever the JSON
        // conversion produced for them.
        ctrlParam.setTargets((List) monitorCtrlParam.get("targets"));
        List<PbdMonitorCtrlResult> ctrlResults = monitorService.monitorCtrl(ctrlParam);

        // Results are converted one by one, keeping their order.
        for (PbdMonitorCtrlResult ctrlResult : ctrlResults) {
            res.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(ctrlResult), Map.class));
        }

        return res;
    }

    @Override
    public List<Object> monitorByWarnSchedule(String warnScheduleId) {
        PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
        return monitorService.monitorByWarnSchedule(warnScheduleId);
    }

    @Override
    public Map<String, Object> executeMonitor(String schemeNumber, String targetObjNumber, boolean withDetail) {
        PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
        Map<String, Object> res = monitorService.executeMonitor(schemeNumber, targetObjNumber, withDetail);

        // An error result is returned unchanged, and a null result passes through as null.
        if (res != null && res.containsKey("error")) {
            // 有错误
            return res;
        }

        if (res != null) {
            Object detail = res.get("detail");
            if (detail != null) {
                // The detail is replaced by its map form, so the caller never receives the
                // business object.
                res.put("detail", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(detail), Map.class));
            }
        }

        return res;
    }

    @Override
    public Map<String, Object> executeMonitorByQuery(Map<String, Object> params) {
        // Missing keys give null, and a non-string value makes the cast fail.
        String schemeNumber = (String) params.get("schemeNumber");
        String targetFormId = (String) params.get("targetFormId");
        String queryField = (String) params.get("queryField");
        String queryValue = (String) params.get("queryValue");
        Object withDetailObj = params.get("withDetail");

        // This is true only when the value's text equals "true" in any case, e.g. Boolean.TRUE or
        // "TRUE"; "yes" or a missing value gives false.
        boolean withDetail = withDetailObj != null && Boolean.parseBoolean(String.valueOf(withDetailObj));

        PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
        Map<String, Object> res = monitorService.executeMonitorByQuery(schemeNumber, targetFormId, queryField, queryValue, withDetail);

        if (res != null && res.containsKey("error")) {
            // 有错误
            return res;
        }

        if (res != null) {
            Object detail = res.get("detail");
            if (detail != null) {
                res.put("detail", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(detail), Map.class));
            }
        }

        return res;
    }
}
