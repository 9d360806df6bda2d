// Stand-in of the host platform (kd.bos): loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINEST);
            }

            public void debug(String message) {
                logger.finest(message);
            }

            // info goes to FINE here rather than INFO, so under java.util.logging's default INFO
            // level these messages are not printed.
            public void info(String message) {
                logger.fine(message);
            }

            public void info(String message, Throwable e) {
                logger.log(Level.FINE, message, e);
            }

            public void debug(String message, Throwable e) {
                logger.log(Level.FINEST, message, e);
            }

            public void warn(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }
        };
    }
}
