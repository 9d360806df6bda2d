// Stand-in of the host platform (kd.bos): the status a bill is opened in; shares its numbers with
// OperationStatus.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2), SUBMIT(3), AUDIT(4);

    private final int value;

    BillOperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BillOperationStatus of(OperationStatus status) {
        for (BillOperationStatus s : values()) {
            if (s.value == status.getValue()) {
                return s;
            }
        }
        return null;
    }
}
