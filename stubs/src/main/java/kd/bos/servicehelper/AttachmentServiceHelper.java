// Stand-in of the host platform (kd.bos): attachment services.
package kd.bos.servicehelper;

import kd.bos.fileservice.FileItem;
import kd.bos.host.Files;

import java.util.UUID;

public class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** The size in bytes of the stored file. */
    public static int getFileSizeByPath(String path) {
        return (int) Files.STORAGE.getFileSize(path);
    }

    /** Moves a temp file into file storage for the bill's attachment; gives back its stored path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name,
        boolean isAttachmentField, boolean deleteTemp) {
        String path = Files.STORAGE.upload(new FileItem(name, "/" + formId + "/" + pk + "/" + generateUid() + "/" + name,
            Files.TEMP.getInputStream(tempUrl)));
        if (deleteTemp) {
            Files.TEMP.remove(tempUrl);
        }
        return path;
    }

    /** A new unique id for an uploaded file. */
    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
