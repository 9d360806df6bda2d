package kd.conc.conbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件帮助类
 */
public class ConAttachmentHelper {

    /**
     * 删除单据附件面板上的附件
     */
    public static void removeAttachments(String formId, Object pk, String attachKey) {
        DeleteServiceHelper.delete("bos_attachment", panelFilter(formId, pk, attachKey).toArray());
    }

    /**
     * 将源单附件面板上的附件（含文件）复制到目标单的附件面板
     */
    public static void copyAttachments(String srcFormId, Long srcPk, String srcAttachKey, String tgtFormId, Object tgtPk, String tgtAttachKey) {
        DynamicObject[] srcAttachments = BusinessDataServiceHelper.load("bos_attachment",
                "fnumber,fattachmentname,fattachmentsize,ffileid", panelFilter(srcFormId, srcPk, srcAttachKey).toArray());
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        DynamicObject[] tgtAttachments = new DynamicObject[srcAttachments.length];
        for (int i = 0; i < srcAttachments.length; i++) {
            String uid = String.valueOf(DB.genGlobalLongId());
            String name = srcAttachments[i].getString("fattachmentname");
            String path = tgtFormId + "/" + tgtPk + "/" + uid + "/" + name;
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            attachment.set("fnumber", uid);
            attachment.set("fbilltype", tgtFormId);
            attachment.set("finterid", String.valueOf(tgtPk));
            attachment.set("fattachmentpanel", tgtAttachKey);
            attachment.set("fattachmentname", name);
            attachment.set("fattachmentsize", srcAttachments[i].getInt("fattachmentsize"));
            attachment.set("ffileid", fileService.upload(new FileItem(name, path,
                    fileService.getInputStream(srcAttachments[i].getString("ffileid")))));
            tgtAttachments[i] = attachment;
        }
        SaveServiceHelper.save(tgtAttachments);
    }

    private static QFilter panelFilter(String formId, Object pk, String attachKey) {
        return new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pk))
                .and("fattachmentpanel", "=", attachKey);
    }
}
