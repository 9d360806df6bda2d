/*
 * Manages the two kinds of attachment record used by contract bills. An attachment-field file
 * starts as a bd_attachment row with status A. That row points at a temp-file cache entry and
 * carries the page id. genTempAttachmentField and copyToTempAttachmentField create these rows.
 * persistTempAttachmentField runs once the bill exists: it uploads the rows the bill still
 * references and marks them B. Panel attachments are bos_attachment rows keyed by form id, bill pk
 * and panel key, and panelFilter builds that key for both removal and copying. Every copy uploads
 * a new file, so each copy gets its own stored file.
 */
package kd.conc.conbs.business.helper;

import java.io.InputStream;
import java.util.Date;
import java.util.StringJoiner;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同附件帮助类：附件字段的临时附件的生成与持久化，附件面板附件的删除与复制
 */
public class ConAttachmentHelper {
    /**
     * bd_attachment holds attachment-field records and bos_attachment holds attachment-panel
     * records.
     */
    private static final String ATTACHMENT = "bd_attachment";
    private static final String PANEL_ATTACHMENT = "bos_attachment";
    /** 附件状态：临时 */
    private static final String STATUS_TEMP = "A";
    /** 附件状态：已保存 */
    private static final String STATUS_SAVED = "B";
    /** 临时文件缓存时长（秒） */
    private static final int TEMP_TIMEOUT = 3600;

    /**
     * 生成临时附件：文件在临时文件缓存中，附件记录挂在页面上，保存单据时再持久化
     *
     * @param entityNum 单据标识
     * @param pk        文件来源的主键
     * @param pageId    页面id
     * @param attKey    附件字段标识
     * @return 临时附件
     */
    public static DynamicObject genTempAttachmentField(String entityNum, Long pk, String pageId, String attKey,
            String fileName, int size, String type, String url) {
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
        // The number joins the bill, field and source pk, e.g. "bill_att_1001" for pk 1001.
        // Repeated calls for the same source therefore give the same number, and a null pk becomes
        // the text "null".
        attachment.set("number", entityNum + "_" + attKey + "_" + pk);
        attachment.set("name", fileName);
        attachment.set("size", size);
        attachment.set("type", type);
        attachment.set("url", url);
        attachment.set("status", STATUS_TEMP);
        // persistTempAttachmentField later finds the record by this page id together with status
        // A.
        attachment.set("pageid", pageId);
        attachment.set("entitynum", entityNum);
        attachment.set("fieldkey", attKey);
        attachment.set("creator_id", RequestContext.get().getCurrUserId());
        attachment.set("createtime", new Date());
        // The record is saved at once, before the bill exists; rows the bill never comes to
        // reference stay at status A.
        SaveServiceHelper.save(new DynamicObject[]{attachment});
        return attachment;
    }

    /**
     * 复制附件到附件字段的临时附件：文件复制到临时文件缓存，附件记录挂在页面上
     *
     * @param attachment 源附件
     * @param entityName 单据标识
     * @param pageId     页面id
     * @param fieldKey   附件字段标识
     * @return 临时附件
     */
    public static DynamicObject copyToTempAttachmentField(DynamicObject attachment, String entityName, String pageId, String fieldKey) {
        String name = attachment.getString("name");
        // The source pk becomes part of the new number, and the file is copied into the cache, so
        // the temp attachment does not point at the source's file.
        return genTempAttachmentField(entityName, (Long) attachment.getPkValue(), pageId, fieldKey, name,
                attachment.getInt("size"), attachment.getString("type"), copyToCache(name, attachment.getString("url")));
    }

    /**
     * 附件字段的文件名，以逗号隔开
     */
    public static String buildAttachmentNames(DynamicObjectCollection attachments) {
        StringJoiner names = new StringJoiner(",");
        for (DynamicObject row : attachments) {
            // Each row of a multi-select attachment field wraps the attachment in fbasedataid.
            // Empty rows are skipped, so no blank names appear between commas, and an empty field
            // gives "".
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            if (attachment != null) {
                names.add(attachment.getString("name"));
            }
        }
        return names.toString();
    }

    /**
     * 复制文件到临时文件缓存
     *
     * @param fileName 文件名
     * @param url      文件服务器路径或临时文件地址
     * @return 临时文件地址
     */
    public static String copyToCache(String fileName, String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The url may name either a stored file or a temp-cache entry; the file service is asked
        // first and the cache is the fallback.
        InputStream in = fileService.exists(url) ? fileService.getInputStream(url) : tempFileCache.getInputStream(url);
        // The copy expires from the cache after TEMP_TIMEOUT seconds, so it has to be persisted
        // within that hour.
        return tempFileCache.saveAsFullUrl(fileName, in, TEMP_TIMEOUT);
    }

    /**
     * 将页面上生成的、被单据引用的临时附件上传到文件服务器，并更新附件的地址和状态
     *
     * @param billPk 单据主键
     * @param pageId 页面id
     */
    public static void persistTempAttachmentField(Long billPk, String pageId) {
        QFilter filter = new QFilter("pageid", "=", pageId).and("status", "=", STATUS_TEMP);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Loads every temp attachment made on this page, whatever bill or field it was created
        // for.
        for (DynamicObject attachment : BusinessDataServiceHelper.load(ATTACHMENT, "id,name,url,entitynum,fieldkey", filter.toArray())) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billPk, attachment.getString("entitynum"));
            // An attachment the user removed before saving is no longer referenced by the bill, so
            // it is skipped and stays temporary. If the bill is not found, every row is skipped.
            if (bill == null || !isReferenced(bill, attachment.getString("fieldkey"), attachment.getPkValue())) {
                continue;
            }
            // The stored path is /entity/billPk/attachmentId/name, e.g. /bill/10/55/a.docx, so
            // files of different bills and attachments get different paths.
            String path = String.format("/%s/%s/%s/%s", attachment.getString("entitynum"), billPk,
                    attachment.getPkValue(), attachment.getString("name"));
            // The upload reads the cached file through the old url, and the value it returns
            // replaces url so that later reads go to the file service.
            attachment.set("url", fileService.upload(new FileItem(attachment.getString("name"), path,
                    tempFileCache.getInputStream(attachment.getString("url")))));
            attachment.set("status", STATUS_SAVED);
            // Each attachment is updated on its own, so a failure partway through leaves the
            // earlier ones already saved with status B.
            SaveServiceHelper.update(new DynamicObject[]{attachment});
        }
    }

    /**
     * 单据（表头或分录）的附件字段是否引用了该附件
     */
    private static boolean isReferenced(DynamicObject row, String fieldKey, Object attachmentId) {
        // Walks only the collection properties of a row. A child with fbasedataid is an
        // attachment-field row: it matches when the collection name equals fieldKey, ignoring
        // case, and fbasedataid_id equals attachmentId. Any other collection is treated as an
        // entry, and its rows are searched recursively.
        for (DynamicProperty property : row.getDataEntityType().getProperties()) {
            if (!property.isCollection()) {
                continue;
            }
            for (DynamicObject child : (DynamicObjectCollection) row.get(property.getName())) {
                // 附件字段的行引用附件，分录行再往下找
                if (child.containsProperty("fbasedataid")
                        ? property.getName().equalsIgnoreCase(fieldKey) && attachmentId.equals(child.get("fbasedataid_id"))
                        : isReferenced(child, fieldKey, attachmentId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 删除单据附件面板上的附件
     */
    public static void removeAttachments(String formId, Object pk, String attachKey) {
        // Deletes every panel record of that bill and panel key, not just a single attachment.
        DeleteServiceHelper.delete(PANEL_ATTACHMENT, panelFilter(formId, pk, attachKey).toArray());
    }

    /**
     * 将源单附件面板上的附件（含文件）复制到目标单的附件面板
     */
    public static void copyAttachments(String srcFormId, Long srcPk, String srcAttachKey, String tgtFormId, Object tgtPk, String tgtAttachKey) {
        DynamicObject[] srcAttachments = BusinessDataServiceHelper.load(PANEL_ATTACHMENT,
                "fattachmentname,fextname,fattachmentsize,ffileid", panelFilter(srcFormId, srcPk, srcAttachKey).toArray());
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DynamicObject[] tgtAttachments = new DynamicObject[srcAttachments.length];
        for (int i = 0; i < srcAttachments.length; i++) {
            // A global id gives each copy a unique number and its own path segment, so copies with
            // the same name do not overwrite one another.
            String uid = String.valueOf(DB.genGlobalLongId());
            String name = srcAttachments[i].getString("fattachmentname");
            String path = tgtFormId + "/" + tgtPk + "/" + uid + "/" + name;
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(PANEL_ATTACHMENT);
            attachment.set("fnumber", uid);
            attachment.set("fbilltype", tgtFormId);
            // finterid is stored as text, which matches panelFilter's comparison against
            // String.valueOf(pk).
            attachment.set("finterid", String.valueOf(tgtPk));
            attachment.set("fattachmentpanel", tgtAttachKey);
            attachment.set("fattachmentname", name);
            attachment.set("fextname", srcAttachments[i].getString("fextname"));
            attachment.set("fattachmentsize", srcAttachments[i].getLong("fattachmentsize"));
            attachment.set("fcreatemen", RequestContext.get().getCurrUserId());
            attachment.set("fcreatetime", new Date());
            // The source file is read through its ffileid and uploaded again, and the returned id
            // becomes the copy's ffileid.
            attachment.set("ffileid", fileService.upload(new FileItem(name, path,
                    fileService.getInputStream(srcAttachments[i].getString("ffileid")))));
            tgtAttachments[i] = attachment;
        }
        // All copies are saved in one call after every upload has finished; when the source has no
        // attachments, an empty array is saved.
        SaveServiceHelper.save(tgtAttachments);
    }

    private static QFilter panelFilter(String formId, Object pk, String attachKey) {
        // String.valueOf makes Long and String pks equal here: 10L and "10" both match "10".
        return new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pk))
                .and("fattachmentpanel", "=", attachKey);
    }
}
