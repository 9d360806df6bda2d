// Stand-in of the host platform (kd.bos): the full download url of a stored attachment file.
package kd.bos.url;

public class UrlService {
    private static final String DOWNLOAD = "http://localhost/attachment/download.do?path=";

    public static String getAttachmentFullUrl(String encodedPath) {
        return DOWNLOAD + encodedPath;
    }

    /** The address of this server. */
    public static String getDomainContextUrl() {
        return "http://localhost";
    }
}
