// Stand-in host: the print engine. A print template (print/<number>.json on the class path: plug-ins,
// main data source, custom data sources, rows of cells, "=field" for a bound cell) is run over its data
// sources, firing the print plug-ins' events, and the rows kept are rendered plainly: a PDF of text
// lines for "pdf", UTF-8 text lines for any other file type.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputRowEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public final class Printing {
    private static final int LINES_PER_PAGE = 48;

    private Printing() {
    }

    /** The rows the template prints for these records, each as the texts of its cells. */
    public static List<List<String>> run(String pageId, String templateNumber, List<Object> pkIds) {
        JSONObject tpl;
        try (InputStream in = Printing.class.getClassLoader().getResourceAsStream("print/" + templateNumber + ".json")) {
            if (in == null) {
                throw new KDBizException("打印模板不存在：" + templateNumber);
            }
            tpl = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (Object name : tpl.getJSONArray("plugins")) {
            plugins.add((AbstractPrintPlugin) Operations.instance(name.toString()));
        }
        String mainName = tpl.getString("main");
        Map<String, List<Map<String, String>>> data = new HashMap<>();
        MainDataSource main = new MainDataSource(mainName, pageId, pkIds);
        load(plugins, main);
        List<Map<String, String>> mainRows = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject obj = Store.find(mainName, pk);
            if (obj != null) {
                Map<String, String> row = new HashMap<>();
                for (Object field : fields(tpl)) {
                    row.put(field.toString(), text(obj.get(field.toString())));
                }
                mainRows.add(row);
            }
        }
        data.put(mainName, mainRows);
        for (Object name : tpl.getJSONArray("custom")) {
            CustomDataSource custom = new CustomDataSource(name.toString(), pageId);
            List<DataRowSet> rowSets = new ArrayList<>();
            plugins.forEach(p -> p.beforeLoadData(new BeforeLoadDataEvent(custom)));
            plugins.forEach(p -> p.loadCustomData(new CustomDataLoadEvent(custom, rowSets)));
            plugins.forEach(p -> p.afterLoadData(new AfterLoadDataEvent(custom)));
            List<Map<String, String>> rows = new ArrayList<>();
            for (DataRowSet rowSet : rowSets) {
                Map<String, String> row = new HashMap<>();
                rowSet.forEach((key, value) -> row.put(key, value == null ? "" : value.toString()));
                rows.add(row);
            }
            data.put(name.toString(), rows);
        }
        List<List<String>> printed = new ArrayList<>();
        for (Object item : tpl.getJSONArray("rows")) {
            JSONObject layout = (JSONObject) item;
            List<Map<String, String>> rows = data.getOrDefault(layout.getString("ds"), Collections.emptyList());
            if (!layout.getBooleanValue("repeat")) {
                rows = Collections.singletonList(rows.isEmpty() ? Collections.emptyMap() : rows.get(0));
            }
            for (Map<String, String> row : rows) {
                List<BeforeOutputRowEvent.Cell> cells = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                for (Object cell : layout.getJSONArray("cells")) {
                    String spec = cell.toString();
                    boolean bound = spec.startsWith("=");
                    cells.add(new BeforeOutputRowEvent.Cell(bound ? spec.substring(1) : null));
                    texts.add(bound ? row.getOrDefault(spec.substring(1), "") : spec);
                }
                BeforeOutputRowEvent evt = new BeforeOutputRowEvent(cells);
                plugins.forEach(p -> p.beforeOutputRow(evt));
                if (!evt.isCancleOutput()) {
                    printed.add(texts);
                }
            }
        }
        return printed;
    }

    private static void load(List<AbstractPrintPlugin> plugins, PrtDataSource ds) {
        plugins.forEach(p -> p.beforeLoadData(new BeforeLoadDataEvent(ds)));
        plugins.forEach(p -> p.afterLoadData(new AfterLoadDataEvent(ds)));
    }

    private static List<Object> fields(JSONObject tpl) {
        List<Object> fields = new ArrayList<>();
        for (Object item : tpl.getJSONArray("rows")) {
            if (((JSONObject) item).getString("ds").equals(tpl.getString("main"))) {
                for (Object cell : ((JSONObject) item).getJSONArray("cells")) {
                    if (cell.toString().startsWith("=")) {
                        fields.add(cell.toString().substring(1));
                    }
                }
            }
        }
        return fields;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("name");
        }
        return value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value.toString();
    }

    /**
     * Only the cell texts come out, two spaces between cells and one line a row, with a fixed 48
     * lines on each A4 PDF page; the platform's print engine lays the template out with its own
     * styles, widths and page breaks, and none of that is kept here.
     */
    public static byte[] render(List<List<String>> rows, String fileType) {
        List<String> lines = new ArrayList<>();
        rows.forEach(cells -> lines.add(String.join("  ", cells)));
        if (!"pdf".equalsIgnoreCase(fileType)) {
            return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        }
        return pdf(lines);
    }

    /** A plain PDF: the lines in a CJK font that readers supply (STSong-Light), 48 lines a page. */
    private static byte[] pdf(List<String> lines) {
        int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(5 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
            + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 40 800 Td\n");
            for (String line : lines.subList(i * LINES_PER_PAGE, Math.min(lines.size(), (i + 1) * LINES_PER_PAGE))) {
                text.append('<');
                for (char c : line.toCharArray()) {
                    text.append(String.format("%04X", (int) c));
                }
                text.append("> Tj T*\n");
            }
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >>"
                + " /Contents " + (6 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(offset -> pdf.append(String.format("%010d 00000 n \n", offset)));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
