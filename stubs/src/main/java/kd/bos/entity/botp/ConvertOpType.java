// Stand-in of the host platform (kd.bos): how a conversion was started, a push from the source or a draw
// into the target; the plug-ins compare the values (a draw is 3).
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push(1),
    Draw(3);

    private final int value;

    ConvertOpType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
