// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeCheckboxEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeCheckboxEvent(Object source) {
        super(source);
    }
}
