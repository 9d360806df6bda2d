// Stand-in of the host platform (kd.bos): the file service's path helper.
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import kd.bos.form.control.UrlUtil;

public class FileServiceExt {
    /** The storage path of a url: its decoded "path" parameter, or the url itself when it has none. */
    public String getRealPath(String url) {
        String path = UrlUtil.getParam(url, "path");
        return path == null ? url : URLDecoder.decode(path, StandardCharsets.UTF_8);
    }
}
