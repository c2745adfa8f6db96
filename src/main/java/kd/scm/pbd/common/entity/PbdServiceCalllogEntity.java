/*
 * Mutable holder for one interface call log: the standard and platform interface ids, the kind of
 * call, the JSON parameters and result, and the call time. It performs no checks and no JSON
 * handling.
 */
package kd.scm.pbd.common.entity;

import java.util.Date;

/**
 * 接口调用日志
 */
public class PbdServiceCalllogEntity {

	// 标准接口
	private Long standardapi;
	// 平台接口
	private Long platformapi;
	// A:调用第三方 B:取标准数据
	private String isFree;
	// 调用参数(JSON)
	private String params;
	// 标准结果(JSON)
	private String result;
	/**
	 * Set by the caller; nothing here fills it in.
	 */
	private Date callTime;

	public Long getStandardapi() {
		return standardapi;
	}

	public void setStandardapi(Long standardapi) {
		this.standardapi = standardapi;
	}

	public Long getPlatformapi() {
		return platformapi;
	}

	public void setPlatformapi(Long platformapi) {
		this.platformapi = platformapi;
	}

	/**
	 * A plain string code; values outside the listed ones are not rejected.
	 */
	public String getIsFree() {
		return isFree;
	}

	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Date getCallTime() {
		return callTime;
	}

	public void setCallTime(Date callTime) {
		this.callTime = callTime;
	}
}
