// Stand-in of the host platform (kd.bos): the download url of a stored attachment file (its path kept
// at the end, so the url ends with the file's extension).
package kd.bos.url;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        return "http://localhost/attachment/download.do?path=" + path;
    }

    /** The address of this server. */
    public static String getDomainContextUrl() {
        return "http://localhost";
    }
}
