/*
 * Outcome of running one scheme's items against one bill. monitor fills it in, and
 * saveMonitorResults writes it as a pbd_monitor_result row with one hitentry row per hit item.
 */
package kd.scm.pbd.business.monitor.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 一张单据的监控结果
 */
public class PbdMonitorResult {

	/**
	 * Null until saveMonitorResults saves the row and writes the generated id back.
	 */
	private Long id;
	private long schemeId;
	private Object targetId;
	private boolean hit;
	// 命中监控项中最高的风险等级
	private String riskLevel;
	/**
	 * Set from TimeServiceHelper.now() in monitor, and saved as monitortime, which
	 * tryReuseMonitorResults checks against the validity window.
	 */
	private Date monitorTime;
	// 命中的监控项：field、value、risklevel、message
	private final List<Map<String, Object>> hitItems = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public Object getTargetId() {
		return targetId;
	}

	public void setTargetId(Object targetId) {
		this.targetId = targetId;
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

	public Date getMonitorTime() {
		return monitorTime;
	}

	public void setMonitorTime(Date monitorTime) {
		this.monitorTime = monitorTime;
	}

	public List<Map<String, Object>> getHitItems() {
		return hitItems;
	}
}
