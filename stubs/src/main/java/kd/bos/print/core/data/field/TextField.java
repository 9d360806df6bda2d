// Stand-in of the host platform (kd.bos): a printed text.
package kd.bos.print.core.data.field;

public class TextField extends Field<String> {
    public TextField(String value) {
        super(value);
    }
}
