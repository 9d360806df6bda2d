// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeOpenStatusEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeOpenStatusEvent(Object source) {
        super(source);
    }

    /** Open when the control holds a document. */
    public boolean isOpen() {
        return ((kd.bos.form.control.WebOffice) getSource()).getDocument() != null;
    }
}
