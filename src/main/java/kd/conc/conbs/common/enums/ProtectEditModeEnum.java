/*
 * Protection modes whose string value is sent to the online document control by enableProtect.
 */
package kd.conc.conbs.common.enums;

/**
 * 文档保护模式
 */
public enum ProtectEditModeEnum {
    /** 仅允许填写窗体（书签之外不可编辑） */
    FORM("forms");

    private final String value;

    ProtectEditModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
