/*
 * Holds one business-rule plugin entry: the plugin class name and a Boolean enable flag, which may
 * be null, set and read through plain accessors.
 */
package kd.scm.pbd.common.entity;

/**
 * 业务规则插件
 */
public class PluginModel {

	// 插件类名
	private String plclassname;
	// 是否启用
	private Boolean plisenable;

	public String getPlclassname() {
		return plclassname;
	}

	public void setPlclassname(String plclassname) {
		this.plclassname = plclassname;
	}

	public Boolean getPlisenable() {
		return plisenable;
	}

	public void setPlisenable(Boolean plisenable) {
		this.plisenable = plisenable;
	}
}
