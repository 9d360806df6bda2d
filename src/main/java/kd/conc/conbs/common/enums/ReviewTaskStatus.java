/*
 * Review status codes, one letter each, shared by the review task and its reviewer entry rows;
 * getValue gives the stored letter.
 */
package kd.conc.conbs.common.enums;

/**
 * 预审状态：预审任务的 reviewstatus 与预审人员分录的 entryreviewstatus 共用
 */
public enum ReviewTaskStatus {
    /** 预审中 */
    IN_PROGRESS("A"),
    /** 已通过 */
    PASS("B"),
    /** 被驳回 */
    REJECT("C"),
    /** 过程终止 */
    CANCEL("D"),
    /** 已复核 */
    FINALIZE("E");

    private final String value;

    ReviewTaskStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
