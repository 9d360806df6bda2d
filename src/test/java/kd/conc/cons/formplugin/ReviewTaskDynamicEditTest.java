package kd.conc.cons.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.conc.conbs.common.enums.ContractStatus;

public class ReviewTaskDynamicEditTest {
    private static final String TASK = "mscon_reviewtask";
    private DynamicObject initiator;
    private DynamicObject reviewer1;
    private DynamicObject reviewer2;
    private DynamicObject contract;

    @Before
    public void setUp() {
        Driver.reset();
        DynamicObject dept = Driver.put("bos_org", "number", "D1", "name", "法务部");
        initiator = Driver.put("bos_user", "number", "U0", "name", "王五");
        reviewer1 = Driver.put("bos_user", "number", "U1", "name", "张三", "dept", dept);
        reviewer2 = Driver.put("bos_user", "number", "U2", "name", "李四", "dept", dept);
        Driver.login((Long) initiator.getPkValue(), 0L);
        contract = Driver.put("mscon_contract", "billno", "HT-001", "contstatus", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
    }

    private DynamicObject task(String reviewStatus, Object[]... reviewers) {
        DynamicObject task = Driver.record(TASK, "billno", "YS-001", "connumber", "HT-001", "conname", "采购合同",
            "initiator", initiator, "reviewsourceentity", "mscon_contract", "reviewsourceid", contract.getPkValue(),
            "reviewstatus", reviewStatus);
        for (Object[] reviewer : reviewers) {
            DynamicObject row = task.getDynamicObjectCollection("reviewerentry").addNew();
            row.set("reviewer", reviewer[0]);
            row.set("entryreviewstatus", reviewer[1]);
        }
        return Driver.put(task);
    }

    private static FormView open(Object taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_reviewtask_dynamic");
        parameter.setCustomParam("reviewtaskid", taskId);
        return Driver.show(parameter);
    }

    @Test
    public void opensTheStoredTaskOrTellsItIsGone() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        FormView view = open(task.getPkValue());
        assertEquals(task.getPkValue(), view.getModel().getValue("id"));
        assertEquals("YS-001", view.getModel().getValue("billno"));
        assertEquals(1, view.getModel().getEntryRowCount("reviewerentry"));
        assertEquals("任务编号：YS-001", ((kd.bos.form.control.Label) view.getControl("lb_taskno")).getText());

        assertEquals("[预审任务已被删除。]", open("x").getMessages().toString());
    }

    @Test
    public void pollingMergesOtherUsersSavedChangesWithThisPagesUnsavedOnes() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "A"});
        FormView view = open(task.getPkValue());
        Driver.setValue(view, "reviewopinion", "本页未保存", 0);

        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        stored.getDynamicObjectCollection("reviewerentry").get(1).set("entryreviewstatus", "B");
        stored.set("participants", "他人修改");
        Driver.put(stored);
        Driver.progress(view, "refreshprocess");

        assertEquals("本页未保存", view.getModel().getValue("reviewopinion", 0));
        assertEquals("B", view.getModel().getValue("entryreviewstatus", 1));
        assertEquals("他人修改", view.getModel().getValue("participants"));
    }

    @Test
    public void buttonsAndRowsFollowStatusAndRole() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "B"});
        FormView mine = open(task.getPkValue());
        assertTrue(mine.isVisible("bar_reviewfinish"));
        assertTrue(mine.isVisible("deletereviewer_layout#0"));
        assertTrue(mine.isVisible("finish_cardlayout#1"));

        Driver.login((Long) reviewer1.getPkValue(), 0L);
        FormView theirs = open(task.getPkValue());
        assertFalse(theirs.isVisible("bar_reviewfinish"));
        assertTrue(theirs.isVisible("bar_pass"));
        assertFalse(theirs.isVisible("deletereviewer_layout#0"));

        DynamicObject finished = task("B", new Object[] {reviewer1, "B"});
        Driver.login((Long) initiator.getPkValue(), 0L);
        FormView done = open(finished.getPkValue());
        assertTrue(done.isVisible("lb_status_b"));
        assertFalse(done.isVisible("bar_pass"));
        assertTrue(done.isVisible("bar_finalize"));
    }

    @Test
    public void captionAndOpinionToggleBetweenAbstractAndDetail() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        task.getDynamicObjectCollection("reviewerentry").get(0).set("reviewopinion", "条款需修改");
        Driver.put(task);
        FormView view = open(task.getPkValue());
        Driver.click(view, "lb_caption_detail");
        assertFalse(view.isVisible("lb_caption_detail"));
        assertTrue(view.isVisible("lb_caption_abstract"));

        Driver.operate(view, "show_opinion_detail");
        assertTrue(view.isVisible("reviewopinion_detail#0"));
        Driver.operate(view, "show_opinion_abstract");
        assertFalse(view.isVisible("reviewopinion_detail#0"));
    }

    @Test
    public void theInitiatorAddsReviewersThroughTheFilteredPickerAndRemovesOneAfterTheConfirm() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        FormView view = open(task.getPkValue());
        Driver.operate(view, "newuserentry");
        assertTrue(view.getActions().contains("f7 reviewerf7"));
        List<DynamicObject> offered = Driver.f7(view, "reviewerf7", -1);
        assertEquals(Arrays.asList(reviewer2.getPkValue()), offered.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        Driver.setValue(view, "reviewerf7", new Object[] {reviewer2.getPkValue()});
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        assertEquals(2, stored.getDynamicObjectCollection("reviewerentry").size());
        assertEquals("法务部", stored.getDynamicObjectCollection("reviewerentry").get(1).getDynamicObject("dept").getString("name"));
        assertEquals("张三、李四", stored.getString("participants"));

        view.getModel().setEntryCurrentRowIndex("reviewerentry", 0);
        Driver.operate(view, "deleteuserentry");
        assertEquals("您确定要移除成员吗？", view.getConfirms().get(0).message);
        Driver.answer(view, "deleteuserentry", MessageBoxResult.Yes);
        stored = Driver.load(TASK, task.getPkValue());
        assertEquals(reviewer2.getPkValue(), stored.getDynamicObjectCollection("reviewerentry").get(0).getDynamicObject("reviewer").getPkValue());
        assertEquals("李四", stored.getString("participants"));
    }

    @Test
    public void decidedReviewersOthersOpinionsAndProtectedAttachmentsAreNotDeleted() {
        DynamicObject task = task("A", new Object[] {reviewer1, "B"});
        DynamicObject opinion = task.getDynamicObjectCollection("opinionentry").addNew();
        opinion.set("holder", reviewer1);
        opinion.set("opinion", "意见");
        DynamicObject main = task.getDynamicObjectCollection("attentry").addNew();
        main.set("ismaincon", true);
        main.set("attachmenttype", "A");
        Driver.put(task);
        FormView view = open(task.getPkValue());

        view.getModel().deleteEntryRow("reviewerentry", 0);
        view.getModel().deleteEntryRow("opinionentry", 0);
        view.getModel().deleteEntryRow("attentry", 0);

        assertEquals(1, view.getModel().getEntryRowCount("reviewerentry"));
        assertEquals(1, view.getModel().getEntryRowCount("opinionentry"));
        assertEquals(1, view.getModel().getEntryRowCount("attentry"));
        assertEquals(3, view.getMessages().size());
        assertEquals("“张三”已完成预审，不允许删除。", view.getMessages().get(0));
    }

    @Test
    public void changingReviewerOrHolderSetsTheirDepartment() {
        DynamicObject task = task("B", new Object[] {reviewer1, "B"});
        task.getDynamicObjectCollection("opinionentry").addNew();
        Driver.put(task);
        FormView view = open(task.getPkValue());
        Driver.setValue(view, "reviewer", reviewer2.getPkValue(), 0);
        assertEquals("A", view.getModel().getValue("entryreviewstatus", 0));
        assertEquals("A", view.getModel().getValue("reviewstatus"));
        assertEquals("法务部", ((DynamicObject) view.getModel().getValue("dept", 0)).getString("name"));
        Driver.setValue(view, "holder", reviewer2.getPkValue(), 0);
        assertEquals("法务部", ((DynamicObject) view.getModel().getValue("holderdept", 0)).getString("name"));
    }
}
