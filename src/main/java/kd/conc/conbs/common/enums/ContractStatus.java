/*
 * Maps contract statuses to the primary keys of preset status records, so a loaded status can be
 * tested without comparing names.
 */
package kd.conc.conbs.common.enums;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同状态：预置的合同状态（mscon_status）数据主键
 */
public enum ContractStatus {
    /** 拟定中 */
    DRAFTING("1739036353116520448"),
    /** 预审中 */
    PRE_APPROVAL("1739036356589403136"),
    /** 已审批 */
    APPROVED("1739036356606181376"),
    /** 签署归档中 */
    SIGNING_AND_FILING("1739036356606180352"),
    /** 归档中 */
    FILING("1739036356614569984");

    private final String id;

    ContractStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * 合同状态是否为该状态
     *
     * @param conStatus 合同状态（mscon_status），可为null
     */
    public static boolean match(DynamicObject conStatus, ContractStatus status) {
        // The primary key is compared as a string, so a Long key 1739036353116520448 matches
        // DRAFTING. A null status never matches.
        return conStatus != null && status.id.equals(String.valueOf(conStatus.getPkValue()));
    }
}
