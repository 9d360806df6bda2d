// Stand-in of the host platform (kd.bos): the web-office control. The document server is not rebuilt:
// the control holds the open document (its bytes, or a new blank one) and tells its data listeners.
// The editor's text model: the document's text, its bookmarks (ranges of the text) and the user's
// selection. The commands a form sends reach the editor in the browser and its answers (save status,
// uploads, bookmarks, document info) come back later: they wait in a queue and are carried out in their
// order when the editor runs (run(); Driver.runOffice). A document's paragraphs
// are read with Apache POI: an opened document fills the text model (its paragraphs joined by line breaks,
// its bookmarks over their text), and a save writes the text model into the document it uploads. A document
// that is not a .docx (a .pdf, a .doc) opens with an empty text model and a save uploads it as it is.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;

import com.alibaba.fastjson.JSON;

import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.host.Files;

public class WebOffice extends Control {
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private WebOfficeFileType newFileType;
    private byte[] document;
    /** The document is not a .docx: the text model was not read from it. */
    private boolean unreadable;
    private final StringBuilder text = new StringBuilder();
    private final Map<String, int[]> marks = new LinkedHashMap<>();
    private int selStart;
    private int selEnd;
    private final List<Runnable> commands = new ArrayList<>();
    private boolean readOnly;
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final Map<String, Boolean> itemVisible = new HashMap<>();
    private String url;
    private String savedState;
    private WebOfficeTrackingType trackingMode;
    private String located;
    private String protectMode;

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    /** Opens a new blank document of the type. */
    public void openNew(WebOfficeFileType type) {
        newFileType = type;
        document = new byte[0];
        read();
    }

    public WebOfficeFileType getNewFileType() {
        return newFileType;
    }

    public byte[] getDocument() {
        return document;
    }

    /** The document's content as the user edited it: the text model is read from it. */
    public void setDocument(byte[] document) {
        this.document = document;
        read();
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
        located = name;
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

    // ---- the editor's script API and its answers

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Opens the stored document of the url (its path, or its "path" parameter). */
    public void open(String url, String userName) {
        this.url = url;
        String path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
        document = Files.STORAGE.exists(path) ? Files.STORAGE.bytes(path) : Files.TEMP.bytes(url);
        read();
        savedState = state();
    }

    public String getUrl() {
        return url;
    }

    /** The editor saves the document under the name: the text model is written into it, it is uploaded to the
     * temp file cache and the upload listeners hear of it with the callback key. */
    public void save(String name, String callbackKey) {
        commands.add(() -> upload(name, callbackKey));
    }

    private void upload(String name, String callbackKey) {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        document = write();
        savedState = state();
        file.put("url", Files.TEMP.saveAsFullUrl(name, new ByteArrayInputStream(document), 3600));
        UploadEvent event = new UploadEvent(this, new Object[] {file}, callbackKey);
        new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(event));
    }

    public void setTrackingMode(String userName, WebOfficeTrackingType mode) {
        trackingMode = mode;
    }

    public WebOfficeTrackingType getTrackingMode() {
        return trackingMode;
    }

    /** Asks whether the bookmark exists; the answer names it. */
    public void checkBookmark(String bookmark) {
        commands.add(() -> dataListeners.forEach(l -> l.onGetBookmarkCheckResult(
            new WebOfficeBookmarkCheckEvent(this, bookmark, marks.containsKey(bookmark)))));
    }

    /**
     * A command of the editor's script API, as the web-office services send it: readOnly {value},
     * visible {item, value}, showNoChangeTip {value}, addMark {name, start, end}, clearMarks {names},
     * locate {name}, initListener {id}, save {id}, afterSave {id}, documentInfo {id, range, content},
     * protect {mode, password}, unprotect {}, renameMarks {name, newName} (every bookmark whose name holds
     * the name).
     * Those with an id answer onGetCustomParam with {id, data}.
     */
    @SuppressWarnings("unchecked")
    public void command(String command, Map<String, Object> args) {
        switch (command) {
            case "readOnly":
                readOnly = Boolean.TRUE.equals(args.get("value"));
                break;
            case "visible":
                itemVisible.put((String) args.get("item"), Boolean.TRUE.equals(args.get("value")));
                break;
            case "showNoChangeTip":
                itemVisible.put("NoChangeTip", Boolean.TRUE.equals(args.get("value")));
                break;
            case "addMark":
                marks.put((String) args.get("name"), new int[] {(Integer) args.get("start"), (Integer) args.get("end")});
                break;
            case "clearMarks":
                ((List<String>) args.get("names")).forEach(marks::remove);
                break;
            case "locate":
                locateMark((String) args.get("name"));
                break;
            case "protect":
                protectMode = (String) args.get("mode");
                break;
            case "unprotect":
                protectMode = null;
                break;
            case "renameMarks":
                renameMarks((String) args.get("name"), (String) args.get("newName"));
                break;
            case "initListener":
            case "afterSave":
                answer((String) args.get("id"), null);
                break;
            case "save":
                String id = (String) args.get("id");
                if (document == null || state().equals(savedState)) {
                    answer(id, "{\"data\":{\"error\":false,\"result\":\"nochange\"}}");
                } else {
                    commands.add(() -> upload(name(), getKey()));
                    answer(id, "{\"data\":{\"error\":false,\"result\":\"ok\"}}");
                }
                break;
            case "documentInfo":
                commands.add(() -> answerNow((String) args.get("id"), documentInfo(Boolean.TRUE.equals(args.get("range")),
                    Boolean.TRUE.equals(args.get("content")))));
                break;
            default:
                throw new IllegalArgumentException(command);
        }
    }

    /** The open file's name (a new document has none yet). */
    private String name() {
        if (url == null) {
            return "";
        }
        String path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void answer(String id, String data) {
        commands.add(() -> answerNow(id, data));
    }

    private void answerNow(String id, String data) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", id);
        payload.put("data", data);
        WebOfficeCustomEvent event = new WebOfficeCustomEvent(this, payload);
        new ArrayList<>(dataListeners).forEach(l -> l.onGetCustomParam(event));
    }

    /** {status, data: {paragraphs: [{text, start, end}], bookmarks: [{name, text}], content}}. */
    private String documentInfo(boolean range, boolean content) {
        List<Map<String, Object>> paragraphs = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        if (document != null && document.length > 0 && !unreadable) {
            try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(document))) {
                for (XWPFParagraph paragraph : doc.getParagraphs()) {
                    Map<String, Object> p = new HashMap<>();
                    p.put("text", paragraph.getText());
                    p.put("start", text.length());
                    text.append(paragraph.getText());
                    p.put("end", text.length());
                    text.append('\n');
                    paragraphs.add(p);
                }
            } catch (IOException e) {
                Map<String, Object> failed = new HashMap<>();
                failed.put("status", "error");
                failed.put("msg", e.getMessage());
                return JSON.toJSONString(failed);
            }
        }
        List<Map<String, String>> bookmarks = new ArrayList<>();
        marks.forEach((name, r) -> {
            Map<String, String> mark = new HashMap<>();
            mark.put("name", name);
            mark.put("text", text.substring(Math.min(r[0], text.length()), Math.min(r[1], text.length())));
            bookmarks.add(mark);
        });
        Map<String, Object> data = new HashMap<>();
        if (range) {
            data.put("paragraphs", paragraphs);
        }
        if (content) {
            data.put("content", text.toString());
        }
        data.put("bookmarks", bookmarks);
        Map<String, Object> info = new HashMap<>();
        info.put("status", "success");
        info.put("data", data);
        return JSON.toJSONString(info);
    }

    /** What the text model holds: its text and bookmarks. */
    private String state() {
        return text + JSON.toJSONString(marks);
    }

    /** Fills the text model from the document: its paragraphs joined by line breaks, each bookmark over the
     * text between its start and end. A new blank document, or one that is not a .docx, is empty. */
    private void read() {
        setText("");
        unreadable = false;
        if (document == null || document.length == 0) {
            return;
        }
        Map<String, String> names = new HashMap<>();
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(document));
             XmlCursor cursor = doc.getDocument().getBody().newCursor()) {
            int paragraphs = 0;
            while (cursor.hasNextToken()) {
                if (!cursor.toNextToken().isStart()) {
                    continue;
                }
                String element = cursor.getName().getLocalPart();
                String id = cursor.getAttributeText(new QName(W, "id"));
                if ("p".equals(element) && paragraphs++ > 0) {
                    text.append('\n');
                } else if ("t".equals(element)) {
                    text.append(cursor.getTextValue());
                } else if ("bookmarkStart".equals(element)) {
                    names.put(id, cursor.getAttributeText(new QName(W, "name")));
                    marks.put(names.get(id), new int[] {text.length(), text.length()});
                } else if ("bookmarkEnd".equals(element) && names.containsKey(id)) {
                    marks.get(names.get(id))[1] = text.length();
                }
            }
        } catch (NotOfficeXmlFileException e) {
            unreadable = true;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The document with the text model written in: a paragraph a line, each bookmark's start and end around
     * its text. A document that is not a .docx is left as it is. */
    private byte[] write() {
        if (unreadable) {
            return document;
        }
        try (XWPFDocument doc = document == null || document.length == 0 ? new XWPFDocument()
                : new XWPFDocument(new ByteArrayInputStream(document));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            while (!doc.getBodyElements().isEmpty()) {
                doc.removeBodyElement(0);
            }
            XWPFParagraph paragraph = doc.createParagraph();
            StringBuilder run = new StringBuilder();
            List<String> names = new ArrayList<>(marks.keySet());
            for (int i = 0; i <= text.length(); i++) {
                for (int m = 0; m < names.size(); m++) {
                    int[] range = marks.get(names.get(m));
                    if (range[0] == i) {
                        flush(paragraph, run);
                        CTBookmark start = paragraph.getCTP().addNewBookmarkStart();
                        start.setName(names.get(m));
                        start.setId(BigInteger.valueOf(m));
                    }
                    if (range[1] == i) {
                        flush(paragraph, run);
                        paragraph.getCTP().addNewBookmarkEnd().setId(BigInteger.valueOf(m));
                    }
                }
                if (i < text.length() && text.charAt(i) == '\n') {
                    flush(paragraph, run);
                    paragraph = doc.createParagraph();
                } else if (i < text.length()) {
                    run.append(text.charAt(i));
                }
            }
            flush(paragraph, run);
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void flush(XWPFParagraph paragraph, StringBuilder run) {
        if (run.length() > 0) {
            paragraph.createRun().setText(run.toString());
            run.setLength(0);
        }
    }

    /** The bookmarks with their ranges of the text. */
    public Map<String, int[]> getMarkRanges() {
        return marks;
    }

    public boolean isItemVisible(String item) {
        return itemVisible.getOrDefault(item, true);
    }

    public String getLocated() {
        return located;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private void renameMarks(String name, String newName) {
        Map<String, int[]> renamed = new LinkedHashMap<>();
        marks.forEach((mark, range) -> renamed.put(mark.contains(name) ? newName : mark, range));
        marks.clear();
        marks.putAll(renamed);
    }

    /** The protection the document is under (a mode such as "forms"), or null. */
    public String getProtectMode() {
        return protectMode;
    }
}
