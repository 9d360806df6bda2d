// Stand-in of the host platform (kd.bos): the url of the web-office browser page for a bill.
package kd.bos.mvc.form.helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import kd.bos.url.UrlService;

public class WebOfficeBrowserHelper {
    public static String buildUrl(WebOfficeBrowserParam param) {
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl()).append("/weboffice/browser.html?formId=")
            .append(param.getFormId()).append("&status=").append(param.getStatus().name())
            .append("&hideAddressBar=").append(param.isHideAddressBar());
        if (param.getPkId() != null) {
            url.append("&pkId=").append(param.getPkId());
        }
        if (!param.getParams().isEmpty()) {
            url.append("&params=").append(URLEncoder.encode(JSON.toJSONString(param.getParams()), StandardCharsets.UTF_8));
        }
        return url.toString();
    }
}
