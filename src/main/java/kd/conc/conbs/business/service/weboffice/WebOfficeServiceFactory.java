/*
 * Picks the online document service for the current attachment edit type. The edit type is read on
 * every call, and edit type "4" gets the Yozo subclass. Both instances are stateless singletons
 * shared by all callers.
 */
package kd.conc.conbs.business.service.weboffice;

import kd.bos.form.control.util.AttachmentParamUtil;

/**
 * 在线文档服务工厂：按附件编辑方式取服务（4 永中，其余为默认服务）
 */
public class WebOfficeServiceFactory {
    /** 编辑方式：永中 */
    private static final String EDIT_TYPE_YOZO = "4";
    private static final WebOfficeService SERVICE = new WebOfficeService();
    private static final WebOfficeService YOZO_SERVICE = new WebOfficeServiceImpl4Yozo();

    /**
     * 在线文档服务
     */
    public static WebOfficeService getWebOfficervice() {
        // Any other value, null included, gets the default service, because equals is called on
        // the constant.
        return EDIT_TYPE_YOZO.equals(AttachmentParamUtil.getEditType()) ? YOZO_SERVICE : SERVICE;
    }
}
