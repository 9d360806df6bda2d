// Stand-in of the host platform (kd.bos): the web-office control. The document server is not rebuilt:
// the control holds the open document (its bytes, or a new blank one) and tells its data listeners.
// The editor's text model: the document's text, its bookmarks (ranges of the text) and the user's
// selection. The bookmark commands a form sends reach the editor in the browser and are carried out
// in their order when the editor runs (run()); their answers then reach every data listener.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeFileType;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private WebOfficeFileType newFileType;
    private byte[] document;
    private final StringBuilder text = new StringBuilder();
    private final Map<String, int[]> marks = new LinkedHashMap<>();
    private int selStart;
    private int selEnd;
    private final List<Runnable> commands = new ArrayList<>();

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
}
