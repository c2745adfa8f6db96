// Stand-in for the host's upgrade-service contract: called before an upgrade SQL file runs.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
