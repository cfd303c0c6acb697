/*
 * Runs on the looper's scheduler thread. For each bridge still awaiting setup it posts
 * WebViewBridge.saveAdImpressionJson to the main thread, since WebView may only be used there. The
 * first tick that finds no bridge left cancels the loop, and a kind other than 0 does nothing.
 */
package webbridge;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.internal.ads.LogHelper;

import java.util.concurrent.Future;

// Kind 0: one tick of the reporting loop.
public final class LooperTask implements Runnable {
    private final int kind;
    private final JsUpdateLooper looper;
    private final Handler mainThread;

    public LooperTask(int kind, JsUpdateLooper looper, Context context) {
        this.kind = kind;
        this.looper = looper;
        this.mainThread = new Handler(context.getMainLooper());
    }

    @Override
    public void run() {
        if (kind != 0) {
            return;
        }
        if (looper.setupNeededBridges.isEmpty()) {
            Future loopFuture = looper.loopFuture;
            if (loopFuture != null) {
                LogHelper.log(Log.DEBUG, looper, "JSUpdateLooper", "Stopping metadata reporting loop");
                // cancel(false) lets a tick already running finish instead of interrupting it.
                loopFuture.cancel(false);
            }
            return;
        }
        for (WebViewBridge bridge : looper.setupNeededBridges.keySet()) {
            // Each iteration captures its own bridge, so every posted call reports the bridge it
            // was made for.
            mainThread.post(() -> WebViewBridge.saveAdImpressionJson(bridge));
        }
    }
}
