// Stand-in of the host platform (kd.bos): hands out the file storage (kept in memory by the host).
package kd.bos.fileservice;

import kd.bos.host.Files;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return Files.STORAGE;
    }
}
