/*
 * Checks what checkBizClear reports for an org. Org 7 has a purchase order and a requisition, and
 * each has an enabled register row, so both messages come back joined by "。\n"; disabled register
 * 3 adds nothing. Org 8 only creates material purchase info and gets that fixed message. Org 9 has
 * nothing and gets an empty string.
 */
package kd.scm.pbd.service.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.scm.pbd.TestData;

class SrmOrgBizCheckerImplTest {
    @Test
    void checkBizClear() throws Exception {
        TestData.fresh("{\"bos_entityobject\": [{\"id\": 1, \"number\": \"pm_purorderbill\"}, {\"id\": 2, \"number\": \"pm_requirapplybill\"}],"
                + " \"pm_purorderbill\": [{\"id\": 5, \"org\": 7}], \"pm_requirapplybill\": [{\"id\": 6, \"org\": 7}],"
                + " \"pbd_org_checkerregister\": [{\"id\": 1, \"entity\": 1, \"orgfield\": \"org\", \"msg\": \"存在采购订单\", \"enable\": \"1\", \"preset\": \"1\"},"
                + " {\"id\": 2, \"entity\": 2, \"orgfield\": \"org\", \"msg\": \"存在采购申请\", \"enable\": \"1\", \"preset\": \"1\"},"
                + " {\"id\": 3, \"entity\": 1, \"orgfield\": \"org\", \"msg\": \"未启用\", \"enable\": \"0\", \"preset\": \"1\"}],"
                + " \"bd_materialpurchaseinfo\": [{\"id\": 9, \"createorg\": 8}]}");
        SrmOrgBizCheckerImpl checker = new SrmOrgBizCheckerImpl();
        assertEquals("存在采购订单。\n存在采购申请", checker.checkBizClear(7));
        assertEquals("当前采购组织下已维护物料采购信息，不允许取消其采购组织职能。", checker.checkBizClear(8));
        assertEquals("", checker.checkBizClear(9));
    }
}
