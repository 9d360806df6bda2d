// Stand-in of the host platform (kd.bos): told of a click on a button or other control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
