/*
 * Shows a stored review task (entity mscon_reviewtask) in a dynamic form and lets the initiator
 * and the reviewers work on it. The form model is a copy: loadReviewTask and bindEntryData fill it
 * only with the head fields and entries that also exist in the dynamic form's metadata. User edits
 * are tracked in the page cache as changed head fields, changed row ids and deleted row ids for
 * each entry. saveReviewTask reloads the stored bill under a distributed lock, applies only those
 * tracked edits plus any new rows, saves it and clears the tracking. refreshReviewTask merges
 * fresh stored data back in without losing tracked edits. While PropertyChangeHelper has tracking
 * stopped, propertyChanged returns at once, so values the code writes in that window are neither
 * tracked nor cascaded.
 */
package kd.conc.cons.formplugin.dynamic;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConAttachmentHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.common.enums.ReviewTaskStatus;
import kd.conc.cons.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 预审任务动态表单插件
 */
public class ReviewTaskDynamicEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,
        ProgresssListener, RowClickEventListener {

    private final static Log log = LogFactory.getLog(ReviewTaskDynamicEdit.class);

    /**
     * Length limit for the joined participants text in updateParticipants. When the joiner's
     * current length plus the next name would reach this value, "..." is added and joining stops.
     */
    private final static int MAX_PARTICIPANTS_LENGTH = 500;

    /**
     * Page-cache values are strings, so the boolean view flags (caption detail shown, task being
     * deleted, confirmed deletion) are stored as these two literals and compared with equals.
     */
    private static final String VALUE_TRUE = "true";
    private static final String VALUE_FALSE = "false";

    /**
     * 是否删除参与人员行标记，默认是第一次点删除，二次确认后处理
     */
    private final static String OP_AFTER_CONFIRM_DELETE_ROW = "afterconfirmdeleterow";

    //更新预审状态，刷新表头字段
    private static final String[] refreshHeadFields =
            new String[]{"auditdate", "modifytime", "modifier", "auditor", "participants",
                    "modiflevel", "billstatus", "reviewstatus", "partaname", "partbname", "partcname",
                    "partdname", "modiflevel", "similarity"};
    // 更新预审状态，刷新预审人员字段
    private static final String[] refreshReviewerFields =
            new String[]{"entrymodifier", "entrymodifydate", "reviewer", "dept", "entryreviewstatus",
                    "entryreviewtime", "reviewopinion"};
    // 更新预审状态，刷新预审意见字段
    private static final String[] refreshOpinionFields =
            new String[]{"holder", "opiniondate", "holderdept", "opinion"};
    // 更新预审状态，刷新附件信息字段
    private static final String[] refreshAttachFields =
            new String[]{"attachment", "attachmentname", "attachmenttype", "ismaincon", "uploader",
            "uploadtime", "attcomment"};

    /**
     * Page-cache key whose value is a comma-joined set of head field names edited since the last
     * successful save. Only names in refreshHeadFields are ever added, and saveReviewTask writes
     * back exactly these fields.
     */
    private static final String CACHE_CHANGE_HEAD_FIELDS = "changeHeadFields";
    /**
     * Prefix for the per-entry page-cache key holding the comma-joined ids of persisted rows
     * edited since the last save, for example "cache_change_entry_attentry" -> "11,13".
     */
    private static final String CACHE_CHANGE_ENTRY_PREFIX = "cache_change_entry_";
    /**
     * Prefix for the per-entry page-cache key holding the comma-joined ids of persisted rows the
     * user deleted. dualEntry removes these rows from the stored bill, and refreshReviewTask
     * leaves them out when it rebuilds the entry.
     */
    private static final String CACHE_DELETE_ENTRY_PREFIX = "cache_delete_entry_";

    // 本次需要删除的分录id
    private final Map<String, Set<String>> allPageTmpDelEntrysIds = new HashMap<>(16);

    /**
     * Each control is fetched and null-checked before a listener is attached, so a layout without
     * one of these controls just skips it. Both the main toolbar and tb_reviewer route their
     * clicks to itemClick; both caption labels route to click; both reviewer F7 fields route to
     * beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        BasedataEdit reviewer = this.getControl("reviewer");
        if (reviewer != null) {
            reviewer.addBeforeF7SelectListener(this);
        }
        ProgressBar refreshProcess = this.getControl("refreshprocess");
        if (refreshProcess != null) {
            refreshProcess.addProgressListener(this);
        }

        Toolbar reviewerToolbar = this.getView().getControl("tb_reviewer");
        if (reviewerToolbar != null) {
            reviewerToolbar.addItemClickListener(this);
        }
        BasedataEdit reviewerF7 = this.getControl("reviewerf7");
        if (reviewerF7 != null) {
            reviewerF7.addBeforeF7SelectListener(this);
        }

        Label captionDetail = this.getView().getControl("lb_caption_detail");
        if (captionDetail != null) {
            captionDetail.addClickListener(this);
        }

        Label captionAbstract = this.getView().getControl("lb_caption_abstract");
        if (captionAbstract != null) {
            captionAbstract.addClickListener(this);
        }
    }

    /**
     * The stored task is copied into the model first, because the refreshprocess progress bar
     * started afterwards calls onProgress, which runs refreshReviewTask(false). That method throws
     * if the model has no Long id yet.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //加载预审任务数据到表单中
        initReviewTaskData();
        ProgressBar refreshProcess = this.getControl("refreshprocess");
        if (refreshProcess != null) {
            refreshProcess.start();
        }
    }

    /**
     * Runs before each bind. It resets the caption to abstract view, copies the caption and each
     * reviewer's opinion into their _detail display fields, stamps the task's expected review date
     * on every reviewer row, and rebuilds the per-row opinion flag list. All of this happens with
     * tracking stopped, so none of these writes is recorded as an edit to save.
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The caption flag key is not prefixed with the page id, while the opinion list key is;
        // both are stored in this page's own cache.
        String showCaptionDetailCacheKey = "_showCaptionDetail";
        String showOpinionDetailListCacheKey = this.getView().getPageId() + "_showOpinionDetailList";
        IPageCache pageCache = this.getPageCache();
        pageCache.put(showCaptionDetailCacheKey, VALUE_FALSE);
        List<Boolean> showOpinionDetailList = new ArrayList<>();
        String showOpinionDetailListJson = pageCache.get(showOpinionDetailListCacheKey);
        if (StringUtils.isNotEmpty(showOpinionDetailListJson)) {
            showOpinionDetailList = SerializationUtils.fromJsonString(showOpinionDetailListJson, List.class);
        }

        IDataModel model = this.getModel();

        Date expectReviewDate = (Date) model.getValue("expectreviewdate");
        String reviewCaption = (String) this.getModel().getValue("reviewcaption");
        // Tracking stops here and is released at the end of the method. Otherwise every
        // display-field write below would pass through propertyChanged and mark reviewer rows as
        // changed.
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        if (reviewCaption != null && !reviewCaption.isEmpty()) {
            this.getModel().setValue("reviewcaption_detail", reviewCaption);
        }

        DynamicObjectCollection reviewerEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("reviewerentry");
        // With no reviewer rows the cached flag list is left as it was. With rows, it is replaced
        // by one false per row, so index i always matches reviewer row i.
        if (CollectionUtils.isNotEmpty(reviewerEntry)) {
            showOpinionDetailList.clear();
            for (int i = 0; i < reviewerEntry.size(); i++) {
                //预审时间
                if (expectReviewDate != null) {
                    model.setValue("entryexpectreviewdate", expectReviewDate, i);
                }
                //预审意见
                String reviewOpinion = (String) model.getValue("reviewopinion", i);
                if (reviewOpinion != null && !reviewOpinion.isEmpty()) {
                    this.getModel().setValue("reviewopinion_detail", reviewOpinion, i);
                }
                // Every bind starts the list again with one false flag, meaning abstract view,
                // per reviewer row.
                showOpinionDetailList.add(false);
            }
            pageCache.put(showOpinionDetailListCacheKey, SerializationUtils.toJsonString(showOpinionDetailList));
        }
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    @Override
    public void afterBindData(EventObject e) {
        // 更新控件可见性
        refreshView();
    }

    /**
     * Only reviewerf7, the multi-select picker used to add reviewers, is filtered. The "reviewer"
     * field also registers this listener but passes through unchanged. The picker excludes the
     * initiator and every user already on a reviewer row, so nobody can be added twice.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("reviewerf7".equals(fieldKey)) {
            DynamicObjectCollection excludeReviewers = new DynamicObjectCollection();

            // 排除发起人
            DynamicObject initiator = (DynamicObject) this.getModel().getValue("initiator");
            //排除已经存在的参与人员及创建人
            DynamicObjectCollection reviewerEntries = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("reviewerentry");
            if (reviewerEntries != null && CollectionUtils.isNotEmpty(reviewerEntries)) {
                for (DynamicObject reviewerEntry : reviewerEntries) {
                    DynamicObject reviewer = reviewerEntry.getDynamicObject("reviewer");
                    if (reviewer != null) {
                        excludeReviewers.add(reviewer);
                    }
                }
            }
            excludeReviewers.add(initiator);
            if (CollectionUtils.isNotEmpty(excludeReviewers)) {
                // Example: initiator 100 and reviewer rows for 101 and 102 give the list filter id
                // not in {100, 101, 102}.
                Set<Object> reviewerIdSet = excludeReviewers.stream().map(DataEntityBase::getPkValue)
                        .collect(Collectors.toSet());
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "not in", reviewerIdSet));
            }
        }
    }

    /**
     * 字段变化时标记修改并处理联动
     *
     * @param e -
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();

        if (PropertyChangeHelper.isStopPropertyChange(this.getPageCache())) {
            return;
        }
        IDataModel model = this.getModel();
        long currUserId = RequestContext.get().getCurrUserId();
        // 获取发起人
        boolean isInitiator = ReviewTaskHelper.isInitiator(model.getDataEntity(true), currUserId);
        String reviewStatus = (String) model.getValue("reviewstatus");
        CardEntry cardEntry = this.getControl("reviewerentry");
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            if (CommonUtils.isRealChanged(changeData)) {
                int rowIndex = changeData.getRowIndex();
                Object newValue = changeData.getNewValue();

                //表头修改
                if (Arrays.asList(refreshHeadFields).contains(name)) {
                    markChangedHeadField(name);
                } else {
                    //表体修改
                    if (changeData.getDataEntity().getDataEntityType() instanceof EntryType) {
                        String entryKey = changeData.getDataEntity().getDataEntityType().getName();
                        DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                        // Rows whose id is 0 or not a Long have never been saved and are not
                        // tracked. dualEntry collects every such row as a new row at save time
                        // anyway.
                        if (row.getPkValue() instanceof Long && (Long) row.getPkValue() != 0) {
                            markChangedRowId(entryKey, (Long) row.getPkValue());
                        }

                    }
                }

                // Dispatch runs after tracking, so a cascade such as changeReviewer's own setValue
                // calls goes through propertyChanged again and records the extra fields it
                // touches.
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
                    case "reviewstatus":
                        handleButtonVisibility();
                        break;
                    case "entryreviewstatus":
                        handleCardEntryRowViewVisibility(isInitiator, reviewStatus, cardEntry, rowIndex);
                        break;
                    // Each user picked in the multi-select gets a new reviewerentry row: the
                    // reviewer is set, changeReviewer fills status and department, and the task's
                    // expected date is copied. Tracking is stopped for this, so the rows are saved
                    // later as new rows rather than as tracked edits. Picking two users with three
                    // existing rows adds rows 3 and 4.
                    case "reviewerf7":// 审核人员
                        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                        DynamicObjectCollection reviewerF7s = (DynamicObjectCollection) changeSet[i].getNewValue();
                        for (DynamicObject reviewerF7 : reviewerF7s) {
                            int newEntryRow = model.createNewEntryRow("reviewerentry");
                            Date expectReviewDate = model.getDataEntity().getDate("expectreviewdate");
                            DynamicObject reviewer = (DynamicObject) reviewerF7.get("fbasedataid");
                            model.setValue("reviewer", reviewer, newEntryRow);
                            changeReviewer(reviewer, newEntryRow);
                            // 预审时间
                            model.setValue("entryexpectreviewdate", expectReviewDate, newEntryRow);
                        }
                        //参与人员可见性设置
                        handleReviewEntryDataVisibility();
                        //卡片可见性控制,设置创建人可见性
                        handleCardEntryViewVisibility();
                        // The picker is cleared while tracking is still stopped, so clearing it
                        // does not re-enter this case with an empty value.
                        model.setValue("reviewerf7", null);
                        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                        // 更新参与人员
                        updateParticipants();
                        // updateParticipants runs after release, so its write is tracked only if
                        // it counts as a real change. Marking the field directly makes sure the
                        // save below writes participants either way.
                        markChangedHeadField("participants");

                        // The added reviewers are persisted at once. saveReviewTask takes the
                        // lock, merges and saves, then clears all tracking.
                        saveReviewTask();
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Both labels only flip the caption flag in the page cache and re-render.
     * handleReviewDataVisibility reads the flag and swaps the label and caption panels
     * accordingly.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Control keys are lower-cased before matching, so the case labels below must be lower
        // case.
        String key = c.getKey().toLowerCase();
        IPageCache pageCache = this.getPageCache();
        String showCaptionDetailCacheKey = "_showCaptionDetail";
        switch (key) {
            case "lb_caption_detail":
                //显示标题详情
                pageCache.put(showCaptionDetailCacheKey, VALUE_TRUE);
                handleReviewDataVisibility();
                break;
            case "lb_caption_abstract":
                //显示标题摘要
                pageCache.put(showCaptionDetailCacheKey, VALUE_FALSE);
                handleReviewDataVisibility();
            default:
                break;
        }
    }

    /**
     * Only the two opinion buttons are handled here. They open the opinion dialog, and pass or
     * reject is invoked later from closedCallBack using the type the dialog returns.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_passopinion".equals(itemKey)) {
            // 确认通过
            this.showOpinionConfirm("pass");
        } else if ("bar_rejectopinion".equals(itemKey)) {
            // 驳回原因
            this.showOpinionConfirm("reject");
        }
    }

    /**
     * Order of checks: permission points and the helper's business rules for every operation, then
     * an existence check for deleteuserentry and reviewcancel, then per-operation checks. Any
     * cancel stops the framework operation, and each path shows its own message before returning.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // 检查权限
        Map<String, Object> checkResult = checkAuthority(operateKey);
        // A result map without a "success" entry counts as refused.
        if (!(boolean) checkResult.getOrDefault("success", false)) {
            this.getView().showTipNotification((String) checkResult.get("message"));
            args.setCancel(true);
            return;
        }

        // 删除参与人员及预审终止前检查预审任务是否存在
        if (("deleteuserentry".equals(operateKey) || "reviewcancel".equals(operateKey))
                && !QueryServiceHelper.exists("mscon_reviewtask",
                this.getModel().getDataEntity().getLong("id"))) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("您要读取的预审任务数据在系统中不存在，可能已经被删除。",
                            "ReviewTaskDynamicEdit_30",
                            "conc-cons", new Object[]{}));
            args.setCancel(true);
            return;
        }

        // Initiator status is judged from the form's copy of the task. The pass, reject and save
        // checks below reload the stored task instead and judge from that.
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isInitiator = ReviewTaskHelper.isInitiator(this.getModel().getDataEntity(true), currUserId);
        Object reviewTaskId = this.getModel().getValue("id");
        switch (operateKey) {
            case "savenew":
                // 初始化主合同附件
                initMainAttachment();
                break;
            // Pass and reject require a persisted Long id. canReview is evaluated on the freshly
            // loaded stored task, so a reviewer whose row was removed elsewhere is refused with
            // the initiator's name in the message. A load exception, a null result or a missing id
            // all count as a deleted task.
            case "pass":
            case "reject":
                // 检查预审人是否有权限进行预审
                if (reviewTaskId instanceof Long) {
                    DynamicObject reviewTaskOld = null;
                    try {
                        reviewTaskOld = BusinessDataServiceHelper.loadSingle(reviewTaskId,
                                "mscon_reviewtask");
                        boolean canReview = ReviewTaskHelper.canReview(reviewTaskOld, currUserId);
                        // 获取审核任务发起人信息
                        DynamicObject initiator = this.getModel().getDataEntity(true)
                                .getDynamicObject("initiator");
                        String initiatorName = initiator == null ? "" : initiator.getString("name");
                        if (!canReview) {
                            this.getView().showErrorNotification(String
                                    .format(ResManager.loadKDString(
                                            "您已被移除，如需继续参与预审，请联系发起人“%1$s”将您添加至预审人员列表。",
                                            "ReviewTaskDynamicEdit_0", "conc-cons",
                                            new Object[0]), initiatorName));
                            args.setCancel(true);
                            return;
                        }
                    } catch (Exception e) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("预审任务已被删除，无法操作。",
                                        "ReviewTaskDynamicEdit_1",
                                        "conc-cons", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // 本地审核任务已经被删除
                    if (reviewTaskOld == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("预审任务已被删除，无法操作。",
                                        "ReviewTaskDynamicEdit_1",
                                        "conc-cons", new Object[0]));
                        args.setCancel(true);
                    }
                } else {
                    // 本地审核任务已经被删除
                    this.getView().showTipNotification(
                            ResManager.loadKDString("预审任务已被删除，无法操作。",
                                    "ReviewTaskDynamicEdit_1",
                                    "conc-cons", new Object[0]));
                    args.setCancel(true);
                }
                break;
            // The page id is handed to the operation as an option variable.
            // invokeReviewTaskCreateReport passes the same variable when it runs the report on the
            // server.
            case "createreport":
                //设置pageid
                source.getOption().setVariableValue("pageid", this.getPageCache().getPageId());
                break;
            case "reviewfinish":
                // 检查预审人员是否都已完成预审
                confirmReviewFinish(args);
                break;
            // The current task status is passed to the bizrevise operation as an option variable.
            case "bizrevise":
                source.getOption().setVariableValue("reviewstatus", (String) this.getModel().getValue("reviewstatus"));
                break;
            // Only existence is checked here. The actual reload happens in afterDoOperation, which
            // calls refreshReviewTask(true).
            case "refresh":
                if (reviewTaskId instanceof Long) {
                    DynamicObject reviewTaskOld = null;
                    try {
                        reviewTaskOld = BusinessDataServiceHelper.loadSingle(reviewTaskId,
                                "mscon_reviewtask");
                    } catch (Exception e) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("预审任务已被删除，无法刷新数据。",
                                        "ReviewTaskDynamicEdit_2",
                                        "conc-cons", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // 本地审核任务已经被删除
                    if (reviewTaskOld == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("预审任务已被删除，无法刷新数据。",
                                        "ReviewTaskDynamicEdit_2",
                                        "conc-cons", new Object[0]));
                        args.setCancel(true);
                    }
                } else {
                    // 本地审核任务已经被删除
                    this.getView().showTipNotification(
                            ResManager.loadKDString("预审任务已被删除，无法刷新数据。",
                                    "ReviewTaskDynamicEdit_2",
                                    "conc-cons", new Object[0]));
                    args.setCancel(true);
                }
                break;
            // Saving is allowed only when the stored task exists and the user is its initiator, or
            // a reviewer whom canReview still accepts, both judged on stored data.
            case "save":
                if (reviewTaskId instanceof Long) {
                    DynamicObject reviewTaskOld = null;
                    try {
                        reviewTaskOld = BusinessDataServiceHelper.loadSingle(reviewTaskId,
                                "mscon_reviewtask");
                    } catch (Exception e) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("预审任务已被删除，无法保存。",
                                        "ReviewTaskDynamicEdit_3",
                                        "conc-cons", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // 本地审核任务已经被删除
                    if (reviewTaskOld == null) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("预审任务已被删除，无法保存。",
                                        "ReviewTaskDynamicEdit_3",
                                        "conc-cons", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // 检查预审人是否有权限进行预审
                    boolean isInitiatorOld = ReviewTaskHelper.isInitiator(reviewTaskOld, currUserId);
                    boolean isReviewer = ReviewTaskHelper.isReviewer(reviewTaskOld, currUserId);
                    // 如果是预审人需要检查预审人是否还有效
                    boolean canReview = isReviewer && ReviewTaskHelper.canReview(reviewTaskOld, currUserId);
                    if (!isInitiatorOld && !canReview) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前您已无操作权限，无法保存。",
                                        "ReviewTaskDynamicEdit_4",
                                        "conc-cons", new Object[0]));
                        args.setCancel(true);
                        // On refusal the tracked edits are thrown away, so a later save or refresh
                        // will not try to write or preserve them.
                        removeAllChangeCache();
                        return;
                    }
                } else {
                    // 保存时审核任务已经被删除
                    this.getView().showTipNotification(
                            ResManager.loadKDString("预审任务已被删除，无法保存。",
                                    "ReviewTaskDynamicEdit_3",
                                    "conc-cons", new Object[0]));
                    args.setCancel(true);
                }
                break;
            // For the initiator, adding a reviewer means opening the reviewerf7 picker by clicking
            // it. The chosen users arrive through propertyChanged in the reviewerf7 case. For
            // other users nothing happens here.
            case "newuserentry":
                // 发起人
                if (isInitiator) {
                    BasedataEdit reviewerF7 = this.getControl("reviewerf7");
                    reviewerF7.click();
                }
                break;
            // Reloads stored data, attachments included, before the delete runs. refreshReviewTask
            // throws when the stored task is gone.
            case "delete":
                // 删除之前更新数据
                refreshReviewTask(true);
                break;
            // Only the initiator goes through the two-step confirmation. Other users are not
            // cancelled here.
            case "deleteuserentry":
                // 发起人
                if (isInitiator) {
                    confirmDeleteUserEntry(args);
                }
                break;
            // Adding or removing attachment rows is cancelled when loading the stored task throws;
            // isReviewTaskExists shows the error.
            case "newattentry":
            case "deleteattentry":
                if (!isReviewTaskExists(reviewTaskId)) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The entries refreshReviewTask merges, in this order. attentry is skipped when it is called
     * with false, as the periodic onProgress refresh does.
     */
    private String[] entryKeys = {"reviewerentry", "opinionentry", "attentry", };

    /**
     * Handles the result of the opinion dialog opened by showOpinionConfirm. The returned map
     * carries "data" (the opinion text) and "type" (the operation to run, pass or reject).
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "review_des":
                // 录入审核/驳回原因
                Object evtReturnData = evt.getReturnData();
                if (evtReturnData == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> result = (Map<String, Object>) evtReturnData;
                if (result == null) {
                    return;
                }

                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // -1 means the current user has no reviewer row, in which case the dialog result
                // is dropped.
                int reviewerRowIndex = ReviewTaskHelper.getReviewerRowIndex(dataEntity,
                        RequestContext.get().getCurrUserId());
                if (reviewerRowIndex == -1) {
                    return;
                }
                Object pkValue = this.getModel().getValue("id");
                // The task lock is held while the opinion is written and the operation is invoked.
                // lock throws when it cannot be acquired.
                try (DLock lock = lock((Long) pkValue)) {
                    Object data = result.get("data");
                    // A blank opinion aborts both the write and the operation. The cast assumes
                    // the dialog returns the opinion as a String.
                    if (StringUtils.isBlank((String) data)) {
                        return;
                    }
                    this.getModel().setValue("reviewopinion", data, reviewerRowIndex);
                    String operateType = (String) result.get("type");
                    // Invokes pass or reject. beforeDoOperation re-checks that the user can still
                    // review, and afterDoOperation sets the row status and saves.
                    this.getView().invokeOperation(operateType);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The opinion flag list is read up front because deleting a reviewer row must also remove that
     * row's flag, keeping flag i aligned with row i.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        int value = evt.getResult().getValue();
        IPageCache pageCache = this.getPageCache();
        String showOpinionDetailListCacheKey = this.getView().getPageId() + "_showOpinionDetailList";
        List<Boolean> showOpinionDetailList = new ArrayList<>();
        String showOpinionDetailListJson = pageCache.get(showOpinionDetailListCacheKey);
        if (StringUtils.isNotEmpty(showOpinionDetailListJson)) {
            showOpinionDetailList = SerializationUtils.fromJsonString(showOpinionDetailListJson, List.class);
        }
        switch (callBackId) {
            case "deleteuserentry":
                if (value == MessageBoxResult.Yes.getValue()) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(OP_AFTER_CONFIRM_DELETE_ROW, VALUE_TRUE);
                    // Reads the row index that confirmConfirmDeleteUserEntry's first step stored
                    // under deleteFocusedRow when the confirm was shown.
                    Integer focusedRow = Integer.valueOf(this.getView().getPageCache().get("deleteFocusedRow"));
                    if (focusedRow != null && focusedRow >= 0) {
                        // Deleting through the model fires beforeDeleteRow and afterDeleteRow,
                        // which record the row's persisted id as deleted. That record is what
                        // makes saveReviewTask drop the row from the stored bill.
                        this.getModel().deleteEntryRow("reviewerentry", focusedRow);
                        // Example: flags [false, true, false] with row 1 removed become [false,
                        // false], so the remaining rows keep their own flags.
                        if (showOpinionDetailList.size() > focusedRow) {
                            showOpinionDetailList.remove(focusedRow.intValue());
                            pageCache.put(showOpinionDetailListCacheKey, SerializationUtils.toJsonString(showOpinionDetailList));
                        }
                    }

                    // 更新参与人员
                    updateParticipants();
                    // 保存
                    saveReviewTask();
                }
                break;
            // In the dialog built by afterReviewCancel, the Cancel button carries the view-source
            // label, so Cancel opens the source contract and Yes just closes.
            case "afterreviewcancel":
                if (value == MessageBoxResult.Cancel.getValue()) {
                    showContractBill();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closing first clears the change flags set by cancelTips; a failure there is only logged at
     * info level and does not block closing. When the parent form is mscon_reviewtask_layout, the
     * parent is closed too and its close action is sent through this view.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            cancelTips();
        } catch (Exception exception) {
            log.info(exception.getMessage());
        }
        // 列表界面打开的时候走这里
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && parentView.getFormShowParameter() != null
                && "mscon_reviewtask_layout".equals(parentView.getFormShowParameter().getFormId())) {
            // 关闭之后返回列表
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Ids of the persisted rows about to go are stored per entry in allPageTmpDelEntrysIds before
     * any validation, and afterDeleteRow then moves them into the page cache. That map is cleared
     * at the start of every call, so ids from a cancelled attempt are dropped on the next one.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        int[] rowIndexes = e.getRowIndexs();
        String name = entryProp.getName();
        long currUserId = RequestContext.get().getCurrUserId();

        allPageTmpDelEntrysIds.clear();
        Set<String> deleteRowIds = new HashSet<>(16);
        //记录本次需要临时删除的分录id
        for (int rowIndex : rowIndexes) {
            DynamicObject row = this.getModel().getEntryRowEntity(name, rowIndex);
            if (row.getPkValue() instanceof Long && (Long) row.getPkValue() != 0){
                deleteRowIds.add(row.getPkValue().toString());
            }
        }
        allPageTmpDelEntrysIds.put(name, deleteRowIds);

        // Validation stops at the first row that breaks a rule and cancels the whole deletion, not
        // just that row.
        switch (name) {
            case "reviewerentry": {
                for (int rowIndex : rowIndexes) {
                    // A reviewer row whose status ReviewTaskHelper.isNotInProgress reports as not
                    // in progress cannot be removed, so finished reviews stay on the task.
                    if (ReviewTaskHelper.isNotInProgress(getModel().getValue("entryreviewstatus", rowIndex))) {
                        e.setCancel(true);
                        DynamicObject reviewer = (DynamicObject) this.getModel().getValue("reviewer", rowIndex);
                        String reviewerName = (reviewer == null) ? "" : reviewer.getString("name");
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("“%s”已完成预审，不允许删除。",
                                        "ReviewTaskDynamicEdit_5",
                                        "conc-cons",
                                        new Object[0]), reviewerName));
                        return;
                    }
                }
                break;
            }
            case "opinionentry": {
                // 只能删除当前用户的意见
                for (int rowIndex : rowIndexes) {
                    DynamicObject holder = (DynamicObject) this.getModel().getValue("holder", rowIndex);
                    // A row with no holder can be deleted by anyone. Otherwise the holder's id
                    // must equal the current user id.
                    if (holder != null && currUserId != (Long) holder.getPkValue()) {
                        e.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("只能删除当前用户创建的预审意见。",
                                        "ReviewTaskDynamicEdit_6",
                                        "conc-cons", new Object[0]));
                        return;
                    }
                }
                break;
            }
            case "attentry": {
                for (int rowIndex : rowIndexes) {
                    // Example: deleting rows 2 and 4 where row 4 is the main contract cancels
                    // both, and the message reports row 5 because the index is shown one-based.
                    if ((boolean) this.getModel().getValue("ismaincon", rowIndex)) {
                        e.setCancel(true);
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("附件信息第%s行，主合同为“是”，不允许删行。",
                                        "ReviewTaskDynamicEdit_7",
                                        "conc-cons", new Object[0]), rowIndex + 1));
                        return;
                    }
                    DynamicObject uploader = (DynamicObject) this.getModel().getValue("uploader", rowIndex);
                    if (uploader != null && currUserId != (Long) uploader.getPkValue()) {
                        e.setCancel(true);
                        this.getView().showTipNotification(
                                ResManager.loadKDString("只允许删除当前用户上传的附件信息行。",
                                        "ReviewTaskDynamicEdit_8",
                                        "conc-cons", new Object[0]));
                        return;
                    }
                    String attachmentType = (String) this.getModel().getValue("attachmenttype", rowIndex);
                    // Attachment types A, C and D are protected from deletion. The message shows
                    // the combo item found for the code, not the raw letter.
                    if ("A".equals(attachmentType) || "C".equals(attachmentType)
                            || "D".equals(attachmentType)) {
                        e.setCancel(true);
                        ComboProp attTypeProp = (ComboProp) this.getModel().getProperty("attachmenttype");
                        this.getView().showTipNotification(String.format(
                                ResManager.loadKDString("附件信息第%1$s行，附件类型为%2$s，不允许删行。",
                                        "ReviewTaskDynamicEdit_9",
                                        "conc-cons", new Object[0]), rowIndex + 1,
                                attTypeProp.getItemByName(attachmentType)));
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes the ids recorded by beforeDeleteRow for this entry. A missing map entry gives null,
     * which markDeletedRowIds ignores.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        markDeletedRowIds(name, allPageTmpDelEntrysIds.get(name));
    }

    /**
     * Each tick of the refreshprocess bar pulls stored changes into the form. The attachment entry
     * is left untouched on these periodic refreshes.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar source = (ProgressBar) progressEvent.getSource();
        String key = source.getKey();
        switch (key) {
            case "refreshprocess":
                // 刷新预审任务数据，不刷新附件信息
                refreshReviewTask(false);
                break;
            default:
        }
    }

    /**
     * 根据用户设置操作按钮可见性及字段可编辑性
     */
    private void updateViewControlByUser() {
        // Narrows the status-based defaults by role: initiator, reviewer, and reviewer still
        // allowed by canReview. The toolbar changes apply only while the task status equals
        // IN_PROGRESS; in other statuses the buttons keep what handleButtonVisibility set.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject reviewTask = this.getModel().getDataEntity(true);
        boolean isInitiator = ReviewTaskHelper.isInitiator(reviewTask, currUserId);
        boolean isReviewer = ReviewTaskHelper.isReviewer(reviewTask, currUserId);
        boolean canReview = isReviewer && ReviewTaskHelper.canReview(reviewTask, currUserId);
        String reviewStatus = reviewTask.getString("reviewstatus");
        IFormView view = this.getView();
        // 更新关联控制菜单的可见性
        if (ReviewTaskStatus.IN_PROGRESS.getValue().equals(reviewStatus)) {
            // 如果是参与人员发起人可见ai预审和ai核查
            view.setVisible((isInitiator || isReviewer), "bar_check", "bar_aireview");
            // 发起人的操作按钮可见性
            view.setVisible(isInitiator || canReview, "bar_save");
            // 发起人可以看见预审完成以及预审终止
            view.setVisible(isInitiator, "bar_reviewfinish", "bar_reviewcancel", "bar_del");
            // 预审人员预审通过以及驳回
            view.setVisible(canReview, "bar_pass", "bar_reject", "bar_passopinion",
                    "bar_rejectopinion");
        }

        // 预审意见分录操作权限控制
        int opinionEntrySize = this.getModel().getEntryRowCount("opinionentry");
        // The cell-level enable rules apply in every status, row by row, to the opinion text and
        // to the attachment and comment cells.
        for (int i = 0; i < opinionEntrySize; i++) {
            view.setEnable(isInitiator || canReview, i, "opinion");
        }
        // 附件信息操作权限控制
        int attEntrySize = this.getModel().getEntryRowCount("attentry");
        for (int i = 0; i < attEntrySize; i++) {
            view.setEnable(isInitiator || canReview, i, "attachment", "attcomment");
        }
    }

    /**
     * 根据状态设置按钮可见性
     */
    private void handleButtonVisibility() {
        // Hides all status-dependent buttons first, then shows them per status code, so nothing
        // stays visible from an earlier status. A null status leaves everything hidden.
        IDataModel model = getModel();
        IFormView view = getView();
        view.setVisible(false, "bar_reviewfinish", "bar_reviewcancel", "bar_pass", "bar_reject",
                "bar_passopinion", "bar_rejectopinion");
        view.setVisible(false, "bar_createreport");
        view.setVisible(false, "bar_finalize");
        //智能预审按钮管控,默认不可见
        view.setVisible(false, "bar_check", "bar_aireview");
        String reviewStatus = (String) model.getValue("reviewstatus");
        if (reviewStatus == null) {
            return;
        }
        // Status A shows every review button to everyone here. In refreshView,
        // updateViewControlByUser and handleButtonVisibilityForFinishAndCancel run afterwards and
        // hide what the user's role does not allow.
        switch (reviewStatus) {
            case "A":// 预审中
                view.setVisible(true, "bar_reviewfinish", "bar_reviewcancel", "bar_pass", "bar_reject",
                        "bar_passopinion", "bar_rejectopinion", "bar_check",
                        "lb_status_a", "bar_aireview");
                view.setVisible(false, "lb_status_b", "lb_status_c", "lb_status_d", "lb_status_e");
                break;

            case "C"://被驳回
                view.setVisible(true, "lb_status_c");
                view.setVisible(false, "lb_status_a", "lb_status_b", "lb_status_d", "lb_status_e");
                break;
            case "D"://过程终止
                view.setVisible(true, "lb_status_d");
                view.setVisible(false, "lb_status_a", "lb_status_b", "lb_status_c", "lb_status_e");
                break;
            // Case B has no break and continues into the E branch. Its label settings stay, and
            // the finalize and report buttons are then shown only to the initiator and only for B.
            case "B"://预审完成
                view.setVisible(true, "lb_status_b");
                view.setVisible(false, "lb_status_a", "lb_status_c", "lb_status_d", "lb_status_e");
            case "E"://已复核
                // 仅发起人（非已复核状态）可见
                DynamicObject initiator = (DynamicObject) model.getValue("initiator");
                long currUserId = RequestContext.get().getCurrUserId();
                // The initiator's primary key is compared with the current user id after unboxing
                // to long.
                if (initiator != null && currUserId == (Long) initiator.getPkValue()
                        && "B".equals(reviewStatus)) {
                    view.setVisible(true, "bar_finalize", "bar_createreport");
                }
                if ("E".equals(reviewStatus)) {
                    view.setVisible(true, "lb_status_e");
                    view.setVisible(false, "lb_status_a", "lb_status_b", "lb_status_c", "lb_status_d");
                }
                break;
            default:
        }
    }

    /**
     * 根据状态设置完成，终止按钮可见性
     */
    private void handleButtonVisibilityForFinishAndCancel() {
        // Runs after updateViewControlByUser in refreshView. Finish and cancel are shown only when
        // the status literally equals "A" and the user is the initiator.
        String reviewStatus = (String) this.getModel().getValue("reviewstatus");
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject reviewTask = this.getModel().getDataEntity(true);
        // 预审中且为发起人才显示预审完成&终止预审
        boolean isInitiator = ReviewTaskHelper.isInitiator(reviewTask, currUserId);

        this.getView().setVisible("A".equals(reviewStatus) && isInitiator,
                "bar_reviewfinish", "bar_reviewcancel");
    }

    /**
     * @Description 根据状态设置是否参与人员可以编辑
     **/
    private void handleCardEntryViewVisibility() {
        // The tb_reviewer toolbar (add or remove reviewers) is shown only to the initiator while
        // the task status equals IN_PROGRESS. Every reviewer card row is then laid out with the
        // same role and status values.
        IFormView view = getView();
        IDataModel model = getModel();
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject reviewTask = model.getDataEntity(true);
        // 发起人且预审中才显示参与人员工具栏
        boolean isInitiator = ReviewTaskHelper.isInitiator(reviewTask, currUserId);
        String reviewStatus = (String) model.getValue("reviewstatus");
        if (isInitiator && ReviewTaskStatus.IN_PROGRESS.getValue().equals(reviewStatus)) {
            view.setVisible(true, "tb_reviewer");
        } else {
            view.setVisible(false, "tb_reviewer");
        }
        // Rows are counted from the data entity, while visibility is set on the card control; both
        // use the same row index.
        CardEntry entry = this.getControl("reviewerentry");
        DynamicObjectCollection reviewerEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry != null && CollectionUtils.isNotEmpty(reviewerEntry)) {
            for (int i = 0; i < reviewerEntry.size(); i++) {
                handleCardEntryRowViewVisibility(isInitiator, reviewStatus, entry, i);
            }
        }
    }

    /**
     * A row's remove button is shown only when the initiator views a task whose status and row
     * status both equal IN_PROGRESS, which matches the deletion rule in beforeDeleteRow.
     */
    private void handleCardEntryRowViewVisibility(boolean isInitiator, String reviewStatus, CardEntry entry, int rowIndex) {
        String entryReviewStatus = (String) this.getModel().getValue("entryreviewstatus", rowIndex);
        //并且分录状态为预审中
        if (isInitiator && ReviewTaskStatus.IN_PROGRESS.getValue().equals(reviewStatus)
                && ReviewTaskStatus.IN_PROGRESS.getValue().equals(entryReviewStatus)) {
            entry.setChildVisible(true, rowIndex, "deletereviewer_layout");
        } else {
            entry.setChildVisible(false, rowIndex, "deletereviewer_layout");
        }
        // Exactly one of the four status layouts is shown for status codes A to D. A null or any
        // other code leaves all four as they were.
        if (entryReviewStatus == null) {
            return;
        }
        //根据参与人员预审状态设置预审人右侧显示文本是预审中已通过还是已驳回
        switch (entryReviewStatus) {
            case "A":
                entry.setChildVisible(true, rowIndex, "wait_cardlayout");
                entry.setChildVisible(false, rowIndex, "finish_cardlayout", "reject_cardlayout", "cancel_cardlayout");
                break;
            case "B":
                entry.setChildVisible(true, rowIndex, "finish_cardlayout");
                entry.setChildVisible(false, rowIndex, "wait_cardlayout", "reject_cardlayout", "cancel_cardlayout");
                break;
            case "C":
                entry.setChildVisible(true, rowIndex, "reject_cardlayout");
                entry.setChildVisible(false, rowIndex, "finish_cardlayout", "wait_cardlayout", "cancel_cardlayout");
                break;
            case "D":
                entry.setChildVisible(true, rowIndex, "cancel_cardlayout");
                entry.setChildVisible(false, rowIndex, "finish_cardlayout", "reject_cardlayout", "wait_cardlayout");
                break;
            default:
        }
    }

    /**
     * reviewcaption_detail is not in refreshHeadFields, so copying the caption into it is not
     * recorded for saving even when tracking is active.
     */
    private void handleReviewDataVisibility() {
        String reviewCaption = (String) this.getModel().getValue("reviewcaption");
        if (reviewCaption != null && !reviewCaption.isEmpty()) {
            this.getModel().setValue("reviewcaption_detail", reviewCaption);
        }

        IPageCache pageCache = this.getPageCache();
        String showCaptionDetailCacheKey = "_showCaptionDetail";
        // Only the exact string "true" shows the detail panel. A missing flag or "false" shows the
        // collapsed caption with its expand link.
        String showCaptionDetail = pageCache.get(showCaptionDetailCacheKey);
        if (VALUE_TRUE.equals(showCaptionDetail)){
            this.getView().setVisible(false, "lb_caption_detail", "flex_caption");
            this.getView().setVisible(true, "lb_caption_abstract", "reviewcaption_detail");

        } else {
            this.getView().setVisible(true, "lb_caption_detail", "flex_caption");
            this.getView().setVisible(false, "lb_caption_abstract", "reviewcaption_detail");
        }
    }

    /**
     * Lays out each reviewer card: expected or actual review date, finished or cancelled badge,
     * and opinion abstract or detail view from the cached flag list.
     */
    private void handleReviewEntryDataVisibility() {
        IDataModel model = this.getModel();
        Date expectReviewDate = (Date) model.getValue("expectreviewdate");
        CardEntry entry = this.getControl("reviewerentry");
        DynamicObjectCollection reviewerEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry != null && CollectionUtils.isNotEmpty(reviewerEntry)) {
            IPageCache pageCache = this.getPageCache();
            String showOpinionDetailListCacheKey = this.getView().getPageId() + "_showOpinionDetailList";
            List<Boolean> showOpinionDetailList = new ArrayList<>();
            String showOpinionDetailListJson = pageCache.get(showOpinionDetailListCacheKey);
            if (StringUtils.isNotEmpty(showOpinionDetailListJson)) {
                showOpinionDetailList = SerializationUtils.fromJsonString(showOpinionDetailListJson, List.class);
            }

            for (int i = 0; i < reviewerEntry.size(); i++) {
                if (expectReviewDate != null) {
                    model.setValue("entryexpectreviewdate", expectReviewDate, i);
                }

                Date entryReviewTime = (Date) model.getValue("entryreviewtime", i);
                String entryReviewStatus = (String) model.getValue("entryreviewstatus", i);
                // A row with a review time shows that date and a cancelled or finished badge
                // according to its status. A row without one shows the task's expected date, or
                // neither date when the task has none.
                if (entryReviewTime != null) {
                    entry.setChildVisible(true, i, "reviewdate_layout");
                    entry.setChildVisible(false, i, "expectreviewdate_layout");
                    //取消可见
                    if (ReviewTaskStatus.CANCEL.getValue().equals(entryReviewStatus)) {
                        entry.setChildVisible(false, i, "reviewfinish_layout");
                        entry.setChildVisible(true, i, "reviewcancel_layout");
                    } else {
                        entry.setChildVisible(true, i, "reviewfinish_layout");
                        entry.setChildVisible(false, i, "reviewcancel_layout");
                    }
                } else {
                    //预审时间不可见
                    if (expectReviewDate == null) {
                        entry.setChildVisible(false, i, "expectreviewdate_layout", "reviewdate_layout");
                    } else {
                        entry.setChildVisible(false, i, "reviewdate_layout");
                        entry.setChildVisible(true, i, "expectreviewdate_layout");
                    }
                }

                // The flag list is padded with false up to the row count and written back, so rows
                // added since the last bind start collapsed. Example: [true] with three rows
                // becomes [true, false, false].
                if (showOpinionDetailList.size() <= i) {
                    showOpinionDetailList.add(false);
                }

                boolean showOpinionDetail = showOpinionDetailList.get(i);
                // A true flag switches to the detail view only when the opinion is non-empty. With
                // an empty opinion the layouts are left as they were.
                if (showOpinionDetail) {
                    String reviewOpinion = (String) model.getValue("reviewopinion", i);
                    if (reviewOpinion != null && !reviewOpinion.isEmpty()) {
                        this.getModel().setValue("reviewopinion_detail", reviewOpinion, i);
                        entry.setChildVisible(false, i, "flex_reviewopinion_in", "lb_reviewopinion_detail");
                        entry.setChildVisible(true, i, "lb_reviewopinion_abstract", "reviewopinion_detail");
                    }
                } else {
                    entry.setChildVisible(true, i, "flex_reviewopinion_in", "lb_reviewopinion_detail");
                    entry.setChildVisible(false, i, "lb_reviewopinion_abstract", "reviewopinion_detail");
                }

            }
            pageCache.put(showOpinionDetailListCacheKey, SerializationUtils.toJsonString(showOpinionDetailList));
        }
    }

    /**
     * Sets the opinion flag for the focused reviewer row, then stores the list. Walking from row 0
     * pads missing positions with false, so by the time i reaches the focused row the list is
     * exactly that long. Example: an empty list with focused row 2 becomes [false, false, true]. A
     * focus index of -1 only pads the whole list.
     */
    private void setShowOpinionDetailList(boolean showOpinionDetail) {
        int row = this.getModel().getEntryCurrentRowIndex("reviewerentry");
        DynamicObjectCollection reviewerEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry != null && CollectionUtils.isNotEmpty(reviewerEntry)) {
            IPageCache pageCache = this.getPageCache();
            String showOpinionDetailListCacheKey = this.getView().getPageId() + "_showOpinionDetailList";
            List<Boolean> showOpinionDetailList = new ArrayList<>();
            String showOpinionDetailListJson = pageCache.get(showOpinionDetailListCacheKey);
            if (StringUtils.isNotEmpty(showOpinionDetailListJson)) {
                showOpinionDetailList = SerializationUtils.fromJsonString(showOpinionDetailListJson, List.class);
            }

            for (int i = 0; i < reviewerEntry.size(); i++) {
                // The early return after storing means rows after the focused one are not padded
                // here; handleReviewEntryDataVisibility pads them when it runs next.
                if (row == i) {
                    if (row >= showOpinionDetailList.size()){
                        showOpinionDetailList.add(showOpinionDetail);
                    } else {
                        showOpinionDetailList.set(row, showOpinionDetail);
                    }
                    pageCache.put(showOpinionDetailListCacheKey, SerializationUtils.toJsonString(showOpinionDetailList));
                    return;
                }

                if (showOpinionDetailList.size() <= i) {
                    showOpinionDetailList.add(false);
                }

            }
            pageCache.put(showOpinionDetailListCacheKey, SerializationUtils.toJsonString(showOpinionDetailList));
        }
    }

    /**
     * 页面赋值
     */
    private void setLabelValues() {
        // Each header label reads "display name + localized colon + value". Organisation and
        // initiator fall back to an empty string when absent; the other values are concatenated as
        // they are.
        String colon =
                ResManager.loadKDString("：", "ReviewTaskDynamicEdit_10", "conc-cons", new Object[0]);
        String billNo = (String) this.getModel().getValue("billno");
        Label lbTaskNo = this.getView().getControl("lb_taskno");
        lbTaskNo.setText(getDisplayName("billno") + colon + billNo);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Label lbOrg = this.getView().getControl("lb_org");
        lbOrg.setText(getDisplayName("org") + colon + (org == null ? "" : org.get("name")));
        String conNumber = (String) this.getModel().getValue("connumber");
        Label lbConNo = this.getView().getControl("lb_conno");
        lbConNo.setText(getDisplayName("connumber") + colon + conNumber);
        String conName = (String) this.getModel().getValue("conname");
        Label lbConName = this.getView().getControl("lb_conname");
        lbConName.setText(getDisplayName("conname") + colon + conName);
        DynamicObject initiator = (DynamicObject) this.getModel().getValue("initiator");
        Label lbUser = this.getView().getControl("lb_user");
        lbUser.setText(getDisplayName("initiator") + colon + (initiator == null ? "" : initiator.get("name")));
    }

    /**
     * Returns the property's display name in the current locale, or an empty string when the model
     * has no property with that key.
     */
    private String getDisplayName(String key) {
        IDataEntityProperty property = this.getModel().getProperty(key);
        if (property == null) {
            return "";
        }
        return property.getDisplayName().getLocaleValue();
    }

    /**
     * The document becomes editable only when the user is the initiator or canReview accepts them,
     * reviewstatus is "A" (checkEnableStatus false) and billstatus is "A". Any other combination
     * sets it read-only.
     */
    private void freshDocumentReadOnlyStatus() {
        WebOffice webOffice = this.getControl("webofficeap");
        //不是发起人 预审人显示文档时，文档只读
        if (checkViewStatus() && !checkEnableStatus() && "A".equals(this.getModel().getValue("billstatus"))) {
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.FALSE);
        } else {
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.TRUE);
        }
    }

    /**
     * Unlike updateViewControlByUser, canReview is not gated by isReviewer here; the helper's
     * answer is used directly.
     */
    private boolean checkViewStatus() {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject reviewTask = this.getModel().getDataEntity(true);
        boolean isInitiator = ReviewTaskHelper.isInitiator(reviewTask, currUserId);
        boolean canReview = ReviewTaskHelper.canReview(reviewTask, currUserId);
        return isInitiator || canReview;
    }

    /**
     * Returns true for every review status other than "A", meaning the task is no longer open for
     * review.
     */
    private boolean checkEnableStatus() {
        Object reviewstatus = this.getModel().getValue("reviewstatus");
        if (!reviewstatus.equals("A")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the business-changed flag on participants and on every reviewer row's status. These
     * values are written and saved by this class itself, so the close check should not count them
     * as unsaved edits.
     */
    private void cancelTips() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        IDataEntityProperty participantsProperty = bill.getDynamicObjectType().getProperty("participants");
        bill.getDataEntityState()
            .setBizChanged(participantsProperty.getOrdinal(), false);
        DynamicObjectCollection reviewerEntry = bill.getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry != null) {
            for (DynamicObject row : reviewerEntry) {
                IDataEntityProperty reviewStatusProperty = row.getDynamicObjectType().getProperty("entryreviewstatus");
                row.getDataEntityState().setBizChanged(reviewStatusProperty.getOrdinal(), false);
            }
        }

    }

    /**
     * Most branches act only when the operation result is non-null and successful. reviewfinish,
     * reviewcancel, createreport and save reload the form afterwards whatever the result, so the
     * form shows stored data again after any attempt.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        IDataModel model = this.getModel();

        switch (operateKey) {
            // The status and time are set through the model, so propertyChanged records the user's
            // persisted reviewer row as changed. That record is what makes saveReviewTask write
            // the new status and time.
            case "pass":
            case "reject":
                // 预审通过或者驳回
                if (operationResult == null || !operationResult.isSuccess()) {
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                int reviewerRowIndex = ReviewTaskHelper.getReviewerRowIndex(dataEntity,
                        RequestContext.get().getCurrUserId());
                if (reviewerRowIndex == -1) {
                    return;
                }
                String statusVal = "pass".equals(operateKey) ? ReviewTaskStatus.PASS.getValue()
                        : ReviewTaskStatus.REJECT.getValue();
                this.getModel().setValue("entryreviewstatus", statusVal, reviewerRowIndex);
                // 预审时间
                this.getModel().setValue("entryreviewtime", new Date(), reviewerRowIndex);
                // 保存预审信息
                saveReviewTask();

                //更新界面可见性
                refreshView();
                break;
            // On success the main contract is copied as a revised attachment row, the overall
            // result is computed, everything is saved, and the source contract is rolled back when
            // the result is reject. The copied row has no saved id, so dualEntry adds it to the
            // stored bill as a new row.
            case "reviewfinish":
                // 预审完成
                if (operationResult != null && operationResult.isSuccess()) {
                    // 复核文件复制到附件
                    reviewFinishCopyAttr();
                    //预审状态更新
                    updateReviewFinishStatus();
                    // 保存预审信息
                    saveReviewTask();
                    // 处理预审结束后状态
                    updateContractStatus();
                }
                // 重新打开表单
                refreshReviewTask(true);
                break;
            // On success, reviewers still in progress are marked cancelled, the task status is set
            // to cancelled, the result is saved, and the source contract is sent back to draft.
            // The follow-up dialog is shown even when the operation failed.
            case "reviewcancel":
                // 预审终止
                if (operationResult != null && operationResult.isSuccess()) {
                    // 将所有预审人员的预审结果改为已取消
                    updateReviewCancelStatus();
                    // 保存预审信息
                    saveReviewTask();
                    // 处理预审结束后状态
                    updateContractStatus();
                }
                // 回退后关闭弹框询问
                afterReviewCancel(afterDoOperationEventArgs);
                // 重新打开表单
                refreshReviewTask(true);
                break;
            // The form operation only validates and passes the page id. The report itself is
            // produced by running createreport again on the stored task.
            case "createreport":
                // 智能预审报告
                if (operationResult != null && operationResult.isSuccess()) {
                    invokeReviewTaskCreateReport(afterDoOperationEventArgs);
                }
                // 重新打开表单
                refreshReviewTask(true);
                break;
            // When the helper reports failure, the framework's success message is suppressed and
            // the helper's message shown instead. Otherwise the status becomes finalized;
            // reviewstatus is in refreshHeadFields, so saveReviewTask writes it.
            case "bizfinalize":
                //定稿
                if (operationResult != null && operationResult.isSuccess()) {
                    Map<String, Object> finalizeResult = ReviewTaskHelper.bizFinalize(this.getView().getPageId(), model.getDataEntity(true));
                    if (Boolean.FALSE.equals(finalizeResult.get("success"))) {
                        // 不显示操作结果
                        operationResult.setShowMessage(false);
                        this.getView().showTipNotification((String) finalizeResult.get("message"));
                        break;
                    }
                    //更新状态
                    model.setValue("reviewstatus", ReviewTaskStatus.FINALIZE.getValue());
                    //更新操作状态后，保存
                    saveReviewTask();
                }
                break;
            case "updatesrcfile":
                //更新源文件
                if (operationResult != null && operationResult.isSuccess()) {
                    Map<String, Object> updateResult = ReviewTaskHelper.updateSrcFile(this.getView().getPageId(), this.getModel().getDataEntity(true));
                    if (Boolean.FALSE.equals(updateResult.get("success"))) {
                        // 不显示操作结果
                        operationResult.setShowMessage(false);
                        this.getView().showTipNotification((String) updateResult.get("message"));
                    }
                }
                break;
            // saveop is invoked by showOpinionConfirm just before the opinion dialog opens.
            // Pending edits are saved whenever a result exists, successful or not, and the
            // framework message is suppressed.
            case "saveop":
                if (operationResult == null) {
                    return;
                }
                // 对话框确定，保存预审信息
                saveReviewTask();
                operationResult.setShowMessage(false);
                break;
            case "refresh":
                // 刷新数据
                refreshReviewTask(true);
                break;
            // After the form-level save succeeds, tracked edits are merged into the stored bill.
            // The reload afterwards runs in any case.
            case "save":
                if (operationResult != null && operationResult.isSuccess()) {
                    // 保存预审信息
                    saveReviewTask();
                }
                // 重新打开表单
                refreshReviewTask(true);
                break;
            // The stored task is deleted explicitly under the lock. When the parent is the list
            // for mscon_reviewtask_layout, that list is refreshed and the action sent through this
            // view.
            case "delete":
                if (operationResult != null && operationResult.isSuccess()) {
                    IFormView parentView = this.getView().getParentView();
                    // 显式删除预审任务
                    deleteReviewTask();
                    // The instanceof test already excludes null, so the null comparison that
                    // follows never decides the outcome.
                    if (parentView instanceof ListView
                            && parentView != null
                            && "mscon_reviewtask_layout".equals(((ListView) parentView).getBillFormId())) {
                        // 主列表界面删除之后刷新列表，退出子表单
                        parentView.invokeOperation("refresh");
                        this.getView().sendFormAction(parentView);
                    }
                }
                break;
            // The detail path writes reviewopinion_detail, so tracking is stopped around the
            // re-render to keep that display write out of the save set.
            case "show_opinion_detail":
                this.setShowOpinionDetailList(true);
                PropertyChangeHelper.stopPropertyChange(this.getPageCache());
                handleReviewEntryDataVisibility();
                PropertyChangeHelper.releasePropertyChange(this.getPageCache());
                break;
            // Flags the focused row as collapsed and re-renders; the collapsed view writes no
            // detail values.
            case "show_opinion_abstract":
                this.setShowOpinionDetailList(false);
                handleReviewEntryDataVisibility();
                break;
            // The four navigation operations move to another task created from the same source
            // document.
            case "firsttask":
            case "previoustask":
            case "nexttask":
            case "lasttask":
                //根据相应的操作更改数据
                changeReviewTask(operateKey);
                break;
            default:

        }
    }

    /**
     * 生成预审报告
     * @param args
     */
    private void invokeReviewTaskCreateReport(AfterDoOperationEventArgs args) {
        // Runs createreport as a server operation on the stored task id, with the page id as an
        // option variable. On failure the calling operation's own message is hidden and the first
        // useful error is shown instead.
        OperateOption option = OperateOption.create();
        //设置pageid
        option.setVariableValue("pageid", this.getPageCache().getPageId());
        OperationResult operationResult = OperationServiceHelper.executeOperate("createreport",
                "mscon_reviewtask", new Object[]{this.getModel().getValue("id")}, option);
        if (operationResult != null && !operationResult.isSuccess()) {
            args.getOperationResult().setShowMessage(false);
            this.getView().showTipNotification(getErrorMessage(operationResult));
        }
    }

    /**
     * Returns null for a successful result. Otherwise it takes the first message of each
     * validation error, skips empty ones and returns the first left over, falling back to the
     * operation's general message. Example: errors with messages "" and "X" give "X"; no usable
     * ones give getMessage().
     */
    private String getErrorMessage(OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            return null;
        }
        // 优先处理校验报错
        return operationResult.getValidateResult()
                .getValidateErrors()
                .stream()
                .map(err -> err.getAllErrorInfo()
                        .stream().map(OperateInfo::getMessage).findFirst().orElse(""))
                .filter(StringUtils::isNotEmpty)
                .findFirst()
                .orElseGet(operationResult::getMessage);
    }

    /**
     * 刷新页面操作按钮、标签内容以及分录可见性
     */
    private void refreshView() {
        // Order matters because later setVisible calls win. Status defaults come first, then role
        // narrowing, then the finish and cancel rule, then labels, reviewer cards, caption view
        // and opinion views.
        handleButtonVisibility();
        updateViewControlByUser();
        handleButtonVisibilityForFinishAndCancel();
        setLabelValues();
        handleCardEntryViewVisibility();
        handleReviewDataVisibility();
        handleReviewEntryDataVisibility();
    }

    /**
     * The navigation list holds the ids of all tasks with the same source entity and source id, as
     * returned by ReviewTaskHelper. An empty list means even the current task is gone.
     */
    private void changeReviewTask(String operateKey) {
        IDataModel model = getModel();
        List<Long> reviewTaskIds = ReviewTaskHelper.getReviewTaskIds((String) model.getValue("reviewsourceentity")
                , (Long) model.getValue("reviewsourceid"));
        if (reviewTaskIds.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("预审任务已被删除。",
                            "ReviewTaskDynamicEdit_11",
                            "conc-cons", new Object[0]));
            return;
        }
        reloadReviewTask(getChangeTargetReviewTaskId(reviewTaskIds, operateKey));
    }

    /**
     * 获取切换为上一张单据、下一张单据、第一张单据和最后一张单据的id
     *
     * @param reviewTaskIds 所有单据id
     * @param operateKey 切换上一张单据、下一张单据、第一张单据和最后一张单据
     * @return id
     */
    private Long getChangeTargetReviewTaskId(List<Long> reviewTaskIds, String operateKey) {
        // Returns null, meaning stay, for an unsaved form, for a move past either end (after
        // showing a tip), or when the current id is not in the list, which happens silently.
        // Example: ids [5, 8, 9] with current 8 give 5 for previous and 9 for next; current 5 with
        // first or previous gives null.
        Long targetReviewTaskId = null;
        Long currentReviewTaskId = (Long) this.getModel().getValue("id");
        if (currentReviewTaskId == null || currentReviewTaskId == 0) {
            return targetReviewTaskId;
        }
        switch (operateKey) {
            case "firsttask":
                targetReviewTaskId = reviewTaskIds.get(0);
                if (currentReviewTaskId.equals(targetReviewTaskId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已经是第一张单据。",
                                    "ReviewTaskDynamicEdit_12",
                                    "conc-cons", new Object[0]));
                    targetReviewTaskId = null;
                }
                break;
            // Searches from the end for the current id and takes the id just before it in list
            // order.
            case "previoustask":
                for (int i = reviewTaskIds.size() - 1; i >= 0; i--) {
                    Long id = reviewTaskIds.get(i);
                    if (currentReviewTaskId.equals(id)) {
                        // 第一个单据
                        if (i == 0) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("已经是第一张单据。",
                                            "ReviewTaskDynamicEdit_12",
                                            "conc-cons", new Object[0]));
                            break;
                        }
                        targetReviewTaskId = reviewTaskIds.get(i - 1);
                        break;
                    }
                }
                break;
            // Searches from the start for the current id and takes the id just after it in list
            // order.
            case "nexttask":
                for (int i = 0; i < reviewTaskIds.size(); i++) {
                    Long id = reviewTaskIds.get(i);
                    if (currentReviewTaskId.equals(id)) {
                        // 最后一张单据
                        if (i == reviewTaskIds.size() - 1) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("已经是最后一张单据。",
                                            "ReviewTaskDynamicEdit_13",
                                            "conc-cons", new Object[0]));
                            break;
                        }
                        targetReviewTaskId = reviewTaskIds.get(i + 1);
                        break;
                    }
                }
                break;
            case "lasttask":
                targetReviewTaskId = reviewTaskIds.get(reviewTaskIds.size() - 1);
                if (currentReviewTaskId.equals(targetReviewTaskId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已经是最后一张单据。",
                                    "ReviewTaskDynamicEdit_13",
                                    "conc-cons", new Object[0]));
                    targetReviewTaskId = null;
                }
                break;
            default:
        }

        return targetReviewTaskId;
    }

    /**
     * 根据id获取新的单据，并重新加载到模型
     *
     * @param targetReviewTaskId 指定需要重新获取数据的审核任务id
     */
    private void reloadReviewTask(Long targetReviewTaskId) {
        // A null target means the move was refused or impossible and does nothing. A target
        // missing from storage shows a tip and keeps the current task.
        if (targetReviewTaskId == null) {
            return;
        }
        DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle(targetReviewTaskId, "mscon_reviewtask");
        if (reviewTask == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("预审任务已被删除。",
                            "ReviewTaskDynamicEdit_11",
                            "conc-cons", new Object[0]));
            return;
        }
        // Pending edits to the current task are saved only when its status and the user's role
        // still allow editing. Otherwise they are dropped with the cache cleanup below.
        if (canEdit()) {
            // 切换单据锁保存
            saveReviewTask();
        }
        // Tracking is cleared before loading so row ids recorded for the previous task are not
        // applied to the new one. The new data is loaded with tracking stopped so the load itself
        // is not recorded.
        removeAllChangeCache();
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        loadReviewTask(reviewTask);
        this.getView().updateView();
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
    }

    /**
     * 检查当前预审任务状态是否允许编辑
     * 仅预审中的单据允许编辑，且具备预审任务的操作权限才允许编辑
     * @return -
     */
    private boolean canEdit() {
        // Editable means the form status equals IN_PROGRESS and the user is the initiator or a
        // reviewer that canReview accepts, both judged on the form's copy.
        if (ReviewTaskStatus.IN_PROGRESS.getValue().equals(this.getModel().getValue("reviewstatus"))) {
            DynamicObject reviewTask = this.getModel().getDataEntity(true);
            long currUserId = RequestContext.get().getCurrUserId();
            // 是发起人或可预审的预审人
            return ReviewTaskHelper.isInitiator(reviewTask, currUserId)
                    || ReviewTaskHelper.canReview(reviewTask, currUserId);
        }
        return false;
    }

    /**
     * 检查当前用户对预审任务的操作权限
     * @param operateKey 操作标识
     * @return 检查结果，bool在success字段，提示在message字段
     */
    private Map<String, Object> checkAuthority(String operateKey) {
        // 检查操作权限
        if (!checkPermission(operateKey)) {
            // Permission points are checked first and return a fixed localized refusal. Only when
            // they pass does ReviewTaskHelper apply its business rules, whose map uses the same
            // success and message keys.
            Map<String, Object> permissionResult = new HashMap<>(8);
            permissionResult.put("success", false);
            permissionResult.put("message",
                    ResManager.loadKDString("没有操作权限。", "ReviewTaskDynamicEdit_14",
                            "conc-cons", new Object[0]));
            return permissionResult;
        }
        return ReviewTaskHelper.checkAuthority(this.getModel().getDataEntity(true),
                operateKey, RequestContext.get().getCurrUserId());
    }

    /**
     * 检查操作对应权限点的权限
     * @param operateKey 操作标识
     * @return - true-有权限，false-无权限
     */
    private boolean checkPermission(String operateKey) {
        // 没有权限配置
        List<String> permissions = this.getPermissions(operateKey);
        // An operation with no permission points configured is allowed. appId falls back to "cons"
        // when the show parameter has none.
        if (permissions.isEmpty()) {
            return true;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = "cons";
        }
        // 获取所有对本单有权的权限点及权限结果
        Map<String, Boolean> allPermissions = PermissionServiceHelper.getMultiPermItemInfos(
                RequestContext.get().getCurrUserId(), appId, "mscon_reviewtask");
        // Only an item explicitly mapped to false refuses. Items missing from the map, and a null
        // map, count as allowed. Example: points "p1,p2" against {p1: true} pass.
        if (allPermissions != null) {
            // 仅当所有权限点都有权限才认为有权限
            for (String permission : permissions) {
                Boolean hasPermission = allPermissions.get(permission);
                if (Boolean.FALSE.equals(hasPermission)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取操作对应的权限
     * @param operateKey 操作标识
     * @return 权限点
     */
    private List<String> getPermissions(String operateKey) {
        // Reads the operation list of mscon_reviewtask, takes the first entry whose key matches
        // and splits its permission string on commas. Unknown keys and empty strings give an empty
        // list.
        List<Map<String, Object>> operates = EntityMetadataCache.getDataEntityOperate("mscon_reviewtask");
        if (operates == null) {
            return Collections.emptyList();
        }
        List<String> permissions = new ArrayList<>();
        for (Map<String, Object> operateMap : operates) {
            if (!operateKey.equals(operateMap.get("key"))) {
                continue;
            }
            Object permission = operateMap.get("permission");
            if (permission instanceof String && StringUtils.isNotEmpty((String) permission)) {
                permissions.addAll(Arrays.asList(((String) permission).split(",")));
            }
            break;
        }
        return permissions;
    }

    /**
     * 显示确认/驳回原因
     *
     * @param operateKey
     */
    private void showOpinionConfirm(String operateKey) {
        // 先保存预审信息
        this.getView().invokeOperation("saveop");
        // The preceding saveop call persists pending edits before the dialog opens. The modal
        // opinion form gets the operation type and task id, and its result returns to
        // closedCallBack under "review_des".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscon_reviewtask_opinion");
        if ("pass".equals(operateKey)) {
            showParameter.setCaption(ResManager.loadKDString("确认通过",
                    "ReviewTaskDynamicEdit_15", "conc-cons", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("驳回原因",
                    "ReviewTaskDynamicEdit_16", "conc-cons", new Object[0]));
        }
        OpenStyle openStyle = new OpenStyle();
        // 模态窗口
        openStyle.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(openStyle);
        showParameter.setCustomParam("type", operateKey);
        showParameter.setCustomParam("reviewTaskId", this.getModel().getValue("id"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "review_des"));
        this.getView().showForm(showParameter);
    }

    /**
     * Throws KDBizException when the model has no Long id, when loading throws or when the stored
     * task is missing. Callers in beforeDoOperation and afterDoOperation rely on this to abort.
     */
    private void refreshReviewTask(boolean isRefreshAttEntry) {
        Object reviewTaskId = this.getModel().getValue("id");
        if (!(reviewTaskId instanceof Long)) {
            throw new KDBizException(
                    ResManager.loadKDString("预审任务已被删除，无法刷新数据。",
                            "ReviewTaskDynamicEdit_2",
                            "conc-cons", new Object[0]));
        }
        DynamicObject reviewTaskNew;
        try {
            reviewTaskNew = BusinessDataServiceHelper.loadSingle(reviewTaskId, "mscon_reviewtask");
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("预审任务已被删除，无法刷新数据。",
                            "ReviewTaskDynamicEdit_2",
                            "conc-cons", new Object[0]));
        }

        // 本地审核任务已经被删除
        if (reviewTaskNew == null) {
            throw new KDBizException(
                    ResManager.loadKDString("预审任务已被删除，无法刷新数据。",
                            "ReviewTaskDynamicEdit_2",
                            "conc-cons", new Object[0]));
        }
        // 停止设置属性变化，更新数据
        PropertyChangeHelper.stopPropertyChange(this.getPageCache());
        // 获取所有已更新的表头字段信息
        Set<String> changeHeadFields = getChangedHeadFields();

        // Each head field in refreshHeadFields takes the stored value unless it was edited locally
        // and not yet saved, so local edits win over stored data.
        for (String headField : refreshHeadFields) {
            if (!changeHeadFields.contains(headField)) {
                this.getModel().setValue(headField, reviewTaskNew.get(headField));
            }
        }

        // Tracking is not cleared here, so edits preserved by the merge are still written by the
        // next save.
        for (String entryKey : entryKeys) {
            if ("attentry".equals(entryKey) && !isRefreshAttEntry) {
                continue;
            }
            //获取所有已更新的分录信息、标记（删除）信息
            Set<Long> changedEntryIds = getChangedRowIds(entryKey);
            Set<Long> deletedEntryIds = getDeletedRowIds(entryKey);

            // 分录信息
            DynamicObjectCollection entrysNew = reviewTaskNew.getDynamicObjectCollection(entryKey);
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryKey);
            // 保存已更新的分录行
            Map<Long, DynamicObject> changedEntrys = new HashMap<>(16);
            // 新增的分录行
            List<DynamicObject> newEntrys = new ArrayList<>(16);
            // 最终用于显示的分录行
            List<DynamicObject> nowEntrys = new ArrayList<>(16);
            // Local rows are cloned before bindEntryData clears the entry, because clearing
            // removes the model rows these objects belong to. Edited persisted rows are kept by
            // id; rows without a nonzero Long id are kept as new rows.
            for (DynamicObject entry : entrys) {
                Object entryId = entry.getPkValue();
                if (entryId instanceof Long && (Long) entryId != 0) {
                    if (changedEntryIds.contains(entryId)) {
                        // 保存已更新的分录行，每次都需要重新获取
                        changedEntrys.put((Long) entryId, (DynamicObject) OrmUtils.clone(entry, false, false));
                    }
                } else {
                    // 保存新增的分录行
                    newEntrys.add((DynamicObject) OrmUtils.clone(entry, false, false));
                }
            }

            // Result order: stored rows in stored order with locally deleted ones skipped and
            // edited ones replaced by the local copy, then edited rows no longer in storage, then
            // new local rows. Example: local 11 (edited), 12, a new row; stored 11, 12, 13;
            // deleted {12} gives local 11, stored 13, the new row.
            for (DynamicObject entry : entrysNew) {
                Long entryId = (Long) entry.getPkValue();
                if (deletedEntryIds.contains(entryId)) {
                    // 已删除的分录行
                    continue;
                }
                // The else branch removes a stored id that is in the map without being tracked as
                // changed, so it cannot be appended a second time below.
                if (changedEntryIds != null && changedEntryIds.contains(entryId)) {
                    entry = changedEntrys.remove(entryId);
                } else {
                    changedEntrys.remove(entryId);
                }
                nowEntrys.add(entry);
            }

            //最终用于显示的分录行=已存在分录+已更新分录+新增的分录
            if (!changedEntrys.isEmpty()) {
                nowEntrys.addAll(changedEntrys.values());
            }
            if (!newEntrys.isEmpty()) {
                nowEntrys.addAll(newEntrys);
            }

            // 清空并重新设置分录
            bindEntryData(entryKey, nowEntrys);
        }

        // 更新界面可见性
        refreshView();
        // 彩云编辑器查看和编辑状态刷新
        freshDocumentReadOnlyStatus();
        // 恢复设置属性变化
        PropertyChangeHelper.releasePropertyChange(this.getPageCache());
        this.getView().updateView("reviewerentry");
        this.getView().updateView("opinionentry");
        this.getView().updateView("attentry");
    }

    /**
     * Cancels finishing while any reviewer row still has the IN_PROGRESS status. Otherwise the
     * page id is passed to the operation as an option variable.
     */
    private void confirmReviewFinish(BeforeDoOperationEventArgs args) {
        // 检查所有参与的预审人是否都不再【预审中】
        DynamicObjectCollection reviewerEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("reviewerentry");
        for (DynamicObject entryRow : reviewerEntry) {
            if (ReviewTaskStatus.IN_PROGRESS.getValue().equals(entryRow.getString("entryreviewstatus"))) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("预审人员预审中，不允许点击预审完成。",
                                "ReviewTaskDynamicEdit_17",
                                "conc-cons", new Object[0]));
                return;
            }
        }
        // 设置pageid
        FormOperate operate = (FormOperate) args.getSource();
        operate.getOption().setVariableValue("pageid", this.getPageCache().getPageId());
    }

    /**
     * Two-step removal. The first run finds no confirmation variable, stores the focused row under
     * deleteFocusedRow, cancels the operation and shows the confirm. confirmCallBack then deletes
     * the model row directly rather than re-running this operation.
     */
    private void confirmDeleteUserEntry(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        // When the confirmation variable is present the operation proceeds without this check.
        if (!operate.getOption().tryGetVariableValue(OP_AFTER_CONFIRM_DELETE_ROW, afterConfirm)) {
            // 第一次删除，进入确认，确认后根据焦点行删除参与人员
            int focusedRow = this.getModel().getEntryCurrentRowIndex("reviewerentry");
            this.getView().getPageCache().put("deleteFocusedRow", String.valueOf(focusedRow));
            // 取消此次操作
            args.setCancel(true);
            ConfirmCallBackListener backListener = new ConfirmCallBackListener("deleteuserentry", "");
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
                    "ReviewTaskDynamicEdit_18", "conc-cons", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定",
                    "ReviewTaskDynamicEdit_19", "conc-cons", new Object[0]));
            String msg = ResManager.loadKDString("您确定要移除成员吗？", "ReviewTaskDynamicEdit_20",
                    "conc-cons", new Object[0]);
            String detail = ResManager.loadKDString("移除后该成员将无权限参与预审。",
                    "ReviewTaskDynamicEdit_21", "conc-cons", new Object[0]);
            this.getView().showConfirm(msg, detail, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete, backListener, btnNameMaps);
        }
    }

    /**
     * The two buttons are relabelled: Cancel as view source and Yes as done. The choice is handled
     * in confirmCallBack under "afterreviewcancel".
     */
    private void afterReviewCancel(AfterDoOperationEventArgs args) {
        ConfirmCallBackListener backListener = new ConfirmCallBackListener("afterreviewcancel", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("查看源单",
                "ReviewTaskDynamicEdit_22", "conc-cons", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("完成",
                "ReviewTaskDynamicEdit_23", "conc-cons", new Object[0]));
        String msg = ResManager.loadKDString("预审任务终止成功。", "ReviewTaskDynamicEdit_24",
                "conc-cons", new Object[0]);
        String detail = ResManager.loadKDString("可前往合同单据处修改并重新发起预审。",
                "ReviewTaskDynamicEdit_25", "conc-cons", new Object[0]);
        this.getView().showConfirm(msg, detail, MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, backListener, btnNameMaps);
    }

    /**
     * Only a persisted Long id is deleted. The existence check runs under the lock, so an already
     * deleted task is skipped without an error.
     */
    private void deleteReviewTask() {
        Object reviewTaskId = this.getModel().getValue("id");
        if (!(reviewTaskId instanceof Long)) {
            return;
        }
        try (DLock lock = lock((Long) reviewTaskId)) {
            if (QueryServiceHelper.exists("mscon_reviewtask", reviewTaskId)) {
                try {
                    //标记预审任务正在删除中
                    this.getView().getPageCache().put("reviewTaskDynamicDelete", VALUE_TRUE);
                    // Any failure is rethrown as KDBizException with a localized prefix and the
                    // original message.
                    DeleteServiceHelper.delete("mscon_reviewtask",
                            new QFilter[]{new QFilter("id", "=", reviewTaskId)});
                } catch (Exception e) {
                    // 删除失败抛出异常
                    String errMsg = ResManager.loadKDString("删除失败：",
                            "ReviewTaskDynamicEdit_26", "conc-cons", new Object[0]);
                    throw new KDBizException(errMsg + e.getMessage());
                }
            }
        }
    }

    /**
     * Saving is a merge, not an overwrite. The stored bill is reloaded under the lock, only
     * tracked head fields are copied from the form, and the three entries are merged by dualEntry.
     * Nothing happens for an unsaved form or a missing stored task.
     */
    private void saveReviewTask() {

        Object reviewTaskId = this.getModel().getValue("id");
        if (!(reviewTaskId instanceof Long)) {
            return;
        }

        try (DLock lock = lock((Long) reviewTaskId)) {
            DynamicObject reviewTaskOld = BusinessDataServiceHelper
                    .loadSingle(reviewTaskId, "mscon_reviewtask");

            if (reviewTaskOld == null) {
                return;
            }

            // Head fields that were not edited keep their stored values, so changes made in
            // another session are not overwritten.
            Set<String> changedHeadFields = getChangedHeadFields();

            if (!changedHeadFields.isEmpty()) {
                for (String headField : changedHeadFields) {
                    reviewTaskOld.set(headField, this.getModel().getValue(headField));
                }
            }

            // The current user is loaded once and stamped as uploader on new attachment rows. A
            // zero user id leaves the uploader copied from the form row.
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject uploader = null;
            if (currUserId != 0) {
                uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            }
            //更新分录数据
            dualEntry(reviewTaskOld, uploader,"reviewerentry");
            dualEntry(reviewTaskOld, uploader,"opinionentry");
            dualEntry(reviewTaskOld, uploader,"attentry");
            // Tracking is cleared only after a successful save. A failure throws KDBizException
            // and keeps the tracked edits for another attempt.
            try {
                SaveServiceHelper.save(new DynamicObject[]{reviewTaskOld});
            } catch (Exception e) {
                String errMsg = ResManager.loadKDString("保存失败：",
                        "ReviewTaskDynamicEdit_27", "conc-cons", new Object[0]);
                throw new KDBizException(errMsg + e.getMessage());
            }
            // 保存成功，删除所有缓存
            removeAllChangeCache();
        }
    }

    /**
     * Rebuilds one stored entry from the form. Deleted rows are removed, edited rows get the
     * entry's listed fields copied, edited rows missing from storage are re-added with their ids,
     * and new rows are appended with fresh ids. Any entry key other than the three handled returns
     * without changes.
     */
    private void dualEntry(DynamicObject reviewTaskOld, DynamicObject uploader, String entryKey) {
        String[] refreshEntryFields;
        switch (entryKey) {
            case "reviewerentry":
                refreshEntryFields = refreshReviewerFields;
                break;
            case "opinionentry":
                refreshEntryFields = refreshOpinionFields;
                break;
            case "attentry":
                refreshEntryFields = refreshAttachFields;
                break;
            default:
                return;
        }
        //保存分录信息
        DynamicObjectCollection oldEntrys = reviewTaskOld.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection newEntrys = this.getModel().getEntryEntity(entryKey);

        //获取所有修改行、删除行信息
        Set<Long> changedEntryIds = getChangedRowIds(entryKey);
        Set<Long> deletedEntryIds = getDeletedRowIds(entryKey);

        Map<Long, DynamicObject> changedEntrys = new HashMap<>(16);
        List<DynamicObject> unsavedRows = new ArrayList<>(16);
        // 获取已修改行
        for (DynamicObject entry : newEntrys) {
            Object entryId = entry.getPkValue();
            // Edited persisted rows are cloned, while new rows are kept as the live model rows, so
            // the id assigned to them below lands on the form as well.
            if (entryId instanceof Long && (Long) entryId != 0) {
                if (changedEntryIds.contains(entryId)) {
                    changedEntrys.put((Long) entryId, (DynamicObject) OrmUtils.clone(entry, false, false));
                }
            } else {
                // 新建行
                unsavedRows.add(entry);
            }
        }

        int seq = 0;
        List<DynamicObject> deleteRows = new ArrayList<>(16);
        //处理已经存在的行
        for (DynamicObject entry : oldEntrys) {
            Object entryId = entry.getPkValue();
            // seq is renumbered from 0 over the rows that stay, and deleted rows do not advance
            // it. Example: stored 11, 12, 13 with 12 deleted, 13 edited and one new row give seq
            // 0, 1 and 2.
            if (deletedEntryIds != null && deletedEntryIds.contains(entryId)) {
                //删除行
                deleteRows.add(entry);
            } else if (changedEntryIds != null && changedEntryIds.contains(entryId)) {
                //更新有变化的行并更新序号
                DynamicObject rowNew = changedEntrys.get(entryId);
                for (String field : refreshEntryFields) {
                    if ("entryreviewstatus".equals(field)) {
                        // A stored row that is already cancelled keeps its status, so a stale
                        // local status cannot reopen it.
                        if (!ReviewTaskStatus.CANCEL.getValue().equals(entry.get(field))) {
                            entry.set(field, rowNew.get(field));
                        }
                    } else if ("reviewopinion".equals(field)) {
                        // A cancelled row always gets its opinion cleared, whatever the form
                        // holds.
                        if (ReviewTaskStatus.CANCEL.getValue()
                                .equals(entry.get("entryreviewstatus"))) {
                            entry.set(field, null);
                        } else {
                            entry.set(field, rowNew.get(field));
                        }
                    } else {
                        entry.set(field, rowNew.get(field));
                    }
                    // The attachment field is copied first and then replaced with attachments
                    // re-saved for mscon_reviewtask, so temporary uploads are turned into saved
                    // attachments.
                    if ("attachment".equals(field)) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) rowNew.get("attachment");
                        DynamicObjectCollection rowsNew = saveAttachmentsToReviewTask(rows);
                        entry.set("attachment", rowsNew);
                    }
                }
                // Edited rows keep their stored position and only take the next seq number.
                entry.set("seq", seq);
                seq++;
            } else {
                //未变化的行更新序号
                entry.set("seq", seq);
                seq++;
            }
            //已修改行更新完毕后从map中删除
            changedEntrys.remove(entryId);
        }
        //删除删除行
        oldEntrys.removeAll(deleteRows);

        //处理修改行（相比于界面）
        if (changedEntrys != null && !changedEntrys.isEmpty()) {
            // Edited rows no longer present in storage, for example removed in another session,
            // are added back with their own ids after the surviving rows.
            for (DynamicObject rowNew : changedEntrys.values()) {
                DynamicObject entry = oldEntrys.addNew();
                for (String field : refreshEntryFields) {
                    entry.set(field, rowNew.get(field));
                    if ("attachment".equals(field)) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) rowNew.get("attachment");
                        DynamicObjectCollection rowsNew = saveAttachmentsToReviewTask(rows);
                        entry.set("attachment", rowsNew);
                    }
                }
                entry.set("id", rowNew.getPkValue());
                entry.set("seq", seq);
                seq++;
            }
        }

        //处理新增行
        if (unsavedRows != null && !unsavedRows.isEmpty()) {
            for (DynamicObject rowNew : unsavedRows) {
                // The new id is written onto the form row as well. After the save,
                // refreshReviewTask and the next save treat the row as persisted rather than
                // adding it again.
                rowNew.set("id", DBServiceHelper.genGlobalLongId());
                DynamicObject entry = oldEntrys.addNew();
                for (String field : refreshEntryFields) {
                    entry.set(field, rowNew.get(field));
                    if ("attachment".equals(field)) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) rowNew.get("attachment");
                        DynamicObjectCollection rowsNew = saveAttachmentsToReviewTask(rows);
                        entry.set("attachment", rowsNew);
                    } else if ("uploader".equals(field)) {
                        if (uploader != null) {
                            entry.set("uploader", uploader);
                        }
                    }
                }
                entry.set("id", rowNew.get("id"));
                entry.set("seq", seq);
                seq++;
            }
        }
    }

    /**
     * 保存附件信息
     *
     * @param rows 附件信息
     * @return -
     */
    private DynamicObjectCollection saveAttachmentsToReviewTask(DynamicObjectCollection rows) {
        // Builds an upload map for every attachment, saves them through
        // AttachmentFieldServiceHelper, then clears the given collection in place and refills it
        // with the saved attachments. Callers therefore see the form row's own collection changed
        // too, and the same object is returned.
        List<Map<String, Object>> attaDatas = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            attaDatas.add(createAttMap(attachment));
        }

        List<DynamicObject> savedAttachments = AttachmentFieldServiceHelper.saveAttachments("mscon_reviewtask", this.getView().getPageId(), attaDatas);
        // Rows are rebuilt from the saved list, so the count and order follow what saveAttachments
        // returns.
        rows.clear();
        for (DynamicObject att : savedAttachments) {
            DynamicObject attachmentRow = new DynamicObject(rows.getDynamicObjectType());
            attachmentRow.set("FBasedataId", att);
            rows.add(attachmentRow);
        }
        return rows;
    }

    /**
     * 封装附件
     *
     * @param attachment -
     * @return -
     */
    private Map<String, Object> createAttMap(DynamicObject attachment) {
        // Builds the map saveAttachments expects: the file name, size and type of the source
        // attachment, a fresh uid, and the owning bill as entity, id string and field key.
        String url = attachment.getString("url");
        String name = attachment.getString("name");
        // URLs carrying one of these configKey markers point into temporary storage, so the file
        // is first uploaded to the attachment file service and the map gets the returned path.
        if (url.contains("configKey=redis.serversForCache") || url.contains("configKey=tempfile.fileserver")
                || url.contains("configKey=tempfile.disk")) {
            url = uploadTempfile(url, name);
        }
        Map<String, Object> attachmentMap = new HashMap<>();
        attachmentMap.put("name", name);
        attachmentMap.put("size", attachment.get("size"));
        attachmentMap.put("status", "success");
        attachmentMap.put("type", attachment.get("type"));
        attachmentMap.put("uid", AttachmentServiceHelper.generateUid());
        attachmentMap.put("url", url);
        attachmentMap.put("entityNum", "mscon_reviewtask");
        attachmentMap.put("billPkId", this.getModel().getValue("id") + "");
        attachmentMap.put("attKey", "attachment");
        attachmentMap.put("client", "web");
        return attachmentMap;
    }

    /**
     * Streams the temp file from the temp-file cache and uploads it under a path built from
     * tenant, account, a hyphen-free random UUID and the file name. Returns the path the file
     * service reports.
     */
    private String uploadTempfile(String url, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = cache.getInputStream(url);
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                requestContext.getAccountId(),
                uuid,
                name);

        FileItem fileItem = new FileItem(name, pathParam, in);
        // try-with-resources closes the cache stream after the upload. An IOException is rethrown
        // unchecked, so callers see no checked exception.
        try (in) {
            return service.upload(fileItem);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Clears one entry in the model and recreates it from the given rows, copying the id and every
     * field present in both mscon_reviewtask and mscon_reviewtask_dynamic metadata. The key must
     * name an entry type present in both that does not end in "_lk"; a null or empty list leaves
     * the entry empty.
     */
    private void bindEntryData(String bindEntryKey, List<DynamicObject> entrys) {
        MainEntityType reviewTaskEntity = MetadataServiceHelper.getDataEntityType("mscon_reviewtask");
        MainEntityType reviewTaskDynamicEntity = MetadataServiceHelper.getDataEntityType("mscon_reviewtask_dynamic");

        Map<String, EntityType> entityTypes = reviewTaskEntity.getAllEntities();
        Map<String, EntityType> entityDynamicTypes = reviewTaskDynamicEntity.getAllEntities();

        for (EntityType entityType : entityTypes.values()) {
            String entryKey = entityType.getName();
            // Only the single matching entry is rebuilt; every other entity type in the loop is
            // passed over.
            if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")
                    && entityDynamicTypes.containsKey(entryKey) && entryKey.equals(bindEntryKey)) {
                Map<String, IDataEntityProperty> fields = entityType.getFields();
                Map<String, IDataEntityProperty> fieldsDynamic = entityDynamicTypes.get(entryKey).getFields();
                //先删除
                this.getModel().deleteEntryData(entryKey);
                if (entrys == null || entrys.isEmpty()) {
                    continue;
                }

                //再增加
                for (DynamicObject entry : entrys) {
                    // Values are set on the row entity directly, not through model.setValue, so
                    // propertyChanged does not fire and nothing is tracked.
                    int rowIndex = this.getModel().createNewEntryRow(entryKey);
                    DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                    row.set("id", entry.getPkValue());
                    for (Map.Entry<String,IDataEntityProperty> field : fields.entrySet()) {
                        String fieldKey = field.getKey();
                        if (fieldsDynamic.containsKey(fieldKey)) {
                            row.set(fieldKey, entry.get(fieldKey));
                            if (field.getValue() instanceof AttachmentProp) {
                                DynamicObjectCollection rows = (DynamicObjectCollection) entry.get(fieldKey);
                                row.set(fieldKey, rows);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 完成复核，复制主合同为带修订附件
     */
    private void reviewFinishCopyAttr() {
        // Does nothing without a page id or a main contract attachment. The copy is added as
        // attachment type D.
        String pageId = this.getPageCache().getPageId();
        if (pageId == null) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject mainContract = ReviewTaskHelper.getMainContract(dataEntity);
        if (mainContract == null) {
            return;
        }
        String fileName = mainContract.getString("name");
        if (fileName != null) {
            // The name is split at its last dot and the localized pattern is applied with base and
            // extension. Example: "a.b.docx" splits into "a.b" and ".docx". A name without a dot
            // is used unchanged.
            int pointIndex = fileName.lastIndexOf('.');
            if (pointIndex != -1) {
                fileName = String.format(ResManager.loadKDString("%1$s(带修订)%2$s",
                        "ReviewTaskDynamicEdit_28",
                        "conc-cons", new Object[0]),
                        fileName.substring(0, pointIndex),
                        fileName.substring(pointIndex));
            }
        }
        // 复制主合同
        copyDynamicTempAttachmentField(dataEntity, mainContract, fileName, pageId, "D");
    }

    /**
     * 复制附件：保存到临时附件信息，并在附件信息分录添加新行，上传新增
     *
     * @param reviewTask        -
     * @param sourceAttachment  -
     * @param newFileName       -
     * @param pageId            -
     * @param newAttachmentType -
     */
    private void copyDynamicTempAttachmentField(DynamicObject reviewTask, DynamicObject sourceAttachment,
            String newFileName, String pageId, String newAttachmentType) {
        // The source file is copied to the cache and registered as a temporary attachment of this
        // page. When that yields an attachment, a new attentry row is appended on the data entity
        // itself, so no propertyChanged tracking happens and saveReviewTask picks it up as a new
        // row.
        DynamicObject newTempAttachment = ConAttachmentHelper.genTempAttachmentField("mscon_reviewtask",
                (Long) sourceAttachment.getPkValue(), pageId, "attachment",
                newFileName, sourceAttachment.getInt("size"),
                sourceAttachment.getString("type"),
                ConAttachmentHelper.copyToCache(newFileName, sourceAttachment.getString("url")));
        // A null result from the helper adds no row.
        if (newTempAttachment != null) {
            DynamicObjectCollection attEntry = reviewTask.getDynamicObjectCollection("attentry");
            DynamicObject newRow = attEntry.addNew();
            newRow.set("attachmentname", newFileName);
            newRow.set("ismaincon", false);
            // 附件类型
            newRow.set("attachmenttype", newAttachmentType);
            long currUserId = RequestContext.get().getCurrUserId();
            if (currUserId != 0) {
                DynamicObject uploader = BusinessDataServiceHelper
                        .loadSingle(currUserId, "bos_user");
                newRow.set("uploader", uploader);
            }
            newRow.set("uploadtime", new Date());
            // Takes the next free seq after the current maximum rather than the row count, so gaps
            // in numbering do not cause duplicates.
            newRow.set("seq", this.getNewSeq(attEntry));

            DynamicObjectCollection attachments = newRow.getDynamicObjectCollection("attachment");
            DynamicObject att = attachments.addNew();
            att.set("fbasedataid", newTempAttachment);
        }
    }

    /**
     * 获取新的序号
     *
     * @param entry 分录行
     * @return 序号
     */
    private int getNewSeq(DynamicObjectCollection entry) {
        // Returns one more than the highest seq, or 0 for an empty or null collection. Example:
        // seq values 0, 1 and 4 give 5.
        if (entry != null) {
            return entry.stream()
                    .map(row -> row.getInt("seq"))
                    .reduce(Math::max)
                    .orElse(-1) + 1;
        }
        return 0;
    }

    /**
     * 预审结束后更新预审任务状态
     * 有一个预审结果为驳回，则预审任务为驳回
     */
    private void updateReviewFinishStatus() {

        // Any reviewer row with the reject status makes the task rejected; otherwise it passes.
        // Rows in other statuses, such as cancelled, do not change the result.
        DynamicObject reviewTask = this.getModel().getDataEntity(true);
        String rejectStatus = ReviewTaskStatus.REJECT.getValue();
        String reviewStatus = ReviewTaskStatus.PASS.getValue();
        DynamicObjectCollection reviewerEntry = reviewTask
                .getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry != null) {
            for (DynamicObject row : reviewerEntry) {
                if (rejectStatus.equals(row.getString("entryreviewstatus"))) {
                    reviewStatus =  rejectStatus;
                    break;
                }
            }
        }
        // Written through the model, so reviewstatus is recorded as a changed head field and
        // saved, and propertyChanged refreshes the status buttons.
        this.getModel().setValue("reviewstatus", reviewStatus);
    }

    /**
     * 预审终止
     * 将所有处于预审中的预审人员预审结果改为已取消
     * 预审任务设置为预审终止
     */
    private void updateReviewCancelStatus() {

        // Row statuses are read from the stored task, loaded with only entryreviewstatus, and
        // matched to form rows by position. The stored and form reviewer entries must therefore
        // list the same rows in the same order.
        Date now = new Date();
        int rowCount = this.getModel().getEntryRowCount("reviewerentry");
        QFilter qFilter = new QFilter("id", "=", this.getModel().getValue("id"));
        DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle("mscon_reviewtask", "entryreviewstatus",
                new QFilter[]{qFilter});

        DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection("reviewerentry");

        if (rowCount > 0) {
            // Rows still in progress become cancelled with the current time and an empty opinion.
            // Finished rows keep their result.
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                // 取消
                String reviewStatus = reviewerEntry.get(rowIndex).getString("entryreviewstatus");
                if (ReviewTaskStatus.IN_PROGRESS.getValue().equals(reviewStatus)) {
                    this.getModel().setValue("entryreviewstatus", ReviewTaskStatus.CANCEL.getValue(), rowIndex);
                    // 预审时间
                    this.getModel().setValue("entryreviewtime", now, rowIndex);
                    // 清空预审意见
                    this.getModel().setValue("reviewopinion", null, rowIndex);
                }

            }
        }
        this.getModel().setValue("reviewstatus", ReviewTaskStatus.CANCEL.getValue());
    }

    /**
     * 更新源头数据状态
     */
    private void updateContractStatus() {
        // Runs each operation key on each source entity's id set. Empty entity keys are skipped,
        // and an empty id set runs nothing.
        DynamicObject reviewTask = this.getModel().getDataEntity(true);
        // 按照流程回退处理源头单据
        Map<String, Map<String, Set<Long>>> sourceIdMap = getUpdateSourceIds(reviewTask);
        for (Map.Entry<String, Map<String, Set<Long>>> mapEntry : sourceIdMap.entrySet()) {
            String sourceOperation = mapEntry.getKey();
            for (Map.Entry<String, Set<Long>> entry : mapEntry.getValue().entrySet()) {
                String entityKey = entry.getKey();
                if (StringUtils.isNotEmpty(entityKey)) {
                    OperationServiceHelper.executeOperate(sourceOperation, entityKey,
                            entry.getValue().toArray(), OperateOption.create());
                }

            }
        }
    }

    /**
     * 获取需要更新的源头单据
     *
     * @param reviewTask 预审任务
     * @return map<流程标识,map<源头单据实体,源头单据id>>
     */
    private Map<String, Map<String, Set<Long>>> getUpdateSourceIds(DynamicObject reviewTask) {
        // Builds {operation key: {source entity: ids}}. Only "draft" is produced, and it gets the
        // source id only for a rejected or cancelled task. Example: a rejected task from entity E
        // with source id 7 gives {"draft": {E: [7]}}; a passed task gives {"draft": {}}.
        Map<String, Map<String, Set<Long>>> updateSourceIds = new HashMap<>(4);

        Map<String, Set<Long>> backSourceIdMap = new HashMap<>(16);

        String reviewStatus = reviewTask.getString("reviewstatus");
        String reviewSourceEntity = reviewTask.getString("reviewsourceentity");
        long reviewSourceId = reviewTask.getLong("reviewsourceid");
        // 预审驳回或终止，源合同回退到草稿
        if (ReviewTaskStatus.REJECT.getValue().equals(reviewStatus)
                || ReviewTaskStatus.CANCEL.getValue().equals(reviewStatus)) {
            backSourceIdMap.computeIfAbsent(reviewSourceEntity, key -> new HashSet<>())
                    .add(reviewSourceId);
        }
        updateSourceIds.put("draft", backSourceIdMap);
        return updateSourceIds;
    }

    /**
     * 更换参与人员
     *
     * @param newValue -
     * @param rowIndex -
     */
    private void changeReviewer(DynamicObject newValue, int rowIndex) {
        // A new or changed reviewer restarts that row as in progress, takes the user's main
        // department (null when the reviewer is cleared), reopens the whole task as in progress
        // and rebuilds the participants text.
        IDataModel model = this.getModel();
        model.setValue("entryreviewstatus", ReviewTaskStatus.IN_PROGRESS.getValue(), rowIndex);
        model.setValue("dept", newValue == null ? null : ReviewTaskHelper
                .getReviewerMainDept((Long) newValue.getPkValue()), rowIndex);
        model.setValue("reviewstatus", ReviewTaskStatus.IN_PROGRESS.getValue());
        // 更新参与人员
        updateParticipants();
    }

    /**
     * 更换预审意见中的预审人
     *
     * @param newValue -
     * @param rowIndex -
     */
    private void changeHolder(DynamicObject newValue, int rowIndex) {
        // The holder's department comes from ReviewTaskHelper using this task's data and the
        // holder's id, and is cleared when the holder is cleared.
        IDataModel model = this.getModel();
        // 根据预审任务获取预审人的主部门
        model.setValue("holderdept", newValue == null ? null : ReviewTaskHelper
                .getReviewerMainDept(model.getDataEntity(true), (Long) newValue.getPkValue()), rowIndex);
    }

    /**
     * 更新预审人员分录数据到参与人员
     */
    private void updateParticipants() {
        // Joins reviewer names with "、", skipping rows without a reviewer. A null name, or one
        // that would bring the joined length to the limit, adds "..." and ends the list.
        DynamicObjectCollection reviewerEntry = this.getModel().getEntryEntity("reviewerentry");
        StringJoiner joiner = new StringJoiner("、", "", "");
        if (reviewerEntry != null) {
            for (DynamicObject row : reviewerEntry) {
                DynamicObject reviewer = row.getDynamicObject("reviewer");
                if (reviewer == null) {
                    continue;
                }
                String name = reviewer.getString("name");
                // The joiner's length already includes delimiters. Example: a current length of
                // 495 and a 6-character name give 501, which is over the limit, so "..." is added
                // instead.
                if (name != null && joiner.length() + name.length() < MAX_PARTICIPANTS_LENGTH) {
                    joiner.add(name);
                } else {
                    joiner.add("...");
                    break;
                }
            }
        }

        this.getModel().setValue("participants", joiner.toString());
    }

    /**
     * 附件变化时，更新附件名称
     *
     * @param changeData -
     */
    private void changeAttachment(ChangeData changeData) {
        // Takes uploader id and upload time from the last attachment in the new collection and
        // builds the name list from all of them. An empty or null collection clears all three
        // fields.
        int rowIndex = changeData.getRowIndex();
        MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData
                .getNewValue();
        String fileName = null;
        Long uploaderId = null;
        Date uploadTime = null;
        if (newValue != null && !newValue.isEmpty()) {
            // The uploader is set by id, not as an object, on the same row.
            DynamicObject attachment = newValue.get(newValue.size() - 1).getDynamicObject("fbasedataid");
            uploaderId = attachment.getLong("creator_id");
            uploadTime = attachment.getDate("createtime");
            fileName = ConAttachmentHelper.buildAttachmentNames(newValue);
        }
        IDataModel model = this.getModel();
        model.setValue("attachmentname", fileName, rowIndex);
        model.setValue("uploader", uploaderId, rowIndex);
        model.setValue("uploadtime", uploadTime, rowIndex);
    }



    /**
     * 初始化预审任务数据
     */
    private void initReviewTaskData() {
        // The custom parameter may be a Long or any value whose text parses as a long; for example
        // "123" gives 123. A missing value or a parse failure (logged at debug level) ends with a
        // tip and no data loaded.
        Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
        Long pkIdL = null;
        try {
            pkIdL = Long.valueOf(pkId.toString());
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
        // pkIdL is null only when parsing failed, so this branch is taken exactly when no usable
        // id was passed.
        if (!(pkId instanceof Long) && pkIdL == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("预审任务已被删除。",
                            "ReviewTaskDynamicEdit_11",
                            "conc-cons", new Object[0]));
            return;
        }

        DynamicObject reviewTask;
        try {
            reviewTask = BusinessDataServiceHelper.loadSingle(pkIdL, "mscon_reviewtask");
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("预审任务已被删除。",
                            "ReviewTaskDynamicEdit_11",
                            "conc-cons", new Object[0]));
        }

        if (reviewTask == null) {
            throw new KDBizException(
                    ResManager.loadKDString("预审任务已被删除。",
                            "ReviewTaskDynamicEdit_11",
                            "conc-cons", new Object[0]));
        }

        // 加载数据
        loadReviewTask(reviewTask);
    }

    /**
     * Copies into the form every head field that also exists in mscon_reviewtask_dynamic, sets the
     * id, then rebuilds each shared entry the same way bindEntryData does. Head values go through
     * model.setValue, while entry rows are filled on the row entities directly.
     */
    private void loadReviewTask(DynamicObject reviewTask) {
        MainEntityType reviewTaskEntity = MetadataServiceHelper.getDataEntityType("mscon_reviewtask");
        MainEntityType reviewTaskDynamicEntity = MetadataServiceHelper.getDataEntityType("mscon_reviewtask_dynamic");
        Map<String, IDataEntityProperty> fields = reviewTaskEntity.getFields();
        Map<String, IDataEntityProperty> fieldsDynamic = reviewTaskDynamicEntity.getFields();
        //遍历判断是否在动态表单元数据中，如果包含则进行赋值
        for (Map.Entry<String,IDataEntityProperty> field : fields.entrySet()) {
            String fieldKey = field.getKey();
            if (fieldsDynamic.containsKey(fieldKey)) {
                this.getModel().setValue(fieldKey, reviewTask.get(fieldKey));
                // Large text fields also copy their companion "_tag" field, except reviewcaption,
                // whose tag is not copied.
                if (field.getValue() instanceof LargeTextProp && !"reviewcaption".equals(fieldKey)) {
                    this.getModel().setValue(fieldKey + "_tag", reviewTask.get(fieldKey + "_tag"));
                }
            }
        }
        this.getModel().setValue("id", reviewTask.getPkValue());

        // 加载动态表单中同名的分录数据
        Map<String, EntityType> entityTypes = reviewTaskEntity.getAllEntities();
        Map<String, EntityType> entityDynamicTypes = reviewTaskDynamicEntity.getAllEntities();


        // "_lk" entity types are excluded, as in bindEntryData, and only entries present in both
        // metadata are rebuilt.
        for (EntityType entityType : entityTypes.values()) {
            String entryKey = entityType.getName();
            if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")
                    && entityDynamicTypes.containsKey(entryKey)) {
                fields = entityType.getFields();
                fieldsDynamic = entityDynamicTypes.get(entryKey).getFields();
                //先删除
                this.getModel().deleteEntryData(entryKey);
                DynamicObjectCollection entrys = reviewTask.getDynamicObjectCollection(entryKey);
                if (entrys == null || entrys.isEmpty()) {
                    continue;
                }
                //再增加
                for (DynamicObject entry : entrys) {
                    int rowIndex = this.getModel().createNewEntryRow(entryKey);
                    DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                    row.set("id", entry.getPkValue());
                    for (Map.Entry<String,IDataEntityProperty> field : fields.entrySet()) {
                        String fieldKey = field.getKey();
                        if (fieldsDynamic.containsKey(fieldKey)) {
                            row.set(fieldKey, entry.get(fieldKey));
                            if (field.getValue() instanceof AttachmentProp) {
                                DynamicObjectCollection rows = (DynamicObjectCollection) entry.get(fieldKey);
                                row.set(fieldKey, rows);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 新增预审任务后，复制主合同附件至主合同附件字段，并设置为主合同
     */
    private void initMainAttachment() {
        // Runs before savenew. It needs a source entity and a nonzero source id, picks a target
        // row with getMainAttachmentRowIndex, copies the source's main contract attachment into
        // this page's temporary attachment field, and marks that row as the main contract.
        IDataModel model = this.getModel();
        String reviewSourceEntity = (String) model.getValue("reviewsourceentity");
        Long reviewSourceId = (Long) model.getValue("reviewsourceid");

        if (reviewSourceId == null || reviewSourceId == 0
                || StringUtils.isEmpty(reviewSourceEntity)) {
            return;
        }
        // -1 means a main contract attachment already exists, so nothing is added.
        int mainAttachmentRowIndex = getMainAttachmentRowIndex();
        if (mainAttachmentRowIndex == -1) {
            // 已存在主合同附件
            return;
        }
        DynamicObject attachment = ConEntityTplHelper
                .getMainContractAttachment(reviewSourceEntity, reviewSourceId);
        if (attachment == null) {
            return;
        }
        // 主合同设置
        DynamicObject newAttachment = ConAttachmentHelper
                .copyToTempAttachmentField(attachment,
                        "mscon_reviewtask", getView().getPageId(), "attachment");
        // The attachment is set by primary key through the model, which fires changeAttachment and
        // fills name, uploader and time; uploader and time are then set explicitly below.
        getModel().setValue("attachment", new Object[]{newAttachment.getPkValue()},
                mainAttachmentRowIndex);
        // 作为主合同
        getModel().setValue("attachmenttype", "A", mainAttachmentRowIndex);
        getModel().setValue("ismaincon", true, mainAttachmentRowIndex);
        getModel().setValue("uploader", RequestContext.get().getCurrUserId(), mainAttachmentRowIndex);
        getModel().setValue("uploadtime", new Date(), mainAttachmentRowIndex);
    }

    /**
     * Chooses where the main contract goes. An empty entry gets a row added and index 0. A main
     * row with files before the last row, or a last row that is main and has files, gives -1. A
     * last row without files is reused. Otherwise a row is appended. Example: two rows, neither
     * main, with the last holding a file, give index 2.
     */
    private int getMainAttachmentRowIndex() {
        IDataModel model = this.getModel();
        DynamicObjectCollection attEntry = model
                .getEntryEntity("attentry");
        int size = attEntry.size();
        // The empty case adds through the collection, while the append case further down uses the
        // model's batchCreateNewEntryRow.
        if (size == 0) {
            attEntry.addNew();
            return size;
        }
        int lastIndex = size - 1;
        // 检查前面是否有主合同
        for (int i = 0; i < lastIndex; i++) {
            DynamicObject row = attEntry.get(i);
            if (row.getBoolean("ismaincon")
                    && !row.getDynamicObjectCollection("attachment").isEmpty()) {
                return -1;
            }
        }
        // 检查最后一行是否有附件
        DynamicObject lastRow = attEntry.get(lastIndex);
        DynamicObjectCollection attachments = lastRow.getDynamicObjectCollection("attachment");
        if (attachments.isEmpty()) {
            return lastIndex;
        }
        // A last row holding files but not marked main stays as it is, and the new row goes after
        // it.
        if (lastRow.getBoolean("ismaincon")) {
            return -1;
        } else {
            getModel().batchCreateNewEntryRow("attentry", 1);
            return size;
        }
    }

    /**
     * Throws a localized KDBizException when the lock cannot be taken in time. Callers use the
     * lock in try-with-resources so it is released when the block ends.
     */
    private DLock lock(Long id) {
        DLock lock = createLock(id);
        if (lock == null) {
            throw new KDBizException(ResManager
                    .loadKDString("并发冲突，保存数据申请互斥锁失败，请稍后再试。",
                            "ReviewTaskDynamicEdit_29",
                            "conc-cons", new Object[0]));
        }
        return lock;
    }

    /**
     * The lock key combines the view's entity id and the task id, so only operations on the same
     * task contend. tryLock is given 3000 as its wait argument.
     */
    private DLock createLock(Long id) {
        DLock lock = DLock.createReentrant(
                String.format("mpscmm/mscon/%s/%s", this.getView().getEntityId(), id));
        // Synchronizing on the class means at most one thread in this JVM is inside tryLock at a
        // time.
        synchronized (ReviewTaskDynamicEdit.class) {
            if (lock.tryLock(3000)) {
                return lock;
            } else {
                return null;
            }
        }
    }

    /**
     * Opens the source contract in edit status in a new main tab. Nothing happens without a source
     * entity or a nonzero source id.
     */
    private void showContractBill() {
        String sourceEntity = (String) this.getModel().getValue("reviewsourceentity");
        Long sourceId = (Long) this.getModel().getValue("reviewsourceid");
        if (StringUtils.isEmpty(sourceEntity) || sourceId == null || sourceId == 0) {
            return;
        }
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(sourceEntity);
        bsp.setStatus(OperationStatus.EDIT);
        bsp.setPkId(sourceId);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(bsp);
    }

    /**
     * 判断预审任务是否存在，不存在提示错误
     *
     * @param reviewTaskId pk
     * @return -
     */
    private boolean isReviewTaskExists(Object reviewTaskId) {
        // Only Long ids are checked, loading just the id field; a thrown exception counts as
        // missing and shows an error. Any other id type is treated as existing.
        if (reviewTaskId instanceof Long) {
            try {
                BusinessDataServiceHelper.loadSingle(reviewTaskId, "mscon_reviewtask",
                        "id");
            } catch (Exception e) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("预审任务已被删除。",
                                "ReviewTaskDynamicEdit_11",
                                "conc-cons", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 标记字段修改
     *
     * @param headField 修改字段
     */
    private void markChangedHeadField(String headField) {
        // Read-modify-write of the comma-joined set in the page cache. Duplicates collapse and
        // order is not kept.
        String changeFields = getPageCache().get(CACHE_CHANGE_HEAD_FIELDS);
        Set<String> fieldSet = string2Set(changeFields);
        fieldSet.add(headField);
        getPageCache().put(CACHE_CHANGE_HEAD_FIELDS, String.join(",", fieldSet));
    }

    /**
     * 获取本次操作被修改的字段
     *
     * @return 修改字段
     */
    private Set<String> getChangedHeadFields() {
        // Returns a new mutable set each time, so callers may change it without affecting the
        // cache.
        return string2Set(getPageCache().get(CACHE_CHANGE_HEAD_FIELDS));
    }

    /**
     * Null or empty text gives an empty mutable set; otherwise the text is split on commas.
     * Example: "a,b,a" gives {a, b}.
     */
    private Set<String> string2Set(String str) {
        if (StringUtils.isEmpty(str)) {
            return new HashSet<>(8);
        }
        return Arrays.stream(str.split(",")).collect(Collectors.toSet());
    }

    /**
     * Same split with each piece converted by the mapper. With Long::parseLong, a piece that is
     * not a number throws NumberFormatException.
     */
    private <T> Set<T> string2Set(String str, Function<String, T> mapper) {
        if (StringUtils.isEmpty(str)) {
            return new HashSet<>(8);
        }
        return Arrays.stream(str.split(",")).map(mapper).collect(Collectors.toSet());
    }

    /**
     * 分录更改标识
     * @param entryKey  分录标识
     * @param rowId     需要标识的行id
     */
    private void markChangedRowId(String entryKey, Long rowId) {
        // A null id is ignored. Example: "11,12" stored under cache_change_entry_reviewerentry
        // plus id 13 is rewritten as the set 11, 12, 13 in any order.
        if (rowId == null) {
            return;
        }
        String cacheKey = CACHE_CHANGE_ENTRY_PREFIX + entryKey;
        String cache = getPageCache().get(cacheKey);
        Set<String> changedRowIds = string2Set(cache);
        changedRowIds.add(rowId.toString());
        getPageCache().put(cacheKey, String.join(",", changedRowIds));
    }

    /**
     * 获取分录更改行id
     *
     * @param entryKey  分录标识
     */
    private Set<Long> getChangedRowIds(String entryKey) {
        // Returns the edited row ids of one entry as Longs, or an empty set when none are tracked.
        String cache = getPageCache().get(CACHE_CHANGE_ENTRY_PREFIX + entryKey);
        return string2Set(cache, Long::parseLong);
    }

    /**
     * 分录删除标识
     * @param entryKey  分录标识
     * @param rowIds    需要标识的行id
     */
    private void markDeletedRowIds(String entryKey, Set<String> rowIds) {
        // Null or empty input is ignored; otherwise the ids are merged into the entry's existing
        // deleted set.
        if (rowIds == null || rowIds.isEmpty()) {
            return;
        }
        String cacheKey = CACHE_DELETE_ENTRY_PREFIX + entryKey;
        String cache = getPageCache().get(cacheKey);
        Set<String> deleteRowIds = string2Set(cache);
        deleteRowIds.addAll(rowIds);
        getPageCache().put(cacheKey, String.join(",", deleteRowIds));
    }

    /**
     * 获取分录删除行id
     * @param entryKey  分录标识
     */
    private Set<Long> getDeletedRowIds(String entryKey) {
        // Returns the deleted row ids of one entry as Longs, or an empty set when none are
        // tracked.
        String cache = getPageCache().get(CACHE_DELETE_ENTRY_PREFIX + entryKey);
        return string2Set(cache, Long::parseLong);
    }

    /**
     * Removes every per-entry changed and deleted key and the head-field key. Other page-cache
     * values, such as the view flags and deleteFocusedRow, are kept.
     */
    private void removeAllChangeCache() {
        IPageCache pageCache = getPageCache();
        List<String> removeCacheList = pageCache.getAll().keySet().stream()
                .filter(key -> key.startsWith(CACHE_CHANGE_ENTRY_PREFIX)
                        || key.startsWith(CACHE_DELETE_ENTRY_PREFIX))
                .collect(Collectors.toList());
        // The head-field key is added unconditionally; batchRemove receives it even when it was
        // never set.
        removeCacheList.add(CACHE_CHANGE_HEAD_FIELDS);
        pageCache.batchRemove(removeCacheList);
    }
}
