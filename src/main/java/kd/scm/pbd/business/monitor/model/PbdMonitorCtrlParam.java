/*
 * Input to monitorCtrl: the bill entity that selects schemes by bizobject, an optional operation
 * that narrows them further, and the bill ids to check.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.List;

/**
 * 监控控制参数：单据标识、操作及被控制的单据id
 */
public class PbdMonitorCtrlParam {

	private String entity;
	private String operation;
	/**
	 * monitorCtrl treats null as an empty list.
	 */
	private List<Object> targets;

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public List<Object> getTargets() {
		return targets;
	}

	public void setTargets(List<Object> targets) {
		this.targets = targets;
	}
}
