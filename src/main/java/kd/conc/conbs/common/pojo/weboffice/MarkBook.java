package kd.conc.conbs.common.pojo.weboffice;

/**
 * 书签：名称及其在文档中的字符范围[start, end)
 */
public class MarkBook {
    private String name;
    private int start;
    private int end;

    public MarkBook(String name, int start, int end) {
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
