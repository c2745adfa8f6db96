/*
 * Turns on the enable_sw application parameter of the pbd app, but only for tenants that hold at
 * least one of the listed license groups and have no partner users of type '3' yet.
 * beforeExecuteSqlWithResult wraps upgrade and turns its outcome into an UpgradeResult. upgrade
 * checks the licenses, then the partner-user table, then resolves the root org. It first saves the
 * parameter through the parameter service and, if that throws, falls back to editing the stored
 * JSON row directly. One StringBuilder is passed down the chain and gathers the messages that end
 * up in the result's log or error text.
 */
package kd.scm.pbd.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 适用协同云的租户，升级"启用供应商工作台"参数为true
 **/
public class PbdSwParamUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PbdSwParamUpgradeService.class);
    /**
     * License groups are checked in this order, and holding any single one is enough to go on with
     * the upgrade.
     */
    private static final String[] LICGROUP = {"PRO_SC", "PRO_SRM", "PRO_PMAL", "PRO_ADM", "PRO_QUO", "PRO_TND"};
    private static final String PARAM_KEY = "enable_sw";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // The level stays "warning" whether upgrade succeeds or fails; only the success flag and
        // error text differ.
        result.setEl("warning");
        StringBuilder logInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("启用“供应商工作台参数”，系统开始升级。", "PbdSwParamUpgradeService_0",
                "scm-pbd-mservice", new Object[0]));

            // logInfo is filled inside upgrade, so its messages can be reported below as either
            // log text or error info.
            boolean upgradeResult = this.upgrade(dbKey, logInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(logInfo.toString());
            }
            result.setLog(logInfo.append(ResManager.loadKDString("升级“启用供应商工作台”参数完毕。",
                "PbdSwParamUpgradeService_1", "scm-pbd-mservice", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            // Any exception, including one thrown by updateBySql, is logged and rethrown as a
            // KDBizException. The exception carries the gathered messages plus the exception
            // message, so the caller gets an exception rather than a returned result.
            result.setErrorInfo(logInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("升级“启用供应商工作台”参数执行异常。",
                "PbdSwParamUpgradeService_2", "scm-pbd-mservice", new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * @Description 判断环境是否具有协同云的授权，以及是否初始化过供应商用户，若无则启用参数
     * @Param [dbKey, logInfo]
     * @return boolean
     **/
    public boolean upgrade(String dbKey, StringBuilder logInfo) {
        // If no listed group is licensed, hasLic stays false, nothing is written, and the method
        // returns true as a no-op success.
        boolean hasLic = false;
        for (String licKey : LICGROUP) {
            if (LicenseServiceHelper.checkGroup(licKey).getHasLicense()) {
                hasLic = true;
                break;
            }
        }
        if (!hasLic) {
            logInfo.append(ResManager.loadKDString("购买了“供应商协同云”相关许可，才需执行此参数升级。",
                "PbdSwParamUpgradeService_3", "scm-pbd-mservice", new Object[0]));
            return true;
        } else {
            // This query uses the "sys" route. Any existing partner-user row of type '3' leaves
            // the parameter untouched.
            if (hasSupplierUserData("sys")) {
                logInfo.append(ResManager.loadKDString("已有“供应商用户”，无需执行参数升级。",
                    "PbdSwParamUpgradeService_4", "scm-pbd-mservice", new Object[0]));
                return true;
            }

            // 查询根组织，优先使用服务方式
            Long orgId = 100000L;
            try {
                orgId = OrgUnitServiceHelper.getRootOrgId();
            } catch (Exception e) {
                logInfo.append(ResManager.loadKDString("获取根组织失败，默认设置为ID为100000的根组织。",
                    "PbdSwParamUpgradeService_5", "scm-pbd-mservice", new Object[0]));
            }

            try {
                // The service path runs first, and updateBySql only runs if it throws. Exceptions
                // from updateBySql are not caught here and propagate to
                // beforeExecuteSqlWithResult.
                this.updateByService(logInfo, orgId);
            } catch (Exception e) {
                logInfo.append(ResManager.loadKDString("升级供应商工作台参数失败，开始执行脚本升级。",
                    "PbdSwParamUpgradeService_6", "scm-pbd-mservice", new Object[0]));
                // 更新系统参数表
                this.updateBySql(orgId);
            }
        }
        // Every path that ends normally returns true, so failures reach the caller only as
        // exceptions.
        return true;
    }

    /**
     * @Description 调服务的方式进行升级
     * @Param [logInfo, orgId]
     * @return void
     **/
    private void updateByService(StringBuilder logInfo, Long orgId) {
        // 初始化参数对象
        AppParam appParam = new AppParam();
        // The parameter is keyed by view type "15", the given org and the pbd app id. updateBySql
        // filters on the same view type and org, so both paths aim at the same stored record.
        appParam.setViewType("15");
        appParam.setOrgId(orgId);
        AppInfo appInfo = AppMetadataCache.getAppInfo("pbd");
        appParam.setAppId(appInfo.getId());

        // 更新参数
        Map<String, Object> params = new HashMap<>(2);
        params.put(PARAM_KEY, true);
        SystemParamServiceHelper.saveAppParameter(appParam, params);
    }

    /**
     * @Description 调动态sql的方式进行升级
     * @Param [orgId]
     * @return void
     **/
    private void updateBySql(Long orgId) {
        DBRoute dbRoute = new DBRoute("sys");
        String sql =
                "SELECT fid,FDATA FROM T_BAS_SYSPARAMETER WHERE " + " FORGID = ? AND FPARAMID= '3R9L2XHTHUAZ' "
                        + "AND FVIEWTYPEID = '15' ";

        // Only the first matching row is read. When no row matches, nothing is written and no
        // cache is cleared.
        try (DataSet ds = DB.queryDataSet("PbdSwParamUpgradeService.updateBySql", dbRoute, sql, new Object[]{orgId})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("fid");
                // FDATA is parsed into a map so that the keys already stored are kept, and only
                // enable_sw is set before the map is serialized back.
                Map<String, Object> dataMap = SerializationUtils.fromJsonString(row.getString("FDATA"), Map.class);
                dataMap.put(PARAM_KEY, true);
                String updatesql = "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE  FID = ? ";
                DB.execute(dbRoute, updatesql, new Object[]{SerializationUtils.toJsonString(dataMap), id});

                ICoreProductSettingService settingService =
                        ServiceFactory.getService(ICoreProductSettingService.class);
                // The product setting caches are cleared after the direct table write, because
                // this write goes around the parameter service.
                settingService.clearAllCache();
            }
        }
    }

    /**
     * Returns true when the query finds at least one row, with dbKey choosing the database route.
     */
    private boolean hasSupplierUserData(String dbKey) {
        String sql = "SELECT 1 FROM T_SEC_BIZPARTNERUSER WHERE FUSERTYPE = '3'";
        DBRoute dbRoute = new DBRoute(dbKey);
        try (DataSet ds = DB.queryDataSet("PbdSwParamUpgradeService.hasSupplierUserData", dbRoute, sql, null)) {
            return !ds.isEmpty();
        }
    }
}
