/*
 * Drives the edit form of a pre-review task bill. On creation it fills contract data, default
 * reviewers, a version number and a bill number from the parameters the caller passed in. On
 * binding it sets toolbar buttons by review status and by whether the current user is the
 * initiator or a reviewer. Reviewers pass or reject through an operation whose success opens a
 * modal opinion form; its close callback writes the opinion, row status and time into the current
 * user's reviewer row under a distributed lock, then saves. Entry edits keep derived fields in
 * step and veto deletes by status, ownership or attachment type.
 */
package kd.conc.cons.formplugin.bills;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConAttachmentHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.common.enums.ReviewTaskStatus;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * desc: 预审申请动态表单插件
 */
public class ReviewTaskEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, ProgresssListener {

    private static final Log log = LogFactory.getLog(ReviewTaskEdit.class);

    /**
     * Upper bound, in characters, on the participants text built by updateParticipants; once
     * adding a name would reach it, the text ends with ... instead.
     */
    private static final int MAX_PARTICIPANTS_LENGTH = 500;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        String entityId = e.getFormShowParameter().getFormId();
        //检验是否有产品授权
        LicenseHelper.licenseCheck(e,entityId,"4B5/JOPV/CGD");
    }
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit reviewer = this.getControl("reviewer");
        if(reviewer != null){
            reviewer.addBeforeF7SelectListener(this);
        }
        BasedataEdit reviewerF7 = this.getControl("reviewerf7");
        if(reviewerF7 != null){
            reviewerF7.addBeforeF7SelectListener(this);
        }
        ProgressBar progressBar = getProgressBar();
        if(progressBar != null){
            progressBar.addProgressListener(this);
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        initContract();
        initReviewer();
        initReviewVersion();
    }

    @Override
    public void afterBindData(EventObject e) {
        handleButtonVisibility();
        updateViewControlByUser();
        handleButtonVisibilityForFinishAndCancel();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if("reviewer".equals(fieldKey)){
            DynamicObjectCollection excludeReviewers = new DynamicObjectCollection();
            DynamicObject initiator = (DynamicObject) this.getModel().getValue("initiator");
            DynamicObjectCollection reviewerEntries = getModel().getDataEntity(true).getDynamicObjectCollection("reviewerentry");
            if(CollectionUtils.isNotEmpty(reviewerEntries)){
                for(DynamicObject reviewerEntry : reviewerEntries){
                    DynamicObject reviewer = reviewerEntry.getDynamicObject("reviewer");
                    if(reviewer != null){
                        excludeReviewers.add(reviewer);
                    }
                }
            }
            excludeReviewers.add(initiator);
            if(CollectionUtils.isNotEmpty(excludeReviewers)){
                // Ids go into a set, so a user appearing in several rows yields one entry in the
                // not-in filter.
                Set<Object> reviewerIdSet = excludeReviewers.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", reviewerIdSet));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        for (ChangeData changeData : changeSet) {
            if (!CommonUtils.isRealChanged(changeData)){
                continue;
            }
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            switch (name) {
                case "reviewer":
                    changeReviewer((DynamicObject) newValue, rowIndex);
                    break;
                case "attachment":
                    changeAttachment(changeData);
                    break;
                case "holder":
                    changeHolder((DynamicObject) newValue, rowIndex);
                    break;
                // A status change only reruns the status-based step; the role-based visibility
                // from afterBindData is not reapplied here.
                case "reviewstatus":
                    handleButtonVisibility();
                    break;
            }
        }
    }
    //处理按钮可见性
    private void handleButtonVisibility() {
        IDataModel model = getModel();
        IFormView view = getView();
        view.setVisible(false, new String[]{"bar_reviewfinish", "bar_reviewcancel", "bar_pass", "bar_reject"});
        view.setVisible(false, new String[]{"bar_createreport"});
        view.setVisible(false, new String[]{"bar_finalize"});
        view.setVisible(false, new String[]{"bar_check", "bar_aireview"});
        String reviewStatus = (String) model.getValue("reviewstatus");

        switch (reviewStatus) {
            case "A":
                view.setVisible(true, new String[]{"bar_reviewfinish", "bar_reviewcancel", "bar_pass", "bar_reject"});
                view.setVisible(true, new String[]{"bar_check", "bar_aireview"});
                break;
            case "B":
            case "E":
                DynamicObject initiator = (DynamicObject)model.getValue("initiator");
                long currUserId = RequestContext.get().getCurrUserId();
                // The initiator's primary key is unboxed as a Long and compared with the current
                // user id; other users get none of the report or finalize buttons.
                if (initiator != null && currUserId == (Long)initiator.getPkValue()) {
                    view.setVisible(true, new String[]{"bar_createreport"});
                    if ("B".equals(reviewStatus)) {
                        view.setVisible(true, new String[]{"bar_finalize"});
                    }
                }

                if ("B".equals(reviewStatus)) {
                    view.setVisible(true, new String[]{"bar_check", "bar_aireview"});
                }
        }
    }
    //处理按钮可见性
    private void handleButtonVisibilityForFinishAndCancel() {
        IDataModel model = getModel();
        IFormView view = getView();
        String reviewStatus = (String) model.getValue("reviewstatus");
        if ("A".equals(reviewStatus)) {
            view.setVisible(true, new String[]{"bar_reviewfinish", "bar_reviewcancel"});
        } else if ("B".equals(reviewStatus)) {
            view.setVisible(true, new String[]{"bar_reviewcancel"});
        } else {
            view.setVisible(false, new String[]{"bar_reviewfinish", "bar_reviewcancel"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        Map<String, Object> checkResult = ReviewTaskHelper.checkAuthority(this.getModel().getDataEntity(true), operateKey, RequestContext.get().getCurrUserId());
        if(!(Boolean)checkResult.getOrDefault("success", Boolean.FALSE)) {
            this.getView().showTipNotification((String)checkResult.get("message"));
            args.setCancel(true);
        } else {
            if ("savenew".equals(operateKey)) {
                // On save-and-new the main contract attachment is copied into the attachment entry
                // before the save runs.
                this.initMainAttachment();
            } else if ("createreport".equals(operateKey) || "reviewfinish".equals(operateKey)) {
                // The page id is placed in the operation option under pageid for the operation to
                // read.
                source.getOption().setVariableValue("pageid", this.getPageCache().getPageId());
            } else if ("bizfinalize".equals(operateKey)) {
                // The status before finalizing is stored in the option so afterDoOperation can
                // restore it if the follow-up finalize call reports failure.
                source.getOption().setVariableValue("reviewstatus", (String)this.getModel().getValue("reviewstatus"));
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("review_des".equals(actionId)) {
            Object evtReturnData = evt.getReturnData();
            if (evtReturnData != null) {
                Map<String, Object> result = (Map)evtReturnData;
                if (result != null) {
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    int reviewerRowIndex = ReviewTaskHelper.getReviewerRowIndex(dataEntity, RequestContext.get().getCurrUserId());
                    // -1 means the current user has no reviewer row, so nothing is written.
                    if (reviewerRowIndex == -1) {
                        return;
                    }

                    String statusVal = null;
                    // The lock is taken before any row is written, so two reviewers of the same
                    // bill cannot save opinions at once. If it cannot be acquired, lock() throws
                    // instead of returning null, so the close only sees null if
                    // acquisition itself failed.
                    try (DLock lock = this.lock((Long)dataEntity.getPkValue())) {
                        Object data = result.get("data");
                        // A missing or blank opinion writes nothing and skips the save.
                        if (data != null && !((String)data).trim().equals("")) {
                            this.getModel().setValue("reviewopinion", data, reviewerRowIndex);
                            if ("pass".equals(result.get("type")))
                                statusVal = ReviewTaskStatus.PASS.getValue();
                            else if ("reject".equals(result.get("type"))){
                                statusVal = ReviewTaskStatus.REJECT.getValue();
                            } else
                                return;
                            this.getModel().setValue("entryreviewstatus", statusVal, reviewerRowIndex);
                            this.getModel().setValue("entryreviewtime", new Date(), reviewerRowIndex);
                            this.getView().invokeOperation("save");
                            this.getView().updateView();
                        }
                    }

                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            case "createreport":
            case "reviewfinish":
            case "reviewcancel":
                this.getView().updateView();
                break;
            case "pass":
            case "reject":
                // A failed pass or reject stops here. A successful one hides its own message. A
                // missing result still goes on to open the form.
                if (operationResult != null) {
                    if (!operationResult.isSuccess()) {
                        break;
                    }
                    operationResult.setShowMessage(false);
                }

                // Opens the opinion form modally with the chosen type and task id; its close
                // returns to closedCallBack under the action id review_des.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mscon_reviewtask_opinion");
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.Modal);
                showParameter.setOpenStyle(openStyle);
                showParameter.setCustomParam("type", operateKey);
                showParameter.setCustomParam("reviewTaskId", this.getModel().getValue("id"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "review_des"));
                this.getView().showForm(showParameter);
                break;
            case "bizfinalize":
                // The helper's finalize step runs only after a successful finalize operation. An
                // explicit false there rolls the status back to the value stored in
                // beforeDoOperation, or B if none was stored, saves through saveop, and shows the
                // helper's message.
                if (operationResult != null && operationResult.isSuccess()) {
                    Map<String, Object> finalizeResult = ReviewTaskHelper.bizFinalize(this.getView().getPageId(), this.getModel().getDataEntity(true));
                    if (Boolean.FALSE.equals(finalizeResult.get("success"))) {
                        FormOperate source = (FormOperate)afterDoOperationEventArgs.getSource();
                        operationResult.setShowMessage(false);
                        this.getModel().setValue("reviewstatus", source.getOption().getVariableValue("reviewstatus", "B"));
                        this.getView().invokeOperation("saveop");
                        this.getView().showTipNotification((String)finalizeResult.get("message"));
                    }
                }
                break;
            case "saveop":
                if (operationResult != null) {
                    // saveop always runs without its own message, including the rollback save
                    // issued by the bizfinalize branch.
                    operationResult.setShowMessage(false);
                }
                break;
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        this.cancelTips();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        RowDataEntity[] rowEntities = e.getRowDataEntities();
        IDataModel model = getModel();
        if ("opinionentry".equals(name)) {
            DynamicObject reviewTask = model.getDataEntity(true);
            for (RowDataEntity rowEntity : rowEntities) {
                DynamicObject row = rowEntity.getDataEntity();
                DynamicObject holder = row.getDynamicObject("holder");
                if (holder != null) {
                    model.setValue( "holderdept", ReviewTaskHelper.getReviewerMainDept(reviewTask, (Long)holder.getPkValue()), rowEntity.getRowIndex());
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        int[] rowIndexes = e.getRowIndexs();
        String name = entryProp.getName();
        switch (name) {
            case "reviewerentry":
                for (int rowIndex : rowIndexes) {
                    // A reviewer row is locked once the helper reports its status as no longer in
                    // progress, so a finished reviewer's result cannot be removed.
                    if (ReviewTaskHelper.isNotInProgress(getModel().getValue("entryreviewstatus", rowIndex))) {
                        e.setCancel(true);
                        getView().showTipNotification(String.format(ResManager.loadKDString("预审人员第%s行，人员已预审完成，不允许删除。", "ReviewTaskEdit_2", "conc-cons", new Object[0]), rowIndex + 1));
                        return;
                    }
                }

                return;
            case "opinionentry":
                long currUserId = RequestContext.get().getCurrUserId();

                for (int rowIndex : rowIndexes) {
                    DynamicObject holder = (DynamicObject) getModel().getValue("holder", rowIndex);
                    // Only the holder may delete an opinion row; rows with no holder can be
                    // deleted by anyone.
                    if (holder != null && currUserId != (Long) holder.getPkValue()) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("只允许删除当前用户创建的预审意见。", "ReviewTaskEdit_3", "conc-cons", new Object[0]));
                        return;
                    }
                }

                return;
            case "attentry":
                String attachmentType;
                for (int rowIndex : rowIndexes) {
                    // The cast unboxes directly, so ismaincon must hold a Boolean on every
                    // selected row.
                    boolean ismaincon = ((Boolean) getModel().getValue("ismaincon"
                            , rowIndex));
                    if (ismaincon) {
                        e.setCancel(true);
                        getView().showTipNotification(String.format(ResManager.loadKDString("附件信息第%s行，主合同为“是”，不允许删行。", "ReviewTaskEdit_4", "conc-cons", new Object[0]), rowIndex + 1));
                        return;
                    }

                    attachmentType = (String) getModel().getValue("attachmenttype", rowIndex);
                    // Types A, C and D are protected; initMainAttachment gives the main contract
                    // row type A.
                    if ("A".equals(attachmentType) || "C".equals(attachmentType) || "D".equals(attachmentType)) {
                        e.setCancel(true);
                        ComboProp attTypeProp = (ComboProp) getModel().getProperty("attachmenttype");
                        getView().showTipNotification(String.format(ResManager.loadKDString("附件信息第%1$s行，附件类型为%2$s，不允许删行。", "ReviewTaskEdit_5", "conc-cons", new Object[0]),rowIndex + 1, attTypeProp.getItemByName(attachmentType)));
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("reviewerentry".equals(name)) {
            //删除预审人后刷新参与人
            this.updateParticipants();
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }

    /**
     * Copies the source contract's main attachment into a temporary attachment field of this page.
     * It records the copy in the main row of the attachment entry as type A and main contract,
     * uploaded by the current user now. It does nothing without a nonzero source id and a source
     * entity, when no row is free, or when the source has no main attachment.
     */
    private void initMainAttachment() {
        IDataModel model = this.getModel();
        String reviewSourceEntity = (String)model.getValue("reviewsourceentity");
        Long reviewSourceId = (Long)model.getValue("reviewsourceid");
        if (reviewSourceId != null && reviewSourceId != 0L && !StringUtils.isEmpty(reviewSourceEntity)) {
            int mainAttachmentRowIndex = this.getMainAttachmentRowIndex();
            if (mainAttachmentRowIndex == -1) {
                return;
            }

            DynamicObject attachment = ConEntityTplHelper.getMainContractAttachment(reviewSourceEntity, reviewSourceId);
            if (attachment == null) {
                return;
            }

            // With a contract name passed in, the copy is renamed to that name plus the old
            // extension. For example, name Lease and file draft.v2.docx split into three parts,
            // and the last gives Lease.docx.
            String contractName = (String)this.getView().getFormShowParameter().getCustomParam("contractname");
            if (!ObjectUtils.isEmpty(contractName)) {
                String oldName = attachment.getString("name");
                String[] split = oldName.split("\\.");
                attachment.set("name", contractName + "." + split[split.length - 1]);
            }
            DynamicObject newAttachment = ConAttachmentHelper.copyToTempAttachmentField(attachment, model.getDataEntityType().getName(), this.getView().getPageId(), "attachment");
            this.getModel().setValue("attachment", new Object[]{newAttachment.getPkValue()}, mainAttachmentRowIndex);
            this.getModel().setValue("attachmenttype", "A", mainAttachmentRowIndex);
            this.getModel().setValue("ismaincon", Boolean.TRUE, mainAttachmentRowIndex);
            this.getModel().setValue("uploader", RequestContext.get().getCurrUserId(), mainAttachmentRowIndex);
            this.getModel().setValue("uploadtime", new Date(), mainAttachmentRowIndex);
        }
    }

    /**
     * Picks the row to hold the main attachment, or returns -1 when one already exists. An empty
     * entry gets a new row at index 0. Otherwise, rows before the last are scanned for a flagged
     * row with files. The last row is reused if it has no files, treated as the existing main row
     * if flagged, or else followed by a new row. For example, three unflagged rows with files give
     * a new row at index 3.
     */
    private int getMainAttachmentRowIndex() {
        IDataModel model = getModel();
        DynamicObjectCollection attEntry = model.getEntryEntity("attentry");
        int size = attEntry.size();
        if (size == 0) {
            attEntry.addNew();
            return size;
        } else {
            int lastIndex = size - 1;

            // The last row is left out of this scan because it is judged separately below.
            for(int i = 0; i < lastIndex; ++i) {
                DynamicObject row = attEntry.get(i);
                if (row.getBoolean("ismaincon") && !row.getDynamicObjectCollection("attachment").isEmpty()) {
                    return -1;
                }
            }

            DynamicObject lastRow = attEntry.get(lastIndex);
            DynamicObjectCollection attachments = lastRow.getDynamicObjectCollection("attachment");
            if (attachments.isEmpty()) {
                return lastIndex;
            } else if (lastRow.getBoolean("ismaincon")) {
                return -1;
            } else {
                this.getModel().batchCreateNewEntryRow("attentry", 1);
                return size;
            }
        }
    }

    /**
     * 初始化合同基本信息
     */
    private void initContract() {
        // Copies the contract data the caller passed as custom parameters into header fields, each
        // only when present; org and source id arrive as strings and are parsed to long, so a
        // non-numeric value throws NumberFormatException.
        FormShowParameter showParameter = getView().getFormShowParameter();
        String conOrgId = (String) showParameter.getCustomParam("revieworgid");
        if (conOrgId != null) {
            getModel().setValue("org", Long.parseLong(conOrgId));
        }
        String reviewSourceEntity = (String) showParameter.getCustomParam("reviewsourceentity");
        if (reviewSourceEntity != null) {
            getModel().setValue("reviewsourceentity", reviewSourceEntity);
        }
        String reviewSourceId = (String) showParameter.getCustomParam("reviewsourceid");
        if (reviewSourceId != null) {
            getModel().setValue("reviewsourceid", Long.parseLong(reviewSourceId));
        }
        String contractNo = (String) showParameter.getCustomParam("contractno");
        if (contractNo != null) {
            getModel().setValue("connumber", contractNo);
        }
        String contractName = (String) showParameter.getCustomParam("contractname");
        if (contractName != null) {
            getModel().setValue("conname", contractName);
        }
        String partaName = (String) showParameter.getCustomParam("partaname");
        if (partaName != null) {
            getModel().setValue("partaname", partaName);
        }
        String partbName = (String) showParameter.getCustomParam("partbname");
        if (partbName != null) {
            getModel().setValue("partbname", partbName);
        }
        String partcName = (String) showParameter.getCustomParam("partcname");
        if (partcName != null) {
            getModel().setValue("partcname", partcName);
        }
        String partdName = (String) showParameter.getCustomParam("partdname");
        if (partdName != null) {
            getModel().setValue("partdname", partdName);
        }
        String modifyLevel = (String) showParameter.getCustomParam("modiflevel");
        if (modifyLevel != null) {
            getModel().setValue("modiflevel", modifyLevel);
        }
    }

    /**
     * 初始化预审人信息
     */
    private void initReviewer() {
        // Replaces the reviewer entry with the defaults of the review settings whose id was passed
        // in. Each default is a map from field key to value, written into its own row. Every row
        // starts in progress, and the participants text is rebuilt. With no settings id or no
        // defaults, the existing rows are kept.
        FormShowParameter showParameter = getView().getFormShowParameter();
        String reviewSettingsIdStr = (String) showParameter.getCustomParam("reviewsettings");
        if (StringUtils.isEmpty(reviewSettingsIdStr)) {
            return;
        }
        List<Map<String, Long>> defaultReviewers = ReviewTaskHelper.getDefaultReviewers(Long.parseLong(reviewSettingsIdStr));
        if (defaultReviewers.isEmpty()) {
            return;
        }
        IDataModel model = getModel();
        model.deleteEntryData("reviewerentry");
        model.batchCreateNewEntryRow("reviewerentry", defaultReviewers.size());
        for (int i = 0; i < defaultReviewers.size(); i++) {
            Map<String, Long> defaultReviewerInfo = defaultReviewers.get(i);
            for (Map.Entry<String, Long> entry : defaultReviewerInfo.entrySet()) {
                model.setValue(entry.getKey(), entry.getValue(), i);
            }
            model.setValue("entryreviewstatus", ReviewTaskStatus.IN_PROGRESS.getValue(), i);
        }
        updateParticipants();
    }

    //按用户角色，控制按钮和页面的编辑
    private void updateViewControlByUser() {
        // canReview needs the user to be a reviewer and the helper to allow review now; the
        // initiator check is separate, so one user can hold both roles.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject reviewTask = getModel().getDataEntity(true);

        //是否发起人
        boolean isInitiator = ReviewTaskHelper.isInitiator(reviewTask, currUserId);
        //是否预审人
        boolean isReviewer = ReviewTaskHelper.isReviewer(reviewTask, currUserId);
        //可预审权限
        boolean canReview = isReviewer && ReviewTaskHelper.canReview(reviewTask, currUserId);

        IFormView view = getView();

        //工具栏按钮：按发起人、预审人及预审权限控制可见性
        view.setVisible(isInitiator || isReviewer, new String[]{"bar_check", "bar_aireview"});
        view.setVisible(isInitiator || canReview, new String[]{"bar_save"});
        view.setVisible(isInitiator, new String[]{"bar_reviewfinish", "bar_reviewcancel", "bar_del"});
        view.setVisible(canReview, new String[]{"bar_pass", "bar_reject"});

        //预审意见：有预审权限的预审人可编辑
        int opinionEntrySize = getModel().getEntryRowCount("opinionentry");
        // Editability is set row by row on the rows present when this runs; rows added later are
        // not touched here.
        for (int i = 0; i < opinionEntrySize; i++) {
            view.setEnable(canReview, i, new String[]{"opinion"});
        }

        //附件信息：上传附件、备注可编辑 对于可预审的预审人和发起人可编辑
        int attEntrySize = getModel().getEntryRowCount("attentry");
        for (int i = 0; i < attEntrySize; i++) {
            view.setEnable(isInitiator || canReview, i, new String[]{"attachment", "attcomment"});
        }
    }

    //生成预审版本号并设置单据编号
    private void initReviewVersion() {
        IDataModel model = getModel();
        int version = genReviewVersion();
        model.setValue("reviewversion", version);
        setBillNo(version);
    }

    /**
     * The bill number is the contract number plus _YS_ plus the version, e.g. HT001 and version 4
     * give HT001_YS_4; without a contract number the bill number is left unchanged.
     */
    private void setBillNo(int version) {
        IDataModel model = getModel();
        String conNumber = (String) model.getValue("connumber");
        if (StringUtils.isEmpty(conNumber)) {
            return;
        }
        model.setValue("billno", conNumber + "_YS_" + version);
    }

    /**
     * A version passed by the caller under reviewverison wins. Otherwise the version is one more
     * than the highest saved for the same source contract. It is 1 when there is no contract or no
     * earlier task. For example, earlier tasks with versions 1 to 3 give 4, and a top row with a
     * null version gives 1.
     */
    private int genReviewVersion() {
        Integer reviewVersion = (Integer) getView().getFormShowParameter().getCustomParam("reviewverison");
        if (reviewVersion != null) {
            return reviewVersion;
        }
        reviewVersion = 1;
        Long contractId = (Long) getModel().getValue("reviewsourceid");
        if (contractId == null || contractId == 0) {
            return reviewVersion;
        }
        QFilter filter = new QFilter("reviewsourceid", "=", contractId);
        // Sorted by version descending and limited to one row, so only the highest version is
        // read; try-with-resources closes the data set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ReviewTaskEdit#genBillNo"
                , "mscon_reviewtask"
                , "id,reviewsourceid,reviewversion"
                , filter.toArray()
                , "reviewversion desc"
                , 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                Integer version = row.getInteger("reviewversion");
                if (version == null) {
                    version = 0;
                }
                reviewVersion = version + 1;
            }
        }
        return reviewVersion;
    }

    /**
     * 附件改变事件
     * @param changeData 改变的数据
     */
    private void changeAttachment(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
        String fileName = null;
        Long uploaderId = null;
        Date uploadTime = null;
        if (newValue != null && !newValue.isEmpty()) {
            DynamicObject attachment = newValue.get(newValue.size() - 1).getDynamicObject("fbasedataid");
            uploaderId = attachment.getLong("creator_id");
            uploadTime = attachment.getDate("createtime");
            fileName = ConAttachmentHelper.buildAttachmentNames(newValue);
        }
        IDataModel model = getModel();
        model.setValue("attachmentname", fileName, rowIndex);
        model.setValue("uploader", uploaderId, rowIndex);
        model.setValue("uploadtime", uploadTime, rowIndex);
    }

    /**
     * Touches only the participants header field and the status field of each reviewer row.
     */
    private void cancelTips(){
        DynamicObject bill=getModel().getDataEntity(true);
        //关闭页面时，清除这些字段的业务修改状态，避免因其变化弹出未保存提示
        bill.getDataEntityState().setBizChanged(bill.getDynamicObjectType().getProperty("participants").getOrdinal(),false);
        DynamicObjectCollection reviewerEntry=bill.getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry!=null){
            for (DynamicObject row:reviewerEntry){
                row.getDataEntityState().setBizChanged(row.getDynamicObjectType().getProperty("entryreviewstatus").getOrdinal(),false);
            }
        }
    }

    /**
     * Returns an empty array rather than null when the grid control is absent.
     */
    private int[] getSelectRow(String entry) {
        EntryGrid entryControl = this.getControl(entry);
        if (entryControl == null) {
            return new int[0];
        }
        return entryControl.getSelectRows();
    }

    /**
     * 预审人改变事件
     * @param newValue 预审人
     * @param rowIndex 行索引
     */
    private void changeReviewer(DynamicObject newValue, int rowIndex) {
        IDataModel model = getModel();
        model.setValue("entryreviewstatus", ReviewTaskStatus.IN_PROGRESS.getValue(), rowIndex);

        model.setValue("dept", newValue == null ? null : ReviewTaskHelper.getReviewerMainDept((Long) newValue.getPkValue()), rowIndex);
        //单据预审状态重置为预审中
        model.setValue("reviewstatus",ReviewTaskStatus.IN_PROGRESS.getValue());
        updateParticipants();
    }

    /**
     * Uses the same department lookup as afterAddRow, with the bill passed as context; clearing
     * the holder clears the department.
     */
    private void changeHolder(DynamicObject newValue, int rowIndex){
        IDataModel model = getModel();
        model.setValue("holderdept", newValue == null ? null : ReviewTaskHelper.getReviewerMainDept(model.getDataEntity(true), (Long) newValue.getPkValue()), rowIndex);
    }

    /**
     * 更新参与人
     * 参与人名称总长度达到MAX_PARTICIPANTS_LENGTH时以...截断
     */
    private void updateParticipants() {
        DynamicObjectCollection reviewerEntry = getModel().getEntryEntity("reviewerentry");
        StringJoiner joiner = new StringJoiner("、", "", "");
        if (reviewerEntry != null) {
            for (DynamicObject row : reviewerEntry) {
                DynamicObject reviewer = row.getDynamicObject("reviewer");
                if (reviewer == null) {
                    continue;
                }

                String name = reviewer.getString("name");
                if (name == null || joiner.length() + name.length() >= MAX_PARTICIPANTS_LENGTH) {
                    joiner.add("...");
                    break;
                }
                joiner.add(name);
            }
        }
        getModel().setValue("participants", joiner.toString());
    }

    /**
     * Same control key is used when registerListener attaches the progress listener.
     */
    private ProgressBar getProgressBar() {
        return this.getControl("createreportprocess");
    }

    /**
     * 保存预审意见申请互斥锁
     * @return 锁
     */
    private DLock lock(Long id) {
        DLock lock = createLock(id);
        // A null from createLock means the lock was not obtained within the wait; it becomes a
        // business exception whose message asks the user to retry.
        if (lock == null) {
            throw new KDBizException(ResManager.loadKDString("并发冲突，保存预审意见申请互斥锁失败，请稍后再试。", "ReviewTaskEdit_12", "conc-cons", new Object[0]));
        } else {
            return lock;
        }
    }

    /**
     * The key combines the form's entity id and the bill id, e.g. entity E and bill 42 give
     * mpscmm/mscon/E/42, so only saves on the same bill contend. tryLock is given 3000L as its
     * wait. The call holds this class's monitor, so within one JVM lock attempts for any bill run
     * one at a time.
     */
    private DLock createLock(Long id) {
        DLock lock = DLock.createReentrant(String.format("mpscmm/mscon/%s/%s", this.getView().getEntityId(), id));
        synchronized(ReviewTaskEdit.class) {
            return lock.tryLock(3000L) ? lock : null;
        }
    }
}
