// Stand-in of the host platform (kd.bos): a click on an item of a list box.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListboxEvent(Object source) {
        super(source);
    }
}
