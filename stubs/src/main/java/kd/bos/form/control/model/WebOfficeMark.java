// Stand-in of the host platform (kd.bos): a bookmark of the web-office editor: its name and its text.
package kd.bos.form.control.model;

public class WebOfficeMark {
    private final String field;
    private final String value;

    public WebOfficeMark(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}
