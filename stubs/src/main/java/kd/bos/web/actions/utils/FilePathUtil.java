// Stand-in of the host platform (kd.bos): makes a file path from a request safe to use: no way up
// ("..") and forward slashes only.
package kd.bos.web.actions.utils;

public class FilePathUtil {
    public static String dealPath(String path, String type) {
        if (path == null) {
            return null;
        }
        String safe = path.replace('\\', '/');
        while (safe.contains("../")) {
            safe = safe.replace("../", "");
        }
        return safe;
    }
}
