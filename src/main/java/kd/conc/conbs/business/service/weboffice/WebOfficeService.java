package kd.conc.conbs.business.service.weboffice;

import kd.bos.form.control.WebOffice;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * 在线文档服务：通过在线文档控件操作打开的文档
 */
public interface WebOfficeService {

    /**
     * 设置文档无修改时保存是否提示
     */
    void setShowNoChangeTip(WebOffice webOffice, boolean show);

    /**
     * 保存文档并上传，保存结果以自定义事件返回（id 为 callbackId）
     */
    void save(WebOffice webOffice, String callbackId);

    /**
     * 开启文档保护
     *
     * @param password 保护密码，可为空
     */
    void enableProtect(WebOffice webOffice, String password, ProtectEditModeEnum mode);

    /**
     * 解除文档保护
     */
    void disableProtect(WebOffice webOffice, String password);

    /**
     * 触发保存后事件：文档以自定义事件返回 id
     */
    void triggerAfterSaveEvent(WebOffice webOffice, String id);

    /**
     * 在指定范围添加书签
     */
    void addMarkInRange(WebOffice webOffice, MarkBook markBook);

    /**
     * 设置文档只读
     */
    void setReadOnly(WebOffice webOffice, Boolean readOnly);
}
