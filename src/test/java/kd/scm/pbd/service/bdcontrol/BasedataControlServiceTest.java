/*
 * Checks BasedataControlService.validator against scheme 30, which pbd_billregister binds to the
 * submit operation of pm_purorderbill and which lies in group G01. Its filter accepts bills of
 * supplier S001 whose amount is over 100 or is 7 or 8. Of the seeded bills, that makes bill 100
 * (amount 500) controlled and bill 101 (amount 50) not. The test then changes the in-memory tables
 * in place, adding scheme 31 and later breaking scheme 30's class, so each assert depends on the
 * steps before it.
 */
package kd.scm.pbd.service.bdcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pbd.TestData;

class BasedataControlServiceTest {
    static final String DATA = "{\"bos_entityobject\": [{\"id\": 1, \"number\": \"pm_purorderbill\"}],"
            + " \"pbd_billregister\": [{\"id\": 10, \"billentity\": 1}],"
            + " \"pbd_schemegroup\": [{\"id\": 20, \"number\": \"G01\", \"controltype\": \"1\"}],"
            + " \"pbd_scheme\": [{\"id\": 30, \"billentity\": 10, \"group\": 20, \"status\": \"C\", \"enable\": \"1\", \"operationfield\": \"submit\","
            + " \"controlmode\": \"1\", \"tooltips\": \"供应商已冻结\", \"defaultclass\": \"kd.scm.pbd.business.bdcontrol.DefaultBasedataControl\","
            + " \"filtergridtext_tag\": \"supplier.number = 'S001' and (amount > 100 or amount in (7, 8))\"}],"
            + " \"bd_supplier\": [{\"id\": 7, \"number\": \"S001\"}],"
            + " \"pm_purorderbill\": [{\"id\": 100, \"supplier\": 7, \"amount\": 500}, {\"id\": 101, \"supplier\": 7, \"amount\": 50}]}";

    @Test
    void validatorControlsTheBillsTheSchemeFilterAccepts() throws Exception {
        TestData.fresh(DATA);
        BasedataControlService service = new BasedataControlService();
        Map<?, ?> result = service.validator("pm_purorderbill", "submit", Set.of(100L, 101L), null);
        // The map is keyed by bill id as a string, and each entry holds the scheme's control mode
        // and tooltip. A schemetype entry carries the group number G01.
        assertEquals(Map.of("100", Map.of("controlmode", "1", "tooltips", "供应商已冻结"), "schemetype", Map.of("schemetype", "G01")), result);
        // 多个方案的验证结果合并
        TestData.table("pbd_scheme").add(JSON.parseObject("{\"id\": 31, \"billentity\": 10, \"group\": 20, \"status\": \"C\", \"enable\": \"1\", \"operationfield\": \"submit\","
                + " \"defaultclass\": \"kd.scm.pbd.business.bdcontrol.DefaultBasedataControl\", \"filtergridtext_tag\": \"amount < 100\"}"));
        // Scheme 31 accepts amount < 100, so bill 101 is now controlled too, and both schemes'
        // results come back as one map.
        assertEquals(Set.of("100", "101", "schemetype"), service.validator("pm_purorderbill", "submit", Set.of(100L, 101L), null).keySet());
        // 未保存的单据按传入对象过滤
        DynamicObjectCollection objcol = new DynamicObjectCollection();
        // Bill 0 is not in the table. The objcol row gives the filter supplier 7 and amount 8,
        // which matches the in (7, 8) branch.
        objcol.add(DynamicObject.of(null, Map.of("id", 0L, "supplier", 7L, "amount", 8)));
        assertTrue(service.validator("pm_purorderbill", "submit", Set.of(0L), objcol).containsKey("0"));
        // An entity with no registered scheme gives an empty map, not null.
        assertEquals(Map.of(), service.validator("pm_other", "submit", Set.of(100L), null));
        TestData.record("pbd_scheme", 30).put("defaultclass", "kd.scm.pbd.business.bdcontrol.Missing");
        // With a defaultclass that cannot be loaded, validator throws rather than skipping the
        // scheme.
        assertThrows(RuntimeException.class, () -> service.validator("pm_purorderbill", "submit", Set.of(100L), null));
    }
}
