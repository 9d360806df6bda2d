/*
 * Drives a contract change bill form: it hooks toolbar clicks and a WebOffice control, shows or
 * hides toolbar buttons by contract status, contract form, signing model and filing settings,
 * checks date fields as they change and rolls back bad edits, and replaces the bill's main
 * attachment. The upload path runs from a Yes answer in confirmCallBack, through saveop and the
 * mscon_upchangefile modal, to closedCallBack, which calls deleteFileEntry and then createNewFile,
 * which saves again. The page cache holds two shared values: the "stopChange" flag that wraps
 * programmatic setValue calls, and the "fileName" that setChangeFileName computes and
 * createNewFile reads. The WebOffice listener callbacks do nothing.
 */
package kd.conc.cons.formplugin.bills;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;
import kd.conc.conbs.business.helper.FilePathTransforHelper;
import kd.conc.conbs.business.helper.TempFileStorageHelper;
import kd.conc.conbs.common.enums.ContractStatus;
import kd.conc.conbs.common.pojo.ContractCreateData;
import kd.conc.conbs.formplugin.tpl.AbstractConBillPlugIn;
import kd.conc.cons.business.helper.XConRenewValidateHelper;

/**
 * <p>合同单据处理类</p>
 */
@Deprecated
public class XContractFormPlugin extends AbstractConBillPlugIn implements WebOfficeDataListener {

    private static final Log log = LogFactory.getLog(XContractFormPlugin.class);
    //常量key ----所有的常量控件尽量存放此处
    private static final String CHANGEBILLCANCEL = "changeBillCancel";
    /**
     * Callback id that confirmCallBack matches to clear template fields, save, and open the upload
     * dialog.
     */
    private static final String UPLOADCHANGEFILE = "uploadChangeFile";
    /**
     * Key of the WebOffice control. registerListener attaches this plugin to it, and afterBindData
     * opens a blank Word document in it when there is no main attachment.
     */
    private static final String WEBOFFICE = "webofficeap";
    /**
     * Sequences that setChangeFileName removes from the change bill name before it becomes a file
     * name. ASCII and full-width punctuation are both listed, and multi-character entries such as
     * "……" and "——" are removed only as whole sequences.
     */
    private final static String[] FILE_NAME_EXCLUDE = {
            "`",
            "!",
            "@",
            "#",
            "$",
            "%",
            "^",
            "&",
            "*",
            "(",
            ")",
            "-",
            "=",
            "_",
            "+",
            "~",
            "·",
            "！",
            "￥",
            "……",
            "（",
            "）",
            "——",
            "",
            "?",
            ",",
            ".",
            "<",
            ">",
            ":",
            ";",
            "[",
            "]",
            "{",
            "}",
            "/",
            "\\",
            "|",
            "？",
            "，",
            "。",
            "《",
            "》",
            "：",
            "；",
            "【",
            "】",
            "、"
    };


    /**
     * 视图注册事件
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the tbmain toolbar so that beforeItemClick and itemClick receive its button
        // clicks.
        addItemClickListeners(new String[] {"tbmain"});
        WebOffice webOffice = this.getControl(WEBOFFICE);
        // Registers this plugin for the WebOffice data callbacks, whose handlers below are all
        // empty.
        webOffice.addDataListener(this);
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // When the form is opened from the change history form, it is embedded in that container
        // instead of getting its own window; beforeClosed checks the same parent id and skips the
        // parent refresh.
        String parentFormId = e.getFormShowParameter().getParentFormId();
        if ("msbd_changeresumeform".equals(parentFormId)) {
            e.getFormShowParameter().getOpenStyle().setShowType(ShowType.InContainer);
        }
    }

    /**
     * 显示数据前事件
     * @param e {@link EventObject}
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The superclass binding runs first, then the attachment file name is computed from the
        // current bill name or number so it is ready before any file is generated.
        super.beforeBindData(e);
        //设置附件名称
        this.setChangeFileName();
    }


    /**
     * 绑定数据之后事件
     * @param e {@link EventObject}
     */
    @Override
    public void afterBindData(EventObject e) {
        //控制按钮可见性
        updateButtonVisible();
        //获取单据实体
        DynamicObject bill = this.getModel().getDataEntity(true);
        //合同形式
        String contForm = bill.getString("contform");
        // For contract form "C", the template-contract fields are hidden and ispreview is forced
        // to false; any other form shows modelcontract again.
        if ("C".equals(contForm)) {
            //隐藏模板合同字段
            this.getView()
                    .setVisible(
                            false,
                            new String[] {"modelcontract", "srcmodelcontract",
                                    "srcispreview"});
            //更新预览状态
            this.getPageCache().put("stopChange","true");
            // The setValue is bracketed by putting and removing the "stopChange" page-cache flag,
            // so change handlers that check that flag skip this programmatic change.
            this.getModel().setValue("ispreview", false);
            this.getPageCache().remove("stopChange");

        } else {
            this.getView().setVisible(true, new String[] {"modelcontract"});
        }
        //新建附件处理
        if (!"C".equals(contForm)) {
            //附件处理
            DynamicObject mainAttachment = ConEntityTplHelper.getMainContractAttachmentRow(bill);
            // This applies only to forms other than "C": with no main attachment row, WebOffice
            // starts a new blank Word document and reports its open status. An existing main
            // attachment is left as it is.
            if (mainAttachment == null) {
                WebOffice webOffice = this.getControl(WEBOFFICE);
                webOffice.openNew(WebOfficeFileType.word);
                webOffice.sendOpenStatus();
            }
        }

    }

    /**
     * 操作前事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //添加父类操作事件
        super.beforeDoOperation(args);
        // Only the newreview operation is intercepted, after the superclass has handled the event;
        // every other key passes through unchanged.
        AbstractOperate source = (AbstractOperate)args.getSource();
        String key = source.getOperateKey();
        switch (key) {
            case "newreview":
                // The change bill number and name go into the operation option as the contractno
                // and contractname variables, and only when the operation has an option.
                OperateOption option = source.getOption();
                // 设置工单要参数
                if (option != null) {
                    option.setVariableValue("contractno", (String)this.getModel().getValue("changebillno"));
                    option.setVariableValue("contractname",
                            this.getModel().getValue("changebillname").toString());
                }
                break;

        }
    }


    /**
     * 操作后事件
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Every operation except refresh recomputes button visibility, because saving, submitting
        // and similar actions can move the contract status that the buttons depend on.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //update button visible
        if (!"refresh".equals(operateKey)) {
            this.updateButtonVisible();
        }
        //校验操作
        if ("bizvalid".equals(operateKey)) {
            //获取返回的校验结果
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            //动作源
            FormOperate operate =
                    (FormOperate)afterDoOperationEventArgs.getSource();
            //判断空
            if (operate == null) {
                // Without a FormOperate source there is no option to read, so the validation
                // message is left as the operation set it.
                return;
            }
            //判断是手工点击还是通过点击按钮触发的事件
            String isAutoValid = operate.getOption().getVariableValue("isautovalid", "false");
            if ("true".equals(isAutoValid) && operationResult.isSuccess()) {
                operationResult.setShowMessage(false);
            }
        }

    }


    /**
     * 回调方法
     * 
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        //获取按钮的标识
        String backId = event.getCallBackId();
        //获取结果
        MessageBoxResult result = event.getResult();
        //根据点击的按钮去执行事件
        switch (backId) {
            // On Yes, the template contract and modiflevel are cleared and the bill is saved
            // before the upload dialog opens, so the dialog starts from a saved bill without
            // template data. Any other answer does nothing.
            case UPLOADCHANGEFILE:
                if (MessageBoxResult.Yes.equals(result)) {
                    //清空相关字段
                    this.getModel().setValue("modelcontract", null);
                    this.getModel().setValue("modiflevel", null);
                    this.getView().invokeOperation("saveop");
                    this.showUpChangeFile();
                }
                break;
            case "bizchangeresume":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Yes here follows the "save first" prompt from beforeItemClick. The change
                    // record is looked up again by bill id with a nonzero currentchangenumber, and
                    // the view-only history form opens exactly as beforeItemClick's direct branch
                    // does; if no record matches, nothing opens.
                    Long xBillID = (Long) this.getModel().getValue("id");
                    if (xBillID != null) {
                        QFilter xBillFilter = new QFilter("xbillid", "=", xBillID);
                        QFilter changeNumberFilter = new QFilter("currentchangenumber", "!=", 0);
                        DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume",
                                new QFilter[] {xBillFilter, changeNumberFilter});
                        if (changerecord != null) {
                            FormShowParameter fsp = new FormShowParameter();
                            fsp.setFormId("msbd_changeresumeform");
                            fsp.getOpenStyle().setShowType(ShowType.Modal);
                            fsp.setStatus(OperationStatus.VIEW);
                            fsp.setCustomParam("srcbillid", changerecord.get("srcbillid"));
                            fsp.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                            fsp.setCustomParam("xbillid", xBillID);
                            // The bizchangeresume close callback makes closedCallBack refresh this
                            // view after the history form closes.
                            fsp.setCloseCallBack(new CloseCallBack(this, "bizchangeresume"));
                            this.getView().showForm(fsp);
                        }
                    }
                }
                break;

        }
    }


    /**
     * 字段值更新事件
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the inherited stop-change check reports true, no field handling runs at all.
        if(this.isStopChange()){
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        // Only the first row of the change set is used, so a multi-row change is judged by its
        // first old and new values.
        ChangeData changeData = changeSet[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "contform":
                this.updateButtonVisible();
                break;
            // There is no break after this case: a name change updates the title label and then
            // falls into the changebillno case, so the attachment file name is rebuilt from the
            // new name as well.
            case "changebillname":
                //更新标题标签中的合同名称
                ConEntityTplHelper.initContractNameLabel(this.getView(), getModel());
            case "changebillno":
                //更新附件默认名称
                this.setChangeFileName();
                break;
            case "biztimebegin":
                // The flag check stops the rollback below from triggering validation again when
                // the old value is written back.
                String stopChange_biztimebegin = getPageCache().get("stopChange");
                if ("true".equals(stopChange_biztimebegin)) {
                    return;
                }
                // The helper returns an error text or null. On error, the notification is shown
                // and the old begin date is restored inside the stopChange bracket, so the invalid
                // value never stays in the model.
                String tip_biztimebegin = XConRenewValidateHelper.validateBizTimeBegin(this.getModel().getDataEntity());
                if (tip_biztimebegin != null) {
                    this.getView().showErrorNotification(tip_biztimebegin);
                    getPageCache().put("stopChange", "true");
                    getModel().setValue(propName, oldValue);
                    getPageCache().remove("stopChange");
                }
                break;
            case "biztimeend":
                String stopChange_biztimeend = getPageCache().get("stopChange");
                if ("true".equals(stopChange_biztimeend)) {
                    return;
                }
                // Mirrors the biztimebegin case for the end date: it skips while the flag is set,
                // validates through the helper, and on error notifies the user and restores the
                // previous value under the flag.
                String tip_biztimeend = XConRenewValidateHelper.validateBizTimeEnd(this.getModel().getDataEntity());
                if (tip_biztimeend != null) {
                    this.getView().showErrorNotification(tip_biztimeend);
                    getPageCache().put("stopChange", "true");
                    this.getModel().setValue(propName, oldValue);
                    getPageCache().remove("stopChange");
                }
                break;
            case "changebizdate":
            case "changebiztimebegin":
            case "changebiztimeend":
                // The three change-bill dates share one check that receives the edited field's
                // name. On failure, the message is shown in a dialog rather than a notification,
                // and the edited field alone is reverted under the flag.
                String tip = this.checkBizDataTime(propName);
                if (tip != null) {
                    this.getView().showMessage(tip);
                    getPageCache().put("stopChange", "true");
                    this.getModel().setValue(propName, oldValue);
                    getPageCache().remove("stopChange");
                }
                break;
        }
    }


    /**
     * 验证商务截止日期三个业务时间是否符合合同逻辑
     */
    private String checkBizDataTime(String checkType) {
        // All three values are read fresh from the model, and the edited field already holds its
        // new value. Every comparison is against the end date, so a null end date returns null and
        // the date and begin date are never compared with each other.
        Object biztime = this.getModel().getValue("changebizdate");
        Object biztimebegin = this.getModel().getValue("changebiztimebegin");
        Object biztimeend = this.getModel().getValue("changebiztimeend");
        //提示消息拼接
        StringBuilder builder = new StringBuilder();
        if (biztimeend != null) {
            // Date against end is checked only when the end date or the bill date was edited. For
            // example, with an end of day 10 and a bill date of day 12, editing either field
            // yields the first message, while editing the begin date skips this comparison.
            if ((checkType.equalsIgnoreCase("changebiztimeend") || checkType.equalsIgnoreCase("changebizdate"))
                    && biztime != null) {
                if (((Date)biztimeend).compareTo((Date)biztime) < 0) {
                    builder.append(ResManager.loadKDString("必须满足“变更单日期”小于等于“变更单截止日期”，请修改后重试。", "XContractFormPlugin_0",
                            "conc-cons", new Object[0]));
                    // The CRLF separates the two messages when both fail; the trim below removes
                    // it when only the first applies.
                    builder.append("\r\n");
                }
            }
            if ((checkType.equalsIgnoreCase("changebiztimeend")
                    || checkType.equalsIgnoreCase("changebiztimebegin"))
                    && biztimebegin != null) {
                // Begin against end is checked when the end or begin date was edited. Changing the
                // end date to day 5 when the date is day 6 and the begin is day 7 appends both
                // messages.
                if (((Date)biztimeend).compareTo((Date)biztimebegin) < 0) {
                    builder.append(ResManager.loadKDString("必须满足“变更单起始日期”小于等于“变更单截止日期”，请修改后重试。", "XContractFormPlugin_1",
                            "conc-cons", new Object[0]));
                }
            }
            String msg = builder.toString().trim();
            // If neither comparison failed, the builder is empty and the method falls through to
            // return null, which means valid.
            if (!msg.equals("")) {
                return msg;
            }
        }
        return null;
    }


    public void beforeF7Select(BeforeF7SelectEvent e) {

    }


    /**
     * 点击 Click事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();//获取按钮的标识
        if ("bar_bizchangeresume".equals(key)) {
            // Default processing is cancelled, so this plugin alone handles the change history
            // button.
            evt.setCancel(true);

            // A bill without an id (never saved) yields null, and the click then does nothing
            // visible.
            Long xBillID = (Long) this.getModel().getValue("id");
            if (xBillID != null) {
                QFilter xBillFilter = new QFilter("xbillid", "=", xBillID);
                QFilter changeNumberFilter = new QFilter("currentchangenumber", "!=", 0);
                // A history exists only when a msbd_changeresume row for this bill has a nonzero
                // currentchangenumber; otherwise the user gets a tip that no change data has been
                // recorded.
                DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume",
                        new QFilter[] {xBillFilter, changeNumberFilter});
                if (changerecord != null) {
                    String billstatus = (String)this.getModel().getValue("billstatus");
                    OperationStatus status = this.getView().getFormShowParameter().getStatus();
                    // A draft bill with status "A" that is open for edit or add may hold unsaved
                    // changes, so the user is first asked to confirm it has been saved. The form
                    // then opens from confirmCallBack under the bizchangeresume id.
                    if ("A".equals(billstatus)
                            && (status.getValue() == OperationStatus.EDIT.getValue()
                                    || status.getValue() == OperationStatus.ADDNEW.getValue())) {
                        
                        this.getView().showConfirm(ResManager.loadKDString("请确认是否已保存。", "XContractFormPlugin_2", "conc-cons", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("bizchangeresume", this));
                    } else {
                        // In view mode or any non-"A" status, the history form opens at once as a
                        // view-only modal. It receives the source bill id and number from the
                        // change record plus this bill's id.
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("msbd_changeresumeform");
                        fsp.getOpenStyle().setShowType(ShowType.Modal);
                        fsp.setStatus(OperationStatus.VIEW);
                        fsp.setCustomParam("srcbillid", changerecord.get("srcbillid"));
                        fsp.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                        fsp.setCustomParam("xbillid", xBillID);
                        fsp.setCloseCallBack(new CloseCallBack(this, "bizchangeresume"));
                        this.getView().showForm(fsp);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更履历信息。",
                            "XContractFormPlugin_3", "conc-cons", new Object[0]));
                }
            }

        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 弹出上传变更单原文的界面
     */
    private void showUpChangeFile() {
        FormShowParameter parameterForm = new FormShowParameter();
        parameterForm.setFormId("mscon_upchangefile");
        parameterForm.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is keyed by plugin name with action id change_uploadfile, which
        // closedCallBack matches to process the uploaded file.
        CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(),
                "change_uploadfile");
        parameterForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameterForm);
    }


    /**
     * 关闭子单据窗口的时候回传数据调用的
     * 
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The superclass handles its own callbacks first; unknown action ids fall to the empty
        // default.
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            //变更生成模板合同后界面返回数据
            case "change_uploadfile":
                if (null != returnData) {
                    // 附件信息
                    Map<String, String> returnMap = (Map<String, String>)returnData;
                    Object tempAttaObj = returnMap.get("data");
                    String tempAttaStr = tempAttaObj == null ? null : tempAttaObj.toString();
                    if (tempAttaStr != null) {
                        ContractCreateData data =
                                JSON.parseObject(tempAttaStr, ContractCreateData.class);
                        // The old main attachment rows are removed before the new files are added,
                        // so only the latest upload remains marked as main.
                        this.deleteFileEntry();
                        //附件数据保存到附件数据包
                        this.createNewFile(data);
                        //更新视图
                        this.getView().updateView();

                        //是否抽取字段
                        if (data != null && data.isExtractFiled()) {
                            // Field extraction runs only when the returned data asks for it, and
                            // after the view has been refreshed with the new attachment.
                            this.getView().invokeOperation("extract");
                        }

                    }
                }
                break;

            case "bizchangeresume":
                // The view is reloaded after the history form closes, since that form may have
                // changed this bill's data.
                this.getView().updateView();
                break;

            default:;
        }

    }


    /**
     * 根据合同形式/是否有电子签署/是否启用归档 动态显示单据按钮
     */
    private void updateButtonVisible() {
        // Each button group is set visible or hidden on every call, so visibility left over from
        // an earlier status is always reset.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The rules are: review and upload show while DRAFTING with a contract form other than
        // "C"; sign start shows when APPROVED and signmodel is not "C"; sign finish shows when
        // APPROVED and signmodel is "C"; filing start and finish show when the contract type
        // enables filing and the status is SIGNING_AND_FILING or FILING respectively.
        DynamicObject conStatus = (DynamicObject)model.getValue("contstatus");

        // 起草
        view.setVisible(
                ContractStatus.match(conStatus, ContractStatus.DRAFTING)
                        && !"C".equals(model.getValue("contform")),
                new String[] {"bar_xreview",
                        "bar_upchangefile"});

        //电子签署
        boolean enableSign = !"C".equals(model.getValue("signmodel"));
        //电子签署-提交
        view.setVisible(enableSign && ContractStatus.match(conStatus, ContractStatus.APPROVED),
                new String[] {"bar_xsignstart"});
        //非电子签署-结束
        view.setVisible(!enableSign && ContractStatus.match(conStatus, ContractStatus.APPROVED),
                new String[] {"bar_xsignfinish"});

        //归档相关
        boolean enableFiling = ContractTypeHelper.enableFiling((DynamicObject)model.getValue("conttype"));
        //提交
        view.setVisible(
                enableFiling && ContractStatus.match(conStatus, ContractStatus.SIGNING_AND_FILING),
                new String[] {"bar_xfilingstart"});
        //结束
        view.setVisible(enableFiling && ContractStatus.match(conStatus, ContractStatus.FILING),
                new String[] {"bar_xfilingfinish"});

    }


    /**
     * 设置变更附件的文件名
     */
    private void setChangeFileName() {
        DynamicObject bill = this.getModel().getDataEntity();
        IPageCache pageCache = this.getView().getPageCache();
        // The localized value of changebillname is the first choice of name. Each excluded
        // sequence is removed, so "Lease (v2)" becomes "Lease v2" because the space is not
        // excluded.
        String fileName = bill.getLocaleString("changebillname").getLocaleValue();
        // 去除不合法字符
        if (StringUtils.isNotEmpty(fileName)) {
            for (String car : FILE_NAME_EXCLUDE) {
                if (fileName.contains(car)) {
                    fileName = fileName.replace(car, "");
                }
            }
        }

        // 获取不到变更单名称则使用单据编号
        if (StringUtils.isEmpty(fileName)) {
            // If the cleaned name is empty, for example a name made only of punctuation, the bill
            // number is used, and failing that the current time in milliseconds.
            fileName = bill.getString("changebillno");
            if (StringUtils.isEmpty(fileName)) {
                fileName = String.valueOf(System.currentTimeMillis());
            }
        }
        // ".docx" is always appended, and the result is cached under "fileName" for
        // createNewFile's Word generation path.
        fileName += ".docx";
        pageCache.put("fileName", fileName);
    }


    /**
     * 重新上传文件之前清空之前上传的文件
     */
    private void deleteFileEntry() {
        // Only rows with ismain set are touched; other attachment rows stay.
        DynamicObject bill = this.getModel().getDataEntity(true);
        String formId = bill.getDataEntityType().getName();
        DynamicObjectCollection attEntry = bill.getDynamicObjectCollection("attentry");
        Iterator<DynamicObject> entryIterator = attEntry.iterator();
        while (entryIterator.hasNext()) {
            DynamicObject entry = entryIterator.next();
            // For each main row, every linked attachment is removed from storage by its base-data
            // primary key and the row's key, and then the row itself is dropped through the
            // iterator so the collection can be changed while it is being looped over.
            boolean isMain = entry.getBoolean("ismain");
            if (isMain) {
                DynamicObjectCollection attachmentList =
                        entry.getDynamicObjectCollection("attachment");
                if (attachmentList != null && attachmentList.size() > 0) {
                    // The attachment control's table name tells the removal service where those
                    // attachment records are stored.
                    AttachmentEdit attachmentEdit = this.getControl("attachment");
                    String tableName = attachmentEdit.getTableName();
                    for (Iterator<DynamicObject> iterator = attachmentList.iterator(); iterator
                            .hasNext();) {
                        DynamicObject attach = iterator.next();
                        if (attach != null) {
                            DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                            if (fbasedataid != null) {
                                // 需要删除之前正式表以及临时表的数据
                                AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(formId, tableName,
                                        new Object[] {fbasedataid.getPkValue()}, entry.getPkValue());
                            }
                        }
                    }
                }
                // 删除原来的附件记录
                entryIterator.remove();
            }
        }
    }


    /**
     * 新建文件
     * 
     * @param dataInfo
     */
    private void createNewFile(ContractCreateData dataInfo) {
        // A null payload or an empty attachment list changes nothing and does not save.
        if (null != dataInfo) {
            String modelcontract = dataInfo.getModelContFiled();
            String attachKey = "attachment";
            List<Map<String, Object>> attaPanelFileList = dataInfo.getAttachmentList();
            if (null != attaPanelFileList && attaPanelFileList.size() > 0) {
                // 保存成功生成附件
                List<DynamicObject> savedAttachments = null;
                String sourceUrl = null;
                String sourceName = null;
                for (Map<String, Object> attach : attaPanelFileList) {
                    // The incoming uid is kept before a new one is generated, because the template
                    // branch below builds its download URL from the old uid. Each map is changed
                    // in place to carry the new uid, the entity id and the bill id.
                    Object uid = attach.get("uid");
                    attach.put("uid", AttachmentServiceHelper.generateUid());
                    attach.put("entityNum", this.getView().getEntityId());
                    attach.put("billPkId", String.valueOf(this.getModel().getValue("id")));
                    Object relativeUrl = attach.get("relativeUrl");
                    // The loop overwrites these values. The URL is the last one assigned, and the
                    // name comes from the same file.
                    if (null != relativeUrl) {
                        sourceUrl = (String)relativeUrl;
                        sourceName = (String)attach.get("name");
                    } else {
                        // A file without a relativeUrl gets a source only when the data names a
                        // template contract field; its URL points to the file in the template's
                        // modelattachment.
                        if (modelcontract != null) {
                            String formId = "mscon_modelcontract";
                            sourceUrl =
                                    FilePathTransforHelper.UrlEncodeByUid(formId, uid, "modelattachment");
                            sourceName = (String)attach.get("name");
                        }
                    }
                }
                // 直接走生成WORD文档的流程
                if (sourceUrl != null) {
                    // When any source URL was found, the Word document is generated into the
                    // temporary attachment field under the cached file name. Otherwise the file
                    // maps are saved as attachments and bound as new rows.
                    String fileName = this.getView().getPageCache().get("fileName");
                    TempFileStorageHelper.saveAttachPanelToTempAttachField(this.getModel().getDataEntity(true),
                            sourceUrl, sourceName, fileName, this.getView());

                } else {
                    savedAttachments = AttachmentFieldServiceHelper.saveAttachments(this.getView().getEntityId(),
                            this.getView().getPageId(), attaPanelFileList);

                    DynamicObject data = this.getModel().getDataEntity();
                    this.bindDataToAttachEntry(data, attachKey, savedAttachments);
                }
                // Both branches end with saveop, so the new attachment is stored with the bill.
                this.getView().invokeOperation("saveop");
            }
        }
    }


    /**
     * 绑定数据到附件分录
     * 
     * @param data
     * @param attachKey
     * @param attaList
     */
    private void bindDataToAttachEntry(DynamicObject data, String attachKey,
            List<DynamicObject> attaList) {
        // Each saved attachment gets its own new attentry row, marked main with atttype "2" and
        // seq 1, and holding one attachment sub-row that references the saved record.
        DynamicObjectCollection entryColl =
                data.getDynamicObjectCollection("attentry");

        // 将生成的附件信息添加到到附件分录单据体
        for (DynamicObject tempAtta : attaList) {
            DynamicObject entry = entryColl.addNew();
            entry.set("seq", 1);
            DynamicObjectCollection attaches =
                    entry.getDynamicObjectCollection(attachKey);
            DynamicObject tempAttaFieldObj = new DynamicObject(attaches.getDynamicObjectType());
            tempAttaFieldObj.set("fbasedataId", tempAtta);
            attaches.add(tempAttaFieldObj);
            entry.set(attachKey, attaches);

            entry.set("atttype", "2");
            entry.set("attachname", tempAtta.get("name"));
            entry.set("ismain", true);
            // Uploader is set only for a nonzero current user id; with an id of 0 the row has no
            // uploader. The upload time comes from the attachment's modifytime.
            long currUserId = RequestContext.get().getCurrUserId();
            if (currUserId != 0L) {
                DynamicObject uploader =
                        BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                entry.set("uploader", uploader);
            }
            entry.set("uploadtime", tempAtta.get("modifytime"));
        }
    }


    /***
     * 关闭前刷新父表单
     * 
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object validStatus = this.getModel().getValue("validstatus");
        IFormView parentView = this.getView().getParentView();
        // 刷新父表单
        if (parentView != null) {
            String formId = parentView.getFormShowParameter().getFormId();
            if ("msbd_changeresumeform".equalsIgnoreCase(formId)) {
                return;
            }
            String close = this.getView().getPageCache().get("close");
            if (StringUtils.isNotEmpty(close)) {
                parentView.invokeOperation("refresh");
                // Sending the parent view's actions makes the refresh queued on the parent go out
                // with this close.
                getView().sendFormAction(parentView);
            } else if ("B".equals(validStatus)) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
    }


    /**
     * 读取WebOffice系统全部的书签事件
     * 
     * @param webOfficeBookmarkEvent
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {

    }


    /**
     * 书签修订事件
     * 
     * @param webOfficeBookmarkCheckEvent
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

    }


    /**
     * 文档修订角标变更的回调事件接口
     * 
     * @param webOfficeDocChangeEvent
     */
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

    }


    /**
     * WebOffice依据书签名称获取书签值的回调事件
     * 
     * @param webOfficeBookmarkValueEvent
     */
    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {

    }


    /**
     * WebOffice获取全部复选框事件
     * 
     * @param webOfficeCheckboxEvent
     */
    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {

    }


    /**
     * WebOffice检测指定字段为可修订状态的事件
     * 
     * @param webOfficeIsFieldReviseEvent
     */
    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {

    }


    /**
     * woCtrl发送打开状态的回调事件接口
     * 
     * @param webOfficeOpenStatusEvent
     */
    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {

    }


}
