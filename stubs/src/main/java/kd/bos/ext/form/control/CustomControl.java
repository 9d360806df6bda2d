// Stand-in of the host platform (kd.bos): a custom control (its front end is not rebuilt); it keeps
// the data last sent to it, and its events reach the form's plug-ins (Driver.customEvent).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<String> data = new ArrayList<>();

    public void setData(Object data) {
        this.data.add(String.valueOf(data));
    }

    /** Every data sent to the control, in order. */
    public List<String> getData() {
        return data;
    }
}
