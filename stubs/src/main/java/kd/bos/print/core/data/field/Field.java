// Stand-in of the host platform (kd.bos): a printed value; toString is the text printed.
package kd.bos.print.core.data.field;

public abstract class Field<T> {
    protected final T value;

    protected Field(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
