package kd.conc.conbs.business.service.weboffice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.WebOffice;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * 在线文档服务的默认实现（WPS）
 */
public class WebOfficeServiceImpl implements WebOfficeService {

    @Override
    public void setShowNoChangeTip(WebOffice webOffice, boolean show) {
        webOffice.setShowNoChangeTip(show);
    }

    @Override
    public void save(WebOffice webOffice, String callbackId) {
        // 以文档自身的名称保存
        webOffice.save(null, callbackId);
    }

    @Override
    public void enableProtect(WebOffice webOffice, String password, ProtectEditModeEnum mode) {
        webOffice.protect(mode.getValue(), password);
    }

    @Override
    public void disableProtect(WebOffice webOffice, String password) {
        webOffice.unprotect();
    }

    @Override
    public void triggerAfterSaveEvent(WebOffice webOffice, String id) {
        Map<String, Object> data = new HashMap<>(1);
        data.put("id", id);
        webOffice.raiseCustomEvent(data);
    }

    @Override
    public void addMarkInRange(WebOffice webOffice, MarkBook markBook) {
        webOffice.addBookmark(markBook.getName());
    }

    @Override
    public void setReadOnly(WebOffice webOffice, Boolean readOnly) {
        webOffice.setReadOnly(Boolean.TRUE.equals(readOnly));
    }
}
