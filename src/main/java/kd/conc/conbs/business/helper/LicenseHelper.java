/*
 * Checks product licenses through LicenseService. licenseCheck turns a failed check into a
 * cancelled form opening, and checkICAGLicense returns the raw check result for the AI review
 * feature.
 */
package kd.conc.conbs.business.helper;

import java.util.Map;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseService;

/**
 * 许可校验帮助类：向许可服务校验产品功能许可
 */
public class LicenseHelper {
    /** 智能审查（AI）功能组的许可编码 */
    private static final String ICAG_LICENSE = "ICAG";

    /**
     * 打开表单前校验许可，未获许可时取消打开并提示
     *
     * @param e           打开表单前事件
     * @param entityId    表单标识
     * @param licenseCode 许可编码
     */
    public static void licenseCheck(PreOpenFormEventArgs e, String entityId, String licenseCode) {
        Map<String, Object> result = LicenseService.check(licenseCode, entityId);
        // Any status other than exactly Boolean.TRUE, including a missing one, cancels the opening
        // and shows the service's msg.
        if (!Boolean.TRUE.equals(result.get("status"))) {
            e.setCancel(true);
            e.setCancelMessage((String) result.get("msg"));
        }
    }

    /**
     * 校验智能审查许可
     *
     * @return status：是否获得许可；msg：未获许可的提示；fsp：许可页面的显示参数
     */
    public static Map<String, Object> checkICAGLicense() {
        return LicenseService.check(ICAG_LICENSE, null);
    }
}
