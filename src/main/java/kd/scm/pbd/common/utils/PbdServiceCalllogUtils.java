/*
 * Builds a call-log entity for one standard-API call. The params and the standard result are
 * stored as JSON text, together with the current time. Nothing here saves the entity; persisting
 * it is left to the caller.
 */
package kd.scm.pbd.common.utils;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pbd.common.entity.PbdServiceCalllogEntity;

/**
 * 接口调用日志
 */
public class PbdServiceCalllogUtils {

	public static PbdServiceCalllogEntity buildPbdServiceCalllogEntity(Long standardapi, Long platformapi, String isFree,
			Map<String, Object> params, Object standardResult) {
		PbdServiceCalllogEntity entity = new PbdServiceCalllogEntity();
		entity.setStandardapi(standardapi);
		entity.setPlatformapi(platformapi);
		entity.setIsFree(isFree);
		entity.setParams(SerializationUtils.toJsonString(params));
		entity.setResult(SerializationUtils.toJsonString(standardResult));
		entity.setCallTime(TimeServiceHelper.now());
		return entity;
	}
}
