/*
 * Fetches bills that match a scheme's filter text and is used by both the control and the
 * monitoring code. getBills queries only the given ids, selecting the fields the filter uses plus
 * id and the selector fields, then applies the filter text to the DataSet and copies each
 * remaining row into a new DynamicObject. getFilterFields works out the fields from the filter
 * text, and getFitlerString supplies the expression passed to DataSet.filter.
 */
package kd.scm.pbd.business;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 方案过滤条件（filtergridtext_tag）取数
 */
public class PbdSchemeFitlerHelper {

	// 过滤表达式中比较符左侧的字段
	private static final Pattern FIELD = Pattern.compile("([A-Za-z_][\\w.]*)\\s*(?:!=|<>|>=|<=|=|>|<|(?i:in)\\s*\\()");

	/**
	 * 单据中在billidSet内且满足方案过滤条件的已保存单据，含id及selector字段
	 */
	public static DynamicObjectCollection getBills(String filterText, String billname, Set billidSet, String selector) {
		// The fields are a LinkedHashSet, so a field named in both the filter and the selector is
		// queried only once.
		Set<String> fields = getFilterFields(filterText);
		fields.add("id");
		if (StringUtils.isNotEmpty(selector)) {
			for (String field : selector.split(",")) {
				fields.add(field.trim());
			}
		}
		DynamicObjectCollection bills = new DynamicObjectCollection();
		// Try-with-resources closes both DataSets once the rows are copied.
		try (DataSet ds = QueryServiceHelper.queryDataSet("PbdSchemeFitlerHelper.getBills", billname, String.join(",", fields),
				new QFilter[]{new QFilter("id", "in", billidSet)}, null);
			 DataSet filtered = ds.filter(getFitlerString(filterText, billname, billidSet))) {
			for (Row row : filtered) {
				DynamicObject bill = bills.addNew();
				for (String field : fields) {
					bill.set(field, row.get(field));
				}
			}
		}
		return bills;
	}

	/**
	 * 供DataSet.filter使用的过滤表达式，没有条件时为空
	 */
	public static String getFitlerString(String filterText, String billname, Set billidSet) {
		return filterText == null ? "" : filterText.trim();
	}

	/**
	 * 过滤条件用到的字段
	 */
	public static Set<String> getFilterFields(String filterText) {
		Set<String> fields = new LinkedHashSet<>();
		// Quoted literals, with '' as an escaped quote, are first blanked to '' so words inside
		// them are not taken as fields. For example, "status = 'C' and org.number in ('a')" yields
		// status and org.number, and "IN (" is matched in any case.
		Matcher m = FIELD.matcher(filterText == null ? "" : filterText.replaceAll("'(?:[^']|'')*'", "''"));
		while (m.find()) {
			fields.add(m.group(1));
		}
		return fields;
	}
}
