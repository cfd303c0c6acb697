/*
 * Pairs an id with a weakly held view, so tracking never keeps the view alive; started and stopped
 * are flags that callers set. getState serialises the view's current visibility and on-screen
 * rectangle as JSON.
 */
package webbridge;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

// One tracked view.
public final class Tracker {
    public final String id;
    public final WeakReference<View> viewRef;
    public boolean started;
    public boolean stopped;

    public Tracker(String id, View view) {
        this.id = id;
        this.viewRef = new WeakReference<>(view);
    }

    // The view's state now: shown or not, and its rectangle on screen.
    public String getState() throws JSONException {
        // If the view has been collected this is null and the next line throws
        // NullPointerException, so callers must check viewRef first.
        View view = viewRef.get();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // flattenToString gives "left top right bottom": a 10x10 view at the screen origin gives
        // "0 0 10 10".
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return new JSONObject()
                .put("id", id)
                .put("shown", view.isShown())
                .put("rect", rect.flattenToString())
                .toString();
    }
}
