/*
 * Runs a modal bill form that edits a review task's main contract document in an embedded
 * WebOffice control, where the main document is the attachment of the attentry row flagged
 * ismaincon. On bind it opens the first main attachment. If there is none, it retries after a
 * client callback, and a new bill then gets a blank Word document. A successful save or submit
 * invokes savemodel, which asks the editor to save; the editor's upload callback then either
 * overwrites the stored file of the existing attachment or creates a new bd_attachment, fills the
 * main row and runs saveop. Revision and finalization go through bookmark checks whose results
 * arrive in onGetBookmarkCheckResult and a page-cache flag that afterUpload consumes to run
 * bizfinalize. The editor's read-only state is recomputed after every operation and every
 * open-status report from the user's role, the review status and the bill status.
 */
package kd.conc.cons.formplugin.bills;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageCallBackType;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.WebOfficeAp;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ReviewTaskHelper;
import kd.conc.conbs.business.helper.TempFileStorageHelper;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Implements UploadListener to receive the file the editor saves, and WebOfficeDataListener to
 * receive bookmark-check and open-status results; registerListener attaches this instance to the
 * control for both.
 */
public class ReviewTaskOfficePlugin extends AbstractBasePlugIn implements UploadListener, WebOfficeDataListener {

    private static final Log log = LogFactory.getLog(ReviewTaskOfficePlugin.class);

    /**
     * Key of the WebOffice control; docSave also passes it as the save id, and afterUpload ignores
     * any upload whose callback key differs from it.
     */
    private static final String WEBOFFICE = "webofficeap";
    /**
     * Name of the delayed client callback scheduled by afterBindData when the model has no main
     * attachment yet.
     */
    private static final String LOAD_WEB_OFFICE = "loadweboffice";
    /**
     * Bookmark name checked after a successful bizrevise; its check result switches tracking off
     * and starts the finalize check.
     */
    private static final String IS_TRIGGER_BY_REVISE = "triggerByRevise";
    /**
     * Used both as a bookmark name to check and as the page-cache key whose value "true" makes
     * afterUpload invoke bizfinalize after the file is stored.
     */
    private static final String IS_TRIGGER_BY_FINALIZE = "triggerByFinalize";
    /**
     * Punctuation marks that getFileName strips from the contract name before using it as a
     * document file name.
     */
    private static final String[] FILE_NAME_EXCLUDE = {"`", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "=", "_", "+", "~", "·", "！", "￥", "……", "（", "）", "——", "", "?", ",", ".", "<", ">", ":", ";", "[", "]", "{", "}", "/", "\\", "|", "？", "，", "。", "《", "》", "：", "；", "【", "】", "、"};


    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        // The form always opens as a modal window, whatever show type the caller asked for.
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        WebOffice webOffice = this.getControl(WEBOFFICE);
        // Without these two registrations afterUpload, onGetBookmarkCheckResult and
        // onSendOpenStatus would never be called for the editor.
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
    	// 不显示WebOffice的修改提示框
    	WebOfficeServiceFactory.getWebOfficervice().setShowNoChangeTip(this.getControl(WEBOFFICE),false);
        // When the model already carries a main attachment it is opened at once; otherwise the
        // check is repeated after 1000 ms through clientCallBack, which is also where a new bill
        // gets a blank document.
        List<Map<String, Object>> modelAttachments = getAttachments();
        if(modelAttachments.size() > 0){
            //找到了附件,打开文件
            open(modelAttachments);
        } else {
            getView().addClientCallBack(LOAD_WEB_OFFICE, 1000);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e){
        String name = e.getName();
        // Runs the same attachment check as afterBindData, but here an empty result is handled
        // instead of being retried.
        if(LOAD_WEB_OFFICE.equals(name)){
            List<Map<String, Object>> modelAttachments = getAttachments();
            if(modelAttachments.size() > 0){
                //找到了附件,打开文件
                open(modelAttachments);
            } else {
                //附件为空的情况, 可能是新增
                if(BillOperationStatus.ADDNEW.getValue() == ((BillShowParameter)getView().getFormShowParameter()).getBillStatus().getValue()){
                    // Reached only when there is no main attachment and the bill was opened in
                    // ADDNEW status; in any other status the editor is left without a document.
                    WebOffice webOffice = this.getControl(WEBOFFICE);
                    webOffice.openNew(WebOfficeFileType.word);
                    // Reporting the open status leads to onSendOpenStatus, which sets read-only
                    // mode, tracking and hidden toolbar items for the new document.
                    webOffice.sendOpenStatus();
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The document is saved only after the bill itself has been saved, because afterUpload
        // discards uploads while the bill has no primary key or is not yet in the database.
        if(operateKey.equals("save") || operateKey.equals("submit")){
            if(operationResult!=null&&operationResult.isSuccess()){
                //保存成功后, 保存模板
                this.getView().invokeOperation("savemodel");
            }
        } else if("savemodel".equals(operateKey)){
            // The savemodel operation does no work of its own here beyond asking the editor to
            // save; the stored file is handled later in afterUpload.
            docSave(getFileName(),WEBOFFICE);
        }
        // After a successful revise the document is made editable, the current user's edits are
        // tracked, and the revise bookmark check is started, which continues in
        // onGetBookmarkCheckResult.
        if("bizrevise".equals(operateKey)&&operationResult!=null&&operationResult.isSuccess()){
            WebOffice webOffice = this.getControl(WEBOFFICE);
            if(webOffice!=null){
                String userName = RequestContext.get().getUserName();
                WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice,false);
                webOffice.setTrackingMode(userName, WebOfficeTrackingType.TRACKING_CURRENT_EDIT);
                webOffice.checkBookmark(IS_TRIGGER_BY_REVISE);
            }
        }
        // Runs last for every operation key, so its outcome decides the final read-only state,
        // including right after the bizrevise branch above set the editor writable.
        freshDocumentReadOnlyStatus();
    }

    /**
     * 获取复制值
     */
    private Map<String, Object> getCopyVal(){
        // Returns the uploader and upload time of the first main-document row, or null when no row
        // has ismaincon set; createNewFile copies these onto a new attachment as its creator and
        // creation time.
        DynamicObjectCollection attentry = getModel().getDataEntity(true).getDynamicObjectCollection("attentry");
        Iterator<DynamicObject> entryIterator = attentry.iterator();
        while (entryIterator.hasNext()){
            DynamicObject entry = entryIterator.next();
            boolean isMain = entry.getBoolean("ismaincon");
            if(isMain){
                Map<String, Object> map = new HashMap<>(2);
                map.put("uploader", entry.get("uploader"));
                map.put("uploadtime", entry.get("uploadtime"));
                return map;
            }
        }
        return null;
    }

    /**
     * 上传文件，webOffice回调
     */
    @Override
    public void afterUpload(UploadEvent evt){
        // Stores the file the editor saved. Depending on whether the main row already has an
        // attachment, it overwrites that attachment's file or creates a new attachment and saves
        // the bill, and then it may start finalization.
        String callbackKey = evt.getCallbackKey();
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        Object pkValue = bill.getPkValue();
        String billstatus = (String)model.getValue("billstatus");
        BillOperationStatus status = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
        // The upload is ignored for another control's callback, an unsaved bill (null or 0 primary
        // key), billstatus C, a missing show status, or view mode.
        if(!WEBOFFICE.equals(callbackKey) || pkValue == null || (Long) pkValue == 0L || "C".equalsIgnoreCase(billstatus) || status == null || status.getValue() == OperationStatus.VIEW.getValue()){
            return;
        }
        log.info("文件保存:" + SerializationUtils.toJsonString(evt.getUrls()));
        String formId = bill.getDynamicObjectType().getName();
        // Continues only if the record exists in the database; the freshly loaded copy is used for
        // the backup and for file storage, while the main-row lookup still reads the in-memory
        // bill.
        if (QueryServiceHelper.exists(formId, pkValue)) {
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(pkValue, bill.getDynamicObjectType());
            if(contract == null) {
            	return;
            }
            Object[] urls = evt.getUrls();
            // Only the first uploaded file is used; each entry is a map with url and name keys.
            if (urls.length > 0) {
                Map<String, Object> file = (Map) urls[0];
                String tempUrl = (String) file.get("url");
                String fileName = (String) file.get("name");
                // 备份原始附件
                TempFileStorageHelper.backUpAttachment(tempUrl,fileName,contract,"attachment",this.getView());
                //更新合同附件
                Map<String,Object> mainFileInfo = getMainFileInfo(bill);
                DynamicObject attachment = (DynamicObject) mainFileInfo.get("attachment");
                // Replacing in place keeps the attachment's id and path, so neither the entry row
                // nor the bill needs saving in this branch.
                if (attachment != null) {
                    //已有正文附件时替换其文件，否则新建附件
                    updateAttachment(tempUrl,attachment);
                }
                else {
                    // getMainFileInfo gives seq minus one, so a main row with seq 3 is row index
                    // 2; with no main row the key is absent, rowIndex is null and a new entry row
                    // is created.
                    Integer rowIndex = (Integer)mainFileInfo.get("index");
                    if (rowIndex == null || rowIndex < 0) {
                        rowIndex = model.createNewEntryRow("attentry");
                    }
                    // 设置附件
                    setAttachment(rowIndex,createNewFile(contract,tempUrl,fileName));
                    // The view is refreshed so the new row values show before saveop persists the
                    // bill with its new attachment reference.
                    this.getView().updateView("attentry");
                    //保存
                    this.getView().invokeOperation("saveop");
                }
                //文件保存成功后触发定稿
                if("true".equals(getPageCache().get(IS_TRIGGER_BY_FINALIZE))){
                    getPageCache().remove(IS_TRIGGER_BY_FINALIZE);
                    this.getView().invokeOperation("bizfinalize");
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        BillOperationStatus status = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
        String close = this.getView().getPageCache().get("close");
        // The confirmation applies only to an editable existing bill (billstatus A, status neither
        // VIEW nor ADDNEW) and only before the user has chosen to leave, which the close
        // page-cache flag records.
        if("A".equals(this.getModel().getValue("billstatus"))&&status.getValue()!= OperationStatus.VIEW.getValue()&&status.getValue()!=OperationStatus.ADDNEW.getValue() && StringUtils.isEmpty(close)){
            // Closing is cancelled only for a user who may view the task (initiator or reviewer)
            // while its review status is A; in any other case under the outer condition the form
            // closes with no prompt.
            if(this.checkViewStatus()&&!this.checkEnableStatus()){
                e.setCancel(true);
                ConfirmCallBackListener backListener = new ConfirmCallBackListener();
                backListener.setCallBackId("close");
                backListener.setView(this.getView());
                backListener.setMessageCallBackType(MessageCallBackType.Plugin);
                backListener.setTypeName(this.getClass().getName());
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存", "ReviewTaskOfficePlugin_0", "conc-cons"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ReviewTaskOfficePlugin_1", "conc-cons"));
                this.getView().showConfirm(ResManager.loadKDString("请确认是否已保存预审合同？","ReviewTaskOfficePlugin_2","conc-cons"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, backListener, btnNameMaps);
            }
        }else {
            // Every other close refreshes the parent form, but only if the parent form's runtime
            // metadata contains a WebOffice control; the loop returns at the first such control.
            IFormView parentView = this.getView().getParentView();
            if(parentView != null){
                String parentFormId = parentView.getFormShowParameter().getShowParameter().getFormId();
                if(StringUtils.isNotEmpty(parentFormId)) {
                    // Despite the variable name, getIdByNumber resolves the metadata id from the
                    // parent form id, and that id is what readRuntimeMeta reads.
                    String parentFormNumber = MetadataDao.getIdByNumber(parentFormId, MetaCategory.Form);
                    if(StringUtils.isNotEmpty(parentFormNumber)) {
                        FormMetadata parentFormMeta = (FormMetadata) MetadataDao.readRuntimeMeta(parentFormNumber, MetaCategory.Form);
                        List<ControlAp<?>> items = parentFormMeta.getItems();
                        for (ControlAp<?> item : items) {
                            if (item instanceof WebOfficeAp) {
                                parentView.updateView();
                                this.getView().sendFormAction(parentView);
                                return;
                            }

                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if("close".equals(callBackId)){
            int value = evt.getResult().getValue();
            // Yes is the key given to the ReviewTaskOfficePlugin_1 button in beforeClosed. Any other
            // answer leaves the form open.
            if(value == MessageBoxResult.Yes.getValue()){
                // The flag makes beforeClosed skip the confirmation when the close below triggers
                // it again.
                this.getView().getPageCache().put("close", "true");
                this.getView().close();
            }
        }
    }

    /**
     * 保存文件,等待回调
     */
    private void docSave(String name,String id){
        // Before saving, a bookmark with a random six-letter name is inserted over range 0 to 1;
        // callers pass WEBOFFICE as the id, the same value afterUpload compares its callback key
        // with.
        WebOffice webOffice = this.getControl(WEBOFFICE);
        WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(webOffice,new MarkBook("random_"+ RandomStringUtils.randomAlphabetic(6),0,1));
        webOffice.save(name,id);
    }

    /**
     * 打开文件
     */
    private void open(String url){
        // An empty url is only logged and no document is opened.
        log.info("打开文件：{地址："+url);
        if(StringUtils.isNotEmpty(url)){
            WebOffice webOffice = this.getControl(WEBOFFICE);
            webOffice.open(url, RequestContext.get().getUserName());
            webOffice.sendOpenStatus();
            // Like docSave, it adds a randomly named bookmark over range 0 to 1 once the document
            // has been opened.
            WebOfficeServiceFactory.getWebOfficervice().addMarkInRange(webOffice,new MarkBook("random_"+ RandomStringUtils.randomAlphabetic(6),0,1));
        }
    }

    /**
     * 打开文件
     */
    private void open(List<Map<String, Object>> modelAttachments){
        // Only the first map is used; the callers in this class call it only after checking that
        // the list is not empty.
        if(modelAttachments != null){
            Map<String, Object> attachment = modelAttachments.get(0);
            if(attachment != null){
                String url = (String) attachment.get("url");
                // A url that is flagged tempBotpAttachment or lacks download.do is URL-encoded and
                // turned into a full attachment URL; maps built by getAttachments never carry the
                // flag, so for them the default false applies.
                if((Boolean)attachment.getOrDefault("tempBotpAttachment", false) || !url.contains("download.do")) {
                    //附件是新上传，重新处理一下地址，可以直接访问
                    try {
                        url = UrlService.getAttachmentFullUrl(URLEncoder.encode(url, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
	            		// If encoding fails, the error is logged and no document is opened.
	            		log.error("文件地址解析失败。", e);
	            		return;
                    }
                }
                open(url);
            }
        }
    }

    /**
     * 获取合同名称作为文件名,如果合同名称不存在,取单据编号
     */
    private String getFileName(){
        // A fileName value in the page cache is returned unchanged, with no extension added;
        // otherwise a new name is built on every call and is not cached.
        DynamicObject bill = this.getModel().getDataEntity();
        IPageCache pageCache = getView().getPageCache();
        String fileName = pageCache.get("fileName");
        if(StringUtils.isEmpty(fileName)){
            fileName= bill.getString("conname");
            if(StringUtils.isNotEmpty(fileName)){
                // Each listed mark is removed wherever it occurs, so a contract name "Supply (A)
                // plan" becomes "Supply A plan" and the file is "Supply A plan.docx"; spaces are
                // kept.
                for(String car : FILE_NAME_EXCLUDE){
                    if(fileName.contains(car)){
                        fileName = fileName.replace(car,"");
                    }
                }
            }
            // If the name is empty after stripping, the bill number is used, and if that is empty
            // too, the current time in milliseconds is used.
            if(StringUtils.isEmpty(fileName)){
                fileName = bill.getString("billno");
                if(StringUtils.isEmpty(fileName)){
                	fileName = String.valueOf(System.currentTimeMillis());
                }
            }
            fileName += ".docx";
        }
        return fileName;
    }

    /**
     * 校验当前用户是否查看
     */
    private boolean checkViewStatus(){
        // True when ReviewTaskHelper reports the current user as the task's initiator or as
        // someone who may review it.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject reviewTask = this.getModel().getDataEntity(true);
        boolean isInitiator = ReviewTaskHelper.isInitiator(reviewTask, currUserId);
        boolean canReview = ReviewTaskHelper.canReview(reviewTask, currUserId);
        return isInitiator || canReview;
    }

    /**
     * 校验当前单据状态是否可用评审
     * @return true:不可用，false:可用
     */
    private boolean checkEnableStatus(){
        // The result is inverted: it returns false, meaning review is enabled, only when
        // reviewstatus equals "A", and true for every other value.
        Object reviewstatus = this.getModel().getValue("reviewstatus");
        if(reviewstatus.equals("A")){
            return false;
        }
        return true;
    }

    /**
     * 文档刷新只读状态,当可查看,可编辑,评审状态可用时设置可编辑
     */
    private void freshDocumentReadOnlyStatus(){
        WebOffice webOffice =this.getControl(WEBOFFICE);
        // The document is writable only when all three hold: the user may view the task, the
        // review status is A and the bill status is A; in every other case it is read-only.
        if(checkViewStatus()&&!checkEnableStatus()&&"A".equals(this.getModel().getValue("billstatus"))){
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice , Boolean.FALSE);
        }else {
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, Boolean.TRUE);
        }
    }

    /**
     * 获取评审单正文附件
     */
    private List<Map<String, Object>> getAttachments() {
        // Collects the fbasedataid attachment of every attachment in every main-document row, in
        // entry order, skipping entries whose fbasedataid is null; each map has url, name, uid and
        // type keys.
        List<Map<String, Object>> attachments = new ArrayList<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection attentry = dataEntity.getDynamicObjectCollection("attentry");
        for (DynamicObject entry : attentry) {
            boolean ismaincon = entry.getBoolean("ismaincon"); //是否正文附件
            if(ismaincon) {
                DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment"); //合同附件列表
                if (attachmentList != null) {
                    for (DynamicObject attach : attachmentList) {
                        DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");  //实际附件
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
     * 获取正文附件
     */
    private Map<String,Object> getMainFileInfo(DynamicObject contract) {
        // Looks only at the first row flagged ismaincon. The index key is that row's seq minus
        // one, and the attachment key is the fbasedataid of its first non-null attachment entry;
        // the map is empty when no row is flagged.
        Map<String,Object> mainFileInfo = new HashMap<>();
        DynamicObjectCollection fileEntry = contract.getDynamicObjectCollection("attentry");
        Iterator<DynamicObject> entryIterator = fileEntry.iterator();
        while (entryIterator.hasNext()){
            DynamicObject entry = entryIterator.next();
            boolean isMain = entry.getBoolean("ismaincon");
            if(!isMain) {
                continue;
            }
            mainFileInfo.put("index", entry.getInt("seq") - 1);
            DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment"); //附件列表
            if(attachmentList != null && attachmentList.size() > 0) {
                for (DynamicObject attach : attachmentList) {
                    if(attach == null) {
                        continue;
                    }
                    // This value can still be null if the entry has no fbasedataid, and
                    // afterUpload then takes the create-new-attachment branch.
                    mainFileInfo.put("attachment", attach.getDynamicObject("fbasedataid"));
                    break;
                }
            }
            break;
        }
        return mainFileInfo;
    }

    private DynamicObject createNewFile(DynamicObject contract,String tempUrl,String fileName){
        // Moves the uploaded temp file into the file service, measures it, builds an attachment
        // record and saves it, so the returned object already has a primary key that setAttachment
        // can reference.
        String url = saveTempFile(tempUrl,fileName,contract);
        FilePathService service = new FilePathService();
        String realPath = service.getRealPath(url);
        // If the size lookup throws, the attachment records 2 * 1024 = 2048 bytes instead of
        // failing the save.
        int size = 2 * 1024;
        try {
            size = AttachmentServiceHelper.getFileSizeByPath(realPath);
        } catch (Exception e) {
            log.warn("获取文件大小失败", e);
        }
        DynamicObject attachment = buildAttachmentBaseData(url,fileName,size);
        Map<String, Object> copyVal = getCopyVal();
        // The uploader and time of the existing main row, when one exists, replace the current
        // user and time set by buildAttachmentBaseData.
        if(copyVal != null){
            attachment.set("creator", copyVal.get("uploader"));
            attachment.set("createtime", copyVal.get("uploadtime"));
        }
        SaveServiceHelper.save(new DynamicObject[]{attachment});
        return attachment;
    }

    private String saveTempFile(String tempUrl,String docName,DynamicObject bill){
        // An empty name falls back to getFileName; the stored file is tied to the bill's form id,
        // primary key and the form's service app id.
        if(StringUtils.isEmpty(docName)) {
            docName = getFileName();
        }
        String formId = bill.getDataEntityType().getName();
        Object pkValue = bill.getPkValue();
        String appId = this.getView().getFormShowParameter().getServiceAppId();
        String url = AttachmentServiceHelper.saveTempToFileService(tempUrl,appId,formId, pkValue, docName, true, true);
        return url;
    }

    /**
     * 根据合同信息构建对应的附件基础资料
     */
    private DynamicObject buildAttachmentBaseData(String url,String fileName,int size){
        // Builds an unsaved bd_attachment with a newly generated long id, a new uid and a random
        // UUID number; the caller persists it.
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        long attachmentId = DB.genLongId("bd_attachment");
        attachment.set("id", attachmentId);
        attachment.set("uid", AttachmentServiceHelper.generateUid());
        attachment.set("url", url);
        if(StringUtils.isEmpty(fileName)) {
            fileName = getFileName();
        }
        if(StringUtils.isNotEmpty(fileName)) {
            // The type is the text after the last dot, so "Plan.docx" gives "docx"; with no dot,
            // lastIndexOf returns -1 and the whole name becomes the type.
            String type = fileName.substring(fileName.lastIndexOf('.') + 1);
            attachment.set("name", fileName);
            attachment.set("type", type);
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        // The creator is set only for a non-zero user id; creation time is always the current
        // time.
        if(currUserId != null && !(currUserId == 0L)){
            DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            attachment.set("creator", uploader);
        }
        attachment.set("createtime", new Date());
        attachment.set("tempfile", "1");
        attachment.set("number", UUID.randomUUID().toString());
        attachment.set("status", "B");
        attachment.set("size", size);
        return attachment;
    }

    private void updateAttachment(String tempUrl, DynamicObject attachment) {
        // Does nothing if the temp file is no longer in the cache. Otherwise the inner finally
        // closes the stream after the replacement, and the outer finally removes the temp entry
        // even when the replacement failed with an IOException.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if(cache.exists(tempUrl)) {
            try {
                InputStream inputStream = cache.getInputStream(tempUrl);
                try {
                    replaceOldFile(inputStream, attachment.getString("url"),attachment.getString("name"));
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (IOException e) {
                log.warn("替换文件失败", e);
            } finally {
                cache.remove(tempUrl);
            }
        }
    }

    private String replaceOldFile(InputStream inputStream,String path,String fileName) {
        if(StringUtils.isEmpty(fileName)) {
            fileName = getFileName();
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The old file at the attachment's resolved real path is deleted before the upload, and
        // setCreateNewFileWhenExists(false) keeps the upload at that same path, so the
        // attachment's url stays valid.
        String realPath = service.getFileServiceExt().getRealPath(path);
        if (service.exists(realPath)) {
            service.delete(realPath);
        }
        FileItem fileItem = new FileItem(fileName, realPath, inputStream);
        fileItem.setCreateNewFileWhenExists(false);
        // The type is taken from the text after the last dot of the name, in the same way as in
        // buildAttachmentBaseData.
        fileItem.setType(fileName.substring(fileName.lastIndexOf(".") + 1));
        return service.upload(fileItem);
    }

    private void setAttachment(Integer mainRowIndex,DynamicObject attachment) {
        IDataModel model = this.getModel();
        // Marks the given row as the main document of type A uploaded now; the uploader is set
        // only for a non-zero user id, and the attachment field takes an array holding the new
        // attachment's primary key.
        model.setValue("attachmenttype", "A", mainRowIndex);
        model.setValue("uploadtime", new Date(), mainRowIndex);
        Long currUserId = RequestContext.get().getCurrUserId();
        if(!(currUserId == 0L)){
            DynamicObject uploader = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
            model.setValue("uploader", uploader, mainRowIndex);
        }
        model.setValue("ismaincon", true, mainRowIndex);
        if(attachment != null) {
            model.setValue("attachment", new Object[]{attachment.getPkValue()}, mainRowIndex);
        }
    }

    /**
     * The bookmark list, document-change, bookmark-text, checkbox and field-revise results need no
     * handling in this form; only bookmark checks and open status are acted on.
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {

    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {
        String bookmark = webOfficeBookmarkCheckEvent.getBookmark();
        // Finalize step: the flag lets afterUpload invoke bizfinalize once the save started here
        // has stored the file.
        if(IS_TRIGGER_BY_FINALIZE.equals(bookmark)){
            getPageCache().put(IS_TRIGGER_BY_FINALIZE,"true");
            docSave(getFileName(),WEBOFFICE);
        }else if(IS_TRIGGER_BY_REVISE.equals(bookmark)){
            // Revise step: tracking is switched off, the finalize bookmark check is started, and
            // the document is made read-only; that check result comes back to this method and
            // triggers the save.
            WebOffice webOffice =this.getControl(WEBOFFICE);
            webOffice.setTrackingMode(RequestContext.get().getUserName(), WebOfficeTrackingType.NO_TRACE);
            webOffice.checkBookmark(IS_TRIGGER_BY_FINALIZE);
            WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice , true);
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

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent evt) {
        // Read-only mode is recomputed each time the editor reports its open status, before the
        // tracking and toolbar settings are applied.
        freshDocumentReadOnlyStatus();
        String reviewStatus = (String) this.getModel().getValue("reviewstatus");
        if(evt.isOpen()){
            WebOffice webOffice = this.getControl(WEBOFFICE);
            // While the review status is A, edits in an opened document are tracked under the
            // current user's name.
            if(StringUtils.isNotEmpty(reviewStatus) && "A".equals(reviewStatus)){
                webOffice.setTrackingMode(RequestContext.get().getUserName(), WebOfficeTrackingType.TRACKING_EDIT);
            }
            // The revision settings, the track-changes switch, the revision toggle button and the
            // left header area are hidden on every open, so users cannot change tracking
            // themselves.
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice,"RevisionSetting",false);
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice,"ReviewTrackChanges",false);
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice,"SwitchRevisionBtn",false);
            WebOfficeServiceFactory.getWebOfficervice().setVisible(webOffice,"HeaderLeft",false);
        }
    }

}
