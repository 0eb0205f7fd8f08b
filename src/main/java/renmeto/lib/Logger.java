/*
 * Static logging front end that forwards each message to a registered RealLogger and drops
 * messages while none is set.
 */
package renmeto.lib;

public class Logger {
    static RealLogger logger = null;

    public static void setLogger(RealLogger logger) {
        Logger.logger = logger;
    }

    public static synchronized void log(String msg) {
        if (logger != null) {
            logger.log(msg);
        }
    }

}
