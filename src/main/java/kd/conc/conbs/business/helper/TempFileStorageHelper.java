/*
 * Moves files into a bill's attachment entry. saveAttachPanelToTempAttachField copies a panel file
 * into the temporary file cache and registers it as a temporary attachment through
 * ConAttachmentHelper. It then points the bill's main-contract row at that attachment through the
 * form model, so the view shows the change before the bill is saved. backUpAttachment copies a
 * temporary file to a path on the attachment file server built from the bill, field and page.
 */
package kd.conc.conbs.business.helper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

/**
 * 临时文件存储帮助类：附件面板文件存为临时附件，临时文件备份
 */
public class TempFileStorageHelper {
    private static final String ATTACH_ENTRY = "attentry";
    private static final String ATTACHMENT = "attachment";

    /**
     * 将附件面板上传的文件存为单据主合同行的临时附件，保存单据时持久化
     *
     * @param bill       单据
     * @param sourceUrl  文件地址（可为编码后的地址）
     * @param sourceName 源文件名
     * @param fileName   临时附件的文件名，为空时用源文件名
     * @param view       单据视图
     * @return 临时附件
     */
    public static DynamicObject saveAttachPanelToTempAttachField(DynamicObject bill, String sourceUrl, String sourceName,
            String fileName, IFormView view) {
        String name = fileName == null ? sourceName : fileName;
        // The URL is decoded as UTF-8 first, so an address with %-escapes is copied from its plain
        // form.
        String tempUrl = ConAttachmentHelper.copyToCache(name, URLDecoder.decode(sourceUrl, StandardCharsets.UTF_8));
        // The type is the text after the last dot: "a.v2.docx" gives "docx", and a name with no
        // dot gives "".
        String type = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        DynamicObject attachment = ConAttachmentHelper.genTempAttachmentField(view.getEntityId(), (Long) bill.getPkValue(),
                view.getPageId(), ATTACHMENT, name, 0, type, tempUrl);
        IDataModel model = view.getModel();
        DynamicObject mainRow = ConEntityTplHelper.getMainContractAttachmentRow(bill);
        // An existing main row is reused at its index in the bill's entry; otherwise the model
        // appends a new row.
        int row = mainRow == null ? model.createNewEntryRow(ATTACH_ENTRY) : bill.getDynamicObjectCollection(ATTACH_ENTRY).indexOf(mainRow);
        model.setValue(ATTACHMENT, new Object[]{attachment.getPkValue()}, row);
        model.setValue("attachname", name, row);
        model.setValue("ismain", true, row);
        model.setValue("uploader", RequestContext.get().getCurrUserId(), row);
        model.setValue("uploadtime", new Date(), row);
        return attachment;
    }

    /**
     * 备份临时文件：保存失败时，把编辑器上传的临时文件存到文件服务器上单据、字段对应的备份目录，避免修改丢失
     *
     * @return 备份文件的路径
     */
    public static String backUpAttachment(String tempUrl, String fileName, DynamicObject bill, String attKey, IFormView view) {
        // For entity E, pk 1001, key "attachment", page "p1" and file "a.docx", the path is
        // "/backup/E/1001/attachment/p1/a.docx".
        String path = String.format("/backup/%s/%s/%s/%s/%s", bill.getDataEntityType().getName(), bill.getPkValue(),
                attKey, view.getPageId(), fileName);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path,
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)));
    }
}
