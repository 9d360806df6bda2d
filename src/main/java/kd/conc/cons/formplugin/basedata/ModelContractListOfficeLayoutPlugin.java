/*
 * Sends two tree-list actions to the WebOffice browser page instead of the default bill form, and
 * both build their address through WebOfficeBrowserHelper with the address bar hidden. For the
 * "new" operation, the default form is cancelled and the page opens in add-new state. Up to two
 * custom parameters go with it: orgId, taken from the first selected main organisation, and
 * groupId, taken from the current tree node when that node has a parent id. For a click on the
 * "number" hyperlink, the default form is cancelled and the page opens on the focused row's
 * primary key. The list view's bill form id chooses which form the page shows in both paths.
 */
package kd.conc.cons.formplugin.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.util.StringUtils;

/**
 * @Description 模板合同列表插件
 */
public class ModelContractListOfficeLayoutPlugin extends AbstractTreeListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //封装参数打开合同工作台页面
        Object argsSource = args.getSource();
        // Only DefaultDynamicFormOperate sources are checked here, so any other operation source
        // keeps the behaviour from the base class.
        if (argsSource instanceof DefaultDynamicFormOperate) {
            DefaultDynamicFormOperate source = (DefaultDynamicFormOperate) argsSource;
            //新增操作
            if (source.getOperateKey().equals("new")) {
                //不弹框
                args.setCancel(true);
                // The bill form id of the list decides which entity the WebOffice page creates.
                String formId = ((IListView) this.getView()).getBillFormId();
                WebOfficeBrowserParam param = new WebOfficeBrowserParam(formId);
                //隐藏地址栏
                param.setHideAddressBar(true);
                //以新增状态打开
                param.setStatus(BillOperationStatus.ADDNEW);
                // Only the first selected main organisation is used. With none selected, the orgId
                // key is left out of the parameters.
                List<Long> mainOrgIds = this.getSelectedMainOrgIds();
                Map<String, Object> cusParam = new HashMap<String, Object>(2);
                if(mainOrgIds.size()>0){
                    Long orgId = mainOrgIds.get(0);
                    cusParam.put("orgId",orgId);
                }
                // With no tree model, the page opens without groupId.
                if (this.getTreeListView().getTreeModel() != null){
                    Object nodeId = this.getTreeListView().getTreeModel().getCurrentNodeId();
                    TreeNode rootNode = this.getTreeListView().getTreeModel().getRoot();
                    // Both the current node id and the root must exist before the node can be
                    // looked up from the root.
                    if (nodeId != null && rootNode != null) {
                        TreeNode currentNode = rootNode.getTreeNode(nodeId.toString());
                        String id = currentNode.getId();
                        String parentId = currentNode.getParentid();
                        // Only a node with a non-empty parent id is sent as groupId, so a node
                        // without a parent id opens the new page with no group.
                        if (StringUtils.isNotEmpty(parentId)) {
                            cusParam.put("groupId",id);
                        }
                    }
                }
                // The custom parameters go into the built address, and openUrl replaces the
                // cancelled default form.
                param.setParams(cusParam);
                String url = WebOfficeBrowserHelper.buildUrl(param);
                this.getView().openUrl(url);
            }
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        //封装参数打开合同工作台页面
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        String formId = ((IListView) this.getView()).getBillFormId();
        // The focused row key is read before the field check, and only the "number" branch uses
        // it.
        Object pkId = billList.getFocusRowPkId();
        // Hyperlinks on other fields keep the base class handling.
        if ("number".equals(fieldName)) {
            // 不弹框
            args.setCancel(true);
            WebOfficeBrowserParam param = new WebOfficeBrowserParam(formId);
            // 隐藏地址栏
            param.setHideAddressBar(true);
            param.setPkId(String.valueOf(pkId));
            String url = WebOfficeBrowserHelper.buildUrl(param);
            this.getView().openUrl(url);
        }
    }
}
