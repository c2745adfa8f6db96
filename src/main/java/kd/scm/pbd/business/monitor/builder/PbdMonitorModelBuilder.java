/*
 * Copies a pbd_monitor_scheme object into a PbdMonitorScheme: the header fields first, then one
 * Item per itementry row, appended in row order.
 */
package kd.scm.pbd.business.monitor.builder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;

/**
 * 监控方案(pbd_monitor_scheme)转为监控模型
 */
public class PbdMonitorModelBuilder {

	public static PbdMonitorScheme getMonitorByDyn(DynamicObject dyn) {
		PbdMonitorScheme scheme = new PbdMonitorScheme();
		scheme.setId(dyn.getLong("id"));
		scheme.setNumber(dyn.getString("number"));
		scheme.setBizobject(dyn.getString("bizobject"));
		scheme.setFilter(dyn.getString("filtergridtext_tag"));
		scheme.setValidityDays(dyn.getInt("validitydays"));
		// 监控项：监控字段、比较符、比较值、风险等级、提示信息
		for (DynamicObject row : dyn.getDynamicObjectCollection("itementry")) {
			PbdMonitorScheme.Item item = new PbdMonitorScheme.Item();
			item.setField(row.getString("field"));
			item.setCompare(row.getString("compare"));
			item.setValue(row.getString("value"));
			item.setRiskLevel(row.getString("risklevel"));
			item.setMessage(row.getString("message"));
			// Items keep the entry order, which is the order in which monitor checks them and
			// lists the hit items.
			scheme.getItems().add(item);
		}
		return scheme;
	}
}
