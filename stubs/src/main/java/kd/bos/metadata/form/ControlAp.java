// Stand-in of the host platform (kd.bos): a control in a form's design metadata.
package kd.bos.metadata.form;

public class ControlAp<T> {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }
}
