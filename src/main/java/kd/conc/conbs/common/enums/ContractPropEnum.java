/*
 * Contract property codes stored in the contract's conmprop field.
 */
package kd.conc.conbs.common.enums;

/**
 * 合同属性（合同的 conmprop 字段）
 */
public enum ContractPropEnum {
    /** 框架协议 */
    FRAMEAGREEMENT("B");

    private final String value;

    ContractPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
