package kd.conc.cons.formplugin.basedata;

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
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.host.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** The model contract's document editor (ModelContractOfficePlugin), on a layout without the gated plug-in. */
public class ModelContractOfficeTest {
    static final String ENTITY = "mscon_modelcontract";
    static final String PANEL = "modelattachment";

    @Before
    public void setUp() {
        Driver.reset();
        Driver.put("bos_user", "id", 7L, "number", "u7", "name", "张三");
        Driver.login(7L, 0L);
    }

    @After
    public void tearDown() {
        System.clearProperty("kd.weboffice.edittype");
    }

    static byte[] docx(String text, String... bookmarks) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText(text);
            for (String b : bookmarks) {
                p.getCTP().addNewBookmarkStart().setName(b);
            }
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stored model contract with its document on the model panel (uid u1). */
    static DynamicObject model(String status, byte[] document, Object... values) {
        DynamicObject model = Driver.record(ENTITY, "number", "MB-1", "name", "采购范本", "status", status);
        for (int i = 0; i < values.length; i += 2) {
            model.set((String) values[i], values[i + 1]);
        }
        Driver.put(model);
        attach(model.getPkValue(), "u1", "范本.docx", document);
        return model;
    }

    static void attach(Object pk, String uid, String name, byte[] document) {
        String path = Files.STORAGE.upload(new FileItem(name, "/files/" + pk + "/" + uid + "/" + name,
            new ByteArrayInputStream(document)));
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", name);
        file.put("url", path);
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(file);
        AttachmentServiceHelper.upload(ENTITY, pk, PANEL, files);
    }

    static FormView open(Object pk, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("mscon_modelcontract_office");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        FormView view = Driver.show(parameter);
        view.replyClient();
        return view;
    }

    static byte[] stored(Object pk) {
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(ENTITY, pk, PANEL);
        assertEquals(1, files.size());
        return Files.STORAGE.bytes((String) files.get(0).get("relativeUrl"));
    }

    @Test
    public void theModelDocumentOpensInTheEditorAndANewTemplateGetsANewWordDocument() {
        byte[] document = docx("范本正文", "party");
        DynamicObject model = model("A", document);
        WebOffice editor = open(model.getPkValue(), OperationStatus.EDIT).getControl("webofficeap");
        assertTrue(editor.getUrl().contains("path="));
        assertEquals(document.length, editor.getDocument().length);
        assertTrue(editor.getBookmarks().contains("party"));
        assertFalse(editor.isShowNoChangeTip());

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
        Driver.clickItem(view, "tbmain", "bar_save");
        assertTrue(Driver.operationsRun().stream().noneMatch(r -> "save".equals(r.key)));
        view.replyClient();
        assertTrue(Driver.operationsRun().stream().anyMatch(r -> "save".equals(r.key)));
        assertEquals(edited.length, stored(model.getPkValue()).length);
    }
}
