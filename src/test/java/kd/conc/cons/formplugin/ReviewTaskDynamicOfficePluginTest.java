/*
 * Drives the dynamic review-task form through the Driver harness and checks its WebOffice control,
 * page cache and the stored task afterwards. setUp builds a fresh in-memory world with a logged-in
 * initiator and a source contract. Each test then creates a review task, optionally with a main
 * Word attachment uploaded through the attachment file service. It opens the form with the task id
 * as a custom parameter and edits, operates on or closes it. Pending editor work completes only
 * when Driver.runOffice runs, so tests call it before reading stored bytes back through mainBytes.
 * The docx, text and file helpers are shared with ReviewTaskOfficePluginTest.
 */
package kd.conc.cons.formplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.host.FormView;
import kd.bos.threads.ThreadPools;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.cons.formplugin.dynamic.ReviewTaskDynamicOfficePlugin;

public class ReviewTaskDynamicOfficePluginTest {
    /**
     * Entity name of the review task, used both to create records and to reload them after the
     * form has written.
     */
    private static final String TASK = "mscon_reviewtask";
    /**
     * Recreated in every setUp and set as the initiator of every task the tests build.
     */
    private DynamicObject initiator;
    /**
     * Source contract every task points at through reviewsourceentity and reviewsourceid; some
     * tests add fields to it before storing it again.
     */
    private DynamicObject contract;

    @Before
    public void setUp() {
        // Clears all stored records and files so no test sees another's data, then logs in as the
        // user who will initiate the tasks.
        Driver.reset();
        initiator = Driver.put("bos_user", "number", "U0", "name", "王五");
        Driver.login((Long) initiator.getPkValue(), 0L);
        contract = Driver.put("mscon_contract", "billno", "HT-001");
    }

    /** A Word document of the paragraphs; "[name]text" puts the bookmark name around the text. */
    static byte[] docx(String... paragraphs) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Shared bookmark counter: each start gets a fresh id and its end reuses the same id,
            // so "[pay]x" followed by "[red]y" gives ids 1 and 2.
            int id = 0;
            for (String text : paragraphs) {
                XWPFParagraph paragraph = doc.createParagraph();
                // A leading '[' marks a bookmark, so "[pay]三十日内付款" yields the name "pay" around
                // the text "三十日内付款"; any other string becomes a plain run.
                if (text.startsWith("[")) {
                    String name = text.substring(1, text.indexOf(']'));
                    paragraph.getCTP().addNewBookmarkStart().setName(name);
                    // The paragraph is new, so the start just added is always at index 0.
                    paragraph.getCTP().getBookmarkStartArray(0).setId(BigInteger.valueOf(++id));
                    paragraph.createRun().setText(text.substring(text.indexOf(']') + 1));
                    // The end is added after the run so the bookmark encloses exactly that text.
                    paragraph.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(id));
                } else {
                    paragraph.createRun().setText(text);
                }
            }
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Both streams are in memory, so an IOException is unexpected and is rethrown
            // unchecked to keep helper signatures clean.
            throw new IllegalStateException(e);
        }
    }

    /** The paragraphs of a Word document, joined by line breaks. */
    public static String text(byte[] docx) {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            // Paragraph text only, with bookmarks dropped, so tests compare what the document says
            // rather than the exact bytes the editor wrote.
            return doc.getParagraphs().stream().map(XWPFParagraph::getText).collect(java.util.stream.Collectors.joining("\n"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static DynamicObject file(String name, byte[] bytes) {
        // Uploads under "/files/<name>" and keeps the returned path as the attachment's url;
        // mainBytes later reads the bytes back through that url.
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/files/" + name,
            new ByteArrayInputStream(bytes)));
        return Driver.put("bd_attachment", "name", name, "size", bytes.length, "type", "docx", "url", path);
    }

    /**
     * The status goes to reviewstatus; the tests treat "A" as editable and "B" as opening
     * read-only. A null mainFile leaves attentry empty.
     */
    private DynamicObject task(String status, DynamicObject mainFile) {
        DynamicObject task = Driver.record(TASK, "billno", "YS-001", "conname", "采购(一)合同", "initiator", initiator,
            "reviewsourceentity", "mscon_contract", "reviewsourceid", contract.getPkValue(), "reviewstatus", status);
        if (mainFile != null) {
            // One main-contract row of type "A" whose attachment links to the uploaded file;
            // mainBytes always reads row 0 and attachment 0.
            DynamicObject row = task.getDynamicObjectCollection("attentry").addNew();
            row.set("ismaincon", true);
            row.set("attachmenttype", "A");
            row.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", mainFile);
        }
        // Returns the stored object, whose primary key the tests pass to open and mainBytes.
        return Driver.put(task);
    }

    static FormView open(Object taskId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_reviewtask_dynamic");
        // The form finds its task only through this custom parameter, not through a bill pk.
        parameter.setCustomParam("reviewtaskid", taskId);
        parameter.setStatus(OperationStatus.EDIT);
        return Driver.show(parameter);
    }

    private static WebOffice editor(FormView view) {
        return view.getControl("webofficeap");
    }

    private static void operate(FormView view, String opKey) {
        // Runs the operation, then lets the editor finish the work it queued, so the stored task
        // already reflects the operation when this returns.
        Driver.operate(view, opKey);
        Driver.runOffice(view, "webofficeap");
    }

    private static byte[] mainBytes(Object taskId) {
        // Reloads the task, so the bytes are what was stored, not what the open form holds. It
        // needs at least one attentry row, otherwise get(0) fails.
        DynamicObject row = Driver.load(TASK, taskId).getDynamicObjectCollection("attentry").get(0);
        return Files.STORAGE.bytes(row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid").getString("url"));
    }

    @Test
    public void opensModalWithTheMainContractAndHidesTheUnlicensedAiPanels() {
        byte[] text = docx("第一条 付款");
        // Status "A" gives an editable, change-tracked editor holding the uploaded bytes
        // unchanged, with the revision switch and both AI tab pages hidden.
        FormView view = open(task("A", file("合同.docx", text)).getPkValue());
        assertEquals(ShowType.Modal, view.getFormShowParameter().getOpenStyle().getShowType());
        assertArrayEquals(text, editor(view).getDocument());
        assertFalse(editor(view).isReadOnly());
        assertEquals(WebOfficeTrackingType.TRACKING_EDIT, editor(view).getTrackingMode());
        assertFalse(editor(view).isItemVisible("SwitchRevisionBtn"));
        assertFalse(view.isVisible("tabpageap"));
        assertFalse(view.isVisible("tabpageap1"));

        // A separate task in status "B" opens the same document read-only.
        FormView passed = open(task("B", file("合同2.docx", text)).getPkValue());
        assertTrue(editor(passed).isReadOnly());
    }

    @Test
    public void riskReviewIsRefusedWithoutTheAiLicence() {
        FormView view = open(task("A", null).getPkValue());
        // Run through invokeOperation, risk review fails the licence check and the refusal is the
        // newest message on the view.
        assertFalse(view.invokeOperation("riskreview").isSuccess());
        assertEquals("当前产品许可不包含此功能（ICAG），请联系管理员购买许可。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    public void theDocumentIsSavedBeforeTheOperationAndOverwritesTheMainAttachment() {
        DynamicObject task = task("A", file("合同.docx", docx("第一条 付款")));
        FormView view = open(task.getPkValue());
        byte[] edited = docx("第一条 付款，三十日内");
        editor(view).setDocument(edited);
        // The save call itself reports no success. The edited document reaches the main attachment
        // only after runOffice, showing that the document is saved ahead of the bill operation.
        assertFalse(view.invokeOperation("save").isSuccess());
        Driver.runOffice(view, "webofficeap");
        assertEquals("第一条 付款，三十日内", text(mainBytes(task.getPkValue())));
        // The upload key kept in the page cache during the save is gone once it finishes.
        assertEquals(null, view.getPageCache().get("upload_key"));
    }

    @Test
    public void aNewDocumentBecomesTheMainAttachment() {
        DynamicObject task = task("A", null);
        FormView view = open(task.getPkValue());
        byte[] written = docx("新合同");
        editor(view).setDocument(written);
        // Without a main attachment, submitting creates the attentry row itself.
        operate(view, "submit");
        DynamicObject row = Driver.load(TASK, task.getPkValue()).getDynamicObjectCollection("attentry").get(0);
        assertTrue(row.getBoolean("ismaincon"));
        assertEquals("A", row.getString("attachmenttype"));
        // The file name comes from the task's conname with the brackets dropped: "采购(一)合同" becomes
        // "采购一合同.docx".
        assertEquals("采购一合同.docx", row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertEquals("新合同", text(mainBytes(task.getPkValue())));
    }

    @Test
    public void closingSavesTheDocumentFirst() {
        DynamicObject task = task("A", file("合同.docx", docx("第一条")));
        FormView view = open(task.getPkValue());
        byte[] edited = docx("第一条 已改");
        editor(view).setDocument(edited);
        // Closing waits for the document save: the view stays open until runOffice completes it.
        Driver.close(view);
        assertFalse(view.isClosed());
        Driver.runOffice(view, "webofficeap");
        assertTrue(view.isClosed());
        assertEquals("第一条 已改", text(mainBytes(task.getPkValue())));
    }

    @Test
    public void reviseThenFinalizeStoresTheDocumentAndFinalizesTheTask() {
        DynamicObject src = contract;
        // The source contract is put in pre-approval with a main row holding an older file, giving
        // revise-and-finalize a contract to write to.
        src.set("contstatus", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
        DynamicObject row = src.getDynamicObjectCollection("attentry").addNew();
        row.set("ismain", true);
        row.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file("旧.docx", docx("旧")));
        Driver.put(src);
        DynamicObject task = task("B", file("合同.docx", docx("第一条")));
        FormView view = open(task.getPkValue());
        operate(view, "bizrevise");
        // After bizrevise the editor stops tracking and turns read-only, and the stored task moves
        // to status "E".
        assertEquals(WebOfficeTrackingType.NO_TRACE, editor(view).getTrackingMode());
        assertTrue(editor(view).isReadOnly());
        assertEquals("E", Driver.load(TASK, task.getPkValue()).getString("reviewstatus"));
    }

    @Test
    public void aPageTurnOpensTheTargetTasksDocumentWhereItsSaveLands() {
        byte[] one = docx("任务一");
        byte[] two = docx("任务二");
        DynamicObject first = task("A", file("一.docx", one));
        DynamicObject second = task("A", file("二.docx", two));
        FormView view = open(first.getPkValue());
        // Turning the page loads the second task's document into the same editor control.
        operate(view, "nexttask");
        assertArrayEquals(two, editor(view).getDocument());
        editor(view).setDocument(docx("任务二 已改"));
        operate(view, "save");
        // The save lands on the task now shown; the first task's bytes stay exactly as uploaded.
        assertEquals("任务二 已改", text(mainBytes(second.getPkValue())));
        assertArrayEquals(one, mainBytes(first.getPkValue()));

        // Opens the layout editor over the second task with this view as opener. The unsaved text
        // put into this view is replaced by the stored document once the layout editor is closed
        // with Yes.
        FormView office = ReviewTaskOfficePluginTest.edit(second.getPkValue(), view);
        editor(view).setDocument(docx("未保存"));
        Driver.close(office);
        Driver.answer(office, "close", MessageBoxResult.Yes);
        assertEquals("任务二 已改", text(editor(view).getDocument()));
    }

    @Test
    public void aPdfMainContractOpensWithAnEmptyTextModelAndIsStoredAsItIs() {
        // Bytes that are not a Word file, to check they pass through opening and saving untouched.
        byte[] pdf = "%PDF-1.4 合同".getBytes(StandardCharsets.UTF_8);
        DynamicObject task = task("A", file("合同.pdf", pdf));
        // A reviewer row already in status "C"; after reviewfinish the task's own reviewstatus is
        // expected to be "C" too.
        task.getDynamicObjectCollection("reviewerentry").addNew().set("entryreviewstatus", "C");
        // The task is stored again because the reviewer row was added after task() had saved it.
        FormView view = open(Driver.put(task).getPkValue());
        assertArrayEquals(pdf, editor(view).getDocument());
        assertEquals("", editor(view).getText());
        // A mark on the empty text model must not turn the stored file into anything other than
        // the original PDF bytes.
        editor(view).putMark("random_1", 0, 0);
        operate(view, "save");
        operate(view, "reviewfinish");
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        assertEquals("C", stored.getString("reviewstatus"));
        assertArrayEquals(pdf, mainBytes(task.getPkValue()));
        // The layout editor, opened on the same task, also gets the raw PDF and an empty text
        // model.
        WebOffice office = ReviewTaskOfficePluginTest.edit(task.getPkValue(), view).getControl("webofficeap");
        assertArrayEquals(pdf, office.getDocument());
        assertEquals("", office.getText());
    }

    private ReviewTaskDynamicOfficePlugin plugin(FormView view) {
        // Finds the plugin instance the view created, so tests can call its handlers directly
        // instead of going through invokeOperation and its licence check.
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof ReviewTaskDynamicOfficePlugin) {
                return (ReviewTaskDynamicOfficePlugin) p;
            }
        }
        // Thrown when the view carries no such plugin, so a misconfigured form fails loudly.
        throw new IllegalStateException();
    }

    /** Behind the licence: the review's own events, driven directly as the platform would after it. */
    @Test
    public void behindTheLicenceTheInspectionIsBuiltPolledAndMarkedInTheDocument() {
        // Inspection schema bound to the review task with two items: keyword "违约金" checked by the
        // "sensitive" tool and keyword "付款" by the "llm" tool.
        DynamicObject schema = Driver.record("mscon_inspectschema", "number", "S1", "businessobject", TASK);
        DynamicObject item = schema.getDynamicObjectCollection("itementry").addNew();
        item.set("itemname", "违约金");
        item.set("groupid", "G1");
        item.set("inspecttool", "sensitive");
        item.set("keyword", "违约金");
        DynamicObject llm = schema.getDynamicObjectCollection("itementry").addNew();
        llm.set("itemname", "付款");
        llm.set("groupid", "G2");
        llm.set("inspecttool", "llm");
        llm.set("keyword", "付款");
        Driver.put(schema);
        DynamicObject task = task("A", file("合同.docx", docx("第一条 付款三十日内。", "第二条 违约金为百分之五。")));
        FormView view = open(task.getPkValue());

        // Calls the after-operation handler directly with an empty result, so the refusal seen in
        // riskReviewIsRefusedWithoutTheAiLicence is never reached.
        plugin(view).afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("riskreview", OperateOption.create(), view),
            "riskreview", new OperationResult()));
        Driver.runOffice(view, "webofficeap");
        assertTrue(view.isVisible("tabpageap"));
        // Starting the review shows the risk tab and keeps the inspection task id in the page
        // cache for the progress polls below.
        assertNotNull(view.getPageCache().get("taskId"));
        // Two progress polls, each followed by runOffice, bring the inspection to its result.
        Driver.progress(view, "inspectprogressbarap");
        Driver.runOffice(view, "webofficeap");
        Driver.progress(view, "inspectprogressbarap");
        Driver.runOffice(view, "webofficeap");

        CustomControl panel = view.getControl("customcontrolap");
        // The last message pushed to the result panel is an update.
        assertTrue(panel.getData().get(panel.getData().size() - 1).contains("\"method\":\"update\""));
        assertEquals(2, editor(view).getMarkRanges().size());
        // The llm item's mark is keyed "risk_point_<item pk>_1" and is expected to cover positions
        // 0 to 10.
        int[] payment = editor(view).getMarkRanges().get("risk_point_" + llm.getPkValue() + "_1");
        assertEquals(0, payment[0]);
        assertEquals(10, payment[1]);
        // Waits for the background template-modification check, whose outcome is a message because
        // no difference-analysis plan is configured here.
        ThreadPools.awaitAll();
        assertEquals("审查完成，未配置预审任务的差异分析方案，无法审查范本是否修改。",
            view.getPageCache().getBigObject("riskreview_modify_level_message"));

        // A locate event from the panel moves the editor to the mark with the given id.
        Driver.customEvent(view, "customcontrolap", "locate", "{\"position\":{\"id\":\"risk_point_x\"}}");
        assertEquals("risk_point_x", editor(view).getLocated());
        Driver.put("pbd_business_info", "suppliername", "某公司");
        // A partLink event opens the business-information form for the named supplier stored just
        // above.
        Driver.customEvent(view, "customcontrolap", "partLink", "{\"linkData\":{\"name\":\"某公司\"}}");
        assertEquals("pbd_business_info", view.getShownForms().get(0).getFormId());

        // Refreshing sends the panel a fresh init.
        operate(view, "refresh");
        assertTrue(panel.getData().get(panel.getData().size() - 1).contains("\"method\":\"init\""));
    }

    @Test
    public void behindTheLicenceTheTemplateComparisonSetsTheModifyLevel() {
        DynamicObject model = Driver.record("mscon_modelcontract", "number", "M1");
        // Model contract with one red-term bookmark "pay", matched by the bookmark in both the
        // template and the task document.
        model.getDynamicObjectCollection("redtermentity").addNew().set("bookmark", "pay");
        Driver.put(model);
        byte[] template = docx("[pay]三十日内付款", "第二条");
        // Template attached to the model contract through a bos_attachment row keyed by bill type,
        // the model's pk as a string, the panel name and the uploaded file's url.
        Driver.put("bos_attachment", "fbilltype", "mscon_modelcontract", "finterid", String.valueOf(model.getPkValue()),
            "fattachmentpanel", "modelattachment", "fattachmentname", "范本.docx", "ffileid", file("范本.docx", template).getString("url"));
        contract.set("modelcontract", model);
        Driver.put(contract);
        Driver.put("mscon_inspectschema", "number", "S1", "businessobject", TASK);
        Driver.put("cvp_tda_plan", "number", "P1", "businessobject", TASK);
        // Same bookmarked first paragraph as the template, with the second paragraph changed.
        DynamicObject task = task("A", file("合同.docx", docx("[pay]三十日内付款", "第二条 改")));
        FormView view = open(task.getPkValue());

        plugin(view).afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("riskreview", OperateOption.create(), view),
            "riskreview", new OperationResult()));
        Driver.runOffice(view, "webofficeap");
        ThreadPools.awaitAll();
        // Right after the review the modify level is still empty, while a comparison task is
        // cached for polling.
        assertEquals("", view.getPageCache().getBigObject("riskreview_modify_level"));
        assertNotNull(view.getPageCache().getBigObject("riskreview_modify_level_task"));
        // Two polls on the comparison progress bar finish it and write the results to the stored
        // task.
        Driver.progress(view, "progressbarap");
        Driver.progress(view, "progressbarap");
        DynamicObject stored = Driver.load(TASK, task.getPkValue());
        assertEquals("3", stored.getString("modiflevel"));
        assertEquals(0.5, stored.getBigDecimal("similarity").doubleValue(), 0.001);
    }
}
