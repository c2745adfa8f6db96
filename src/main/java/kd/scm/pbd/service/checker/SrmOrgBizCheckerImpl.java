/*
 * Decides whether an org's purchasing function can be removed by returning a message that
 * describes the blocking data, or an empty string when nothing blocks it. It first looks for
 * material purchase info created by the org; if any is found, only that message is returned.
 * Otherwise it reads the enabled preset rows of pbd_org_checkerregister, each naming an entity and
 * its org field. For every such entity that holds data for the org, it appends that row's msg.
 */
package kd.scm.pbd.service.checker;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc: 组织业务余额检查器
 */
public class SrmOrgBizCheckerImpl implements IOrgBizChecker {
    private static final String BD_MATERIALPURCHASEINFO = "bd_materialpurchaseinfo";
    private static final String PBD_ORG_CHECKERREGISTER = "pbd_org_checkerregister";
    private static final String CREATEORG = "createorg";
    private static final String ORG = "org";
    private static final String PRESET = "preset";

    @Override
    public String checkBizClear(long orgId) {
        StringBuilder checkMsg = new StringBuilder();
        // 1：判断当前采购组织下是否已维护物料采购信息，已维护则提示，否则做2
        QFilter[] bdOrgFilter = {new QFilter(CREATEORG, "=", orgId)};
        // When this hit occurs, the registered checks are not run at all, so the result holds just
        // the one fixed message.
        boolean isExist = QueryServiceHelper.exists(BD_MATERIALPURCHASEINFO, bdOrgFilter);
        if (isExist) {
            checkMsg.append(ResManager.loadKDString("当前采购组织下已维护物料采购信息，不允许取消其采购组织职能。",
                "SrmOrgBizCheckerImpl_0", "scm-pbd-mservice", new Object[0]));
        } else {
            // 2：查询公共检查配置对应的实体、组织字段及错误信息（2条以上的分别分项显示）
            QFilter[] filters = {new QFilter("enable", "=", "1"), new QFilter(PRESET, "=", "1")};
            DynamicObjectCollection dyoCol = QueryServiceHelper.query(PBD_ORG_CHECKERREGISTER,
                "entity.number,orgfield,msg", filters);
            String orgField = ORG;
            String entity = "";
            if (CollectionUtils.isEmpty(dyoCol)) {
                // With no enabled preset registrations, the result is an empty string.
                return checkMsg.toString();
            }
            for (int i = 0; i < dyoCol.size(); i++) {
                orgField = dyoCol.get(i).getString("orgfield");
                entity = dyoCol.get(i).getString("entity.number");
                // Rows without an entity number are skipped, and their messages are never added.
                if (StringUtils.isBlank(entity)) {
                    continue;
                }
                // 3：根据查询到的信息拼接查询条件，判断是否存在。存在提示信息，不存在 不管
                QFilter[] orgFilter = {new QFilter(orgField, "=", orgId)};
                if (QueryServiceHelper.exists(entity, orgFilter)) {
                    checkMsg.append(dyoCol.get(i).getString("msg"));
                    // A separator is added after each hit unless it comes from the last row. For
                    // example, with three rows where rows 0 and 2 hit, the text is msg0 + "。\n" +
                    // msg2.
                    if (i != dyoCol.size() - 1) {
                        checkMsg.append("。\n");
                    }
                }
            }
        }
        return checkMsg.length() > 0 ? checkMsg.toString() : "";
    }
}
