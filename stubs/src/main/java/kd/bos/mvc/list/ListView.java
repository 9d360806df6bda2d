// Stand-in of the host platform (kd.bos): the view of a list, over its bill form. Its operations act on
// the selected rows; copy and new open the bill (the list's plug-ins hear beforeShowBill first). A list
// layout may set a group tree ("tree": the entity whose records are the groups under one root), and the
// org filter starts on the current org.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.FormView;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class ListView extends FormView implements IListView, ITreeListView {
    /** The group tree of a tree list and the node the user chose. */
    public static final class TreeModel implements ITreeModel {
        private final TreeNode root;
        private Object currentNodeId;

        TreeModel(TreeNode root) {
            this.root = root;
            this.currentNodeId = root.getId();
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        public void setCurrentNodeId(Object currentNodeId) {
            this.currentNodeId = currentNodeId;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }
    }

    private final ControlFilters controlFilters = new ControlFilters();
    private final List<Long> selectedMainOrgIds = new ArrayList<>();
    private TreeModel treeModel;

    public ListView(ListShowParameter showParameter, FormView parent, JSONObject meta, String entityId) {
        super(showParameter, parent, meta, entityId);
        long orgId = RequestContext.get().getOrgId();
        if (orgId != 0L) {
            selectedMainOrgIds.add(orgId);
        }
        String groups = getMeta().getString("tree");
        if (groups != null) {
            TreeNode root = new TreeNode("", "0", "全部");
            for (DynamicObject group : Store.all(groups)) {
                root.addChild(new TreeNode(root.getId(), String.valueOf(group.getPkValue()), group.getString("name")));
            }
            treeModel = new TreeModel(root);
        }
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    /** The row the user is on: the one last clicked, else the first selected; null when none. */
    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        Object focus = billList().getFocusRowPkId();
        if (focus != null) {
            return new ListSelectedRow(focus);
        }
        return billList().getSelectedRows().isEmpty() ? null : billList().getSelectedRows().get(0);
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    @Override
    public TreeModel getTreeModel() {
        return treeModel;
    }

    /** Opens a bill from the list, after its plug-ins' beforeShowBill. */
    public void showBill(BillShowParameter parameter) {
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        each(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeShowBill(event);
            }
        });
        showForm(parameter);
    }

    /** The entity's operation on the selected rows; copy and new open the bill (copy: of the selected row);
     * other operations are the form's own. */
    @Override
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        Object[] pks = billList().getSelectedRows().getPrimaryKeyValues();
        if (getModel().getDataEntityType().getOperation(operateKey) != null) {
            return Operations.run(operateKey, getBillFormId(), pks, option);
        }
        if ("copy".equals(operateKey) && pks.length == 0) {
            OperationResult nothing = new OperationResult();
            nothing.setSuccess(false);
            return nothing;
        }
        if ("copy".equals(operateKey) || "new".equals(operateKey)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getBillFormId());
            parameter.setStatus(OperationStatus.ADDNEW);
            if ("copy".equals(operateKey)) {
                parameter.setPkId(pks[0]);
                parameter.setCustomParam("iscopy", Boolean.TRUE);
            }
            showBill(parameter);
            return new OperationResult();
        }
        return super.doOperation(operateKey, option);
    }
}
