/*
 * Input to monitor: the scheme id that is copied into every result, the scheme model whose items
 * are evaluated, and the bills to check.
 */
package kd.scm.pbd.business.monitor.model;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 监控参数：方案及被监控的单据
 */
public class PbdMonitorParam {

	private long schemeId;
	private PbdMonitorScheme monitorScheme;
	/**
	 * Each bill must carry id and every item field; getBills selects these through
	 * getSelectFieldsByMonitorScheme.
	 */
	private DynamicObjectCollection targetObjectCol;

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public PbdMonitorScheme getMonitorScheme() {
		return monitorScheme;
	}

	public void setMonitorScheme(PbdMonitorScheme monitorScheme) {
		this.monitorScheme = monitorScheme;
	}

	public DynamicObjectCollection getTargetObjectCol() {
		return targetObjectCol;
	}

	public void setTargetObjectCol(DynamicObjectCollection targetObjectCol) {
		this.targetObjectCol = targetObjectCol;
	}
}
