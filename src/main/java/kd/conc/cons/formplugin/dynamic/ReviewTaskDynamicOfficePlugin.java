/*
 * Drives a review-task form that embeds an online document editor, keeps the edited contract file
 * in the bill's main-contract attachment row, and runs AI risk inspection on its text. Form
 * operations that must persist the document are cancelled first, the editor is asked to save, and
 * its upload or save callback re-invokes the same operation, with the page-cache keys upload_key
 * and upload_<key>_option_variables carrying state between rounds. Inspection creates a task from
 * the document text, then progress-bar polling feeds results to a custom panel and turns located
 * risk text into bookmarks. Model-contract comparison polling sets the modify level and similarity
 * fields.
 */
package kd.conc.cons.formplugin.dynamic;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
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
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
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
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.conc.conbs.business.helper.AIServiceHelper;
import kd.conc.conbs.business.helper.InspectFormHelper;
import kd.conc.conbs.business.helper.InspectSchemaHelper;
import kd.conc.conbs.business.helper.InspectServiceHelper;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.ModelContractHelper;
import kd.conc.conbs.business.helper.POIServiceHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.helper.PrivacyStripHelper;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.business.helper.TempFileStorageHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.common.enums.ReviewTaskStatus;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.vo.Group;
import kd.conc.conbs.common.pojo.inspect.vo.InspectItemVo;
import kd.conc.conbs.common.pojo.inspect.vo.TaskResult;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * Handles the form, upload, editor-data and progress events of one page; apart from static
 * constants it holds no fields, so all cross-event state lives in the page cache and the model,
 * and each handler reloads what it needs from them.
 */
public class ReviewTaskDynamicOfficePlugin extends AbstractBasePlugIn implements UploadListener, WebOfficeDataListener, ProgresssListener {

    private static final Log log = LogFactory.getLog(ReviewTaskDynamicOfficePlugin.class);
    //控件key
    private static final String WEBOFFICE = "webofficeap";
    //延迟加载 weboffice 的回调id
    private static final String LOAD_WEB_OFFICE = "loadweboffice";
    // 是否由重新编辑回调触发
    private static final String IS_TRIGGER_BY_REVISE = "triggerByRevise";
    // 是否由定稿回调触发
    private static final String IS_TRIGGER_BY_FINALIZE = "triggerByFinalize";

    /**
     * Close-callback id of the privacy agreement form; closedCallBack matches it to re-run risk
     * review after the user agrees.
     */
    private static final String PRIVACY_AGREEMENT_SIGN = "privacy_agreement_sign";

    /**
     * Key of the tab holding the risk inspection panel; it is hidden when no inspection metadata
     * is found and shown once an inspection task has been created.
     */
    private static final String TAB_RISK_PANEL = "tabpageap";

    /**
     * Used both as the risk review operation key and as its confirm callback id, so
     * confirmCallBack can tell this answer apart from the close prompt.
     */
    private static final String KEY_RISK_REVIEW = "riskreview";

    /**
     * Option variable marking a risk review as already confirmed; confirmCallBack and the
     * afterUpload_ re-invoke set it to "true", and beforeDoOperation only checks that the variable
     * is present.
     */
    private static final String IGNORE_CONFIRM = "ignore_confirm";

    /**
     * Substrings stripped from the contract name when it becomes the document file name; each
     * entry is removed wherever it occurs, so "A/B (v2)" becomes "AB v2" before ".docx" is added.
     */
    private static final String[] FILE_NAME_EXCLUDE = {"`", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "=", "_", "+", "~",
            "·", "！", "￥", "……", "（", "）", "——", "", "?", ",", ".", "<", ">", ":", ";", "[", "]", "{", "}", "/", "\\", "|",
            "？", "，", "。", "《", "》", "：", "；", "【", "】", "、"};

    /**
     * Reads the displaymode parameter; when it is unset or "A" the form opens modally, and any
     * other value keeps the show type the caller chose.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String displayMode = (String) ParamSettingsInfoHelper.getDefineParameter("displaymode");
        if (displayMode == null || "A".equals(displayMode)) {
            // 模态打开
            e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        }
    }

    /**
     * Registers this plugin on the toolbar, on the editor for upload and data callbacks, and on
     * all three progress bars; onProgress tells the bars apart by key, so a bar registered here
     * also needs a branch there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        WebOffice webOffice = this.getControl(WEBOFFICE);
        // 添加上传监听器，用来监听文件修改事件
        webOffice.addUploadListener(this);
        // 添加weboffice动作触发监听器，用来添加一些业务开发回调
        webOffice.addDataListener(this);
        // 抽取内嵌文档的进度条
        ProgressBar embeddingProgressBar = this.getControl("embeddingprogressbar");
        embeddingProgressBar.addProgressListener(this);
        // 范本对比的进度条
        ProgressBar progressbarap = this.getControl("progressbarap");
        progressbarap.addProgressListener(this);
        // 审查的进度条
        ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
        inspectprogressbarap.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Disables the editor's no-change tip; the save handshake handles a "nochange" result
        // itself in onGetCustomParam.
        WebOfficeServiceFactory.getWebOfficervice().setShowNoChangeTip(this.getControl(WEBOFFICE), false);
        List<Map<String, Object>> modelAttachments = getAttachments();
        // Only the first collected attachment is opened; when the bill has none yet, the open is
        // retried once through the delayed client callback handled in clientCallBack.
        if (modelAttachments.size() > 0) {
            // 如果存在附件，直接加载附件
            open(modelAttachments);
        } else {
            // 如果附件不存在，则延迟后再通过 clientCallback 事件加载
            // 参数说明：第一个参数是 callBackId ,第二个是延迟时间（毫秒）
            this.getView().addClientCallBack(LOAD_WEB_OFFICE, 1000);
        }

        // The license result is a map; only a Boolean TRUE under "status" counts as licensed, so a
        // missing or non-Boolean value hides both AI tabs.
        Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
        if (Boolean.TRUE.equals(checkResult.get("status"))) {
            // 打开AI对话面板
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("gai_gpt_conversation");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("tabpageap1");
            parameter.setParentPageId(this.getView().getPageId());
            // The conversation form gets the caller's app id, or "conbs" when none was passed.
            String appId = this.getView().getFormShowParameter().getAppId();
            if(StringUtils.isNotEmpty(appId)){
                parameter.setCustomParam("appId", appId);
            }else{
                parameter.setCustomParam("appId", "conbs");
            }
            this.getView().showForm(parameter);
            // 打开后开始初始化智能审查
            Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
            // Without a reviewtaskid parameter neither branch below runs, so the risk tab keeps
            // its designed visibility.
            if (pkId != null) {
                DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle("mscon_reviewtask", new QFilter[]{new QFilter("id", "=", pkId)});
                if (reviewTask != null) {
                    TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(reviewTask);
                    if (inspectMetaInfo != null) {
                        WebOffice webofficeap = this.getControl("webofficeap");
                        // Asks the editor for an "initFinished" custom event, handled in
                        // onGetCustomParam, which marks the document ready for bookmark insertion.
                        WebOfficeServiceFactory.getWebOfficervice().addInitEventListener(webofficeap, 1000, "initFinished");
                        CustomControl customcontrolap = this.getControl("customcontrolap");
                        String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
                        log.info("审查元数据：" + inspectMeta);
                        customcontrolap.setData(inspectMeta);
                        // The cached taskId is what onProgress polls for inspection results;
                        // starting the bar begins that polling.
                        this.getView().getPageCache().put("taskId", inspectMetaInfo.getTaskId());
                        ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
                        inspectprogressbarap.start();
                    } else {
                        //  隐藏智能审查面板
                        this.getView().setVisible(false, TAB_RISK_PANEL);
                    }
                } else {
                    //  隐藏智能审查面板
                    this.getView().setVisible(false, TAB_RISK_PANEL);
                }
            }
        } else {
            this.getView().setVisible(false, "tabpageap1", TAB_RISK_PANEL);
        }
    }

    /**
     * Second and last attempt to open the main file after the delayed callback; if the bill still
     * has no main attachment nothing is opened and no message is shown.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if (LOAD_WEB_OFFICE.equals(name)) {
            // 延迟回调后再调用打开文件接口
            List<Map<String, Object>> modelAttachments = getAttachments();
            if (modelAttachments.size() > 0) {
                open(modelAttachments);
            }
        }
    }

    /**
     * Returns the page-cached "fileName" unchanged when present. Otherwise it builds a name from
     * the contract name with every FILE_NAME_EXCLUDE substring removed, falls back to the bill
     * number and then to the current epoch milliseconds, and appends ".docx"; for example a
     * contract named "Lease/2024" yields "Lease2024.docx", and a name made only of excluded
     * characters with bill number "RT-01" yields "RT-01.docx", since the bill number is not
     * stripped.
     */
    private static String getFileName(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        IPageCache pageCache = view.getPageCache();
        String fileName = pageCache.get("fileName");
        if (StringUtils.isEmpty(fileName)) {
            // 将合同名称作为文件名
            fileName = bill.getString("conname");
            if (StringUtils.isNotEmpty(fileName)) {
                for (String excluded : FILE_NAME_EXCLUDE) {
                    if (fileName.contains(excluded)) {
                        // 去除合同名称中的无效字符
                        fileName = fileName.replace(excluded, "");
                    }
                }
            }
            if (StringUtils.isEmpty(fileName)) {
                fileName = bill.getString("billno");
                if (StringUtils.isEmpty(fileName)) {
                    fileName = String.valueOf(System.currentTimeMillis());
                }
            }
            fileName = fileName + ".docx";
        }
        return fileName;
    }

    /**
     * Returns uploader and upload time of the first row flagged as main contract, or null when no
     * row is flagged; createNewFile copies them onto a new attachment so its creator and time
     * match the row.
     */
    private Map<String, Object> getCopyVal() {
        DynamicObjectCollection attentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("attentry");
        for (DynamicObject entry : attentry) {
            boolean isMain = entry.getBoolean("ismaincon");
            if (isMain) {
                Map<String, Object> map = new HashMap<>(2);
                map.put("uploader", entry.get("uploader"));
                map.put("uploadtime", entry.get("uploadtime"));
                return map;
            }
        }
        return null;
    }

    /**
     * web office 上传监听器，保存文件后创建或更新主合同附件
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // Only uploads whose callback key is the editor control are handled, and only for a bill
        // already stored under mscon_reviewtask; otherwise nothing is saved and the finalize flag
        // is not acted on.
        String callbackKey = evt.getCallbackKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        if (WEBOFFICE.equals(callbackKey)) {
            log.info("文件保存:" + SerializationUtils.toJsonString(evt.getUrls()));
            Object pkValue = bill.getLong("id");
            if (QueryServiceHelper.exists("mscon_reviewtask", pkValue)) {
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(pkValue, "mscon_reviewtask");
                if (contract != null) {
                    Object[] urls = evt.getUrls();
                    if (urls.length > 0) {
                        // Only the first uploaded file is used; its "url" is a temp-cache key, and
                        // an empty "name" makes the later save fall back to getFileName.
                        Map<String, Object> file = (Map) urls[0];
                        String tempUrl = (String) file.get("url");
                        String fileName = (String) file.get("name");
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        try {
                            // A temp URL not found in the cache is reported as a failed save
                            // without touching the attachment row.
                            if (cache.exists(tempUrl)) {
                                Map<String, Object> mainFileInfo = getMainFileInfo(bill);
                                DynamicObject attachment = (DynamicObject) mainFileInfo.get("attachment");
                                String uploadKey = this.getView().getPageCache().get("upload_key");
                                // An existing main attachment is overwritten in place, keeping its
                                // record and URL; only a successful replace with a pending
                                // upload_key resumes the operation, e.g. "upload_submit" fires
                                // "afterUpload_submit".
                                if (attachment != null) {
                                    boolean replaced = updateAttachment(tempUrl, attachment);
                                    if (replaced && StringUtils.isNotEmpty(uploadKey)) {
                                        String operate = uploadKey.substring(uploadKey.indexOf("_") + 1);
                                        WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.getControl("webofficeap"), "afterUpload_" + operate);
                                    }
                                } else {
                                    // With no attachment the file goes into the main row when one
                                    // exists (index from seq), otherwise into a newly created
                                    // entry row; the bill is then saved with saveop so the new
                                    // link is stored before the pending operation resumes.
                                    Integer rowIndex = (Integer) mainFileInfo.get("index");
                                    if (rowIndex == null || rowIndex < 0) {
                                        rowIndex = model.createNewEntryRow("attentry");
                                    }
                                    // 创建新附件
                                    DynamicObject newFile = createNewFile(contract, tempUrl, fileName);
                                    if (newFile != null) {
                                        setAttachment(rowIndex, newFile);
                                        this.getView().updateView("attentry");
                                        this.getView().invokeOperation("saveop");
                                        if (StringUtils.isNotEmpty(uploadKey)) {
                                            String operate = uploadKey.substring(uploadKey.indexOf("_") + 1);
                                            WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.getControl("webofficeap"), "afterUpload_" + operate);
                                        }
                                    } else {
                                        // A null attachment means the temp file could not be
                                        // stored; createNewFile backs up the temp content when
                                        // storing throws, and upload_key is left as it was.
                                        this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。", "ReviewTaskDynamicOfficePlugin_0", "conc-cons",new Object[0]));
                                    }
                                }
                            } else {
                                log.error("文件保存失败。");
                                this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。","ReviewTaskDynamicOfficePlugin_0", "conc-cons",new Object[0]));
                            }
                        } catch (Exception e) {
                            log.error("文件保存失败。", e);
                            this.getView().showErrorNotification(ResManager.loadKDString("文件保存失败。","ReviewTaskDynamicOfficePlugin_0", "conc-cons",new Object[0]));
                        }

                        // The finalize flag set by onGetBookmarkCheckResult is consumed here
                        // whether or not the save above succeeded, and the bizfinalize operation
                        // runs next.
                        String isFinalize = getPageCache().get(IS_TRIGGER_BY_FINALIZE);
                        if ("true".equals(isFinalize)) {
                            // 保存成功后，触发原生定稿事件
                            getPageCache().remove(IS_TRIGGER_BY_FINALIZE);
                            this.getView().invokeOperation("bizfinalize");
                        }

                    }
                }
            }
        }

    }

    /**
     * Gates risk review and every document-saving operation behind an editor save. Risk review
     * first needs the license, a matching inspection schema and, where hasLLMItem holds, the
     * user's privacy consent, then a confirmation. Saving operations are cancelled once, the
     * editor saves with callback "beforeUpload_<key>", and onGetCustomParam or afterUpload
     * re-invokes the operation after setting upload_key to the bare key; the second pass sees the
     * match, clears the keys and lets the operation run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();

        if (KEY_RISK_REVIEW.equals(key)) {
            // 校验智能审查授权
            Map<String, Object> checkResult = LicenseHelper.checkICAGLicense();
            if (Boolean.TRUE.equals(checkResult.get("status"))) {
                // 校验智能审查方案
                Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
                if (pkId != null) {
                    DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle(pkId, "mscon_reviewtask");
                    if (reviewTask != null) {
                        // The schema is matched by entity name and primary key; no match cancels
                        // the review with a tip and skips every later check.
                        Object schemaId = InspectSchemaHelper.match(reviewTask.getDataEntityType().getName(), reviewTask.getPkValue());
                        if (schemaId == null) {
                            args.setCancel(true);
                            this.getView().showTipNotification(ResManager.loadKDString("未匹配到智能审查方案。","ReviewTaskDynamicOfficePlugin_1", "conc-cons",new Object[0]));
                            return;
                        }
                        // 校验用户是否同意隐私协议
                        if (InspectSchemaHelper.hasLLMItem(schemaId)) {
                            // The consent check is a cross-app service call; on refusal the
                            // agreement form opens modally and closedCallBack re-runs the review
                            // once it returns "userAgree".
                            Boolean isUserAgree = DispatchServiceHelper.invokeBizService("ai", "gai",
                                    "GaiPrivacyService", "isUserAgree", new Object[0]);
                            if (!isUserAgree) {
                                args.setCancel(true);
                                getView().getPageCache().put("showAgreement", "true");
                                //打开隐私协议签署界面
                                FormShowParameter fsp = new FormShowParameter();
                                fsp.setFormId("gai_privacy_agreement");
                                fsp.getOpenStyle().setShowType(ShowType.Modal);
                                CloseCallBack closeCallBack = new CloseCallBack(this, PRIVACY_AGREEMENT_SIGN);
                                fsp.setCloseCallBack(closeCallBack);
                                fsp.setCustomParam("agreementType", "userAgreement");
                                this.getView().showForm(fsp);
                                return;
                            }
                        }
                    }

                    // Without IGNORE_CONFIRM the review is cancelled and a confirm box asks first;
                    // confirmCallBack re-invokes it with the variable set, which leads to the
                    // editor-save round below.
                    RefObject<String> afterConfirm = new RefObject<>();
                    if (!operate.getOption().tryGetVariableValue(IGNORE_CONFIRM, afterConfirm)) {
                        // 弹窗确认是否开启审查
                        args.setCancel(true);
                        ConfirmCallBackListener backListener = new ConfirmCallBackListener(KEY_RISK_REVIEW, this);
                        String msg = ResManager.loadKDString("智能审查包含多个审查项，耗时较长，确定开始审查？","ReviewTaskDynamicOfficePlugin_2", "conc-cons", new Object[0]);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, backListener);
                    } else {
                        // 确认后先进行文档保存，再执行 AfterDoOperation 事件后续逻辑
                        String uploadKey = this.getView().getPageCache().get("upload_key");
                        // First confirmed pass: upload_key is absent or still "upload_riskreview",
                        // so the document is saved and the review is cancelled; the re-invoke from
                        // the afterUpload_riskreview callback finds upload_key equal to
                        // "riskreview" and goes on to afterDoOperation. Unlike the save-type keys,
                        // its option variables are not cached, so the re-invoke carries only
                        // ignore_confirm.
                        if (!key.equalsIgnoreCase(uploadKey)) {
                            this.getView().getPageCache().put("upload_key", "upload_" + key);
                            args.setCancel(true);
                            WebOfficeServiceFactory.getWebOfficervice().save(this.getControl("webofficeap"), "beforeUpload_" + key);
                        } else {
                            this.getView().getPageCache().remove("upload_key");
                        }
                    }
                }
            } else {
                // 没有智能审查授权
                args.setCancel(true);
                // Without a license the form described by "fsp" is shown when given, otherwise the
                // license message appears as a tip.
                args.setCancelMessage((String) checkResult.get("msg"));
                String fsp = (String) checkResult.get("fsp");
                if (StringUtils.isNotEmpty(fsp)) {
                    FormShowParameter showParameter = FormShowParameter.fromJsonString(fsp);
                    this.getView().showForm(showParameter);
                } else {
                    String msg = (String) checkResult.get("msg");
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                    }
                }
            }
        }

        // 触发保存操作前，先保存文件，再执行后续操作
        if ("save".equals(key) || "submit".equals(key) || "pass".equals(key) || "reject".equals(key) ||
                "updatesrcfile".equals(key) || "reviewfinish".equals(key) || "reviewcancel".equals(key) ||  isSaveBeforeTurnPage(key)) {
            // isSkipSaveFile lets the operation run without an editor save, and an operation
            // already cancelled above or by another handler is left cancelled without starting
            // one.
            if (isSkipSaveFile(args)) {
                return;
            }
            if (args.isCancel()) {
                return;
            }
            String uploadKey = this.getView().getPageCache().get("upload_key");
            // First pass: cancel, remember the operation and its option variables as JSON, and ask
            // the editor to save; the afterUpload_<key> handler restores those variables onto the
            // re-invoked operation. For example "submit" stores "upload_submit" and
            // "upload_submit_option_variables".
            if (!key.equalsIgnoreCase(uploadKey)) {
                args.setCancel(true);
                this.getView().getPageCache().put("upload_key", "upload_" + key);
                OperateOption option = operate.getOption();
                this.getView().getPageCache().put("upload_" + key + "_option_variables", SerializationUtils.toJsonString(option.getVariables()));
                WebOfficeServiceFactory.getWebOfficervice().save(this.getControl("webofficeap"), "beforeUpload_" + key);
            } else {
                // Second pass: the afterUpload_ handler set upload_key to the bare key, so both
                // entries are cleared and the operation proceeds, leaving the next run to start a
                // fresh save round.
                this.getView().getPageCache().remove("upload_key");
                this.getView().getPageCache().remove("upload_" + key + "_option_variables");
            }
        }
    }

    /**
     * After a save it closes the form when the close flag is set. After risk review it starts the
     * modify-level task in the background and asks the editor for content and ranges under
     * callback "getParagraphs", returning before anything else. For every other operation it
     * re-applies the editor's read-only rule, switches to tracked editing after a successful
     * bizrevise, and reloads inspection results after refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey)) {
            // 保存校验通过后，后续需要关闭表单
            if (operationResult.getValidateResult().isSuccess()) {
                // The close flag is set by beforeClosed or the close confirm; when present, a
                // validated save is followed by the close operation.
                String isClose = this.getView().getPageCache().get("close");
                if ("true".equals(isClose)) {
                    this.getView().invokeOperation("close");
                }
            } else {
                // 如果保存校验不通过，需移除，防止校验不通过时，也一直关闭表单
                this.getView().getPageCache().remove("close");
            }
        }

        if (KEY_RISK_REVIEW.equals(operateKey)) {
            // 获取文档内容后发起智能审查
            Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
            if (null != pkId) {
                DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle(pkId, "mscon_reviewtask");
                if (reviewTask != null) {
                    // The modify-level work runs on a pool thread and writes its state into
                    // page-cache big objects, while inspection waits for the "getParagraphs"
                    // callback in onGetCustomParam.
                    asyncInvokeModifyLevelTask(reviewTask);
                    WpsInfoParams wpsInfoParams = new WpsInfoParams();
                    wpsInfoParams.setRange(true);
                    wpsInfoParams.setContent(true);
                    WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(this.getControl(WEBOFFICE), wpsInfoParams, "getParagraphs");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。","ReviewTaskDynamicOfficePlugin_3", "conc-cons",new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。","ReviewTaskDynamicOfficePlugin_3", "conc-cons",new Object[0]));
            }
            return;
        }

        // Runs after every operation other than risk review, so each completed operation
        // re-applies the read-only rule in freshDocumentReadOnlyStatus.
        freshDocumentReadOnlyStatus();
        // 点击重新编辑按钮，自动开启修订模式
        if ("bizrevise".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {

            WebOffice webOffice = this.getControl(WEBOFFICE);
            if (webOffice != null) {
                String userName = RequestContext.get().getUserName();
                // 重新编辑需取消只读
                WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, false);
                // Revision tracking is on for the current edit, and the revise bookmark check then
                // drives onGetBookmarkCheckResult, which switches to no-trace, runs the finalize
                // check and sets the document read-only again.
                webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_CURRENT_EDIT);
                // 检查书签，触发书签检查回调
                webOffice.checkBookmark(IS_TRIGGER_BY_REVISE);
            }
        }
        // Refresh drops the already displayed item ids and pending results so polling resends
        // every item to the panel, then restarts polling with the task id from the stored
        // metadata.
        if ("refresh".equals(operateKey)) {
            Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
            if (pkId != null) {
                DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle(pkId, "mscon_reviewtask");
                if (reviewTask != null) {
                    TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(reviewTask);
                    if (inspectMetaInfo != null) {
                        this.getView().getPageCache().remove("displayItems");
                        this.getView().getPageCache().remove("inspectResult");
                        CustomControl customcontrolap = this.getControl("customcontrolap");
                        String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
                        log.info("审查元数据：" + inspectMeta);
                        customcontrolap.setData(inspectMeta);
                        this.getView().getPageCache().put("taskId", inspectMetaInfo.getTaskId());
                        ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
                        inspectprogressbarap.start();
                    }
                }

            }
        }
    }

    /**
     * 消息确认框回调，需要注册监听
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Answering Yes to the "close" prompt sets the close flag before closing, so beforeClosed
        // sees it, clears it without a save round and lets the form close.
        if ("close".equals(callBackId)) {
            int value = evt.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {// 点击是
                // 设置关闭标识后关闭
                this.getView().getPageCache().put("close", "true");
                this.getView().close();
            }
        }
        // 开启审查回调
        if (evt.getCallBackId().equals(KEY_RISK_REVIEW) && evt.getResult() == MessageBoxResult.Yes) {
            // A Yes to the review confirm re-invokes risk review with IGNORE_CONFIRM, so
            // beforeDoOperation goes straight to the document save step.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(IGNORE_CONFIRM, "true");
            this.getView().invokeOperation(KEY_RISK_REVIEW, operateOption);
        }
    }

    /**
     * 弹窗返回结果回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the privacy-agreement close is handled; any return other than "userAgree" leaves
        // the review not started, and the re-invoke carries no options, so it passes through the
        // confirm prompt again.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // 隐私协议返回
        if (PRIVACY_AGREEMENT_SIGN.equals(actionId)) {
            String evtReturnData = (String) evt.getReturnData();
            if ("userAgree".equals(evtReturnData)) {
                getView().invokeOperation("riskreview");
            }
        }
    }

    /**
     * 是否跳过文档保存执行后续操作
     */
    private boolean isSkipSaveFile(BeforeDoOperationEventArgs args) {
        // A cancelled reviewfinish is skipped outright; any other key is skipped only when its
        // option variable skip_save_file is the string "true", and a missing variable counts as
        // not skipped.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        // 如果是定稿且 args.isCancel() 为true，直接跳过，不执行后续操作
        if ("reviewfinish".equals(key) && args.isCancel()) {
            return true;
        }
        return "true".equals(operate.getOption().getVariableValue("skip_save_file", null));
    }

    /**
     * Saves through the control's own save with the given file name and id; the id passed is
     * WEBOFFICE, the same key afterUpload requires of an upload's callback key.
     */
    private void docSave(String name, String id) {

        WebOffice webOffice = this.getControl(WEBOFFICE);
        webOffice.save(name, id);

    }

    /**
     * Opens a download URL in the editor only when its "path" parameter, URL-decoded and
     * normalised for the attach area, names a file that exists in the attachment file service.
     * Before opening it caches the page id, review task id and form id as JSON under
     * billInfoForEditAttachment, and afterwards asks the control to report its open status, which
     * onSendOpenStatus handles.
     */
    private void open(String url) {
        log.info("打开文件：{地址：" + url);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String relativePath = UrlUtil.getParam(url, "path");
        try {
            relativePath = FilePathUtil.dealPath(URLDecoder.decode(relativePath, "UTF-8"), "attach");
        } catch (UnsupportedEncodingException e) {
            log.error("文件地址解析异常", e);
            this.getView().showTipNotification(ResManager.loadKDString("文件异常，打开失败。","ReviewTaskDynamicOfficePlugin_4", "conc-cons",new Object[0]));
            return;
        }
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(relativePath) && fileService.exists(relativePath)) {
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("pageId", this.getView().getPageId());
            Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
            customParam.put("pkId", pkId);
            customParam.put("formId", "mscon_reviewtask");
            this.getView().getPageCache().put("billInfoForEditAttachment", SerializationUtils.toJsonString(customParam));
            WebOffice webOffice = this.getControl(WEBOFFICE);
            webOffice.open(url, RequestContext.get().getUserName());
            // 通知控件回传打开状态
            webOffice.sendOpenStatus();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("文件异常，打开失败。","ReviewTaskDynamicOfficePlugin_4", "conc-cons", new Object[0]));
        }
    }

    /**
     * Takes the first attachment of the list; a temp attachment, or a URL without download.do, is
     * URL-encoded and turned into a full attachment URL first, and an encoding failure only logs
     * and returns.
     */
    private void open(List<Map<String, Object>> modelAttachments) {
        if (modelAttachments != null) {
            Map<String, Object> attachment = modelAttachments.get(0);
            if (attachment != null) {
                String url = (String) attachment.get("url");
                // 临时附件或非 download.do 地址需转换为附件全地址
                if ((Boolean) attachment.getOrDefault("tempBotpAttachment", false) || !url.contains("download.do")) {
                    try {
                        url = UrlService.getAttachmentFullUrl(URLEncoder.encode(url,"utf-8"));
                    } catch (UnsupportedEncodingException ex) {
                        log.error("文件地址解析失败。", ex);
                        return;
                    }
                }
                open(url);
            }
        }

    }

    /**
     * Intercepts closing of an editable, temp-saved bill so the document is saved first: the close
     * is cancelled, the close flag is set and an editor save starts under "beforeUpload_close".
     * The later afterUpload_close callback invokes save, which passes through the save handshake
     * again under key "save", and afterDoOperation then closes the form because the flag is set.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 触发保存的标识 close 存在，就不用再触发保存
        String close = this.getView().getPageCache().get("close");
        Object billStatus = null;
        try {
            // Reading billstatus may throw; the exception is logged and billStatus stays null,
            // which means no save on close.
            billStatus = this.getModel().getValue("billstatus");
        } catch (Exception exception) {
            log.info(exception.getMessage());
        }
        // 数据状态是A 暂存 的需要保存下再关闭
        if ("A".equals(billStatus) && status.getValue() != OperationStatus.VIEW.getValue() && status.getValue() != OperationStatus.ADDNEW.getValue() && StringUtils.isEmpty(close)) {
            // Users who are neither initiator nor reviewer, or a reviewstatus other than "A",
            // close without saving; the page-cache flag reviewTaskDynamicDelete likewise skips the
            // save.
            if (!checkViewStatus() || checkEnableStatus()) {
                return;
            }
            // 单据删除关闭时，取消关闭前保存动作
            if ("true".equals(this.getView().getPageCache().get("reviewTaskDynamicDelete"))) {
                return;
            }
            e.setCancel(true);
            this.getView().getPageCache().put("upload_key", "upload_close");
            // 给传递状态参数 close，然后保存
            this.getView().getPageCache().put("close", "true");
            WebOfficeServiceFactory.getWebOfficervice().save(this.getControl("webofficeap"), "beforeUpload_close");
        } else {
            // 无需保存时清除关闭标识
            this.getView().getPageCache().remove("close");
        }
    }

    /**
     * 判断单据的查看状态
     */
    private boolean checkViewStatus() {
        // True when the current user is the task's initiator or may review it, as decided by
        // ReviewTaskHelper on the in-memory bill.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject reviewTask = this.getModel().getDataEntity(true);
        boolean isInitiator = ReviewTaskHelper.isInitiator(reviewTask, currUserId);
        boolean canReview = ReviewTaskHelper.canReview(reviewTask, currUserId);
        return isInitiator || canReview;
    }

    /**
     * 审查状态不是 A 时返回 true
     */
    private boolean checkEnableStatus() {

        // Returns true for any reviewstatus other than "A"; callers treat true as a reason to keep
        // the document read-only and to close without saving.
        Object reviewstatus = this.getModel().getValue("reviewstatus");
        return !reviewstatus.equals("A");
    }

    /**
     * 刷新文档的编辑状态，控制文档是否可写
     */
    private void freshDocumentReadOnlyStatus() {
        // The document is writable only when the user is initiator or reviewer, reviewstatus is
        // "A" and billstatus is "A"; any other combination, for example a reviewer on a bill whose
        // billstatus is not "A", makes it read-only.
        WebOffice webOffice = this.getControl("webofficeap");
        if (checkViewStatus() && !checkEnableStatus() && "A".equals(this.getModel().getValue("billstatus"))) {
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.FALSE);
        } else {
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.TRUE);
        }
    }

    /**
     * Collects url, name, uid and type of every attachment in every main-contract row, in row
     * order; rows with the main flag off and attachments without a base-data record are skipped,
     * and an empty list means nothing to open.
     */
    private List<Map<String, Object>> getAttachments() {
        List<Map<String, Object>> attachments = new ArrayList<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection attentry = dataEntity.getDynamicObjectCollection("attentry");
        for (DynamicObject entry : attentry) {
            boolean isMain = entry.getBoolean("ismaincon");
            if (isMain) {
                DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                if (attachmentList != null) {
                    for (DynamicObject attach : attachmentList) {
                        DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                        if (fbasedataid != null) {
                            Map<String, Object> attachInfo = new HashMap<>();
                            String url = fbasedataid.getString("url");
                            String name = fbasedataid.getString("name");
                            String uid = fbasedataid.getString("uid");
                            String type = fbasedataid.getString("type");
                            attachInfo.put("url", url);
                            attachInfo.put("name", name);
                            attachInfo.put("uid", uid);
                            attachInfo.put("type", type);
                            attachments.add(attachInfo);
                        }
                    }
                }
            }
        }

        return attachments;
    }

    /**
     * Looks only at the first main-contract row: "index" is its zero-based row from seq (seq 3
     * gives 2) and "attachment" is the base-data record of its first non-null attachment. Both
     * keys are absent when no row is flagged, and "attachment" is absent or null when the row has
     * no linked file; afterUpload uses this to choose between replacing and creating.
     */
    private Map<String, Object> getMainFileInfo(DynamicObject contract) {
        Map<String, Object> mainFileInfo = new HashMap<>();
        DynamicObjectCollection fileEntry = contract.getDynamicObjectCollection("attentry");
        // 只取第一个主合同分录
        for (DynamicObject entry : fileEntry) {
            boolean isMain = entry.getBoolean("ismaincon");
            if (!isMain) {
                continue;
            }

            mainFileInfo.put("index", entry.getInt("seq") - 1);
            DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
            if (attachmentList != null && attachmentList.size() > 0) {
                for (DynamicObject attach : attachmentList) {
                    if (attach != null) {
                        mainFileInfo.put("attachment", attach.getDynamicObject("fbasedataid"));
                        break;
                    }
                }
            }
            break;
        }

        return mainFileInfo;
    }

    /**
     * Moves the temp upload into the attachment file service, then builds and saves a
     * bd_attachment record for it. A failure to store the file backs up the temp content and
     * returns null; a failure to read the size keeps 2048. Creator and create time are copied from
     * the main row when one exists, overriding the current user set in buildAttachmentBaseData.
     */
    private DynamicObject createNewFile(DynamicObject contract, String tempUrl, String fileName) {
        DynamicObject attachment = null;
        String url = null;

        try {
            url = saveTempFile(tempUrl, fileName, contract);
        } catch (Exception e) {
            log.error("文件保存失败。", e);
            TempFileStorageHelper.backUpAttachment(tempUrl, fileName, contract, "attachment", this.getView());
        }

        if (StringUtils.isNotEmpty(url)) {
            String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
            int size = 2048;

            try {
                size = AttachmentServiceHelper.getFileSizeByPath(realPath);
            } catch (Exception e) {
                log.warn("获取文件大小失败", e);
            }

            attachment = buildAttachmentBaseData(url, fileName, size);
            Map<String, Object> copyVal = getCopyVal();
            if (copyVal != null) {
                attachment.set("creator", copyVal.get("uploader"));
                attachment.set("createtime", copyVal.get("uploadtime"));
            }

            SaveServiceHelper.save(new DynamicObject[]{attachment});
        }

        return attachment;
    }

    /**
     * Stores the temp file under form mscon_reviewtask, the bill's id and the form's service app
     * id, naming it from getFileName when no name came with the upload; the returned URL is what
     * the new attachment record points to.
     */
    private String saveTempFile(String tempUrl, String docName, DynamicObject bill) {
        if (StringUtils.isEmpty(docName)) {
            docName = getFileName(this.getView());
        }
        // 表单标识
        String formId = "mscon_reviewtask";
        // 获取主键
        Object pkValue = bill.getLong("id");
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, formId, pkValue, docName, true,true);
        return url;
    }

    /**
     * Builds an unsaved bd_attachment record with a generated id, uid and number. The type is the
     * text after the last dot of the file name, so "contract.docx" gives "docx" and a name with no
     * dot gives the whole name; creator is the current user when the id is non-zero.
     */
    private DynamicObject buildAttachmentBaseData(String url, String fileName, int size) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        long id = DB.genLongId("bd_attachment"); // 生成id
        attachment.set("id", id); // 设置id
        attachment.set("uid", AttachmentServiceHelper.generateUid());
        attachment.set("url", url); // 设置url
        if (StringUtils.isEmpty(fileName)) {
            fileName = getFileName(this.getView());
        }
        if (StringUtils.isNotEmpty(fileName)) {
            String type = fileName.substring(fileName.lastIndexOf('.') + 1); // 文件扩展名
            attachment.set("name", fileName); // 文件名称
            attachment.set("type", type); // 文件类型
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        if (currUserId != null && currUserId != 0) {// 当前用户id
            DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            attachment.set("creator", uploader); // 设置创建人
        }
        attachment.set("createtime", new Date()); // 创建时间
        attachment.set("tempfile", "1"); // 临时文件
        attachment.set("number", UUID.randomUUID().toString());// 将上传附件的编码号自动生成唯一值
        attachment.set("status", "B");
        attachment.set("size", size);// 设置文件大小
        return attachment;
    }

    /**
     * Overwrites the stored file behind the attachment's URL, keeping its name and record id.
     */
    private boolean updateAttachment(String tempUrl, DynamicObject attachment) {
        return this.replaceOldFile(tempUrl, attachment.getString("url"), attachment.getString("name"), attachment.getPkValue());
    }

    /**
     * Overwrites the stored file at path with the temporary upload, then updates the size on the
     * bd_attachment record. A failed size update is only logged. A failed upload backs up the temp
     * content, shows a tip and returns false. The temp cache entry is removed in every case.
     */
    private boolean replaceOldFile(String tempUrl, String path, String fileName, Object attPk) {
        if (StringUtils.isEmpty(fileName)) {
            fileName = getFileName(this.getView());
        }

        DynamicObject bill = this.getModel().getDataEntity(true);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        // The try-with-resources closes the temp stream; the FileItem targets the real path of the
        // current URL, with creation of a new file on an existing path turned off.
        try (InputStream inputStream = cache.getInputStream(tempUrl)) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            String realPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);
            FileItem fileItem = new FileItem(fileName, realPath, inputStream);
            fileItem.setCreateNewFileWhenExists(false);
            fileItem.setType(fileName.substring(fileName.lastIndexOf(".") + 1));
            String uploadUrl = service.upload(fileItem);
            String uploadRealPath = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(uploadUrl);
            log.info("新文件地址：" + uploadRealPath);

            try {
                // Size is read from the uploaded path and written to the attachment record loaded
                // with only its size field; an error here is logged and does not turn the replace
                // into a failure.
                long fileSize = service.getFileSize(uploadRealPath);
                DynamicObject attach = BusinessDataServiceHelper.loadSingle(attPk, "bd_attachment", "size");
                if (attach != null) {
                    attach.set("size", fileSize);
                    SaveServiceHelper.save(new DynamicObject[]{attach});
                }
            } catch (Exception e) {
                log.error("文件大小更新失败。", e);
            }
            return true;
        } catch (Exception e) {
            log.error(bill.getString("billno") + "：文件上传失败", e);
            Object pkValue = bill.getLong("id");
            DynamicObject contract;
            // On failure the temp content is backed up against the stored review task, when the
            // bill exists, before the user is told the save failed.
            if (pkValue != null && QueryServiceHelper.exists("mscon_reviewtask", pkValue)) {
                contract = BusinessDataServiceHelper.loadSingle(pkValue, "mscon_reviewtask");
                if (contract != null) {
                    TempFileStorageHelper.backUpAttachment(tempUrl, fileName, contract, "attachment", this.getView());
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("文件保存失败。","ReviewTaskDynamicOfficePlugin_0", "conc-cons",new Object[0]));
        } finally {
            // The temp entry is removed after both success and failure, so a second afterUpload
            // for the same temp URL finds no cache entry.
            cache.remove(tempUrl);
        }
        return false;

    }

    /**
     * Fills the given attachment-entry row: attachment type "A", upload time now, uploader the
     * current user when the id is non-zero, main flag on, and the attachment field linked by
     * primary key. Only the model changes; afterUpload refreshes the entry view and saves.
     */
    private void setAttachment(Integer mainRowIndex, DynamicObject attachment) {
        IDataModel model = this.getModel();
        model.setValue("attachmenttype", "A", mainRowIndex);
        model.setValue("uploadtime", new Date(), mainRowIndex);
        Long currUserId = RequestContext.get().getCurrUserId();// 当前用户id
        if (currUserId != 0) {
            DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            model.setValue("uploader", uploader, mainRowIndex);
        }
        model.setValue("ismaincon", true, mainRowIndex);
        if (attachment != null) {
            model.setValue("attachment", new Object[]{attachment.getPkValue()}, mainRowIndex);
        }
    }

    /**
     * Runs invokeModifyLevelTask on a pool thread keyed by this class name and carrying the
     * request context; the page cache is read when the task runs, and the task reports only
     * through it.
     */
    private void asyncInvokeModifyLevelTask(DynamicObject reviewTask) {
        ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName(), ()-> invokeModifyLevelTask(getPageCache(), reviewTask));
    }

    /**
     * Works out how far the contract departs from its model contract and publishes it in
     * page-cache big objects: riskreview_modify_level_status is "1" while running and "2" when
     * finished. No cvp_tda_plan record for the business object finishes with a message; no model
     * contract or contract URL finishes with level "1"; a changed red term gives level "4". A
     * created comparison task with a non-zero id is stored with the level and leaves the status at
     * "1".
     */
    private void invokeModifyLevelTask(IPageCache pageCache, DynamicObject reviewTask) {
        pageCache.removeBigObject("riskreview_modify_level_task");
        pageCache.removeBigObject("riskreview_modify_level_message");
        pageCache.putBigObject("riskreview_modify_level_status", "1");
        DynamicObject tdaSchema = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", "id,number",
                new QFilter[]{new QFilter("businessobject", "=", "mscon_reviewtask")});
        if (tdaSchema == null) {
            // 未配置预审任务的差异分析方案
            finishModifyLevelTask(pageCache, null, null, ResManager.loadKDString("审查完成，未配置预审任务的差异分析方案，无法审查范本是否修改。","ReviewTaskDynamicOfficePlugin_5", "conc-cons", new Object[0]));
            return;
        }
        String url = ReviewTaskHelper.getMainContractUrl(reviewTask);
        Long modelContractId = ReviewTaskHelper.getModelContractId(reviewTask);
        if (modelContractId == null || modelContractId == 0 || StringUtils.isEmpty(url)) {
            // 未设置范本合同，修改程度默认为1
            finishModifyLevelTask(pageCache, "1", null, null);
            return;
        }
        // A null result from the red-term check counts as unchanged, leaving the level empty.
        Boolean isRedModify = ReviewTaskHelper.isRedTermModify(url, modelContractId);
        String modifyLevel = "";
        if (isRedModify != null && isRedModify) {
            modifyLevel = "4";
        }
        String modelFileUrl = ModelContractHelper.getModelUrl(modelContractId);
        Long taskId = null;
        if (modelFileUrl != null) {
            // 创建范本与合同的差异分析任务
            taskId = AIServiceHelper.createTdaTask(modelFileUrl, url, tdaSchema.getString("number"), "mscon_reviewtask", reviewTask.getPkValue().toString());
        }
        // Example: a red-term change with no model file URL finishes with level "4" and similarity
        // "0"; a task id of 0 finishes with similarity "1".
        if (taskId == null) {
            // 未创建任务，仅记录红字条款修改结果
            finishModifyLevelTask(pageCache, modifyLevel, null, null);
        } else if (taskId == 0L) {
            // 任务ID为0时相似度按1处理
            finishModifyLevelTask(pageCache, modifyLevel, BigDecimal.ONE, null);
        } else {
            pageCache.putBigObject("riskreview_modify_level_task", String.valueOf(taskId));
            pageCache.putBigObject("riskreview_modify_level", modifyLevel);
        }
    }

    /**
     * A non-empty message is stored alone, without level or similarity; otherwise a null level
     * becomes an empty string and a null similarity zero, so finishing with level "1" stores "1"
     * and "0". The status "2" is written last in both cases.
     */
    private void finishModifyLevelTask(IPageCache pageCache, String modifyLevel, BigDecimal similarity, String message) {
        if (StringUtils.isEmpty(message)) {
            if (modifyLevel == null) {
                modifyLevel = "";
            }
            pageCache.putBigObject("riskreview_modify_level", modifyLevel);
            if (similarity == null) {
                similarity = BigDecimal.ZERO;
            }
            pageCache.putBigObject("riskreview_similarity", similarity.toString());
        } else {
            pageCache.putBigObject("riskreview_modify_level_message", message);
        }
        pageCache.putBigObject("riskreview_modify_level_status", "2");
    }


    /**
     * Page-turn operations save the document first only when the task is editable; otherwise they
     * move on without a save round.
     */
    private boolean isSaveBeforeTurnPage(String key){
        return canEdit() && ("firsttask".equals(key) || "previoustask".equals(key) || "nexttask".equals(key) || "lasttask".equals(key) );
    }
    /**
     * 判断单据是否可编辑
     */
    private boolean canEdit(){
        // Editable means reviewstatus equals the in-progress status value and the current user is
        // initiator or reviewer; any other status returns false without checking the user.
        if (ReviewTaskStatus.IN_PROGRESS.getValue().equals(this.getModel().getValue("reviewstatus"))) {
            DynamicObject reviewTask = this.getModel().getDataEntity(true);
            long currUserId = RequestContext.get().getCurrUserId();
            return  ReviewTaskHelper.isInitiator(reviewTask, currUserId) || ReviewTaskHelper.canReview(reviewTask, currUserId);
        }
        return false;
    }

    /**
     * WPS自定义操作回调：处理文档信息获取、书签插入、初始化完成及保存前后的回调
     */
    @Override
    public void onGetCustomParam(WebOfficeCustomEvent event) {
        // The event data carries the callback id under "id" and a JSON string under "data"; one
        // event can match several of the branches below, since each test is made separately.
        Map<String, Object> returnData = event.getData();
        String callBackId = (String) returnData.get("id");

        // Response to the risk review's document-info request: paragraphs, bookmarks and plain
        // content are cached for later bookmark placement, bookmarks falling back to those read
        // from the stored file when the editor returns none. The content, plus privacy info built
        // from the bookmarks, creates an inspection task; an "error" status shows its message, any
        // other starts inspection and reveals the risk panel.
        if ("getParagraphs".equals(callBackId)) {
            String dataJson = (String) returnData.get("data");
            Map<String, Object> response = SerializationUtils.fromJsonString(dataJson, Map.class);
            if (response != null) {
                String resStatus = (String) response.get("status");
                if ("success".equalsIgnoreCase(resStatus)) {
                    Map<String, Object> document = (Map) response.get("data");
                    List<Map<String, Object>> paragraphs = (List) document.get("paragraphs");
                    List<Map<String, String>> bookmarks = (List) document.get("bookmarks");
                    if (bookmarks == null || bookmarks.size() == 0) {
                        bookmarks = this.getBookMarks();
                    }
                    this.getView().getPageCache().put("paragraphs", SerializationUtils.toJsonString(paragraphs));
                    this.getView().getPageCache().put("bookmarks", SerializationUtils.toJsonString(bookmarks));
                    String content = (String) document.get("content");
                    this.getView().getPageCache().put("content", content);
                    Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
                    if (pkId != null) {
                        DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle(pkId, "mscon_reviewtask");
                        if (reviewTask != null) {
                            Result inspectTask = InspectServiceHelper.createInspectTask(content, reviewTask.getDataEntityType().getName(), reviewTask.getPkValue(), PrivacyStripHelper.getPrivacyInfo(reviewTask, bookmarks));
                            String status = (String) inspectTask.getStatus();
                            if ("error".equals(status)) {
                                String msg = inspectTask.getMsg();
                                this.getView().showTipNotification(msg);
                            } else if ("getParagraphs".equals(callBackId)) {
                                String inspectTaskId = (String) inspectTask.get("taskId");
                                this.startInspect(inspectTaskId);
                                // 显示智能审查面板
                                this.getView().setVisible(true, TAB_RISK_PANEL);
                            }
                        }
                    }
                } else {
                    String msg = (String) response.get("msg");
                    this.getView().showTipNotification(msg);
                }
            }
        }
        // Response to a document-info request made for pending results: the fresh paragraphs
        // replace the cached ones, then all bookmark names are requested under the same id so
        // onGetAllBookmarks finds the results cached under it.
        if (StringUtils.isNotEmpty(callBackId) && callBackId.startsWith("insertBookMarks")) {
            String dataJson = (String) returnData.get("data");
            Map<String, Object> response = SerializationUtils.fromJsonString(dataJson, Map.class);
            if (response != null) {
                String resStatus = (String) response.get("status");
                Map<String, Object> data = (Map) response.get("data");
                if ("success".equalsIgnoreCase(resStatus)) {
                    List<Map<String, Object>> paragraphs = (List) data.get("paragraphs");
                    this.getView().getPageCache().put("paragraphs", SerializationUtils.toJsonString(paragraphs));
                    // 获取到所有书签内容后在此处理
                    WebOffice weboffice = this.getControl(WEBOFFICE);
                    weboffice.getAllBookmarks(callBackId);
                }
            }
        }
        // Editor ready: documentInitFinished is recorded, and results that arrived earlier and
        // wait in inspectResult move to a new insertBookMarks id and are flushed through a
        // document-info request.
        if ("initFinished".equalsIgnoreCase(callBackId)) {
            //界面初始化完成时的回调
            String inspectResultCacheValue = this.getView().getPageCache().get("inspectResult");
            this.getView().getPageCache().put("documentInitFinished", "true");
            if (StringUtils.isNotEmpty(inspectResultCacheValue)) {
                String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                this.getView().getPageCache().put(cacheID, inspectResultCacheValue);
                String documentInitFinished = this.getView().getPageCache().get("documentInitFinished");
                if ("true".equalsIgnoreCase(documentInitFinished)) {
                    this.getView().getPageCache().remove("inspectResult");
                    WpsInfoParams wpsInfoParams = new WpsInfoParams();
                    wpsInfoParams.setRange(true);
                    WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(this.getControl(WEBOFFICE), wpsInfoParams, cacheID);
                }
            }
        }
        if (StringUtils.isNotEmpty(callBackId)) {
            // operate is the text after the first underscore, so "beforeUpload_submit" and
            // "afterUpload_submit" both give "submit".
            String operate = callBackId.substring(callBackId.indexOf("_") + 1);
            // Result of the editor's save: "nochange" or a data value of -1 means nothing was
            // uploaded, so afterUpload_<key> is fired here instead of from afterUpload; the listed
            // failures show a tip and clear upload_key and the cached option variables so the next
            // attempt starts over. Other results leave the resume to the upload callback.
            if (callBackId.startsWith("beforeUpload_")) {
                String dataJson = (String) returnData.get("data");
                if (StringUtils.isNotEmpty(dataJson)) {
                    Map<String, Object> response = SerializationUtils.fromJsonString(dataJson, Map.class);
                    Object data = response.get("data");
                    if (data instanceof Map) {
                        Map<String, Object> saveInfo = (Map) response.get("data");
                        Boolean error = (Boolean) saveInfo.get("error");
                        String result = (String) saveInfo.get("result");
                        // && binds before ||, so this branch runs when error is present and false,
                        // or whenever a result string is given; a true or missing error with no
                        // result falls to the message branch.
                        if (error != null && !error || StringUtils.isNotEmpty(result)) {
                            switch (result == null ? "" : result) {
                                case "nochange" -> // Weboffice文档内容没有修改
                                        WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.getControl("webofficeap"), "afterUpload_" + operate);
                                case "SpaceFull" -> {
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败，空间已满。","ReviewTaskDynamicOfficePlugin_7", "conc-cons",new Object[0]));
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                }
                                case "SaveEmptyFile" -> {
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败，暂不支持空文件场景。","ReviewTaskDynamicOfficePlugin_6", "conc-cons",new Object[0]));
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                }
                                case "QueneFull" -> {
                                    this.getView().showTipNotification(ResManager.loadKDString("服务端处理保存队列已满，正在排队，请勿频繁操作。","ReviewTaskDynamicOfficePlugin_8", "conc-cons",new Object[0]));
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                }
                                case "fail" -> {
                                    // 数据保存错误
                                    this.getView().showTipNotification(ResManager.loadKDString("文件保存失败。","ReviewTaskDynamicOfficePlugin_0", "conc-cons",new Object[0]));
                                    this.getView().getPageCache().remove("upload_key");
                                    this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                                }
                                default -> {
                                }
                            }
                        } else {
                            // The message falls back to reason with the errno appended, e.g.
                            // reason "timeout" and errno 5 give "timeout:5", and then to the
                            // default failure text.
                            String message = (String) saveInfo.get("message");
                            if(StringUtils.isEmpty(message)){
                                message = (String) saveInfo.get("reason");
                                if(StringUtils.isNotEmpty(message)){
                                    Integer errno = (Integer) saveInfo.get("errno");
                                    if(errno != null){
                                        message += ":" + errno.toString();
                                    }
                                }
                            }
                            if(StringUtils.isEmpty(message)){
                                message = ResManager.loadKDString("文件保存失败。","ReviewTaskDynamicOfficePlugin_0", "conc-cons",new Object[0]);
                            }
                            this.getView().showTipNotification(message);
                            this.getView().getPageCache().remove("upload_key");
                            this.getView().getPageCache().remove("upload_" + operate + "_option_variables");
                        }
                    } else if (data instanceof Integer) {
                        Integer result = (Integer) response.get("data");
                        if (result != null) {
                            switch (result) {
                                case -1 -> // Weboffice文档保存没有业务操作，仅保存
                                        WebOfficeServiceFactory.getWebOfficervice().triggerAfterSaveEvent(this.getControl("webofficeap"), "afterUpload_" + operate);
                                default -> {
                                }
                            }
                        }
                    }
                }
            }
            // Resume step of the save handshake: upload_key becomes the bare key so
            // beforeDoOperation lets the re-invoked operation through, and the option variables
            // cached on the first pass are restored. A close round invokes save without them; any
            // other key also gets ignore_confirm "true".
            if (callBackId.startsWith("afterUpload_")) {
                this.getView().getPageCache().put("upload_key", operate);
                OperateOption operateOption = OperateOption.create();
                String uploadOptionVariables = this.getView().getPageCache().get("upload_" + operate + "_option_variables");
                if (StringUtils.isNotEmpty(uploadOptionVariables)) {
                    Map<String, String> operateOptionVariables = SerializationUtils.fromJsonString(uploadOptionVariables, Map.class);
                    if (operateOptionVariables != null) {
                        for (Map.Entry<String, String> entry : operateOptionVariables.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            operateOption.setVariableValue(key, value);
                        }
                    }
                }

                if ("close".equals(operate)) {
                    this.getView().invokeOperation("save");
                } else {
                    operateOption.setVariableValue("ignore_confirm", "true");
                    this.getView().invokeOperation(operate, operateOption);
                }
            }
        }

    }

    /**
     * Switches to the risk tab, resets the panel with stored metadata, points polling at the new
     * task id, clears earlier risk bookmarks and resets modiflevel. When the source contract has a
     * model contract, a changed red term sets level "4"; otherwise a comparison task either sets
     * "2" at once (task id 0) or is polled by progressbarap. With no model contract the level is
     * "1". A service error shows its message and stops further steps, while inspection polling
     * keeps running.
     */
    private void startInspect(String inspectTaskId) {
        Tab tabap = this.getControl("tabap");
        tabap.activeTab(TAB_RISK_PANEL);
        Object pkId = this.getView().getFormShowParameter().getCustomParam("reviewtaskid");
        if (pkId != null) {
            DynamicObject reviewTask = BusinessDataServiceHelper.loadSingle(pkId, "mscon_reviewtask");
            if (reviewTask != null) {
                TaskResult inspectMetaInfo = InspectFormHelper.getInspectMetaInfo(reviewTask);
                if (inspectMetaInfo != null) {
                    CustomControl customcontrolap = this.getControl("customcontrolap");
                    String inspectMeta = SerializationUtils.toJsonString(inspectMetaInfo);
                    log.info("审查元数据：" + inspectMeta);
                    customcontrolap.setData(inspectMeta);
                    this.getView().getPageCache().put("taskId", inspectTaskId);
                    // 清除审查结果缓存
                    this.getView().getPageCache().remove("inspectResult");
                    //启动轮询
                    ProgressBar inspectprogressbarap = this.getControl("inspectprogressbarap");
                    inspectprogressbarap.start();
                    // 清除书签
                    WebOffice weboffice = this.getControl(WEBOFFICE);
                    weboffice.getAllBookmarks("clearRiskPositions");

                    IDataModel model = this.getModel();
                    model.setValue("modiflevel", null);
                    // No source entity or id leaves modiflevel empty; the source contract is
                    // loaded from reviewsourceentity and reviewsourceid.
                    String srcEntity = reviewTask.getString("reviewsourceentity");
                    Long srcId = reviewTask.getLong("reviewsourceid");
                    if (StringUtils.isNotEmpty(srcEntity) && srcId != null && srcId !=0) {
                        DynamicObject contract = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
                        DynamicObject modelContract = contract.getDynamicObject("modelcontract");
                        if (modelContract != null) {
                            Map<String, Object> redTermModifyCheck = AIServiceHelper.clauseModifyCheck(reviewTask);
                            String redTermModifyCheckStatus = (String)redTermModifyCheck.get("status");
                            if (!"success".equalsIgnoreCase(redTermModifyCheckStatus)) {
                                String msg = (String)redTermModifyCheck.get("msg");
                                this.getView().showTipNotification(msg);
                                return;
                            }

                            Boolean isModify = (Boolean)redTermModifyCheck.get("isModify");
                            if (isModify) {
                                model.setValue("modiflevel", "4");
                            } else {
                                Map<String, Object> templateComparison = AIServiceHelper.createModelContractComparison(reviewTask);
                                String comparisonStatus = (String)templateComparison.get("status");
                                if (!"success".equalsIgnoreCase(comparisonStatus)) {
                                    String msg = (String)templateComparison.get("msg");
                                    this.getView().showTipNotification(msg);
                                    return;
                                }

                                Long taskId = (Long)templateComparison.get("taskId");
                                if (taskId == 0L) {
                                    model.setValue("modiflevel", "2");
                                } else {
                                    this.getView().getPageCache().put("templateComparisonTaskId", String.valueOf(taskId));
                                    ProgressBar progress = this.getControl("progressbarap");
                                    progress.start();
                                }
                            }
                        } else {
                            model.setValue("modiflevel", "1");
                        }
                    }
                }

            }
        } else {
            log.info("审查失败，预审单不存在。");
            this.getView().showErrorNotification(ResManager.loadKDString("审查失败，预审单不存在。","ReviewTaskDynamicOfficePlugin_9", "conc-cons",new Object[0]));
        }
    }

    /**
     * Reads bookmarks from the stored file with POIServiceHelper; each main-contract row
     * contributes those of its first attachment whose file exists, and read errors are logged and
     * skipped, so the result is at worst an empty list.
     */
    private List<Map<String, String>> getBookMarks() {
        List<Map<String, String>> bookMarks = new ArrayList<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection attentry = dataEntity.getDynamicObjectCollection("attentry");

        for (DynamicObject entry : attentry) {
            boolean isMain = entry.getBoolean("ismaincon");
            if (isMain) {
                DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
                if (attachmentList != null) {
                    for (DynamicObject attach : attachmentList) {
                        DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
                        if (fbasedataid == null) {
                            continue;
                        }

                        try {
                            String url = fbasedataid.getString("url");
                            FileService fileService = FileServiceFactory.getAttachmentFileService();
                            if (fileService.exists(url)) {
                                // 只读取主合同中第一个存在的附件
                                try (InputStream inputStream = fileService.getInputStream(url)) {
                                    List<Map<String, String>> marks = POIServiceHelper.getBookMarks(inputStream);
                                    if (marks != null) {
                                        bookMarks.addAll(marks);
                                    }
                                } catch (IOException e) {
                                    log.info("获取书签异常", e);
                                }
                                break;
                            }
                        } catch (Exception e) {
                            log.info("获取附件中的书签异常", e);
                        }
                    }
                }
            }
        }

        return bookMarks;
    }

    /**
     * Answers two kinds of bookmark listing. "clearRiskPositions" deletes every bookmark named
     * with prefix risk_point_ or random_, so other bookmarks survive a new inspection. An
     * insertBookMarks id reads the results cached under it, inserts bookmarks for each against the
     * names now present, then drops the cache entry.
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {
        String id = webOfficeBookmarkEvent.getId();
        List<String> bookmarks = webOfficeBookmarkEvent.getBookmarks();
        if ("clearRiskPositions".equals(id) && bookmarks != null) {
            WebOffice weboffice = this.getControl(WEBOFFICE);
            List<String> riskPoints = new ArrayList<>();
            for (String bookmark : bookmarks) {
                if (StringUtils.isNotEmpty(bookmark) && (bookmark.startsWith("risk_point_") || bookmark.startsWith("random_"))) {
                    riskPoints.add(bookmark);
                }
            }
            WebOfficeServiceFactory.getWebOfficervice().clearBookMark(weboffice, riskPoints);
        }
        if (StringUtils.isNotEmpty(id) && id.startsWith("insertBookMarks")) {
            String reMarkArgs = this.getView().getPageCache().get(id);
            if (StringUtils.isNotEmpty(reMarkArgs)) {
                List<Map<String, Object>> params = SerializationUtils.fromJsonString(reMarkArgs, List.class);
                for (Map<String, Object> param : params) {
                    this.insertBookMarks(param, bookmarks);
                }
            }
            this.getView().getPageCache().remove(id);
        }
    }

    /**
     * Second half of the revise and finalize flows started by checkBookmark. Finalize sets the
     * flag read in afterUpload and saves the document, so bizfinalize runs after the upload.
     * Revise turns tracking off, starts the finalize check and makes the document read-only.
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {
        String bookmark = webOfficeBookmarkCheckEvent.getBookmark();
        // 执行完checkBookmark方法后，会触发此处的回调函数。
        if (IS_TRIGGER_BY_FINALIZE.equals(bookmark)) {
            // 定稿：记录标识后保存文档
            getPageCache().put(IS_TRIGGER_BY_FINALIZE, "true");
            // 调用方法表单的保存方法
            this.docSave(getFileName(this.getView()), WEBOFFICE);
        } else if (IS_TRIGGER_BY_REVISE.equals(bookmark)) {
            WebOffice webOffice = this.getControl(WEBOFFICE);
            // 设置为不留痕模式
            webOffice.setTrackingMode(RequestContext.get().getUserName(), WebOfficeTrackingType.NO_TRACE);
            // 重新编辑完直接走定稿逻辑
            webOffice.checkBookmark(IS_TRIGGER_BY_FINALIZE);
            // 定稿后 WebOffice需设置为只读
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, true);

        }
    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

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

    /**
     * Once the editor reports the file open, read-only is re-applied, revisions are tracked when
     * reviewstatus is "A", and the revision settings, track-changes, revision switch and file menu
     * controls are hidden.
     */
    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent evt) {
        // 更新doc只读状态
        freshDocumentReadOnlyStatus();
        String reviewStatus = (String) this.getModel().getValue("reviewstatus");
        if (evt.isOpen()) {
            WebOffice webOffice = this.getControl("webofficeap");
            if (StringUtils.isNotEmpty(reviewStatus) && "A".equals(reviewStatus)) {
                webOffice.setTrackingMode(RequestContext.get().getUserName(), WebOfficeTrackingType.TRACKING_EDIT);
            }
            //隐藏修订相关的设置和按钮
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice, "RevisionSetting", false);
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice, "ReviewTrackChanges", false);
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice, "SwitchRevisionBtn", false);
            // 隐藏文件菜单按钮
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice,"HeaderLeft",false);
        }

    }

    /**
     * Each tick polls one of two background jobs, chosen by the bar's key.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        String key = bar.getKey();
        if ("inspectprogressbarap".equals(key)) {
            // Inspection poll: statuses success, running and terminal all deliver partial data;
            // success and terminal also end polling, while error ends it with a message.
            String taskId = this.getView().getPageCache().get("taskId");
            if (StringUtils.isNotEmpty(taskId)) {
                Map<String, Object> inspectResult = InspectFormHelper.queryInspectResult(taskId);
                String status = (String) inspectResult.get("status");
                if ("success".equals(status) || "running".equals(status) || "terminal".equals(status)) {
                    Map<String, Object> data = (Map) inspectResult.get("data");
                    List<Map<String, Object>> inspectResultCache = null;
                    String inspectResultJson = this.getView().getPageCache().get("inspectResult");
                    if (StringUtils.isEmpty(inspectResultJson)) {
                        inspectResultCache = new ArrayList<>();
                    } else {
                        inspectResultCache = SerializationUtils.fromJsonString(inspectResultJson, List.class);
                    }

                    if (data != null) {
                        // displayItems holds item ids already sent to the panel across ticks, so
                        // each item is shown once; new items are grouped by groupId and sent as
                        // one "update" message, e.g. items a and b in group g1 and c in g2 yield
                        // two groups.
                        List<String> displayItemIds = null;
                        String displayItemsCache = this.getView().getPageCache().get("displayItems");
                        if (StringUtils.isNotEmpty(displayItemsCache)) {
                            displayItemIds = SerializationUtils.fromJsonString(displayItemsCache, List.class);
                        } else {
                            displayItemIds = new ArrayList<>();
                        }

                        Map<String, Group> groupMap = new HashMap<>();
                        List<Map<String, Object>> curInspectResultCache = new ArrayList<>();

                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                            String itemId = entry.getKey();
                            if (!displayItemIds.contains(itemId)) {
                                Map<String, Object> itemResult = (Map) entry.getValue();
                                if (itemResult != null) {
                                    List<InspectItemVo> inspectItemVos = (List) itemResult.get("result");
                                    if (inspectItemVos != null) {
                                        displayItemIds.add(itemId);
                                        String groupId = (String) itemResult.get("groupId");
                                        Group group = groupMap.computeIfAbsent(groupId, (groupKey) -> {
                                            return new Group();
                                        });
                                        group.setId(groupId);
                                        group.addItems(inspectItemVos);
                                        // Only items with a result_json produce bookmark work; the
                                        // parsed map gets the item attached so insertBookMarks can
                                        // read its inspectTool.
                                        String resultJson = (String) itemResult.get("result_json");
                                        if (StringUtils.isNotEmpty(resultJson)) {
                                            InspectItem item = (InspectItem) itemResult.get("item");
                                            Map<String, Object> resultMap = SerializationUtils.fromJsonString(resultJson, Map.class);
                                            resultMap.put("item", item);
                                            curInspectResultCache.add(resultMap);
                                        }
                                    }
                                }
                            }
                        }

                        this.getView().getPageCache().put("displayItems", SerializationUtils.toJsonString(displayItemIds));
                        if (!groupMap.isEmpty()) {
                            TaskResult taskResult = new TaskResult();
                            taskResult.setTaskId(taskId);
                            taskResult.setMethod("update");
                            List<Group> groups = new ArrayList<>(groupMap.values());
                            taskResult.setData(groups);
                            log.info("setData:" + SerializationUtils.toJsonString(taskResult));
                            CustomControl customcontrolap = this.getControl("customcontrolap");
                            customcontrolap.setData(SerializationUtils.toJsonString(taskResult));
                        }

                        // With paragraphs cached, new results go straight to bookmark insertion
                        // under a fresh id; otherwise they accumulate in inspectResult until a
                        // final status or initFinished flushes them.
                        if (curInspectResultCache.size() > 0) {
                            String paragraphs = this.getView().getPageCache().get("paragraphs");
                            if (StringUtils.isNotEmpty(paragraphs)) {
                                String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                                this.getView().getPageCache().put(cacheID, SerializationUtils.toJsonString(curInspectResultCache));
                                WebOffice weboffice = this.getControl(WEBOFFICE);
                                weboffice.getAllBookmarks(cacheID);
                            } else {
                                inspectResultCache.addAll(curInspectResultCache);
                                this.getView().getPageCache().put("inspectResult", SerializationUtils.toJsonString(inspectResultCache));
                            }
                        }
                    }

                    // Final flush: pending results move to a new id and are placed only if the
                    // editor has reported initFinished, otherwise they stay in inspectResult for
                    // that callback. taskId and displayItems are then cleared so polling stops and
                    // refresh starts clean.
                    if ("success".equals(status) || "terminal".equals(status)) {
                        ProgressBar progress = this.getControl("inspectprogressbarap");
                        progress.stop();
                        String inspectResultCacheValue = this.getView().getPageCache().get("inspectResult");
                        if (StringUtils.isNotEmpty(inspectResultCacheValue)) {
                            String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                            this.getView().getPageCache().put(cacheID, inspectResultCacheValue);
                            String documentInitFinished = this.getView().getPageCache().get("documentInitFinished");
                            if ("true".equalsIgnoreCase(documentInitFinished)) {
                                this.getView().getPageCache().remove("inspectResult");
                                WpsInfoParams wpsInfoParams = new WpsInfoParams();
                                wpsInfoParams.setRange(true);
                                WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(this.getControl(WEBOFFICE), wpsInfoParams, cacheID);
                            }
                        }

                        this.getView().getPageCache().remove("taskId");
                        this.getView().getPageCache().remove("displayItems");
                    }
                } else if ("error".equals(status)) {
                    ProgressBar progress = this.getControl("inspectprogressbarap");
                    progress.stop();
                    // 已收集的风险点数据仍插入书签
                    String inspectResultCacheValue = this.getView().getPageCache().get("inspectResult");
                    if (StringUtils.isNotEmpty(inspectResultCacheValue)) {
                        String cacheID = "insertBookMarks" + UUID.randomUUID().toString();
                        this.getView().getPageCache().put(cacheID, inspectResultCacheValue);
                        String documentInitFinished = this.getView().getPageCache().get("documentInitFinished");
                        if ("true".equalsIgnoreCase(documentInitFinished)) {
                            this.getView().getPageCache().remove("inspectResult");
                            WpsInfoParams wpsInfoParams = new WpsInfoParams();
                            wpsInfoParams.setRange(true);
                            WebOfficeServiceFactory.getWebOfficervice().getDocumentInfo(this.getControl(WEBOFFICE), wpsInfoParams, cacheID);
                        }
                    }

                    this.getView().getPageCache().remove("taskId");
                    this.getView().getPageCache().remove("displayItems");
                    this.getView().showErrorNotification(ResManager.loadKDString("审查执行失败。","ReviewTaskDynamicOfficePlugin_10", "conc-cons",new Object[0]));
                }
            }
        }

        // Model-contract comparison poll: while running nothing changes; success writes the modify
        // flag and similarity (null as 0.0, 0.85 as 0.85), saves and clears the task id; error
        // shows the message and clears it; any non-running status stops the bar.
        if ("progressbarap".equalsIgnoreCase(bar.getKey())) {
            IPageCache pageCache = this.getView().getPageCache();
            String templateComparisonTaskId = pageCache.get("templateComparisonTaskId");
            if (StringUtils.isNotEmpty(templateComparisonTaskId)) {
                Map<String, Object> templateComparison = AIServiceHelper.queryModelContractComparison(templateComparisonTaskId);
                String templateComparisonStatus = (String)templateComparison.get("status");
                if (!"running".equals(templateComparisonStatus)) {
                    if ("success".equalsIgnoreCase(templateComparisonStatus)) {
                        String modifyFlag = (String)templateComparison.get("modifyFlag");
                        this.getModel().setValue("modiflevel", modifyFlag);
                        Double similarity = (Double)templateComparison.get("similarity");
                        if (similarity == null) {
                            similarity = 0.0;
                        }

                        BigDecimal similarityBigDecimal = BigDecimal.valueOf(similarity);
                        this.getModel().setValue("similarity", similarityBigDecimal);
                        this.getView().invokeOperation("saveop");
                        pageCache.remove("templateComparisonTaskId");
                        this.getView().showSuccessNotification(ResManager.loadKDString("范本修改检测已完成。","ReviewTaskDynamicOfficePlugin_11", "conc-cons",new Object[0]));
                    } else if ("error".equalsIgnoreCase(templateComparisonStatus)) {
                        this.getView().showTipNotification((String)templateComparison.get("msg"));
                        pageCache.remove("templateComparisonTaskId");
                    }

                    ProgressBar progress = this.getControl("progressbarap");
                    progress.stop();
                }
            }
        }

    }

    /**
     * Handles panel events: "locate" jumps the editor to the bookmark named by position.id, and
     * "partLink" opens, in view mode, the pbd_business_info record whose suppliername equals
     * linkData.name. Other events, and arguments without the expected keys, do nothing.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        log.info("自定义事件：" + event + "\n,参数:" + eventArgs);
        WebOffice weboffice = this.getControl(WEBOFFICE);
        switch (event) {
            case "locate" -> {
                // 如果eventArgs是json字符串
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Map<String, Object> eventParams = SerializationUtils.fromJsonString(eventArgs, Map.class);
                    if (eventParams != null) {
                        Map<String, Object> positionInfo = (Map) eventParams.get("position");
                        if (positionInfo != null) {
                            String id = (String) positionInfo.get("id");
                            if (StringUtils.isNotEmpty(id)) {
                                WebOfficeServiceFactory.getWebOfficervice().locate(weboffice, id);
                            }
                        }
                    }
                }
            }
            case "partLink" -> {
                // 如果eventArgs是json字符串
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Map<String, Object> eventParams = SerializationUtils.fromJsonString(eventArgs, Map.class);
                    if (eventParams != null) {
                        Map<String, Object> linkData = (Map<String, Object>) eventParams.get("linkData");
                        if (linkData != null) {
                            String companyName = (String) linkData.get("name");
                            // 按企业名称打开工商信息
                            if (StringUtils.isNotEmpty(companyName)) {
                                DynamicObject company = BusinessDataServiceHelper.loadSingle("pbd_business_info", new QFilter[]{new QFilter("suppliername", "=", companyName)});
                                if (company != null) {
                                    BillShowParameter showParameter = new BillShowParameter();
                                    showParameter.setFormId("pbd_business_info");
                                    showParameter.setPkId(company.getPkValue());
                                    showParameter.setStatus(OperationStatus.VIEW);
                                    OpenStyle openStyle = new OpenStyle();
                                    openStyle.setShowType(ShowType.Modal);
                                    showParameter.setOpenStyle(openStyle);
                                    this.getView().showForm(showParameter);
                                }
                            }
                        }
                    }
                }
            }
            default -> {
            }
        }

    }


    /**
     * Dispatches one cached result by its item's inspectTool: "llm" positions are placed by fuzzy
     * matching, "sensitive" ones by exact matching; results with status "error" or without an item
     * are skipped.
     */
    private void insertBookMarks(Map<String, Object> result, List<String> bookmarks) {
        if (result != null) {
            Map<String, Object> item = (Map) result.get("item");
            String status = (String) result.get("status");
            if (item != null && !"error".equals(status)) {
                String inspectTool = (String) item.get("inspectTool");
                if ("llm".equalsIgnoreCase(inspectTool)) {
                    Map<String, Object> data = (Map) result.get("data");
                    if (data != null) {
                        List<Map<String, Object>> positions = (List) data.get("positions");
                        this.fuzzyMarkRiskPosition(positions, bookmarks);
                    }
                }

                if ("sensitive".equalsIgnoreCase(inspectTool)) {
                    Map<String, Object> data = (Map) result.get("data");
                    if (data != null) {
                        List<Map<String, Object>> positions = (List) data.get("positions");
                        this.accurateMarkRiskPosition(positions, bookmarks);
                    }
                }
            }
        }

    }


    /**
     * Places a bookmark for each position whose id is not yet a bookmark, using the cached
     * paragraphs. Of the matches for its source text it takes the index-th (1-based) when that
     * many exist, otherwise the first: index 2 with three matches takes the second, index 4 with
     * three takes the first. Ranges whose end is not after the start are skipped, and a null
     * bookmark list places nothing.
     */
    private void fuzzyMarkRiskPosition(List<Map<String, Object>> positions, List<String> bookmarks) {
        String paragraphsJson = this.getView().getPageCache().get("paragraphs");
        if (positions != null && StringUtils.isNotEmpty(paragraphsJson)) {
            List<Map<String, Object>> paragraphs = SerializationUtils.fromJsonString(paragraphsJson, List.class);
            WebOffice weboffice = this.getControl(WEBOFFICE);

            for (Map<String, Object> position : positions) {
                String key = (String) position.get("id");
                if (bookmarks != null && !bookmarks.contains(key)) {
                    String source = (String) position.get("source");
                    Integer index = (Integer) position.get("index");
                    List<Map<String, Object>> locations = InspectFormHelper.fuzzyLocate(source, paragraphs);
                    if (locations != null && locations.size() > 0) {
                        int locateIndex = 0;
                        if (index != null && locations.size() >= index) {
                            locateIndex = index - 1;
                        }

                        Map<String, Object> positionInfo = locations.get(locateIndex);
                        Integer start = (Integer) positionInfo.get("start");
                        Integer end = (Integer) positionInfo.get("end");
                        if (StringUtils.isNotEmpty(key) && end != null && end > start) {
                            WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(weboffice, new MarkBook(key, start, end));
                        }
                    }
                }
            }
        }

    }

    /**
     * Exact-match variant of fuzzyMarkRiskPosition that first normalises the sources and numbers
     * repeats itself, so equal texts land on successive occurrences.
     */
    private void accurateMarkRiskPosition(List<Map<String, Object>> positions, List<String> bookmarks) {
        String paragraphsJson = this.getView().getPageCache().get("paragraphs");
        if (positions != null && StringUtils.isNotEmpty(paragraphsJson)) {
            List<Map<String, Object>> paragraphs = SerializationUtils.fromJsonString(paragraphsJson, List.class);
            if (paragraphs != null) {
                WebOffice weboffice = this.getControl(WEBOFFICE);

                // 互相包含的定位文本统一为较短的一段
                for (int i = 0; i < positions.size(); ++i) {
                    Map<String, Object> positionI = positions.get(i);
                    String sourceI = (String) positionI.get("source");

                    for (int j = i + 1; j < positions.size(); ++j) {
                        Map<String, Object> positionJ = positions.get(j);
                        String sourceJ = (String) positionJ.get("source");
                        if (sourceI.contains(sourceJ)) {
                            positionI.put("source", sourceJ);
                        } else if (sourceJ.contains(sourceI)) {
                            positionJ.put("source", sourceI);
                        }
                    }
                }

                // 记录相同文本的出现序号
                Map<String, Integer> indexInfo = new HashMap<>(positions.size());

                // Repeats are numbered per source in list order, so three positions with "30 days"
                // get index 1, 2 and 3 and, when the document has three matches, each takes its
                // own occurrence.
                for (int i = 0; i < positions.size(); ++i) {
                    Map<String, Object> position = positions.get(i);
                    String source = (String) position.get("source");
                    Integer index = indexInfo.get(source);
                    if (index == null) {
                        index = 0;
                    }

                    index = index + 1;
                    indexInfo.put(source, index);
                    position.put("index", index);
                }

                for (Map<String, Object> position : positions) {
                    String key = (String) position.get("id");
                    if (bookmarks != null && !bookmarks.contains(key)) {
                        String source = (String) position.get("source");
                        Integer index = (Integer) position.get("index");
                        List<Map<String, Object>> locations = InspectFormHelper.accurateLocate(source, paragraphs);
                        if (locations != null && locations.size() > 0) {
                            int locateIndex = 0;
                            if (index != null && locations.size() >= index) {
                                locateIndex = index - 1;
                            }

                            Map<String, Object> positionInfo = locations.get(locateIndex);
                            Integer start = (Integer) positionInfo.get("start");
                            Integer end = (Integer) positionInfo.get("end");
                            if (StringUtils.isNotEmpty(key) && end != null && end > start) {
                                WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(weboffice, new MarkBook(key, start, end));
                            }
                        }
                    }
                }
            }
        }

    }
}
