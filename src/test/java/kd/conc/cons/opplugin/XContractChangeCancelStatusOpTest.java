/*
 * Exercises the changecancel and delete operations on mscon_xcontract change bills against the
 * in-memory Driver store. Each test seeds contracts, change bills and related rows with
 * Driver.put, runs the operation with Driver.invoke and reloads rows to check what was written. A
 * change bill reaches its source contract only through sourcebillentity and sourcebillid, which is
 * how the operations find the contract whose changestatus they write back.
 */
package kd.conc.cons.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Driver;

public class XContractChangeCancelStatusOpTest {
    private static final String ENTITY = "mscon_xcontract";
    /**
     * Contract-status ids stored in contstatus and compared by value; the second test shows which
     * of them cancel accepts.
     */
    private static final long DRAFTING = 1739036353116520448L;
    private static final long PRE_APPROVED = 1739036356597792768L;
    private static final long PRE_APPROVAL = 1739036356589403136L;
    private static final long APPROVED = 1739036356606181376L;
    private static final long VOID = 1748676421221478400L;

    @Before
    public void setUp() {
        Driver.reset();
    }

    /**
     * With a null contract the bill gets an empty source entity and id 0L, so no contract can be
     * found or written back.
     */
    private DynamicObject change(String changeBillNo, Object contStatus, String validStatus, DynamicObject contract) {
        return Driver.put(ENTITY, "changebillno", changeBillNo, "contstatus", contStatus, "validstatus", validStatus,
            "sourcebillentity", contract == null ? "" : "mscon_contract", "sourcebillid", contract == null ? 0L : contract.getPkValue());
    }

    private String cancelStatus(DynamicObject bill) {
        return Driver.load(ENTITY, bill.getPkValue()).getString("changecancelstatus");
    }

    @Test
    public void voidMarksTheBillAndWritesBackTheSourceContract() {
        DynamicObject user = Driver.put("bos_user", "name", "张三");
        // The logged-in user's id is what the cancel must record as changecanceler.
        Driver.login((Long) user.getPkValue(), 0L);
        DynamicObject changedAgain = Driver.put("mscon_contract", "billno", "HT-001", "changestatus", "B");
        DynamicObject once = Driver.put("mscon_contract", "billno", "HT-002", "changestatus", "B");
        // HT-001 keeps this earlier change bill after HT-001_2 is cancelled, so its contract ends
        // with changestatus "C"; HT-002 has no other change bill and its contract falls back to
        // "A".
        change("HT-001_1", APPROVED, "B", changedAgain);
        DynamicObject bill = change("HT-001_2", DRAFTING, "A", changedAgain);
        DynamicObject other = change("HT-002_1", DRAFTING, "A", once);
        // Two resume rows point at the cancelled bill; only the one with currentchangenumber 2 is
        // expected to be deleted, while the one with 0 stays.
        DynamicObject firstResume = Driver.put("msbd_changeresume", "xbillid", bill.getPkValue(), "currentchangenumber", 0);
        DynamicObject resume = Driver.put("msbd_changeresume", "xbillid", bill.getPkValue(), "currentchangenumber", 2);

        assertTrue(Driver.invoke(ENTITY, "changecancel", null, bill.getPkValue(), other.getPkValue()).isSuccess());

        DynamicObject cancelled = Driver.load(ENTITY, bill.getPkValue());
        assertEquals("B", cancelled.getString("changecancelstatus"));
        assertEquals(user.getPkValue(), cancelled.getDynamicObject("changecanceler").getPkValue());
        assertNotNull(cancelled.getDate("changecanceldate"));
        assertEquals(VOID, cancelled.getLong("contstatus"));
        assertEquals("C", cancelled.getString("billstatus"));
        assertEquals("C", Driver.load("mscon_contract", changedAgain.getPkValue()).getString("changestatus"));
        assertEquals("A", Driver.load("mscon_contract", once.getPkValue()).getString("changestatus"));
        assertNotNull(Driver.load("msbd_changeresume", firstResume.getPkValue()));
        assertNull(Driver.load("msbd_changeresume", resume.getPkValue()));
    }

    @Test
    public void voidIsRefusedForAContractStatusThatDoesNotAllowIt() {
        // X-1 has an mscon_reviewtask row with reviewstatus "A" pointing at it and is refused,
        // while X-5 has the same status without such a row and is cancelled.
        DynamicObject reviewed = change("X-1", PRE_APPROVAL, "A", null);
        Driver.put("mscon_reviewtask", "reviewsourceentity", ENTITY, "reviewsourceid", reviewed.getPkValue(), "reviewstatus", "A");
        // X-2 and X-6 share the status and differ only in validstatus: "B" is refused, "A" is
        // allowed.
        DynamicObject effective = change("X-2", APPROVED, "B", null);
        DynamicObject voided = change("X-3", VOID, "A", null);
        DynamicObject noStatus = change("X-4", null, "A", null);
        DynamicObject[] allowed = {change("X-5", PRE_APPROVAL, "A", null), change("X-6", APPROVED, "A", null),
            change("X-7", PRE_APPROVED, "A", null)};

        // The call reports failure, yet the three allowed bills are still cancelled, so refusal is
        // decided per bill.
        OperationResult result = Driver.invoke(ENTITY, "changecancel", null, reviewed.getPkValue(), effective.getPkValue(),
            voided.getPkValue(), noStatus.getPkValue(), allowed[0].getPkValue(), allowed[1].getPkValue(), allowed[2].getPkValue());

        assertFalse(result.isSuccess());
        String rule = "须满足条件（变更单状态=拟定中，或已预审，或已审批但未生效，或预审中但下游无预审中的预审任务）才允许作废。";
        // One line per refused bill, in the order given, with its quoted number before the rule;
        // the bill with no status gets the separate empty-status line without a number.
        assertEquals("“X-1”" + rule + "\n“X-2”" + rule + "\n“X-3”" + rule + "\n变更单状态不允许为空。", result.getMessage());
        for (DynamicObject bill : allowed) {
            assertEquals("B", cancelStatus(bill));
        }
        assertEquals("A", cancelStatus(reviewed));
    }

    @Test
    public void deleteResetsTheSourceContractToUnchanged() {
        DynamicObject contract = Driver.put("mscon_contract", "billno", "HT-001", "changestatus", "B");
        DynamicObject bill = change("HT-001_1", DRAFTING, "A", contract);

        assertTrue(Driver.invoke(ENTITY, "delete", null, bill.getPkValue()).isSuccess());

        assertNull(Driver.load(ENTITY, bill.getPkValue()));
        // The contract had only this change bill, so deleting it returns changestatus to "A".
        assertEquals("A", Driver.load("mscon_contract", contract.getPkValue()).getString("changestatus"));
    }
}
