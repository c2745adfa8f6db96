/*
 * Reads and writes logistics supplier records (pbd_logisticssupplier) keyed by their number. The
 * save method first looks up an existing id by number, so repeated saves with the same number
 * update one record instead of adding another.
 */
package kd.scm.pbd.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 物流供应商数据读写
 */
public class PbdLogSupplierInfoHelper {

    private static final String ENTITY = "pbd_logisticssupplier";

    /**
     * 保存物流供应商，已有该编码的保存到其上，返回其ID
     */
    public static Long saveLogisticsSupplierInfo(Map<String, String> paramMap) {
        Long id = getLogisticsSupplierIdForNumber(paramMap.get("number"));
        // A null id means no record has this number, so a new object is created; otherwise the
        // stored one is loaded and its number and name are overwritten.
        DynamicObject supplier = id == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY) : BusinessDataServiceHelper.loadSingle(id, ENTITY);
        supplier.set("number", paramMap.get("number"));
        supplier.set("name", paramMap.get("name"));
        SaveServiceHelper.save(new DynamicObject[]{supplier});
        return supplier.getLong("id");
    }

    /**
     * 按编码查物流供应商ID，没有返回null
     */
    public static Long getLogisticsSupplierIdForNumber(String number) {
        DynamicObject[] suppliers = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("number", "=", number)});
        // When several records share the number, the first one loaded is used; only the id field
        // is read.
        return suppliers.length == 0 ? null : suppliers[0].getLong("id");
    }

    /**
     * 更新物流供应商名称
     */
    public static void updateLogisticsSupplierInfo(Long id, String name) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        supplier.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{supplier});
    }
}
