/*
 * Receives a script evaluation's result and calls flushPending only for the exact string "true". A
 * null, "false" or any other value does nothing.
 */
package webbridge;

import android.webkit.ValueCallback;

// The page's answer to a tracker's state: "true" once its script is set up.
public final class EvalCallback implements ValueCallback<String> {
    private final WebViewBridge bridge;

    public EvalCallback(WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onReceiveValue(String value) {
        if ("true".equals(value)) {
            bridge.flushPending();
        }
    }
}
