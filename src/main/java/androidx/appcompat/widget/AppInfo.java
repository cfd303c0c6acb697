/*
 * Reads the app's own package record once, at construction, through the context that AppGlobals
 * holds, so AppGlobals.init must already have run. When the package is not found, every field
 * keeps its default and complete stays false, so readers check complete before using the rest.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.AppGlobals;

// The app's cached snapshot of its own package info; its shrinker moved it to this package.
public final class AppInfo {
    public String packageName;
    public String versionName;
    public Integer versionCode;
    public boolean debuggable;
    public boolean systemApp;
    // True once the snapshot is complete.
    public boolean complete;

    // flags: PackageManager.getPackageInfo's.
    public AppInfo(int flags) {
        Context context = AppGlobals.getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            this.packageName = info.packageName;
            this.versionName = info.versionName;
            // getLongVersionCode puts the major version in the high 32 bits, and the int cast
            // keeps only the low 32, so 0x0000000200000005 becomes 5.
            this.versionCode = (int) info.getLongVersionCode();
            this.debuggable = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            this.systemApp = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            this.complete = true;
        } catch (PackageManager.NameNotFoundException e) {
            this.complete = false;
        }
    }
}
