// Stand-in of the host platform (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
    boolean isDebugEnabled();

    void debug(String message);

    void info(String message);

    void info(String message, Throwable e);

    void warn(String message);

    void warn(String message, Throwable e);

    void debug(String message, Throwable e);

    void error(String message);

    void error(String message, Throwable e);
}
