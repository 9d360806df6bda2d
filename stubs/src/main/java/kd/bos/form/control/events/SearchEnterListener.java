// Stand-in of the host platform (kd.bos): told of searches entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent evt) {
    }
}
