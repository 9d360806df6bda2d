/*
 * Tests the page that lists files from audited, enabled model templates and binds the chosen ones
 * to one target template's attachment field. Each test starts from a reset Driver store that holds
 * a target template. The helpers upload text into Files.STORAGE, attach the stored path to a
 * template, and open the page with custom parameters naming the target. Each test then drives the
 * page, either through the grid and the confirm operation or through toolbar upload events. It
 * checks what AttachmentServiceHelper reports as bound to the target and what the page returns.
 */
package kd.conc.cons.formplugin.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.host.Driver;
import kd.bos.host.Files;
import kd.bos.host.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** The model file selection page (SelectModelFilePlugin). */
public class SelectModelFileTest {
    /**
     * The same entity holds both the listed templates and the target, so every template record in
     * these tests is created under this name.
     */
    private static final String ENTITY = "mscon_modelcontract";
    private Object target;

    @Before
    public void setUp() {
        // Clears everything from earlier tests so the row counts and bound-attachment lists below
        // start from an empty store.
        Driver.reset();
        // The target has no attachments of its own, so it adds no rows to the listing; it only
        // receives what the page binds.
        target = Driver.put(ENTITY, "number", "MB-0", "status", "A").getPkValue();
    }

    /**
     * Returns the storage path that Files.STORAGE hands back. The text is encoded as UTF-8 so
     * later byte comparisons decode it the same way.
     */
    private static String file(String name, String text) {
        return Files.STORAGE.upload(new FileItem(name, "/files/" + name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    private static void attach(Object pk, String name, String text) {
        Map<String, Object> upload = new java.util.HashMap<>();
        // The uid is the file name, so a bound attachment can later be matched to its source by
        // uid.
        upload.put("uid", name);
        upload.put("name", name);
        // The url is the storage path from file, which is what lets the confirm test read the
        // copied bytes back.
        upload.put("url", file(name, text));
        AttachmentServiceHelper.upload(ENTITY, pk, "modelattachment", java.util.Collections.singletonList(upload));
    }

    private FormView open() {
        // The four custom parameters tell the page which page, entity, record and attachment field
        // to bind into; conPkId is the target created in setUp.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mscon_selectmodelfile");
        parameter.setCustomParam("conPageId", "p1");
        parameter.setCustomParam("conFormId", ENTITY);
        parameter.setCustomParam("conPkId", target);
        parameter.setCustomParam("conAttachmentField", "modelattachment");
        return Driver.show(parameter);
    }

    @Test
    public void listsTheFilesOfAuditedEnabledTemplatesAndConfirmBindsTheChosenOnes() {
        DynamicObject older = Driver.put(ENTITY, "number", "MB-1", "status", "C", "enable", "1");
        DynamicObject newer = Driver.put(ENTITY, "number", "MB-2", "status", "C", "enable", "1");
        // This template is audited but has enable "0" and no files, so it contributes nothing to
        // the listing.
        Driver.put(ENTITY, "number", "MB-3", "status", "C", "enable", "0");
        attach(older.getPkValue(), "一.docx", "一");
        attach(newer.getPkValue(), "二.docx", "二二");
        // This record has status "A", meaning it is not audited, so its file must not be listed
        // even though it has one.
        DynamicObject disabled = Driver.put(ENTITY, "number", "MB-3", "status", "A");
        attach(disabled.getPkValue(), "三.docx", "三");
        // A size of 2048 gives a worked value for the size column: 2048 / 1024 = 2, shown with two
        // decimals as "2.00KB".
        DynamicObject rowFile = Driver.put("bd_attachment", "name", "附表.xlsx", "size", 2048, "url", file("附表.xlsx", "x"));
        // Adds the row file through an entry row's attachment field of the newer template, so the
        // listing has to read row-level attachments as well as the template's own attachment
        // field.
        DynamicObject withRow = Driver.load(ENTITY, newer.getPkValue());
        withRow.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("attachment").addNew()
            .set("fbasedataid", rowFile.getPkValue());
        Driver.put(withRow);

        FormView view = open();
        // Three rows come back: the newer template's attached file, then its entry-row file, then
        // the older template's file.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("二.docx", view.getModel().getValue("filename", 0));
        assertEquals("附表.xlsx", view.getModel().getValue("filename", 1));
        assertEquals("2.00KB", view.getModel().getValue("filesizeformat", 1));
        assertEquals("一.docx", view.getModel().getValue("filename", 2));

        ((EntryGrid) view.getControl("entryentity")).selectRows(2);
        Driver.operate(view, "confirm");
        List<Map<String, Object>> bound = AttachmentServiceHelper.getAttachments(ENTITY, target, "modelattachment");
        assertEquals(1, bound.size());
        assertEquals("一.docx", bound.get(0).get("name"));
        // The bound file must hold the original bytes, so confirm has to carry the stored content
        // and not just the name.
        assertEquals("一", new String(Files.STORAGE.bytes((String) bound.get(0).get("relativeUrl")), StandardCharsets.UTF_8));
        // The page returns the bound attachment list, and its uid must match what the target now
        // holds.
        assertEquals(bound.get(0).get("uid"), ((List<Map<String, Object>>) view.getReturnData()).get(0).get("uid"));
    }

    @Test
    public void uploadedLocalFilesAreBoundAndTheFormCloses() {
        FormView view = open();
        Toolbar toolbar = view.getControl("toolbarap");
        // The event carries a storage path as its single url, the same form that file produces.
        UploadEvent upload = new UploadEvent(toolbar, new Object[] {file("本地.docx", "本地")}, "toolbarap");
        // upload must run on every listener before afterUpload, because the binding and the
        // closing of the form happen across the two calls.
        toolbar.getUploadListeners().forEach(l -> l.upload(upload));
        toolbar.getUploadListeners().forEach(l -> l.afterUpload(upload));
        assertTrue(view.isClosed());
        List<Map<String, Object>> bound = AttachmentServiceHelper.getAttachments(ENTITY, target, "modelattachment");
        assertEquals("本地.docx", bound.get(0).get("name"));
        // The returned type is taken from the file extension, so a file named with ".docx" yields
        // "docx".
        assertEquals("docx", ((List<Map<String, Object>>) view.getReturnData()).get(0).get("type"));
    }
}
