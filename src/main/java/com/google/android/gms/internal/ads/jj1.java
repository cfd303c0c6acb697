package com.google.android.gms.internal.ads;

import android.util.Log;

// The app's log helper; its shrinker put it in this package.
public final class jj1 {
    public static void p(int priority, Object source, String tag, String message) {
        Log.println(priority, tag, source + ": " + message);
    }

    // Logs a script about to run.
    public static void q(Object source, String tag, String script) {
        p(Log.DEBUG, source, tag, "evaluate " + script);
    }

    // Logs a failure.
    public static void s(String tag, Object source, String message, Exception e) {
        Log.e(tag, source + ": " + message, e);
    }
}
