package kd.conc.conbs.common.enums;

/**
 * 合同状态：预置的合同状态（mscon_status）数据主键
 */
public enum ContractStatus {
    /** 拟定中 */
    DRAFTING("1739036353116520448"),
    /** 预审中 */
    PRE_APPROVAL("1739036356589403136"),
    /** 已审批 */
    APPROVED("1739036356606181376");

    private final String id;

    ContractStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
