// Stand-in of the host platform (kd.bos): the edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
