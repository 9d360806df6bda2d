// Stand-in of the host platform (kd.bos): told of clicks on a list box.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    default void listboxClick(ListboxEvent evt) {
    }
}
