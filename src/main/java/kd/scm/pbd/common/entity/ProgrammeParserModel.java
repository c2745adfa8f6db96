/*
 * Carries the parsed settings of one business-rule scheme in mutable fields: the purpose code, the
 * standard-API record and its entry id, how long stored standard data stays usable, the standard
 * bill and entity keys, the platform API reached through the integration call, and two plugin
 * lists. Helpers in this package read it; for example, the bill-saving step uses standardBillKey
 * to create a new standard bill. Every field starts as null, so callers must set whatever a later
 * step reads.
 */
package kd.scm.pbd.common.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务规则方案解析模型
 */
public class ProgrammeParserModel {

	// 接口用途 A:校验 B:赋值 C:展示 E:数据传递
	private String apipurpose;
	// 标准接口数据源(pbd_standardapi)
	private Long standardapi;
	// 标准接口数据源分录ID
	private Long standardEntryEntityId;
	// 标准数据有效天数 0:不取标准数据 -1:不限
	private Integer effectiveness;
	// 标准单据标识
	private String standardBillKey;
	// 标准单据体标识
	private List<String> standardEntityKeys;
	// 连接状态 2:已连接
	private String openStatusLink;
	// 集成云系统来源编码
	private String syssourceNumber;
	// 平台接口编码
	private String platformApiNumber;
	// 连接方式
	private String contype;
	// 平台接口
	private Long platformapi;
	// 规则策略插件
	private List<PluginModel> pluginPolicyRule;
	// 字段策略插件
	private List<PluginModel> pluginPolicyField;

	public String getApipurpose() {
		return apipurpose;
	}

	public void setApipurpose(String apipurpose) {
		this.apipurpose = apipurpose;
	}

	public Long getStandardapi() {
		return standardapi;
	}

	public void setStandardapi(Long standardapi) {
		this.standardapi = standardapi;
	}

	public Long getStandardEntryEntityId() {
		return standardEntryEntityId;
	}

	public void setStandardEntryEntityId(Long standardEntryEntityId) {
		this.standardEntryEntityId = standardEntryEntityId;
	}

	/**
	 * The loading utility adds a time window only for values of 0 or more. For example, 3 keeps
	 * records modified in the last three days, 0 gives a window that starts now, and -1 or null
	 * adds no time limit.
	 */
	public Integer getEffectiveness() {
		return effectiveness;
	}

	public void setEffectiveness(Integer effectiveness) {
		this.effectiveness = effectiveness;
	}

	public String getStandardBillKey() {
		return standardBillKey;
	}

	public void setStandardBillKey(String standardBillKey) {
		this.standardBillKey = standardBillKey;
	}

	public List<String> getStandardEntityKeys() {
		return standardEntityKeys;
	}

	public void setStandardEntityKeys(List<String> standardEntityKeys) {
		this.standardEntityKeys = standardEntityKeys;
	}

	public String getOpenStatusLink() {
		return openStatusLink;
	}

	public void setOpenStatusLink(String openStatusLink) {
		this.openStatusLink = openStatusLink;
	}

	public String getSyssourceNumber() {
		return syssourceNumber;
	}

	public void setSyssourceNumber(String syssourceNumber) {
		this.syssourceNumber = syssourceNumber;
	}

	public String getPlatformApiNumber() {
		return platformApiNumber;
	}

	public void setPlatformApiNumber(String platformApiNumber) {
		this.platformApiNumber = platformApiNumber;
	}

	public String getContype() {
		return contype;
	}

	public void setContype(String contype) {
		this.contype = contype;
	}

	public Long getPlatformapi() {
		return platformapi;
	}

	public void setPlatformapi(Long platformapi) {
		this.platformapi = platformapi;
	}

	public List<PluginModel> getPluginPolicyRule() {
		return pluginPolicyRule;
	}

	public void setPluginPolicyRule(List<PluginModel> pluginPolicyRule) {
		this.pluginPolicyRule = pluginPolicyRule;
	}

	public List<PluginModel> getPluginPolicyField() {
		return pluginPolicyField;
	}

	public void setPluginPolicyField(List<PluginModel> pluginPolicyField) {
		this.pluginPolicyField = pluginPolicyField;
	}

	/**
	 * 标准接口数据源
	 */
	public DynamicObject getLoadSingleStandardapi() {
		// Loads the full pbd_standardapi record again on every call. Nothing is cached, and no
		// query runs when no id is set.
		return standardapi == null ? null : BusinessDataServiceHelper.loadSingle(standardapi, "pbd_standardapi");
	}
}
