/*
 * Thrown when a bridge cannot be built; log records any exception at error level under the
 * WebViewBridge tag.
 */
package webbridge;

import android.util.Log;

public final class BridgeException extends Exception {
    public BridgeException(String message) {
        super(message);
    }

    public static void log(Exception e) {
        Log.e("WebViewBridge", "bridge failure", e);
    }
}
