/*
 * Static helpers that log one message at a fixed level to a DSILogger. Each public method hands
 * its level and text to the private log. That method returns at once when the logger has the level
 * disabled; otherwise it reports the calling class and method read from the current thread's
 * stack. logFunctionEntrance logs at TRACE and lists its arguments when there are any.
 */
package com.nortebex.support;

import com.nortebex.dsi.core.impl.DSILogger;

import java.util.Arrays;

public final class LogUtilities {

    public static void logFunctionEntrance(DSILogger log, Object... params) {
        log(log, LogLevel.TRACE, params.length == 0 ? "Entering" : "Entering with " + Arrays.toString(params));
    }

    public static void logError(String message, DSILogger log) {
        log(log, LogLevel.ERROR, message);
    }

    public static void logError(Throwable error, DSILogger log) {
        log(log, LogLevel.ERROR, error.toString());
    }

    public static void logWarning(String message, DSILogger log) {
        log(log, LogLevel.WARNING, message);
    }

    public static void logInfo(String message, DSILogger log) {
        log(log, LogLevel.INFO, message);
    }

    public static void logDebug(String message, DSILogger log) {
        log(log, LogLevel.DEBUG, message);
    }

    // Called only from the methods above, so the caller is the fourth frame
    private static void log(DSILogger log, LogLevel level, String message) {
        if (log.isEnabled(level)) {
            StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
            log.log(level, caller.getClassName(), caller.getMethodName(), message);
        }
    }
}
