/*
 * Text of a document as a list of paragraphs. Full-text offsets count the newline joins: for
 * paragraphs "ab" and "cd" the full text is "ab\ncd", and "cd" starts at offset 3.
 */
package kd.conc.conbs.common.pojo.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档文本结构：按正文顺序的段落文本（表格每行一段，单元格以制表符分隔）；
 * 段落以换行连接即为全文，位置按全文的字符偏移计
 */
public class XDocument {
    /**
     * Starts as an empty list, so getParagraphs returns a list rather than null until
     * setParagraphs replaces it.
     */
    private List<String> paragraphs = new ArrayList<>();

    public List<String> getParagraphs() {
        return paragraphs;
    }

    public void setParagraphs(List<String> paragraphs) {
        this.paragraphs = paragraphs;
    }
}
