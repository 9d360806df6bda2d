// Stand-in of the host platform (kd.bos): the compare operators of a filter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
