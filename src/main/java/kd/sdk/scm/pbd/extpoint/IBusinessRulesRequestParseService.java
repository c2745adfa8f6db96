package kd.sdk.scm.pbd.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务规则输入插件：组装调用参数
 */
public interface IBusinessRulesRequestParseService {

	/**
	 * 按业务数据组装调用参数
	 */
	Map<String, Object> assembelRequest(DynamicObject dy);

	/**
	 * 按业务数据及输入映射(第三方字段 -> 映射信息)组装调用参数，也用作取标准数据的条件
	 */
	Map<String, Object> assembelRequest(DynamicObject dy, Map<String, Object> inputMapping);
}
