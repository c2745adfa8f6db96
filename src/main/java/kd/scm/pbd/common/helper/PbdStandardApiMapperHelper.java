/*
 * Converts between three shapes of data: a stored standard-bill record, a third-party result, and
 * the standard result. The standard result is a map from standard-bill field to value, keyed by
 * each output mapping's sourceField. The save method writes input-mapping values and a standard
 * result into the bill named by standardBillKey and saves it straight away.
 */
package kd.scm.pbd.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.ProgrammeParserModel;

/**
 * 标准结果(标准单据字段 -> 值)与标准单据、第三方结果之间的转换
 */
public class PbdStandardApiMapperHelper {

	/**
	 * 标准单据记录 -> 标准结果
	 */
	public static Object parseDyToObjectResult(DynamicObject load, ProgrammeParserModel model, List<ParseFieldMapping> outputMapping) {
		Map<String, Object> result = new HashMap<>(16);
		for (ParseFieldMapping mapping : outputMapping) {
			if (StringUtils.isNotEmpty(mapping.getSourceField())) {
				result.put(mapping.getSourceField(), load.get(mapping.getSourceField()));
			}
		}
		return result;
	}

	/**
	 * 第三方结果 -> 标准结果
	 */
	@SuppressWarnings("unchecked")
	public static Object parseResultToStandardBillKey(ProgrammeParserModel model, List<ParseFieldMapping> outputMapping, Object result) {
		// A result that is not a Map is parsed as JSON from its String.valueOf text. Keys missing
		// from the third-party data map to null; they are not dropped.
		Map<String, Object> data = result instanceof Map ? (Map<String, Object>) result
				: SerializationUtils.fromJsonString(String.valueOf(result), Map.class);
		Map<String, Object> standard = new HashMap<>(16);
		for (ParseFieldMapping mapping : outputMapping) {
			if (StringUtils.isNotEmpty(mapping.getSourceField())) {
				standard.put(mapping.getSourceField(), data.get(mapping.getThirdField()));
			}
		}
		return standard;
	}

	/**
	 * 更新已有标准单据，没有则新增，返回保存后的记录
	 */
	@SuppressWarnings("unchecked")
	public static DynamicObject parseResultToStandardDy(DynamicObject load, ProgrammeParserModel model, List<ParseFieldMapping> inputMapping,
			List<ParseFieldMapping> outputMapping, Object standardObject, Long orgId) {
		DynamicObject bill = load != null ? load : BusinessDataServiceHelper.newDynamicObject(model.getStandardBillKey());
		for (ParseFieldMapping mapping : inputMapping) {
			if (StringUtils.isNotEmpty(mapping.getTargetField())) {
				bill.set(mapping.getTargetField(), mapping.getThirdValue());
			}
		}
		((Map<String, Object>) standardObject).forEach(bill::set);
		bill.set("org", orgId);
		// loadByDB's validity window compares against modifytime, so each save starts that
		// record's window again.
		bill.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(new DynamicObject[]{bill});
		return bill;
	}
}
