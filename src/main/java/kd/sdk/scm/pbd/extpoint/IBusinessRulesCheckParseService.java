package kd.sdk.scm.pbd.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务规则校验插件
 */
public interface IBusinessRulesCheckParseService {

	/**
	 * 按标准结果校验业务数据，返回并入结果的内容
	 */
	Map<String, Object> checkDyByResult(DynamicObject dy, Object result);
}
