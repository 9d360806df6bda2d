// Stand-in of the host platform (kd.bos): a list with a group tree beside it.
package kd.bos.list;

public interface ITreeListView {
    ITreeModel getTreeModel();
}
