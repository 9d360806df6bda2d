// Stand-in of the host platform (kd.bos): hears a click on a hyperlink cell.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
