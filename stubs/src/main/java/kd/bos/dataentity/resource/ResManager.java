// Stand-in of the host platform (kd.bos): gives back the text it is handed, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        // This stub ignores resourceId and systemType; the platform uses them to look up a
        // translation of the text.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
