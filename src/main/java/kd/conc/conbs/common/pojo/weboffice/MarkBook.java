package kd.conc.conbs.common.pojo.weboffice;

/**
 * 文档书签
 */
public class MarkBook {
    /** 书签名称 */
    private final String name;
    /** 起始位置 */
    private final int start;
    /** 结束位置 */
    private final int end;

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
