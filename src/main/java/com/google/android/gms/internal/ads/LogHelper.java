/*
 * Writes log lines prefixed with the source object's string form and a colon, so a line can be
 * traced to one instance. logScript logs at debug level; logFailure logs at error level with the
 * stack trace.
 */
package com.google.android.gms.internal.ads;

import android.util.Log;

// The app's log helper; its shrinker put it in this package.
public final class LogHelper {
    public static void log(int priority, Object source, String tag, String message) {
        Log.println(priority, tag, source + ": " + message);
    }

    // Logs a script about to run.
    public static void logScript(Object source, String tag, String script) {
        log(Log.DEBUG, source, tag, "evaluate " + script);
    }

    // Logs a failure.
    public static void logFailure(String tag, Object source, String message, Exception e) {
        Log.e(tag, source + ": " + message, e);
    }
}
