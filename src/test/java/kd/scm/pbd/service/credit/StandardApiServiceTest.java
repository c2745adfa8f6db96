/*
 * Runs StandardApiService.call for an API whose input maps the bill's name to the keyword and
 * whose output maps CreditCode to creditcode. Answers come either from the stored pbd_businessinfo
 * rows or from the canned platform reply in isc.json. Each test builds its model from MODEL plus a
 * purpose, an effectiveness and optional extra JSON, so the one bill dy can be run several ways.
 * The call log's isFree flag shows the source: A when the platform answered, B when a stored row
 * was reused.
 */
package kd.scm.pbd.service.credit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.TestData;
import kd.scm.pbd.common.entity.PbdServiceCalllogEntity;
import kd.scm.pbd.common.entity.ProgrammeParserModel;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesRequestParseService;

class StandardApiServiceTest {
    /**
     * call swaps every "}" for the extra fields plus "}". That works only because MODEL has just
     * one closing brace; a nested object would get the fields too.
     */
    private static final String MODEL = "{\"standardapi\": 1, \"standardEntryEntityId\": 11, \"standardBillKey\": \"pbd_businessinfo\","
            + " \"standardEntityKeys\": [], \"openStatusLink\": \"2\", \"syssourceNumber\": \"TYC\", \"platformApiNumber\": \"SRM_TYC_BASEINFO_NORMAL\", \"platformapi\": 5}";
    private DynamicObject dy;

    @BeforeEach
    void data() throws Exception {
        // @BeforeEach reseeds, so each test starts with only the stored 老客户 row, creditcode 9100.
        Path dir = TestData.fresh("{\"pbd_standardapi\": [{\"id\": 1, \"entryentity\": [{\"id\": 11,"
                + " \"inputentry\": [{\"id\": 1, \"thirdfield\": \"keyword\", \"fieldtype\": \"0\", \"sourcefield\": \"name\", \"standardfield\": \"name\"}],"
                + " \"outputentry\": [{\"id\": 2, \"thirdfield\": \"CreditCode\", \"standardfield\": \"creditcode\", \"targetfield\": \"creditcode\"}]}]}],"
                + " \"pbd_businessinfo\": [{\"id\": 70, \"name\": \"老客户\", \"creditcode\": \"9100\", \"modifytime\": \"2026-12-01 10:00:00\"}]}");
        // The canned reply for SRM_TYC_BASEINFO_NORMAL goes into isc.json in the directory fresh
        // returns: keyword 星河软件 gives CreditCode 9144.
        Files.writeString(dir.resolve("isc.json"), "{\"SRM_TYC_BASEINFO_NORMAL\": [{\"keyword\": \"星河软件\", \"CreditCode\": \"9144\"}]}");
        // An unsaved bill, id 900, holding only a name; the tests set creditcode or change the
        // name on it.
        dy = DynamicObject.of(null, Map.of("id", 900L, "name", "星河软件"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String purpose, int effectiveness, String extra) {
        ProgrammeParserModel model = JSON.parseObject(MODEL.replace("}", ", \"apipurpose\": \"" + purpose + "\", \"effectiveness\": " + effectiveness + extra + "}"), ProgrammeParserModel.class);
        return (Map<String, Object>) new StandardApiService(model, dy, 100000L).call();
    }

    @Test
    void passThroughFromStoredDataOrPlatform() {
        // 老客户 is stored, so with effectiveness 100000 the stored 9100 is returned and flagged B.
        dy.set("name", "老客户");
        Map<String, Object> stored = call("E", 100000, "");
        assertEquals(Map.of("creditcode", "9100"), stored.get("data"));
        assertEquals("B", ((PbdServiceCalllogEntity) stored.get("calllogEntity")).getIsFree());
        // 星河软件 has no stored row, so the platform answers 9144 (A) and the reply is stored, making
        // 2 rows. Run again with effectiveness -1, that stored row is reused (B).
        dy.set("name", "星河软件");
        Map<String, Object> called = call("E", 0, "");
        assertEquals(Map.of("creditcode", "9144"), called.get("data"));
        assertEquals("A", ((PbdServiceCalllogEntity) called.get("calllogEntity")).getIsFree());
        assertEquals(2, TestData.table("pbd_businessinfo").size());
        assertEquals("B", ((PbdServiceCalllogEntity) call("E", -1, "").get("calllogEntity")).getIsFree());
    }

    @Test
    void checkFillAndDisplay() {
        dy.set("creditcode", "9144");
        // Purpose A compares the bill's creditcode with the answer: 9144 gives message ok, and
        // 0000 gives success false.
        assertEquals("ok", call("A", 0, "").get("message"));
        dy.set("creditcode", "0000");
        assertEquals(false, call("A", -1, "").get("success"));
        // Purpose B returns the answer's creditcode and also writes it into dy.
        assertEquals("9144", call("B", -1, "").get("creditcode"));
        assertEquals("9144", dy.getString("creditcode"));
        // Purpose C returns view data. Its pkid is row 1, the 星河软件 row that the calls before it in
        // this test stored.
        Map<?, ?> data = (Map<?, ?>) call("C", -1, "").get("data");
        assertEquals(true, data.get("isBillView"));
        assertEquals(TestData.table("pbd_businessinfo").get(1).get("id"), data.get("pkid"));
    }

    /** 输入插件：按另一个关键字查询 */
    public static class KeywordPlugin implements IBusinessRulesRequestParseService {
        public Map<String, Object> assembelRequest(DynamicObject dy) {
            return null;
        }

        /**
         * Whatever the bill holds, this form sends keyword 星河软件; the one-argument form returns
         * null.
         */
        public Map<String, Object> assembelRequest(DynamicObject dy, Map<String, Object> inputMapping) {
            return Map.of("keyword", "星河软件");
        }
    }

    @Test
    void pluginKeyIsLookedUpAndStored() {
        dy.set("name", "星河");
        // getName gives the binary name, with $ before KeywordPlugin for the nested class.
        String plugin = ", \"pluginPolicyField\": [{\"plclassname\": \"" + KeywordPlugin.class.getName() + "\", \"plisenable\": true}]";
        // The name 星河 alone has no reply, but the plugin sends 星河软件. The first call is answered by
        // the platform (A) and stores a row named 星河软件, which the second call reuses (B).
        assertEquals("A", ((PbdServiceCalllogEntity) call("E", 30, plugin).get("calllogEntity")).getIsFree());
        assertEquals("星河软件", TestData.table("pbd_businessinfo").get(1).get("name"));
        assertEquals("B", ((PbdServiceCalllogEntity) call("E", 30, plugin).get("calllogEntity")).getIsFree());
    }

    @Test
    void failuresComeBackAsResults() {
        // The later openStatusLink "1" overrides MODEL's "2". The call returns success false with
        // the not-connected message instead of throwing.
        Map<String, Object> closed = call("E", 30, ", \"openStatusLink\": \"1\"");
        assertEquals(false, closed.get("success"));
        assertEquals("未连接第三方数据平台，请先配置“供应商协同云>基础资料>外部数据对接配置>连接配置”，再查询 。", closed.get("message"));
        // An enabled plugin whose class cannot be loaded likewise comes back as a failed result
        // that names the class.
        Map<String, Object> plugin = call("E", 30, ", \"pluginPolicyField\": [{\"plclassname\": \"kd.Missing\", \"plisenable\": true}]");
        assertEquals(false, plugin.get("success"));
        assertEquals("插件kd.Missing不存在。", plugin.get("message"));
    }
}
