// Stand-in of the host platform (kd.bos): an attachment panel: the files stored for the form's record
// under the panel's key (bos_attachment), and those uploaded to it on the page, each a map (uid, name,
// url, ...); it tells its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    private Object billPk() {
        Object pk = getView() == null || getView().getModel() == null || getView().getModel().getDataEntity() == null
            ? null : getView().getModel().getDataEntity().getPkValue();
        return pk == null || "0".equals(String.valueOf(pk)) ? null : pk;
    }

    /** The panel's files as they are now (a copy: the stored ones, then the page's own). */
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> files = new ArrayList<>();
        Object pk = billPk();
        if (pk != null) {
            files.addAll(AttachmentServiceHelper.getAttachments(getView().getEntityId(), pk, getKey()));
        }
        files.addAll(attachmentData);
        return files;
    }

    /** A file uploaded to the panel on the page. */
    public void addAttachment(Map<String, Object> file) {
        attachmentData.add(file);
    }

    /** Takes the file (by uid) off the panel; a stored one is removed from the bill. */
    public void remove(Map<String, Object> file) {
        Object uid = file.get("uid");
        if (!attachmentData.removeIf(f -> f == file || uid != null && uid.equals(f.get("uid"))) && billPk() != null) {
            AttachmentServiceHelper.remove(getView().getEntityId(), billPk(), uid);
        }
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
