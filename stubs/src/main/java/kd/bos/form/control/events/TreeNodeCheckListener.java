// Stand-in of the host platform (kd.bos): told of tree nodes checked or unchecked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent evt);
}
