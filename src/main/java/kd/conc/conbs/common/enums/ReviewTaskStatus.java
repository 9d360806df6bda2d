package kd.conc.conbs.common.enums;

/**
 * 预审任务状态（reviewstatus、entryreviewstatus 的取值）
 */
public enum ReviewTaskStatus {
    /** 预审中 */
    IN_PROGRESS("A");

    private final String value;

    ReviewTaskStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
