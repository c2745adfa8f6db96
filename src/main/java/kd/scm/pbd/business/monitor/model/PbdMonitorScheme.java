/*
 * Monitoring scheme as used by the monitoring engine, built by PbdMonitorModelBuilder from
 * pbd_monitor_scheme. The filter selects which bills of bizobject are monitored, and each Item
 * compares one bill field with a constant. validityDays sets how long a saved result may be reused
 * by monitorCtrl.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 监控方案模型
 */
public class PbdMonitorScheme {

	private long id;
	private String number;
	// 监控的业务对象(单据标识)
	private String bizobject;
	// 方案过滤条件
	private String filter;
	// 监控结果有效天数
	private int validityDays;
	/**
	 * Filled through getItems().add by the builder; the list itself is never replaced.
	 */
	private final List<Item> items = new ArrayList<>();

	/**
	 * 监控项
	 */
	public static class Item {
		/**
		 * Name of the bill property that monitor reads; it is also added to the selected fields.
		 */
		private String field;
		/**
		 * Operators other than =, !=, <>, >, >=, < and <= never hit in PbdMonitorUtil.compare.
		 */
		private String compare;
		private String value;
		/**
		 * Compared as strings in monitor when it picks the highest level.
		 */
		private String riskLevel;
		private String message;

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getCompare() {
			return compare;
		}

		public void setCompare(String compare) {
			this.compare = compare;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getRiskLevel() {
			return riskLevel;
		}

		public void setRiskLevel(String riskLevel) {
			this.riskLevel = riskLevel;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getBizobject() {
		return bizobject;
	}

	public void setBizobject(String bizobject) {
		this.bizobject = bizobject;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * A value of zero or less turns off result reuse in monitorCtrl.
	 */
	public int getValidityDays() {
		return validityDays;
	}

	public void setValidityDays(int validityDays) {
		this.validityDays = validityDays;
	}

	public List<Item> getItems() {
		return items;
	}
}
