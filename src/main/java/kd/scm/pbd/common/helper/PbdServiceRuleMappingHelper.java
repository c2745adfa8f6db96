/*
 * Builds field-mapping lists from the inputentry or outputentry sub-rows of one pbd_standardapi
 * entry row, chosen by its id. Input mappings copy the business object's value into thirdValue and
 * targetValue, which the loading utility then uses to filter the standard bill. Output mappings
 * name the standard-bill field as sourceField and the business-object field as targetField, the
 * shape the handler and mapper helpers read. The model argument is never read.
 */
package kd.scm.pbd.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.ProgrammeParserModel;

/**
 * 标准接口数据源(pbd_standardapi)分录上的输入、输出字段映射
 */
public class PbdServiceRuleMappingHelper {

	/**
	 * 输入映射：业务对象字段(sourcefield) -> 第三方参数(thirdfield)及标准单据字段(standardfield)
	 */
	public static List<ParseFieldMapping> inputMapping(DynamicObject dy, ProgrammeParserModel model, DynamicObject standardDy, Long entryEntityId) {
		List<ParseFieldMapping> mappings = new ArrayList<>(8);
		for (DynamicObject row : mappingRows(standardDy, entryEntityId, "inputentry")) {
			ParseFieldMapping mapping = new ParseFieldMapping();
			mapping.setThirdField(row.getString("thirdfield"));
			mapping.setFieldtype(row.getString("fieldtype"));
			mapping.setTargetconstant(row.getString("targetconstant"));
			mapping.setSourceField(row.getString("sourcefield"));
			mapping.setSourceEntry(row.getString("sourceentry"));
			// One read fills sourceValue, thirdValue and targetValue. loadByDB may later replace
			// thirdValue with a value supplied by a plugin.
			mapping.setSourceValue(valueOf(dy, mapping.getSourceEntry(), mapping.getSourceField()));
			mapping.setThirdValue(mapping.getSourceValue());
			mapping.setTargetField(row.getString("standardfield"));
			mapping.setTargetValue(mapping.getSourceValue());
			mappings.add(mapping);
		}
		return mappings;
	}

	/**
	 * 输出映射：第三方结果(thirdfield) -> 标准单据字段(standardfield) -> 业务对象字段(targetfield)
	 */
	public static List<ParseFieldMapping> outputMapping(DynamicObject dy, ProgrammeParserModel model, DynamicObject standardDy, Long entryEntityId) {
		List<ParseFieldMapping> mappings = new ArrayList<>(8);
		for (DynamicObject row : mappingRows(standardDy, entryEntityId, "outputentry")) {
			ParseFieldMapping mapping = new ParseFieldMapping();
			mapping.setThirdField(row.getString("thirdfield"));
			mapping.setSourceField(row.getString("standardfield"));
			mapping.setTargetField(row.getString("targetfield"));
			mapping.setTargetEntry(row.getString("targetentry"));
			// targetValue holds the business object's current value, which fieldRuleCheckToDy
			// compares against the standard result.
			mapping.setTargetValue(valueOf(dy, mapping.getTargetEntry(), mapping.getTargetField()));
			mappings.add(mapping);
		}
		return mappings;
	}

	private static List<DynamicObject> mappingRows(DynamicObject standardDy, Long entryEntityId, String entry) {
		for (DynamicObject row : standardDy.getDynamicObjectCollection("entryentity")) {
			// entryEntityId must not be null. When no entry row matches, the result is an empty
			// list, so both builders return no mappings.
			if (entryEntityId.equals(row.getLong("id"))) {
				return row.getDynamicObjectCollection(entry);
			}
		}
		return new ArrayList<>();
	}

	/**
	 * 业务对象的字段值，分录字段取第一行
	 */
	private static Object valueOf(DynamicObject dy, String entry, String field) {
		if (StringUtils.isEmpty(field)) {
			return null;
		}
		if (StringUtils.isEmpty(entry)) {
			return dy.get(field);
		}
		DynamicObjectCollection rows = dy.getDynamicObjectCollection(entry);
		// An empty entry collection yields null instead of failing on get(0).
		return rows.isEmpty() ? null : rows.get(0).get(field);
	}
}
