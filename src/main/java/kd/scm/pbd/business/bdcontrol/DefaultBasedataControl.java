/*
 * Marks the bills that meet a scheme's filter, giving each one the scheme's controlmode and
 * tooltips. Saved bills are re-queried through PbdSchemeFitlerHelper.getBills. When the first id
 * is missing or "0", the in-memory objects in objcol are filtered instead.
 */
package kd.scm.pbd.business.bdcontrol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.util.DataSetHelper;
import kd.scm.pbd.business.PbdSchemeFitlerHelper;

/**
 * 按方案过滤条件控制：满足条件的单据按方案的控制方式（禁止或提示）给出提示信息
 */
public class DefaultBasedataControl implements IBasedataControl {

    @Override
    public Map<String, Map<String, Object>> process(DynamicObject scheme, String billname, Set billidSet, DynamicObjectCollection objcol) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        String filterStr = scheme.getString("filtergridtext_tag");
        // Only the first id decides the path: for {0} the in-memory branch runs, and for {1001,
        // 1002} both bills are queried from the database.
        Object pkid = billidSet == null || billidSet.isEmpty() ? null : billidSet.iterator().next();
        if (pkid != null && !"0".equals(pkid.toString())) {
            // 已保存的单据
            for (DynamicObject bill : PbdSchemeFitlerHelper.getBills(filterStr, billname, billidSet, "id")) {
                result.put(bill.getString("id"), control(scheme));
            }
        } else if (objcol != null && !objcol.isEmpty()) {
            // 界面未保存的单据，按传入数据过滤
            Set<String> fields = PbdSchemeFitlerHelper.getFilterFields(filterStr);
            fields.add("id");
            // Only the filter's fields and id are copied into the DataSet, which is enough to run
            // the filter and to read id back.
            try (DataSet ds = DataSetHelper.toDataSet(objcol.toArray(new DynamicObject[0]), billname, fields.toArray(new String[0]));
                 DataSet filtered = ds.filter(PbdSchemeFitlerHelper.getFitlerString(filterStr, billname, billidSet))) {
                for (Row row : filtered) {
                    result.put(row.getString("id"), control(scheme));
                }
            }
        }
        return result;
    }

    /**
     * A new map is built for each bill, so a caller can change one bill's entry without touching
     * another's.
     */
    private Map<String, Object> control(DynamicObject scheme) {
        Map<String, Object> control = new HashMap<>(4);
        control.put("controlmode", scheme.getString("controlmode"));
        control.put("tooltips", scheme.getString("tooltips"));
        return control;
    }
}
