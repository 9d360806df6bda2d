package kd.conc.conbs.business.service.weboffice;

/**
 * 在线文档服务工厂
 */
public class WebOfficeServiceFactory {
    private static final WebOfficeService SERVICE = new WebOfficeService();

    /**
     * 在线文档服务
     */
    public static WebOfficeService getWebOfficervice() {
        return SERVICE;
    }
}
