/*
 * Exercises the review-settings form and its list through the in-process Driver host. Each test
 * starts from an emptied store with two departments and two users, and user 1 (zhang, in sales) is
 * logged in. Tests then open the form, drive field changes, pickers and saves, and read the
 * results back from the view model or the store. Only the list test expects a cancelled open. The
 * form tests use Driver.show directly, so the form itself needs no licence to open.
 */
package kd.conc.cons.formplugin.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Driver;
import kd.bos.host.FormView;

/** The review settings form (ReviewSettingsPlugin) and list (ReviewSettingsListPlugin). */
public class ReviewSettingsFormTest {
    /**
     * The form id used for every show, list and load in this class. The tests treat its spelling
     * as the real entity number.
     */
    private static final String ENTITY = "mscon_rerviewsettings";
    private DynamicObject sales;
    private DynamicObject legal;
    private DynamicObject zhang;
    private DynamicObject li;

    @Before
    public void setUp() {
        // Driver keeps its records between static calls, so it is emptied first. Otherwise types
        // and users from earlier tests would leak into the exact picker sets asserted below.
        Driver.reset();
        sales = Driver.put("bos_org", "number", "D1", "name", "销售部");
        legal = Driver.put("bos_org", "number", "D2", "name", "法务部");
        zhang = user(1L, "张三", sales);
        li = user(2L, "李四", legal);
        // Logs in user id 1 (zhang), whose department is sales. The default and filter tests
        // depend on this choice.
        Driver.login(1L, 0L);
    }

    /**
     * Gives each user an explicit id so Driver.login can refer to it. The department is stored by
     * primary key under "dept", which is how later department lookups find sales or legal.
     */
    private static DynamicObject user(long id, String name, DynamicObject dept) {
        return Driver.put("bos_user", "id", id, "number", "u" + id, "name", name, "dept", dept.getPkValue());
    }

    /**
     * Compares picker results by primary key as a set, so row order and duplicates do not matter.
     * An empty list gives an empty set.
     */
    private static Set<Object> ids(List<DynamicObject> records) {
        Set<Object> ids = new HashSet<>();
        records.forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    public void theListRefusesToOpenWithoutALicence() {
        // Driver.list is the plain open, with no licence step, so the list's open is cancelled.
        assertTrue(Driver.list(ENTITY).isCancelled());
    }

    @Test
    public void promoterAndDeptDefaultToTheCurrentUser() {
        FormView view = Driver.show(ENTITY);
        // With no explicit value, promoter comes from the logged-in user and dept from that user's
        // department.
        assertEquals(zhang.getPkValue(), ((DynamicObject) view.getModel().getValue("promoter")).getPkValue());
        assertEquals(sales.getPkValue(), ((DynamicObject) view.getModel().getValue("dept")).getPkValue());
    }

    @Test
    public void theTypeReviewerAndDeptPickersAreFiltered() {
        DynamicObject buy = Driver.put("mscon_type", "number", "T1", "name", "采购");
        DynamicObject sell = Driver.put("mscon_type", "number", "T2", "name", "销售");
        DynamicObject wang = user(3L, "王五", sales);
        FormView view = Driver.show(ENTITY);
        // Row 0 of each entry gets a value so the pickers have something to exclude.
        view.getModel().createNewEntryRow("applytypeentry");
        Driver.setValue(view, "entrycontype", buy.getPkValue(), 0);
        view.getModel().createNewEntryRow("reviewerentry");
        Driver.setValue(view, "reviewer", li.getPkValue(), 0);
        // Type T1 is already chosen, so only T2 (sell) is offered.
        assertEquals(ids(List.of(sell)), ids(Driver.f7(view, "entrycontype", 0)));
        // The reviewer picker drops li, who is already a reviewer, and the current user zhang,
        // which leaves only wang.
        assertEquals(ids(List.of(wang)), ids(Driver.f7(view, "reviewer", 0)));
        // Row -1 addresses the header field. The header dept picker offers only sales, the
        // promoter's department, although legal is also stored.
        assertEquals(ids(List.of(sales)), ids(Driver.f7(view, "dept", -1)));
        // The row's dept picker offers only legal, the department of that row's reviewer li.
        assertEquals(ids(List.of(legal)), ids(Driver.f7(view, "entrydept", 0)));
    }

    @Test
    public void followUpChanges() {
        FormView view = Driver.show(ENTITY);
        view.getModel().createNewEntryRow("reviewerentry");
        Driver.setValue(view, "reviewer", li.getPkValue(), 0);
        // Choosing a reviewer fills that row's entrydept from the user's dept.
        assertEquals(legal.getPkValue(), ((DynamicObject) view.getModel().getValue("entrydept", 0)).getPkValue());
        Driver.setValue(view, "promoter", li.getPkValue());
        // Changing the promoter refills the header dept from the new promoter's department.
        assertEquals(legal.getPkValue(), ((DynamicObject) view.getModel().getValue("dept")).getPkValue());
        Driver.setValue(view, "isapplysubdept", true);
        Driver.setValue(view, "dept", null);
        // Clearing dept also resets isapplysubdept to false, because the sub-department flag has
        // no department left to apply to.
        assertFalse((Boolean) view.getModel().getValue("isapplysubdept"));
        view.getModel().batchCreateNewEntryRow("applytypeentry", 2);
        Driver.setValue(view, "suitalltype", true);
        // Ticking suitalltype collapses the two type rows into a single row with no type chosen.
        assertEquals(1, view.getModel().getEntryRowCount("applytypeentry"));
        assertNull(view.getModel().getValue("entrycontype", 0));
    }

    @Test
    public void saveWritesParticipantsAndTypesFromTheRowsNames() {
        DynamicObject buy = Driver.put("mscon_type", "number", "T1", "name", "采购");
        DynamicObject sell = Driver.put("mscon_type", "number", "T2", "name", "销售");
        DynamicObject wang = user(3L, "王五", sales);
        FormView view = Driver.show(ENTITY);
        view.getModel().batchCreateNewEntryRow("applytypeentry", 2);
        Driver.setValue(view, "entrycontype", buy.getPkValue(), 0);
        Driver.setValue(view, "entrycontype", sell.getPkValue(), 1);
        view.getModel().batchCreateNewEntryRow("reviewerentry", 2);
        Driver.setValue(view, "reviewer", li.getPkValue(), 0);
        Driver.setValue(view, "reviewer", wang.getPkValue(), 1);
        // The save must succeed before reloading, because the summaries are written on save.
        assertTrue(Driver.operate(view, "save").isSuccess());
        DynamicObject saved = Driver.load(ENTITY, view.getModel().getDataEntity().getPkValue());
        // Names are joined in row order with the "、" separator: li's row 0, then wang's row 1.
        assertEquals("李四、王五", saved.getString("participants"));
        assertEquals("采购、销售", saved.getString("suitconttype"));
    }

    @Test
    public void summariesStopWithAnEllipsisBeforeTheirCap() {
        // A 498-character name plus the separator is 499 characters. The expected tail "长、..."
        // shows that the next name (2 characters) is dropped and an ellipsis is appended in its
        // place.
        DynamicObject longType = Driver.put("mscon_type", "number", "T1", "name", "长".repeat(498));
        DynamicObject sell = Driver.put("mscon_type", "number", "T2", "name", "销售");
        FormView view = Driver.show(ENTITY);
        view.getModel().batchCreateNewEntryRow("applytypeentry", 2);
        Driver.setValue(view, "entrycontype", longType.getPkValue(), 0);
        Driver.setValue(view, "entrycontype", sell.getPkValue(), 1);
        Driver.operate(view, "save");
        // The save result is not checked here; the summary is read straight from the view model
        // after the save.
        assertTrue(((String) view.getModel().getValue("suitconttype")).endsWith("长、..."));
    }
}
