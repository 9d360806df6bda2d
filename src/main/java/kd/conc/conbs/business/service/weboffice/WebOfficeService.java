package kd.conc.conbs.business.service.weboffice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeMark;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * 在线文档服务（默认，WPS）：向在线文档控件发送书签、保存、只读与保护指令
 */
public class WebOfficeService {
    /**
     * 定位到书签
     *
     * @param webOffice 在线文档控件
     * @param bookmark  书签名
     */
    public void locate(WebOffice webOffice, String bookmark) {
        webOffice.locateMark(bookmark);
    }

    /**
     * 修改书签内容（文本类型）
     *
     * @param webOffice 在线文档控件
     * @param markBook  书签：名称与内容
     */
    public void modifyMark(WebOffice webOffice, MarkBook markBook) {
        webOffice.modifyMarks(Collections.singletonList(new WebOfficeMark(markBook.getName(), markBook.getValue())));
    }

    /**
     * 按字符位置添加书签
     *
     * @param webOffice 在线文档控件
     * @param markBook  书签：名称与位置
     */
    public void addMarkInRange(WebOffice webOffice, MarkBook markBook) {
        webOffice.addMarkInRange(markBook.getName(), markBook.getStart(), markBook.getEnd());
    }

    /**
     * 设置文档无修改时保存是否提示
     */
    public void setShowNoChangeTip(WebOffice webOffice, boolean show) {
        webOffice.setShowNoChangeTip(show);
    }

    /**
     * 以文档自身的名称保存并上传，保存结果以自定义事件返回（id 为 callbackId）
     */
    public void save(WebOffice webOffice, String callbackId) {
        webOffice.save(null, callbackId);
    }

    /**
     * 开启文档保护
     *
     * @param password 保护密码，可为空
     */
    public void enableProtect(WebOffice webOffice, String password, ProtectEditModeEnum mode) {
        webOffice.protect(mode.getValue(), password);
    }

    /**
     * 解除文档保护
     */
    public void disableProtect(WebOffice webOffice, String password) {
        webOffice.unprotect();
    }

    /**
     * 触发保存后事件：文档以自定义事件返回 id
     */
    public void triggerAfterSaveEvent(WebOffice webOffice, String id) {
        Map<String, Object> data = new HashMap<>(1);
        data.put("id", id);
        webOffice.raiseCustomEvent(data);
    }

    /**
     * 设置文档只读
     */
    public void setReadOnly(WebOffice webOffice, Boolean readOnly) {
        webOffice.setReadOnly(Boolean.TRUE.equals(readOnly));
    }
}
