// Stand-in of the host platform (kd.bos): told of checks on the nodes of a tree.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
