/*
 * Upgrade step that fills the multi-language tables of ten platform tables with zh_CN rows. For
 * each table pair, upgrade reads the id and a name or number column from the base table and skips
 * ids that already have a zh_CN row in the _L table. It inserts the rest with a newly generated
 * FPKID, sending the inserts in batches. The pairs run in a fixed order on the scm route, and an
 * exception in one stops the remaining pairs and fails the step.
 */
package kd.scm.pbd.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 补齐基础平台基础数据托管开启后，新增的多语字段表值
 * fid, fname, t_pbd_datachanneltype(t_pbd_datachanneltype_l)
 * fid, fnumber, t_pbd_mserviceconfig(t_pbd_mserviceconfig_l)
 * fid, fname, t_pbd_scenedefine(t_pbd_scenedefine_l)
 * fid, fname, t_pbd_servicedefine(t_pbd_servicedefine_l)
 * fid, fname, t_pbd_executescheme(t_pbd_executescheme_l)
 * fid, fname, t_pbd_jointsceneplugin(t_pbd_jointsceneplugin_l)
 * fid, fname, t_pbd_executetracking(t_pbd_executetracking_l)
 * fid, fname, t_pbd_strategyconfig(t_pbd_strategyconfig_l)
 * fid, fname, t_pbd_linkbillnode(t_pbd_linkbillnode_l)
 * fid, fname, t_pbd_definelinkbill(t_pbd_definelinkbill_L)
 */
public class PbdDbUpGradeInsertDataService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PbdDbUpGradeInsertDataService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo = new StringBuilder();

        try {
            upgrade("scm","fid", "fname", "T_PBD_DATACHANNELTYPE", "T_PBD_DATACHANNELTYPE_L", pProcessInfo);
            // This pair copies fnumber rather than fname into the _L table.
            upgrade("scm","fid", "fnumber", "T_PBD_MSERVICECONFIG", "T_PBD_MSERVICECONFIG_L", pProcessInfo);
            upgrade("scm","fid", "fname", "T_PBD_SCENEDEFINE", "T_PBD_SCENEDEFINE_L", pProcessInfo);
            upgrade("scm","fid", "fname", "T_PBD_SERVICEDEFINE", "T_PBD_SERVICEDEFINE_L", pProcessInfo);
            upgrade("scm","fid", "fname", "T_PBD_EXECUTESCHEME", "T_PBD_EXECUTESCHEME_L", pProcessInfo);
            upgrade("scm","fid", "fname", "T_PBD_JOINTSCENEPLUGIN", "T_PBD_JOINTSCENEPLUGIN_L", pProcessInfo);
            upgrade("scm","fid", "fname", "T_PBD_EXECUTETRACKING", "T_PBD_EXECUTETRACKING_L", pProcessInfo);
            upgrade("scm","fid", "fname", "T_PBD_STRATEGYCONFIG", "T_PBD_STRATEGYCONFIG_L", pProcessInfo);
            upgrade("scm","fid", "fname", "T_PBD_LINKBILLNODE", "T_PBD_LINKBILLNODE_L", pProcessInfo);
            upgrade("scm","fid", "fname", "t_pbd_definelinkbill", "t_pbd_definelinkbill_L", pProcessInfo);
            logger.info("多语言升级完成");
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            logger.info("多语言升级失败");
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            // The error text is the collected process info followed by the exception message;
            // rethrowing makes the upgrade step fail.
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * @param dbKey          数据库路由标识
     * @param idFiledName    id名称
     * @param multiFiledName 多语名称
     * @param srcTableName   源表
     * @param tarTablename   目标表
     * @param pProcessInfo   处理信息
     * @return 是否成功
     */
    public boolean upgrade(String dbKey, String idFiledName, String multiFiledName, String srcTableName, String tarTablename, StringBuilder pProcessInfo) {
        int pageSize = 2000;
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select ").append(idFiledName);
        selectSql.append(",").append(multiFiledName);
        selectSql.append(" from  ").append(srcTableName);

        // The placeholders are bound in the order id, multi-language value, FPKID, locale,
        // matching the rows built in the loop below.
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("insert ").append(tarTablename).append(" ( ").append(idFiledName);
        updateSql.append(",").append(multiFiledName);
        updateSql.append(", FPKID ,FLOCALEID ");
        updateSql.append(" )");
        updateSql.append(" values ( ?,?,?,? ");
        updateSql.append(" )");

        // 获取目标表数据
        String selectFromTarSql = "select " + idFiledName + " from  " + tarTablename + " where flocaleid = 'zh_CN'";
        // Only zh_CN rows count as existing, so an id present under another locale still gets a
        // zh_CN row.
        Set<Object> tarIds;
        // 通过id去重
        try (DataSet tarDs = getDataSet(dbKey, selectFromTarSql)) {
            // The distinct count taken on a copy only sizes the set; the ids themselves are read
            // from tarDs in the loop.
            tarIds = new HashSet<>(tarDs.copy().count(idFiledName, true));
            while (tarDs.hasNext()) {
                Row row = tarDs.next();
                Object id = row.get(idFiledName);
                tarIds.add(id);
            }
        }
        try (DataSet srcDs = getDataSet(dbKey, selectSql.toString())) {
            // One FPKID is generated per distinct source id, and i advances only for rows actually
            // inserted. Example: source ids 1, 2 and 3 with 2 already present give count 3; id 1
            // takes ids[0], id 3 takes ids[1], and ids[2] is left unused.
            int count = srcDs.copy().count(idFiledName, true);
            String[] ids = ID.genStringIds(count);
            List<Object[]> allParamsList = new ArrayList<>(2048);
            int i = 0;
            while (srcDs.hasNext()) {
                Row row = srcDs.next();
                List<Object> paramsList = new ArrayList<>(3);
                Object id = row.get(idFiledName);
                if (tarIds.contains(id)) {
                    continue;
                }
                paramsList.add(id);
                paramsList.add(row.get(multiFiledName));
                paramsList.add(ids[i]);
                i++;
                paramsList.add("zh_CN");
                allParamsList.add(paramsList.toArray());
                // The batch is flushed once it holds more than pageSize rows, so each full batch
                // has 2001 rows; 4500 new rows go out as 2001, 2001 and 498.
                if (allParamsList.size() > pageSize) {
                    updateBatch(dbKey, updateSql.toString(), allParamsList);
                    allParamsList.clear();
                }
            }
            // Sends the final partial batch; with nothing new to insert, no statement is executed.
            if (allParamsList.size() > 0) {
                updateBatch(dbKey, updateSql.toString(), allParamsList);
            }
        }

        // Always returns true; failures surface only as exceptions from the queries or inserts.
        return true;
    }

    private void updateBatch(String dbKey, String updateSql, List<Object[]> paramsList) {
        DB.executeBatch(DBRoute.of(dbKey), updateSql, paramsList);
    }

    private DataSet getDataSet(String dbKey, String sql) {
        // Queries are tagged with the current request's trace id.
        return DB.queryDataSet(RequestContext.get().getTraceId(), DBRoute.of(dbKey), sql);
    }

}
