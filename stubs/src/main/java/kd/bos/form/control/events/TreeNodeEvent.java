// Stand-in of the host platform (kd.bos): a click on a node of a tree.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public TreeNodeEvent(Object source) {
        super(source);
    }
}
