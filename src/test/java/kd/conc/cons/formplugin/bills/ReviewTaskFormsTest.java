/*
 * Drives the review-task bill and its related forms: the list, the mini form, the start form, the
 * office layout and the opinion dialog. setUp stores a department, three users and a contract in
 * PRE_APPROVAL status, then logs in the initiator. The reviewer and the other user share that
 * department. task() stores a task on that contract with one reviewer row in the given statuses.
 * Tests switch the logged-in user to check role-dependent toolbars, pickers and authority. They
 * run operations, then reload the task or contract from the store to see what was persisted.
 */
package kd.conc.cons.formplugin.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.host.Driver;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.cons.formplugin.ReviewTaskOfficePluginTest;

public class ReviewTaskFormsTest {
    private static final String TASK = "mscon_reviewtask";
    /**
     * The plugin class name passed to Driver.showWithout, so the mini form is opened without that
     * plugin attached.
     */
    private static final String EDIT = "kd.conc.cons.formplugin.bills.ReviewTaskEdit";
    private DynamicObject initiator;
    private DynamicObject reviewer;
    private DynamicObject other;
    private DynamicObject contract;

    @Before
    public void setUp() {
        Driver.reset();
        DynamicObject dept = Driver.put("bos_org", "number", "D1", "name", "法务部");
        initiator = Driver.put("bos_user", "number", "U0", "name", "王五");
        reviewer = Driver.put("bos_user", "number", "U1", "name", "张三", "dept", dept);
        other = Driver.put("bos_user", "number", "U2", "name", "李四", "dept", dept);
        // The status is stored as a Long of the enum id, the same form the forms compare against.
        contract = Driver.put("mscon_contract", "billno", "HT-001", "contstatus", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
        login(initiator);
    }

    private static void login(DynamicObject user) {
        // The cast assumes Driver.put gives users Long primary keys.
        Driver.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Every call stores a new task with the same billno "HT-001_YS_1" and version 1. Tests that
     * call it twice therefore get two tasks for one contract, told apart only by the order they
     * were stored. Driver.record builds the unsaved record, and the reviewer row is added before
     * Driver.put saves it.
     */
    private DynamicObject task(String status, String reviewerStatus) {
        DynamicObject task = Driver.record(TASK, "billno", "HT-001_YS_1", "connumber", "HT-001", "initiator", initiator,
            "reviewsourceentity", "mscon_contract", "reviewsourceid", contract.getPkValue(), "reviewstatus", status,
            "reviewversion", 1);
        DynamicObject row = task.getDynamicObjectCollection("reviewerentry").addNew();
        row.set("reviewer", reviewer);
        row.set("entryreviewstatus", reviewerStatus);
        return Driver.put(task);
    }

    /**
     * Opens an existing task in EDIT status through showBehindLicence. The Driver.edit call in the
     * licence test is cancelled instead.
     */
    private static FormView edit(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(TASK);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return Driver.showBehindLicence(parameter);
    }

    @Test
    public void reviewTaskListAndBillRefuseToOpenWithoutLicence() {
        FormView list = Driver.list("mscon_reviewtask_layout");
        assertTrue(list.isCancelled());
        // The cancel message must name the form id, TASK.
        FormView bill = Driver.edit(TASK, task("A", "A").getPkValue());
        assertTrue(bill.isCancelled());
        assertTrue(bill.getMessages().get(0).contains(TASK));
    }

    @Test
    public void listOpensClickedOrFirstSelectedTaskInTheReviewPage() {
        DynamicObject first = task("A", "A");
        DynamicObject second = task("A", "A");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mscon_reviewtask_layout");
        FormView list = Driver.showBehindLicence(parameter);

        // Arguments after the field name are the clicked row's key, then the selected rows. The
        // clicked task (second) wins over the selection.
        Driver.hyperlink(list, "billno", second.getPkValue(), first.getPkValue());
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("mscon_reviewtask_dynamic", shown.getFormId());
        assertEquals(second.getPkValue(), shown.getCustomParam("reviewtaskid"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());

        // With the displaymode parameter set to "B", the review page opens in a main-window tab
        // instead of a modal dialog.
        Driver.put("mscon_paramsettings", "number", "displaymode", "value", "B");
        // A null clicked key falls back to the first selected task.
        Driver.hyperlink(list, "billno", null, first.getPkValue());
        assertEquals(first.getPkValue(), list.getShownForms().get(1).getCustomParam("reviewtaskid"));
        assertEquals(ShowType.MainNewTabPage, list.getShownForms().get(1).getOpenStyle().getShowType());

        // Key 42 matches no task, so the click only shows a message and opens nothing; the
        // shown-form count stays at 2.
        Driver.hyperlink(list, "billno", 42L);
        assertEquals("预审任务已被删除，请刷新页面。", list.getMessages().get(0));
        assertEquals(2, list.getShownForms().size());
    }

    @Test
    public void miniFormOpensTheLatestTaskOfTheSourceOrRefuses() {
        // A "B" task is stored before the "A" one, so "latest" here is the one stored last.
        task("B", "B");
        DynamicObject latest = task("A", "A");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mscon_reviewtask_mini");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("reviewsourceentity", "mscon_contract");
        parameter.setCustomParam("reviewsourceid", String.valueOf(contract.getPkValue()));
        // The mini form resolves its record from the reviewsourceentity and reviewsourceid custom
        // params rather than from a primary key.
        FormView view = Driver.showWithout(parameter, EDIT);
        assertEquals(latest.getPkValue(), view.getModel().getDataEntity().getPkValue());

        // No task exists for source id 7, so the open is cancelled with a message.
        parameter.setCustomParam("reviewsourceid", "7");
        FormView none = Driver.showWithout(parameter, EDIT);
        assertTrue(none.isCancelled());
        assertEquals("未发起预审。", none.getMessages().get(0));
    }

    @Test
    public void theLayoutsCarryTheBillsPlugin() {
        DynamicObject latest = task("A", "A");
        login(other);
        // The other user is neither initiator nor reviewer. A refused save on the office layout
        // shows the bill plugin's authority check also runs on that layout.
        FormView office = ReviewTaskOfficePluginTest.edit(latest.getPkValue(), null);
        assertFalse(Driver.operate(office, "save").isSuccess());
        assertEquals("您没有该预审任务的此项操作权限。", office.getMessages().get(0));

        login(initiator);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mscon_reviewtask_mini");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCustomParam("reviewsourceentity", "mscon_contract");
        parameter.setCustomParam("reviewsourceid", String.valueOf(contract.getPkValue()));
        // Runs the mini plugin's pre-open step on the parameter first, so that whatever it sets
        // there is in place before the licensed show.
        new ReviewTaskMiniEdit().preOpenForm(new PreOpenFormEventArgs(parameter, parameter));
        FormView mini = Driver.showBehindLicence(parameter);
        assertEquals(latest.getPkValue(), mini.getModel().getDataEntity().getPkValue());
        // For the initiator on an "A" task, delete is shown and pass is hidden, as on the main
        // bill.
        assertTrue(mini.isVisible("bar_del"));
        assertFalse(mini.isVisible("bar_pass"));
    }

    /**
     * Opens a new task form the way an opener does, passing everything as custom params with no
     * primary key.
     */
    private FormView newTask(Map<String, Object> params, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return Driver.showBehindLicence(parameter);
    }

    /**
     * Stores review settings whose one reviewer row holds the reviewer and that user's department.
     * It returns the opener params as strings, including those settings' key. The Map.of result is
     * immutable, so it is copied into a mutable HashMap.
     */
    private Map<String, Object> opener() {
        DynamicObject settings = Driver.record("mscon_rerviewsettings", "number", "S1", "name", "默认");
        DynamicObject row = settings.getDynamicObjectCollection("reviewerentry").addNew();
        row.set("reviewer", reviewer);
        row.set("entrydept", reviewer.get("dept"));
        Driver.put(settings);
        return new java.util.HashMap<>(Map.of("revieworgid", "100", "reviewsourceentity", "mscon_contract",
            "reviewsourceid", String.valueOf(contract.getPkValue()), "contractno", "HT-001", "contractname", "采购合同",
            "partaname", "甲方", "modiflevel", "2", "reviewsettings", String.valueOf(settings.getPkValue())));
    }

    @Test
    public void newTaskIsFilledFromTheOpener() {
        // One existing task for HT-001 makes the new task version 2. Its bill number therefore
        // becomes "HT-001_YS_2".
        task("B", "B");
        FormView view = newTask(opener(), TASK);
        DynamicObject bill = view.getModel().getDataEntity();
        // The string "100" passed as revieworgid ends up as org_id 100.
        assertEquals(100L, bill.getLong("org_id"));
        assertEquals("采购合同", bill.getString("conname"));
        assertEquals("甲方", bill.getString("partaname"));
        assertEquals(2, bill.getInt("reviewversion"));
        assertEquals("HT-001_YS_2", bill.getString("billno"));
        DynamicObject row = bill.getDynamicObjectCollection("reviewerentry").get(0);
        // The reviewer rows are copied from the settings named in the params, each starting in
        // status "A". The participants summary is built from them.
        assertEquals(reviewer.getPkValue(), row.get("reviewer_id"));
        assertEquals("A", row.getString("entryreviewstatus"));
        assertEquals("张三", bill.getString("participants"));
    }

    @Test
    public void aNewTaskHasTheCurrentUserAsInitiator() {
        FormView start = newTask(opener(), "mscon_reviewtask_start");
        // The start form's reviewer picker leaves out the initiator and the reviewer already in
        // row 0, so only the other user is offered.
        List<Object> offered = Driver.f7(start, "reviewer", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(other.getPkValue()), offered);
        Driver.operate(start, "savenew");
        Object pk = start.getModel().getDataEntity().getPkValue();
        // The stored initiator is the logged-in user at savenew, not a value passed by the opener.
        assertEquals(initiator.getPkValue(), Driver.load(TASK, pk).get("initiator_id"));
        FormView mine = edit(pk);
        assertTrue(mine.isVisible("bar_save") && mine.isVisible("bar_del"));
        login(other);
        // The other user's reviewcancel leaves the task status unchanged at "A".
        Driver.operate(edit(pk), "reviewcancel");
        assertEquals("A", Driver.load(TASK, pk).getString("reviewstatus"));

        login(initiator);
        BillShowParameter draft = new BillShowParameter();
        draft.setFormId("mscon_reviewtask_layout");
        // A draft layout opened without params. The callback and runOffice load the web office
        // control, which stays editable for the initiator.
        FormView office = Driver.showBehindLicence(draft);
        Driver.clientCallBack(office, "loadweboffice");
        Driver.runOffice(office, "webofficeap");
        assertFalse(((WebOffice) office.getControl("webofficeap")).isReadOnly());
    }

    @Test
    public void startFormReturnsUpdateStatusAfterSavenewAndCloses() {
        FormView view = newTask(opener(), "mscon_reviewtask_start");
        // The header is changed before savenew. The test then checks that closing afterwards asks
        // no confirmation.
        Driver.setValue(view, "conname", "采购合同（改）");
        Driver.operate(view, "savenew");
        // The start form hands "updatestatus" back to its opener as the string "true", then closes
        // itself.
        assertEquals("true", ((Map<?, ?>) view.getReturnData()).get("updatestatus"));
        assertTrue(view.isClosed());
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    public void savenewCopiesTheSourceMainContractAsMainAttachment() {
        // Puts real bytes in the temp file cache so the copy step has content to read.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsFullUrl("原合同.docx", new ByteArrayInputStream("正文".getBytes()), 60);
        DynamicObject file = Driver.put("bd_attachment", "name", "原合同.docx", "type", "docx", "url", url, "size", 6);
        DynamicObject source = Driver.load("mscon_contract", contract.getPkValue());
        DynamicObject att = source.getDynamicObjectCollection("attentry").addNew();
        att.set("ismain", true);
        att.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file);
        // Marks that file as the source contract's main attachment and stores it.
        Driver.put(source);

        FormView view = newTask(opener(), TASK);
        Driver.operate(view, "savenew");
        DynamicObject stored = Driver.load(TASK, view.getModel().getDataEntity().getPkValue());
        DynamicObject row = stored.getDynamicObjectCollection("attentry").get(0);
        assertTrue(row.getBoolean("ismaincon"));
        assertEquals("A", row.getString("attachmenttype"));
        DynamicObject copy = row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
        // The copy is a new attachment named after the contract name with the source file's
        // extension. The original attachment keeps its own name.
        assertEquals("采购合同.docx", copy.getString("name"));
        assertEquals("原合同.docx", Driver.load("bd_attachment", file.getPkValue()).getString("name"));
    }

    @Test
    public void toolbarAndFieldsFollowStatusAndRole() {
        // The same "A" task is opened by the initiator and then by the reviewer to compare
        // toolbars.
        Object pk = task("A", "A").getPkValue();
        FormView mine = edit(pk);
        assertTrue(mine.isVisible("bar_del"));
        assertFalse(mine.isVisible("bar_pass"));
        assertFalse(mine.isVisible("bar_createreport"));

        login(reviewer);
        FormView theirs = edit(pk);
        assertTrue(theirs.isVisible("bar_pass"));
        assertFalse(theirs.isVisible("bar_del"));
        assertTrue(theirs.isVisible("bar_save"));

        login(initiator);
        // An initiator on a "B" task gets the report and finalize buttons but not pass.
        FormView passed = edit(task("B", "B").getPkValue());
        assertTrue(passed.isVisible("bar_createreport"));
        assertTrue(passed.isVisible("bar_finalize"));
        assertFalse(passed.isVisible("bar_pass"));
    }

    @Test
    public void reviewerPickerExcludesInitiatorAndChosenReviewers() {
        FormView view = edit(task("A", "A").getPkValue());
        // The picker leaves out both the initiator and the reviewer already in a row, so only the
        // other user is offered.
        List<Object> offered = Driver.f7(view, "reviewer", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(other.getPkValue()), offered);
    }

    @Test
    public void rowChangesFillTheirFieldsAndParticipants() {
        FormView view = edit(task("B", "B").getPkValue());
        int row = view.getModel().createNewEntryRow("reviewerentry");
        // Adding a reviewer to a "B" task fills the row's department and sets the task status back
        // to "A". The participants become both names in row order.
        Driver.setValue(view, "reviewer", other.getPkValue(), row);
        assertEquals(other.get("dept_id"), view.getModel().getEntryRowEntity("reviewerentry", row).get("dept_id"));
        assertEquals("A", view.getModel().getValue("reviewstatus"));
        assertEquals("张三、李四", view.getModel().getValue("participants"));

        DynamicObject file = Driver.put("bd_attachment", "name", "附件.pdf", "creator", reviewer);
        int att = view.getModel().createNewEntryRow("attentry");
        // The attachment's name and its creator are copied into the row's attachmentname and
        // uploader.
        Driver.setValue(view, "attachment", new Object[] {file.getPkValue()}, att);
        assertEquals("附件.pdf", view.getModel().getValue("attachmentname", att));
        assertEquals(reviewer.getPkValue(), ((DynamicObject) view.getModel().getValue("uploader", att)).getPkValue());

        int opinion = view.getModel().createNewEntryRow("opinionentry");
        // Choosing a holder fills holderdept from that user's department.
        Driver.setValue(view, "holder", reviewer.getPkValue(), opinion);
        assertEquals(reviewer.get("dept_id"), ((DynamicObject) view.getModel().getValue("holderdept", opinion)).getPkValue());
    }

    @Test
    public void everyOperationPassesTheAuthorityCheck() {
        login(reviewer);
        FormView view = edit(task("A", "A").getPkValue());
        // The reviewer may not finish the review, so a message is shown.
        Driver.operate(view, "reviewfinish");
        assertEquals("您没有该预审任务的此项操作权限。", view.getMessages().get(0));
        // The authority check runs before the operation itself: reviewfinish never appears among
        // the operations run.
        assertTrue(Driver.operationsRun().stream().noneMatch(r -> "reviewfinish".equals(r.key)));
    }

    @Test
    public void passOpensTheOpinionDialogAndOnlyItsAnswerIsSaved() {
        Object pk = task("A", "A").getPkValue();
        login(reviewer);
        FormView view = edit(pk);
        Driver.operate(view, "pass");
        // Closing the dialog without confirming must leave the stored reviewer status at "A".
        Driver.close(view.getChildren().get(0));
        assertEquals("A", Driver.load(TASK, pk).getDynamicObjectCollection("reviewerentry").get(0).getString("entryreviewstatus"));

        Driver.operate(view, "pass");
        // The closed first dialog stays in the children list, so the newest dialog is taken from
        // the end.
        FormView dialog = view.getChildren().get(view.getChildren().size() - 1);
        // A pass dialog starts with default opinion text and hides the reject button.
        assertEquals("同意。", dialog.getModel().getValue("description"));
        assertFalse(dialog.isVisible("btn_reject"));
        Driver.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        DynamicObject row = Driver.load(TASK, pk).getDynamicObjectCollection("reviewerentry").get(0);
        // Confirming writes both the row status "B" and the opinion text to the store.
        assertEquals("B", row.getString("entryreviewstatus"));
        assertEquals("同意。", row.getString("reviewopinion"));

        FormView again = edit(pk);
        // Once the task is no longer in the status that allows review, reject shows a message and
        // opens no dialog.
        Driver.operate(again, "reject");
        assertTrue(again.getChildren().isEmpty());
        assertEquals("预审状态为“预审中”，才允许操作。", again.getMessages().get(0));
    }

    @Test
    public void opinionIsRefusedToARemovedReviewerOrWithoutText() {
        DynamicObject task = task("A", "A");
        // The other user is not a reviewer of this task. The dialog refuses the opinion with a
        // message naming the initiator and stays open.
        login(other);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_reviewtask_opinion");
        parameter.setCustomParam("type", "reject");
        parameter.setCustomParam("reviewTaskId", task.getPkValue());
        FormView dialog = Driver.show(parameter);
        assertEquals("不同意。", dialog.getModel().getValue("description"));
        Driver.click(dialog, "btn_reject");
        assertTrue(dialog.getMessages().get(0).contains("王五"));
        assertFalse(dialog.isClosed());

        login(reviewer);
        FormView blank = Driver.show(parameter);
        // Empty opinion text is refused before anything else is checked.
        Driver.setValue(blank, "description", "");
        Driver.click(blank, "btn_reject");
        assertEquals("请录入意见。", blank.getMessages().get(0));
        // Key 9 matches no task, so the dialog reports the task as deleted.
        parameter.setCustomParam("reviewTaskId", 9L);
        FormView deleted = Driver.show(parameter);
        Driver.click(deleted, "btn_reject");
        assertEquals("预审任务已被删除，无法操作。", deleted.getMessages().get(0));
    }

    @Test
    public void finalizeWritesTheMainContractBackOrRollsBackWithItsMessage() {
        contract.set("contstatus", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
        Object pk = task("B", "B").getPkValue();
        FormView view = edit(pk);
        // With no main-contract attachment the finalize fails. The last message explains why, and
        // the stored status stays "B".
        Driver.operate(view, "bizfinalize");
        assertEquals("预审任务没有合同正文或原单据，无法定稿。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals("B", Driver.load(TASK, pk).getString("reviewstatus"));

        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsFullUrl("合同.docx", new ByteArrayInputStream("定稿".getBytes()), 60);
        DynamicObject file = Driver.put("bd_attachment", "name", "合同.docx", "url", url);
        DynamicObject task = Driver.load(TASK, pk);
        DynamicObject att = task.getDynamicObjectCollection("attentry").addNew();
        // Adds a main-contract attachment to the stored task so the second finalize has a file to
        // write back.
        att.set("ismaincon", true);
        att.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file);
        Driver.put(task);
        FormView again = edit(pk);
        Driver.operate(again, "bizfinalize");
        DynamicObjectCollection sourceRows = Driver.load("mscon_contract", contract.getPkValue()).getDynamicObjectCollection("attentry");
        // The file is written into the first attachment row of the source contract.
        DynamicObject finalFile = sourceRows.get(0).getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
        assertEquals("合同.docx", finalFile.getString("name"));
        assertEquals("B", finalFile.getString("status"));
        // A successful finalize moves the file's status to "B" and the task status to "E".
        assertEquals("E", Driver.load(TASK, pk).getString("reviewstatus"));
    }

    @Test
    public void rowDeleteGuardsKeepReviewedReviewersOthersOpinionsAndMainFiles() {
        // The reviewer row is already in status "B", so deleting it is refused. The message gives
        // the 1-based row number, and the row count stays 1.
        Object pk = task("A", "B").getPkValue();
        FormView view = edit(pk);
        view.getModel().deleteEntryRow("reviewerentry", 0);
        assertEquals("预审人员第1行，人员已预审完成，不允许删除。", view.getMessages().get(0));
        assertEquals(1, view.getModel().getEntryRowCount("reviewerentry"));

        int opinion = view.getModel().createNewEntryRow("opinionentry");
        Driver.setValue(view, "holder", reviewer.getPkValue(), opinion);
        // The opinion's holder is the reviewer but the initiator is logged in, so the delete is
        // refused with the second message.
        view.getModel().deleteEntryRow("opinionentry", opinion);
        assertEquals("只允许删除当前用户创建的预审意见。", view.getMessages().get(1));

        int att = view.getModel().createNewEntryRow("attentry");
        Driver.setValue(view, "ismaincon", true, att);
        // Deleting a main-contract attachment row is ignored, so the one new row remains.
        view.getModel().deleteEntryRow("attentry", att);
        assertEquals(1, view.getModel().getEntryRowCount("attentry"));
    }

    @Test
    public void closingDoesNotAskAboutFieldsSetInCode() {
        FormView view = edit(task("A", "A").getPkValue());
        int row = view.getModel().createNewEntryRow("reviewerentry");
        // A value set between beginInit and endInit does not count as a user change.
        view.getModel().beginInit();
        view.getModel().setValue("reviewer", other.getPkValue(), row);
        view.getModel().endInit();
        Driver.setValue(view, "entryreviewstatus", "B", row);
        Driver.setValue(view, "participants", "张三、李四");
        // The reviewer status and participants set here are fields the form fills itself, so
        // closing asks nothing and the view closes.
        view.close();
        assertTrue(view.isClosed());

        FormView changed = edit(task("A", "A").getPkValue());
        // Changing a real header field makes close stop for confirmation: the view stays open and
        // has no return data.
        Driver.setValue(changed, "conname", "改名");
        changed.close();
        assertFalse(changed.isClosed());
        assertNull(changed.getReturnData());
    }
}
