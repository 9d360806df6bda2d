// Stand-in of the host platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    boolean isDebugEnabled();

    void debug(String message);

    void info(String message);

    void info(String message, Throwable e);

    void warn(String message, Throwable e);

    void debug(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);

    /** A message with "{}" placeholders filled by the arguments in order. */
    default void info(String format, Object... args) {
        info(Logs.format(format, args));
    }

    default void error(String format, Object... args) {
        error(Logs.format(format, args));
    }

    default void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }
}
