/*
 * Supplies the form events for a model contract base-data record. Opening the form runs a license
 * check and may force a modal window. The tda and tdahistory operations gather the attachments of
 * every version in the record's version family into the page cache as JSON. The showhistoryversion
 * operation opens a lookup list of those versions, and its close callback opens the chosen one.
 * Successful save or submit writes the bookmark settings record. Property changes stamp attachment
 * rows and keep the contract-type default flags in step.
 */
package kd.conc.cons.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConAttachmentHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.common.pojo.TdaAttachInfo;
import kd.conc.conbs.common.pojo.TdaCacheInfo;
import kd.mpscmm.msbd.common.utils.CommonUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Form plugin for model contract base data. It opens the form modal by default and caches
 * attachments of every version of the model for the tda operations. It keeps at most one leaf
 * contract type row as default, and rewrites the bookmark settings record after each successful
 * save or submit.
 */
public class ModelContractPlugin extends AbstractBasePlugIn {

    /**
     * 历史版本选择关闭回调id
     */
    private static final String SELECT_HISTORY_VERSION = "selectHistoryVersion";
    /**
     * Used only by the tda path to log how many versions were found and the built attachment JSON.
     */
    private static final Log log = LogFactory.getLog(ModelContractPlugin.class);

    /**
     * Runs the license check with the id of the form being opened before it applies the
     * display-mode parameter.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String entityId = e.getFormShowParameter().getFormId();
        LicenseHelper.licenseCheck(e, entityId, "4B5/JOPV/CGD");

        String displayMode = (String) ParamSettingsInfoHelper.getDefineParameter("displaymode");
        // A missing parameter counts the same as "A", so modal is the default; any other value
        // leaves the show type the caller chose.
        if (displayMode == null || "A".equals(displayMode)) {
            // 打开方式设置为弹窗
            e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        }
    }

    /**
     * Fires only for new records, so loaded records keep their stored default flags.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化默认的合同类型
        initDefaultConType();
    }

    @Override
    public void afterBindData(EventObject e) {

    }

    /**
     * Reads the use org once because both the tda branch and the bizchange branch need it; other
     * operation keys pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the event source is an operation object; a different source would fail this
        // cast.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");

        switch (key) {
            case "tdahistory": // 历史版本合同附件
            case "tda": // 模板附件
                Map<String, Object> checkAuth = LicenseHelper.checkICAGLicense();
                // Boolean.TRUE.equals makes a missing or non-Boolean status count as unlicensed,
                // so that case also goes to the notification path.
                if (Boolean.TRUE.equals(checkAuth.get("status"))) {
                    showTdaOrTdaHistory(args, useOrg);
                } else {
                    showLicenseNotification(args, checkAuth);
                }
                break;
            case "bizchange": // 变更操作
                // Caches the use org primary key as a string under "createOrg" only when a use org
                // is set; with none, any value cached earlier stays.
                if (useOrg != null) {
                    this.getPageCache().put("createOrg", useOrg.getPkValue().toString());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Always cancels the operation with the returned msg. If an fsp JSON string is present it
     * opens that form instead of a tip. Otherwise the same msg is also shown as a tip, and only
     * when it is non-empty.
     */
    private void showLicenseNotification(BeforeDoOperationEventArgs args, Map<String, Object> checkAuth) {
        args.setCancel(true);
        args.setCancelMessage((String) checkAuth.get("msg"));
        String fsp = (String) checkAuth.get("fsp");
        if (StringUtils.isNotEmpty(fsp)) {
            FormShowParameter showParameter = FormShowParameter.fromJsonString(fsp);
            this.getView()
                    .showForm(showParameter);
        } else {
            String msg = (String) checkAuth.get("msg");
            if (StringUtils.isNotEmpty(msg)) {
                this.getView()
                        .showTipNotification(msg);
            }
        }
    }

    /**
     * An unsaved record cancels the operation with a prompt. With no use org the method returns
     * without touching the cache and the operation goes on. Otherwise it loads every version in
     * the family, then their model attachments, and leaves the list for the tda form in the page
     * cache.
     */
    private void showTdaOrTdaHistory(BeforeDoOperationEventArgs args, DynamicObject useOrg) {
        DynamicObject modelContract = this.getModel().getDataEntity();
        Object modelPk = modelContract.getPkValue();
        if (modelPk == null) {
            this.getView()
                    .showMessage(ResManager.loadKDString("请先保存单据。", "ModelContractPlugin_0", "conc-cons", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (useOrg != null) {
            // A value of 0 means this record is itself the main version. Otherwise the value
            // points at the main version's id.
            long mainModelId = modelContract.getLong("mainmodelcontractid");
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mscon_modelcontract", (Long) useOrg.getPkValue());
            // Example: a record whose main id is 100 matches id 100 plus every row whose
            // mainmodelcontractid is 100. A main record with pk 100 builds the same set from its
            // own pk. Both are also limited by the use org's base-data filter.
            if (mainModelId != 0) {
                qFilter = qFilter.and(new QFilter("mainmodelcontractid", "=", mainModelId).or(new QFilter("id", "=", mainModelId)));
            } else {
                qFilter = qFilter.and(new QFilter("id", "=", modelPk).or(new QFilter("mainmodelcontractid", "=", modelPk)));
            }
            Map<Object, DynamicObject> modelsMap = BusinessDataServiceHelper.loadFromCache("mscon_modelcontract", "id,number,name,version,conttype,", new QFilter[]{qFilter});
            log.info("历史范本条数：" + modelsMap.size());
            // When no version matches, the cached "contractAtt" entry is neither rewritten nor
            // removed.
            if (!modelsMap.isEmpty()) {
                // Limits attachments to those stored against this form's entity type.
                QFilter fbillType = new QFilter("fbilltype", "=", this.getModel().getDataEntityType().getName());
                Set<String> modelIds = new HashSet<>(modelsMap.size());
                //  合同模板id - 版本号
                Map<String, Integer> versionById = new HashMap<>(modelsMap.size());
                // Keys are stored as strings because finterid is read back as a string below, and
                // the two must match in versionById.
                for (Map.Entry<Object, DynamicObject> modelEntry : modelsMap.entrySet()) {
                    Object modelId = modelEntry.getKey();
                    DynamicObject model = modelEntry.getValue();
                    modelIds.add(String.valueOf(modelId));
                    versionById.put(String.valueOf(modelId), model.getInt("version"));
                }

                QFilter fbaseDataId = new QFilter("finterid", "in", modelIds);
                // Only attachments from the "modelattachment" panel are listed; other panels on
                // the same records are ignored.
                QFilter fattachmentPanel = new QFilter("fattachmentpanel", "=", "modelattachment");
                Map<Object, DynamicObject> attachments = BusinessDataServiceHelper.loadFromCache("bos_attachment",
                        "fattachmentname,fextname,fcreatemen,fcreatetime,finterid,fnumber,fattachmentsize,ffileid", new QFilter[]{fbillType, fbaseDataId, fattachmentPanel});
                //  TdaAttachInfo:(附件id，上传人，上传时间，存储标识，附件名称，文件后缀，附件大小，版本号)
                List<TdaAttachInfo> attDataList = new ArrayList<>(attachments.size());
                for (DynamicObject attachment : attachments.values()) {
                    String fileName = attachment.getString("fattachmentname");
                    String extName = attachment.getString("fextname");
                    String uid = attachment.getString("fnumber");
                    int size = attachment.getInt("fattachmentsize");
                    String url = attachment.getString("ffileid");
                    String billId = attachment.getString("finterid");
                    DynamicObject creator = attachment.getDynamicObject("fcreatemen");
                    Date createTime = attachment.getDate("fcreatetime");
                    // An attachment whose finterid is not among the loaded versions is labelled
                    // version 0.
                    Integer version = versionById.getOrDefault(billId, 0);
                    // The version label comes from a localized "%s" pattern. For example, version
                    // 3 puts 3 in place of %s. The size is passed as its decimal string.
                    TdaAttachInfo attData = new TdaAttachInfo(uid, creator.getLocaleString("name").getLocaleValue(), createTime, url, fileName, extName, String.valueOf(size),
                            String.format(ResManager.loadKDString("版本号：%s", "ModelContractPlugin_1", "conc-cons", new Object[0]), version));
                    attDataList.add(attData);
                }
                log.info("tdaList:" + JSON.toJSONString(attDataList));
                // A non-empty list replaces the "contractAtt" big object. An empty one removes it,
                // so an attachment list from an earlier run is not shown again.
                if (!attDataList.isEmpty()) {
                    TdaCacheInfo tdaCacheInfo = new TdaCacheInfo();
                    tdaCacheInfo.setData(attDataList);
                    tdaCacheInfo.setName(ResManager.loadKDString("历史版本", "ModelContractPlugin_2", "conc-cons", new Object[0]));
                    log.info("tda:" + JSON.toJSONString(tdaCacheInfo));
                    this.getView().getPageCache().putBigObject("contractAtt", JSON.toJSONString(tdaCacheInfo));
                }else {
                    this.getView()
                            .getPageCache()
                            .removeBigObject("contractAtt");
                }
            }
        }
    }

    /**
     * Acts only on successful results. A failed showhistoryversion opens no list, and a failed
     * save or submit leaves the settings record as it was.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("showhistoryversion".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                this.showHistoryVersion();
            }
        } else if (("save".equals(operateKey) || "submit".equals(operateKey))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.saveModelContractVarSetting();
        }
    }

    /**
     * Keeps exactly one mscon_modelcontract_var record per main model contract (this bill's own id
     * when mainmodelcontractid is 0), found by the modelcontract field, the key ModelContractVarPlugin
     * reads the must flags under. setting_tag is overwritten each time with
     * {"var_text":[{"markNumber":..., "markIsMust":"true"|"false"}]}. An empty bookmark entry
     * writes {"var_text":[]}.
     */
    private void saveModelContractVarSetting() {
        long mainModelContractId = this.getModel().getDataEntity().getLong("mainmodelcontractid");
        Object modelContractId = mainModelContractId != 0 ? mainModelContractId : this.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection selectedtextcardentry = this.getModel().getDataEntity().getDynamicObjectCollection("selectedtextcardentry");
        // 文本标签号及是否必填
        List<Map<String, String>> textBookmarkList = new ArrayList<>(0);
        for (DynamicObject textCard : selectedtextcardentry) {
            String markNumber = textCard.getString("textbookmarknumber");
            boolean must = textCard.getBoolean("textbookmarkismust");
            Map<String, String> mark = new HashMap<>(0);
            mark.put("markNumber", markNumber);
            mark.put("markIsMust", String.valueOf(must));
            textBookmarkList.add(mark);
        }
        Map<String, Object> settingMap = new HashMap<>(0);
        settingMap.put("var_text", textBookmarkList);
        String settingJson = JSON.toJSONString(settingMap);
        // Looks the record up by the main model contract id computed above, so every version in a
        // family shares and overwrites the same settings record.
        DynamicObject varSetting = BusinessDataServiceHelper.loadSingleFromCache("mscon_modelcontract_var"
                , "modelcontract,setting_tag", new QFilter[]{new QFilter("modelcontract", "=", modelContractId)});
        if (varSetting == null) {
            varSetting = BusinessDataServiceHelper.newDynamicObject("mscon_modelcontract_var");
            varSetting.set("modelcontract", modelContractId);

            // Bill number and status are set only when the record is first created. The number is
            // "BLPZ-" followed by the current time to the second, and later saves keep it.
            varSetting.set("billno", String.format("BLPZ-%s", DateFormatUtils.format(new Date(), "yyyyMMddHHmmss")));
            varSetting.set("billstatus", "C");
        }
        varSetting.set("setting_tag", settingJson);
        // Saves on every successful save or submit, even when the bookmark entry has not changed.
        SaveServiceHelper.save(new DynamicObject[]{varSetting});
    }

    /**
     * Only the first entry of the change set is read, for the new and old value and the row.
     * Nothing runs when CommonUtils.isRealChanged reports no real change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        String propName = e.getProperty()
                .getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (propName) {
            case "attachment":
                // The same-attachment check runs only when the old value has a first row that
                // points at an attachment record. It also requires the new value to be a non-empty
                // collection.
                if (oldValue instanceof DynamicObjectCollection && ((DynamicObjectCollection) oldValue).size() > 0
                        && ((DynamicObjectCollection) oldValue).get(0).getDynamicObject("fbasedataid") != null) {
                    if (newValue instanceof DynamicObjectCollection) {
                        // 如果是同一个附件，就跳过。
                        if (((DynamicObjectCollection) newValue).size() > 0) {
                            String newAttPk = ((DynamicObjectCollection) newValue).get(0).getDynamicObject("fbasedataid")
                                    .getPkValue()
                                    .toString();
                            String oldAttPk = ((DynamicObjectCollection) oldValue).get(0).getDynamicObject("fbasedataid")
                                    .getPkValue()
                                    .toString();
                            // Pks are compared as strings, ignoring case. When the first
                            // attachment is unchanged, the row's name, time and uploader are not
                            // restamped.
                            if (StringUtils.isNotEmpty(oldAttPk) && oldAttPk.equalsIgnoreCase(newAttPk)) {
                                return;
                            }
                        }
                    }
                }
                DynamicObjectCollection newAttachments = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
                // A null or empty new collection stamps nothing, so a cleared attachment keeps the
                // old name, upload time and uploader on its row.
                if (newAttachments != null && newAttachments.size() > 0) {
                    String attachmentName = ConAttachmentHelper.buildAttachmentNames(newAttachments);
                    this.getModel()
                            .setValue("attachname", attachmentName, rowIndex);
                    this.getModel()
                            .setValue("uploadtime", new Date(), rowIndex);
                    this.getModel()
                            .setValue("uploader", RequestContext.get()
                                    .getCurrUserId(), rowIndex);
                }
                break;
            case "isdefaulttype":
                // A null value is passed through as is; changeIsDefaultType returns at once for
                // null.
                this.changeIsDefaultType((Boolean) newValue, rowIndex);
                break;
            case "entrycontype":
                // Reset first so that a null or leaf type ends with include-subtype off. Only a
                // non-leaf type switches it back on below.
                this.getModel()
                        .setValue("isincludesubtype", false, rowIndex);
                DynamicObject conType = (DynamicObject) newValue;
                if (conType != null) {
                    boolean isleaf = conType.getBoolean("isleaf");
                    // A non-leaf type cannot be the default: its flag is cleared and the checkbox
                    // locked. Clearing is harmless to other rows because changeIsDefaultType does
                    // nothing for false.
                    if (!isleaf) {
                        this.getModel()
                                .setValue("isdefaulttype", false, rowIndex);
                        this.getModel()
                                .setValue("isincludesubtype", true, rowIndex);
                        this.getView()
                                .setEnable(false, rowIndex, new String[]{"isdefaulttype"});
                    } else {
                        // Re-enables the checkbox in case the row held a non-leaf type before. A
                        // null type leaves the enable state as it was.
                        this.getView()
                                .setEnable(true, rowIndex, new String[]{"isdefaulttype"});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the history-version lookup's close is handled; other callback ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (SELECT_HISTORY_VERSION.equals(actionId)) {
            this.showHistoryVersionCloseCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 是否默认类型修改之后其他行的默认类型修改为false
     *
     * @param newValue
     * @param rowIndex
     */
    private void changeIsDefaultType(Boolean newValue, int rowIndex) {
        // Only switching a row on clears the others; switching it off changes nothing elsewhere.
        if (newValue == null || !newValue) {
            return;
        }
        DynamicObjectCollection applytypeentry = this.getModel()
                .getEntryEntity("applytypeentry");
        if (applytypeentry == null) {
            return;
        }
        // Example: with rows 0 to 2 and row 1 just checked, a leaf type in row 0 is cleared. A
        // non-leaf type in row 2 is only disabled and keeps its flag value. A row with no type is
        // cleared as well.
        for (int i = 0; i < applytypeentry.size(); i++) {
            if (i == rowIndex) {
                continue;
            }
            DynamicObject row = applytypeentry.get(i);
            DynamicObject conType = row.getDynamicObject("entrycontype");
            if (conType != null) {
                boolean isleaf = conType.getBoolean("isleaf");
                if (!isleaf) {
                    this.getView()
                            .setEnable(false, i, new String[]{"isdefaulttype"});
                    continue;
                }
            }
            // The flag is set on the row object directly, not through the model's setValue, so no
            // further change events are raised for these rows.
            row.set("isdefaulttype", false);
        }
        // Needed because the direct row.set calls above do not redraw the grid by themselves.
        this.getView()
                .updateView("applytypeentry");
    }

    /**
     * 打开历史版本列表
     */
    private void showHistoryVersion() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setLookUp(true);
        showParameter.setBillFormId(this.getView().getFormShowParameter().getFormId());
        showParameter.setCaption(ResManager.loadKDString("历史版本", "ModelContractPlugin_2", "conc-cons", new Object[0]));
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        showParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_HISTORY_VERSION));
        showParameter.getListFilterParameter()
                .setFilter(this.getHistoryVersionFilter());
        this.getView().showForm(showParameter);
    }

    /**
     * 显示历史版本的关闭的回调
     *
     * @param data
     */
    private void showHistoryVersionCloseCallBack(Object data) {
        // Only the first selected row is used, since the lookup allows a single selection; a
        // cancelled or empty selection does nothing.
        ListSelectedRowCollection listData = (ListSelectedRowCollection) data;
        if (listData == null || listData.isEmpty()) {
            return;
        }
        Object pkValue = listData.get(0)
                .getPrimaryKeyValue();
        BaseShowParameter showParam = new BaseShowParameter();
        showParam.setFormId(this.getView()
                .getFormShowParameter()
                .getFormId());
        showParam.setPkId(pkValue);
        // Opens the chosen version as its own record in a new main tab, leaving the current form
        // open.
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParam);
    }

    /**
     * Builds the same version-family match as the tda path: id or mainmodelcontractid equal to the
     * main id. It falls back to this record's pk when the stored main id is 0.
     */
    private QFilter getHistoryVersionFilter() {
        String mainModelIdKey = "mainmodelcontractid";
        Long mainModelId = (Long) this.getModel().getValue(mainModelIdKey);
        if (mainModelId == 0) {
            mainModelId = (Long) this.getModel().getDataEntity().getPkValue();
        }
        QFilter historyVersionFilter = new QFilter(mainModelIdKey, "=", mainModelId).or("id", "=", mainModelId);
        DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg");
        if (useOrg != null) {
            historyVersionFilter.and(BaseDataServiceHelper.getBaseDataFilter("mscon_modelcontract", (Long) useOrg.getPkValue()));
        }
        return historyVersionFilter;
    }

    /**
     * 初始化默认的合同类型
     */
    private void initDefaultConType() {
        // A missing or empty entry is left alone. Otherwise only row 0 is marked, set directly on
        // the row without raising a change event.
        DynamicObjectCollection applytypeentry = this.getModel()
                .getEntryEntity("applytypeentry");
        if (applytypeentry == null || applytypeentry.isEmpty()) {
            return;
        }
        applytypeentry.get(0).set("isdefaulttype", true);
    }


}
