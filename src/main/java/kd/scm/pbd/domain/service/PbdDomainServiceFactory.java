/*
 * Creates a new region-bound service on each call. Only EsSearchService is supported; any other
 * type throws IllegalArgumentException carrying the type's name.
 */
package kd.scm.pbd.domain.service;

import kd.scm.pbd.domain.service.impl.EsSearchServiceImpl;

/**
 * 领域服务工厂：按区域给出服务实现
 */
public class PbdDomainServiceFactory {

	public static <T> T serviceOf(Class<T> type, String region) {
		if (type == EsSearchService.class) {
			return type.cast(new EsSearchServiceImpl(region));
		}
		throw new IllegalArgumentException(type.getName());
	}
}
