// Stand-in of the host platform (kd.bos): hears row clicks of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
