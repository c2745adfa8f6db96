package kd.scm.pbd.domain.service;

import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * 全文检索库查询服务
 */
public interface EsSearchService {

	/**
	 * 按参数的过滤条件和分页、配置的聚合定义查询配置的索引
	 */
	EsResultVo search(EsSearchParam param, EsConfig config);
}
