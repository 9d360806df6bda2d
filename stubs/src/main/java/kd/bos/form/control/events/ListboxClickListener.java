// Stand-in of the host platform (kd.bos): told of list box item clicks.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent evt);
}
