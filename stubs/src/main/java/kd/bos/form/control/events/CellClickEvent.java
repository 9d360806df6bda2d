// Stand-in of the host platform (kd.bos): a click on a cell of a grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public CellClickEvent(Object source) {
        super(source);
    }
}
