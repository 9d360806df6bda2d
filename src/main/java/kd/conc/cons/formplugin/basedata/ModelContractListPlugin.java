/*
 * Adds selection checks and history-version browsing to the model contract list. The form is
 * license-checked before it opens. Before the history, business-change, copy, audit and enable
 * operations, the selection is checked to be exactly one row. For showhistoryversion and
 * bizchange, the chosen key is stored in selectedId, and the order matters: beforeDoOperation
 * stores it, afterDoOperation runs only on success, and showHistoryVersion then builds its filter
 * from it. The modal lookup that opens reports back through closedCallBack under
 * SELECT_HISTORY_VERSION, and the row picked there opens in a new main tab. When a bill opens as a
 * copy, the selected row's key is also passed on as sourceId.
 */
package kd.conc.cons.formplugin.basedata;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;

/**
 *  合同模板列表插件，校验选中行，显示历史模板等信息
 *
 */
public class ModelContractListPlugin extends AbstractListPlugin {

    /**
     * This operation key both opens the history list and is subject to the one-row selection rule.
     */
    private final static String SHOW_HISTORY_VERSION = "showhistoryversion";

    /**
     * This action id links the lookup's close callback back to showHistoryVersionCloseCallBack.
     */
    private final static String SELECT_HISTORY_VERSION = "selectHistoryVersion";

    /**
     * Holds the primary key of the single row chosen for showhistoryversion or bizchange.
     * beforeDoOperation sets it, and getHistoryVersionFilter reads it after the operation
     * succeeds.
     */
    private Long selectedId;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        // Runs the shared license check for the model contract form while the list is still
        // opening, passing the third argument as given.
        LicenseHelper.licenseCheck(e, "mscon_modelcontract","4B5/JOPV/CGD");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        // Every operation source is treated as a FormOperate to get its key.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(SHOW_HISTORY_VERSION.equals(operateKey)||"bizchange".equals(operateKey)){
            BillList billList = this.getView().getControl("billlistap");
            Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
            // An empty selection is cancelled with a prompt to pick data.
            if(selectedIds.length == 0 ){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ModelContractListPlugin_0","conc-cons",new Object[0]));
                args.setCancel(true);
            }
            else if(selectedIds.length > 1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择1条要执行的数据。",
                    "ModelContractListPlugin_1","conc-cons",new Object[0]));
                args.setCancel(true);
            }else{
                // The key is cast to Long, so the list's primary key is expected to be a Long.
                this.selectedId = (Long)selectedIds[0];
            }

        }else if("copy".equals(operateKey)){
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // A size other than 1 covers both empty and multiple selections under the same
            // message.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "ModelContractListPlugin_2","conc-cons",new Object[0]));
                args.setCancel(true);
            }
        }
        else if("audit".equals(operateKey)||"enable".equals(operateKey)){
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Audit and enable follow the same one-row rule as copy.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "ModelContractListPlugin_2","conc-cons",new Object[0]));
                args.setCancel(true);
            }
        }
    }
    /**
     * 单据打开前，复制时将选中行的id作为源单据id带入单据
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        BillShowParameter parameter = e.getParameter();
        // Only a bill opened on an existing key that also carries the iscopy custom parameter
        // receives sourceId, and that key is the list's current selected row.
        if(null != parameter.getPkId()){
            IListView listView = (IListView)this.getView();
            ListSelectedRow selectedRow = listView.getCurrentSelectedRowInfo();
            if (null != selectedRow) {
                Object id = selectedRow.getPrimaryKeyValue();             //选择行的id
                if(null != parameter.getCustomParam("iscopy")){
                    parameter.setCustomParam("sourceId",id);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(SHOW_HISTORY_VERSION.equals(operateKey)){
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // The lookup opens only when the operation result succeeds, so a failed operation
            // shows no history list.
            if(operationResult.isSuccess()){
                this.showHistoryVersion();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        String actionId = closedCallBackEvent.getActionId();
        // Callbacks with any other action id are ignored.
        if(SELECT_HISTORY_VERSION.equals(actionId)){
            this.showHistoryVersionCloseCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 显示历史模板版本
     */
    private void showHistoryVersion(){
        QFilter filter = getHistoryVersionFilter();
        // A null filter means the record was not found and the tip has already been shown, so no
        // lookup opens.
        if (filter == null)
            return;
        ListShowParameter showParameter = new ListShowParameter();
        // The generic lookup list form is given this list's bill form id, so it lists model
        // contracts.
        showParameter.setFormId("bos_listf7");
        showParameter.setLookUp(true);
        showParameter.setBillFormId(((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId());
        showParameter.setCaption(ResManager.loadKDString("历史版本",
            "ModelContractListPlugin_3","conc-cons",new Object[0]));

        // Single selection lets the close callback read only row 0.
        showParameter.setMultiSelect(false);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        showParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this,SELECT_HISTORY_VERSION));
        showParameter.getListFilterParameter().setFilter(filter);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取历史模板列表的过滤条件
     * @return 历史模板列表的过滤条件
     */
    private QFilter getHistoryVersionFilter(){
        QFilter filter = new QFilter("id","=",selectedId);
        DynamicObject modelContract = QueryServiceHelper.queryOne("mscon_modelcontract",
                                "id,mainmodelcontractid",filter.toArray());
        if(modelContract == null){
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在，请刷新页面。",
                    "ModelContractListPlugin_4","conc-cons",new Object[0]));
            return null;
        }else{
            String mainModelIdKey = "mainmodelcontractid";
            long mainModelId = modelContract.getLong(mainModelIdKey);
            // A zero main id means the selected record is itself the main version, so its own id
            // becomes the group key.
            if(mainModelId == 0){
                mainModelId = modelContract.getLong("id");
            }
            // Matches every version pointing at the main id, plus the main record. For example,
            // selected id 200 with main id 100 gives mainmodelcontractid=100 or id=100, and
            // selecting 100 with main id 0 gives the same filter.
            QFilter historyVersionFilter = new QFilter(mainModelIdKey,"=",mainModelId).or("id","=",mainModelId);
            //按使用组织过滤
            List<Object> idList = ((IListView)this.getView()).getControlFilters().getFilter("useorg.id");
            if(idList !=null && !idList.isEmpty()){
                historyVersionFilter.and(BaseDataServiceHelper.getBaseDataFilter("mscon_modelcontract",idList.stream().
                    map(id ->Long.parseLong(id.toString())).collect(Collectors.toList()), false));
            }
            return historyVersionFilter;
        }
    }

    /**
     * 显示历史模板单据到新的页面
     * @param data 历史版本列表的返回数据
     */
    private void showHistoryVersionCloseCallBack(Object data){
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)data;
        // If the lookup closes with no selection, its null or empty return opens nothing.
        if(returnData != null && !returnData.isEmpty()){
            Object historyVersionId = returnData.get(0).getPrimaryKeyValue();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId());
            showParameter.setPkId(historyVersionId);
            // The chosen version opens as a separate main tab, keeping this list open.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }else{
            return;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        //放缓存
        getView().getPageCache().put("isbillListHyperLinkClick", "yes");
    }
}
