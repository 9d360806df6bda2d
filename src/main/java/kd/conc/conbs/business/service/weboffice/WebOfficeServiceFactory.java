package kd.conc.conbs.business.service.weboffice;

/**
 * 在线文档服务工厂
 */
public class WebOfficeServiceFactory {
    /**
     * 取在线文档服务
     *
     * @return 在线文档服务
     */
    public static WebOfficeService getWebOfficervice() {
        return new WebOfficeService();
    }
}
