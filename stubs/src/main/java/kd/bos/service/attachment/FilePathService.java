// Stand-in of the host platform (kd.bos): the storage path of an attachment url.
package kd.bos.service.attachment;

import kd.bos.fileservice.extension.FileServiceExtFactory;

public class FilePathService {
    public String getRealPath(String url) {
        return FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
    }
}
