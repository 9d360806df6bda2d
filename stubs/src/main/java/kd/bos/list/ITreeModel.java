// Stand-in of the host platform (kd.bos): the group tree of a tree list and its current node.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    Object getCurrentNodeId();

    TreeNode getRoot();
}
