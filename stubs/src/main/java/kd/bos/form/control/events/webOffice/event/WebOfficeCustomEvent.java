// Stand-in of the host platform (kd.bos): an answer of the web-office document server to the form.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class WebOfficeCustomEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient Map<String, Object> data;

    public WebOfficeCustomEvent(Object source) {
        this(source, new HashMap<>());
    }

    /** A custom event of the document server with its data (id, data). */
    public WebOfficeCustomEvent(Object source, Map<String, Object> data) {
        super(source);
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
