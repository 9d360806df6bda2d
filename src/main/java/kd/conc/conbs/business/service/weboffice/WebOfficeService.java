package kd.conc.conbs.business.service.weboffice;

import java.util.Collections;

import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeMark;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * 在线文档服务：向在线文档控件发送书签指令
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
}
