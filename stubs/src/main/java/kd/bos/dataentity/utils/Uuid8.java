// Stand-in of the host platform (kd.bos): short random ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
    /** Eight random characters. */
    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
