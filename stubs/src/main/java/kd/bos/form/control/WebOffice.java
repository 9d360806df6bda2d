// Stand-in of the host platform (kd.bos): the web-office control. The document server is not rebuilt:
// the control holds the open document (its bytes, or a new blank one; its name, bookmarks, read-only
// and protection state) and tells its data listeners. What the document server answers (bookmarks,
// custom events, a saved document uploaded to the upload listeners) comes back after the request, as
// the client's replies (FormView.replyClient).
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.host.Files;
import kd.bos.host.FormView;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private WebOfficeFileType newFileType;
    private byte[] document;
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<String> bookmarks = new ArrayList<>();
    private String url;
    private String fileName;
    private String userName;
    private boolean readOnly;
    private boolean showNoChangeTip = true;
    private String protectMode;

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    public List<WebOfficeDataListener> getDataListeners() {
        return dataListeners;
    }

    /** Opens a new blank document of the type. */
    public void openNew(WebOfficeFileType type) {
        newFileType = type;
        document = new byte[0];
    }

    public WebOfficeFileType getNewFileType() {
        return newFileType;
    }

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    /** Asks whether the document is open; the answer comes back to the data listeners. */
    public void sendOpenStatus() {
        for (WebOfficeDataListener listener : dataListeners) {
            listener.onSendOpenStatus(new WebOfficeOpenStatusEvent(this));
        }
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    private void reply(Runnable reply) {
        ((FormView) getView()).addClientReply(reply);
    }

    /** Opens the document of the url (a stored file by its path parameter, or a temp file) for the user. */
    public void open(String url, String userName) {
        String path = UrlUtil.getParam(url, "path");
        String key = path == null ? url : URLDecoder.decode(path, StandardCharsets.UTF_8);
        this.url = url;
        this.userName = userName;
        this.fileName = key.substring(key.lastIndexOf('/') + 1);
        this.document = Files.STORAGE.exists(key) ? Files.STORAGE.bytes(key)
            : Files.TEMP.exists(key) ? Files.TEMP.bytes(key) : Files.TEMP.bytes(url);
        bookmarks.clear();
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(document))) {
            for (XWPFParagraph paragraph : doc.getParagraphs()) {
                for (CTBookmark bookmark : paragraph.getCTP().getBookmarkStartList()) {
                    bookmarks.add(bookmark.getName());
                }
            }
        } catch (IOException | RuntimeException e) {
            // not a Word document: no bookmarks
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    /** The document's bookmarks, as the document server holds them. */
    public List<String> getBookmarks() {
        return bookmarks;
    }

    public void addBookmark(String name) {
        bookmarks.add(name);
    }

    public void renameBookmark(String name, String newName) {
        bookmarks.replaceAll(b -> b.equals(name) ? newName : b);
    }

    /** The bookmarks come back to the data listeners under the id. */
    public void getAllBookmarks(String id) {
        List<String> names = new ArrayList<>(bookmarks);
        reply(() -> dataListeners.forEach(l -> l.onGetAllBookmarks(new WebOfficeBookmarkEvent(this, id, names))));
    }

    /** The document server raises a custom event with the data. */
    public void raiseCustomEvent(Map<String, Object> data) {
        reply(() -> dataListeners.forEach(l -> l.onGetCustomParam(new WebOfficeCustomEvent(this, data))));
    }

    /** The document server saves the document under the name (its own name when none): the file goes to
     * the temp file cache and up to the upload listeners; then the result comes back as a custom event
     * {"id": id, "data": "{\"data\":{\"result\":...}}"} (SaveEmptyFile for an empty document). */
    public void save(String name, String id) {
        reply(() -> {
            byte[] bytes = document == null || document.length > 0 || newFileType != WebOfficeFileType.word
                ? document : blankWord();
            String result = bytes == null || bytes.length == 0 ? "SaveEmptyFile" : "ok";
            if (bytes != null && bytes.length > 0) {
                String fileName = name != null ? name : this.fileName != null ? this.fileName : "document.docx";
                Map<String, Object> file = new HashMap<>();
                file.put("url", Files.TEMP.saveAsFullUrl(fileName, new ByteArrayInputStream(bytes), 3600));
                file.put("name", fileName);
                UploadEvent event = new UploadEvent(this, new Object[] {file}, getKey());
                uploadListeners.forEach(l -> l.upload(event));
                uploadListeners.forEach(l -> l.afterUpload(event));
            }
            Map<String, Object> data = new HashMap<>();
            data.put("id", id);
            data.put("data", "{\"data\":{\"error\":false,\"result\":\"" + result + "\"}}");
            dataListeners.forEach(l -> l.onGetCustomParam(new WebOfficeCustomEvent(this, data)));
        });
    }

    private static byte[] blankWord() {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph();
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isShowNoChangeTip() {
        return showNoChangeTip;
    }

    public void setShowNoChangeTip(boolean showNoChangeTip) {
        this.showNoChangeTip = showNoChangeTip;
    }

    /** The protection the document is under (a mode such as "forms"), or null. */
    public String getProtectMode() {
        return protectMode;
    }

    public void protect(String mode, String password) {
        this.protectMode = mode;
    }

    public void unprotect() {
        this.protectMode = null;
    }
}
