// Stand-in for the host's org service over bos_org records (parent, iscompany).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {
    /** The org without a parent. */
    public static Long getRootOrgId() {
        for (DynamicObject org : Store.load("bos_org", null)) {
            if (org.get("parent_id") == null) {
                return org.getLong("id");
            }
        }
        return null;
    }

    /** The org itself, or its nearest parent, that is a company. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkAccounting) {
        DynamicObject org = Store.find("bos_org", orgId);
        while (org != null && !"1".equals(org.getString("iscompany")) && !"true".equals(org.getString("iscompany"))) {
            org = org.getDynamicObject("parent");
        }
        if (org == null) {
            return null;
        }
        Map<String, Object> company = new HashMap<>();
        company.put("id", org.getLong("id"));
        company.put("number", org.getString("number"));
        company.put("name", org.getString("name"));
        return company;
    }
}
