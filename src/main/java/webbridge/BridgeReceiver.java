/*
 * Connects ReceiverRegistry broadcasts to one bridge: the kind fixed at construction decides the
 * action, and any kind other than 0 releases. The intent itself is never read, so which intents
 * arrive depends only on the filter it was registered with.
 */
package webbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Kind 0: the script was downloaded again, inject it; kind 1: detach, release the bridge.
public final class BridgeReceiver extends BroadcastReceiver {
    private final WebViewBridge bridge;
    private final int kind;

    public BridgeReceiver(WebViewBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind == 0) {
            bridge.injectScript();
        } else {
            bridge.release();
        }
    }
}
