// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form.
package kd.bos.form.control.events.webOffice.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class WebOfficeBookmarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final transient List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source) {
        this(source, null, new ArrayList<>());
    }

    /** The bookmarks of the document, asked for under the id. */
    public WebOfficeBookmarkEvent(Object source, String id, List<String> bookmarks) {
        super(source);
        this.id = id;
        this.bookmarks = bookmarks;
    }

    public String getId() {
        return id;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }
}
