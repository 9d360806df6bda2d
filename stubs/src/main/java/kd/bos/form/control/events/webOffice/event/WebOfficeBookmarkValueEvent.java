// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form: the
// text a bookmark holds.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkValueEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String bookmark;
    private String value;

    public WebOfficeBookmarkValueEvent(Object source, String bookmark, String value) {
        super(source);
        this.bookmark = bookmark;
        this.value = value;
    }

    public String getBookmark() {
        return bookmark;
    }

    public String getValue() {
        return value;
    }
}
