/*
 * Reads the bookmarks of a docx file with Apache POI by walking the body's XML tokens with one
 * cursor. A bookmarkStart opens a text buffer, and each w:t text element is appended to every
 * buffer still open. The matching bookmarkEnd, paired by w:id, closes the buffer. Buffers keep
 * their first-seen order and are turned into name/text maps at the end.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.xmlbeans.XmlCursor;

import kd.bos.exception.KDBizException;

/**
 * Word文档（docx）读取帮助类
 */
public class POIServiceHelper {
    private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * 读取文档中的书签：按出现顺序，每个书签含名称name与书签范围内的文本text（跨段落时连续拼接）
     */
    public static List<Map<String, String>> getBookMarks(InputStream docx) {
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        // Open buffers are keyed by w:id because a bookmarkEnd carries only the id, not the name.
        Map<String, StringBuilder> open = new HashMap<>();
        try (XWPFDocument document = new XWPFDocument(docx);
             XmlCursor cursor = document.getDocument().getBody().newCursor()) {
            while (cursor.hasNextToken()) {
                if (!cursor.toNextToken().isStart()) {
                    continue;
                }
                String element = cursor.getName().getLocalPart();
                // Read for every start element; it is only used when the element is a bookmark
                // start or end.
                String id = cursor.getAttributeText(new QName(W_NS, "id"));
                if ("bookmarkStart".equals(element)) {
                    String name = cursor.getAttributeText(new QName(W_NS, "name"));
                    // 隐藏书签（如_GoBack）不是业务书签
                    if (name != null && !name.startsWith("_")) {
                        StringBuilder text = new StringBuilder();
                        // A repeated name replaces the earlier buffer but keeps the earlier
                        // position, as LinkedHashMap does on re-insertion.
                        texts.put(name, text);
                        open.put(id, text);
                    }
                } else if ("bookmarkEnd".equals(element)) {
                    open.remove(id);
                } else if ("t".equals(element)) {
                    String text = cursor.getTextValue();
                    // Overlapping bookmarks each collect the shared text: with A opened, "foo", B
                    // opened, "bar", A closed, "baz", B closed, A gets "foobar" and B gets
                    // "barbaz".
                    open.values().forEach(b -> b.append(text));
                }
            }
        } catch (IOException e) {
            // A read failure surfaces as a KDBizException with the same message.
            throw new KDBizException(e.getMessage());
        }
        List<Map<String, String>> bookmarks = new ArrayList<>();
        texts.forEach((name, text) -> {
            Map<String, String> bookmark = new HashMap<>(2);
            bookmark.put("name", name);
            bookmark.put("text", text.toString());
            bookmarks.add(bookmark);
        });
        return bookmarks;
    }
}
