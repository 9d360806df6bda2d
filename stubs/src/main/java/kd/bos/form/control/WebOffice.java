// Stand-in of the host platform (kd.bos): the web-office control. The document server is not rebuilt:
// the control holds the open document (its bytes, or a new blank one) and tells its data listeners.
// The editor's answers (save status, uploads, bookmarks, document info) come back later, as in the
// browser: they wait in a queue until Driver.editor delivers them. A document's text and paragraphs
// are read with Apache POI; bookmarks added in the editor are kept as named ranges of that text.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import com.alibaba.fastjson.JSON;

import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.host.Files;

import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private WebOfficeFileType newFileType;
    private byte[] document;
    private boolean readOnly;

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final Deque<Runnable> answers = new ArrayDeque<>();
    private final Map<String, int[]> marks = new LinkedHashMap<>();
    private final Map<String, Boolean> itemVisible = new HashMap<>();
    private String url;
    private byte[] saved;
    private WebOfficeTrackingType trackingMode;
    private String located;

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Opens the stored document of the url (its path, or its "path" parameter). */
    public void open(String url, String userName) {
        this.url = url;
        String path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
        document = Files.STORAGE.exists(path) ? Files.STORAGE.bytes(path) : Files.TEMP.bytes(url);
        saved = document;
        marks.clear();
    }

    public String getUrl() {
        return url;
    }

    /** The editor saves the document under the name: it is uploaded to the temp file cache and the upload
     * listeners hear of it with the callback key. */
    public void save(String name, String callbackKey) {
        answers.add(() -> upload(name, callbackKey));
    }

    private void upload(String name, String callbackKey) {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        file.put("url", Files.TEMP.saveAsFullUrl(name, new ByteArrayInputStream(document), 3600));
        saved = document;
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
        answers.add(() -> dataListeners.forEach(l -> l.onGetBookmarkCheckResult(
            new WebOfficeBookmarkCheckEvent(this, bookmark, marks.containsKey(bookmark)))));
    }

    public void getAllBookmarks(String id) {
        answers.add(() -> {
            WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(this, id, new ArrayList<>(marks.keySet()));
            dataListeners.forEach(l -> l.onGetAllBookmarks(event));
        });
    }

    /**
     * A command of the editor's script API, as the web-office services send it: readOnly {value},
     * visible {item, value}, showNoChangeTip {value}, addMark {name, start, end}, clearMarks {names},
     * locate {name}, initListener {id}, save {id}, afterSave {id}, documentInfo {id, range, content}.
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
                located = (String) args.get("name");
                break;
            case "initListener":
            case "afterSave":
                answer((String) args.get("id"), null);
                break;
            case "save":
                String id = (String) args.get("id");
                if (document == null || java.util.Arrays.equals(document, saved)) {
                    answer(id, "{\"data\":{\"error\":false,\"result\":\"nochange\"}}");
                } else {
                    answers.add(() -> upload(name(), getKey()));
                    answer(id, "{\"data\":{\"error\":false,\"result\":\"ok\"}}");
                }
                break;
            case "documentInfo":
                answers.add(() -> answerNow((String) args.get("id"), documentInfo(Boolean.TRUE.equals(args.get("range")),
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
        answers.add(() -> answerNow(id, data));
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
        if (document != null && document.length > 0) {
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

    /** Delivers the editor's waiting answers (those they cause too); false when there were none. */
    public boolean deliver() {
        boolean any = !answers.isEmpty();
        while (!answers.isEmpty()) {
            answers.poll().run();
        }
        return any;
    }

    public Map<String, int[]> getMarks() {
        return marks;
    }

    public boolean isItemVisible(String item) {
        return itemVisible.getOrDefault(item, true);
    }

    public String getLocated() {
        return located;
    }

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

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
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
}
