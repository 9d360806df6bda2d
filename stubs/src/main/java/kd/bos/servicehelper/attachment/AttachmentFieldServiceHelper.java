// Stand-in of the host platform (kd.bos): the files of attachment fields, kept as bd_attachment records
// whose bytes the file service holds.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.host.Files;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentFieldServiceHelper {
    private AttachmentFieldServiceHelper() {
    }

    /** Stores the uploaded files (maps with uid, name, url of the uploaded bytes, size) as attachments. */
    public static List<DynamicObject> saveAttachments(String entityId, String pageId, List<Map<String, Object>> files) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> file : files) {
            String name = String.valueOf(file.get("name"));
            String url = String.valueOf(file.get("url"));
            byte[] bytes = Files.TEMP.exists(url) ? Files.TEMP.bytes(url) : Files.STORAGE.bytes(url);
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            attachment.set("number", file.get("uid"));
            attachment.set("name", name);
            attachment.set("size", bytes == null ? 0 : bytes.length);
            attachment.set("url", Files.STORAGE.upload(new FileItem(name, "/" + entityId + "/" + file.get("uid") + "/" + name,
                new java.io.ByteArrayInputStream(bytes == null ? new byte[0] : bytes))));
            attachment.set("status", "B");
            attachment.set("pageid", pageId);
            attachment.set("entitynum", entityId);
            attachment.set("creator", RequestContext.get().getCurrUserId());
            attachment.set("createtime", new Date());
            attachment.set("modifytime", new Date());
            Store.save(attachment);
            saved.add(attachment);
        }
        return saved;
    }

    /** Removes the attachments of an attachment field. */
    public static void removeAttachmentsByAttPkIds(String formId, String tableName, Object[] attPks, Object entryPk) {
        for (Object pk : attPks) {
            Store.delete("bd_attachment", pk);
        }
    }
}
