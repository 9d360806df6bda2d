/*
 * Bookmark in one of two forms: a character range for insertion, or a typed value for changing
 * content.
 */
package kd.conc.conbs.common.pojo.weboffice;

/**
 * 书签：按字符位置（起始含、结束不含）定位，或按类型给出书签内容
 */
public class MarkBook {
    private String name;
    private int start;
    /**
     * End is exclusive, so start 5 and end 9 cover offsets 5 to 8, four characters.
     */
    private int end;
    private String type;
    private String value;

    /**
     * Range form; type and value stay null.
     */
    public MarkBook(String name, int start, int end) {
        this.name = name;
        this.start = start;
        this.end = end;
    }

    /**
     * Content form; start and end stay 0.
     */
    public MarkBook(String name, String type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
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

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
