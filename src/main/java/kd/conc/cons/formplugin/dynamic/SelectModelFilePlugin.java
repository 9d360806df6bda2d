/*
 * Lets a user pick files for a contract form, either by uploading new files or by selecting
 * attachments of contract models with status C and enable 1, and attaches the result to the form
 * named by the conFormId, conPageId, conPkId and conAttachmentField custom parameters. On new
 * data, initEntryEntity fills entryentity from two sources: attachment-table rows and the models'
 * entry attachment fields, merged and sorted. Uploads gather file maps in attachmentList, which
 * afterUpload binds, returns to the parent and then closes the form. A successful confirm binds
 * and returns the selected grid rows instead, but only when conPageId is set.
 */
package kd.conc.cons.formplugin.dynamic;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SelectModelFilePlugin extends AbstractFormPlugin implements UploadListener {
    private final static Log log=LogFactory.getLog(SelectModelFilePlugin.class);
    /**
     * Filled by upload and read by afterUpload. Each map uses the same type, url, uid, name and
     * size keys that getSelectAttachmentFileList builds, so bindModelContract gets one shape from
     * both paths.
     */
    private final List<Map<String, Object>> attachmentList = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        // The upload listener is registered only if the form has a toolbarap control.
        Toolbar toolbar = this.getControl("toolbarap");
        if (toolbar != null){
            toolbar.addUploadListener(this);
        }
        this.addClickListeners("btnok");
    }

    @Override
    public void upload(UploadEvent evt) {
        try {
            Object[] urls = evt.getUrls();
            if (null == urls) {
                return;
            }
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            for (Object obj : urls) {
                if (obj instanceof String) {
                    String urlStr = (String) obj;
                    int size = AttachmentServiceHelper.getFileSizeByPath(urlStr);
                    // The name is the part after the last '/' and the suffix is the part after the
                    // last '.'. For example, "x/report.docx" gives "report.docx" and "docx". A
                    // name with no dot gets its whole name as suffix, because -1 + 1 is 0.
                    String fileName = urlStr.substring(urlStr.lastIndexOf('/') + 1);
                    String fileSuffix = fileName.substring(fileName.lastIndexOf('.') + 1);

                    Map<String, Object> map = new HashMap<>();
                    map.put("type", fileSuffix);
                    map.put("url", this.getFileUrl(tempFileCache, urlStr, fileName));
                    map.put("uid", AttachmentServiceHelper.generateUid());
                    map.put("name", fileName);
                    map.put("size", String.valueOf(size));
                    attachmentList.add(map);
                }
            }
        } catch (Exception e) {
            log.error("上传文件失败",e);
            throw new KDBizException(
                    ResManager.loadKDString("上传文件失败。", "SelectModelFilePlugin_0", "conc-cons"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initEntryEntity();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // A cancelled upload leaves the form open. Otherwise the form closes even when no file was
        // collected.
        if (evt.isCancel()) {
            return;
        }
        if (!attachmentList.isEmpty()) {
            this.bindModelContract(attachmentList);
            this.getView().returnDataToParent(attachmentList);
        }
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Acts only after a successful confirm. Without conPageId nothing is attached or returned.
        if (operationResult == null || !operationResult.isSuccess() || !"confirm".equals(operateKey)) {
            return;
        }
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        String conPageId = (String) showParameter.getCustomParam("conPageId");
        if (StringUtils.isEmpty(conPageId)) {
            return;
        }
        List<Map<String, Object>> list = this.getSelectAttachmentFileList();
        if (!list.isEmpty()) {
            this.bindModelContract(list);
            view.returnDataToParent(list);
        }
    }

    /**
     * 绑定模型合同
     */
    private void bindModelContract(List<Map<String, Object>> attachmentList) {
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        String conFormId = (String) showParameter.getCustomParam("conFormId");
        String conPageId = (String) showParameter.getCustomParam("conPageId");
        Object conPkId = showParameter.getCustomParam("conPkId");
        String conAttachmentField = (String) showParameter.getCustomParam("conAttachmentField");

        String pkIdStr=String.valueOf(conPkId);
        // String.valueOf turns an Integer 0, a Long 0 or the string "0" into "0", and all of them
        // take the temporary path keyed by page id. Any other value, null included as "null", is
        // uploaded against the record id.
        if ("0".equals(pkIdStr)) {
            AttachmentServiceHelper.uploadTemp(conFormId, conPageId, conAttachmentField, attachmentList);
        } else {
            AttachmentServiceHelper.upload(conFormId, pkIdStr, conAttachmentField, attachmentList);
        }
    }

    /**
     * 初始化数据
     */
    private void initEntryEntity() {
        String conFormId = (String) this.getView().getFormShowParameter().getCustomParam("conFormId");
        if (StringUtils.isEmpty(conFormId)) {
            return;
        }
        IDataModel model = this.getModel();

        // Only models with status "C" and enable "1" supply files.
        QFilter conModelFilter = new QFilter("status", QCP.equals, "C").and("enable", QCP.equals, "1");
        DynamicObject[] conModels = BusinessDataServiceHelper.load(conFormId,
                "id,number,name,version,entryentity.seq,entryentity.attachment",
                conModelFilter.toArray());
        if (conModels == null || conModels.length == 0) {
            return;
        }

        // Capacity is double the model count, for example 10 for 5 models. Keys are the primary
        // key as a string, matching the finterid strings read in getConModelAttList.
        Map<String, DynamicObject> conModelMap = new HashMap<>(conModels.length << 1);
        List<Map<String, Object>> entryFileMap = new ArrayList<>();
        for (DynamicObject conModel : conModels) {
            conModelMap.put(String.valueOf(conModel.getPkValue()), conModel);

            DynamicObjectCollection entryEntity = conModel.getDynamicObjectCollection("entryentity");
            if (entryEntity == null) {
                continue;
            }

            for (DynamicObject row : entryEntity) {
                int seq = row.getInt("seq");
                DynamicObjectCollection entryAttachments = row.getDynamicObjectCollection("attachment");
                if (entryAttachments == null) {
                    continue;
                }
                for (DynamicObject entryAttachment : entryAttachments) {
                    // The file's name, size, url and type come from the base data behind each
                    // attachment-field entry. These rows are tagged location "B" and take the
                    // entry row's seq.
                    DynamicObject entryAttachmentEntity = entryAttachment.getDynamicObject("fbasedataid");
                    String entryAttachmentFileName = entryAttachmentEntity.getString("name");
                    long size = entryAttachmentEntity.getLong("size");

                    Map<String, Object> map = new HashMap<>(16);
                    map.put("filename", entryAttachmentFileName);
                    map.put("filesize", size);
                    map.put("filesizeformat", formatFileSize(size));
                    map.put("filelocation", "B");
                    map.put("conmodel", conModel);
                    map.put("conmodelnum", conModel.getString("number"));
                    map.put("conmodelseq", seq);
                    map.put("fileurl", entryAttachmentEntity.getString("url"));
                    map.put("filetype", entryAttachmentEntity.getString("type"));
                    entryFileMap.add(map);
                }
            }
        }
        List<Map<String, Object>> attList = this.getConModelAttList(conFormId, conModelMap);
        // Attachment-table rows come first and the entry-field files are appended, but the sort
        // below sets the final order.
        attList.addAll(entryFileMap);
        int size = attList.size();
        if (size > 0) {
            // The sort is by model number descending, then by seq ascending. For models "M2" and
            // "M1", all M2 rows come first, and inside each model the attachment-table rows (seq
            // -1) precede entry files with seq 1, 2 and so on. Rows with equal keys keep their
            // query order.
            attList = attList.stream()
                    .sorted(Comparator.comparing((Map<String, Object> fileRow) -> (String) fileRow.get("conmodelnum"), Comparator.reverseOrder())
                    .thenComparing((Map<String, Object> fileRow) -> (Integer) fileRow.get("conmodelseq")))
                    .collect(Collectors.toList());
            // Every map key is written as an entry field on row i, so each key must name a field
            // of entryentity.
            model.batchCreateNewEntryRow("entryentity", size);
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = attList.get(i);
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    model.setValue(entry.getKey(), entry.getValue(), i);
                }
            }
        }
    }

    /**
     * 获取模型合同附件数据
     */
    private List<Map<String, Object>> getConModelAttList(String conFormId, Map<String, DynamicObject> conModelMap) {
        List<Map<String, Object>> attList = new ArrayList<>();

        QFilter attachmentFilter = new QFilter("fbilltype", QCP.equals, conFormId)
                .and("finterid", QCP.in, conModelMap.keySet());
        // Looks up the attachments bound to the loaded models for this form id, newest first by
        // creation time.
        try (DataSet attachmentDataSet = QueryServiceHelper.queryDataSet("SelectModelFilePlugin#afterCreateNewData",
                "bos_attachment",
                "id,fbilltype,finterid,fattachmentsize,fattachmentname,fattachmentpanel," +
                        "fentryinterid,fextname,ffileid",
                attachmentFilter.toArray(), "fcreatetime desc")) {

            for (Row row : attachmentDataSet) {
                DynamicObject conModel = conModelMap.get(row.getString("finterid"));
                if (conModel == null) {
                    continue;
                }

                Map<String, Object> map = new HashMap<>(16);
                // The size is read as a string and parsed, so a non-numeric value throws
                // NumberFormatException.
                long size = Long.parseLong(row.getString("fattachmentsize"));
                map.put("attachmentid", row.getLong("id"));
                map.put("filename", row.getString("fattachmentname"));
                map.put("filesize", size);
                map.put("filesizeformat", formatFileSize(size));
                // Location is "A" when fentryinterid is empty and "B" otherwise, the same code
                // used for entry-field files.
                map.put("filelocation", StringUtils.isEmpty(row.getString("fentryinterid")) ? "A" : "B");
                map.put("conmodel", conModel);
                map.put("conmodelnum", conModel.getString("number"));
                // A seq of -1 sorts these rows ahead of the same model's entry files, whose seq
                // comes from their entry rows.
                map.put("conmodelseq", -1);
                map.put("filetype", row.getString("fextname"));
                map.put("fileurl", row.getString("ffileid"));
                attList.add(map);
            }
        }

        return attList;
    }

    /**
     * 获取选择的模型合同附件信息
     */
    private List<Map<String, Object>> getSelectAttachmentFileList() {
        List<Map<String, Object>> list = new ArrayList<>();

        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        String conAppId = (String) showParameter.getCustomParam("conAppId");
        String conFormId = (String) showParameter.getCustomParam("conFormId");
        Object conPkId = showParameter.getCustomParam("conPkId");

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // If no grid rows are selected, the list stays empty and afterDoOperation returns nothing
        // to the parent.
        if (selectRows == null || selectRows.length == 0) {
            return list;
        }

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (int selectRow : selectRows) {
            String fileName = (String) this.getModel().getValue("filename", selectRow);
            Integer fileSize = (Integer) this.getModel().getValue("filesize", selectRow);
            String fileUrl = (String) this.getModel().getValue("fileurl", selectRow);
            String fileType = (String) this.getModel().getValue("filetype", selectRow);
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
                // Each selected file is read from the attachment file service and copied into the
                // temp cache for 3600 seconds.
                String url = tempFileCache.saveAsFullUrl(fileName, new BufferedInputStream(inputStream), 3600);
                // Only an Integer 0 keeps the temporary URL, which matches the temporary path in
                // bindModelContract. Any other id, for example a Long 123, moves the file into the
                // file service under the app, form and id.
                if (!(conPkId instanceof Integer) || (Integer) conPkId != 0) {
                    url = AttachmentServiceHelper.saveTempToFileService(url, conAppId, conFormId, conPkId, fileName);
                }

                Map<String, Object> map = new HashMap<>(8);
                map.put("type", fileType);
                map.put("url", url);
                map.put("uid", AttachmentServiceHelper.generateUid());
                map.put("name", fileName);
                map.put("size", fileSize.toString());
                list.add(map);
            } catch (IOException e) {
                log.error("获取附件失败。", e);
                throw new KDBizException(
                        ResManager.loadKDString("获取附件失败。", "SelectModelFilePlugin_1", "conc-cons"));
            }
        }

        return list;
    }

    /**
     * 获取文件地址
     */
    private Object getFileUrl(TempFileCache tempFileCache, String urlStr, String fileName) {
        // For an Integer 0 conPkId, the uploaded file is copied into the temp cache for 3600
        // seconds and that URL is used. A read failure fails the upload. Any other conPkId keeps
        // the uploaded URL unchanged.
        Object conPkId =this.getView().getFormShowParameter().getCustomParam("conPkId");
        if (conPkId instanceof Integer && (Integer) conPkId == 0){
            String url="";
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(urlStr)) {
                url = tempFileCache.saveAsFullUrl(fileName, new BufferedInputStream(inputStream), 3600);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return url;
        }
        return urlStr;
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long size) {
        int kbUnit = 1024;
        int mbUnit = kbUnit * kbUnit;
        // Uses 1024-based units with two decimals rounded half up. For example, 1536 gives
        // "1.50KB", 1048576 gives "1.00MB" and 1023 gives "1023B".
        if (size >= mbUnit) {
            return BigDecimal.valueOf(size)
                    .divide(BigDecimal.valueOf(mbUnit), 2, RoundingMode.HALF_UP)
                    + "MB";
        } else if (size >= kbUnit) {
            return BigDecimal.valueOf(size)
                    .divide(BigDecimal.valueOf(kbUnit), 2, RoundingMode.HALF_UP)
                    + "KB";
        }

        return size + "B";
    }
}
