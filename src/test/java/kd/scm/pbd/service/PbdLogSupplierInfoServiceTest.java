/*
 * Tests saving logistics suppliers by number, and matching a tracking number to a supplier through
 * a rules file written into the seeded data folder. Each rule gives a code, a display name and a
 * regular expression.
 */
package kd.scm.pbd.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.scm.pbd.TestData;

class PbdLogSupplierInfoServiceTest {
    /**
     * After JSON and Java unescaping, the pattern is SF followed by twelve digits, which
     * SF123456789012 matches.
     */
    private static final String RULES = "[{\"comCode\": \"shunfeng\", \"name\": \"%s\", \"pattern\": \"SF\\\\d{12}\"}]";

    @Test
    void saveAndMatchSuppliers() throws Exception {
        Path dir = TestData.fresh("{}");
        Files.writeString(dir.resolve("kuaidi100.json"), String.format(RULES, "顺丰"));
        PbdLogSupplierInfoService service = new PbdLogSupplierInfoService();
        Long ems = service.saveSupplierInfo(Map.of("number", "ems", "name", "EMS"));
        // 已有的编码保存到原记录上
        assertEquals(ems, service.saveSupplierInfo(Map.of("number", "ems", "name", "中国邮政EMS")));
        assertEquals("中国邮政EMS", TestData.record("pbd_logisticssupplier", ems).get("name"));

        Long sf = service.matchFullLogisticsSupplierId("SF123456789012");
        assertEquals("shunfeng", TestData.record("pbd_logisticssupplier", sf).get("number"));
        Files.writeString(dir.resolve("kuaidi100.json"), String.format(RULES, "顺丰速运"));
        // Matching again after the rule is renamed reuses the same supplier and updates its name,
        // so the table still holds two records.
        assertEquals(sf, service.matchFullLogisticsSupplierId("SF123456789012"));
        assertEquals("顺丰速运", TestData.record("pbd_logisticssupplier", sf).get("name"));
        assertEquals(2, TestData.table("pbd_logisticssupplier").size());

        // YT1 fits no rule and raises KDException with the empty-result message.
        KDException e = assertThrows(KDException.class, () -> service.matchFullLogisticsSupplierId("YT1"));
        assertEquals("查询结果为“空”，请检查您输入的“物流单号”是否正确。", e.getMessage());
    }
}
