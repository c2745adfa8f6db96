// Stand-in for the licence server: it always refuses (no modules, no group licensed).
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

public class LicenseServiceHelper {
    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }

    public static LicenseCheckResult checkGroup(String group) {
        return new LicenseCheckResult();
    }
}
