// Stand-in of the host platform (kd.bos): a value handed back through an out parameter.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public void setValue(T value) {
        this.value = value;
    }
}
