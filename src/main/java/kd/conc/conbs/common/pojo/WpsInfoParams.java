/*
 * Flags for getDocumentInfo, which forwards them as the range and content arguments; both default
 * to false.
 */
package kd.conc.conbs.common.pojo;

/**
 * 获取文档信息的参数：是否取段落范围、是否取全文
 */
public class WpsInfoParams {
    private boolean range;
    private boolean content;

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public boolean isContent() {
        return content;
    }

    public void setContent(boolean content) {
        this.content = content;
    }
}
