// Stand-in for the shared SCM library's feature check against the licence server: it always refuses.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;

public class FeatureCheckUtil {
    public static Map<String, Object> checkTenFeature() {
        Map<String, Object> res = new HashMap<>();
        res.put("hasLicense", false);
        return res;
    }
}
