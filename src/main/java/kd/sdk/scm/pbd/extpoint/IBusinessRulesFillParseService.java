package kd.sdk.scm.pbd.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务规则赋值插件
 */
public interface IBusinessRulesFillParseService {

	/**
	 * 按标准结果给业务数据赋值，返回并入结果的内容
	 */
	Map<String, Object> fillDyByResult(DynamicObject dy, Object result);
}
