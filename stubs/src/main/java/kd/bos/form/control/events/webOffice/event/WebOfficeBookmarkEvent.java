// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private String id;
    private java.util.List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source) {
        super(source);
    }

    public WebOfficeBookmarkEvent(Object source, String id, java.util.List<String> bookmarks) {
        super(source);
        this.id = id;
        this.bookmarks = bookmarks;
    }

    public String getId() {
        return id;
    }

    public java.util.List<String> getBookmarks() {
        return bookmarks;
    }
}
