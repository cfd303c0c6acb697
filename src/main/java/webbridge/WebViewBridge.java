/*
 * Connects one WebView to a set of native Tracker objects by running JavaScript in it. The
 * constructor gathers device and app details into JSON, embeds them in a decoded script template
 * and injects it. It then registers two broadcast receivers and enrols the bridge with the shared
 * JsUpdateLooper. saveAdImpressionJson pushes each live tracker's state into the page, and
 * flushPending runs queued scripts once. release() ends the bridge: it sets `ready`, which stops
 * all later script evaluation, and detaches it from the looper, the receivers and the trackers.
 */
package webbridge;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.widget.AppInfo;

import com.google.android.gms.internal.ads.LogHelper;

import app.AppGlobals;
import broadcast.ReceiverRegistry;
import deviceinfo.DeviceInfo;
import tracking.TrackerSettings;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class WebViewBridge {
    /**
     * Keys are held weakly, so a Tracker that nothing else references drops out of the map on its
     * own; the values are unused placeholders.
     */
    public final WeakHashMap<Tracker, Object> trackers;
    /**
     * Mode 1 selects one of the two sdkType labels in the device JSON. Mode 2 makes removeTracker
     * drop just that tracker rather than release the whole bridge.
     */
    public final int mode;
    // Encoded character table read by decode(); a blank placeholder here, as the real table is not in this checkout.
    public static char[] encodedChars = new char[3573];
    // Counters stepped by decode() and the bridge methods.
    public static int counterCopy = 1;
    public static int counter = 0;
    public final long createdAt;
    public int errorCount;
    public boolean pageLoaded;
    public boolean injected;
    /**
     * One-shot flag: flushPending flips it with compareAndSet so its pending-script flush runs at
     * most once. Once it is set, saveAdImpressionJson stops sending the per-tracker start script.
     */
    public final AtomicBoolean destroyed;
    public boolean paused;
    public boolean active;
    /**
     * Set only by release(). While true, evaluateScript drops every script and the reporting paths
     * return early, so in practice it marks a released bridge.
     */
    public boolean ready;
    /**
     * Both receivers call back into this bridge. The first is unregistered by removeBridge(), the
     * second only by release().
     */
    public final BridgeReceiver redownloaderReceiver;
    public final BridgeReceiver detachReceiver;
    /**
     * Built once in the constructor and re-sent by injectScript().
     */
    public final String script;
    public final ArrayList pendingScripts;

    /**
     * Weak, so the bridge never keeps the WebView alive; every use must cope with get() returning
     * null.
     */
    public final WeakReference webViewRef;

    /**
     * Order matters here. The script must exist before injectScript runs. checkWebView throws
     * BridgeException for a missing WebView or disabled JavaScript before any receiver is
     * registered or the looper is touched.
     */
    public WebViewBridge(WebView webView, int mode) {
        super();
        this.errorCount = 0;
        this.pageLoaded = false;
        this.injected = false;
        this.destroyed = new AtomicBoolean(false);
        this.paused = false;
        this.active = false;
        this.ready = false;
        this.webViewRef = new WeakReference(webView);
        this.mode = mode;
        this.pendingScripts = new ArrayList();
        this.trackers = new WeakHashMap();
        this.redownloaderReceiver = new BridgeReceiver(this, 0);
        this.detachReceiver = new BridgeReceiver(this, 1);
        this.createdAt = System.currentTimeMillis();

        String deviceInfoJson;
        try {
            DeviceInfo info = AppGlobals.getDeviceInfo();
            // The shared AppInfo is rebuilt whenever it is absent or not marked complete, and
            // later bridges reuse the result.
            if (AppGlobals.appInfo == null || !AppGlobals.appInfo.complete) {
                AppGlobals.appInfo = new AppInfo(0);
            }
            AppInfo appInfo = AppGlobals.appInfo;

            Map deviceInfoMap = new HashMap();

            String osVersion = decode('\0', 3143, 40).intern();
            String bundleId = decode('\0', 3183, 3).intern();
            String appVersion = decode('\u464d', 3186, 5).intern();

            String adv = info.adv;
            String device = info.device;
            // A null brand is reported as the literal "_unknown_" rather than omitted.
            String brand = info.brand != null ? info.brand : "_unknown_";
            String androidVersion = Integer.toString(Build.VERSION.SDK_INT);
            String oaid = AppGlobals.oaid;
            String sdkType;

            if (mode == 1) {
                sdkType = decode('\ua46a', 3191, 1).intern();
            } else {
                sdkType = decode('\u6d5c', 3192, 1).intern();
            }

            String systemAppLabel;
            // The system-app and debuggable flags map true to the same label that a mode other
            // than 1 gets. The internet setting below uses the opposite mapping, so true yields
            // the other label.
            if (appInfo.systemApp) {
                int step = counter + 35;
                counterCopy = step % 128;
                systemAppLabel = decode('\u6d5c', 3192, 1).intern();
            } else {
                systemAppLabel = decode('\ua46a', 3191, 1).intern();
            }

            String debuggableLabel;
            if (appInfo.debuggable) {
                int step = counterCopy + 99;
                counter = step % 128;
                debuggableLabel = decode('\u6d5c', 3192, 1).intern();
            } else {
                debuggableLabel = decode('\ua46a', 3191, 1).intern();
            }

            String internetOrLocalLabel;
            TrackerSettings trackerSettings = ComponentHolder.getComponent().trackerSettings;
            // A missing settings object counts the same as a disabled one.
            boolean allowInternet = trackerSettings != null && trackerSettings.enabled;
            if (allowInternet) {
                int step = counter + 117;
                counterCopy = step % 128;
                internetOrLocalLabel = decode('\ua46a', 3191, 1).intern();
            } else {
                internetOrLocalLabel = decode('\u6d5c', 3192, 1).intern();
            }

            deviceInfoMap.put(decode('\0', 3193, 11).intern(), osVersion);
            deviceInfoMap.put(decode('\0', 3204, 7).intern(), adv);
            deviceInfoMap.put(decode('\0', 3211, 9).intern(), bundleId);
            deviceInfoMap.put(decode('\0', 3220, 7).intern(), appVersion);

            deviceInfoMap.put(decode('\u8715', 3227, 8).intern(), androidVersion);
            deviceInfoMap.put(decode('\ue2a3', 3235, 8).intern(), sdkType);
            deviceInfoMap.put(decode('\uc26e', 3243, 5).intern(), device);
            deviceInfoMap.put(decode('\0', 3248, 6).intern(), brand);

            deviceInfoMap.put(decode('\0', 3254, 7).intern(), appInfo.packageName);
            deviceInfoMap.put(decode('\0', 3261, 3).intern(), appInfo.versionName);
            deviceInfoMap.put(decode('\u95a0', 3264, 5).intern(), String.valueOf(appInfo.versionCode));

            deviceInfoMap.put(decode('\0', 3269, 7).intern(), Build.FINGERPRINT);
            deviceInfoMap.put(decode('\0', 3276, 10).intern(), Build.MODEL);
            deviceInfoMap.put(decode('\ub6a5', 3286, 8).intern(), Build.MANUFACTURER);
            deviceInfoMap.put(decode('\uc04d', 3294, 10).intern(), Build.BRAND);
            deviceInfoMap.put(decode('\uef9a', 3304, 12).intern(), Build.PRODUCT);
            deviceInfoMap.put(decode('\ue3fc', 3316, 9).intern(), Build.TAGS);

            deviceInfoMap.put(decode('\0', 3325, 2).intern(), debuggableLabel);
            deviceInfoMap.put(decode('\0', 3327, 2).intern(), systemAppLabel);
            deviceInfoMap.put(decode('\0', 3329, 15).intern(), internetOrLocalLabel);

            // The OAID key is added only when a value exists, so its presence in the JSON depends
            // on the device.
            if (oaid != null) {
                int step = counter + 97;
                counterCopy = step % 128;
                deviceInfoMap.put(decode('\0', 3344, 4).intern(), oaid);
            }
            JSONObject jsonObj = new JSONObject(deviceInfoMap);
            deviceInfoJson = jsonObj.toString();
        } catch (Exception e) {
            // Any failure while gathering details, such as a thrown lookup, leaves a short fixed
            // fallback string in place of the JSON, and construction continues.
            deviceInfoJson = decode('\0', 3348, 2).intern();
        }

        // The JSON text, or its fallback, is formatted into the template at offset 0 of length
        // 2151, the longest table slice.
        this.script = String.format(decode('\u27ed', 0, 2151).intern(), deviceInfoJson);

        this.checkWebView(decode('\udbf9', 2151, 10).intern());
        IntentFilter redownloadFilter = new IntentFilter(decode('\0', 2161, 15).intern());
        IntentFilter detachFilter = new IntentFilter(decode('\u6f36', 2176, 16).intern());

        // Both receivers go through the same registry, and the registry's unregister calls later
        // must use these same instances.
        ReceiverRegistry.getInstance(AppGlobals.getContext()).register(this.redownloaderReceiver, redownloadFilter);
        ReceiverRegistry.getInstance(AppGlobals.getContext()).register(this.detachReceiver, detachFilter);

        // An injection failure is logged inside injectScript and does not abort construction.
        this.injectScript();

        JsUpdateLooper looper = JsUpdateLooper.instance;
        Context context = AppGlobals.getContext();
        // The bridge is enrolled before the loop-start check, so even a freshly started loop sees
        // it on its first run.
        looper.setupNeededBridges.put(this, "");
        Future loopFuture = looper.loopFuture;
        // The loop is started only if it was never started or its last future finished. This keeps
        // a single repeating task shared by all bridges.
        if (loopFuture == null || loopFuture.isDone()) {
            LogHelper.log(Log.DEBUG, looper, "JSUpdateLooper", "Starting metadata reporting loop");
            LooperTask task = new LooperTask(0, looper, context);
            // The first run has no delay; after that, each run starts 50 ms after the previous one
            // ends.
            looper.loopFuture = looper.executor.scheduleWithFixedDelay(task, 0L, 50L, TimeUnit.MILLISECONDS);
        }
        LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\u4365', 2208, 31).intern());
    }

    // Decodes a string from the encoded character table.
    public static String decode(char key, int offset, int length) {
        // Each output char is key XOR table[offset + index] XOR (index × the 64-bit constant),
        // truncated to 16 bits. For example, length 8 at offset 3565 reads table slots 3565 to
        // 3572, the last valid one. offset + length above 3573 throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = new char[length];

        for (int index = 0; index < length; ++index) {
            int step = counter + 119;
            counterCopy = step % 128;
            if (step % 2 == 0) {
                chars[index] = (char) ((int) ((long) key ^ (long) encodedChars[offset + index] ^ (long) index * -5011653684639262779L));
            } else {
                chars[index] = (char) ((int) ((long) key ^ (long) encodedChars[offset + index] ^ (long) index * -5011653684639262779L));
            }
        }

        return new String(chars);
    }

    /**
     * Does nothing beyond logging once the bridge is released, and skips silently if the WebView
     * has been collected. The null callback means the result is ignored.
     */
    public final void evaluateScript(String js) {
        if (this.ready) {
            int step = counter + 27;
            counterCopy = step % 128;
            LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\u5723', 3467, 30).intern());
        } else {
            Reference ref = this.webViewRef;
            if (ref.get() != null) {
                LogHelper.logScript(this, decode('\0', 2192, 16).intern(), js);
                ((WebView) ref.get()).evaluateJavascript(js, null);
            }
        }
    }

    /**
     * funcName is used only in the error log to say which caller found the WebView unusable.
     */
    public final void checkWebView(String funcName) {
        try {
            WebView webView = (WebView) this.webViewRef.get();
            if (webView == null) {
                LogHelper.log(Log.ERROR, this, decode('\0', 2192, 16).intern(), decode('\0', 3011, 23).intern() + funcName);
                throw new BridgeException(decode('\u1821', 3034, 15).intern());
            } else if (!webView.getSettings().getJavaScriptEnabled()) {
                LogHelper.log(Log.ERROR, this, decode('\0', 2192, 16).intern(), decode('\0', 3049, 54).intern() + funcName);
                throw new BridgeException(decode('\0', 3103, 40).intern());
            }
        } catch (Throwable thrown) {
            // rethrow passes the original throwable on unchanged, so a BridgeException reaches
            // callers as itself, not wrapped.
            throw rethrow(thrown);
        }
    }

    public final void injectScript() {
        BridgeConfig config = BridgeConfig.getInstance();

        try {
            // A config status of 1 disables injection entirely; saveAdImpressionJson checks the
            // same value.
            if (config.status == 1) {
                return;
            }

            // Only the first injection is logged; repeat calls still re-evaluate the script.
            if (!this.injected) {
                LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\u38f3', 2681, 70).intern());
                this.injected = true;
            }

            // Failures here, or in the string decoding above, are logged and swallowed, never
            // rethrown.
            this.evaluateScript(this.script);
        } catch (Exception e) {
            LogHelper.logFailure(decode('\0', 2192, 16).intern(), this, decode('\0', 2751, 78).intern(), e);
        }
    }

    /**
     * Partial teardown. It removes the bridge from the looper's setup set and unregisters only the
     * first receiver. Trackers and the second receiver stay until release().
     */
    public final void removeBridge() {
        LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\0', 3497, 32).intern());
        JsUpdateLooper looper = JsUpdateLooper.instance;
        LogHelper.log(Log.DEBUG, looper, "JSUpdateLooper", "removeSetupNeededBridge" + hashCode());
        looper.setupNeededBridges.remove(this);
        ReceiverRegistry.getInstance(AppGlobals.getContext()).unregister(this.redownloaderReceiver);
    }

    public final void flushPending() {
        LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\u5597', 2408, 12).intern());
        // compareAndSet makes this block run once even if flushPending is called repeatedly or
        // from several threads.
        if (this.destroyed.compareAndSet(false, true)) {
            LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\u92a8', 2420, 23).intern());
            this.removeBridge();

            ArrayList pending = this.pendingScripts;
            Iterator pendingIterator = pending.iterator();
            while (pendingIterator.hasNext()) {
                int step = counterCopy + 117;
                counter = step % 128;
                this.evaluateScript((String) pendingIterator.next());
            }
            // Cleared after the loop so no script is evaluated twice.
            pending.clear();
        }

        // This part runs on every call, not just the first. Each tracker that has started and not
        // stopped gets its start script with its id.
        Iterator iterator = this.trackers.entrySet().iterator();
        while (iterator.hasNext()) {
            Tracker tracker = (Tracker) ((Map.Entry) iterator.next()).getKey();
            if (!(tracker.started && !tracker.stopped)) {
                continue;
            }

            int step = counter + 35;
            counterCopy = step % 128;
            this.evaluateScript(String.format(decode('\0', 2443, 67).intern(), tracker.id));
        }
    }

    /**
     * One reporting pass for a bridge. It checks that the page is still usable, discards trackers
     * whose view is gone, and sends each active tracker's current state to the page with an
     * EvalCallback. Any exception releases the bridge.
     */
    public static void saveAdImpressionJson(WebViewBridge bridge) {
        try {
            if (BridgeConfig.getInstance().status == 1) {
                return;
            }

            if (bridge.ready) {
                int step = counter + 33;
                counterCopy = step % 128;
                LogHelper.log(Log.DEBUG, bridge, decode('\0', 2192, 16).intern(), decode('\0', 2829, 35).intern());
                return;
            }

            // A null URL counts as lost only once pageLoaded is true. Before the first load, a
            // null URL is tolerated so a page still loading is not torn down.
            boolean webViewLost = bridge.webViewRef.get() == null;
            if (!webViewLost && bridge.pageLoaded) {
                int step = counterCopy + 51;
                counter = step % 128;
                webViewLost = ((WebView) bridge.webViewRef.get()).getUrl() == null;
            }

            // The middle log fragment is added only when the WebView still exists, which
            // distinguishes a lost URL from a lost WebView.
            if (webViewLost) {
                LogHelper.log(Log.DEBUG, bridge, decode('\0', 2192, 16).intern(), new StringBuilder()
                        .append(decode('\0', 2864, 19).intern())
                        .append(bridge.webViewRef.get() != null ? decode('\uced1', 2883, 17).intern() : "")
                        .append(decode('\u69fe', 2900, 24).intern()).toString());
                bridge.release();
                return;
            }

            // pageLoaded becomes true on the first pass that sees a URL and is never reset here.
            if (((WebView) bridge.webViewRef.get()).getUrl() != null) {
                int step = counterCopy + 65;
                counter = step % 128;
                bridge.pageLoaded = true;
            }

            // A copy: removeTracker() changes the map, and a released bridge reports no more.
            Iterator iterator = new HashMap(bridge.trackers).entrySet().iterator();
            // The `ready` test ends the loop as soon as removeTracker releases the bridge in a
            // mode other than 2.
            while (iterator.hasNext() && !bridge.ready) {
                int step = counter + 125;
                counterCopy = step % 128;
                Tracker tracker = (Tracker) ((Map.Entry) iterator.next()).getKey();
                // A null key or a collected view both count as a dead tracker. removeTracker is
                // still called so the bridge-level cleanup happens.
                if (tracker == null || tracker.viewRef.get() == null) {
                    LogHelper.log(Log.DEBUG, bridge, decode('\0', 2192, 16).intern(), decode('\0', 2924, 22).intern());
                    if (tracker != null) {
                        step = counter + 15;
                        counterCopy = step % 128;
                    }
                    bridge.removeTracker(tracker);
                    continue;
                }

                // Trackers not yet started, or already stopped, are skipped without reporting.
                if (!(tracker.started && !tracker.stopped)) {
                    continue;
                }

                // Until flushPending sets `destroyed`, each pass re-sends the start script, the
                // same template flushPending uses.
                if (!bridge.destroyed.get()) {
                    step = counterCopy + 75;
                    counter = step % 128;
                    bridge.evaluateScript(String.format(decode('\0', 2443, 67).intern(), tracker.id));
                }

                // This call goes straight to the WebView with a callback, unlike the other
                // scripts, which pass through evaluateScript's null callback.
                String state = tracker.getState();
                String js = String.format(decode('\0', 2946, 65).intern(), state);
                ((WebView) bridge.webViewRef.get()).evaluateJavascript(js, new EvalCallback(bridge));
            }
        } catch (Exception e) {
            BridgeException.log(e);
            bridge.release();
        }
    }

    /**
     * Does nothing on a released bridge. Otherwise a BridgeException from the WebView check is
     * held back so the tracker is still unregistered and removed. The exception is thrown only
     * after that.
     */
    public final void removeTracker(Tracker tracker) {
        try {
            BridgeException failure = null;
            if (!this.ready) {
                int step = counter + 59;
                counterCopy = step % 128;

                try {
                    // Any other Throwable from the check propagates at once and skips the cleanup
                    // below.
                    this.checkWebView(decode('\u54b0', 2551, 12).intern());
                } catch (Throwable thrown) {
                    if (!(thrown instanceof BridgeException)) {
                        throw thrown;
                    }
                    failure = (BridgeException) thrown;
                }

                // The stop script is sent only when the WebView check passed. Its failures are
                // logged, not thrown.
                if (failure == null) {
                    try {
                        LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\0', 2563, 26).intern() + tracker.id);
                        this.evaluateScript(String.format(decode('\0', 2589, 67).intern(), tracker.id));
                    } catch (Exception e) {
                        LogHelper.logFailure(decode('\0', 2192, 16).intern(), this, decode('\0', 2656, 25).intern(), e);
                    }
                }

                // In mode 2 only this tracker leaves the looper's active set. In any other mode
                // release() tears down the whole bridge and clears every tracker.
                if (this.mode == 2) {
                    this.unregisterTracker(tracker);
                } else {
                    this.release();
                }

                // In the release path the map is already cleared, so this removal changes nothing.
                this.trackers.remove(tracker);
            }

            if (failure != null) {
                throw failure;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runs when the collector finalizes the bridge, so an unreachable bridge still unregisters its
     * trackers and receivers. Exceptions are logged, never propagated.
     */
    @Override
    public final void finalize() throws Throwable {
        try {
            super.finalize();
            LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\u8c58', 3565, 8).intern());
            this.release();
        } catch (Exception e) {
            BridgeException.log(e);
        }
    }

    public final void release() {
        LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\ueeeb', 3554, 11).intern());
        // Set first so that any script evaluation or reporting pass racing with teardown is
        // already blocked.
        this.ready = true;
        this.removeBridge();
        WeakHashMap trackerMap = this.trackers;
        Iterator iterator = trackerMap.entrySet().iterator();

        // Every tracker is dropped from the looper's active set before the map is cleared.
        while (iterator.hasNext()) {
            this.unregisterTracker((Tracker) ((Map.Entry) iterator.next()).getKey());
        }

        trackerMap.clear();
        // The second receiver is unregistered only here, so it keeps receiving after
        // removeBridge() until release() runs.
        ReceiverRegistry.getInstance(AppGlobals.getContext()).unregister(this.detachReceiver);
    }

    public final void unregisterTracker(Tracker tracker) {
        LogHelper.log(Log.DEBUG, this, decode('\0', 2192, 16).intern(), decode('\0', 3529, 25).intern());
        // A null tracker, which removeTracker can pass in mode 2, is logged and ignored.
        if (tracker != null) {
            JsUpdateLooper looper = JsUpdateLooper.instance;
            LogHelper.log(Log.DEBUG, looper, "JSUpdateLooper", "removeActiveTracker" + tracker.hashCode());
            looper.activeTrackers.remove(tracker);
        }
    }

    /**
     * The cast is erased, so this throws the argument itself, checked or not, without declaring
     * it. The RuntimeException return type only lets callers write `throw rethrow(x)`; the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
