// Stand-in of the host platform (kd.bos): a list box: its items, and its click listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    public void addItems(List<ListboxItem> newItems) {
        items.addAll(newItems);
    }

    public List<ListboxItem> getItems() {
        return items;
    }

    /** A click on the item: the listeners hear of it. */
    public void listboxClick(String itemId) {
        ListboxEvent event = new ListboxEvent(this, itemId);
        new ArrayList<>(listeners).forEach(l -> l.listboxClick(event));
    }
}
