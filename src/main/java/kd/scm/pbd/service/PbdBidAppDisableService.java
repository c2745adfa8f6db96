/*
 * Upgrade step that disables the bidding apps when the tenant holds no bidding license and has no
 * bidding project data. beforeExecuteSqlWithResult wraps upgrade, which checks the license first
 * and then t_bid_project. Only when neither check stops it does it disable the two apps, one after
 * the other. Each step appends a localized message to a shared StringBuilder, which becomes the
 * upgrade log or, on an exception, the error text.
 */
package kd.scm.pbd.service;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.FeatureCheckUtil;

/**
 * 无招投标许可且无招标数据时禁用招投标应用的升级服务
 */
public class PbdBidAppDisableService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PbdBidAppDisableService.class);

    // 招投标应用ID
    private static final String BID_APP_ID = "101/HIPCXLPU";

    // 招标应用ID
    private static final String TEN_APP_ID = "101/NKY=9OLA";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder resultMsg = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行招投标应用“禁用”功能。", "PbdBidAppDisableService_0", "scm-pbd-mservice", new Object[]{}));
            // Messages appended by upgrade accumulate in resultMsg, and the closing message is
            // appended after them to form the log.
            boolean upgradeResult = this.upgrade(dbKey, resultMsg);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(resultMsg.toString());
            }
            result.setLog(resultMsg.append(ResManager.loadKDString("执行“禁用”功能升级完毕。", "PbdBidAppDisableService_1", "scm-pbd-mservice", new Object[]{})).toString());
        } catch (Exception e) {
            // The exception message is appended to whatever was collected so far, and rethrowing
            // as KDBizException makes the upgrade step fail instead of returning the result.
            result.setErrorInfo(resultMsg.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("执行“禁用”功能异常。", "PbdBidAppDisableService_2", "scm-pbd-mservice", new Object[]{});
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    public boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        // 获取所有授权模块标识
        Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
        Map<String, Object> checkRes = FeatureCheckUtil.checkTenFeature();
        // The license branch applies only when the module set is non-empty. In that case a BID or
        // bid module, or a true hasLicense from the tender feature check, ends the step. With an
        // empty module set the tender check result is not consulted, and the data check decides.
        if (!CollectionUtils.isEmpty(licenseModules)
                && (licenseModules.contains("BID") || licenseModules.contains("bid") ||
                (boolean) checkRes.get("hasLicense"))) {
            // 如果包含招投标相关许可，提示并返回
            pProcessInfo.append(ResManager.loadKDString("包含招投标相关许可，无需执行“禁用”。", "PbdBidAppDisableService_3", "scm-pbd-mservice", new Object[]{}));
            return true;
        }
        // 存在招标数据，则不用禁用应用
        if (hasBidData(dbKey)) {
            pProcessInfo.append(ResManager.loadKDString("招标立项存在使用数据，无需执行“禁用”。",
                    "PbdBidAppDisableService_4", "scm-pbd-mservice", new Object[]{}));
            return true;
        }
        // 禁用招投标应用
        disableApp(BID_APP_ID, pProcessInfo, "BID");
        // Both apps are attempted: a failure on the BID app is recorded in the messages and does
        // not stop this TEN call. Example: modules {SRM}, hasLicense false and an empty
        // t_bid_project lead here, and both apps are disabled.
        disableApp(TEN_APP_ID, pProcessInfo, "TEN");
        return true;
    }

    private boolean hasBidData(String dbKey) {
        String bidSql = "select fid from t_bid_project";
        DBRoute dbRoute = new DBRoute(dbKey);
        // Any row in t_bid_project counts as existing data; the query runs on the route of the
        // dbKey passed to the upgrade.
        try (DataSet ds = DB.queryDataSet("PbdBidAppDisableService.beforeExecuteUnEqulesSqlWithResult", dbRoute, bidSql, null)) {
            return !ds.isEmpty();
        }
    }

    private void disableApp(String bizAppId, StringBuilder pProcessInfo, String appNumber) {
        try {
            // 禁用应用
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            // Deploy status 1 is set on the cached metadata, which AppWriter then saves.
            metadata.getAppElement().setDeployStatus("1");
            AppWriter appWrite = new AppWriter();
            Map<String, Object> result = appWrite.save(metadata);
            // User app caches are cleared only when the save reports success; otherwise the failure
            // is reported like an exception.
            if ("true".equalsIgnoreCase(result.get("success").toString())) {
                PermissionServiceHelper.clearAllUserAppCache();
            } else {
                throw new KDBizException(String.valueOf(result));
            }

        } catch (Exception e) {
            // Any failure, including a save that reports no success, ends here as a message naming
            // the app. The method returns without throwing, so upgrade still returns true.
            String msg = String.format(ResManager.loadKDString("应用：%1$s禁用失败，失败原因：%2$s。",
                    "PbdBidAppDisableService_6", "scm-pbd-mservice", new Object[]{}),
                    appNumber,ExceptionUtil.wrapExceptionErrorInfo(e));
            pProcessInfo.append(msg);
            return;
        }
        // Reached only when the save succeeded and user app caches were cleared.
        pProcessInfo.append(ResManager.loadKDString("应用", "PbdBidAppDisableService_5", "scm-pbd-mservice", new Object[]{}))
                .append(appNumber)
                .append(ResManager.loadKDString("禁用成功。", "PbdBidAppDisableService_7", "scm-pbd-mservice", new Object[]{}));
    }
}
