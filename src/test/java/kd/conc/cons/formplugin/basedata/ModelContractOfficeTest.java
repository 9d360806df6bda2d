/*
 * Drives the model contract form's document editor through the test Driver, with the licensed
 * plug-in (GATED) and usually the variable plug-in left off the layout. model() stores a template
 * and uploads a Word file as attachment uid u1 on the modelattachment panel. open() shows the
 * form, and settle() plays the client: it answers a pending loadweboffice callback and runs the
 * commands queued for webofficeap. Many toolbar buttons first ask the client to save or swap the
 * document, so assertions made before settle see nothing done and those made after see the effect.
 * stored() reads the single panel attachment back from file storage.
 */
package kd.conc.cons.formplugin.basedata;

import static kd.conc.cons.formplugin.ReviewTaskDynamicOfficePluginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.host.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.conc.conbs.business.helper.POIServiceHelper;

/** The model contract's document editor (ModelContractOfficePlugin), on a layout without the gated plug-in. */
public class ModelContractOfficeTest {
    static final String ENTITY = "mscon_modelcontract";
    /**
     * Attachment panel that holds the model document; stored() requires exactly one file on it.
     */
    static final String PANEL = "modelattachment";
    /**
     * Plug-in class names passed to Driver.showWithout so they are left out of the opened layout.
     */
    static final String GATED = "kd.conc.cons.formplugin.basedata.ModelContractPlugin";
    static final String VARIABLES = "kd.conc.cons.formplugin.basedata.ModelContractVarPlugin";

    @Before
    public void setUp() {
        Driver.reset();
        Driver.put("bos_user", "id", 7L, "number", "u7", "name", "张三");
        Driver.login(7L, 0L);
    }

    @After
    public void tearDown() {
        // Some tests set this JVM-wide property to 4, so it is cleared after each test to keep the
        // next one on the default editor.
        System.clearProperty("kd.weboffice.edittype");
    }

    /**
     * Builds a one-paragraph .docx in memory with POI; tests compare the lengths or extracted text
     * of these bytes.
     */
    static byte[] docx(String text) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(text);
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A stored model contract with its document on the model panel (uid u1). */
    static DynamicObject model(String status, byte[] document, Object... values) {
        // values are name/value pairs applied after the defaults, so a key given there, such as
        // number, overrides MB-1. An odd count fails on values[i + 1].
        DynamicObject model = Driver.record(ENTITY, "number", "MB-1", "name", "采购范本", "status", status);
        for (int i = 0; i < values.length; i += 2) {
            model.set((String) values[i], values[i + 1]);
        }
        // The template is stored before attach so its primary key exists for the file path and the
        // attachment link.
        Driver.put(model);
        attach(model.getPkValue(), "u1", "范本.docx", document);
        return model;
    }

    public static void attach(Object pk, String uid, String name, byte[] document) {
        // Uploads into the in-memory file storage under /files/<pk>/<uid>/<name>; the returned
        // path becomes the attachment url.
        String path = Files.STORAGE.upload(new FileItem(name, "/files/" + pk + "/" + uid + "/" + name,
            new ByteArrayInputStream(document)));
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", name);
        file.put("url", path);
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(file);
        // Links the single file to the template's model panel, where stored() later reads it.
        AttachmentServiceHelper.upload(ENTITY, pk, PANEL, files);
    }

    /** The template's form with its editor plug-in, behind the template plug-in's licence check. */
    static FormView open(Object pk, OperationStatus status) {
        // Leaves out both GATED and VARIABLES, so the licence check does not cancel the form.
        return open(pk, status, GATED, VARIABLES);
    }

    /**
     * leftOut lists the plug-in classes to drop; passing only GATED keeps the variable plug-in,
     * which the term and variable test needs.
     */
    static FormView open(Object pk, OperationStatus status, String... leftOut) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(ENTITY);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return settle(Driver.showWithout(parameter, leftOut));
    }

    /** The client answers: the editor loads once the form asked for it, and carries out what it was sent. */
    static FormView settle(FormView view) {
        // The form asks for the editor by queuing a callback action. Removing that action both
        // consumes it and decides whether to answer, so a later settle does not answer it again.
        if (view.getActions().remove("clientCallBack loadweboffice")) {
            Driver.clientCallBack(view, "loadweboffice");
        }
        // Executes whatever the plug-in queued for the editor, such as saving the document and
        // reporting back to the form.
        Driver.runOffice(view, "webofficeap");
        return view;
    }

    static byte[] stored(Object pk) {
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(ENTITY, pk, PANEL);
        // Exactly one attachment is expected, so a replaced file must leave no old one behind.
        assertEquals(1, files.size());
        // The attachment map gives the storage path under relativeUrl, from which the bytes are
        // read.
        return Files.STORAGE.bytes((String) files.get(0).get("relativeUrl"));
    }

    @Test
    public void theModelDocumentOpensInTheEditorAndANewTemplateGetsANewWordDocument() {
        byte[] document = docx("范本正文");
        DynamicObject model = model("A", document);
        WebOffice editor = open(model.getPkValue(), OperationStatus.EDIT).getControl("webofficeap");
        // The editor is pointed at the stored file by a path parameter and receives the whole
        // document.
        assertTrue(editor.getUrl().contains("path="));
        assertEquals(document.length, editor.getDocument().length);
        assertFalse(editor.isItemVisible("NoChangeTip"));

        // With no key and ADDNEW, the editor is told to create a blank Word file instead of
        // loading one.
        WebOffice blank = open(null, OperationStatus.ADDNEW).getControl("webofficeap");
        assertEquals(WebOfficeFileType.word, blank.getNewFileType());
    }

    @Test
    public void saveSavesTheDocumentFirstThenRunsAndTheSavedFileBecomesTheModelAttachment() {
        DynamicObject model = model("A", docx("旧"));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        WebOffice editor = view.getControl("webofficeap");
        byte[] edited = docx("新正文");
        editor.setDocument(edited);
        // Save first asks the editor to save the document, so the save operation must not run
        // until the client answers in settle.
        Driver.clickItem(view, "tbmain", "bar_save");
        assertTrue(Driver.operationsRun().stream().noneMatch(r -> "save".equals(r.key)));
        settle(view);
        assertEquals(1, Driver.operationsRun().stream().filter(r -> "save".equals(r.key)).count());
        assertEquals("新正文", text(stored(model.getPkValue())));

        byte[] again = docx("再次修改的正文");
        editor.setDocument(again);
        // bar_savemodel saves only the document: the stored file changes while the save operation
        // count stays at one.
        Driver.clickItem(view, "tbmain", "bar_savemodel");
        settle(view);
        assertEquals("再次修改的正文", text(stored(model.getPkValue())));
        assertEquals(1, Driver.operationsRun().stream().filter(r -> "save".equals(r.key)).count());

        // Close also waits for the client, so the view stays open until settle.
        Driver.clickItem(view, "tbmain", "bar_close");
        assertFalse(view.isClosed());
        settle(view);
        assertTrue(view.isClosed());
    }

    @Test
    public void theEditorOpensTheStoredTextAndSavesWhatTheUserInserted() {
        DynamicObject group = Driver.put("mscon_vardatatype", "number", "G1", "name", "金额类");
        DynamicObject amount = Driver.put("mscon_vardata", "number", "JE", "name", "合同金额", "vartype", "A", "group", group);
        DynamicObject model = model("A", docx("第一条 付款方式……"), "createorg", Driver.put("bos_org", "number", "O1"));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT, GATED);
        WebOffice editor = view.getControl("webofficeap");
        assertEquals("第一条 付款方式……", editor.getText());
        // Selects offsets 4 to 8, the text 付款方式, which term_extract turns into a bookmarked term
        // row.
        editor.select(4, 8);
        Driver.clickItem(view, "toolbarap", "term_extract");
        settle(view);
        // An empty selection at offset 10 marks where the variable checked in the tree is
        // inserted.
        editor.select(10, 10);
        ((TreeView) view.getControl("treeviewap")).treeNodeCheck(String.valueOf(amount.getPkValue()), true);
        Driver.clickItem(view, "toolbarap", "var_insert");
        Driver.clickItem(view, "tbmain", "bar_save");
        settle(view);
        Map<String, String> term = new HashMap<>();
        // The term's bookmark name comes from the form's first bookmark row, and the saved file
        // must hold a bookmark of that name around the selected text.
        term.put("name", (String) view.getModel().getValue("bookmark", 0));
        term.put("text", "付款方式");
        assertTrue(POIServiceHelper.getBookMarks(new ByteArrayInputStream(stored(model.getPkValue()))).contains(term));
        // Reopening reads the inserted variable back into the selectedtext entry under its name.
        FormView reopened = open(model.getPkValue(), OperationStatus.EDIT, GATED);
        assertEquals("合同金额", reopened.getModel().getValue("selectedtext", 0));
    }

    @Test
    public void aNewTemplatesSavedDocumentBecomesItsModelAttachment() {
        // Without a key the template gets one only on save, and only then does the document become
        // its attachment.
        FormView view = open(null, OperationStatus.ADDNEW);
        ((WebOffice) view.getControl("webofficeap")).setDocument(docx("新范本"));
        view.getModel().setValue("number", "MB-NEW");
        Driver.clickItem(view, "tbmain", "bar_save");
        settle(view);
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("MB-NEW", Driver.load(ENTITY, pk).getString("number"));
        assertTrue(stored(pk).length > 0);
    }

    @Test
    public void restrictedEditAndProtectButtonsFollowTheStateAndTheDocumentIsReadOnlyUnlessADraftIsEdited() {
        // The protect buttons depend on the enable_protect_mode parameter being stored as true.
        Driver.put("mscon_paramsettings", "number", "enable_protect_mode", "value", "true");
        // With restricteditstatus A on the record, the end-restricted-edit button shows instead of
        // begin, and unprotect shows instead of protect.
        DynamicObject model = model("A", docx("正文"), "restricteditstatus", "A");
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        assertFalse(view.isVisible("bar_restrictedit_begin"));
        assertTrue(view.isVisible("bar_restrictedit_end"));
        assertTrue(view.isVisible("bar_unprotect"));
        assertFalse(view.isVisible("bar_protect"));
        assertFalse(((WebOffice) view.getControl("webofficeap")).isReadOnly());

        // With edit type 4, both protect buttons are hidden whatever the status.
        System.setProperty("kd.weboffice.edittype", "4");
        view = open(model.getPkValue(), OperationStatus.EDIT);
        assertFalse(view.isVisible("bar_unprotect"));
        assertFalse(view.isVisible("bar_protect"));

        // The document is read-only in VIEW status and also when editing a template in status C;
        // only the status A template in EDIT was writable above.
        assertTrue(((WebOffice) open(model.getPkValue(), OperationStatus.VIEW).getControl("webofficeap")).isReadOnly());
        DynamicObject audited = model("C", docx("正文"));
        assertTrue(((WebOffice) open(audited.getPkValue(), OperationStatus.EDIT).getControl("webofficeap")).isReadOnly());
    }

    @Test
    public void protectAndUnprotectTheDocument() {
        Driver.put("mscon_paramsettings", "number", "enable_protect_mode", "value", "true");
        DynamicObject model = model("A", docx("正文"));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        WebOffice editor = view.getControl("webofficeap");
        // Protect applies the forms protect mode, sets restricteditstatus to A and reports
        // success. Unprotect clears the mode, sets B and shows the protect button again.
        Driver.clickItem(view, "tbmain", "bar_protect");
        assertEquals("forms", editor.getProtectMode());
        assertEquals("A", view.getModel().getValue("restricteditstatus"));
        assertTrue(view.getMessages().contains("开启保护成功。"));
        Driver.clickItem(view, "tbmain", "bar_unprotect");
        assertEquals(null, editor.getProtectMode());
        assertEquals("B", view.getModel().getValue("restricteditstatus"));
        assertTrue(view.isVisible("bar_protect"));
    }

    /**
     * Adds two term rows to the stored template: party, marked for restricted editing, and price,
     * unmarked. Later tests index the rows in this order.
     */
    static DynamicObject withTerms(DynamicObject model) {
        DynamicObject stored = Driver.load(ENTITY, model.getPkValue());
        stored.getDynamicObjectCollection("redtermentity").addNew().set("bookmark", "party");
        stored.getDynamicObjectCollection("redtermentity").get(0).set("isrestrictedit", true);
        stored.getDynamicObjectCollection("redtermentity").addNew().set("bookmark", "price");
        return Driver.put(stored);
    }

    @Test
    public void restrictedEditingWithWpsAppliesThePermissionsAndTheNewFileReplacesTheOld() throws IOException {
        DynamicObject model = withTerms(model("A", docx("正文")));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        // Begins restricted editing on the default editor. After settle a new file under a new uid
        // replaces the old attachment, the restricted bookmark gets a readonly custom property,
        // and the unrestricted one gets none.
        Driver.clickItem(view, "tbmain", "bar_restrictedit_begin");
        settle(view);
        assertTrue(view.getMessages().contains("开启限制编辑成功。"));
        assertEquals("A", Driver.load(ENTITY, model.getPkValue()).getString("restricteditstatus"));
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(ENTITY, model.getPkValue(), PANEL);
        assertEquals(1, files.size());
        assertNotEquals("u1", files.get(0).get("uid"));
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(stored(model.getPkValue())))) {
            assertEquals("readonly", doc.getProperties().getCustomProperties().getProperty("bookmark.party").getLpwstr());
            assertFalse(doc.getProperties().getCustomProperties().contains("bookmark.price"));
        }

        // Ending restricted editing turns the party property to editable and stores
        // restricteditstatus B.
        Driver.clickItem(view, "tbmain", "bar_restrictedit_end");
        settle(view);
        assertTrue(view.getMessages().contains("关闭限制编辑成功。"));
        assertEquals("B", Driver.load(ENTITY, model.getPkValue()).getString("restricteditstatus"));
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(stored(model.getPkValue())))) {
            assertEquals("editable", doc.getProperties().getCustomProperties().getProperty("bookmark.party").getLpwstr());
        }
    }

    @Test
    public void restrictedEditingWithYozoRenamesTheBookmarks() {
        System.setProperty("kd.weboffice.edittype", "4");
        DynamicObject model = withTerms(model("A", docx("正文")));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        WebOffice editor = view.getControl("webofficeap");
        // Places both bookmarks in the editor so that their renaming can be observed.
        editor.putMark("party", 0, 0);
        editor.putMark("price", 0, 0);
        // Under edit type 4 the restricted bookmark is renamed with the _ResEdit suffix, both in
        // the editor and in the stored term row. price is unrestricted and keeps its name, and
        // ending restricted editing restores party.
        Driver.clickItem(view, "tbmain", "bar_restrictedit_begin");
        settle(view);
        assertTrue(editor.getMarks().keySet().contains("party_ResEdit"));
        assertTrue(editor.getMarks().keySet().contains("price"));
        DynamicObject stored = Driver.load(ENTITY, model.getPkValue());
        assertEquals("party_ResEdit", stored.getDynamicObjectCollection("redtermentity").get(0).getString("bookmark"));
        assertEquals("A", stored.getString("restricteditstatus"));

        Driver.clickItem(view, "tbmain", "bar_restrictedit_end");
        settle(view);
        assertTrue(editor.getMarks().keySet().contains("party"));
        assertEquals("B", Driver.load(ENTITY, model.getPkValue()).getString("restricteditstatus"));
    }

    @Test
    public void restrictedEditingWithYozoRenamesOnlyTheRowOfTheRestrictedBookmark() {
        System.setProperty("kd.weboffice.edittype", "4");
        DynamicObject stored = Driver.load(ENTITY, withTerms(model("A", docx("正文"))).getPkValue());
        // Renames the second, unrestricted row to party2, a name that also starts with party, to
        // show that only the restricted row gets the suffix.
        stored.getDynamicObjectCollection("redtermentity").get(1).set("bookmark", "party2");
        Driver.put(stored);
        FormView view = open(stored.getPkValue(), OperationStatus.EDIT);
        Driver.clickItem(view, "tbmain", "bar_restrictedit_begin");
        settle(view);
        DynamicObject saved = Driver.load(ENTITY, stored.getPkValue());
        assertEquals("party_ResEdit", saved.getDynamicObjectCollection("redtermentity").get(0).getString("bookmark"));
        assertEquals("party2", saved.getDynamicObjectCollection("redtermentity").get(1).getString("bookmark"));
    }

    @Test
    public void uploadingAModelFileThroughTheSelectionPageReplacesTheFileAndClearsTheTerms() {
        byte[] chosen = docx("选用范本");
        // The status C template, numbered MB-9, supplies the chosen file; the status A template is
        // the one being edited.
        DynamicObject audited = model("C", chosen, "number", "MB-9");
        DynamicObject model = withTerms(model("A", docx("旧范本")));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        Driver.clickItem(view, "tbmain", "bar_uploadmodel");
        FormView select = view.getChildren().get(0);
        // The first row of the selection page holds the status C template.
        assertEquals(audited.getPkValue(), ((DynamicObject) select.getModel().getValue("conmodel", 0)).getPkValue());
        ((kd.bos.form.control.EntryGrid) select.getControl("entryentity")).selectRows(0);
        // Confirming and closing the selection page hands the choice back; settle then loads the
        // file into the editor and stores it.
        Driver.operate(select, "confirm");
        Driver.close(select);
        settle(view);
        assertEquals(chosen.length, stored(model.getPkValue()).length);
        assertEquals(chosen.length, ((WebOffice) view.getControl("webofficeap")).getDocument().length);
        DynamicObject saved = Driver.load(ENTITY, model.getPkValue());
        // Replacing the file empties the term rows and stores restricteditstatus B.
        assertTrue(saved.getDynamicObjectCollection("redtermentity").isEmpty());
        assertEquals("B", saved.getString("restricteditstatus"));
    }

    @Test
    public void removeAndDownloadTheModelFile() {
        DynamicObject model = model("A", docx("正文"));
        FormView viewing = open(model.getPkValue(), OperationStatus.VIEW);
        // In VIEW status the download is issued at once, with a path.
        Driver.clickItem(viewing, "tbmain", "bar_downloadmodel");
        assertTrue(viewing.getActions().stream().anyMatch(a -> a.startsWith("download ") && a.contains("path=")));

        FormView editing = open(model.getPkValue(), OperationStatus.EDIT);
        // While editing, download waits for the client to save the document, so the action appears
        // only after settle.
        Driver.clickItem(editing, "tbmain", "bar_downloadmodel");
        assertTrue(editing.getActions().stream().noneMatch(a -> a.startsWith("download ")));
        settle(editing);
        assertTrue(editing.getActions().stream().anyMatch(a -> a.startsWith("download ")));

        // Remove deletes the panel attachment; a second remove finds none and reports that no file
        // was uploaded.
        Driver.clickItem(editing, "tbmain", "bar_removemodel");
        assertTrue(AttachmentServiceHelper.getAttachments(ENTITY, model.getPkValue(), PANEL).isEmpty());
        Driver.clickItem(editing, "tbmain", "bar_removemodel");
        assertTrue(editing.getMessages().contains("未上传范本文件，无法删除。"));
    }

    @Test
    public void copyingATemplateCopiesItsFiles() {
        byte[] document = docx("范本正文");
        DynamicObject model = model("A", document);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(ENTITY);
        parameter.setPkId(model.getPkValue());
        parameter.setStatus(OperationStatus.ADDNEW);
        // iscopy with sourceId makes an ADDNEW form a copy of the source. The copy gets a new key,
        // the source's name and its own stored copy of the file at a different path.
        parameter.setCustomParam("iscopy", Boolean.TRUE);
        parameter.setCustomParam("sourceId", model.getPkValue());
        FormView copy = Driver.showWithout(parameter, GATED, VARIABLES);
        Object copyPk = copy.getModel().getDataEntity().getPkValue();
        assertNotEquals(model.getPkValue(), copyPk);
        assertEquals("采购范本", Driver.load(ENTITY, copyPk).getString("name"));
        assertEquals(document.length, stored(copyPk).length);
        assertNotEquals(AttachmentServiceHelper.getAttachments(ENTITY, model.getPkValue(), PANEL).get(0).get("relativeUrl"),
            AttachmentServiceHelper.getAttachments(ENTITY, copyPk, PANEL).get(0).get("relativeUrl"));
    }

    @Test
    public void saveopIsSilentAndBizchangeIsTaggedWithItsSource() {
        DynamicObject model = model("A", docx("正文"));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        // saveop runs without showing a message.
        assertFalse(view.invokeOperation("saveop").isShowMessage());
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        ModelContractOfficePlugin plugin = (ModelContractOfficePlugin) view.getPlugins().get(0);
        // Calls beforeDoOperation directly; for bizchange the plug-in sets the bizchangesrc option
        // variable to A.
        plugin.beforeDoOperation(new kd.bos.form.events.BeforeDoOperationEventArgs(
            new kd.bos.form.operate.DefaultDynamicFormOperate("bizchange", option, view)));
        assertEquals("A", option.getVariableValue("bizchangesrc"));
    }

    @Test
    public void aFailedDocumentSaveStopsTheOperation() {
        DynamicObject model = model("A", docx("正文"));
        FormView view = open(model.getPkValue(), OperationStatus.EDIT);
        // Simulates a pending document save: the upload_key cache entry names the save in
        // progress, and the reply reports the space as full.
        view.getPageCache().put("upload_key", "upload_save");
        Map<String, Object> reply = new HashMap<>();
        reply.put("id", "beforeUpload_save");
        reply.put("data", "{\"data\":{\"error\":false,\"result\":\"SpaceFull\"}}");
        ((ModelContractOfficePlugin) view.getPlugins().get(0)).onGetCustomParam(
            new kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent(view.getControl("webofficeap"), reply));
        // The failure message is shown, the upload_key entry is removed and the save operation
        // never runs.
        assertTrue(view.getMessages().contains("文件保存失败，空间已满。"));
        assertEquals(null, view.getPageCache().get("upload_key"));
        assertTrue(Driver.operationsRun().stream().noneMatch(r -> "save".equals(r.key)));
    }
}
