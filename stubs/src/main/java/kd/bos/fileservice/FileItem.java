// Stand-in of the host platform (kd.bos): a file handed to the file service.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private Boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public Boolean getCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    /** False: a file already stored under the path is overwritten; true: it is kept under a new path. */
    public void setCreateNewFileWhenExists(Boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
