/*
 * Runs the save operation of mscon_rerviewsettings bills through Driver and checks which settings
 * it accepts and the message it gives when it refuses one. Each test starts from a reset Driver
 * seeded with two users, one org and two contract types, then builds a bill with settings and
 * passes it to save. A setting that a later bill must clash with is put into the store with
 * Driver.put, so only the bill under test goes through the save checks.
 */
package kd.conc.cons.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Driver;

public class ReviewSettingsSaveTest {
    private static final String ENTITY = "mscon_rerviewsettings";
    private DynamicObject promoter;
    private DynamicObject reviewer;
    private DynamicObject dept;
    private DynamicObject purchase;
    private DynamicObject sale;

    @Before
    public void setUp() {
        // Runs before every test, so settings stored by an earlier test cannot clash with the ones
        // built here.
        Driver.reset();
        promoter = Driver.put("bos_user", "number", "U1", "name", "张三");
        reviewer = Driver.put("bos_user", "number", "U2", "name", "李四");
        dept = Driver.put("bos_org", "number", "D1", "name", "采购部");
        purchase = Driver.put("mscon_type", "number", "T01", "name", "采购合同");
        sale = Driver.put("mscon_type", "number", "T02", "name", "销售合同");
    }

    /**
     * Every bill gets dept D1 and exactly one reviewer row holding U2. The promoter may be null.
     * Each given type becomes one applytypeentry row, so passing no types leaves that entry empty.
     */
    private DynamicObject settings(String number, DynamicObject promoter, boolean all, DynamicObject... types) {
        DynamicObject bill = Driver.record(ENTITY, "number", number, "promoter", promoter, "dept", dept, "suitalltype", all);
        for (DynamicObject type : types) {
            bill.getDynamicObjectCollection("applytypeentry").addNew().set("entrycontype", type);
        }
        bill.getDynamicObjectCollection("reviewerentry").addNew().set("reviewer", reviewer);
        return bill;
    }

    private OperationResult save(DynamicObject bill) {
        return Driver.invoke(ENTITY, "save", null, bill);
    }

    @Test
    public void typesAreRequiredUnlessTheSettingSuitsAllTypes() {
        // With no types and suitalltype false, the save refuses the bill; the same empty entry
        // passes once suitalltype is true.
        OperationResult result = save(settings("S1", promoter, false));
        assertFalse(result.isSuccess());
        assertEquals("请填写“适用合同类型分录”。", result.getMessage());

        assertTrue(save(settings("S2", promoter, true)).isSuccess());
    }

    @Test
    public void aReviewerMayNotBeThePromoter() {
        DynamicObject bill = settings("S1", promoter, false, purchase);
        // A second reviewer row holding the promoter is the only thing wrong with this bill.
        bill.getDynamicObjectCollection("reviewerentry").addNew().set("reviewer", promoter);

        OperationResult result = save(bill);

        assertFalse(result.isSuccess());
        assertEquals("发起人、参与人不允许重复。", result.getMessage());
    }

    @Test
    public void twoSettingsMayNotShareAContractTypeForTheSamePromoterAndDept() {
        Driver.put(settings("S1", promoter, false, purchase));

        // S2 shares only purchase with S1, so the message names that type and S1.
        OperationResult result = save(settings("S2", promoter, false, sale, purchase));

        assertFalse(result.isSuccess());
        assertEquals("发起人员“张三”、发起部门“采购部”和适用合同类型“采购合同”，与预审设置“S1”重复，请修改后重试。", result.getMessage());
        // S3 passes, so the refused S2, which also held sale, does not count against it.
        assertTrue(save(settings("S3", promoter, false, sale)).isSuccess());
        // This bill has the same dept and type as S1 but promoter U3, and that difference is
        // enough to avoid a clash.
        assertTrue(save(settings("S4", Driver.put("bos_user", "number", "U3"), false, purchase)).isSuccess());
    }

    @Test
    public void anAllTypesSettingClashesWithAnotherAllTypesSettingOfTheDept() {
        // Both settings have no promoter, so only the dept and the all-types flag are compared, as
        // the message shows.
        DynamicObject first = Driver.put(settings("S1", null, true));

        OperationResult result = save(settings("S2", null, true));

        assertFalse(result.isSuccess());
        assertEquals("发起部门“采购部”和适用全部合同类型，与预审设置“S1”重复，请修改后重试。", result.getMessage());
        // saving the stored setting again does not clash with itself
        assertTrue(save(Driver.load(ENTITY, first.getPkValue())).isSuccess());
        // Loading by the same pk still gives number S1 after the re-save.
        assertEquals(Arrays.asList("S1"), Arrays.asList(Driver.load(ENTITY, first.getPkValue()).getString("number")));
    }
}
