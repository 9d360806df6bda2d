// Stand-in of the host platform (kd.bos): hears row clicks of a list (no row-click event is handled here).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
