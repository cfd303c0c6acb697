package androidx.appcompat.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.AppGlobals;

// The app's cached snapshot of its own package info; its shrinker moved it to this package.
public final class x_2 {
    // Package name, version name and version code.
    public String b;
    public String g_3;
    public Integer c;
    // Debuggable, and a system app.
    public boolean d;
    public boolean e;
    // True once the snapshot is complete.
    public boolean f;

    // flags: PackageManager.getPackageInfo's.
    public x_2(int flags) {
        Context context = AppGlobals.getContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            this.b = info.packageName;
            this.g_3 = info.versionName;
            this.c = (int) info.getLongVersionCode();
            this.d = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            this.e = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            this.f = true;
        } catch (PackageManager.NameNotFoundException e) {
            this.f = false;
        }
    }
}
