// Stand-in for the shared SCM library's CommonUtil: unit conversion from bd_measureunitconv records.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CommonUtil {
    /** The quantity in the destination unit for qty in the source unit: qty * numerator / denominator of the conversion record. */
    public static BigDecimal getDesQtyConv(Object materialId, Object srcUnitId, BigDecimal qty, DynamicObject desUnit) {
        for (DynamicObject conv : Store.load("bd_measureunitconv", new QFilter[]{new QFilter("measureunit", "=", srcUnitId),
                new QFilter("desmuid", "=", desUnit.getPkValue())})) {
            if (conv.get("material_id") == null || Store.equal(conv.get("material_id"), materialId)) {
                return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL128);
            }
        }
        return null;
    }
}
