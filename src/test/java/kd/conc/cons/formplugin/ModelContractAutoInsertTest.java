/*
 * Drives the model-contract editor's smart insert and tda insert against an in-memory WebOffice
 * document. setUp stores a template, two variables PARTYA and PARTYB, and an enabled pick mapping
 * that ties the document texts 甲方 and 乙方 to them. attach() stores the file as the template's
 * attachment, and each test queues editor requests and applies them with Driver.runOffice before
 * asserting. The confirm dialog's showtype follows the file: A for a non-docx file, B for a docx
 * that already holds tda sites, and C for one that holds none.
 */
package kd.conc.cons.formplugin;

import static kd.conc.cons.formplugin.ModelContractVarPluginTest.OFFICE;
import static kd.conc.cons.formplugin.ModelContractVarPluginTest.document;
import static kd.conc.cons.formplugin.ModelContractVarPluginTest.office;
import static kd.conc.cons.formplugin.ModelContractVarPluginTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.host.FormView;

/** Smart insert of the template's variables (J9) and the older tda items (J10). */
public class ModelContractAutoInsertTest {
    /**
     * Each paragraph is a label followed by a blank; only 甲方 and 乙方 have mapping rows, so the
     * amount line is expected to stay as it is.
     */
    static final String[] PARAGRAPHS = {"甲方：________", "乙方：________", "合同金额：____元"};
    static final String TEXT = String.join("\n", PARAGRAPHS);

    DynamicObject org;
    DynamicObject template;

    @Before
    public void setUp() throws IOException {
        Driver.reset();
        org = Driver.put("bos_org", "number", "O1", "name", "总部");
        template = Driver.put("mscon_modelcontract", "number", "MC1", "name", "采购合同范本", "createorg", org);
        DynamicObject partyA = Driver.put("mscon_vardata", "number", "PARTYA", "name", "甲方名称", "vartype", "A");
        DynamicObject partyB = Driver.put("mscon_vardata", "number", "PARTYB", "name", "乙方名称", "vartype", "A");
        // Each row pairs a label as it appears in the document with the variable whose name
        // replaces its blank.
        DynamicObject mapping = Driver.record("mscon_pickmapping", "number", "PM1", "picksource", "A", "enable", "1");
        DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
        row.set("pickfieldnumber", "甲方");
        row.set("vardata", partyA);
        row = mapping.getDynamicObjectCollection("entryentity").addNew();
        row.set("pickfieldnumber", "乙方");
        row.set("vardata", partyB);
        Driver.put(mapping);
    }

    void attach(String name, byte[] bytes) {
        // The path is built from the template key and the file name, and the attachment row stores
        // the key in finterid as a string.
        String path = "/mscon/" + template.getPkValue() + "/" + name;
        Files.STORAGE.upload(new FileItem(name, path, new ByteArrayInputStream(bytes)));
        Driver.put("bos_attachment", "finterid", String.valueOf(template.getPkValue()), "ffileid", path, "fattachmentname", name);
    }

    static byte[] docx() throws IOException {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String paragraph : PARAGRAPHS) {
                document.createParagraph().createRun().setText(paragraph);
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    static byte[] doc() throws IOException {
        // Writes an empty POIFS container and returns its bytes; attached under a .doc name, it
        // drives the non-docx paths.
        try (POIFSFileSystem fs = new POIFSFileSystem(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            fs.writeFilesystem(out);
            return out.toByteArray();
        }
    }

    /** The editor answers the bookmark request that the smart insert sends once past its licence check. */
    static FormView confirmView(FormView view) {
        // The bookmark request is sent straight to the editor instead of through the autoinsert
        // operation, which the licence test shows is refused; the dialog is then the last child
        // opened.
        office(view).getAllBookmarks("autoinsert");
        Driver.runOffice(view, OFFICE);
        FormView dialog = view.getChildren().get(view.getChildren().size() - 1);
        assertEquals("mscon_autoinsert", dialog.getFormShowParameter().getFormId());
        return dialog;
    }

    @Test
    public void smartInsertIsRefusedWithoutLicence() throws IOException {
        attach("合同.docx", docx());
        FormView view = open(template.getPkValue());
        document(view, TEXT);
        // Without the licence the operation fails, the message names ICAG, and no editor request
        // is queued, so runOffice does nothing and no dialog opens.
        OperationResult result = Driver.operate(view, "autoinsert");
        assertFalse(result.isSuccess());
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("ICAG")));
        assertEquals(0, Driver.runOffice(view, OFFICE));
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    public void confirmViewInsertsTheSitesTheServiceFinds() throws IOException {
        attach("合同.docx", docx());
        FormView view = open(template.getPkValue());
        document(view, TEXT);
        FormView dialog = confirmView(view);
        assertEquals("C", dialog.getModel().getValue("showtype"));

        Driver.operate(dialog, "insert");
        assertTrue(dialog.isClosed());
        Driver.runOffice(view, OFFICE);
        // Each blank after a mapped label becomes its variable placeholder, each inserted site
        // gets a bookmark with the var_text_tda_ prefix, and one card row is added per variable.
        assertEquals("甲方：${甲方名称}\n乙方：${乙方名称}\n合同金额：____元", office(view).getText());
        assertTrue(office(view).getMarks().keySet().stream().allMatch(m -> m.startsWith("var_text_tda_")));
        assertTrue(view.getMessages().contains("已帮您插入文档中所需变量，可在文档中查看。"));
        assertEquals(2, view.getModel().getEntryRowCount("selectedtextcardentry"));
        assertEquals("甲方名称", view.getModel().getValue("selectedtext", 0));
    }

    @Test
    public void confirmViewClearsExistingSitesAndDownloadsOtherFiles() throws IOException {
        attach("合同.docx", docx());
        FormView view = open(template.getPkValue());
        // indexOf finds the first blank, at index 3 in 甲方：________, so the existing site spans 3
        // to 11 and only the 甲方 line is cleared below.
        document(view, TEXT, "var_text_tda_abcdef_PARTYA", "________");
        FormView dialog = confirmView(view);
        assertEquals("B", dialog.getModel().getValue("showtype"));
        Driver.operate(dialog, "clear");
        Driver.runOffice(view, OFFICE);
        assertEquals("甲方：\n乙方：________\n合同金额：____元", office(view).getText());
        assertTrue(office(view).getMarks().isEmpty());
        assertTrue(view.getMessages().contains("清理成功。"));

        Driver.reset();
        template = Driver.put("mscon_modelcontract", "number", "MC1", "name", "采购合同范本", "createorg", org);
        attach("合同.doc", doc());
        view = open(template.getPkValue());
        dialog = confirmView(view);
        assertEquals("A", dialog.getModel().getValue("showtype"));
        Driver.operate(dialog, "download");
        // Download leaves the dialog open and sends a download action for the file url held in its
        // custom parameters.
        assertFalse(dialog.isClosed());
        String url = dialog.getFormShowParameter().getCustomParam("url");
        assertTrue(url.endsWith("合同.doc"));
        assertTrue(dialog.getActions().contains("download " + url));
    }

    @Test
    public void tdaItemsInsertOnceConfirmedAndClear() throws IOException {
        Driver.put("mscon_vardata", "number", "JE", "name", "合同金额", "vartype", "A");
        attach("合同.docx", docx());
        FormView view = open(template.getPkValue());
        // The existing mark covers the label 合同金额 itself, not its blank, and has no tda in its
        // prefix.
        document(view, TEXT, "var_text_abcdef_JE", "合同金额");
        Driver.clickItem(view, "toolbarap", "tda_insert");
        Driver.runOffice(view, OFFICE);
        // Insertion only happens after the confirmation is answered Yes and the editor requests
        // are run again.
        Driver.answer(view, "tdaInsert", MessageBoxResult.Yes);
        Driver.runOffice(view, OFFICE);
        assertEquals("甲方：${甲方名称}\n乙方：${乙方名称}\n合同金额：____元", office(view).getText());
        assertEquals(3, view.getModel().getEntryRowCount("selectedtextcardentry"));

        Driver.clickItem(view, "toolbarap", "tda_insert");
        Driver.runOffice(view, OFFICE);
        // While tda sites exist, a second insert is refused with a message and asks for no
        // confirmation.
        assertTrue(view.getMessages().contains("请先清理合同要素"));
        assertTrue(view.getConfirms().isEmpty());

        Driver.clickItem(view, "toolbarap", "tda_clear");
        Driver.runOffice(view, OFFICE);
        assertEquals("甲方：\n乙方：\n合同金额：____元", office(view).getText());
        // Clearing removes only the tda sites and their text, keeping the JE mark and its card
        // row.
        assertEquals("[var_text_abcdef_JE]", office(view).getMarks().keySet().toString());
        assertEquals(1, view.getModel().getEntryRowCount("selectedtextcardentry"));
        assertEquals("合同金额", view.getModel().getValue("selectedtext", 0));
    }

    @Test
    public void tdaInsertRefusesNonDocx() throws IOException {
        attach("合同.doc", doc());
        FormView view = open(template.getPkValue());
        document(view, TEXT);
        Driver.clickItem(view, "toolbarap", "tda_insert");
        Driver.runOffice(view, OFFICE);
        Driver.answer(view, "tdaInsert", MessageBoxResult.Yes);
        Driver.runOffice(view, OFFICE);
        // For a .doc attachment, the confirmed insert stops with the docx-only message and leaves
        // the text untouched.
        assertTrue(view.getMessages().contains("仅支持docx格式，请转换文件格式后重试。"));
        assertEquals(TEXT, office(view).getText());
    }
}
