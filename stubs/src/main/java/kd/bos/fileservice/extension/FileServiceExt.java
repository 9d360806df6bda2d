// Stand-in of the host platform (kd.bos): the file service's extension: the stored path behind a
// path or an attachment url.
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import kd.bos.form.control.UrlUtil;

public class FileServiceExt {
    public String getRealPath(String path) {
        String param = UrlUtil.getParam(path, "path");
        return param == null ? path : URLDecoder.decode(param, StandardCharsets.UTF_8);
    }
}
