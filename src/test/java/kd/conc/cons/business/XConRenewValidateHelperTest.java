/*
 * Checks the date tips for a renewed contract's change form against the contracts before and after
 * it in the renewal chain.
 */
package kd.conc.cons.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.conc.cons.business.helper.XConRenewValidateHelper;

public class XConRenewValidateHelperTest {

    @Before
    public void setUp() {
        Driver.reset();
    }

    @Test
    public void theChangeFormGetsTheBeginAndEndDateTips() {
        Driver.put("mscon_contract", "billno", "HT-001", "biztimebegin", Date.valueOf("2023-01-01"),
            "biztimeend", Date.valueOf("2023-12-31"));
        // HT-003 renews HT-002 through a bd_contract record numbered HT-002, which makes it the
        // downstream renewal of the bill under test.
        Driver.put("mscon_contract", "billno", "HT-003", "isrenew", true, "relatedcont", Driver.put("bd_contract", "number", "HT-002"),
            "biztimebegin", Date.valueOf("2025-01-01"), "biztimeend", Date.valueOf("2025-12-31"));
        DynamicObject bill = Driver.record("mscon_xcontract", "billno", "HT-002", "isrenew", true,
            "relatedcont", Driver.put("bd_contract", "number", "HT-001"),
            "biztimebegin", Date.valueOf("2023-12-31"), "biztimeend", Date.valueOf("2025-01-01"));

        // The begin date 2023-12-31 equals HT-001's end date and is still refused, and the end
        // date 2025-01-01 equals HT-003's begin date, so both bounds are strict.
        assertEquals("变更单原合同由“HT-001”续签生成，必须满足变更后的起始日期大于“2023-12-31”，请修改。",
            XConRenewValidateHelper.validateBizTimeBegin(bill));
        assertEquals("变更单原合同下游存在续签合同“HT-003”，必须满足变更后的截止日期小于“2025-01-01”，请修改。",
            XConRenewValidateHelper.validateBizTimeEnd(bill));

        // Dates inside 2024 sit strictly between both neighbours, so both checks return null.
        bill.set("biztimebegin", Date.valueOf("2024-01-01"));
        bill.set("biztimeend", Date.valueOf("2024-12-31"));
        assertNull(XConRenewValidateHelper.validateBizTimeBegin(bill));
        assertNull(XConRenewValidateHelper.validateBizTimeEnd(bill));
    }
}
