/*
 * Merged monitoring outcome for one bill, as returned by monitorCtrl. A bill with no stored result
 * gets one with only targetId set and hit false.
 */
package kd.scm.pbd.business.monitor.model;

/**
 * 一张单据的监控控制结果
 */
public class PbdMonitorCtrlResult {

	private Object targetId;
	/**
	 * Stays null until getCtrlResultByTargetIds takes a first result, which is how that method
	 * knows to accept that result unconditionally.
	 */
	private Long resultId;
	private boolean hit;
	private String riskLevel;
	// 命中时为方案的控制策略，未命中为空
	private String ctrlStrategy;
	/**
	 * Holds the messages of every hit row across the bill's newest results, joined with a
	 * full-width semicolon.
	 */
	private String message;

	public Object getTargetId() {
		return targetId;
	}

	public void setTargetId(Object targetId) {
		this.targetId = targetId;
	}

	public Long getResultId() {
		return resultId;
	}

	public void setResultId(Long resultId) {
		this.resultId = resultId;
	}

	public boolean isHit() {
		return hit;
	}

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public String getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(String riskLevel) {
		this.riskLevel = riskLevel;
	}

	public String getCtrlStrategy() {
		return ctrlStrategy;
	}

	public void setCtrlStrategy(String ctrlStrategy) {
		this.ctrlStrategy = ctrlStrategy;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
