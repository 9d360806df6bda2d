/*
 * Yozo variant of the online document service; it adds bookmark renaming and inherits every other
 * command unchanged.
 */
package kd.conc.conbs.business.service.weboffice;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.WebOffice;

/**
 * 在线文档服务的永中实现
 */
public class WebOfficeServiceImpl4Yozo extends WebOfficeService {

    /**
     * 修改文档书签名称：名称含原书签名的书签改为新书签名
     *
     * @param bookmarks 每项 bookmark：原书签名，newbookmark：新书签名
     */
    public void modifyBookMarkNumber(WebOffice webOffice, List<Map<String, Object>> bookmarks) {
        // One renameMarks command is sent per entry, so an empty list sends nothing.
        // String.valueOf turns a missing key into the text "null".
        for (Map<String, Object> bookmark : bookmarks) {
            Map<String, Object> args = args("name", String.valueOf(bookmark.get("bookmark")));
            args.put("newName", String.valueOf(bookmark.get("newbookmark")));
            webOffice.command("renameMarks", args);
        }
    }
}
