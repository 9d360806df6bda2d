/*
 * Tests the review task's bill layout form (mscon_reviewtask_layout) and its WebOffice control.
 * edit runs ReviewTaskOfficePlugin.preOpenForm on the show parameter, then shows the form. Tasks
 * carry a main Word attachment and point at a contract set to pre-approval in setUp. The tests
 * save, revise or close the form, then read the stored task, the contract and Files.STORAGE.
 * Unlike the dynamic form, save succeeds on the call and the document follows once
 * Driver.runOffice runs. ReviewTaskDynamicOfficePluginTest also calls edit to open this editor
 * from its own view.
 */
package kd.conc.cons.formplugin;

import static kd.conc.cons.formplugin.ReviewTaskDynamicOfficePluginTest.docx;
import static kd.conc.cons.formplugin.ReviewTaskDynamicOfficePluginTest.file;
import static kd.conc.cons.formplugin.ReviewTaskDynamicOfficePluginTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.host.Forms;
import kd.bos.host.FormView;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.cons.formplugin.bills.ReviewTaskOfficePlugin;

public class ReviewTaskOfficePluginTest {
    private static final String TASK = "mscon_reviewtask";
    private static final String FORM = "mscon_reviewtask_layout";
    private DynamicObject initiator;
    private DynamicObject contract;

    @Before
    public void setUp() {
        Driver.reset();
        initiator = Driver.put("bos_user", "number", "U0", "name", "王五");
        Driver.login((Long) initiator.getPkValue(), 0L);
        // Pre-approval status is what reviseThenFinalize needs for the revised document to be
        // written back to this contract.
        contract = Driver.put("mscon_contract", "billno", "HT-001", "contstatus", Long.valueOf(ContractStatus.PRE_APPROVAL.getId()));
    }

    /**
     * The bytes, when given, are uploaded as "合同.docx" and linked from a single main-contract row
     * of type "A".
     */
    private DynamicObject task(String status, byte[] main) {
        DynamicObject task = Driver.record(TASK, "billno", "YS-001", "connumber", "HT-001", "conname", "采购合同",
            "initiator", initiator, "reviewsourceentity", "mscon_contract", "reviewsourceid", contract.getPkValue(),
            "reviewstatus", status);
        if (main != null) {
            DynamicObject row = task.getDynamicObjectCollection("attentry").addNew();
            row.set("ismaincon", true);
            row.set("attachmenttype", "A");
            row.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file("合同.docx", main));
        }
        return Driver.put(task);
    }

    /** The document editor of a stored task, behind the bill's licence check; the layout's own
     * preOpenForm (after the check) driven as the platform would. */
    public static FormView edit(Object pk, FormView opener) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        // The pk ties the layout to the stored task; without it the form opens a new bill.
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        // preOpenForm receives the same parameter as both arguments, so anything it changes there
        // applies to the show below.
        new ReviewTaskOfficePlugin().preOpenForm(new PreOpenFormEventArgs(parameter, parameter));
        // A null opener opens the editor on its own; a view opener lets its document be reloaded
        // when this editor closes.
        return Forms.show(parameter, opener, false, Collections.emptySet());
    }

    private static WebOffice editor(FormView view) {
        return view.getControl("webofficeap");
    }

    private static byte[] mainBytes(Object taskId) {
        // Reads the first attentry row of the reloaded task, so it requires a main row to exist.
        DynamicObject row = Driver.load(TASK, taskId).getDynamicObjectCollection("attentry").get(0);
        return Files.STORAGE.bytes(row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid").getString("url"));
    }

    @Test
    public void opensModalWithTheMainAttachmentOrANewWordDocument() {
        byte[] text = docx("第一条");
        FormView view = edit(task("A", text).getPkValue(), null);
        assertEquals(ShowType.Modal, view.getFormShowParameter().getOpenStyle().getShowType());
        assertArrayEquals(text, editor(view).getDocument());
        assertFalse(editor(view).isReadOnly());
        assertEquals(WebOfficeTrackingType.TRACKING_EDIT, editor(view).getTrackingMode());

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        // A parameter without pk opens a new bill; only after the loadweboffice callback does the
        // editor start a new Word file.
        FormView created = Driver.showBehindLicence(parameter);
        Driver.clientCallBack(created, "loadweboffice");
        assertEquals(WebOfficeFileType.word, editor(created).getNewFileType());

        // Status "B" opens read-only, as in the dynamic form.
        FormView passed = edit(task("B", text).getPkValue(), null);
        assertTrue(editor(passed).isReadOnly());
    }

    @Test
    public void theDocumentIsSavedAfterTheBillAndWrittenBackAsTheMainAttachment() {
        DynamicObject task = task("A", docx("第一条"));
        FormView view = edit(task.getPkValue(), null);
        byte[] edited = docx("第一条 已改");
        editor(view).setDocument(edited);
        // Here save succeeds at once, and the document follows once runOffice runs.
        assertTrue(view.invokeOperation("save").isSuccess());
        Driver.runOffice(view, "webofficeap");
        assertEquals("第一条 已改", text(mainBytes(task.getPkValue())));
        // A backup copy is kept under the task pk and page id and named from conname, "采购合同"
        // giving "采购合同.docx".
        assertTrue(Files.STORAGE.exists("/backup/mscon_reviewtask/" + task.getPkValue() + "/attachment/" + view.getPageId() + "/采购合同.docx"));

        // A task without a main attachment gets one from its first save.
        DynamicObject bare = task("A", null);
        FormView fresh = edit(bare.getPkValue(), null);
        editor(fresh).setDocument(edited);
        fresh.invokeOperation("save");
        Driver.runOffice(fresh, "webofficeap");
        assertEquals("第一条 已改", text(mainBytes(bare.getPkValue())));
    }

    @Test
    public void reviseThenFinalize() {
        DynamicObject task = task("B", docx("第一条"));
        FormView view = edit(task.getPkValue(), null);
        // The revision happens first; the document set afterwards is what runOffice writes into
        // the contract's first attachment row.
        view.invokeOperation("bizrevise");
        editor(view).setDocument(docx("第一条 已修订"));
        Driver.runOffice(view, "webofficeap");
        assertEquals(WebOfficeTrackingType.NO_TRACE, editor(view).getTrackingMode());
        assertTrue(editor(view).isReadOnly());
        // The stored task ends in status "E", with the editor untracked and read-only.
        assertEquals("E", Driver.load(TASK, task.getPkValue()).getString("reviewstatus"));
        DynamicObject row = Driver.load("mscon_contract", contract.getPkValue()).getDynamicObjectCollection("attentry").get(0);
        assertEquals("第一条 已修订", text(Files.STORAGE.bytes(row.getDynamicObjectCollection("attachment").get(0).getDynamicObject("fbasedataid").getString("url"))));
    }

    @Test
    public void closingAsksFirstAndClosesOnDirectExit() {
        FormView view = edit(task("A", docx("第一条")).getPkValue(), null);
        // Closing first asks whether the review contract was saved; the view closes only once the
        // prompt is answered Yes.
        Driver.close(view);
        assertFalse(view.isClosed());
        assertEquals("请确认是否已保存预审合同？", view.getConfirms().get(0).message);
        Driver.answer(view, "close", MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }
}
