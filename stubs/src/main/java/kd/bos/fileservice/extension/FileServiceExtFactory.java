// Stand-in of the host platform (kd.bos): hands out the attachment file service's extension.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;

public class FileServiceExtFactory {
    public static FileServiceExt getAttachFileServiceExt() {
        return FileServiceFactory.getAttachmentFileService().getFileServiceExt();
    }
}
