/*
 * Flattens a docx body into one string per line of text with Apache POI. Each top-level paragraph
 * gives its text, each table row gives its cell texts joined by tabs, and other body element kinds
 * add nothing. The strings are wrapped in an XDocument in body order.
 */
package kd.conc.conbs.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import kd.conc.conbs.common.pojo.doc.XDocument;

/**
 * Word 文档帮助类
 */
public class WordSTDHelper {
    /**
     * 读取 docx 文档的文本结构；非 docx 文件（如 doc）由 POI 抛出格式异常
     *
     * @param in 文档输入流
     * @return 文档文本结构
     * @throws IOException 读取失败
     */
    public static XDocument docx2Text(InputStream in) throws IOException {
        List<String> paragraphs = new ArrayList<>();
        try (XWPFDocument document = new XWPFDocument(in)) {
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    // An empty paragraph adds "" and keeps its place in the list.
                    paragraphs.add(((XWPFParagraph) element).getText());
                } else if (element instanceof XWPFTable) {
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        List<String> cells = new ArrayList<>();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            cells.add(cell.getText());
                        }
                        // A row with the cells "Party" and "Amount" becomes "Party\tAmount".
                        paragraphs.add(String.join("\t", cells));
                    }
                }
            }
        }
        XDocument xDocument = new XDocument();
        xDocument.setParagraphs(paragraphs);
        return xDocument;
    }
}
