/*
 * Compares a standard result against a business object, or writes it into one, using output
 * mappings. In the standard result, a map, each mapping's sourceField is the key and targetField
 * is the object field. A result that is not a Map gives false from the check and an empty map from
 * the fill.
 */
package kd.scm.pbd.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.scm.pbd.common.entity.ParseFieldMapping;

/**
 * 按标准结果校验或填充业务对象
 */
public class PbdServiceHandlerHelper {

	/**
	 * 业务对象的目标字段值是否都等于标准结果的值
	 */
	public static boolean fieldRuleCheckToDy(DynamicObject dy, Object standardResult, List<ParseFieldMapping> outputMapping) {
		if (!(standardResult instanceof Map)) {
			return false;
		}
		for (ParseFieldMapping mapping : outputMapping) {
			// Both sides go through String.valueOf, so a missing key becomes "null" and matches
			// only a null target value. Mappings without a target field are skipped.
			if (StringUtils.isNotEmpty(mapping.getTargetField())
					&& !String.valueOf(((Map<?, ?>) standardResult).get(mapping.getSourceField())).equals(String.valueOf(mapping.getTargetValue()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 用标准结果填充业务对象的目标字段(分录字段填每一行)，返回填充的字段和值
	 */
	public static Map<String, Object> fieldMappingToDy(DynamicObject dy, Object standardResult, List<ParseFieldMapping> outputMapping, String apipurpose) {
		Map<String, Object> filled = new HashMap<>(16);
		if (!(standardResult instanceof Map)) {
			return filled;
		}
		for (ParseFieldMapping mapping : outputMapping) {
			if (StringUtils.isEmpty(mapping.getTargetField())) {
				continue;
			}
			Object value = ((Map<?, ?>) standardResult).get(mapping.getSourceField());
			if (StringUtils.isEmpty(mapping.getTargetEntry())) {
				dy.set(mapping.getTargetField(), value);
			} else {
				// An entry target gets the same value on every row. An empty entry writes nothing,
				// but the field is still reported as filled.
				for (DynamicObject row : dy.getDynamicObjectCollection(mapping.getTargetEntry())) {
					row.set(mapping.getTargetField(), value);
				}
			}
			filled.put(mapping.getTargetField(), value);
		}
		return filled;
	}
}
