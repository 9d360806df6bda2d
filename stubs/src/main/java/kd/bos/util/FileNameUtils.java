// Stand-in of the host platform (kd.bos): the storage path of an attachment file.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, String uid, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachments/" + uid + "/" + fileName;
    }

    public static String getAttachmentFileName(String tenantId, String accountId, Object formId, Object appId,
        Object uid, String fileName) {
        return String.format("/%s/%s/%s/%s/%s/%s", tenantId, accountId, appId, formId, uid, fileName);
    }
}
