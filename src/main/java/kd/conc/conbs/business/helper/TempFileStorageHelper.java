package kd.conc.conbs.business.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;

/**
 * 临时文件存储帮助类
 */
public class TempFileStorageHelper {

    /**
     * 备份原始附件：将临时文件存入文件服务器，挂在单据及附件标识下，保存失败时编辑内容不丢失
     *
     * @param tempUrl   临时文件地址
     * @param fileName  文件名
     * @param bill      单据
     * @param attachKey 附件标识
     * @param view      页面
     * @return 备份文件的存储路径，临时文件不存在时为 null
     */
    public static String backUpAttachment(String tempUrl, String fileName, DynamicObject bill, String attachKey,
            IFormView view) {
        if (!CacheFactory.getCommonCacheFactory().getTempFileCache().exists(tempUrl)) {
            return null;
        }
        String path = String.format("/backup/%s/%s/%s/%s/%s", bill.getDataEntityType().getName(), bill.getPkValue(),
                attachKey, view.getPageId(), fileName);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path,
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)));
    }
}
