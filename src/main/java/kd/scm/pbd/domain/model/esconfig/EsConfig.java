/*
 * Reads the region, index name and aggregation JSON once from a pbd_esconfig record when
 * constructed; the values are final after that. EsSearchServiceImpl passes the index name and
 * aggregation text straight into the storage search.
 */
package kd.scm.pbd.domain.model.esconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 全文检索库配置（pbd_esconfig）：所在区域、索引名及检索时使用的聚合定义
 */
public class EsConfig {

	private final String region;
	private final String indexName;
	// Elasticsearch 格式的聚合定义(JSON)
	private final String aggs;

	public EsConfig(Long id) {
		DynamicObject config = BusinessDataServiceHelper.loadSingle(id, "pbd_esconfig");
		this.region = config.getString("region");
		this.indexName = config.getString("indexname");
		this.aggs = config.getString("aggs");
	}

	public String getRegion() {
		return region;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getAggs() {
		return aggs;
	}
}
