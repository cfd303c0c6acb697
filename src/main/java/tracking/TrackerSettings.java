/*
 * The permission is checked once, at construction, so a later change in grants is seen only by a
 * new instance.
 */
package tracking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

// Whether trackers may reach the internet: the app holds the INTERNET permission.
public final class TrackerSettings {
    public final boolean enabled;

    public TrackerSettings(Context context) {
        this.enabled = context.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }
}
