/*
 * Drives the online document control by sending it named commands, each with an argument map built
 * by args. Most calls send and forget. save, getDocumentInfo, addInitEventListener and
 * triggerAfterSaveEvent pass a callback id, and the control replies later under that id, so the
 * caller must keep the id to match the reply. modifyMark alone uses the control's modifyMarks API
 * instead of a command. The class holds no state, so one shared instance serves every form.
 */
package kd.conc.conbs.business.service.weboffice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeMark;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * 在线文档服务：向在线文档控件发送命令，需回复的命令由控件按回调标识回传
 */
public class WebOfficeService {

    /**
     * 设置文档只读
     */
    public void setReadOnly(WebOffice webOffice, boolean readOnly) {
        webOffice.command("readOnly", args("value", readOnly));
    }

    /**
     * 设置编辑器功能项（按钮、区域）是否可见
     */
    public void setVisible(WebOffice webOffice, String itemId, boolean visible) {
        // The map from args is mutable, so the second key is added to it before sending.
        Map<String, Object> args = args("item", itemId);
        args.put("value", visible);
        webOffice.command("visible", args);
    }

    /**
     * 设置文档未修改时是否提示
     */
    public void setShowNoChangeTip(WebOffice webOffice, boolean show) {
        webOffice.command("showNoChangeTip", args("value", show));
    }

    /**
     * 在文档的字符范围插入书签
     */
    public void addMarkInRange(WebOffice webOffice, MarkBook markBook) {
        // Positions come from the MarkBook position constructor; with the content constructor
        // start and end stay 0.
        Map<String, Object> args = args("name", markBook.getName());
        args.put("start", markBook.getStart());
        args.put("end", markBook.getEnd());
        webOffice.command("addMark", args);
    }

    /**
     * 修改书签内容（文本类型）
     */
    public void modifyMark(WebOffice webOffice, MarkBook markBook) {
        // Only the name and value are sent, so the MarkBook type is not used here.
        webOffice.modifyMarks(Collections.singletonList(new WebOfficeMark(markBook.getName(), markBook.getValue())));
    }

    /**
     * 删除书签
     */
    public void clearBookMark(WebOffice webOffice, List<String> names) {
        webOffice.command("clearMarks", args("names", names));
    }

    /**
     * 定位到书签
     */
    public void locate(WebOffice webOffice, String bookmarkName) {
        webOffice.command("locate", args("name", bookmarkName));
    }

    /**
     * 编辑器初始化完成后按回调标识回传
     */
    public void addInitEventListener(WebOffice webOffice, int delay, String callbackId) {
        Map<String, Object> args = args("id", callbackId);
        // The delay goes to the control unchanged; this class does not apply it.
        args.put("delay", delay);
        webOffice.command("initListener", args);
    }

    /**
     * 保存文档，保存结果按回调标识回传；文档有修改时先上传文件
     */
    public void save(WebOffice webOffice, String callbackId) {
        webOffice.command("save", args("id", callbackId));
    }

    /**
     * 按回调标识触发保存后事件
     */
    public void triggerAfterSaveEvent(WebOffice webOffice, String callbackId) {
        webOffice.command("afterSave", args("id", callbackId));
    }

    /**
     * 获取文档信息（段落范围、全文、书签），按回调标识回传
     */
    public void getDocumentInfo(WebOffice webOffice, WpsInfoParams params, String callbackId) {
        Map<String, Object> args = args("id", callbackId);
        // Both flags default to false in WpsInfoParams, so a fresh params object asks for neither
        // ranges nor full text.
        args.put("range", params.isRange());
        args.put("content", params.isContent());
        webOffice.command("documentInfo", args);
    }

    /**
     * 开启文档保护
     *
     * @param password 保护密码，可为空
     */
    public void enableProtect(WebOffice webOffice, String password, ProtectEditModeEnum mode) {
        Map<String, Object> args = args("mode", mode.getValue());
        // The password is put in as given, null included; the mode is sent as its string value,
        // for example "forms".
        args.put("password", password);
        webOffice.command("protect", args);
    }

    /**
     * 解除文档保护
     */
    public void disableProtect(WebOffice webOffice, String password) {
        webOffice.command("unprotect", args("password", password));
    }

    /**
     * Package-private so the Yozo subclass can build its command arguments the same way; the
     * capacity of 4 fits the two or three keys each command uses.
     */
    static Map<String, Object> args(String name, Object value) {
        Map<String, Object> args = new HashMap<>(4);
        args.put(name, value);
        return args;
    }
}
