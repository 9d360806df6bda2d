// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeCustomEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private java.util.Map<String, Object> data;

    /** data: {id: the callback id, data: the editor's answer (JSON text)}. */
    public WebOfficeCustomEvent(Object source, java.util.Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    public java.util.Map<String, Object> getData() {
        return data;
    }
}
