// Stand-in of outside code (kd.mpscmm base module): the bill status ("billstatus"); SAVE is the draft.
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    SAVE("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
