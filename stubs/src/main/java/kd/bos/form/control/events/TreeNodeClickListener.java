// Stand-in of the host platform (kd.bos): told of clicks on the nodes of a tree.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
