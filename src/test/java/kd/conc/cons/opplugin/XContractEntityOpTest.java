/*
 * Tests how the submit, bizvalid and signfinish operations on mscon_xcontract change bills treat
 * renewal dates and the downstream performance bill (mscon_performledger). setUp stores a contract
 * type whose performtype is a bill type with billformid set to the performance entity; every bill
 * from the change helper carries that type in srcconttype. The performance bill is tied to the
 * same source contract through srcbillentity and srcbillid. Objects from Driver.record are filled
 * in by the tests and then passed to Driver.put before any operation runs.
 */
package kd.conc.cons.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Driver;

public class XContractEntityOpTest {
    private static final String ENTITY = "mscon_xcontract";
    private static final String PERFORM = "mscon_performledger";
    private static final long APPROVED = 1739036356606181376L;
    private DynamicObject type;

    @Before
    public void setUp() {
        Driver.reset();
        // The bill type is stored first and its saved object becomes the performtype of the
        // contract type.
        type = Driver.put("mscon_type", "performtype", Driver.put("bos_billtype", "billformid", PERFORM));
    }

    private DynamicObject contract(String billno) {
        return Driver.put("mscon_contract", "billno", billno, "changestatus", "B");
    }

    /**
     * changeStatus "B" marks a performance bill already in change, which the operations refuse;
     * "A" lets the change through.
     */
    private DynamicObject perform(DynamicObject contract, String changeStatus) {
        return Driver.record(PERFORM, "srcbillentity", "mscon_contract", "srcbillid", contract.getPkValue(),
            "changestatus", changeStatus);
    }

    private DynamicObject change(DynamicObject contract) {
        return Driver.record(ENTITY, "billno", contract.getString("billno"), "sourcebillentity", "mscon_contract",
            "sourcebillid", contract.getPkValue(), "srcconttype", type);
    }

    @Test
    public void submitRefusesARenewalThatDoesNotStartAfterTheOriginalEnds() {
        DynamicObject original = Driver.put("mscon_contract", "billno", "HT-001", "biztimebegin", Date.valueOf("2023-01-01"),
            "biztimeend", Date.valueOf("2023-12-31"));
        // The renewal is linked to its original through a bd_contract whose number equals the
        // original's billno; the original ends 2023-12-31.
        DynamicObject bill = Driver.put(ENTITY, "billno", "HT-002", "isrenew", true,
            "relatedcont", Driver.put("bd_contract", "number", original.getString("billno")),
            "biztimebegin", Date.valueOf("2023-12-31"), "biztimeend", Date.valueOf("2024-12-31"));

        // The new start equals the original's end and is refused because it must be strictly
        // later; a start of 2024-01-01 then passes.
        OperationResult result = Driver.invoke(ENTITY, "submit", null, bill.getPkValue());
        assertFalse(result.isSuccess());
        assertEquals("变更单原合同由“HT-001”续签生成，必须满足变更后的起始日期大于“2023-12-31”，请修改。", result.getMessage());

        bill.set("biztimebegin", Date.valueOf("2024-01-01"));
        // The edited object is saved again and passed itself rather than its id.
        assertTrue(Driver.invoke(ENTITY, "submit", null, Driver.put(bill)).isSuccess());
    }

    @Test
    public void submitRefusesAnEndThatIsNotBeforeADownstreamRenewalStarts() {
        // The downstream renewal HT-002 names HT-001 as related contract and starts 2025-01-01, so
        // the bill's end of 2025-01-01 is refused: it must be strictly earlier.
        Driver.put("mscon_contract", "billno", "HT-002", "isrenew", true,
            "relatedcont", Driver.put("bd_contract", "number", "HT-001"),
            "biztimebegin", Date.valueOf("2025-01-01"), "biztimeend", Date.valueOf("2025-12-31"));
        DynamicObject bill = Driver.put(ENTITY, "billno", "HT-001", "biztimebegin", Date.valueOf("2024-01-01"),
            "biztimeend", Date.valueOf("2025-01-01"));

        OperationResult result = Driver.invoke(ENTITY, "submit", null, bill.getPkValue());

        assertFalse(result.isSuccess());
        assertEquals("变更单原合同下游存在续签合同“HT-002”，必须满足变更后的截止日期小于“2025-01-01”，请修改。", result.getMessage());
    }

    @Test
    public void submitRefusesOnlyTheBillsWhosePerformanceBillsCannotChange() {
        DynamicObject inChange = contract("HT-001");
        Driver.put(perform(inChange, "B"));
        DynamicObject unpaid = contract("HT-002");
        DynamicObject unpaidPerform = perform(unpaid, "A");
        // A joinpayamount on the first plan row counts as unfinished payment; the message names
        // the row by its 1-based position.
        unpaidPerform.getDynamicObjectCollection("performentry").addNew().set("joinpayamount", 100);
        Driver.put(unpaidPerform);
        DynamicObject free = contract("HT-003");
        Driver.put(perform(free, "A"));
        DynamicObject[] bills = {Driver.put(change(inChange)), Driver.put(change(unpaid)), Driver.put(change(free))};

        // All three bills go in one call; the messages for the first two are joined by a newline
        // in bill order, and only the third reaches billstatus "B".
        OperationResult result = Driver.invoke(ENTITY, "submit", null, bills);

        assertFalse(result.isSuccess());
        assertEquals("下游履约单处于变更中，不允许变更。\n履约计划第1行尚有付款未完成，不允许变更。", result.getMessage());
        assertEquals("A", Driver.load(ENTITY, bills[0].getPkValue()).getString("billstatus"));
        assertEquals("A", Driver.load(ENTITY, bills[1].getPkValue()).getString("billstatus"));
        assertEquals("B", Driver.load(ENTITY, bills[2].getPkValue()).getString("billstatus"));
    }

    @Test
    public void bizvalidCarriesTheChangeIntoThePerformanceBillAndUpdatesTheStatus() {
        DynamicObject contract = contract("HT-001");
        DynamicObject perform = perform(contract, "A");
        perform.set("performstatus", "C");
        // performentrysrcid 11 is the key the change row's perentrysrcid must match for the change
        // to update this row instead of adding one.
        perform.getDynamicObjectCollection("performentry").addNew().set("performentrysrcid", 11L);
        perform.getDynamicObjectCollection("performentry").get(0).set("performamount", 100);
        perform.getDynamicObjectCollection("performentry").get(0).set("relatedconfirmamount", 100);
        perform.getDynamicObjectCollection("performentry").get(0).set("paynode", "预付");
        perform.getDynamicObjectCollection("performentry").get(0).set("performstage", "A");
        Driver.put(perform);
        DynamicObject org = Driver.put("bos_org", "name", "结算组织");
        DynamicObject bill = change(contract);
        bill.set("biztimeend", Date.valueOf("2025-06-30"));
        bill.set("totalallamount", 300);
        DynamicObject changed = bill.getDynamicObjectCollection("performentry").addNew();
        changed.set("perentrysrcid", 11L);
        changed.set("performamount", 200);
        // Change type "A" on a matched row replaces performamount (100 becomes 200) but keeps the
        // row's relatedconfirmamount, performstage and paynode, so the change row's paynode is not
        // copied.
        changed.set("perentrychangetype", "A");
        changed.set("paynode", "验收");
        changed.set("settleorg", org);
        // A change row without perentrysrcid is appended to the performance bill, and its own id
        // is stored there as performentrysrcid.
        DynamicObject added = bill.getDynamicObjectCollection("performentry").addNew();
        added.set("performamount", 100);
        added.set("paynode", "尾款");
        // The header settleorg of the performance bill is expected to come from the settleorg on
        // the change rows.
        added.set("settleorg", org);
        Driver.put(bill);

        assertTrue(Driver.invoke(ENTITY, "bizvalid", null, bill.getPkValue()).isSuccess());

        DynamicObject synced = Driver.load(PERFORM, perform.getPkValue());
        assertEquals(Date.valueOf("2025-06-30"), synced.getDate("biztimeend"));
        // compareTo ignores scale, so a stored 300.00 still equals 300.
        assertEquals(0, new BigDecimal(300).compareTo(synced.getBigDecimal("totalallamount")));
        assertEquals(org.getPkValue(), synced.getDynamicObject("settleorg").getPkValue());
        DynamicObject row = synced.getDynamicObjectCollection("performentry").get(0);
        assertEquals(0, new BigDecimal(200).compareTo(row.getBigDecimal("performamount")));
        assertEquals(0, new BigDecimal(100).compareTo(row.getBigDecimal("relatedconfirmamount")));
        assertEquals("A", row.getString("performstage"));
        assertEquals("预付", row.getString("paynode"));
        assertEquals("尾款", synced.getDynamicObjectCollection("performentry").get(1).getString("paynode"));
        assertEquals(added.getPkValue(), synced.getDynamicObjectCollection("performentry").get(1).get("performentrysrcid"));
        // After the change the performance bill's performstatus moves from "C" to "B", and the
        // source contract gets performstatus "B" while its changestatus returns to "A".
        assertEquals("B", synced.getString("performstatus"));
        DynamicObject source = Driver.load("mscon_contract", contract.getPkValue());
        assertEquals("B", source.getString("performstatus"));
        assertEquals("A", source.getString("changestatus"));
        // The second logged operation is changevalid run on the performance bill; its toString
        // gives the key, the entity and the id list in brackets.
        assertEquals("changevalid " + PERFORM + " [" + perform.getPkValue() + "]", Driver.operationsRun().get(1).toString());
    }

    @Test
    public void signfinishRollsBackTheBillsThatDidNotTakeEffect() {
        DynamicObject signed = Driver.put("mscon_status", "name", "已签署");
        DynamicObject blocked = contract("HT-001");
        Driver.put(perform(blocked, "B"));
        DynamicObject free = contract("HT-002");
        Driver.put(perform(free, "A"));
        DynamicObject failing = change(blocked);
        // Both bills are set to a signed status; signfinish then runs bizvalid, and the bill whose
        // contract's performance bill is in change fails it.
        failing.set("contstatus", signed);
        DynamicObject passing = change(free);
        passing.set("contstatus", signed);

        OperationResult result = Driver.invoke(ENTITY, "signfinish", null, Driver.put(failing), Driver.put(passing));

        assertFalse(result.isSuccess());
        assertEquals("下游履约单处于变更中，不允许变更。", result.getMessage());
        // The failing bill's contstatus is rolled back to the APPROVED id, while the passing bill
        // keeps the signed status.
        assertEquals(APPROVED, Driver.load(ENTITY, failing.getPkValue()).getLong("contstatus"));
        assertEquals(signed.getPkValue(), Driver.load(ENTITY, passing.getPkValue()).getDynamicObject("contstatus").getPkValue());
        assertEquals("bizvalid", Driver.operationsRun().get(1).key);
    }
}
