// Stand-in of the host platform (kd.bos): a node of a tree checked or unchecked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TreeNodeCheckEvent(Object source) {
        super(source);
    }
}
