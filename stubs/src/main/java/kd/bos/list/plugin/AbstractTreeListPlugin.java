// Stand-in of the host platform (kd.bos): the base of a tree-list plug-in: the list's group tree and
// the main orgs chosen in its org filter.
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.mvc.list.ListView;
import kd.bos.list.ITreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public List<Long> getSelectedMainOrgIds() {
        return ((ListView) getView()).getSelectedMainOrgIds();
    }
}
