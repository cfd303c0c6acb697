/*
 * Builds its TrackerSettings once from the given context; ComponentHolder keeps one shared
 * instance.
 */
package webbridge;

import android.content.Context;

import tracking.TrackerSettings;

// The app's shared objects.
public final class AppComponent {
    public final TrackerSettings trackerSettings;

    public AppComponent(Context context) {
        this.trackerSettings = new TrackerSettings(context);
    }
}
