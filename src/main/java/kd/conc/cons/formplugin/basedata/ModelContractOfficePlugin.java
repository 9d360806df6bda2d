/*
 * Form plugin that keeps the bill's template document in the "modelattachment" attachment panel
 * and shows it in the "webofficeap" web-office control. On bind, or in a delayed client callback,
 * it opens the first attachment, and it opens a blank Word document for an add-new bill that has
 * none. For edit types "22", "4" and "21", toolbar operations such as save, submit, close, the
 * restrict-edit keys and upload_ keys are cancelled and replaced by a document save. The upload
 * then flows through afterUpload into attachment storage, and onGetCustomParam replays the
 * operation. The page cache links these asynchronous steps through upload_key, per-operation
 * option variables, autosaveinfo, triggerByDownload, uid and fileName. Restrict-edit flips
 * restricteditstatus between "B" and "A". It does this either by rebuilding the file through
 * WpsWebApiHelper bookmark permissions or by renaming bookmarks with a "_ResEdit" suffix.
 */
package kd.conc.cons.formplugin.basedata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCustomEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.util.AttachmentParamUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.conc.conbs.business.helper.FileStorageHandleHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.helper.TempFileStorageHelper;
import kd.conc.conbs.business.helper.WpsWebApiHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceImpl4Yozo;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 合同范本
 *
 */
public class ModelContractOfficePlugin extends AbstractBasePlugIn implements UploadListener, WebOfficeDataListener {
    private final static Log log = LogFactory.getLog(ModelContractOfficePlugin.class);
    /**
     * Key of the web-office control. afterUpload only proceeds when the upload callback key equals
     * this value, and both docSave callers pass it as the save id.
     */
    private static final String WEBOFFICE = "webofficeap";
    /**
     * Action id of the modal template picker opened by showUploadModelPage; closedCallBack routes
     * on it to uploadModelCloseCallBack.
     */
    private static final String UPLOAD_MODEL = "uploadmodel";
    /**
     * Name of the client callback that afterBindData queues when it finds no attachment;
     * clientCallBack retries the open under this name.
     */
    private static final String LOAD_WEB_OFFICE = "loadweboffice";
    /**
     * Page-cache flag. downloadModel sets it to "true" before an asynchronous document save, and
     * afterUpload removes it and starts the download once the saved file is stored.
     */
    private static final String IS_TRIGGER_BY_DOWNLOAD = "triggerByDownload";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "tbmain" toolbar is registered so beforeItemClick can intercept its operations. The
        // web-office control gets this plugin as both upload listener (afterUpload) and data
        // listener (onGetCustomParam, onSendOpenStatus and the empty bookmark handlers).
        this.addItemClickListeners(new String[]{"tbmain"});
        WebOffice webOffice = this.getControl(WEBOFFICE);
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }


    /**
     * The no-change tip is switched off on the control first. If attachments are already
     * available, the first one is opened now. Otherwise the LOAD_WEB_OFFICE client callback is
     * queued with 1000 as its delay argument, and clientCallBack opens the file or a blank
     * document then. Button visibility for restrict-edit is set in either case.
     */
    public void afterBindData(EventObject e) {
        //设置不提示无修改
        WebOfficeServiceFactory.getWebOfficervice().setShowNoChangeTip(this.getControl(WEBOFFICE), false);
        List<Map<String, Object>> modelAttachments = getAttachments();
        if (modelAttachments.size() > 0) {
            open(modelAttachments);
        } else {
            getView().addClientCallBack(LOAD_WEB_OFFICE, 1000);
        }
        //处理限制编辑相关界面显隐逻辑
        handleExtractEditVisiable();
    }


    @Override
    public void afterCopyData(EventObject e) {
        // After a copy, entry rows and their attachment records are re-stamped with the current
        // user and time. Then saveop runs, and pkValue is read only after that save. The
        // "modelattachment" files of the bill whose id came in the sourceId custom parameter are
        // copied onto this one. If the save leaves no key, no file is copied.
        this.reassignUploadInfo(getModel().getDataEntity(true)); // 处理上传人时间问题
        this.getView().invokeOperation("saveop"); // 复制后保存一次附件数据
        // 复制附件
        String appId = this.getView().getFormShowParameter().getAppId();
        String formId = this.getModel().getDataEntityType().getName();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object id = parameter.getCustomParam("sourceId");
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String attachKey = "modelattachment";
        if (pkValue != null) {
            FileStorageHandleHelper.copyFileAToB(appId, formId, id, attachKey, formId, pkValue, attachKey);
        }
    }

    /**
     * Re-stamps copied attachments. For each "entryentity" row that has attachments, their ids are
     * collected and the row's uploader and upload time become the current user and now; rows
     * without attachments keep their values. Then the collected bd_attachment records get the same
     * creator and create time and are saved in one batch. A null entity does nothing.
     */
    private void reassignUploadInfo(DynamicObject data) {
        if (data != null) {
            java.util.Set<Long> attachmentIds = new java.util.HashSet<>();
            DynamicObjectCollection attentry = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : attentry) {
                DynamicObjectCollection attachmentList = entry
                        .getDynamicObjectCollection("attachment");
                if (attachmentList != null && attachmentList.size() > 0) {
                    for (DynamicObject attach : attachmentList) {
                        DynamicObject attachmentFile = attach.getDynamicObject("fbasedataid");
                        if (attachmentFile != null) {
                            Object pkValue = attachmentFile.getPkValue();
                            attachmentIds.add((Long) pkValue);
                        }
                    }
                    // The user is loaded only for a non-zero user id in the request context; the
                    // upload time is set either way.
                    long currUserId = RequestContext.get().getCurrUserId();
                    if (currUserId != 0) {
                        DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                        entry.set("uploader", uploader);
                    }
                    entry.set("uploadtime", new java.util.Date());
                }
            }
            // One query covers the ids gathered from every row; an id seen twice is kept once by
            // the set.
            QFilter filter = new QFilter("id", "in", attachmentIds);
            java.util.Map<Object, DynamicObject> attachmentMap = BusinessDataServiceHelper.loadFromCache("bd_attachment",
                    "id,creator,createtime", new QFilter[]{filter});
            // The array is sized from the loaded map, and each non-null record fills the next slot
            // in iteration order.
            DynamicObject[] changedAttachments = new DynamicObject[attachmentMap.size()];
            int index = 0;
            if (attachmentMap != null && attachmentMap.size() > 0) {
                boolean changed = false;
                java.util.Iterator<java.util.Map.Entry<Object, DynamicObject>> iterator = attachmentMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    java.util.Map.Entry<Object, DynamicObject> entry = iterator.next();
                    DynamicObject attachment = entry.getValue();
                    if (attachment != null) {
                        attachment.set("creator", RequestContext.get().getCurrUserId());
                        attachment.set("createtime", new java.util.Date());
                        changedAttachments[index++] = attachment;
                        changed = true;
                    }
                }
                // The batch save runs only when at least one record was changed.
                if (changed) {
                    SaveServiceHelper.save(changedAttachments);
                }
            }
        }
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Handles only LOAD_WEB_OFFICE. Attachments are read again and the first one is opened if
        // present. With none, a blank Word document is opened only when the bill status equals
        // BillOperationStatus.ADDNEW. In edit or view state, a bill without a file leaves the
        // control empty.
        String name = e.getName();
        if (LOAD_WEB_OFFICE.equals(name)) {
            List<Map<String, Object>> modelAttachments = getAttachments();
            if (modelAttachments.size() > 0) {
                open(modelAttachments);
            } else if (BillOperationStatus.ADDNEW
                    .getValue() == ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus().getValue()) {
                //新增状态 没有附件 直接构造一个新的word打开
                WebOffice webOffice = this.getControl(WEBOFFICE);
                webOffice.openNew(WebOfficeFileType.word);
            }
            return;
        }
    }

    /**
     * 附件命名
     */
    private static final String[] FILE_NAME_EXCLUDE = {
            "`", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "=", "_", "+", "~", "·", "！", "￥", "……", "（",
            "）", "——", "", "?", ",", ".", "<", ">", ":", ";", "[", "]", "{", "}", "/", "\\", "|", "？", "，", "。",
            "《", "》", "：", "；", "【", "】", "、"};

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the template picker's close is handled; its return data goes to
        // uploadModelCloseCallBack.
        String actionId = closedCallBackEvent.getActionId();
        if (UPLOAD_MODEL.equals(actionId)) {
            uploadModelCloseCallBack(closedCallBackEvent.getReturnData());
        }
    }


    /**
     * Intercepts save, submit, close, start_restrictedit, close_restrictedit and any key starting
     * with upload_. Under edit type "22", "4" or "21", the click is cancelled and the control is
     * asked to save with id "beforeUpload_<op>", while "upload_<op>" is cached as upload_key. The
     * upload reaches afterUpload, and onGetCustomParam replays the operation. Under any other edit
     * type, the operation runs directly.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        //以下代码不要修改
        evt.getItemKey();
        String operate = evt.getOperationKey();
        if (StringUtils.isNotEmpty(operate)) {
            if (operate.equals("save") || operate.equals("submit") || operate.equals("close")
                    || operate.equals("start_restrictedit")|| operate.equals("close_restrictedit")
                    || operate.startsWith("upload_")) {
                // Close passes through untouched when the bill status is not "A", or when the form
                // is in view or add-new state. No document save is requested in those cases.
                if (operate.equals("close")) {
                    BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
                    if (!"A".equals(this.getModel().getValue("status")) || status.getValue() == OperationStatus.VIEW.getValue() || status.getValue() == OperationStatus.ADDNEW.getValue()) {
                        return;
                    }
                }
                // Example: operate "save" sends save id "beforeUpload_save" and caches upload_key
                // "upload_save". afterUpload later strips the text up to the first underscore and
                // fires "afterUpload_save".
                if(AttachmentParamUtil.getEditType().equals("22")||AttachmentParamUtil.getEditType().equals("4")||AttachmentParamUtil.getEditType().equals("21")) {
                    //WORD保存判断
                    evt.setCancel(true);
                    WebOfficeServiceFactory.getWebOfficervice().save(this.<WebOffice>getControl(WEBOFFICE), "beforeUpload_" + operate);
                    this.getView().getPageCache().put("upload_key", "upload_" + operate);
                }
            }
            //开启/提交保护
            if (operate.equals("protect")) {
                WebOffice webOffice = this.getControl(WEBOFFICE);
                WebOfficeServiceFactory.getWebOfficervice().enableProtect(webOffice, null, ProtectEditModeEnum.FORM);
            }
            //解除保护
            if (operate.equals("unprotect")) {
                WebOffice webOffice = this.getControl(WEBOFFICE);
                WebOfficeServiceFactory.getWebOfficervice().disableProtect(webOffice, null);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        evt.getItemKey();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For bizchange, the option variable bizchangesrc is set to "A" before the operation runs;
        // every other operation is left as is.
        FormOperate fo = (FormOperate) args.getSource();
        String key = fo.getOperateKey();
        if ("bizchange".equals(key)) {
            fo.getOption().setVariableValue("bizchangesrc", "A");
        }

    }

    /**
     * Post-processing keyed by operation. savemodel saves the document under getFileName(), and a
     * successful saveop shows no message; saveop is the operation the other steps invoke. The
     * restrict-edit keys call restrictEdit and wrap any failure in a KDBizException with the
     * cause's message. The model keys dispatch to their helpers. protect and unprotect swap their
     * buttons and set restricteditstatus to "A" or "B".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate operate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "savemodel":
                docSave(getFileName(), WEBOFFICE);
                break;
            case "saveop":
                boolean success = operationResult.isSuccess();
                if (success) {
                    args.getOperationResult().setShowMessage(false);
                }
                break;
            case "start_restrictedit":
                // restrictEdit runs only when the operation itself succeeded; the operation's own
                // message is hidden, and restrictEdit shows its own result.
                if (operationResult.isSuccess() && operate != null) {
                    operationResult.setShowMessage(false);
                    try {
                        restrictEdit("start");
                    }  catch (Exception e) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("操作失败：%s", "ModelContractOfficePlugin_4", "conc-cons", new Object[0]), e.getMessage()));
                    }
                }
                break;
            case "close_restrictedit":
                if (operationResult.isSuccess() && operate != null) {
                    operationResult.setShowMessage(false);
                    try {
                        restrictEdit("close");
                    }  catch (Exception e) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("操作失败：%s", "ModelContractOfficePlugin_4", "conc-cons", new Object[0]), e.getMessage()));
                    }
                }
                break;
            case "uploadmodel":
                showUploadModelPage();
                break;
            case "removemodel":
                removeModel();
                break;
            case "downloadmodel":
                downloadModel();
                break;
            case "save":
            case "submit":
                break;
            case "protect":
                this.getView().setVisible(false, "bar_protect");
                this.getView().setVisible(true, "bar_unprotect");
                this.getModel().setValue("restricteditstatus","A");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("开启保护成功。", "ModelContractOfficePlugin_17", "conc-cons", new Object[]{}));
                break;
            case "unprotect":
                this.getView().setVisible(false, "bar_unprotect");
                this.getView().setVisible(true, "bar_protect");
                this.getModel().setValue("restricteditstatus","B");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("关闭保护成功。", "ModelContractOfficePlugin_18", "conc-cons", new Object[]{}));
                break;
            default:
        }

        //控制限制编辑相关按钮显隐
        handleExtractEditVisiable();
        //刷新文档只读状态
        this.freshDocumentReadOnlyStatus();
    }

    // yozo 限制编辑书签标识
    private static String YOZO_RestrictEditSign = "_ResEdit";

    /**
     * 描述：限制编辑
     * param:操作区分参数
     */
    private void restrictEdit(String param) {
        // Applies restrict-edit to the bookmarks of "redtermentity" rows flagged isrestrictedit;
        // param is "start" or "close". For edit types "22"/"21", the permissions are applied to a
        // server copy of the file, and that copy replaces the panel attachment. For "4", the
        // bookmarks are renamed in the open document. Any other edit type does nothing. On
        // success, restricteditstatus moves "B" to "A" on start or "A" to "B" on close, and saveop
        // stores it.
        String restricteditstatus = (String) this.getModel().getValue("restricteditstatus");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The rebuilt file is stored under this fixed form id. entityId, the runtime entity name,
        // is used instead when old panel attachments are removed.
        String formId = "mscon_modelcontract";
        Object pkValue = dataEntity.getPkValue();
        String entityId = dataEntity.getDataEntityType().getName();
        // The uid for the rebuilt file is generated up front. unloadingFile uses it as the new
        // record's number and keeps any panel entry carrying it.
        String newUid = AttachmentServiceHelper.generateUid();
        DynamicObjectCollection redtermentity = dataEntity.getDynamicObjectCollection("redtermentity");
        switch (AttachmentParamUtil.getEditType()) {
            case "22":
            case "21":
                // Wps 模型处理方式
                List<Map<String, Object>> bookmarkPermissions = new ArrayList<Map<String, Object>>();
                // Only flagged rows become permissions. Example: starting from "B", a flagged row
                // with bookmark "c1" adds {name c1, editable false}, and closing from "A" adds
                // editable true. A flagged row under any other status and param pair is still
                // sent, carrying only its name.
                for (DynamicObject row : redtermentity) {
                    Map<String, Object> permission = new HashMap<String, Object>();
                    permission.put("name", row.getString("bookmark"));
                    boolean isrestrictedit = row.getBoolean("isrestrictedit");
                    if (isrestrictedit) {
                        if ("B".equals(restricteditstatus) && "start".equals(param)) {
                            permission.put("editable", Boolean.valueOf(false));
                        } else if ("A".equals(restricteditstatus) && "close".equals(param)) {
                            permission.put("editable", Boolean.valueOf(true));
                        }
                        bookmarkPermissions.add(permission);
                    }
                }
                // Only the first attachment is used. The path parameter of its url is URL-decoded
                // and normalised with dealPath, then a full attachment url is built for the remote
                // call.
                List<Map<String, Object>> modelAttachments = getAttachments();
                String url = null;
                Map<String, Object> attachment = null;
                String msg = null;
                if (modelAttachments != null && modelAttachments.size() > 0) {
                    attachment = modelAttachments.get(0);
                    if (attachment != null) {
                        url = (String) attachment.get("url");
                        if (url != null) {
                            String path = UrlUtil.getParam(url, "path");
                            try {
                                path = FilePathUtil.dealPath(URLDecoder.decode(path, "UTF-8"), "attach");
                            } catch (UnsupportedEncodingException e) {
                                log.error("限制编辑附件路径解析失败" + e.getMessage());
                            }
                            // A leading double slash is reduced to one before the full url is
                            // built, e.g. "//attach/x.docx" becomes "/attach/x.docx".
                            if (path.startsWith("//")) {
                                path = path.replaceFirst("//", "/");
                            }
                            url = UrlService.getAttachmentFullUrl(path);
                            String taskId = (String) attachment.get("uid");
                            String fileName = (String) attachment.get("name");
                            // The attachment's uid is sent as the task id. A null or empty result
                            // map is shown as a prompt to run text extraction on the
                            // text-permission tab before continuing.
                            Map<String, String> resultMap = WpsWebApiHelper.syncBookMarkPermission(taskId, fileName,
                                    url, bookmarkPermissions);
                            if (resultMap != null && resultMap.size() > 0) {
                                FileService fileService = FileServiceFactory.getAttachmentFileService();
                                String downloadId = resultMap.get("downloadId");
                                String routeKey = resultMap.get("routeKey");
                                // Both ids must be non-blank to fetch the rebuilt file; if either
                                // is blank, nothing is stored and no message is shown.
                                if (downloadId != null && !downloadId.trim().equals("") && routeKey != null
                                        && !routeKey.trim().equals("")) {
                                    // A null stream aborts with a KDBizException before anything
                                    // is uploaded or saved.
                                    InputStream downloadFile = WpsWebApiHelper.download(downloadId, routeKey);
                                    String filePath = null;
                                    if (downloadFile == null) {
                                        log.error("未下载到文件");
                                        throw new KDBizException(ResManager.loadKDString("操作失败：未下载到文件。",
                                                "ModelContractOfficePlugin_5", "conc-cons", new Object[]{}));
                                    }
                                    try {
                                        RequestContext requestContext = RequestContext.get();
                                        // The storage path is built from tenant, account, form id,
                                        // the part of the form id before the first underscore
                                        // ("mscon" for "mscon_modelcontract"), the new uid and the
                                        // original file name.
                                        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                                                requestContext.getAccountId(), formId, formId.split("_")[0], newUid, fileName);
                                        FileItem fileItem = new FileItem(fileName, pathParam, downloadFile);
                                        filePath = fileService.upload(fileItem);
                                    } finally {
                                        // The downloaded stream is closed whether or not the
                                        // upload succeeded; a failure to close is only logged.
                                        try {
                                            downloadFile.close();
                                        } catch (IOException e) {
                                            log.error("文件流关闭失败 ", e.getMessage());
                                        }
                                    }
                                    boolean replaced = this.unloadingFile(filePath, formId, newUid, pkValue, fileName,
                                            entityId);
                                    // replaced is true only when at least one older panel attachment
                                    // was removed. The status flip and saveop depend on that.
                                    if (replaced) {
                                        // The view is refreshed before the status is read again.
                                        // The flip happens only when the current status matches
                                        // the requested direction, so repeating "start" while
                                        // already "A" still runs saveop but shows no message.
                                        this.getView().updateView();
                                        String editstatus = (String) this.getModel().getValue("restricteditstatus");
                                        if ("A".equals(editstatus) && "close".equals(param)) {
                                            this.getModel().setValue("restricteditstatus", "B");
                                            msg = ResManager.loadKDString("关闭限制编辑成功。",
                                                    "ModelContractOfficePlugin_6", "conc-cons", new Object[]{});
                                        } else if ("B".equals(editstatus) && "start".equals(param)) {
                                            this.getModel().setValue("restricteditstatus", "A");
                                            msg = ResManager.loadKDString("开启限制编辑成功。",
                                                    "ModelContractOfficePlugin_7", "conc-cons", new Object[]{});
                                        }
                                        this.getView().invokeOperation("saveop");
                                        if (msg != null) {
                                            this.getView().showSuccessNotification(msg);
                                        }
                                    } else {
                                        msg = ResManager.loadKDString("附件转存失败。",
                                                "ModelContractOfficePlugin_8", "conc-cons", new Object[]{});
                                        this.getView().showErrorNotification(msg);
                                    }
                                }
                            } else {
                                msg = ResManager.loadKDString("请点击“文本权限”页签的”提取文本“功能，再继续后续操作。",
                                        "ModelContractOfficePlugin_9", "conc-cons", new Object[]{});
                                this.getView().showErrorNotification(msg);
                            }
                        } else {
                            msg = ResManager.loadKDString("操作失败：当前附件附件地址信息为空。",
                                    "ModelContractOfficePlugin_10", "conc-cons", new Object[]{});
                            this.getView().showErrorNotification(msg);
                        }
                    }
                } else {
                    msg = ResManager.loadKDString("操作失败：当前附件为空。",
                            "ModelContractOfficePlugin_11", "conc-cons", new Object[]{});
                    this.getView().showErrorNotification(msg);
                }
                break;
            case "4":
                // Yozo 模型处理方式
                WebOfficeServiceImpl4Yozo yozoService = (WebOfficeServiceImpl4Yozo) WebOfficeServiceFactory.getWebOfficervice();
                List<Map<String, Object>> bookmarkRenames = new ArrayList<Map<String, Object>>();
                // Builds rename pairs with the "_ResEdit" suffix. A flagged row "c1" maps c1 to
                // c1_ResEdit on start and c1 to c1 on close. An unflagged row "c2_ResEdit" maps c2
                // to c2. An unflagged row without the suffix, and a row with an empty bookmark,
                // add nothing. The source name is always the bookmark with the suffix removed.
                for (DynamicObject row : redtermentity) {
                    Map<String, Object> rename = new HashMap<String, Object>();
                    String bookmark = row.getString("bookmark");
                    if (StringUtils.isEmpty(bookmark)) {
                        continue;
                    }
                    String originalBookmark = bookmark.replace(YOZO_RestrictEditSign, "");
                    boolean isrestrictedit = row.getBoolean("isrestrictedit");
                    if (isrestrictedit) {
                        if (("start").equals(param)) {
                            rename.put("bookmark", originalBookmark);
                            rename.put("newbookmark", originalBookmark.concat(YOZO_RestrictEditSign));
                        }
                        if (("close").equals(param)) {
                            rename.put("bookmark", originalBookmark);
                            rename.put("newbookmark", originalBookmark);
                        }
                    } else {
                        if (bookmark.contains(YOZO_RestrictEditSign)) {
                            rename.put("bookmark", originalBookmark);
                            rename.put("newbookmark", originalBookmark);
                        }
                    }
                    if (!rename.isEmpty()) {
                        bookmarkRenames.add(rename);
                    }
                }
                // The renames are sent to the open document, and the entry rows below are updated
                // right away without any reply from the control.
                yozoService.modifyBookMarkNumber(this.<WebOffice>getControl(WEBOFFICE), bookmarkRenames);
                // The entry rows are renamed to match the document. Each row takes the new name of
                // the mapping whose original name is its bookmark without the suffix.
                for (DynamicObject row : redtermentity) {
                    String bookmark = row.getString("bookmark");
                    bookmarkRenames.stream().forEach(rename -> {
                        if (bookmark.replace(YOZO_RestrictEditSign, "").equals(rename.get("bookmark").toString())) {
                            row.set("bookmark", rename.get("newbookmark"));
                        }
                    });
                }
                // Unlike the "22"/"21" branch, the status flip, message and saveop here do not
                // depend on any result from the document.
                String msgInfo = null;
                String editstatus = (String) this.getModel().getValue("restricteditstatus");
                if ("A".equals(editstatus) && "close".equals(param)) {
                    this.getModel().setValue("restricteditstatus", "B");
                    msgInfo = ResManager.loadKDString("关闭限制编辑成功。", "ModelContractOfficePlugin_6", "conc-cons",
                            new Object[]{});
                } else if ("B".equals(editstatus) && "start".equals(param)) {
                    this.getModel().setValue("restricteditstatus", "A");
                    msgInfo = ResManager.loadKDString("开启限制编辑成功。", "ModelContractOfficePlugin_7", "conc-cons",
                            new Object[]{});
                }
                if (msgInfo != null) {
                    this.getView().showSuccessNotification(msgInfo);
                }
                this.getView().invokeOperation("saveop");
                break;
            default:
        }

    }

    /**
     * 描述：附件转存
     */
    private boolean unloadingFile(String filePath, String formId, String newUid, Object pkValue, String fileName, String entityId) {
        // Registers the uploaded file as a new bos_attachment record on the bill's
        // "modelattachment" panel. It then removes every other panel entry from the attachment
        // service and from the panel. It returns true only if at least one older entry was
        // removed. An empty filePath does nothing and returns false.
        boolean removed = false;
        if (!StringUtils.isEmpty(filePath)) {
            List<DynamicObject> attachmentFileList = new ArrayList<DynamicObject>();
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_attachment");
            // 新增一条附件数据
            long attachmentId = DB.genLongId("bos_attachment");
            DynamicObject newAttachment = new DynamicObject(mainType);
            newAttachment.set("id", Long.valueOf(attachmentId));
            newAttachment.set("FNUMBER", newUid);
            newAttachment.set("FBillType", formId);
            newAttachment.set("FInterID", pkValue);
            long currUserId = RequestContext.get().getCurrUserId();
            if (currUserId != 0) {
                DynamicObject creator = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
                // Set only for a non-zero user id; the creator is loaded from bos_user and its id
                // stored.
                newAttachment.set("FCREATEMEN", creator.getLong("id"));
            }
            newAttachment.set("fcreatetime", new java.util.Date());
            newAttachment.set("FaliasFileName", fileName);
            newAttachment.set("FAttachmentName", fileName);
            // The extension is the text after the last dot, so "terms.v2.docx" gives "docx". A
            // name with no dot is kept whole, since lastIndexOf returns -1 and substring starts at
            // 0.
            newAttachment.set("FExtName", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
            // 2048 is the size stored when the size lookup throws.
            int size = 2048;
            try {
                size = AttachmentServiceHelper.getFileSizeByPath(filePath);
            } catch (Exception e) {
                size = 2048;
                log.error(e);
            }
            newAttachment.set("FATTACHMENTSIZE", size);
            newAttachment.set("fattachmentpanel", MODEL_ATTACHMENT);
            newAttachment.set("FFileId", filePath);
            attachmentFileList.add(newAttachment);
            // 保存 bos_attachment 新附件，再移除旧附件
            log.info("限制编辑 保存新附件 操作前：");
            if (!CollectionUtils.isEmpty(attachmentFileList)) {
                log.info("限制编辑 保存新附件 进入操作 ：" + SerializationUtils.toJsonString(attachmentFileList));
                DynamicObject[] attachmentFileArray = new DynamicObject[attachmentFileList.size()];
                attachmentFileList.toArray(attachmentFileArray);
                // The new record is saved before old entries are removed, so a failure during
                // removal leaves the new record in place.
                SaveServiceHelper.save(attachmentFileArray);
                AttachmentPanel attachPanel = this.<AttachmentPanel>getControl(MODEL_ATTACHMENT);
                List<Map<String, Object>> attachmentData = attachPanel.getAttachmentData();
                if (attachmentData != null && attachmentData.size() > 0) {
                    for (Map<String, Object> attachInfo : attachmentData) {
                        // An entry whose uid equals newUid is kept. Every other entry is removed
                        // from storage by entity id and uid, and from the panel.
                        if (!newUid.equals(attachInfo.get("uid"))) {
                            AttachmentServiceHelper.remove(entityId, pkValue, attachInfo.get("uid"));
                            attachPanel.remove(attachInfo);
                            removed = true;
                        }
                    }
                }
            }
        }
        return removed;
    }

    /**
     * 描述：按钮显隐
     */
    private void handleExtractEditVisiable() {
        // With restricteditstatus "A", term_extract, term_del and the begin button are hidden and
        // the end button shown; "B" does the reverse. Protect buttons appear only when
        // enable_protect_mode is true and the edit type is "22" or "21": unprotect under "A",
        // protect under "B". Otherwise both are hidden. Any other status, null included, leaves
        // visibility untouched.
        String restricteditstatus = (String) this.getModel().getValue("restricteditstatus");
        if ("A".equals(restricteditstatus)) {
            this.getView().setVisible(false, "term_extract", "term_del", "bar_restrictedit_begin");
            this.getView().setVisible(true, "bar_restrictedit_end");
            if (isEnableProtectMode()) {
                if(isWpsEdit()) {
                    this.getView().setVisible(false, "bar_protect");
                    this.getView().setVisible(true, "bar_unprotect");
                } else {
                    this.getView().setVisible(false, "bar_protect","bar_unprotect");
                }
            }else {
                this.getView().setVisible(false, "bar_protect","bar_unprotect");
            }
        } else if ("B".equals(restricteditstatus)) {
            this.getView().setVisible(true, "term_extract", "term_del", "bar_restrictedit_begin");
            this.getView().setVisible(false, "bar_restrictedit_end");
            if (isEnableProtectMode()) {
                if(isWpsEdit()) {
                    this.getView().setVisible(true, "bar_protect");
                    this.getView().setVisible(false, "bar_unprotect");
                } else {
                    this.getView().setVisible(false, "bar_protect","bar_unprotect");
                }
            }else {
                this.getView().setVisible(false, "bar_protect","bar_unprotect");
            }
        }
    }

    /**
     * An empty parameter gives false; otherwise Boolean.parseBoolean decides, so only "true" in
     * any letter case enables it ("TRUE" yes, "1" or "yes" no).
     */
    private boolean isEnableProtectMode() {
        String mode = StringUtils.getStringValue(ParamSettingsInfoHelper.getDefineParameter("enable_protect_mode"));
        log.info("enable_protect_mode setting:{}", mode);
        if (StringUtils.isEmpty(mode)) {
            return false;
        }
        boolean enable = Boolean.parseBoolean(mode);
        return enable;
    }
    /**
     * True only for edit types "22" and "21"; handleExtractEditVisiable uses it to choose which
     * protect button to show.
     */
    private boolean isWpsEdit() {
        String type = AttachmentParamUtil.getEditType();
        log.info("word edit type : {}", type);
        return type.equals("22")||type.equals("21");
    }
    /**
     * 获取中间省略后的文本
     */
    public static String getShortText(String text) {
        // Text longer than 16 characters keeps its first and last 8 around "...", so
        // "ABCDEFGHIJKLMNOPQRST" becomes "ABCDEFGH...MNOPQRST". Text of 16 characters or fewer,
        // and null, are returned unchanged.
        if (text != null && text.length() > 16) {
            return text.substring(0, 8) + "..." + text.substring(text.length() - 8);
        }
        return text;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the confirm box with callback id "close" is handled here; other ids get only the
        // base class behaviour.
        String callBackId = evt.getCallBackId();
        if ("close".equals(callBackId)) {
            int value = evt.getResult().getValue();
            // Only a Yes answer clears the dirty flag, marks "close" in the page cache and
            // closes the view. Any other answer keeps the form open.
            if (value == MessageBoxResult.Yes.getValue()) {
                this.getModel().setDataChanged(false);
                this.getView().getPageCache().put("close", "true");
                this.getView().close();
            }
        }
    }

    /**
     * Stores a document saved by the control, then runs the pending follow-ups: the replay trigger
     * for an intercepted operation, a one-shot restrictedit from autosaveinfo, and a download
     * requested by downloadModel. The follow-ups after the file save run even if storing the file
     * failed.
     */
    @Override
    public void afterUpload(UploadEvent uploadEvent) {
        String callbackKey = uploadEvent.getCallbackKey();
        DynamicObject dataEntity = getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // An unsaved bill gets a global id set on the model first, so the stored file has a bill
        // key to attach to.
        if (pkValue == null || ((Long) pkValue).longValue() == 0) {
            long tempId = DBServiceHelper.genGlobalLongId();
            this.getModel().setValue("id", tempId);
            pkValue = tempId;
        }
        String status = dataEntity.getString("status");
        // Uploads from other callback keys are ignored, and so are bills with status "C", which
        // return before any follow-up runs.
        if (!WEBOFFICE.equals(callbackKey) || pkValue == null || ((Long) pkValue).longValue() == 0L
                || "C".equalsIgnoreCase(status)) {
            return;
        }
        // Only the first uploaded file is used; its "url" is the temp-cache key that
        // saveTempAttachment reads.
        Object[] urls = uploadEvent.getUrls();
        if (urls.length > 0) {
            Map<String, Object> file = (Map) urls[0];
            try {
                // If the bill already has a template attachment, its relative url, name and
                // attPkId are reused so that file is overwritten in place. Otherwise path stays
                // null and a new attachment is created, named by getFileName() when no name was
                // found.
                List<Map<String, Object>> sourceFileList = AttachmentServiceHelper.getAttachments("mscon_modelcontract",
                        pkValue, MODEL_ATTACHMENT);
                String path = null;
                String openFileName = null;
                Object attPkId = null;
                if (sourceFileList != null && sourceFileList.size() > 0) {
                    Map<String, Object> map = sourceFileList.get(0);
                    path = (String) map.get("relativeUrl");
                    openFileName = (String) map.get("name");
                    attPkId = map.get("attPkId");
                }
                if (StringUtils.isEmpty(openFileName)) {
                    openFileName = getFileName();
                }
                // Boolean.FALSE reaches saveTempAttachment as isDeleteTempFile, which it sets as
                // createNewFileWhenExists on the file item.
                saveTempAttachment((String) file.get("url"), path, AttachmentServiceHelper.generateUid(), openFileName,
                        Boolean.FALSE, pkValue, attPkId);
                // 保存后处理
                String upload_key = this.getView().getPageCache().get("upload_key");
                log.info("upload_key:" + upload_key);
                // A cached upload_key means beforeItemClick intercepted an operation. The control
                // is told to raise "afterUpload_<op>", and onGetCustomParam turns that event into
                // the replayed operation.
                if (StringUtils.isNotEmpty(upload_key)) {
                    String operate = upload_key.substring(upload_key.indexOf("_") + 1);
                    WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.<WebOffice>getControl(WEBOFFICE),
                            "afterUpload_" + operate);
                }
            } catch (Exception e) {
                // On failure, the user is asked to back up the template, and TempFileStorageHelper
                // copies the temp file aside for the bill.
                this.getView().showTipNotification(ResManager.loadKDString("保存异常，请先备份范本文件。",
                        "ModelContractOfficePlugin_10", "conc-cons", new Object[]{}));
                TempFileStorageHelper.backUpAttachment((String) file.get("url"), getFileName(), dataEntity,
                        MODEL_ATTACHMENT, this.getView());
            }
        }
        // autosaveinfo is used once. "restrictedit_begin" and "restrictedit_end" set executeinfo
        // to start or close for the restrictedit operation. Any other non-blank value invokes
        // restrictedit without that variable.
        String info = getPageCache().get("autosaveinfo");
        OperateOption option = OperateOption.create();
        if (null != info && !info.trim().equals("")) {
            getPageCache().remove("autosaveinfo");// 只触发一次
            if ("restrictedit_begin".equals(info)) {
                option.setVariableValue("executeinfo", "start");
            } else if ("restrictedit_end".equals(info)) {
                option.setVariableValue("executeinfo", "close");
            }
            this.getView().invokeOperation("restrictedit", option);
        }
        // The download that downloadModel deferred runs only here, after the saved file has been
        // stored, so it fetches the stored file.
        if ("true".equals(getPageCache().get(IS_TRIGGER_BY_DOWNLOAD))) {
            getPageCache().remove(IS_TRIGGER_BY_DOWNLOAD);
            downloadOne();
        }

    }

    /**
     * 获取附件名称
     */
    private String getFileName() {
        // A fileName in the page cache is returned as is, with no extension added. Otherwise every
        // string in FILE_NAME_EXCLUDE is removed from the localized name. The name falls back to
        // the bill number, then to the current time in milliseconds, and ".docx" is appended.
        // Example: "Sales (v2)-draft" becomes "Sales v2draft.docx".
        DynamicObject bill = this.getModel().getDataEntity();
        IPageCache pageCache = getView().getPageCache();
        String fileName = pageCache.get("fileName");
        if (StringUtils.isEmpty(fileName)) {
            fileName = bill.getLocaleString("name").getLocaleValue();
            if (StringUtils.isNotEmpty(fileName)) {
                for (String excluded : FILE_NAME_EXCLUDE) {
                    if (fileName.contains(excluded)) {
                        fileName = fileName.replace(excluded, "");
                    }
                }
            }
            if (StringUtils.isEmpty(fileName)) {
                fileName = bill.getString("number");
                if (StringUtils.isEmpty(fileName)) {
                    fileName = String.valueOf(System.currentTimeMillis());
                }
            }
            fileName = fileName + ".docx";
        }
        return fileName;
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {

    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent evt) {

    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {

    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
        // When the control reports its open status, the read-only state for the current bill is
        // applied to the opened document.
        freshDocumentReadOnlyStatus();

    }

    @Override
    public void onGetCustomParam(WebOfficeCustomEvent event) {
        Map<String, Object> customParam = event.getData();
        String id = (String) customParam.get("id");
        if (StringUtils.isNotEmpty(id)) {
            // The operation is the text after the first underscore: "beforeUpload_submit" gives
            // "submit", and "beforeUpload_upload_x" gives "upload_x".
            String operate = id.substring(id.indexOf("_") + 1);
            if (id.startsWith("beforeUpload_")) {
                String dataJson = (String) customParam.get("data");
                if (StringUtils.isNotEmpty(dataJson)) {
                    Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(dataJson,
                            Map.class);
                    Object data = response.get("data");
                    if (data instanceof Map) {
                        Map<String, Object> saveInfo = (Map<String, Object>) response.get("data");
                        Boolean error = (Boolean) saveInfo.get("error");
                        String result = (String) saveInfo.get("result");
                        // A null or true error flag with no result counts as a failed save. The
                        // message comes from "message", else from "reason" with ":" and errno
                        // appended (reason "busy" with errno 5 gives "busy:5"), else a default
                        // text.
                        if ((error == null || error.booleanValue()) && !StringUtils.isNotEmpty(result)) {
                            // 异常无result属性
                            String message = (String) saveInfo.get("message");
                            if (StringUtils.isEmpty(message)) {
                                message = (String) saveInfo.get("reason");
                                if (StringUtils.isNotEmpty(message)) {
                                    Integer errno = (Integer) saveInfo.get("errno");
                                    if (errno != null) {
                                        message = message + ":" + errno.toString();
                                    }
                                }
                            }
                            if (StringUtils.isEmpty(message)) {
                                message = ResManager.loadKDString("文件保存失败。", "ModelContractOfficePlugin_11",
                                        "conc-cons", new Object[0]);
                            }
                            // Clearing upload_key and the cached option variables means
                            // afterUpload will not replay the operation.
                            this.getView().showTipNotification(message);
                            log.info("remove upload_key");
                            this.getView().getPageCache().remove("upload_key");
                            this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                        } else {
                            switch (result) {
                                // ok needs nothing here, because the upload reaches afterUpload,
                                // which fires the after-save event itself.
                                case "ok":
                                    break;
                                // nochange means no upload follows, so the after-save event is
                                // fired here so the operation still runs.
                                case "nochange":
                                    // 后台按操作的类型执行后置操作
                                    WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.<WebOffice>getControl(WEBOFFICE),
                                            "afterUpload_" + operate);
                                    break;
                                // The remaining failure results show their own text and clear the
                                // same two cache keys, so the intercepted operation is dropped.
                                case "fail":
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败。",
                                            "ModelContractOfficePlugin_11", "conc-cons", new Object[0]));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                                case "SpaceFull":
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败，空间已满。",
                                            "ModelContractOfficePlugin_13", "conc-cons", new Object[0]));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                                case "SaveEmptyFile":
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败，暂不支持空文件场景。",
                                            "ModelContractOfficePlugin_12", "conc-cons", new Object[0]));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                                case "QueneFull":
                                    this.getView().showTipNotification(
                                            ResManager.loadKDString("服务端处理保存队列已满，正在排队，请勿频繁操作。",
                                                    "ModelContractOfficePlugin_14", "conc-cons", new Object[0]));
                                    log.info("remove upload_key");
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                    break;
                            }
                        }
                    } else if (data instanceof Integer) {
                        // An integer response of -1 is handled like nochange; other integers are
                        // ignored.
                        Integer result = (Integer) response.get("data");
                        if (result != null) {
                            switch (result) {
                                case -1:
                                    // 后台按操作的类型执行后置操作
                                    WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.<WebOffice>getControl(WEBOFFICE),
                                            "afterUpload_" + operate);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // Replays the intercepted operation. upload_key is set to the bare operation name,
            // variables cached under "upload_<op>_option_variables" are restored, and
            // ignore_confirm is set to "true" before invokeOperation.
            if (id.startsWith("afterUpload_")) {
                log.info("put upload_key:" + operate);
                this.getView().getPageCache().put("upload_key", operate);
                OperateOption operateOption = OperateOption.create();
                String upload_option_variables = this.getView().getPageCache()
                        .get("upload_" + operate + "_option_variables");
                if (StringUtils.isNotEmpty(upload_option_variables)) {
                    Map<String, String> operateOptionVariables = (Map<String, String>) SerializationUtils
                            .fromJsonString(upload_option_variables, Map.class);
                    if (operateOptionVariables != null) {
                        for (Map.Entry<String, String> entry : operateOptionVariables.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            operateOption.setVariableValue(key, value);
                        }
                    }
                }
                operateOption.setVariableValue(IGNORE_CONFIRM, "true");
                this.getView().invokeOperation(operate, operateOption);
                // The replay is done; a later upload (savemodel, download) must not replay it again.
                this.getView().getPageCache().remove("upload_key");
            }
        }
    }

    /**
     * Key shared by the attachment panel control and the attachment service queries for the
     * template file.
     */
    private static final String MODEL_ATTACHMENT = "modelattachment";

    /**
     * 保存weboffice仿真服务端文件
     *
     */
    private void docSave(String name,String id) {
        // Saves the open document through the control under the given file name. id becomes the
        // callback key afterUpload checks, and both callers pass WEBOFFICE. First, a MarkBook
        // named "random_" plus six random letters is added at range 0 to 0.
        WebOffice webOffice = this.<WebOffice>getControl(WEBOFFICE);
        WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(this.<WebOffice>getControl(WEBOFFICE),
                new MarkBook("random_" + RandomStringUtils.randomAlphabetic(6), 0, 0));
        webOffice.save(name, id);
    }

    /**
     * 打开附件
     */
    private void open(String url, String uid) {
        // The path parameter of the url is URL-decoded and normalised, and a decoding error shows
        // a tip and stops. The document is opened only when url and path are non-empty and the
        // file exists in the attachment file service; otherwise nothing happens and no message is
        // shown.
        log.info("打开文件：{地址：" + url + ",uid:" + uid + "}");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String relativePath = UrlUtil.getParam(url, "path");
        try {
            relativePath = FilePathUtil.dealPath(URLDecoder.decode(relativePath, "UTF-8"), "attach");
        } catch (UnsupportedEncodingException e) {
            log.error("文件地址解析异常", e);
            this.getView().showTipNotification(
                    ResManager.loadKDString("文件异常，打开失败。", "ModelContractOfficePlugin_8", "conc-cons", new Object[0]));
            return;
        }
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(relativePath) && fileService.exists(relativePath)) {
            DynamicObject bill = this.getModel().getDataEntity();
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("pageId", this.getView().getPageId());
            customParam.put("pkId", bill.getPkValue());
            customParam.put("formId", bill.getDataEntityType().getName());
            // The bill's page id, key and form name are cached as JSON under
            // billInfoForEditAttachment before the document is opened.
            this.getView().getPageCache().put("billInfoForEditAttachment",
                    SerializationUtils.toJsonString(customParam));
            WebOffice webOffice = this.<WebOffice>getControl(WEBOFFICE);
            webOffice.open(url, RequestContext.get().getUserName());
            webOffice.sendOpenStatus();
            WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(this.<WebOffice>getControl(WEBOFFICE),
                    new MarkBook("random_" + RandomStringUtils.randomAlphabetic(6), 0, 0));
            // The uid is cached only when given. freshInsertedTree then asks the control for the
            // bookmarks of the newly opened document.
            if (StringUtils.isNotEmpty(uid)) {
                IPageCache pageCache = this.getView().getPageCache();
                pageCache.put("uid", uid);
            }
            freshInsertedTree();
        }
    }

    /**
     * 描述：按单据状态刷新文档只读状态
     */
    private void freshDocumentReadOnlyStatus() {
        // The document is made read-only, and both protect buttons are hidden, when the bill
        // status is anything but "A" or the form is in view state. Otherwise it is made editable
        // and button visibility is left as set earlier.
        WebOffice webOffice = this.<WebOffice>getControl(WEBOFFICE);
        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        if (!"A".equals(this.getModel().getValue("status")) || status.getValue() == OperationStatus.VIEW.getValue()) {
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.TRUE);
            this.getView().setVisible(false,"bar_protect", "bar_unprotect");
        } else {
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.FALSE);
        }
    }

    /**
     * 刷新已插入树
     */
    private void freshInsertedTree() {
        // Requests the bookmark list three times, once per callback id for the inserted-term,
        // inserted-variable and selected-variable trees. The initSelectedVariable cache entry is
        // removed before the last request.
        WebOffice webOffice = this.<WebOffice>getControl(WEBOFFICE);
        webOffice.getAllBookmarks("initInsertedTermTree");
        webOffice.getAllBookmarks("initInsertedVariableTree");
        getPageCache().remove("initSelectedVariable");
        webOffice.getAllBookmarks("initSelectedVariableTree");
    }

    /**
     * 打开附件
     */
    private void open(List<Map<String, Object>> modelAttachments) {
        // Opens the first attachment only. The list must be non-empty because get(0) is called
        // directly; both callers check the size first. An attachment flagged tempBotpAttachment
        // has its url URL-encoded and turned into a full attachment url before opening, and an
        // encoding failure is logged and skips the open.
        if (modelAttachments != null) {
            Map<String, Object> attachment = modelAttachments.get(0);
            if (attachment != null) {
                String url = (String) attachment.get("url");
                // 临时附件的url转为正式的url
                if ((Boolean) attachment.getOrDefault("tempBotpAttachment", false)) {
                    try {
                        url = UrlService.getAttachmentFullUrl(URLEncoder.encode(url, "utf-8"));
                    } catch (UnsupportedEncodingException ex) {
                        log.error("文件地址解析失败。", ex);
                        return;
                    }
                }
                open(url, (String) attachment.get("uid"));
            }
        }
    }

    /**
     * Option variable set to "true" when onGetCustomParam replays an intercepted operation.
     */
    private static final String IGNORE_CONFIRM = "ignore_confirm";

    /**
     * 下载一份
     */
    private void downloadOne() {
        // Downloads the url of the first attachment, or shows a tip when there is none.
        List<Map<String, Object>> list = this.getAttachments();
        if (list != null && !list.isEmpty()) {
            this.getView().download((String) list.get(0).get("url"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("下载失败，范本文件不存在。",
                    "ModelContractOfficePlugin_9", "conc-cons", new Object[]{}));
        }
    }

    /**
     * 获取附件
     */
    private List<Map<String, Object>> getAttachments() {
        // Stored attachments, fetched only for a bill with a non-zero key, come first, followed by
        // panel entries flagged tempBotpAttachment. Callers taking index 0 therefore prefer a
        // stored file. A new bill returns only the flagged panel entries, which may be none.
        List<Map<String, Object>> attachments = new ArrayList<>();
        // 从附件服务中获取
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if (pkValue != null && ((Long) pkValue).longValue() != 0) {
            attachments = AttachmentServiceHelper.getAttachments(this.getView().getEntityId(), pkValue, MODEL_ATTACHMENT);
        }
        // 从控件中获取
        List<Map<String, Object>> modelattachment = this.<AttachmentPanel>getControl(MODEL_ATTACHMENT)
                .getAttachmentData();
        for (Map<String, Object> attach : modelattachment) {
            Boolean botpAttachment = (Boolean) attach.get("tempBotpAttachment");
            if (botpAttachment != null && botpAttachment.booleanValue()) {
                attachments.add(attach);
            }
        }
        return attachments;
    }

    /**
     * 保存文件
     */
    private void saveTempAttachment(String tempUrl, String path, String uid, String docName, Boolean isDeleteTempFile,
                                    Object pkValue, Object attPkId) {
        // Writes an uploaded temp file into attachment storage. With a path, the file at its real
        // path is replaced and fattachmentsize of the attPkId record updated; a size failure is
        // only logged. Without a path, the file is saved through saveTempToFileService and
        // registered on the panel with its size, or 2048 when the size cannot be read. A missing
        // temp file shows an error.
        log.info("范本保存：{uid=" + uid + ",docname=" + docName + "}");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (tempFileCache.exists(tempUrl)) {
            // try-with-resources closes the temp stream on every path through the block.
            try (InputStream inputStream = tempFileCache.getInputStream(tempUrl)) {
                if (StringUtils.isNotEmpty(path)) {
                    String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
                    log.info("范本更新文件路径:{}", realPath);
                    FileItem fileItem = new FileItem(docName, realPath, inputStream);
                    fileItem.setCreateNewFileWhenExists(isDeleteTempFile);
                    String uploadUrl = fileService.upload(fileItem);
                    String realUploadUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(uploadUrl);
                    log.info("更新范本文件：" + uploadUrl);
                    try {
                        // 更新文件大小
                        long fileSize = fileService.getFileSize(realUploadUrl);
                        DynamicObject attach = BusinessDataServiceHelper.loadSingle(attPkId, "bos_attachment",
                                "fattachmentsize");
                        if (attach != null) {
                            attach.set("fattachmentsize", fileSize);
                            SaveServiceHelper.save(new DynamicObject[]{attach});
                        }
                    } catch (Exception e1) {
                        log.error("文件大小更新失败。", e1);
                    }
                } else {
                    String appId = this.getView().getFormShowParameter().getServiceAppId();
                    String middleUrl = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId,
                            "mscon_modelcontract", pkValue, docName, isDeleteTempFile.booleanValue(), false);
                    Map<String, Object> fileInfo = new HashMap<>();
                    fileInfo.put("name", docName);
                    fileInfo.put("url", middleUrl);
                    fileInfo.put("uid", uid);
                    try {
                        String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(middleUrl);
                        fileInfo.put("size", Integer.valueOf(AttachmentServiceHelper.getFileSizeByPath(realPath)));
                    } catch (Exception e1) {
                        fileInfo.put("size", Integer.valueOf(2048));
                    }
                    AttachmentServiceHelper.upload("mscon_modelcontract", pkValue, MODEL_ATTACHMENT,
                            Collections.singletonList(fileInfo));
                    log.info("范本upload信息：" + SerializationUtils.toJsonString(fileInfo));
                }
            } catch (Exception e) {
                // The backup runs only for a bill already in the database; for any other bill the
                // failure is just logged and shown.
                if (QueryServiceHelper.exists("mscon_modelcontract", pkValue)) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkValue, "mscon_modelcontract");
                    if (bill != null) {
                        TempFileStorageHelper.backUpAttachment(tempUrl, docName, bill, MODEL_ATTACHMENT, this.getView());
                    }
                }
                log.error("文件保存失败。", e);
                this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。", "ModelContractOfficePlugin_11",
                        "conc-cons", new Object[0]));
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。",
                    "ModelContractOfficePlugin_11", "conc-cons", new Object[0]));
        }
    }

    /**
     * Opens mscon_selectmodelfile as a modal form. The bill gets a global id first if it has none,
     * so the picker receives a real key. Its close returns to closedCallBack under UPLOAD_MODEL.
     */
    private void showUploadModelPage() {
        IDataModel model = this.getModel();
        // 打开范本文件选择页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SELECT_MODEL_FILE);
        showParameter.setCustomParam(CON_PAGE_ID, getView().getPageId());
        showParameter.setCustomParam(CON_APP_ID, getView().getFormShowParameter().getAppId());
        showParameter.setCustomParam(CON_FORM_ID, model.getDataEntityType().getName());
        Long id = (Long) model.getDataEntity().getPkValue();
        if (id == null || id.longValue() == 0) {
            id = DBServiceHelper.genGlobalLongId();
            model.setValue("id", id);
        }
        showParameter.setCustomParam(CON_PK_ID, id);
        showParameter.setCustomParam(CON_ATTACHMENT_FIELD, MODEL_ATTACHMENT);
        showParameter.setCloseCallBack(new CloseCallBack(this, UPLOAD_MODEL));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);

    }

    /**
     * Takes the first returned entry as the new template; null or empty return data does nothing.
     */
    private void uploadModelCloseCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        List<Map<String, Object>> attInfo = (List<Map<String, Object>>) returnData;
        if (attInfo.isEmpty()) {
            return;
        }
        Map<String, Object> attMap = attInfo.get(0);
        String uid = (String) attMap.get("uid");
        // 清空附件
        String url = "";
        AttachmentPanel attachmentPanel = this.getControl(MODEL_ATTACHMENT);
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        // With an empty panel, the returned url is used. Otherwise the panel entry with the same
        // uid supplies the url and every other entry is removed. Example: a panel holding old and
        // new entries, with the new uid returned, loses the old entry, and the term data is then
        // cleared.
        if (attachmentData == null || attachmentData.isEmpty()) {
            url = (String) attMap.get("url");
        } else {
            boolean cleanData = false;
            for (Map<String, Object> att : attachmentData) {
                if (uid.equals(att.get("uid"))) {
                    url = (String) att.get("url");
                } else {
                    cleanData = true;
                    attachmentPanel.remove(att);
                }
            }
            if (cleanData) {
                // 清除已设置的条款
                changeAttachment();
            }
        }
        // After opening, the panel is refreshed and restricteditstatus is reset to "B", and saveop
        // stores that flag.
        open(url, uid);
        IFormView view = this.getView();
        view.updateView(MODEL_ATTACHMENT);
        // 将限制编辑状态置为关闭 同时保存此标志
        this.getModel().setValue("restricteditstatus", "B");
        view.invokeOperation("saveop");
    }

    /**
     * 范本变更，清空原数据
     */
    private void changeAttachment() {
        // Clears the term and term-card entries, term records, both tree views and the selected
        // variable, table and term entries.
        this.getModel().deleteEntryData("redtermentity");
        this.getModel().deleteEntryData("redtermcardentity");
        this.getModel().deleteEntryData("termrecord");
        TreeView selectedDataTree = this.getControl("treeviewap1");
        selectedDataTree.deleteAllNodes();
        TreeView selectedTermTree = this.getControl("treeviewap3");
        selectedTermTree.deleteAllNodes();
        this.getModel().deleteEntryData("selectedtextcardentry");// 已选变量
        this.getModel().deleteEntryData("selectedtablecardentry");// 已选表格
        this.getModel().deleteEntryData("selectedtermcardentry");// 已选范本条款
    }

    /**
     * Removes every panel entry, or shows a tip when the panel is empty; the document shown in the
     * control is not closed here.
     */
    private void removeModel() {
        AttachmentPanel modelAttachment = this.getControl(MODEL_ATTACHMENT);
        List<Map<String, Object>> attachmentData = modelAttachment.getAttachmentData();
        if (attachmentData == null || attachmentData.isEmpty()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未上传范本文件，无法删除。",
                            "ModelContractOfficePlugin_15", "conc-cons", new Object[]{}));
        } else {
            attachmentData.forEach(modelAttachment::remove);
        }
    }

    /**
     * A bill in add-new state must be saved first. In edit state, the document is saved
     * asynchronously and the download waits for afterUpload through IS_TRIGGER_BY_DOWNLOAD. Any
     * other state downloads the stored file directly.
     */
    private void downloadModel() {
        IFormView view = this.getView();
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus billStatus = showParameter.getBillStatus();
        OperationStatus status = showParameter.getStatus();
        if (BillOperationStatus.ADDNEW.equals(billStatus) && OperationStatus.ADDNEW.equals(status)) {
            view.showTipNotification(ResManager.loadKDString("请先保存合同范本。",
                    "ModelContractOfficePlugin_16", "conc-cons", new Object[]{}));
            return;
        }
        if (BillOperationStatus.EDIT.equals(billStatus) && OperationStatus.EDIT.equals(status)) {
            // 异步保存
            this.getPageCache().put(IS_TRIGGER_BY_DOWNLOAD, "true");
            // The file name comes from the "name" value plus ".docx", without the character
            // stripping done by getFileName().
            docSave(getModel().getValue("name") + ".docx", WEBOFFICE);
            return;
        }
        this.downloadOne();
    }

    /**
     * Custom parameter keys sent to the picker form, carrying this page id, app id, form name,
     * bill key and attachment field name.
     */
    private static final String CON_PAGE_ID = "conPageId";
    private static final String CON_APP_ID = "conAppId";
    private static final String CON_FORM_ID = "conFormId";
    private static final String CON_PK_ID = "conPkId";
    private static final String CON_ATTACHMENT_FIELD = "conAttachmentField";
    /**
     * Form id of the template picker opened by showUploadModelPage.
     */
    private static final String SELECT_MODEL_FILE = "mscon_selectmodelfile";
}
