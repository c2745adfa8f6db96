// Stand-in for the licence server's answer to a group check.
package kd.bos.servicehelper.license;

public class LicenseCheckResult {
    public boolean getHasLicense() {
        return false;
    }
}
