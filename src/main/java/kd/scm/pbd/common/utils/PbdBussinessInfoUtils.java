/*
 * Finds a stored standard bill by equality on each input mapping's target field, optionally
 * limited to records modified recently. It returns the full record of the first match. entityKeys
 * is never read.
 */
package kd.scm.pbd.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.pbd.common.entity.ParseFieldMapping;

/**
 * 标准单据数据读取
 */
public class PbdBussinessInfoUtils {

	/**
	 * 标准单据中关键字段等于输入值(插件给出的值优先，并记入映射)、且在有效天数内更新过的记录，-1不限时间；没有返回null
	 */
	public static DynamicObject loadByDB(Map<String, Object> entryKeyPluginResult, List<ParseFieldMapping> inputMapping,
			Integer effectiveness, String standardBillKey, List<String> entityKeys) {
		List<QFilter> filters = new ArrayList<>(8);
		for (ParseFieldMapping mapping : inputMapping) {
			if (StringUtils.isEmpty(mapping.getTargetField())) {
				continue;
			}
			// 插件给出的值作为该映射的值，查找和保存标准单据都用它
			if (entryKeyPluginResult.containsKey(mapping.getThirdField())) {
				mapping.setThirdValue(entryKeyPluginResult.get(mapping.getThirdField()));
			}
			filters.add(new QFilter(mapping.getTargetField(), "=", mapping.getThirdValue()));
		}
		// With no target fields there is no key to match, so null is returned instead of loading
		// an arbitrary record.
		if (filters.isEmpty()) {
			return null;
		}
		if (effectiveness != null && effectiveness >= 0) {
			// Days become milliseconds in long arithmetic: 3 gives 3 × 86,400,000 = 259,200,000 ms
			// before now.
			Date since = new Date(TimeServiceHelper.now().getTime() - effectiveness * 24L * 3600 * 1000);
			filters.add(new QFilter("modifytime", ">=", since));
		}
		DynamicObject[] bills = BusinessDataServiceHelper.load(standardBillKey, "id", filters.toArray(new QFilter[0]));
		// The first query fetches only ids, and the first match is then loaded in full. No sort is
		// given, so which match comes first is not fixed here.
		return bills.length == 0 ? null : BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), standardBillKey);
	}
}
