// Stand-in of the host platform (kd.bos): the web-office control. The document server is not rebuilt:
// the control holds the open document (its bytes, or a new blank one) and tells its data listeners.
// The editor's text model: the document's text, its bookmarks (ranges of the text) and the user's
// selection. The bookmark commands a form sends reach the editor in the browser and are carried out
// in their order when the editor runs (run()); their answers then reach every data listener. A stored
// document opens by its url (its text and bookmarks read from the Word file); saving puts the document in
// the temp file cache, tells the upload listeners and answers with the result; the editor is read-only
// or protected as the form asks.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.host.Files;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private WebOfficeFileType newFileType;
    private byte[] document;
    private final StringBuilder text = new StringBuilder();
    private final Map<String, int[]> marks = new LinkedHashMap<>();
    private int selStart;
    private int selEnd;
    private final List<Runnable> commands = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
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

    // ---- the editor's text model (the user's side: what the document holds and selects)

    public String getText() {
        return text.toString();
    }

    public void setText(String value) {
        text.setLength(0);
        text.append(value);
        marks.clear();
        selStart = selEnd = 0;
    }

    /** A bookmark the document already holds, over the text from start to end (end excluded). */
    public void putMark(String name, int start, int end) {
        marks.put(name, new int[] {start, end});
    }

    /** The user selects the text from start to end (end excluded). */
    public void select(int start, int end) {
        selStart = start;
        selEnd = end;
    }

    public String getSelectedText() {
        return text.substring(selStart, selEnd);
    }

    /** The bookmarks in document order of creation, each with the text it holds. */
    public Map<String, String> getMarks() {
        Map<String, String> result = new LinkedHashMap<>();
        marks.forEach((name, range) -> result.put(name, text.substring(range[0], range[1])));
        return result;
    }

    /** Carries out the commands sent so far, in order, with those their answers send; gives their count. */
    public int run() {
        int count = 0;
        while (!commands.isEmpty()) {
            commands.remove(0).run();
            count++;
        }
        return count;
    }

    private void replace(int start, int end, String value) {
        text.replace(start, end, value);
        int delta = value.length() - (end - start);
        for (int[] range : marks.values()) {
            range[0] = range[0] <= start ? range[0] : range[0] >= end ? range[0] + delta : start;
            range[1] = range[1] <= start ? range[1] : range[1] >= end ? range[1] + delta : start + value.length();
        }
        selStart = start + value.length();
        selEnd = selStart;
    }

    private void insertMark(String name, String value) {
        int start = selStart;
        replace(selStart, selEnd, value);
        marks.put(name, new int[] {start, start + value.length()});
    }

    private void deleteMark(String name) {
        int[] range = marks.remove(name);
        if (range != null) {
            replace(range[0], range[1], "");
        }
    }

    // ---- commands a form sends to the editor

    public void addBookmarkForSelection(String name) {
        commands.add(() -> marks.put(name, new int[] {selStart, selEnd}));
    }

    /** The bookmark over the characters from start to end (end excluded). */
    public void addMarkInRange(String name, int start, int end) {
        commands.add(() -> marks.put(name, new int[] {start, end}));
    }

    /** Answers with the text of the bookmark (empty when there is none). */
    public void getTextByBookmark(String name) {
        commands.add(() -> {
            int[] range = marks.get(name);
            String value = range == null ? "" : text.substring(range[0], range[1]);
            WebOfficeBookmarkValueEvent event = new WebOfficeBookmarkValueEvent(this, name, value);
            new ArrayList<>(dataListeners).forEach(l -> l.onGetTextByBookmark(event));
        });
    }

    /** Answers with the names of all bookmarks, under the request's id. */
    public void getAllBookmarks(String id) {
        commands.add(() -> {
            WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(this, id, new ArrayList<>(marks.keySet()));
            new ArrayList<>(dataListeners).forEach(l -> l.onGetAllBookmarks(event));
        });
    }

    /** Puts the mark's value in place of the selection, as a bookmark named by the mark's field. */
    public void addMarks(WebOfficeMark mark) {
        commands.add(() -> insertMark(mark.getField(), mark.getValue()));
    }

    /** Puts a table in place of the selection (cells split by tabs, rows by line breaks), as a bookmark. */
    public void addTable(String name, String[][] data) {
        List<String> rows = new ArrayList<>();
        for (String[] row : data) {
            rows.add(String.join("\t", row));
        }
        commands.add(() -> insertMark(name, String.join("\n", rows)));
    }

    /** Removes the bookmarks with what they hold. */
    public void deleteMarks(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        commands.add(() -> copy.forEach(this::deleteMark));
    }

    /** Puts each mark's value in place of what its bookmark holds. */
    public void modifyMarks(List<WebOfficeMark> list) {
        List<WebOfficeMark> copy = new ArrayList<>(list);
        commands.add(() -> {
            for (WebOfficeMark mark : copy) {
                int[] range = marks.get(mark.getField());
                if (range != null) {
                    int start = range[0];
                    replace(range[0], range[1], mark.getValue());
                    range[0] = start;
                    range[1] = start + mark.getValue().length();
                }
            }
        });
    }

    /** Selects what the bookmark holds. */
    public void locateMark(String name) {
        commands.add(() -> {
            int[] range = marks.get(name);
            if (range != null) {
                select(range[0], range[1]);
            }
        });
    }

    /** Removes the selected text and the bookmark. */
    public void deleteSelectedAreaEditBookmark(String name) {
        commands.add(() -> {
            replace(selStart, selEnd, "");
            marks.remove(name);
        });
    }

    // ---- the stored document: open, save, read-only and protection

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** Opens the document of the url (a stored file by its path parameter, or a temp file) for the user:
     * its text (paragraphs by line) and bookmarks (where their paragraphs start). */
    public void open(String url, String userName) {
        String path = UrlUtil.getParam(url, "path");
        String key = path == null ? url : URLDecoder.decode(path, StandardCharsets.UTF_8);
        this.url = url;
        this.userName = userName;
        this.fileName = key.substring(key.lastIndexOf('/') + 1);
        this.document = Files.STORAGE.exists(key) ? Files.STORAGE.bytes(key)
            : Files.TEMP.exists(key) ? Files.TEMP.bytes(key) : Files.TEMP.bytes(url);
        setText("");
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(document))) {
            for (XWPFParagraph paragraph : doc.getParagraphs()) {
                int start = text.length();
                for (CTBookmark bookmark : paragraph.getCTP().getBookmarkStartList()) {
                    marks.put(bookmark.getName(), new int[] {start, start});
                }
                text.append(paragraph.getText()).append('\n');
            }
        } catch (IOException | RuntimeException e) {
            // not a Word document: no text, no bookmarks
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    /** Renames the bookmark (it keeps its place). */
    public void renameBookmark(String name, String newName) {
        Map<String, int[]> renamed = new LinkedHashMap<>();
        marks.forEach((mark, range) -> renamed.put(mark.equals(name) ? newName : mark, range));
        marks.clear();
        marks.putAll(renamed);
    }

    /** The editor raises a custom event with the data. */
    public void raiseCustomEvent(Map<String, Object> data) {
        commands.add(() -> new ArrayList<>(dataListeners).forEach(l -> l.onGetCustomParam(new WebOfficeCustomEvent(this, data))));
    }

    /** The editor saves the document under the name (its own name when none): the file goes to the temp
     * file cache and up to the upload listeners; then the result comes back as a custom event
     * {"id": id, "data": "{\"data\":{\"result\":...}}"} (SaveEmptyFile for an empty document). */
    public void save(String name, String id) {
        commands.add(() -> {
            byte[] bytes = document == null || document.length > 0 || newFileType != WebOfficeFileType.word
                ? document : blankWord();
            String result = bytes == null || bytes.length == 0 ? "SaveEmptyFile" : "ok";
            if (bytes != null && bytes.length > 0) {
                String saveName = name != null ? name : fileName != null ? fileName : "document.docx";
                Map<String, Object> file = new HashMap<>();
                file.put("url", Files.TEMP.saveAsFullUrl(saveName, new ByteArrayInputStream(bytes), 3600));
                file.put("name", saveName);
                UploadEvent event = new UploadEvent(this, new Object[] {file}, getKey());
                new ArrayList<>(uploadListeners).forEach(l -> l.upload(event));
                new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(event));
            }
            Map<String, Object> data = new HashMap<>();
            data.put("id", id);
            data.put("data", "{\"data\":{\"error\":false,\"result\":\"" + result + "\"}}");
            new ArrayList<>(dataListeners).forEach(l -> l.onGetCustomParam(new WebOfficeCustomEvent(this, data)));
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
