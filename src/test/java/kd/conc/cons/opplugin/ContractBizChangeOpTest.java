/*
 * Tests the contract's bizchange operation, which fills an open change bill from its source
 * contract. In setUp the contract's type points to a related type that has the review flag set.
 * Two earlier change bills already exist for the contract. The bizchange helper creates a blank
 * change bill, invokes the operation on the contract with an optional OperateOption, and reloads
 * that bill. The tests then read the fields the operation filled in.
 */
package kd.conc.cons.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;

public class ContractBizChangeOpTest {
    private static final String ENTITY = "mscon_xcontract";
    private DynamicObject reviewType;
    private DynamicObject contract;

    @Before
    public void setUp() {
        Driver.reset();
        // The review flag on this type is what the test expects to end up on the change bill
        // through relconttype.
        reviewType = Driver.put("mscon_type", "name", "变更类型", "contreview", true);
        contract = Driver.put("mscon_contract", "billno", "HT-001", "version", "2", "contform", "A",
            "conttype", Driver.put("mscon_type", "name", "采购合同", "relconttype", reviewType));
        // These two existing change bills with change statuses "A" and "D" sit beside the blank
        // bill that bizchange fills.
        Driver.put(ENTITY, "sourcebillid", contract.getPkValue(), "billstatus", "C", "changestatus", "A");
        Driver.put(ENTITY, "sourcebillid", contract.getPkValue(), "billstatus", "C", "changestatus", "D");
    }

    private DynamicObject bizchange(OperateOption option) {
        // A bill with only sourcebillid set is the open change bill the operation is expected to
        // fill.
        DynamicObject bill = Driver.put(ENTITY, "sourcebillid", contract.getPkValue());
        assertTrue(Driver.invoke("mscon_contract", "bizchange", option, contract.getPkValue()).isSuccess());
        return Driver.load(ENTITY, bill.getPkValue());
    }

    @Test
    public void bizchangeFillsTheOpenChangeBill() {
        DynamicObject bill = bizchange(null);

        // The change bill takes the related type, not the contract's own type.
        assertEquals(reviewType.getPkValue(), bill.getDynamicObject("conttype").getPkValue());
        assertTrue(bill.getBoolean("ispreview"));
        assertEquals("0", bill.getString("billcretype"));
        // The status is checked both by its id and by the name on the loaded status record.
        assertEquals(1739036353116520448L, bill.getLong("contstatus"));
        assertEquals("拟定中", bill.getDynamicObject("contstatus").getString("name"));
        assertEquals("A", bill.getString("changeconmprop"));
        // The change number joins the contract's billno and version with "_", so "HT-001" and "2"
        // give "HT-001_2".
        assertEquals("HT-001_2", bill.getString("changebillno"));
    }

    @Test
    public void formCNeverPreviewsAndAChangeModelThatKeepsTheVersionNumbersWithIt() {
        // Form "C" turns off preview on the change bill.
        contract.set("contform", "C");
        Driver.put(contract);
        OperateOption option = OperateOption.create();
        // The change model is passed as its primary key in string form, because setVariableValue
        // takes a string value.
        option.setVariableValue("changemodel", Driver.put("plat_changemodel", "isnotupdateversion", true).getPkValue().toString());

        DynamicObject bill = bizchange(option);

        assertFalse(bill.getBoolean("ispreview"));
        // With this change model the number gets one more "_2" segment than in the default case.
        assertEquals("HT-001_2_2", bill.getString("changebillno"));
    }
}
