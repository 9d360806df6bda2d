/*
 * Copies attachments between bills so that the target gets its own copy of every file.
 * copyContEntryAttachmentAToB duplicates entry rows in memory. For each attachment-field file it
 * calls copyAttachment, which uploads the file again and saves a new bd_attachment record.
 * copyFileAToB hands panel attachments to ConAttachmentHelper.copyAttachments. The target bill is
 * not saved here, so the caller must save it after copying entries.
 */
package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 文件存储帮助类
 */
public class FileStorageHandleHelper {

    /**
     * 将A单附件分录的行复制到B单，分录中的附件文件各复制一份
     *
     * @param src      A单（含附件分录）
     * @param target   B单
     * @param entryKey 附件分录标识
     */
    public static void copyContEntryAttachmentAToB(DynamicObject src, DynamicObject target, String entryKey) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entryKey);
        for (DynamicObject srcRow : src.getDynamicObjectCollection(entryKey)) {
            DynamicObject targetRow = targetRows.addNew();
            for (DynamicProperty property : srcRow.getDynamicObjectType().getProperties()) {
                String name = property.getName();
                // id and seq are left at the new row's own values, so the copied row keeps its own
                // identity and order.
                if ("id".equals(name) || "seq".equals(name)) {
                    continue;
                }
                if (property.isCollection()) {
                    // 多选附件字段：每个附件复制文件后作为新附件
                    for (DynamicObject file : srcRow.getDynamicObjectCollection(name)) {
                        targetRow.getDynamicObjectCollection(name).addNew()
                                .set("fbasedataid", copyAttachment(file.getDynamicObject("fbasedataid")));
                    }
                } else {
                    // Plain values, including base-data references, are copied as they are and
                    // stay shared with the source row.
                    targetRow.set(name, srcRow.get(name));
                }
            }
        }
    }

    /**
     * 将A单附件面板上的附件复制到B单的附件面板，文件各复制一份；A单为空时不复制
     *
     * @param appId        应用id
     * @param srcFormId    A单标识
     * @param srcPkId      A单主键
     * @param srcAttachKey A单附件面板标识
     * @param tgtFormId    B单标识
     * @param tgtPkId      B单主键
     * @param tgtAttachKey B单附件面板标识
     */
    public static void copyFileAToB(String appId, String srcFormId, Object srcPkId, String srcAttachKey,
            String tgtFormId, Object tgtPkId, String tgtAttachKey) {
        if (srcPkId == null) {
            return;
        }
        // The pk is parsed from its text, so either a Long or a numeric String works; non-numeric
        // text throws NumberFormatException.
        ConAttachmentHelper.copyAttachments(srcFormId, Long.valueOf(srcPkId.toString()), srcAttachKey,
                tgtFormId, tgtPkId, tgtAttachKey);
    }

    private static DynamicObject copyAttachment(DynamicObject attachment) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String name = attachment.getString("name");
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        copy.set("name", name);
        copy.set("size", attachment.getInt("size"));
        copy.set("type", attachment.getString("type"));
        // The path attachment/<global id>/<name> keeps copies with the same name apart, and the
        // value returned by the upload becomes the copy's url.
        copy.set("url", fileService.upload(new FileItem(name, "attachment/" + DB.genGlobalLongId() + "/" + name,
                fileService.getInputStream(attachment.getString("url")))));
        // Each copy is saved at once, before the target row that refers to it is saved.
        SaveServiceHelper.save(new DynamicObject[]{copy});
        return copy;
    }
}
