// Stand-in of the host platform (kd.bos): a file path made safe for its kind of storage.
package kd.bos.web.actions.utils;

public class FilePathUtil {
    /** The path with back slashes made forward and "../" steps removed. */
    public static String dealPath(String path, String type) {
        return path == null ? null : path.replace('\\', '/').replace("../", "");
    }
}
