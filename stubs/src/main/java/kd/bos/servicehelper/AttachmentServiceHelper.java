// Stand-in of the host platform (kd.bos): attachment services.
package kd.bos.servicehelper;

import java.util.UUID;

public class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** A new unique id for an uploaded file. */
    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
