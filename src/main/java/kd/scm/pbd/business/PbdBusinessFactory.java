/*
 * Gives out this module's implementation of a business service interface; only PbdMonitorService
 * is supported, and each call builds a new instance.
 */
package kd.scm.pbd.business;

import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.service.impl.PbdMonitorServiceImpl;

/**
 * 业务服务工厂：给出业务服务接口的本模块实现
 */
public class PbdBusinessFactory {

	public static <T> T serviceOf(Class<T> type) {
		if (type == PbdMonitorService.class) {
			return type.cast(new PbdMonitorServiceImpl());
		}
		throw new IllegalArgumentException(type.getName());
	}
}
