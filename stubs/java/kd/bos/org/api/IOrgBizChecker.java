// Stand-in for the host org module's business checker contract.
package kd.bos.org.api;

public interface IOrgBizChecker {
    String checkBizClear(long orgId);
}
