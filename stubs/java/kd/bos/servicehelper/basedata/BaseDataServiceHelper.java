// Stand-in for the host's basedata service: a company's accounting info and bd_exrate rates.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The company's basecurrency and exratetable, as baseCurrencyID and exchangeRateTableID. */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject company = Store.find("bos_org", companyId);
        if (company != null && company.get("basecurrency_id") != null) {
            info.put("baseCurrencyID", company.getLong("basecurrency_id"));
            info.put("exchangeRateTableID", company.getLong("exratetable_id"));
        }
        return info;
    }

    /** The rate of the latest bd_exrate record of the table for the two currencies in effect at the date, or null. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long currencyId, Long otherCurrencyId, Date date) {
        DynamicObject found = null;
        for (DynamicObject rate : Store.load("bd_exrate", new QFilter[]{new QFilter("exratetable", "=", exRateTableId),
                new QFilter("orgcur", "=", currencyId), new QFilter("cur", "=", otherCurrencyId)})) {
            String effect = rate.getString("effectdate");
            if ((effect == null || Store.compare(effect, date) <= 0)
                    && (found == null || Store.compare(String.valueOf(effect), String.valueOf(found.getString("effectdate"))) > 0)) {
                found = rate;
            }
        }
        return found == null ? null : found.getBigDecimal("excval");
    }
}
