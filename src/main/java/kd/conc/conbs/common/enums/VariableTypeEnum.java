/*
 * Template variable types keyed by the letter stored on the variable record, with a reverse lookup
 * from that letter.
 */
package kd.conc.conbs.common.enums;

/**
 * 模板变量类型：值与变量（mscon_vardata）的变量类型一致
 */
public enum VariableTypeEnum {
    /** 字段 */
    TEXT("A"),
    /** 表格 */
    TABLE("B"),
    /** 条款 */
    TERM("C");

    private final String value;

    VariableTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按值取变量类型
     *
     * @param value 值
     * @return 变量类型，没有对应的类型时为 null
     */
    public static VariableTypeEnum valuesOf(String value) {
        // Linear scan over the three constants; "B" returns TABLE.
        for (VariableTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // An unknown letter, or a null value, falls through to null, since equals on a constant is
        // false for both.
        return null;
    }
}
