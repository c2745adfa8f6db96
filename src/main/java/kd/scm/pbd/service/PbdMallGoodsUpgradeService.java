/*
 * Runs once as a database upgrade step and back-fills each row of t_mal_goods with the id of its
 * row in t_mal_goods_price and in t_mal_goods_status. beforeExecuteSqlWithResult calls upgrade
 * before the upgrade SQL runs and turns its outcome into an UpgradeResult. upgrade walks the goods
 * ids in pages ordered by fid. For each page it looks up the matching price and status rows and
 * writes both links back with batched updates. A progress buffer built during the walk gathers the
 * counts for the result.
 */
package kd.scm.pbd.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description:mallgoods提供升级服务
 */
public class PbdMallGoodsUpgradeService implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(PbdMallGoodsUpgradeService.class);
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The level is set to warning before any work, so it holds on both the success and the
		// failure path.
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			result.setLog("start upgrade mallgoods");
			boolean upgradeResult = upgrade(dbKey, pProcessInfo);
			if(upgradeResult){
				result.setSuccess(true);
			}else{
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog("end upgrade mallgoods");
		} catch (Exception e) {
			// Any exception appends its message to the counts gathered so far, is logged, and is
			// rethrown as a KDBizException so the platform sees the step fail rather than a quiet
			// unsuccessful result.
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			logger.warn("end upgrade mallgoods", e);
			throw new KDBizException(result.getErrorInfo());
		}
		return result;
	}

	/**
	 * Pages through t_mal_goods and returns after a page with fewer than pageSize ids or no ids;
	 * for example 4500 goods give pages of 2000, 2000 and 500, and the walk stops after the third.
	 */
	public boolean upgrade(String dbKey,StringBuilder pProcessInfo) {
		DBRoute dbRoute = DBRoute.of(dbKey);
		int pageSize = 2000;
		boolean isContinue = true;
		int total = 0;
		int from = 0;
		int currentPage = 0;
		int priceTotal = 0;
		int statusTotal = 0;
		// The numbers are passed as strings so that MessageFormat does not apply locale grouping,
		// which would turn 2000 into "2,000" inside the SQL text.
		String sql = MessageFormat.format("SELECT TOP {0},{1} fid FROM t_mal_goods order by fid", pageSize + "", from + "");
		while(isContinue) {
			try(DataSet ecGoodsDs = getDataSet(dbRoute, sql)){
				int count = 0;
				currentPage += 1;
				Set<Object> goodsIdSet = new HashSet<>(4096);
				for(Row row:ecGoodsDs){
					goodsIdSet.add(row.get("fid"));
					count ++;
					total +=1;
				}
				if(!goodsIdSet.isEmpty()){
					// Ids are joined into an IN list, which is at most pageSize entries long per
					// query.
					String priceSql = "SELECT fid,fmallgoodsid FROM t_mal_goods_price where fmallgoodsid in ("+ StringUtils.join(goodsIdSet.toArray(), ",") + ")";
					Map<Object,Object> goodsId2priceIdMap = new HashMap<>(4096);
					try(DataSet priceDs = getDataSet(dbRoute, priceSql)){
						for(Row row:priceDs){
							// If one goods row has several price rows, later rows overwrite
							// earlier ones, so only the last price id read is kept.
							goodsId2priceIdMap.put(row.get("fmallgoodsid"),row.get("fid"));
						}
					}
					String statusSql = "SELECT fid,fmallgoodsid FROM t_mal_goods_status where fmallgoodsid in ("+StringUtils.join(goodsIdSet.toArray(), ",")+")";
					Map<Object,Object> goodsId2statusIdMap = new HashMap<>(4096);
					try(DataSet statusDs = getDataSet(dbRoute, statusSql)){
						for(Row row:statusDs){
							goodsId2statusIdMap.put(row.get("fmallgoodsid"),row.get("fid"));
						}
					}
					String updateStatusSql = "update t_mal_goods set fstatusinfoid = ? where fid = ?";
					List<Object[]> statusParamsList = new ArrayList<>(2048);
					for(Map.Entry<Object,Object> entry : goodsId2statusIdMap.entrySet()){
						// Null link ids are skipped, so such goods keep their current
						// fstatusinfoid.
						if(entry.getValue() != null){
							Object[] params = {entry.getValue(),entry.getKey()};
							statusParamsList.add(params);
						}
					}
					if(!statusParamsList.isEmpty()){
						updateBatch(dbRoute, updateStatusSql, statusParamsList);
						statusTotal +=statusParamsList.size();
					}
					String updatePriceSql = "update t_mal_goods set fpriceinfoid = ? where fid = ?";
					List<Object[]> priceParamsList = new ArrayList<>(4096);
					for(Map.Entry<Object,Object> entry : goodsId2priceIdMap.entrySet()){
						if(entry.getValue() != null){
							Object[] params = {entry.getValue(),entry.getKey()};
							priceParamsList.add(params);
						}
					}
					if(!priceParamsList.isEmpty()){
						updateBatch(dbRoute, updatePriceSql, priceParamsList);
						priceTotal +=priceParamsList.size();
					}
					// A short page means the table is exhausted; otherwise the offset moves
					// forward by one page and the query text is rebuilt for the next pass.
					if(count < pageSize){
						isContinue = false;
					}else{
						from +=pageSize;
						sql = MessageFormat.format("SELECT TOP {0},{1} fid FROM t_mal_goods order by fid", pageSize + "", from + "");
					}
				}else{
					isContinue = false;
				}
				logger.info("当前页数："+currentPage);
			}
		}
		// Labels and counts are appended with no separator, giving text such as
		// "priceTotal：1800statusTotal：1750total：4500".
		pProcessInfo.append("priceTotal：").append(priceTotal);
		pProcessInfo.append("statusTotal：").append(statusTotal);
		pProcessInfo.append("total：").append(total);
		return true;
	}

	private void updateBatch(DBRoute dbRoute, String updateSql, List<Object[]> paramsList) {
		DB.executeBatch(dbRoute, updateSql, paramsList);
	}

	private DataSet getDataSet(DBRoute dbRoute, String sql){
		return DB.queryDataSet(RequestContext.get().getTraceId(), dbRoute, sql);
	}
}
