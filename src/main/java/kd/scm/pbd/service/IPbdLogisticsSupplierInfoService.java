package kd.scm.pbd.service;

import java.util.Map;

/**
 * 物流供应商信息服务
 */
public interface IPbdLogisticsSupplierInfoService {

    /**
     * 保存物流供应商，返回其ID
     * @param paramMap number:编码 name:名称
     */
    Long saveSupplierInfo(Map<String, String> paramMap);

    /**
     * 按物流单号识别物流公司，返回对应物流供应商ID（没有则新增）
     */
    Long matchFullLogisticsSupplierId(String logisticsNum);
}
