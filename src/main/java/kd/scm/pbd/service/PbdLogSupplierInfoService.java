/*
 * Service that records logistics carriers as logistics suppliers. saveSupplierInfo passes its map
 * straight to the helper. matchFullLogisticsSupplierId resolves a tracking number to carrier
 * candidates and keeps only the first. It then finds, creates or renames the supplier whose number
 * is that candidate's comCode.
 */
package kd.scm.pbd.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.scm.common.kuaidi100.util.KuaidiMatchNumberHelper;
import kd.scm.pbd.business.PbdLogSupplierInfoHelper;

public final class PbdLogSupplierInfoService implements IPbdLogisticsSupplierInfoService {

    @Override
    public Long saveSupplierInfo(Map<String, String> paramMap) {
        return PbdLogSupplierInfoHelper.saveLogisticsSupplierInfo(paramMap);
    }


    @Override
    public Long matchFullLogisticsSupplierId(String logisticsNum) {
        Long logisticsSupplierId = null;
        List<Map<String, String>> matchLogisticsInfo = KuaidiMatchNumberHelper.executeMatchLogisticsInfo(logisticsNum);

        if (!matchLogisticsInfo.isEmpty()) {
            Map<String, String> map = matchLogisticsInfo.get(0);
            String comCode = map.get("comCode");
            String name = map.get("name");
            // A known comCode has its supplier name refreshed from the match; an unknown one gets
            // a new supplier with comCode as number and the matched name.
            logisticsSupplierId = PbdLogSupplierInfoHelper.getLogisticsSupplierIdForNumber(comCode);

            if (logisticsSupplierId == null) {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("number", comCode);
                paramMap.put("name", name);
                logisticsSupplierId = PbdLogSupplierInfoHelper.saveLogisticsSupplierInfo(paramMap);
            } else {
                PbdLogSupplierInfoHelper.updateLogisticsSupplierInfo(logisticsSupplierId, name);
            }

            return logisticsSupplierId;
        } else {
            // A tracking number with no candidate is an error, not a null result.
            String message = ResManager.loadKDString("查询结果为“空”，请检查您输入的“物流单号”是否正确。",
                    "PbdLogSupplierInfoService_0", "scm-pbd-mservice", new Object[0]);
            throw new KDException(new ErrorCode("exception", message), message);
        }
    }
}
