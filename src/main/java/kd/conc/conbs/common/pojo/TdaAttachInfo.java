/*
 * Attachment record for smart drafting that cannot change after construction: every field is final
 * and there are no setters.
 */
package kd.conc.conbs.common.pojo;

import java.util.Date;

/**
 * 智能起草的附件信息：附件id，上传人，上传时间，存储标识，附件名称，文件后缀，附件大小，版本号
 */
public class TdaAttachInfo {
    private final String uid;
    private final String uploaderName;
    private final Date uploadTime;
    private final String fileId;
    private final String fileName;
    private final String extName;
    /**
     * Size and version are kept as text, as given by the caller, and are not parsed here.
     */
    private final String size;
    private final String version;

    /**
     * Arguments are taken in the field order; all eight are strings except uploadTime, so swapped
     * string arguments compile without error.
     */
    public TdaAttachInfo(String uid, String uploaderName, Date uploadTime, String fileId, String fileName,
            String extName, String size, String version) {
        this.uid = uid;
        this.uploaderName = uploaderName;
        this.uploadTime = uploadTime;
        this.fileId = fileId;
        this.fileName = fileName;
        this.extName = extName;
        this.size = size;
        this.version = version;
    }

    public String getUid() {
        return uid;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public Date getUploadTime() {
        return uploadTime;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtName() {
        return extName;
    }

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }
}
