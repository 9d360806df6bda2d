// Stand-in of the licence service (an outside server). It always refuses: no product, feature group or
// form is licensed here, and nothing passes the check.
package kd.bos.license;

import java.util.HashMap;
import java.util.Map;

public final class LicenseService {
    private LicenseService() {
    }

    /** The licence of a feature (licence code) for a form: status (Boolean), msg, fsp (licence page). */
    public static Map<String, Object> check(String licenceCode, String formId) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", Boolean.FALSE);
        result.put("msg", String.format("当前产品许可不包含此功能（%s），请联系管理员购买许可。", formId == null ? licenceCode : formId));
        result.put("fsp", "");
        return result;
    }
}
