/*
 * Tests the review-task operations: savenew, pass, reject, reviewfinish, reviewcancel,
 * createreport, delete, bizfinalize, and the same checks on the dynamic review-task entity. setUp
 * logs in as the initiator and creates a contract in pre-approval status that serves as every
 * task's source. Task records are built unsaved with task, with one reviewer row per pair of user
 * and row status. Side effects on the source are checked through Driver.operationsRun, whose
 * entries read as operation, entity and a bracketed list of primary keys. Results are checked
 * through operation messages and by reloading records.
 */
package kd.conc.cons.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.conc.conbs.common.enums.ContractStatus;

public class ReviewTaskOpTest {
    private static final String TASK = "mscon_reviewtask";
    private DynamicObject initiator;
    private DynamicObject reviewer1;
    private DynamicObject reviewer2;
    private DynamicObject contract;

    @Before
    public void setUp() {
        Driver.reset();
        initiator = Driver.put("bos_user", "number", "U0", "name", "王五");
        reviewer1 = Driver.put("bos_user", "number", "U1", "name", "张三");
        reviewer2 = Driver.put("bos_user", "number", "U2", "name", "李四");
        // Logs in as the initiator, who is not a reviewer, so pass and reject are refused until
        // the test logs in as a reviewer.
        Driver.login((Long) initiator.getPkValue(), 0L);
        // The source contract starts in pre-approval status, which bizfinalize requires.
        contract = Driver.put("mscon_contract", "billno", "HT-001", "contstatus", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
    }

    /**
     * Each varargs element is a pair of reviewer user and reviewer-row status. The record is built
     * with Driver.record and is not saved, so callers either hand it to an operation or save it
     * with Driver.put.
     */
    private DynamicObject task(String reviewStatus, Object[]... reviewers) {
        DynamicObject task = Driver.record(TASK, "billno", "YS-001", "connumber", "HT-001", "initiator", initiator,
            "reviewsourceentity", "mscon_contract", "reviewsourceid", contract.getPkValue(), "reviewstatus", reviewStatus);
        for (Object[] reviewer : reviewers) {
            DynamicObject row = task.getDynamicObjectCollection("reviewerentry").addNew();
            row.set("reviewer", reviewer[0]);
            row.set("entryreviewstatus", reviewer[1]);
        }
        return task;
    }

    private static OperateOption option(String name, String value) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(name, value);
        return option;
    }

    private List<String> runs() {
        // Turns each recorded run into its string form, such as "draft mscon_contract [pk]", so
        // the tests can compare whole lists.
        return Driver.operationsRun().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    public void saveNewSetsTheParticipantsAndIsRefusedWhileTheSourceIsInReview() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "A"});

        assertTrue(Driver.invoke(TASK, "savenew", null, task).isSuccess());
        // Participants are the reviewer names in row order, joined with "、".
        assertEquals("张三、李四", Driver.load(TASK, task.getPkValue()).getString("participants"));

        // The first task is still in status "A" on the same source, so a second savenew for that
        // source is refused.
        OperationResult second = Driver.invoke(TASK, "savenew", null, task("A", new Object[] {reviewer1, "A"}));
        assertFalse(second.isSuccess());
        assertEquals("存在预审中的预审任务，不能发起预审。", second.getMessage());
    }

    @Test
    public void saveNewRefusesDuplicateReviewersAndCutsLongParticipantLists() {
        OperationResult duplicate = Driver.invoke(TASK, "savenew", null,
            task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer1, "A"}));
        assertFalse(duplicate.isSuccess());
        // The duplicate message names the repeated reviewer.
        assertEquals("预审人员重复：张三。", duplicate.getMessage());

        // A task with no reviewer rows from the helper, filled with 60 reviewers whose long names
        // push the joined list past the length limit.
        DynamicObject task = task("A");
        for (int i = 0; i < 60; i++) {
            task.getDynamicObjectCollection("reviewerentry").addNew()
                .set("reviewer", Driver.put("bos_user", "number", "N" + i, "name", "评审人员名称" + i));
        }
        assertTrue(Driver.invoke(TASK, "savenew", null, task).isSuccess());
        String participants = Driver.load(TASK, task.getPkValue()).getString("participants");
        // The cut list ends with the separator followed by "..." to show that names were left out.
        assertTrue(participants, participants.endsWith("、..."));
        // The range allows for the cut landing between whole names: each name here is 7 or 8
        // characters plus a 1-character separator, so the length lands a little below the limit,
        // plus the 4-character "、...".
        assertTrue(participants.length() > 490 && participants.length() <= 504);
    }

    @Test
    public void passAndRejectNeedAnInProgressReviewerRowOfTheCurrentUser() {
        // Reviewer 1's row is in progress ("A") while reviewer 2's row is already decided ("B").
        DynamicObject task = Driver.put(task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "B"}));

        OperationResult notReviewer = Driver.invoke(TASK, "pass", null, task.getPkValue());
        // The initiator has no reviewer row, so pass is refused before any status check.
        assertEquals("当前用户不是预审人员，不允许操作。", notReviewer.getMessage());
        Driver.login((Long) reviewer2.getPkValue(), 0L);
        // Reviewer 2 does have a row, but its status is "B", so reject is refused with the
        // in-progress message.
        assertEquals("预审状态为“预审中”，才允许操作。", Driver.invoke(TASK, "reject", null, task.getPkValue()).getMessage());
        // The ignore_validator option set to "true" lets the same reject go through.
        assertTrue(Driver.invoke(TASK, "reject", option("ignore_validator", "true"), task.getPkValue()).isSuccess());
        Driver.login((Long) reviewer1.getPkValue(), 0L);
        assertTrue(Driver.invoke(TASK, "pass", null, task.getPkValue()).isSuccess());
    }

    private DynamicObject mainContractFile() {
        // The file goes through the attachment file service; the copy made by reviewfinish is
        // later read from Files.STORAGE and must hold the same bytes.
        String path = FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem("合同.docx",
            "/mscon_contract/HT-001/合同.docx", new ByteArrayInputStream("正文".getBytes())));
        return Driver.put("bd_attachment", "name", "合同.docx", "size", 6, "type", "docx", "url", path);
    }

    @Test
    public void reviewFinishAddsTheRevisedCopyAndSendsARejectedSourceBackToDraft() {
        // One reviewer passed ("B") and one rejected ("C"), so the task counts as rejected as a
        // whole.
        DynamicObject task = task("A", new Object[] {reviewer1, "B"}, new Object[] {reviewer2, "C"});
        DynamicObject main = task.getDynamicObjectCollection("attentry").addNew();
        // The main-contract row is the one reviewfinish copies into a revised file.
        main.set("ismaincon", true);
        main.set("attachmenttype", "A");
        main.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", mainContractFile());
        Driver.put(task);

        // The pageid option names the page that the operation's files are tied to.
        OperationResult result = Driver.invoke(TASK, "reviewfinish", option("pageid", "page-1"), task.getPkValue());

        assertTrue(result.getMessage(), result.isSuccess());
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        // Any rejected row makes the task status "C".
        assertEquals("C", stored.getString("reviewstatus"));
        DynamicObject copyRow = stored.getDynamicObjectCollection("attentry").get(1);
        // The copy's name inserts "(带修订)" before the extension, so "合同.docx" becomes
        // "合同(带修订).docx". It is appended as row 1, after the original.
        assertEquals("合同(带修订).docx", copyRow.getString("attachmentname"));
        assertEquals("D", copyRow.getString("attachmenttype"));
        DynamicObject copy = copyRow.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
        assertEquals("B", copy.getString("status"));
        // The copy holds the original bytes, read back through its own url.
        assertEquals("正文", new String(Files.STORAGE.bytes(copy.getString("url"))));
        // Only a rejected task sends its source back to draft, and that run comes after
        // reviewfinish itself.
        assertEquals(Arrays.asList("reviewfinish mscon_reviewtask [" + task.getPkValue() + "]",
            "draft mscon_contract [" + contract.getPkValue() + "]"), runs());
    }

    @Test
    public void reviewFinishNeedsReviewersAndAPassedTaskLeavesItsSource() {
        DynamicObject empty = Driver.put(task("A"));
        // A task with no reviewer rows cannot be finished.
        assertEquals("请至少维护一个预审人员。", Driver.invoke(TASK, "reviewfinish", null, empty.getPkValue()).getMessage());

        DynamicObject passed = Driver.put(task("A", new Object[] {reviewer1, "B"}));
        assertTrue(Driver.invoke(TASK, "reviewfinish", null, passed.getPkValue()).isSuccess());
        // With only passed rows the task status becomes "B", and the source is not sent back to
        // draft.
        assertEquals("B", Driver.load(TASK, passed.getPkValue()).getString("reviewstatus"));
        assertFalse(runs().toString().contains("draft"));
    }

    @Test
    public void reviewCancelCancelsTheRowsInProgressAndSendsTheSourceBack() {
        DynamicObject task = Driver.put(task("A", new Object[] {reviewer1, "A"}, new Object[] {reviewer2, "B"}));

        // Reviewer 1 is still in progress while reviewer 2 has already passed.
        assertTrue(Driver.invoke(TASK, "reviewcancel", null, task.getPkValue()).isSuccess());

        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("reviewerentry");
        assertEquals("D", stored.getString("reviewstatus"));
        // Only the in-progress row is set to cancelled ("D"); the decided row keeps "B".
        assertEquals("D", rows.get(0).getString("entryreviewstatus"));
        assertEquals("B", rows.get(1).getString("entryreviewstatus"));
        assertTrue(runs().contains("draft mscon_contract [" + contract.getPkValue() + "]"));
    }

    @Test
    public void createReportKeepsThePrintedReportOnceAndOnlyForOneTask() {
        DynamicObject task = Driver.put(task("A", new Object[] {reviewer1, "A"}));
        DynamicObject other = Driver.put(task("A", new Object[] {reviewer1, "A"}));

        // Two task ids in one call are refused with a single-report message.
        OperationResult two = Driver.invoke(TASK, "createreport", option("pageid", "page-1"), task.getPkValue(), other.getPkValue());
        assertEquals("Only one report can be created.", two.getMessage());

        // The assertions below show that the first task still holds its report after the two-id
        // call.
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        DynamicObject row = stored.getDynamicObjectCollection("attentry").get(0);
        assertEquals("C", row.getString("attachmenttype"));
        // The report name is the task's connumber followed by a fixed suffix and the ".pdf"
        // extension.
        assertEquals("HT-001预审报告.pdf", row.getString("attachmentname"));
        DynamicObject report = row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid");
        assertEquals("B", report.getString("status"));
        // The stored bytes start with a PDF header, so the report is written as a PDF file.
        assertTrue(new String(Files.STORAGE.bytes(report.getString("url"))).startsWith("%PDF-1.4"));
        // The uploader on the report row is the logged-in user, here the initiator.
        assertEquals(RequestContext.get().getCurrUserId(), row.getLong("uploader_id"));

        // Once a task has its report row, a second createreport is refused.
        assertEquals("不允许重复生成预审报告。", Driver.invoke(TASK, "createreport", null, task.getPkValue()).getMessage());
    }

    @Test
    public void createReportTellsTheUserToSaveWhenATempFileOfThePageIsGone() {
        DynamicObject task = task("A", new Object[] {reviewer1, "A"});
        // Saves one byte to the temp-file cache to get a real temp-file url; the attachment record
        // below points to a url built from it that the cache does not hold.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("附件.docx", new ByteArrayInputStream(new byte[1]), 1);
        // Status "A" and a pageid equal to the option's pageid mark this as a temp file of the
        // same page that createreport must save first.
        DynamicObject expired = Driver.put("bd_attachment", "name", "附件.docx", "url", url + "-expired", "status", "A",
            "pageid", "page-1", "entitynum", TASK, "fieldkey", "attachment");
        DynamicObject row = task.getDynamicObjectCollection("attentry").addNew();
        row.set("attachmenttype", "B");
        row.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", expired);
        Driver.put(task);

        // Saving the missing temp file fails, so the user is asked to save by hand.
        OperationResult result = Driver.invoke(TASK, "createreport", option("pageid", "page-1"), task.getPkValue());

        assertFalse(result.isSuccess());
        assertEquals("文件自动保存失败，请点击保存。", result.getMessage());
    }

    @Test
    public void deleteIsRefusedOnceAReviewerDecidedAndSendsSourcesWithoutLiveTasksBack() {
        DynamicObject decided = Driver.put(task("D", new Object[] {reviewer1, "B"}));
        // The task is already cancelled, but a reviewer row that passed still blocks delete.
        assertEquals("预审人员已更新“通过”或“驳回”状态，不允许删除。", Driver.invoke(TASK, "delete", null, decided.getPkValue()).getMessage());

        DynamicObject other = Driver.put("mscon_contract", "billno", "HT-002");
        // A live task in status "B" on the second contract, which must stop delete from sending
        // that contract back.
        DynamicObject live = task("B");
        live.set("reviewsourceid", other.getPkValue());
        Driver.put(live);
        DynamicObject first = Driver.put(task("A", new Object[] {reviewer1, "A"}));
        DynamicObject second = task("A");
        second.set("reviewsourceid", other.getPkValue());
        Driver.put(second);
        // Clears earlier runs so the list below shows only what delete triggers.
        Driver.operationsRun().clear();

        assertTrue(Driver.invoke(TASK, "delete", null, first.getPkValue(), second.getPkValue()).isSuccess());

        assertEquals(null, Driver.load(TASK, first.getPkValue()));
        // Only the first contract has no task left after the delete, so it alone is sent back to
        // draft; the second contract keeps its live task.
        assertEquals(Arrays.asList("delete mscon_reviewtask [" + first.getPkValue() + ", " + second.getPkValue() + "]",
            "draft mscon_contract [" + contract.getPkValue() + "]"), runs());
    }

    @Test
    public void finalizeNeedsTheSourceInPreApproval() {
        // The source is in pre-approval, so finalize succeeds.
        DynamicObject task = Driver.put(task("B", new Object[] {reviewer1, "B"}));
        assertTrue(Driver.invoke(TASK, "bizfinalize", null, task.getPkValue()).isSuccess());

        DynamicObject approved = Driver.put("mscon_contract", "billno", "HT-003", "contstatus", Long.valueOf(ContractStatus.APPROVED.getId()));
        task.set("reviewsourceid", approved.getPkValue());
        // The refusal message names the source by the task's connumber, so it is changed along
        // with the source id.
        task.set("connumber", "HT-003");
        Driver.put(task);
        assertEquals("原单据“HT-003”的合同状态是“预审中”时，才允许定稿。",
            Driver.invoke(TASK, "bizfinalize", null, task.getPkValue()).getMessage());
    }

    @Test
    public void theDynamicReviewTaskChecksItsReviewersAndWritesBackOnDelete() {
        String dynamic = "mscon_reviewtask_dynamic";
        // The dynamic entity is saved through the same savenew duplicate check as the regular
        // task.
        DynamicObject task = Driver.record(dynamic, "reviewsourceentity", "mscon_contract", "reviewsourceid", contract.getPkValue());
        task.getDynamicObjectCollection("reviewerentry").addNew().set("reviewer", reviewer1);
        task.getDynamicObjectCollection("reviewerentry").addNew().set("reviewer", reviewer1);
        assertEquals("预审人员重复：张三。", Driver.invoke(dynamic, "savenew", null, task).getMessage());

        task.getDynamicObjectCollection("reviewerentry").remove(1);
        Driver.put(task);
        // The single id is passed as an Object array, which fills the varargs list of ids.
        assertTrue(Driver.invoke(dynamic, "delete", null, Collections.singletonList(task.getPkValue()).toArray()).isSuccess());
        // Deleting the only task of the source sends it back to draft, as with the regular task.
        assertTrue(runs().contains("draft mscon_contract [" + contract.getPkValue() + "]"));
    }
}
