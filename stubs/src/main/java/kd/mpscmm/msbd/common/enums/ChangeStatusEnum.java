// Stand-in of outside code (kd.mpscmm base module): the change status of a bill ("changestatus"); "B"
// (in change) and "D" are written literally by the app.
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {
    UNCHANGE("A"),
    CHANGED("C");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
