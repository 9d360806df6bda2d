// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private String bookmark;
    private boolean exists;

    public WebOfficeBookmarkCheckEvent(Object source, String bookmark, boolean exists) {
        super(source);
        this.bookmark = bookmark;
        this.exists = exists;
    }

    public String getBookmark() {
        return bookmark;
    }
}
