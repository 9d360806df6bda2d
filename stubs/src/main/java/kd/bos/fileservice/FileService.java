// Stand-in of the host platform (kd.bos): the file storage service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Stores the file under its path and gives back that path. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    boolean exists(String path);

    void delete(String path);

    long getFileSize(String path);

    /** The storage's extension: real paths of the paths it hands out. */
    kd.bos.fileservice.extension.FileServiceExt getFileServiceExt();
}
