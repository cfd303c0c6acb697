/*
 * Holds process-wide statics: the application context stored by init, an AppInfo and an id string
 * that callers fill in, and a factory that reads a fresh DeviceInfo on each call.
 */
package app;

import android.content.Context;

import androidx.appcompat.widget.AppInfo;

import deviceinfo.DeviceInfo;

// The app's process-wide state; the host calls init(Context) first.
public final class AppGlobals {
    private static Context context;
    public static AppInfo appInfo;
    // The open advertising id, where the host has one.
    public static String oaid;

    public static void init(Context appContext) {
        // Keeping the application context rather than the one passed in avoids holding an activity
        // alive.
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static DeviceInfo getDeviceInfo() {
        return new DeviceInfo(context);
    }
}
