/*
 * Scheduled job that copies audited sales quantities from a sales-order search index into a goods
 * search index. It loads the trigger record named in params, reads the sales index config from it,
 * and runs one search filtered to audited bills. Each bucket of the salesagg aggregation becomes a
 * goods id and a sales value. Goods that appear in the product pool are written under the pool row
 * id and the rest under the goods id, all in one batch update. The trigger's run time and run
 * counter are then saved whether or not that update succeeded.
 */
package kd.scm.pbd.domain.model.esconfig.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.es.storage.EsResultVo;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsSearchService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

public class PbdEsGoodsSalesSyncTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(PbdEsGoodsSalesSyncTask.class);

	private static final int PAGE_SIZE = 10;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		log.info("执行全文检索库数据同步任务开始：" + params);
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("trigger"), "pbd_data_sync_trigger");
		DynamicObject goodsSalesConfigDyn = trigger.getDynamicObject("esconfig");
		// 商品库
		EsConfig esGoodsConfig = new EsConfig(1560871593289408512L);
		// 销售订单库
		EsConfig esGoodsSalesConfig = new EsConfig(goodsSalesConfigDyn.getLong("id"));
		// 查询销售订单
		EsSearchParam saleEsSearchParam = new EsSearchParam();
		List<EsFilterField> esFilterFields = new ArrayList<>();
		EsFilterField billStatusFilter = new EsFilterField("billstatus", "=", new Object[]{BillStatusEnum.AUDIT.getVal()});
		esFilterFields.add(billStatusFilter);
		saleEsSearchParam.setEsFilterFields(esFilterFields);
		saleEsSearchParam.setPageNum(0);
		saleEsSearchParam.setPageSize(PAGE_SIZE);
		EsResultVo salesEsResultVo = PbdDomainServiceFactory.serviceOf(EsSearchService.class, esGoodsSalesConfig.getRegion()).search(saleEsSearchParam, esGoodsSalesConfig);
		Map<String, Map<String, Object>> aggsData = salesEsResultVo.getAggsData();
		Map<String, Object> salesAggMap = aggsData.get("salesagg");
		List<Map<String, Object>> buckets = (List<Map<String, Object>>) salesAggMap.get("buckets");
		Map<Long, Object> goodsIdToSalesMap = new HashMap<>(40);

		// A bucket without entryQtyAgg is skipped, so that goods gets no sales value in this run.
		if (!ObjectUtils.isEmpty(buckets)) {
			for (Map<String, Object> bucket : buckets) {
				Map<String, Object> entryQtyAgg = (Map<String, Object>) bucket.get("entryQtyAgg");
				if (entryQtyAgg != null){
					Object sales = entryQtyAgg.get("value");
					// The bucket key is converted through its string form, so a numeric key and a
					// text key such as 101 both become the Long 101.
					goodsIdToSalesMap.put(Long.valueOf(String.valueOf(bucket.get("key"))),sales);
				}
			}
		}

		// Total hits only sizes the lists; they grow past it if the pool rows and leftover goods
		// need more entries.
		List<EsBatchValue> esBatchValues = new ArrayList<>((int) salesEsResultVo.getTotalHits());
		List<Long> prodPoolGoodsIdList = new ArrayList<>((int) salesEsResultVo.getTotalHits());

		try(DataSet prodPoolDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"pmm_prodpool","id, goods.id", new QFilter[]{new QFilter("goods.id", "in", goodsIdToSalesMap.keySet())},null)){
			// Each pool row is updated under its own id with its goods' sales, and two pool rows
			// sharing a goods id both get the same value. Example: buckets 101→5 and 102→3 with
			// one pool row 9001 for goods 101 update doc 9001 to 5 here, and doc 102 to 3 below.
			for (Row row : prodPoolDs) {
				Object sales = goodsIdToSalesMap.get(row.getLong("goods.id"));
				prodPoolGoodsIdList.add(row.getLong("goods.id"));
				EsBatchValue esBatchValue = new EsBatchValue(row.getLong("id"), new EsPropertyValue[]{
						new EsPropertyValue("sales",sales)
				});
				esBatchValues.add(esBatchValue);
			}
		}

		// Removing pooled goods leaves only the goods with no pool row, which are then written
		// under their goods id.
		for (Long goodsId : prodPoolGoodsIdList) {
			goodsIdToSalesMap.remove(goodsId);
		}

		goodsIdToSalesMap.forEach((goodsId, sales)->{
			esBatchValues.add(new EsBatchValue(goodsId, new EsPropertyValue[]{new EsPropertyValue("sales", sales)}));
		});

		try {
			EsStorageFactory.getStorage(esGoodsConfig.getRegion()).batchUpdate(esGoodsConfig.getIndexName(), "_doc",
					esBatchValues.toArray(new EsBatchValue[0]));
		} catch (Exception e) {
			// A failed update is only logged, so the task still finishes and records the run
			// below.
			log.info("销量更新失败：" + e.getMessage());
		}

		trigger.set("trigged_time", TimeServiceHelper.now());
		trigger.set("total_count", trigger.getInt("total_count") + 1);
		SaveServiceHelper.save(new DynamicObject[]{trigger});
	}
}
