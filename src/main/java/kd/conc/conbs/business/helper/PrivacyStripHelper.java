/*
 * Collects the strings to mask before text is sent for review. It takes the non-empty party A to D
 * names of the review task first, then the non-empty text of each bookmark in the given name/text
 * shape and order. Duplicates are kept, and a null bookmark list only leaves out the second part.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * 隐私信息脱敏帮助类
 */
public class PrivacyStripHelper {
    private static final String[] PARTY_NAMES = {"partaname", "partbname", "partcname", "partdname"};

    /**
     * 需脱敏的隐私文本：预审任务的各方名称，及文档书签中的文本（书签标记的是合同变量，如金额、账号）
     */
    public static List<String> getPrivacyInfo(DynamicObject reviewTask, List<Map<String, String>> bookmarks) {
        List<String> texts = new ArrayList<>();
        for (String field : PARTY_NAMES) {
            String name = reviewTask.getString(field);
            if (StringUtils.isNotEmpty(name)) {
                texts.add(name);
            }
        }
        if (bookmarks != null) {
            for (Map<String, String> bookmark : bookmarks) {
                if (StringUtils.isNotEmpty(bookmark.get("text"))) {
                    texts.add(bookmark.get("text"));
                }
            }
        }
        return texts;
    }
}
