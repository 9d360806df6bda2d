/*
 * Drives the dynamic review-task page through the in-memory Driver host from opening to deletion.
 * setUp seeds a department, an initiator and two reviewers in that department, logs in as the
 * initiator and stores a source contract in pre-approval status. The task helper builds and stores
 * a review task for that contract, with one reviewer row per pair it is given. Tests switch users
 * with Driver.login to check behaviour that depends on role. operate runs an operation and then
 * the webofficeap editor before any assertion. runs lists the operations the host recorded, which
 * is how effects on the source contract are checked.
 */
package kd.conc.cons.formplugin;

import static kd.conc.cons.formplugin.ReviewTaskDynamicOfficePluginTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.conc.conbs.common.enums.ContractStatus;

public class ReviewTaskDynamicEditTest {
    private static final String TASK = "mscon_reviewtask";
    /**
     * Users and the source bill seeded in setUp. Both reviewers share dept, which the
     * department-copy and reviewer-picker tests rely on.
     */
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
        // The initiator is the logged-in user by default. Tests switch to a reviewer, and back
        // again, only where the role matters.
        Driver.login((Long) initiator.getPkValue(), 0L);
        // The contract starts in PRE_APPROVAL status, which finalize requires. One test moves it
        // to DRAFTING to see finalize refused.
        contract = Driver.put("mscon_contract", "billno", "HT-001", "contstatus", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
    }

    /**
     * Each reviewers argument is a pair: the reviewer user, then that row's entryreviewstatus.
     * Every task points at contract as its source and carries billno YS-001, so several tasks made
     * in one test share both the number and the source.
     */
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

    @Test
    public void opensTheStoredTaskOrTellsItIsGone() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        FormView view = open(task.getPkValue());
        assertEquals(task.getPkValue(), view.getModel().getValue("id"));
        assertEquals("YS-001", view.getModel().getValue("billno"));
        assertEquals(1, view.getModel().getEntryRowCount("reviewerentry"));
        assertEquals("任务编号：YS-001", ((kd.bos.form.control.Label) view.getControl("lb_taskno")).getText());

        // A key of the wrong type and a key of no stored task both produce only the deleted-task
        // message.
        assertEquals("[预审任务已被删除。]", open("x").getMessages().toString());
        assertEquals("[预审任务已被删除。]", open(-1L).getMessages().toString());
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

        // After the stored task is deleted, the next poll reports that the data can no longer be
        // refreshed.
        DeleteServiceHelper.delete(TASK, new QFilter("id", "=", task.getPkValue()).toArray());
        Driver.progress(view, "refreshprocess");
        assertEquals("预审任务已被删除，无法刷新数据。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    public void displayValuesDoNotMakeOtherUsersRowsThisPagesOwn() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "A"});
        task.set("expectreviewdate", new Date());
        Driver.put(task);
        // Two pages are open on one task. reviewer2 passes from the second page, and the
        // initiator's page picks that up by polling and opens the opinion detail. The stored row
        // then changes again before the initiator saves.
        FormView mine = open(task.getPkValue());

        Driver.login((Long) reviewer2.getPkValue(), 0L);
        FormView theirs = open(task.getPkValue());
        Driver.clickItem(theirs, "toolbarap", "bar_passopinion");
        FormView dialog = theirs.getChildren().get(0);
        // The opinion dialog returns a map with the text under data and pass under type. Wrapping
        // Map.of in a HashMap gives the receiver a mutable map.
        dialog.returnDataToParent(new HashMap<>(Map.of("data", "同意", "type", "pass")));
        Driver.close(dialog);
        Driver.runOffice(theirs, "webofficeap");

        Driver.login((Long) initiator.getPkValue(), 0L);
        Driver.progress(mine, "refreshprocess");
        assertEquals("B", mine.getModel().getValue("entryreviewstatus", 1));
        mine.getModel().setEntryCurrentRowIndex("reviewerentry", 1);
        operate(mine, "show_opinion_detail");
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        stored.getDynamicObjectCollection("reviewerentry").get(1).set("reviewopinion", "同意，已补充");
        Driver.put(stored);
        // The saved row must keep reviewer2's B status and the newer stored opinion. The values
        // the initiator's page only received by polling must not be written back as its own
        // changes.
        operate(mine, "save");
        DynamicObject row = Driver.load(TASK, task.getPkValue()).getDynamicObjectCollection("reviewerentry").get(1);
        assertEquals("B", row.getString("entryreviewstatus"));
        assertEquals("同意，已补充", row.getString("reviewopinion"));
    }

    @Test
    public void buttonsAndRowsFollowStatusAndRole() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "B"});
        FormView mine = open(task.getPkValue());
        // As initiator, finish and the per-row delete layouts are visible. Row 1, already at B,
        // also shows its finished layout, and the number after # is the row index.
        assertTrue(mine.isVisible("bar_reviewfinish"));
        assertTrue(mine.isVisible("deletereviewer_layout#0"));
        assertTrue(mine.isVisible("finish_cardlayout#1"));

        // A reviewer sees pass but neither finish nor the row delete.
        Driver.login((Long) reviewer1.getPkValue(), 0L);
        FormView theirs = open(task.getPkValue());
        assertFalse(theirs.isVisible("bar_reviewfinish"));
        assertTrue(theirs.isVisible("bar_pass"));
        assertFalse(theirs.isVisible("deletereviewer_layout#0"));

        // A task whose reviewstatus is B shows the B status label, hides pass and offers finalize.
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
        // Clicking the detail caption hides it and shows the abstract caption. The two opinion
        // operations then show and hide row 0's detail.
        Driver.click(view, "lb_caption_detail");
        assertFalse(view.isVisible("lb_caption_detail"));
        assertTrue(view.isVisible("lb_caption_abstract"));

        operate(view, "show_opinion_detail");
        assertTrue(view.isVisible("reviewopinion_detail#0"));
        operate(view, "show_opinion_abstract");
        assertFalse(view.isVisible("reviewopinion_detail#0"));
    }

    @Test
    public void theInitiatorAddsReviewersThroughTheFilteredPickerAndRemovesOneAfterTheConfirm() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        FormView view = open(task.getPkValue());
        // newuserentry opens the reviewerf7 picker. It offers only reviewer2: reviewer1 is already
        // on the task and the initiator is left out as well.
        operate(view, "newuserentry");
        assertTrue(view.getActions().contains("f7 reviewerf7"));
        List<DynamicObject> offered = Driver.f7(view, "reviewerf7", -1);
        assertEquals(Arrays.asList(reviewer2.getPkValue()), offered.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        // Choosing a user saves at once. The stored task gains the row with the user's department,
        // and participants lists the reviewers' names joined by 、.
        Driver.setValue(view, "reviewerf7", new Object[] {reviewer2.getPkValue()});
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        assertEquals(2, stored.getDynamicObjectCollection("reviewerentry").size());
        assertEquals("法务部", stored.getDynamicObjectCollection("reviewerentry").get(1).getDynamicObject("dept").getString("name"));
        assertEquals("张三、李四", stored.getString("participants"));

        // deleteuserentry on the current row only asks for confirmation. The Yes answer is what
        // removes the row and rewrites participants.
        view.getModel().setEntryCurrentRowIndex("reviewerentry", 0);
        operate(view, "deleteuserentry");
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

        // Direct model deletions are refused for three kinds of row: a reviewer row already at B,
        // an opinion row held by a user other than the logged-in initiator, and a main-contract
        // attachment row of type A. Each row stays and each refusal adds one message.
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
    public void anAttachmentRowTakesItsFileNamesAndUploader() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        task.getDynamicObjectCollection("attentry").addNew();
        Driver.put(task);
        FormView view = open(task.getPkValue());
        DynamicObject first = Driver.put("bd_attachment", "name", "附件一.pdf", "creator", reviewer1);
        DynamicObject second = Driver.put("bd_attachment", "name", "附件二.pdf", "creator", reviewer2);
        // Setting two files fills attachmentname with their names joined by a comma. uploader
        // takes the creator of the last file, here reviewer2.
        Driver.setValue(view, "attachment", new Object[] {first.getPkValue(), second.getPkValue()}, 0);
        assertEquals("附件一.pdf,附件二.pdf", view.getModel().getValue("attachmentname", 0));
        assertEquals(reviewer2.getPkValue(), ((DynamicObject) view.getModel().getValue("uploader", 0)).getPkValue());
    }

    @Test
    public void changingReviewerOrHolderSetsTheirDepartment() {
        DynamicObject task = task("B", new Object[] {reviewer1, "B"});
        task.getDynamicObjectCollection("opinionentry").addNew();
        Driver.put(task);
        FormView view = open(task.getPkValue());
        // Replacing the reviewer of a decided row resets that row and the task status to A and
        // copies the new reviewer's dept. Setting an opinion holder copies the holder's dept into
        // holderdept.
        Driver.setValue(view, "reviewer", reviewer2.getPkValue(), 0);
        assertEquals("A", view.getModel().getValue("entryreviewstatus", 0));
        assertEquals("A", view.getModel().getValue("reviewstatus"));
        assertEquals("法务部", ((DynamicObject) view.getModel().getValue("dept", 0)).getString("name"));
        Driver.setValue(view, "holder", reviewer2.getPkValue(), 0);
        assertEquals("法务部", ((DynamicObject) view.getModel().getValue("holderdept", 0)).getString("name"));
    }

    /**
     * Uploads a one-paragraph docx through the attachment file service. It stores an attachment
     * record whose url is the returned path, so anything reading the file by url finds these
     * bytes.
     */
    private DynamicObject mainFile() {
        byte[] main = ReviewTaskDynamicOfficePluginTest.docx("正文");
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("合同.docx",
            "/mscon_contract/HT-001/合同.docx", new ByteArrayInputStream(main)));
        return Driver.put("bd_attachment", "name", "合同.docx", "size", main.length, "type", "docx", "url", path);
    }

    /**
     * Adds a main-file row flagged by the given field, ismaincon on tasks and ismain on contracts,
     * and stores the bill. attachmenttype is set only when the row has that property, so the
     * helper also serves bills whose rows lack it.
     */
    private static void addMain(DynamicObject bill, String flag, DynamicObject file) {
        DynamicObject row = bill.getDynamicObjectCollection("attentry").addNew();
        row.set(flag, true);
        if (row.containsProperty("attachmenttype")) {
            row.set("attachmenttype", "A");
        }
        row.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file);
        Driver.put(bill);
    }

    @Test
    public void aReviewerPassesThroughTheOpinionDialog() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        Driver.login((Long) reviewer1.getPkValue(), 0L);
        FormView view = open(task.getPkValue());
        Driver.clickItem(view, "toolbarap", "bar_passopinion");
        FormView dialog = view.getChildren().get(0);
        // The dialog is told it handles a pass. Its returned map sets the reviewer's stored row to
        // B and stores the opinion text.
        assertEquals("pass", dialog.getFormShowParameter().getCustomParam("type"));
        Map<String, Object> opinion = new HashMap<>();
        opinion.put("data", "同意");
        opinion.put("type", "pass");
        dialog.returnDataToParent(opinion);
        Driver.close(dialog);
        Driver.runOffice(view, "webofficeap");

        DynamicObject row = Driver.load(TASK, task.getPkValue()).getDynamicObjectCollection("reviewerentry").get(0);
        assertEquals("B", row.getString("entryreviewstatus"));
        assertEquals("同意", row.getString("reviewopinion"));
    }

    @Test
    public void saveWritesOnlyThisPagesChangesAndIsRefusedWithoutTheRight() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        Driver.login((Long) reviewer1.getPkValue(), 0L);
        FormView view = open(task.getPkValue());
        // Only this page's own change, the opinion, is written on save. The conname change stored
        // meanwhile by another save survives.
        Driver.setValue(view, "reviewopinion", "先看看", 0);
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        stored.set("conname", "他人改名");
        Driver.put(stored);
        operate(view, "save");
        stored = Driver.load(TASK, task.getPkValue());
        assertEquals("先看看", stored.getDynamicObjectCollection("reviewerentry").get(0).getString("reviewopinion"));
        assertEquals("他人改名", stored.getString("conname"));

        // A stored permission row denies save to reviewer1. The next save then fails with a
        // message, and the stored opinion stays at the earlier value.
        Driver.put("perm_userpermitem", "user", reviewer1, "entitynum", TASK, "permitem", "save", "allow", false);
        Driver.setValue(view, "reviewopinion", "再看看", 0);
        operate(view, "save");
        assertEquals("没有操作权限。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals("先看看", Driver.load(TASK, task.getPkValue()).getDynamicObjectCollection("reviewerentry").get(0).getString("reviewopinion"));
    }

    @Test
    public void reviewFinishWaitsForTheReviewersThenAddsTheRevisedCopy() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        addMain(task, "ismaincon", mainFile());
        FormView view = open(task.getPkValue());
        // Finish is refused while any reviewer row is still A.
        operate(view, "reviewfinish");
        assertTrue(view.getMessages().contains("预审人员预审中，不允许点击预审完成。"));

        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        // Once the stored row is C and the page has polled, finish succeeds. It sets reviewstatus
        // to C, adds a type D attachment named after the main file with (带修订), and runs draft on
        // the source contract.
        stored.getDynamicObjectCollection("reviewerentry").get(0).set("entryreviewstatus", "C");
        Driver.put(stored);
        Driver.progress(view, "refreshprocess");
        operate(view, "reviewfinish");

        stored = Driver.load(TASK, task.getPkValue());
        assertEquals("C", stored.getString("reviewstatus"));
        DynamicObject copy = stored.getDynamicObjectCollection("attentry").get(1);
        assertEquals("D", copy.getString("attachmenttype"));
        assertEquals("合同(带修订).docx", copy.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertTrue(runs().contains("draft mscon_contract [" + contract.getPkValue() + "]"));
    }

    @Test
    public void terminateCancelsTheOpenReviewsAndOffersTheSourceBill() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "B"});
        FormView view = open(task.getPkValue());
        // Terminating sets the task and the still-open row to D but leaves the decided B row as it
        // is. It also runs draft on the contract.
        operate(view, "reviewcancel");
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        assertEquals("D", stored.getString("reviewstatus"));
        assertEquals("D", stored.getDynamicObjectCollection("reviewerentry").get(0).getString("entryreviewstatus"));
        assertEquals("B", stored.getDynamicObjectCollection("reviewerentry").get(1).getString("entryreviewstatus"));
        assertTrue(runs().contains("draft mscon_contract [" + contract.getPkValue() + "]"));

        // Answering the follow-up question with Cancel still shows the source contract form.
        Driver.answer(view, "afterreviewcancel", MessageBoxResult.Cancel);
        assertEquals("mscon_contract", view.getShownForms().get(0).getFormId());
    }

    @Test
    public void createReportRunsTheReviewTasksOwnOperation() {
        DynamicObject task = task("B", new Object[] {reviewer1, "B"});
        FormView view = open(task.getPkValue());
        // createreport runs the task's own operation. The attachment row it leaves, the task's
        // first, has type C.
        operate(view, "createreport");
        assertTrue(runs().contains("createreport mscon_reviewtask [" + task.getPkValue() + "]"));
        assertEquals("C", Driver.load(TASK, task.getPkValue()).getDynamicObjectCollection("attentry").get(0).getString("attachmenttype"));
    }

    @Test
    public void finalizeAndUpdateSourceWriteTheReviewedFileBackToTheSource() {
        DynamicObject task = task("B", new Object[] {reviewer1, "B"});
        FormView view = open(task.getPkValue());
        // With no main file on the task or the contract, updating the source file is refused.
        operate(view, "updatesrcfile");
        assertEquals("源单或主合同不存在，无法更新源文件。", view.getMessages().get(view.getMessages().size() - 1));

        addMain(task, "ismaincon", mainFile());
        addMain(contract, "ismain", Driver.put("bd_attachment", "name", "旧.docx"));
        // A fresh page is opened so that it loads the newly stored main files. bizfinalize sets
        // the task to E and gives the contract's main row the task's file, whose bytes read back
        // as the docx text.
        view = open(task.getPkValue());
        operate(view, "bizfinalize");
        assertEquals("E", Driver.load(TASK, task.getPkValue()).getString("reviewstatus"));
        DynamicObject file = Driver.load("mscon_contract", contract.getPkValue()).getDynamicObjectCollection("attentry").get(0)
            .getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
        assertEquals("正文", ReviewTaskDynamicOfficePluginTest.text(Files.STORAGE.bytes(file.getString("url"))));
    }

    @Test
    public void theRoomRefusesFinalizeOffReviewAndDeleteAfterAPass() {
        DynamicObject task = task("B", new Object[] {reviewer1, "B"});
        addMain(task, "ismaincon", mainFile());
        contract.set("contstatus", Long.valueOf(ContractStatus.DRAFTING.getId()));
        Driver.put(contract);
        FormView view = open(task.getPkValue());
        // Finalize requires the contract to be in the pre-approval status, so the task stays at B.
        // Delete is refused once any reviewer has passed or rejected, and the task remains stored.
        operate(view, "bizfinalize");
        assertEquals("原单据“HT-001”的合同状态是“预审中”时，才允许定稿。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals("B", Driver.load(TASK, task.getPkValue()).getString("reviewstatus"));

        operate(view, "delete");
        assertEquals("预审人员已更新“通过”或“驳回”状态，不允许删除。", view.getMessages().get(view.getMessages().size() - 1));
        assertNotNull(Driver.load(TASK, task.getPkValue()));
    }

    @Test
    public void deleteRemovesTheTaskSendsTheSourceToDraftAndRefreshesTheList() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("mscon_reviewtask_layout");
        // The page is shown from a list page. Deleting it then removes the task, runs draft on the
        // source and sends an action to that list's page. A later refresh reports the deleted
        // task.
        FormView list = Driver.showBehindLicence(listParameter);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_reviewtask_dynamic");
        parameter.setCustomParam("reviewtaskid", task.getPkValue());
        list.showForm(parameter);
        FormView view = list.getChildren().get(0);
        operate(view, "delete");
        assertEquals(null, Driver.load(TASK, task.getPkValue()));
        assertTrue(runs().contains("draft mscon_contract [" + contract.getPkValue() + "]"));
        assertTrue(view.getActions().contains("sendFormAction " + list.getPageId()));

        operate(view, "refresh");
        assertEquals("预审任务已被删除，无法刷新数据。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    public void navigatesAmongTheTasksOfTheSameSource() {
        DynamicObject first = task("C", new Object[] {reviewer1, "C"});
        DynamicObject second = task("A", new Object[] {reviewer1, "A"});
        FormView view = open(first.getPkValue());
        // Both tasks share the same source contract. nexttask moves from the first task to the
        // second and stays there at the end. firsttask returns and reloads the first task's
        // reviewer rows.
        operate(view, "nexttask");
        assertEquals(second.getPkValue(), view.getModel().getValue("id"));
        operate(view, "nexttask");
        assertEquals(second.getPkValue(), view.getModel().getValue("id"));
        operate(view, "firsttask");
        assertEquals(first.getPkValue(), view.getModel().getValue("id"));
        assertEquals("C", view.getModel().getValue("entryreviewstatus", 0));
    }

    @Test
    public void saveNewCopiesTheSourcesMainContractIntoTheAttachments() {
        addMain(contract, "ismain", mainFile());
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        FormView view = open(task.getPkValue());
        // savenew copies the contract's main file into the task's first attachment row, with type
        // A.
        operate(view, "savenew");
        assertEquals("A", view.getModel().getValue("attachmenttype", 0));
        DynamicObjectCollection files = (DynamicObjectCollection) view.getModel().getValue("attachment", 0);
        assertEquals("合同.docx", files.get(0).getDynamicObject("fbasedataid").getString("name"));
    }

    @Test
    public void closingTheRoomClosesTheLayoutItWasOpenedFrom() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        // The dynamic page is shown from a layout page opened by ReviewTaskOfficePluginTest.edit.
        // Closing the child must close that parent as well.
        FormView parent = ReviewTaskOfficePluginTest.edit(task("B", new Object[] {reviewer1, "B"}).getPkValue(), null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_reviewtask_dynamic");
        parameter.setCustomParam("reviewtaskid", task.getPkValue());
        parent.showForm(parameter);
        Driver.close(parent.getChildren().get(0));
        assertTrue(parent.isClosed());
    }

    /** The operation as the user runs it; the page's document editor answers what it is asked. */
    private static void operate(FormView view, String opKey) {
        Driver.operate(view, opKey);
        Driver.runOffice(view, "webofficeap");
    }

    /**
     * Renders each recorded operation as a string such as draft mscon_contract [id], the form the
     * assertions compare against.
     */
    private static List<String> runs() {
        return Driver.operationsRun().stream().map(Object::toString).collect(Collectors.toList());
    }
}
