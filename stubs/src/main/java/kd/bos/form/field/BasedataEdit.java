// Stand-in of the host platform (kd.bos): the edit of a reference field, whose picker (F7) tells its
// listeners before it opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Opens the picker, as a click on the field's button does (Driver.f7 gives what it offers). */
    public void click() {
        ((kd.bos.host.FormView) getView()).getActions().add("f7 " + getKey());
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
