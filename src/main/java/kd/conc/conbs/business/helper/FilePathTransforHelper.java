/*
 * Looks up an attachment-field record by its uid and form, and returns the record's url
 * URL-encoded as UTF-8 so it can go into a query string.
 */
package kd.conc.conbs.business.helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 文件路径转换帮助类
 */
public class FilePathTransforHelper {
    /**
     * 附件字段中该uid文件的下载地址（已编码）
     *
     * @param formId         单据标识
     * @param uid            文件uid
     * @param attachFieldKey 附件字段标识
     * @return 编码后的下载地址，文件不存在时为null
     */
    public static String UrlEncodeByUid(String formId, Object uid, String attachFieldKey) {
        // The uid is compared with the record's number as text, so a numeric uid and a string uid
        // find the same row.
        QFilter filter = new QFilter("number", "=", String.valueOf(uid)).and("entitynum", "=", formId);
        DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bd_attachment", "url", filter.toArray());
        return attachment == null ? null : URLEncoder.encode(attachment.getString("url"), StandardCharsets.UTF_8);
    }
}
