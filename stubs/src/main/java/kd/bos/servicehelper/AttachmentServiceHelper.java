// Stand-in of the host platform (kd.bos): attachment services. The files of a bill's attachment panel
// are bos_attachment records (form, bill pk as text, panel, uid, name, size, stored path, uploader,
// time) whose bytes the file service holds; uploads come from the temp file cache or the file service.
package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Files;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** The size in bytes of the stored file. */
    public static int getFileSizeByPath(String path) {
        return (int) Files.STORAGE.getFileSize(path);
    }

    /** Moves a temp file into file storage for the bill's attachment; gives back its stored path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name,
        boolean isAttachmentField, boolean deleteTemp) {
        String path = Files.STORAGE.upload(new FileItem(name, "/" + formId + "/" + pk + "/" + generateUid() + "/" + name,
            Files.TEMP.getInputStream(tempUrl)));
        if (deleteTemp) {
            Files.TEMP.remove(tempUrl);
        }
        return path;
    }

    /** A new unique id for an uploaded file. */
    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static final String ATTACHMENT = "bos_attachment";

    private static QFilter panelFilter(String formId, Object pk, String panel) {
        return new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pk))
            .and("fattachmentpanel", "=", panel);
    }

    /** The files of the bill's panel, each a map: uid, name, url (download url), relativeUrl (stored
     * path), attPkId, size, type, creator, createdate. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panel) {
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject att : Store.load(ATTACHMENT, panelFilter(formId, pk, panel).toArray())) {
            Map<String, Object> file = new HashMap<>();
            String path = att.getString("ffileid");
            file.put("uid", att.getString("fnumber"));
            file.put("name", att.getString("fattachmentname"));
            file.put("url", UrlService.getAttachmentFullUrl(URLEncoder.encode(path, StandardCharsets.UTF_8)));
            file.put("relativeUrl", path);
            file.put("attPkId", att.getPkValue());
            file.put("size", att.getLong("fattachmentsize"));
            file.put("type", att.getString("fextname"));
            file.put("creator", att.get("fcreatemen_id"));
            file.put("createdate", att.getDate("fcreatetime"));
            files.add(file);
        }
        return files;
    }

    public static void remove(String formId, Object pk, Object uid) {
        QFilter filter = new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pk))
            .and("fnumber", "=", String.valueOf(uid));
        Store.load(ATTACHMENT, filter.toArray()).forEach(att -> Store.delete(ATTACHMENT, att.getPkValue()));
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name) {
        return saveTempToFileService(tempUrl, appId, formId, pk, name, false, false);
    }

    /** Binds the files (maps: uid, name, url of a temp or stored file, size) to the bill's panel. */
    public static void upload(String formId, Object pk, String panel, List<Map<String, Object>> files) {
        for (Map<String, Object> file : files) {
            String name = String.valueOf(file.get("name"));
            String url = String.valueOf(file.get("url"));
            String path = Files.STORAGE.exists(url) ? url : saveTempToFileService(url, null, formId, pk, name);
            DynamicObject att = new DynamicObject(Metadata.get(ATTACHMENT));
            att.set("fnumber", file.get("uid"));
            att.set("fbilltype", formId);
            att.set("finterid", String.valueOf(pk));
            att.set("fattachmentpanel", panel);
            att.set("fattachmentname", name);
            att.set("fextname", name.substring(name.lastIndexOf('.') + 1));
            att.set("fattachmentsize", Files.STORAGE.getFileSize(path));
            att.set("ffileid", path);
            att.set("fcreatemen", RequestContext.get().getCurrUserId());
            att.set("fcreatetime", new Date());
            Store.save(att);
        }
    }

    /** Puts the files on the panel of an open page (not yet bound to a bill). */
    public static void uploadTemp(String formId, String pageId, String panel, List<Map<String, Object>> files) {
        FormView view = Forms.opened(pageId);
        AttachmentPanel attachmentPanel = view.getControl(panel);
        files.forEach(attachmentPanel::addAttachment);
    }
}
