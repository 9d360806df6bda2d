// Stand-in of the host platform (kd.bos): a tree control: its nodes, which of them are checked, focused or
// selected, and its click and check listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Keeps the whole tree on the server side: root nodes in a list, checked and selected ids in
 * insertion-ordered sets, and the focused node as a map. treeNodeClick and treeNodeCheck update
 * this state before telling copies of the listener lists, and TreeState reads the same fields at
 * the moment it is asked.
 */
public class TreeView extends Control {
    /** What the client holds of the tree: checked, focused and selected nodes. */
    public class TreeState {
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String nodeId : checked) {
                TreeNode node = find(nodeId);
                Map<String, Object> map = new HashMap<>();
                map.put("id", nodeId);
                map.put("parentid", node == null ? null : node.getParentid());
                map.put("isParent", node != null && node.getChildren() != null && !node.getChildren().isEmpty());
                nodes.add(map);
            }
            return nodes;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public Map<String, Object> getFocusNode() {
            return focus;
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private Map<String, Object> focus;
    private boolean multi = true;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode find(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteNode(String nodeId) {
        for (TreeNode node : new ArrayList<>(nodes)) {
            if (node.getId().equals(nodeId)) {
                nodes.remove(node);
            } else if (node.getTreeNode(nodeId) != null) {
                remove(node, nodeId);
            }
        }
        checked.remove(nodeId);
        selected.remove(nodeId);
    }

    private static void remove(TreeNode parent, String nodeId) {
        if (parent.getChildren() != null) {
            parent.getChildren().removeIf(child -> child.getId().equals(nodeId));
            parent.getChildren().forEach(child -> remove(child, nodeId));
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        new ArrayList<>(nodeIds).forEach(this::deleteNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        selected.clear();
        focus = null;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    public void showNode(String nodeId) {
        TreeNode node = find(nodeId);
        if (node != null) {
            node.setIsOpened(true);
        }
    }

    public void focusNode(TreeNode node) {
        focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
    }

    /** A click on the node: it becomes the selected and focused node, and the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        selected.clear();
        selected.add(nodeId);
        TreeNode node = find(nodeId);
        // An id not found in the tree still gets focus through a placeholder node, so the focus
        // map then has a null text.
        focusNode(node != null ? node : new TreeNode(parentId, nodeId, null));
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
    }

    /** The node's box checked or unchecked; the check listeners hear of it. */
    public void treeNodeCheck(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNode node = find(nodeId);
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, check);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
    }
}
