/*
 * Links commodity materials to market index codes and turns index price data into commodity price
 * records. commodityIndexMapping loads enabled material rows, builds an index-table filter from
 * each material's category mappings, left-joins the matching indexes to unit rows by unit code,
 * collects index numbers and, when asked, rewrites and saves the material's index-code entries.
 * commodityIndexPriceMapping joins index price rows to the materials' index codes, averages values
 * per index key and groups them per material, metric, date and data source. It then builds one
 * price object per enabled market configuration and group, converting currency and unit, deletes
 * existing prices for those materials and dates, and saves the new ones. The pipe-joined composite
 * keys are later split by position, so the order of the key component arrays is part of the logic.
 */
package kd.scm.pbd.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.MaterialIndexData;

public class CommodityMappingServiceImpl {
	private static final Log log = LogFactory.getLog("CommodityMappingServiceImpl");
	// 字段常量
	private static final class FieldConstants {
		/**
		 * Keys read from the row maps built in processDataAssociations; they must match the
		 * aliases listed in SELECT_FIELDS.
		 */
		private static final String MATERIAL_ID = "materialId";
		private static final String DATA_VALUE = "dataValue";
		private static final String INDEX_NUMBER = "indexNumber";
		private static final String DATA_DATE = "dataDate";
		private static final String PUBLISH_TIME = "publishTime";
		private static final String DATA_SOURCE = "dataSource";
		private static final String MARKET_CODE = "marketCode";
		private static final String METRIC_NAME = "metricName";
		private static final String UNIT = "unit";
		private static final String CURRENCY = "currency";
	}

	/**
	 * Entity keys passed to the load, query, save and delete helpers.
	 */
	private static final class TableNames {
		private static final String MATERIAL = "pbd_commodity_material";   //商品关联表
		private static final String INDEX = "pbd_commodity_index";           //商品指标表
		private static final String MARKET = "pbd_commodity_market";         //商品市场表
		private static final String PRICE = "pbd_commodity_price";             //商品价格报价表
		private static final String INDEX_PRICE = "pbd_commodity_indexprice";       //商品指标价格表
		private static final String UNIT = "pbd_commodity_unit";             //计量单位表
	}

	/**
	 * STATUS_ENABLED_FILTER is one shared QFilter instance, passed as is by loadMaterialMappings
	 * and loadMarketConfigs.
	 */
	private static final class PriceConstants {
		// 过滤条件
		private static final QFilter STATUS_ENABLED_FILTER = new QFilter("status", "=", "C")
				.and("enable", "=", "1");
		//字段常量
		private static final String JOIN_KEY_INDEX_CODE = "indexCode";
		/**
		 * In the join, the price row's indexCode is matched to the material row's indexNumber, the
		 * number of its linked index code, and dataSource is matched to dsName.
		 */
		private static final String JOIN_KEY_INDEX_NUMBER = "indexNumber";
		private static final String JOIN_KEY_DATA_SOURCE = "dataSource";
		private static final String JOIN_KEY_DS_NAME = "dsName";
		// 字段选择
		private static final String[] SELECT_FIELDS = {
				"materialId", "indexNumber", "dataDate", "dataValue",
				"publishTime", "dataSource", "marketCode", "metricName","unit","currency"
		};
		private static final String COMMA_DELIMITER = ",";
		// 分割符
		private static final String KEY_DELIMITER = "|";
		/**
		 * String.split takes a regular expression, so the pipe must be escaped; a bare "|" would
		 * split between every character.
		 */
		private static final String KEY_DELIMITER_REGEX = "\\|";
		// 构建复合key
		private static final String[] KEY_COMPONENTS_AVG = {"indexNumber", "marketCode", "metricName", "dataDate", "unit", "currency"};
		/**
		 * Part positions are relied on: filterValidPrices reads market code at 1, unit at 4 and
		 * currency at 5 of AVG keys, needConvertCurrencyOrUnit reads the last two parts, and
		 * createPriceObjects reads material id at 0, metric name at 1, date at 2 and data source
		 * at 3 of GROUP keys. No component value may contain a pipe.
		 */
		private static final String[] KEY_COMPONENTS_GROUP = {"materialId", "metricName", "dataDate", "dataSource"};
	}


	/**
	 * Entity field names and property paths used when reading materials, market configurations and
	 * writing price records.
	 */
	private static final class TableFields {
		private static final String MATERIAL_ID = "material_id";
		private static final String INDEX_CODES = "material_index_codes";
		private static final String MATERIAL_MAPPING = "material_mapping";
		private static final String DATA_SOURCE = "datasource";
		private static final String MARKET_CODES = "market_codes";
		private static final String PRICE_MODEL = "price_model";
		private static final String ID = "id";
		private static final String NUMBER = "number";
		private static final String UNIT_ID = "unitId";
		private static final String MARKET_NUMBER = "market.number";

		/**
		 * Property list loaded by loadMarketConfigs; marketentry.market is needed so each entry's
		 * market.number can be read.
		 */
		private static final String MARKET_CONFIG_FIELDS = "id, number,price_model,datasource, marketentry.market";

		// 价格相关字段
		private static final String PRICE_MATERIAL = "material";
		private static final String PRICE_TYPE = "price_type";
		private static final String PRICE_MARKET = "market";
		private static final String PRICE_DATA = "price_data";
		private static final String PRICE_CONVERTED = "price_converted";
		private static final String PRICE_DATE = "date";
		private static final String UNIT = "unit";
		private static final String CURRENCY = "currency";
		private static final String BASECURRENCY = "basecurrency";
	}


	/**
	 * 商品关联表索引映射，返回索引指标编码
	 * @param materialCodes
	 * @param update true-表示关联操作 false-表示查询操作
	 * @return
	 * */
	public String[] commodityIndexMapping(Object[] materialCodes, Boolean update) {
		// 批量加载物料数据
		DynamicObject[] materialList = loadMaterialData(materialCodes);
		// Collects index numbers from every material in the call, so an index linked to two
		// materials appears twice.
		List<String> indexNumbers = new ArrayList<>();

		// 遍历处理每个物料
		for (DynamicObject material : materialList) {
			String sourceName = material.getString(TableFields.DATA_SOURCE);
			DynamicObjectCollection materialIndexCodes = material.getDynamicObjectCollection(TableFields.INDEX_CODES);
			DynamicObjectCollection materialMapping = material.getDynamicObjectCollection(TableFields.MATERIAL_MAPPING);

			// 处理映射关联与更新
			Map<Long, String> newIndexUnitCodes = handleMaterialMappingUpdate(materialMapping, sourceName, indexNumbers);

			// 仅当明确需要更新或原关联为空时执行更新
			boolean isNeedUpdate = update || materialIndexCodes.isEmpty();
			// update is unboxed here, so it must not be null. When update is false but a material
			// has no index codes, the entries are filled in memory only, because the save below
			// runs only when update is true.
			if (isNeedUpdate) {
				// Entries are rebuilt from scratch; index ids whose unit lookup failed are not in
				// the map and so are dropped.
				materialIndexCodes.clear();
				for (Map.Entry<Long, String> entry : newIndexUnitCodes.entrySet()) {
					DynamicObject dynamicObject = materialIndexCodes.addNew();
					dynamicObject.set("indexcode_id", entry.getKey());
					dynamicObject.set("commodityunit_id", entry.getValue());
				}
			}
		}
		// 批量保存更新后的数据
		if (update) {
			// Saves every loaded material, including ones whose entries were left untouched.
			SaveServiceHelper.save(materialList);
		}
		return indexNumbers.toArray(new String[0]);
	}


	/**
	 * 批量加载物料数据
	 */
	private DynamicObject[] loadMaterialData(Object[] materialCodes) {
		// Same status and enable condition as PriceConstants.STATUS_ENABLED_FILTER, built fresh
		// here.
		QFilter baseFilter = new QFilter("status", "=", "C").and("enable", "=", "1");
		// convertToLongArray accepts numbers or numeric strings; any other value throws
		// NumberFormatException.
		QFilter codeFilter = new QFilter(TableFields.MATERIAL_ID, "in", convertToLongArray(materialCodes));
		// The loaded properties cover the category mappings read by buildMaterialMappingFilter and
		// the index-code entries rewritten by the caller.
		return BusinessDataServiceHelper.load(
				TableNames.MATERIAL,
				"material.number,datasource,material_mapping.category,material_mapping.category_value," +
						"material_index_codes.indexcode,material_index_codes.commodityunit",
				new QFilter[]{baseFilter, codeFilter}
		);
	}


	/**
	 * 处理物料映射更新逻辑
	 */
	private Map<Long, String> handleMaterialMappingUpdate(DynamicObjectCollection materialMapping,
	                                                      String sourceName,
	                                                      List<String> indexNumbers) {
		// 构建查询条件
		QFilter mappingFilter = buildMaterialMappingFilter(materialMapping, sourceName);
		// Units are limited to the material's data source, so unit codes of other sources are
		// never joined.
		QFilter unitFilter = buildUnitMappingFilter(sourceName);
		// Keyed by index id, valued by the matched unit id as a string; a repeated index id keeps
		// the last unit seen.
		Map<Long, String> newIndexUnitCodes = new HashMap<>(8);

		// 查询索引数据并处理
		try (DataSet indexMappings = QueryServiceHelper.queryDataSet("CommodityMappingServiceImpl",
				TableNames.INDEX,
				"id,number,unit_code as unitCode",
				new QFilter[]{mappingFilter},
				TableFields.ID);
			 DataSet unitMapping = QueryServiceHelper.queryDataSet("CommodityMappingServiceImpl",
					 TableNames.UNIT,
					 TableFields.NUMBER + " as unitNumber," + TableFields.ID + " as unitId",
					 new QFilter[]{unitFilter},
					 TableFields.ID);
			 DataSet indexUnitMapping = indexMappings
					 .leftJoin(unitMapping)
					 .on("unitCode", "unitNumber")
					 .select(new String[]{TableFields.ID, TableFields.NUMBER, TableFields.UNIT_ID})
					 .finish()) {

			// The left join keeps index rows without a matching unit; their unitId is null and
			// only a warning is logged.
			while(indexUnitMapping.hasNext()){
				Row row = indexUnitMapping.next();
				// 处理数据行
				if(row.getString(TableFields.ID) != null){
					// The number is added before the unit check, so the returned numbers can
					// include indexes that get no entry in the map.
					indexNumbers.add(row.getString(TableFields.NUMBER));
					String indexId = row.getString(TableFields.ID);
					String unitId = row.getString(TableFields.UNIT_ID);

					if (unitId != null) {
						// The row id arrives as a string and is parsed to a long key; a
						// non-numeric id would throw NumberFormatException.
						newIndexUnitCodes.put(Long.parseLong(indexId), unitId);
					} else {
						log.warn("无法获取指标ID为{0}的单位关系映射", indexId);
					}
				}
			}

		}
		return newIndexUnitCodes;
	}


	/**
	 * 构建单位映射查询条件
	 */
	private QFilter buildUnitMappingFilter(String sourceName) {
		// Only enabled unit rows of the same data source take part in the unit-code join.
		return new QFilter("enable", "=", "1").and("dataSource", "=", sourceName);
	}


	/**
	 * 构建物料映射查询条件
	 */
	private QFilter buildMaterialMappingFilter(DynamicObjectCollection materialMapping, String sourceName) {
		// Every mapping row adds an equality on the index table whose field name is the lowercased
		// category number and whose value is the category value number; with no mapping rows only
		// the source name restricts the query.
		QFilter compositeFilter = new QFilter("source_name", "=", sourceName);
		for (DynamicObject mapping : materialMapping) {
			String categoryNumber = mapping.getString("category.number").toLowerCase();
			String categoryValueNumber = mapping.getString("category_value.number");
			compositeFilter.and(new QFilter(categoryNumber, "=", categoryValueNumber));
		}
		return compositeFilter;
	}


	/**
	 * 商品关联产生商品价格
	 * @param materialCodeIds
	 * @param indexPriceCodes
	 */
	public void commodityIndexPriceMapping(Object[] materialCodeIds, Object[] indexPriceCodes) throws ParseException {
		// Nothing is loaded, deleted or saved when either id array is null or empty.
		if (materialCodeIds == null || materialCodeIds.length == 0
				|| indexPriceCodes == null || indexPriceCodes.length == 0) {
			return;
		}
		// 1. 加载基础数据
		try (DataSet indexPriceMappings = loadIndexPriceData(indexPriceCodes);
			 DataSet materialMappings = loadMaterialMappings(convertToLongArray(materialCodeIds))) {
			// 2. 处理数据关联
			List<Map<String, Object>> indexPriceMappingByDateList = processDataAssociations(indexPriceMappings, materialMappings);
			// 3. 加载市场配置
			List<Map<String, String>> marketConfigs = loadMarketConfigs();
			// 4. 计算平均价格
			Map<String, BigDecimal> averagedPrices = calculateAveragedPrices(indexPriceMappingByDateList);
			// 5. 按物料-指标-日期-数据源分组并生成价格对象，删除同物料同日期的旧价格
			Set<Date> dateList = new HashSet<>();
			// dateList is filled by createPriceObjects as a side effect; it stays empty when there
			// are no market configurations.
			List<DynamicObject> priceObjects = createPriceObjects(groupPricesByMarket(averagedPrices, indexPriceMappingByDateList), marketConfigs, dateList);
			// Old prices are found by material and by any collected date, so a material loses its
			// prices on those dates even for markets that receive no new price.
			DynamicObjectCollection ids = QueryServiceHelper.query(TableNames.PRICE, "id",
					new QFilter[]{new QFilter(TableFields.PRICE_MATERIAL, "in", materialCodeIds), new QFilter(TableFields.PRICE_DATE, "in", dateList)});
			List<Object> pkidList = ids.stream().map(obj -> obj.getPkValue()).collect(Collectors.toList());
			if(!pkidList.isEmpty()){
				// Deletion runs before the save so the new rows replace the old ones rather than
				// sitting beside them.
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(TableNames.PRICE),pkidList.toArray());
			}
			// 6. 保存价格数据
			savePriceData(priceObjects);
		}
	}


	/**
	 * Reads the selected index price rows by id with no ordering; their index_code is later joined
	 * to the material's index number.
	 */
	private DataSet loadIndexPriceData(Object[] indexPriceCodes) {
		return QueryServiceHelper.queryDataSet("commodityIndexPriceMapping_indexPriceMappings", TableNames.INDEX_PRICE, "index_code as indexCode, data_date as dataDate, data_value as dataValue, publish_time as publishTime, datasource as dataSource",
				new QFilter[]{new QFilter(TableFields.ID, "in", convertToLongArray(indexPriceCodes))},
				null);
	}


	/**
	 * Yields one row per index-code entry of each enabled material, carrying the index's number,
	 * market, metric and the entry's unit and currency.
	 */
	private DataSet loadMaterialMappings(long[] materialCodeIds) {
		QFilter baseFilter = PriceConstants.STATUS_ENABLED_FILTER;
		QFilter codeFilter = new QFilter(TableFields.MATERIAL_ID, "in", materialCodeIds);
		return QueryServiceHelper.queryDataSet("commodityIndexPriceMapping_materialMappings", TableNames.MATERIAL,
				"material.id as materialId, " +
						TableFields.INDEX_CODES + ".indexcode as indexCode, " +
						TableFields.DATA_SOURCE + " as dsName, " +
						TableFields.INDEX_CODES + ".indexcode." + TableFields.NUMBER + " as indexNumber, " +
						TableFields.INDEX_CODES + ".indexcode.market_code as marketCode, " +
						TableFields.INDEX_CODES + ".indexcode.metric_code as metricCode, " +
						TableFields.INDEX_CODES + ".indexcode.metric_name as metricName," +
						TableFields.INDEX_CODES + ".commodityunit.unit as unit," +
						TableFields.INDEX_CODES + ".commodityunit.currency as currency",
				new QFilter[]{baseFilter, codeFilter},
				null);
	}


	/**
	 * 数据关联处理
	 * @param indexPriceMappings
	 * @param materialMappings
	 */
	private List<Map<String, Object>> processDataAssociations(DataSet indexPriceMappings, DataSet materialMappings) {
		List<Map<String, Object>> resultList = new ArrayList<>();
		// The left join keeps price rows with no material link; those have a null materialId and
		// are skipped below, so only linked rows remain. distinct drops exact duplicate rows.
		try(DataSet joinedData = indexPriceMappings.leftJoin(materialMappings)		//按指标编码和数据源关联
				.on(PriceConstants.JOIN_KEY_INDEX_CODE, PriceConstants.JOIN_KEY_INDEX_NUMBER)
				.on(PriceConstants.JOIN_KEY_DATA_SOURCE, PriceConstants.JOIN_KEY_DS_NAME)
				.select(PriceConstants.SELECT_FIELDS)
				.finish()
				.distinct()){
			// Field names are the SELECT_FIELDS aliases, so every row map holds the same ten keys.
			String[] fieldNames = joinedData.getRowMeta().getFieldNames();
			while(joinedData.hasNext()){
				Row row = joinedData.next();
				if(row.get(FieldConstants.MATERIAL_ID) == null){
					continue;
				}
				Map<String, Object> rowMap = new HashMap<>(8); // 预分配容量
				for (String field : fieldNames) {
					rowMap.put(field, row.get(field));
				}
				resultList.add(rowMap);
			}

		}
		return resultList;
	}


	/**
	 * Builds one map per enabled market record, skipping records whose entries give no market
	 * number.
	 */
	private List<Map<String, String>> loadMarketConfigs() {
		List<Map<String, String>> configs = new ArrayList<>();
		QFilter statusFilter = PriceConstants.STATUS_ENABLED_FILTER;//筛选组件
		DynamicObject[] marketDatas = BusinessDataServiceHelper.load(TableNames.MARKET,//加载数据库某一数据表pbd_commodity_market，返回数据集合marketDatas
				TableFields.MARKET_CONFIG_FIELDS, new QFilter[]{statusFilter});//BusinessDataServiceHelper提供基础数据操作的公共服务类
		for (DynamicObject marketData : marketDatas) {
			DynamicObjectCollection markets = marketData.getDynamicObjectCollection("marketentry");//marketEntry:市场分录
			// Joins non-empty entry market numbers with commas; entries numbered A, empty and B
			// give "A,B".
			String marketCodes = markets.stream()
					.map(m -> m.getString(TableFields.MARKET_NUMBER))
					.filter(StringUtils::isNotEmpty)//市场编码marketNumber非空
					.collect(Collectors.joining(PriceConstants.COMMA_DELIMITER));
			if (StringUtils.isEmpty(marketCodes)) {
				continue;
			}
			Map<String, String> config = new HashMap<>();
			config.put(TableFields.ID, marketData.getString(TableFields.ID));//id:商品市场表ID
			config.put(TableFields.NUMBER, marketData.getString(TableFields.NUMBER));//市场编码
			config.put(TableFields.PRICE_MODEL, marketData.getString(TableFields.PRICE_MODEL));//价格计算方式PriceCalculateMode
			config.put(TableFields.MARKET_CODES, marketCodes);
			config.put(TableFields.DATA_SOURCE, marketData.getString(TableFields.DATA_SOURCE));//数据源编码
			configs.add(config);
		}
		return configs;
	}


	/**
	 * Sums dataValue per AVG key and divides by the row count, rounding to two decimals half up.
	 * Example: 10.00 and 10.05 under one key sum to 20.05, and 20.05 / 2 = 10.025 becomes 10.03.
	 */
	private Map<String, BigDecimal> calculateAveragedPrices(List<Map<String, Object>> priceData) {
		//<key:商品指标+市场编码+指标名称+日期+单位+币别，value:价格>
		Map<String, BigDecimal> priceSums = new HashMap<>();
		Map<String, Integer> occurrenceCounts = new HashMap<>();

		for (Map<String, Object> keyRecord : priceData) {
			String compositeKey = buildCompositeKey(keyRecord, PriceConstants.KEY_COMPONENTS_AVG);
			// dataValue must be a non-null BigDecimal for the cast and the sum.
			BigDecimal currentValue = (BigDecimal) keyRecord.get(FieldConstants.DATA_VALUE);
			priceSums.merge(compositeKey, currentValue, BigDecimal::add);
			occurrenceCounts.merge(compositeKey, 1, Integer::sum);
		}

		Map<String, BigDecimal> averagedPrices = new HashMap<>();
		priceSums.forEach((key, total) -> {
			int count = occurrenceCounts.get(key);
			BigDecimal avg = total.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
			averagedPrices.put(key, avg);
		});
		return averagedPrices;
	}


	/**
	 * Places each row's averaged price under its GROUP key, keyed by its AVG key, so rows sharing
	 * an AVG key collapse into one entry and different indexes of the same material, metric, date
	 * and source share one group.
	 */
	private Map<String, Map<String, BigDecimal>> groupPricesByMarket(Map<String, BigDecimal> averagedPrices,
	                                                                 List<Map<String, Object>> sourceData) {
		//<key:商品物料ID+指标名称+同一交易日期+数据源,values:<key:商品指标+市场编码+指标名称+日期+单位+币别，value:价格>>
		Map<String, Map<String, BigDecimal>> groupedPrices = new HashMap<>();
		for (Map<String, Object> keyRecord : sourceData) {
			String groupKey = buildCompositeKey(keyRecord, PriceConstants.KEY_COMPONENTS_GROUP);
			String priceKey = buildCompositeKey(keyRecord, PriceConstants.KEY_COMPONENTS_AVG);
			BigDecimal priceValue = averagedPrices.get(priceKey);
			if (priceValue == null) {
				continue;
			}
			groupedPrices.computeIfAbsent(groupKey, k -> new HashMap<>())
					.put(priceKey, priceValue);
		}
		return groupedPrices;
	}


	/**
	 * Produces at most one price object per pair of market configuration and group, and only for
	 * groups whose data source equals the configuration's.
	 */
	private List<DynamicObject> createPriceObjects(Map<String, Map<String, BigDecimal>> groupedPrices,
	                                               List<Map<String, String>> marketConfigs, Set<Date> dateList) throws ParseException {
		//商品价格报价表DataEntity集合
		List<DynamicObject> priceObjects = new ArrayList<>();
		//根组织ID
		Long orgId = OrgUnitServiceHelper.getRootOrgId();
		//换算到组织本位币，返回Map<本位币,币别汇率表,Value>
		Map<String, Long> currencyExchange = getCurrencyAndExRateTable(orgId);

		// The accounting map is read under baseCurrencyID and exchangeRateTableID; a missing base
		// currency stops the whole run with an error.
		Long baseCurrencyId = currencyExchange != null ? currencyExchange.get("baseCurrencyID") : null;
		if(baseCurrencyId == null){
			throw new KDBizException(ResManager.loadKDString("无法获取本位币,请提前设置根组织本位币", "CommodityMappingServiceImpl_1", "scm-pbd-mservice"));
		}
		Long exRate = currencyExchange != null ? currencyExchange.get("exchangeRateTableID") : null;
		// Shared by every group and configuration in this call and keyed only by source currency,
		// which holds because the base currency and rate table are fixed for the call.
		Map<Long, BigDecimal> cacheRateMap = new HashMap<>(8);
		//遍历每一个含价格市场编码的市场配置
		for (Map<String, String> marketConfig : marketConfigs) {
			if (marketConfig == null) {
				continue;
			}
			String configDataSource = marketConfig.get(TableFields.DATA_SOURCE);
			//此序列存储每一个含价格市场编码
			Set<String> configMarkets = new HashSet<>(8);
			String marketCodes = marketConfig.get(TableFields.MARKET_CODES);
			if(marketCodes != null){
				// A configuration without market codes keeps an empty set, so filterValidPrices
				// keeps no price and no object is created.
				configMarkets = Arrays.stream(marketCodes.split(PriceConstants.COMMA_DELIMITER)).collect(Collectors.toSet());
			}
			//遍历分组价格 key为（商品物料ID+指标名称+交易日期+数据源）
			for (Map.Entry<String, Map<String, BigDecimal>> priceGroup : groupedPrices.entrySet()) {
				//商品物料ID+指标名称+同一交易日期+数据源
				String[] groupKeys = priceGroup.getKey().split(PriceConstants.KEY_DELIMITER_REGEX);
				String groupDataSource = groupKeys[3];
				// The date is collected before the data-source check, so dates of groups skipped
				// for this configuration still drive the deletion.
				dateList.add(stringToDate(groupKeys[2] ) );
				if (!configDataSource.equals(groupDataSource)) {
					continue;
				}
				// 构建物料指标数据对象
				Long materialId = Long.valueOf(groupKeys[0]);
				boolean isNeedConvert = needConvertCurrencyOrUnit(priceGroup.getValue());

				MaterialIndexData materialIndexData = new MaterialIndexData();
				materialIndexData.setMaterialId(materialId);
				materialIndexData.setNeedConvert(isNeedConvert);
				materialIndexData.setBaseCurrencyId(baseCurrencyId);
				// The price type stored on the record is the metric name part of the group key.
				materialIndexData.setPriceType(groupKeys[1]);
				materialIndexData.setPriceDate(groupKeys[2]);
				//调用filter方法进行币别单位换算
				filterValidPrices(priceGroup.getValue(), configMarkets, materialIndexData,
						exRate, cacheRateMap);
				//创建和设置价格动态对象
				DynamicObject priceDynamicObject = createPriceDynamicObject(marketConfig, materialIndexData);
				if (priceDynamicObject != null) {
					priceObjects.add(priceDynamicObject);
				}
			}
		}
		return priceObjects;
	}

	/**
	 * Returns true when the AVG keys of one group differ in unit or currency. Example: keys ending
	 * in u1|c1 and u1|c2 give true; keys with fewer than six parts are ignored.
	 */
	private boolean needConvertCurrencyOrUnit(Map<String, BigDecimal> priceData) {
		if(priceData == null || priceData.isEmpty()){
			return false;
		}
		// 获取第一个key的币别和单位作为基准
		String firstKey = priceData.keySet().iterator().next();
		String[] firstKeyParts = firstKey.split(PriceConstants.KEY_DELIMITER_REGEX);
		if(firstKeyParts.length < 6){
			return false;
		}
		String firstCurrency = firstKeyParts[firstKeyParts.length - 1];
		String firstUnit = firstKeyParts[firstKeyParts.length - 2];
		// 检查是否存在币别或单位不一致的情况
		for (String key : priceData.keySet()) {
			String[] keyParts = key.split(PriceConstants.KEY_DELIMITER_REGEX);
			if(keyParts.length < 6){
				continue;
			}
			String currency = keyParts[keyParts.length - 1];
			String unit = keyParts[keyParts.length - 2];
			if(!firstCurrency.equals(currency) || !firstUnit.equals(unit)){
				return true;
			}
		}

		return  false;
	}


	private void filterValidPrices(Map<String, BigDecimal> priceMap,
								   Set<String> validMarkets, MaterialIndexData materialIndexData,
								   Long baseCurrencyExRate, Map<Long, BigDecimal> cacheRateMap) {
		//加载pkid为指定值的单条数据,包含fields字段值的实体对象
		DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialIndexData.getMaterialId(), "bd_material");
		DynamicObject baseunit = material != null ? material.getDynamicObject("baseunit") : null;
		Long baseUnitId = baseunit != null ? baseunit.getLong("id") : null;
		// 币别
		Long baseCurrencyId = materialIndexData.getBaseCurrencyId();//"basecurrency"

		// Defaults for the stored unit and currency; they stay as base values when every price in
		// the group is converted.
		Long originalUnitId = baseUnitId;
		Long originalCurrencyId = baseCurrencyId;
		Long materialId = materialIndexData.getMaterialId();

		List<BigDecimal> originalPrices = new ArrayList<>(8);
		List<BigDecimal> convertedPrices = new ArrayList<>(8);

		for (Map.Entry<String, BigDecimal> entry : priceMap.entrySet()) {
			String key = entry.getKey();
			BigDecimal originalPrice = entry.getValue();

			if(validMarkets == null){
				continue;
			}
			//商品指标+市场编码+指标名称+日期+单位+币别
			String[] keyParts = key.split(PriceConstants.KEY_DELIMITER_REGEX);
			String marketCode = keyParts[1];
			// Only prices from markets listed in this configuration take part.
			if(!validMarkets.contains(marketCode)){
				continue;
			}
			// Unit and currency parts must be numeric ids; a missing value appears as the text
			// null and fails to parse.
			Long unitId = Long.valueOf(keyParts[4]);//unitId:pbd_commodity_unit
			Long currencyId = Long.valueOf(keyParts[5]);//currency
			BigDecimal convertedPrice = originalPrice;
			// 处理币别转换，如果是与本位币相同则跳过
			if (currencyId != null && baseCurrencyId != null && !currencyId.equals(baseCurrencyId)) {
				BigDecimal exchangedPrice =  exchangeTaxprice(baseCurrencyId, currencyId, baseCurrencyExRate, originalPrice, cacheRateMap);//调用方法，返回换算后的商品价格
				if(exchangedPrice != null){
					convertedPrice = exchangedPrice;
				}else{
					log.warn("无法获取{0}到{1}的币别转换价格，币别转换失败", currencyId, baseCurrencyId);
					convertedPrice = BigDecimal.ZERO;
				}
			}
			//处理计量单位转换，如果是与本位计量单位相同则跳过
			if(unitId != null && baseunit != null && !unitId.equals(baseUnitId)){
				//换算系数
				BigDecimal desQtyConv = CommonUtil.getDesQtyConv(materialId, unitId, BigDecimal.ONE, baseunit);
				if(desQtyConv != null && !BigDecimal.ZERO.equals(desQtyConv)){
					// DECIMAL128 bounds the precision, since an exact divide would throw
					// ArithmeticException on non-terminating results such as 1 / 3.
					convertedPrice = convertedPrice.divide(desQtyConv, MathContext.DECIMAL128);
				}else{
					log.warn("无法获取{0}到{1}的计量单位转换价格，计量单位转换失败", unitId, baseUnitId);
				}
			}
			// When the group mixes units or currencies, a non-zero converted price also replaces
			// the original so both lists are comparable; otherwise this key's own unit and
			// currency become the stored ones, the last key iterated winning.
			if(materialIndexData.isNeedConvert() && !BigDecimal.ZERO.equals(convertedPrice)){
				originalPrice = convertedPrice;
			}else{
				originalUnitId = unitId;
				originalCurrencyId = currencyId;
			}
			originalPrices.add(originalPrice);
			convertedPrices.add(convertedPrice);
		}
		// With no price passing the market filter the lists are empty and createPriceDynamicObject
		// returns null.
		materialIndexData.setOriginalUnitId(originalUnitId);
		materialIndexData.setOriginalCurrencyId(originalCurrencyId);
		materialIndexData.setBaseCurrencyId(baseCurrencyId);
		materialIndexData.setPrice(originalPrices);
		materialIndexData.setBasePrice(convertedPrices);
	}



	/**
	 * Multiplies taxprice by the rate from table extableId at the current time. Example: price 100
	 * with rate 7.1 gives 710.0. Returns null when the rate is missing, zero or negative.
	 */
	public static BigDecimal exchangeTaxprice(long currId, long srcCurrId, long extableId, BigDecimal taxprice, Map<Long, BigDecimal> cacheRateMap) {
		BigDecimal exchangeRate;
		//更新含价格
		if (currId == srcCurrId)
			exchangeRate = BigDecimal.ONE;
		else{
			// 按原币缓存汇率
			exchangeRate = cacheRateMap.get(srcCurrId);
			// Only found rates are cached, so a missing rate is looked up again for each price.
			if(exchangeRate == null){
				exchangeRate = BaseDataServiceHelper.getExchangeRate(extableId, currId, srcCurrId, TimeServiceHelper.now());
				if(exchangeRate != null){
					cacheRateMap.put(srcCurrId, exchangeRate);
				}
			}
		}
		if (exchangeRate != null && BigDecimal.ZERO.compareTo(exchangeRate)<0) {
			taxprice = taxprice.multiply(exchangeRate);
			return taxprice;
		}
		return null;
	}

	/*
	* 获取组织本位币及币别汇率表
	* */
	private Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		// Returns null when the org id is null, no company is found, or the accounting map is
		// empty; the caller turns that into an error.
		if (orgId != null) {
			//获取具备根节点属性的核算体
			Map<String, Object> mapOrg =  OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE); // 映射:标识,ID
			if (mapOrg != null && mapOrg.get("id") != null) {
				Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));//获取本位币和币别汇率表
				if (map != null && map.size() != 0) {
					return map;
				}
			}
		}
		return null;
	}


	/**
	 * Builds one unsaved price record for the given market configuration from the prices and ids
	 * collected by filterValidPrices.
	 */
	private DynamicObject createPriceDynamicObject(Map<String, String> marketConfig,
	                                               MaterialIndexData materialIndexData)  {
		// 该市场配置的市场编码在分组中没有价格时不生成价格
		if (materialIndexData.getPrice().isEmpty()) {
			return null;
		}
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(TableNames.PRICE);
		obj.set(TableFields.PRICE_MATERIAL, materialIndexData.getMaterialId());
		obj.set(TableFields.PRICE_TYPE, materialIndexData.getPriceType());
		obj.set(TableFields.PRICE_MARKET, marketConfig.get(TableFields.ID));
		//默认保留两位小数
		int amtPrecision = 2;
		Long baseCurrencyId = materialIndexData.getBaseCurrencyId();
		if(baseCurrencyId != null){
			DynamicObject currency = BusinessDataServiceHelper.loadSingle(baseCurrencyId, "bd_currency");
			if(currency != null){
				amtPrecision = currency.getInt("amtprecision");
			}
		}

		// Index 0 is the value stored as price_data and index 1 the base-currency value stored as
		// price_converted.
		BigDecimal[] resultPrice = applyPriceModel(materialIndexData, marketConfig.get(TableFields.PRICE_MODEL), amtPrecision);
		obj.set(TableFields.PRICE_DATA, resultPrice[0]);
		obj.set(TableFields.PRICE_CONVERTED, resultPrice[1]);
		obj.set(TableFields.UNIT,materialIndexData.getOriginalUnitId());
		obj.set(TableFields.CURRENCY,materialIndexData.getOriginalCurrencyId());
		obj.set(TableFields.BASECURRENCY,materialIndexData.getBaseCurrencyId());
		try {
			// A date part that cannot be parsed as yyyy-MM-dd aborts the run with a business
			// error.
			obj.set(TableFields.PRICE_DATE, stringToDate(materialIndexData.getPriceDate()));
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期格式解析失败", "CommodityMappingServiceImpl_0", "scm-pbd-mservice"));
		}
		return obj;
	}


	/**
	 * Model "B" takes the minimum of each list, which is not rounded; any other value, including
	 * null, takes the mean rounded half up to amtPrecision. Example: 10, 11 and 12 give a minimum
	 * of 10 and a mean of 11.00 at two decimals.
	 */
	private BigDecimal[] applyPriceModel(MaterialIndexData materialIndexData, String priceModel, int amtPrecision) {
		//获取原币计算的商品指标价格序列 和 本位币计算的商品指标价格序列
		List<BigDecimal> originalPrices = materialIndexData.getPrice();
		List<BigDecimal> convertedPrices = materialIndexData.getBasePrice();

		BigDecimal originalResult;
		BigDecimal convertedResult;
		//取最小值
		if ("B".equals(priceModel)) {
			originalResult = originalPrices.stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
			convertedResult = convertedPrices.stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
		} else {
			//取均值
			BigDecimal originalSum = originalPrices.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			// createPriceDynamicObject calls this only with at least one price.
			originalResult = originalSum.divide(new BigDecimal(originalPrices.size()), amtPrecision, RoundingMode.HALF_UP);

			BigDecimal convertedSum = convertedPrices.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			convertedResult = convertedSum.divide(new BigDecimal(convertedPrices.size()), amtPrecision, RoundingMode.HALF_UP);
		}
		return new BigDecimal[]{originalResult, convertedResult};
	}


	/**
	 * 保存价格数据
	 * @param priceObjects
	 */
	private void savePriceData(List<DynamicObject> priceObjects) {
		// An empty list skips the save call.
		if (!priceObjects.isEmpty()) {
			SaveServiceHelper.save(priceObjects.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Joins the record's values for the given components with pipes; String.valueOf turns a
	 * missing value into the text null.
	 */
	private String buildCompositeKey(Map<String, Object> keyRecord, String[] keyComponents) {
		return Arrays.stream(keyComponents)
				.map(keyRecord::get)
				.map(String::valueOf)
				.collect(Collectors.joining(PriceConstants.KEY_DELIMITER));
	}

	/**
	 * Returns null for an empty string. A new formatter per call keeps each parse independent, and
	 * parse reads from the start of the text, so trailing characters after the date are ignored.
	 */
	private static Date stringToDate(String dateString) throws ParseException {
		if(StringUtils.isEmpty(dateString)){
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(dateString);
	}

	/**
	 * Numbers are narrowed with longValue, dropping any fraction; other values are parsed from
	 * their string form.
	 */
	private static long[] convertToLongArray(Object[] objects) {
		return Arrays.stream(objects)
				.mapToLong(obj -> obj instanceof Number ?
						((Number) obj).longValue() : Long.parseLong(obj.toString()))
				.toArray();
	}



}
