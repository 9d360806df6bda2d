// Stand-in of the host platform (kd.bos): urls of this server (a setting, kd.url, points them at this
// machine).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.url", "http://localhost:8080/ierp");
    }

    /** The download url of a stored attachment by its (url-encoded) path. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
