/*
 * Searches the storage of the region fixed at construction, passing the config's index name and
 * aggregation JSON along with the caller's parameters. The storage is looked up again on every
 * search.
 */
package kd.scm.pbd.domain.service.impl;

import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsSearchService;

/**
 * 查询某一区域的全文检索库
 */
public class EsSearchServiceImpl implements EsSearchService {

	private final String region;

	public EsSearchServiceImpl(String region) {
		this.region = region;
	}

	@Override
	public EsResultVo search(EsSearchParam param, EsConfig config) {
		return EsStorageFactory.getStorage(region).search(config.getIndexName(), param, config.getAggs());
	}
}
