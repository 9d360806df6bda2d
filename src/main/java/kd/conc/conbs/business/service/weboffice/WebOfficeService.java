package kd.conc.conbs.business.service.weboffice;

import kd.bos.form.control.WebOffice;

/**
 * 在线文档服务：向在线文档控件发送命令
 */
public class WebOfficeService {

    /**
     * 设置文档只读
     */
    public void setReadOnly(WebOffice webOffice, boolean readOnly) {
        webOffice.setReadOnly(readOnly);
    }
}
