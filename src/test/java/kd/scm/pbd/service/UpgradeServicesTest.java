/*
 * Runs the upgrade services through beforeExecuteSqlWithResult on a fresh TestData store, then
 * checks their logs and the rows they leave. Each test first calls TestData.fresh with JSON tables
 * so no earlier state is left. It then seeds SQL tables on the scm or sys route and runs a
 * service, sometimes twice, to check that a repeat run changes nothing. The bid test reseeds
 * between its three cases because the first run changes deploystatus. The workbench test reaches
 * private steps by reflection, because without the licence the public run only logs and writes no
 * parameter.
 */
package kd.scm.pbd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.pbd.TestData;

class UpgradeServicesTest {
    /**
     * Three apps with no deploystatus, plus root org 100000, which the workbench test passes to
     * the private update methods.
     */
    private static final String APPS = "{\"bos_devportal_bizapp\": [{\"id\": \"101/HIPCXLPU\", \"number\": \"bid\"},"
            + " {\"id\": \"101/NKY=9OLA\", \"number\": \"ten\"}, {\"id\": \"3R9L2XHTHUAZ\", \"number\": \"pbd\"}],"
            + " \"bos_org\": [{\"id\": 100000, \"number\": \"root\"}]}";

    /**
     * findFirst().get() throws NoSuchElementException when no row has the id, so pass only ids
     * that are in the seeded APPS.
     */
    private static Object status(String appId) {
        return TestData.table("bos_devportal_bizapp").stream().filter(a -> appId.equals(a.get("id"))).findFirst().get().get("deploystatus");
    }

    /**
     * Every service gets the same fixed version, route and file arguments; the tests only look at
     * the returned UpgradeResult.
     */
    private static UpgradeResult run(kd.bos.service.upgrade.IUpgradeService service) {
        return service.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
    }

    @Test
    void bidAppsAreDisabledWithoutBidData() throws Exception {
        TestData.fresh(APPS);
        // With no bid data, both the bid and ten apps are disabled and their deploystatus becomes
        // "1".
        UpgradeResult result = run(new PbdBidAppDisableService());
        assertTrue(result.getLog().startsWith("应用BID禁用成功。应用TEN禁用成功。"));
        assertEquals("1", status("101/HIPCXLPU"));
        assertEquals("1", status("101/NKY=9OLA"));

        // Reseeding drops the disabled state from the first case. One t_bid_project row then makes
        // the run log the data-in-use message, and deploystatus stays null.
        TestData.fresh(APPS);
        TestData.sql("scm", "insert into t_bid_project (fid) values (1)");
        assertTrue(run(new PbdBidAppDisableService()).getLog().startsWith("招标立项存在使用数据"));
        assertEquals(null, status("101/HIPCXLPU"));

        // With the bid app row under another id, the log opens with the bid failure yet still
        // reports ten disabled, so one failed app does not stop the other. The log is also the
        // assertion message, so a failure shows it.
        TestData.fresh(APPS.replace("101/HIPCXLPU", "101/OTHER"));
        String log = run(new PbdBidAppDisableService()).getLog();
        assertTrue(log.startsWith("应用：BID禁用失败，失败原因："), log);
        assertTrue(log.contains("应用TEN禁用成功。"), log);
    }

    @Test
    void multilingualRowsAreFilledOnce() throws Exception {
        TestData.fresh("{}");
        // Channel 1 already has a zh_CN multilingual row and channel 2 has none.
        TestData.sql("scm", "insert into t_pbd_datachanneltype values (1, '渠道一'), (2, '渠道二')");
        TestData.sql("scm", "insert into t_pbd_datachanneltype_l values ('a', 1, '渠道一', 'zh_CN')");
        assertTrue(run(new PbdDbUpGradeInsertDataService()).isSuccess());
        // Second run: channel 2 must still have exactly one row with a generated fpkid, and the
        // table 2 rows in all, so neither run duplicates a row.
        run(new PbdDbUpGradeInsertDataService());
        List<Object> pkids = TestData.column("scm", "select fpkid from t_pbd_datachanneltype_l where fid = 2 and fname = '渠道二'");
        assertEquals(1, pkids.size());
        assertNotNull(pkids.get(0));
        assertEquals(2, TestData.column("scm", "select fid from t_pbd_datachanneltype_l").size());
    }

    @Test
    void mallGoodsAreLinkedOverSeveralPages() throws Exception {
        TestData.fresh("{}");
        // 2100 goods. Price rows 10001..12050 belong to goods 1..2050, and status rows
        // 20100..22100 to goods 100..2100.
        TestData.sql("scm", "insert into t_mal_goods (fid) select x from system_range(1, 2100)");
        TestData.sql("scm", "insert into t_mal_goods_price select 10000 + x, x from system_range(1, 2050)");
        TestData.sql("scm", "insert into t_mal_goods_status select 20000 + x, x from system_range(100, 2100)");
        assertEquals("end upgrade mallgoods", run(new PbdMallGoodsUpgradeService()).getLog());
        // The last linked goods are checked: fid 2050 gets price id 10000+2050 = 12050, and fid
        // 2100 gets status id 20000+2100 = 22100.
        assertEquals(List.of(12050L, 22100L), TestData.column("scm", "select fpriceinfoid from t_mal_goods where fid = 2050 union all select fstatusinfoid from t_mal_goods where fid = 2100"));
        // Goods 2051..2100 have no price row, so only 2050 fpriceinfoid values are set.
        assertEquals(List.of(2050L), TestData.column("scm", "select count(fpriceinfoid) from t_mal_goods"));
        StringBuilder counts = new StringBuilder();
        // Called directly, upgrade appends the totals to the builder: 2050 price rows, 2001 status
        // rows (100..2100) and 2100 goods.
        new PbdMallGoodsUpgradeService().upgrade("scm", counts);
        assertEquals("priceTotal：2050statusTotal：2001total：2100", counts.toString());
    }

    @Test
    void supplierWorkbenchParameterNeedsLicence() throws Exception {
        TestData.fresh(APPS);
        PbdSwParamUpgradeService service = new PbdSwParamUpgradeService();
        // The seeded data holds no licence, so the run stops with the licence message and
        // t_bas_sysparameter stays empty.
        assertTrue(run(service).getLog().startsWith("购买了“供应商协同云”相关许可"));
        assertTrue(TestData.column("sys", "select fdata from t_bas_sysparameter").isEmpty());
        // 许可校验之后的逻辑
        Method hasUsers = PbdSwParamUpgradeService.class.getDeclaredMethod("hasSupplierUserData", String.class);
        Method byService = PbdSwParamUpgradeService.class.getDeclaredMethod("updateByService", StringBuilder.class, Long.class);
        Method bySql = PbdSwParamUpgradeService.class.getDeclaredMethod("updateBySql", Long.class);
        // getDeclaredMethod finds the methods whatever their access; setAccessible lets invoke
        // call them if they are private.
        hasUsers.setAccessible(true);
        byService.setAccessible(true);
        bySql.setAccessible(true);
        // hasSupplierUserData is false on an empty t_sec_bizpartneruser and true once one row
        // exists.
        assertFalse((Boolean) hasUsers.invoke(service, "sys"));
        TestData.sql("sys", "insert into t_sec_bizpartneruser values ('3')");
        assertTrue((Boolean) hasUsers.invoke(service, "sys"));
        // For org 100000, updateByService writes {"enable_sw":true} under the pbd app id with
        // fviewtypeid '15'.
        byService.invoke(service, new StringBuilder(), 100000L);
        assertEquals(List.of("{\"enable_sw\":true}"), TestData.column("sys", "select fdata from t_bas_sysparameter where fparamid = '3R9L2XHTHUAZ' and fviewtypeid = '15'"));
        TestData.sql("sys", "update t_bas_sysparameter set fdata = '{\"other\":\"x\"}'");
        // updateBySql merges into the stored JSON instead of replacing it, so {"other":"x"}
        // becomes {"other":"x","enable_sw":true}. The key order matters because whole strings are
        // compared.
        bySql.invoke(service, 100000L);
        assertEquals(List.of("{\"other\":\"x\",\"enable_sw\":true}"), TestData.column("sys", "select fdata from t_bas_sysparameter"));
    }
}
