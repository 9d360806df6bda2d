package kd.conc.conbs.business.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

/**
 * 临时文件备份帮助类
 */
public class TempFileStorageHelper {

    /**
     * 备份临时文件：保存失败时，把编辑器上传的临时文件存到文件服务器上单据、字段对应的备份目录，避免修改丢失
     *
     * @return 备份文件的路径
     */
    public static String backUpAttachment(String tempUrl, String fileName, DynamicObject bill, String attKey, IFormView view) {
        String path = String.format("/backup/%s/%s/%s/%s/%s", bill.getDataEntityType().getName(), bill.getPkValue(),
                attKey, view.getPageId(), fileName);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path,
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)));
    }
}
