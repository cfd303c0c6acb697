/*
 * Robolectric tests of WebViewBridge against a shadowed WebView. Each test attaches bridges to one
 * JavaScript-enabled page, drives the reporting loop by hand one tick at a time, and checks the
 * last script the page evaluated and the state of the shared JsUpdateLooper. After every test the
 * bridges are released and the switch is reset, because the looper and BridgeConfig are
 * process-wide singletons that would otherwise carry state into the next test.
 */
package webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.AppGlobals;
import broadcast.ReceiverRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {
    /**
     * Broadcast actions: as broadcastsReinjectOrDetach asserts, REDOWNLOADED makes a bridge
     * reinject its script and DETACH releases it.
     */
    private static final String REDOWNLOADED = WebViewBridge.decode('\0', 2161, 15);
    private static final String DETACH = WebViewBridge.decode('\u6f36', 2176, 16);
    private static final String MARK = "mark";

    /**
     * A process-wide singleton, so its maps outlive each test unless tearDown releases every
     * bridge.
     */
    private final JsUpdateLooper looper = JsUpdateLooper.instance;
    private final List<WebViewBridge> bridges = new ArrayList<>();
    private Context context;
    private WebView webView;
    private ShadowWebView page;
    private View view;
    private View otherView;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // init runs first so that AppGlobals.getContext returns the application to any code that
        // reads it.
        AppGlobals.init(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://ads.test/ad.html");
        page = shadowOf(webView);
        view = new View(context);
        // The views get different sizes, 10x10 and 20x30, so trackers on them report different
        // rectangles in getState.
        view.layout(0, 0, 10, 10);
        otherView = new View(context);
        otherView.layout(0, 0, 20, 30);
    }

    @After
    public void tearDown() {
        // Some bridges were already released inside their tests, so a second release must be
        // harmless.
        bridges.forEach(WebViewBridge::release);
        // Resetting status to 0 stops the switched-off test from disabling bridges in later tests.
        BridgeConfig.getInstance().status = 0;
    }

    private WebViewBridge attach(int mode) {
        WebViewBridge bridge = new WebViewBridge(webView, mode);
        // Recorded so that tearDown can release it.
        bridges.add(bridge);
        return bridge;
    }

    private Tracker track(WebViewBridge bridge, String id, View trackedView) {
        Tracker tracker = new Tracker(id, trackedView);
        // The tracker is marked started by hand and put straight into the bridge's map with an
        // empty value, so each test controls exactly which trackers the loop sees.
        tracker.started = true;
        bridge.trackers.put(tracker, "");
        return tracker;
    }

    private void tick() {
        // Runs one tick on the test thread, then idles the main looper so the saveAdImpressionJson
        // calls it posted have run before the assertions.
        new LooperTask(0, looper, context).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action) {
        // The registry delivers synchronously, so every matching receiver has run when this
        // returns.
        ReceiverRegistry.getInstance(context).sendBroadcast(new Intent(action));
    }

    private void assertNothingEvaluated(Runnable action) {
        // MARK is evaluated first; if it is still the last script afterwards, the action evaluated
        // nothing.
        webView.evaluateJavascript(MARK, null);
        action.run();
        assertEquals(MARK, page.getLastEvaluatedJavascript());
    }

    @Test
    public void attachInjectsTheScriptAndStartsTheLoop() {
        WebViewBridge bridge = attach(2);
        // Construction alone evaluates the bridge's script, enrols the bridge with the looper and
        // leaves the loop running.
        assertEquals(bridge.script, page.getLastEvaluatedJavascript());
        assertTrue(looper.setupNeededBridges.containsKey(bridge));
        assertFalse(looper.loopFuture.isDone());
    }

    @Test
    public void webViewWithJavaScriptOffIsRefused() {
        webView.getSettings().setJavaScriptEnabled(false);
        // With JavaScript off the constructor throws before evaluating anything, so the page has
        // no script at all.
        assertThrows(BridgeException.class, () -> new WebViewBridge(webView, 2));
        assertNull(page.getLastEvaluatedJavascript());
    }

    @Test
    public void releasedBridgeRunsNoScriptAndHearsNoBroadcast() {
        WebViewBridge bridge = attach(2);
        track(bridge, "t1", view);
        bridge.release();
        // Release marks the bridge ready, empties its trackers and removes it from the looper.
        assertTrue(bridge.ready);
        assertTrue(bridge.trackers.isEmpty());
        assertFalse(looper.setupNeededBridges.containsKey(bridge));
        assertNothingEvaluated(() -> {
            bridge.injectScript();
            bridge.removeTracker(new Tracker("t2", view));
        });
        // LogHelper prefixes each line with its source, so no line beginning with this bridge's
        // string form shows that neither broadcast reached it.
        ShadowLog.clear();
        broadcast(REDOWNLOADED);
        broadcast(DETACH);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith(bridge + ":")));
    }

    @Test
    public void switchedOffBridgeInjectsAndReportsNothing() {
        // Set before attaching, so neither the injection at construction nor the tick's report
        // reaches the page.
        BridgeConfig.getInstance().status = 1;
        WebViewBridge bridge = attach(2);
        track(bridge, "t1", view);
        tick();
        assertNull(page.getLastEvaluatedJavascript());
    }

    @Test
    public void loopReportsStartedTrackersUntilThePageAnswersTrue() throws Exception {
        WebViewBridge bridge = attach(2);
        Tracker tracker = track(bridge, "t1", view);
        // The two views give different states, so the equality below pins down that the report
        // carries this tracker's own state.
        assertNotEquals(tracker.getState(), new Tracker("t1", otherView).getState());
        tick();
        // The tick's report is the template from WebViewBridge.decode filled with the tracker's
        // state.
        assertEquals(String.format(WebViewBridge.decode('\0', 2946, 65), tracker.getState()),
                page.getLastEvaluatedJavascript());
        // A "false" answer leaves the bridge awaiting setup.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(looper.setupNeededBridges.containsKey(bridge));

        // On "true" the bridge leaves the looper, is marked destroyed and evaluates a second
        // template filled with the tracker's id.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(looper.setupNeededBridges.containsKey(bridge));
        assertTrue(bridge.destroyed.get());
        assertEquals(String.format(WebViewBridge.decode('\0', 2443, 67), tracker.id), page.getLastEvaluatedJavascript());
    }

    @Test
    public void loopDropsTrackersWhoseViewIsGone() {
        WebViewBridge bridge = attach(2);
        // Two gone: whatever the map's order, one is dropped while the loop has more to visit.
        Tracker gone = track(bridge, "t1", view);
        Tracker goneToo = track(bridge, "t3", view);
        Tracker kept = track(bridge, "t2", otherView);
        // Clearing a weak reference acts as if the view had been collected.
        gone.viewRef.clear();
        goneToo.viewRef.clear();
        tick();
        assertFalse(bridge.trackers.containsKey(gone));
        assertFalse(bridge.trackers.containsKey(goneToo));
        assertTrue(bridge.trackers.containsKey(kept));
        // Dropping trackers neither readies the bridge nor takes it off the looper while its
        // WebView is still held.
        assertFalse(bridge.ready);
        assertTrue(looper.setupNeededBridges.containsKey(bridge));
    }

    @Test
    public void loopReleasesBridgeWhoseWebViewIsGoneAndEndsWithNoBridgeLeft() {
        WebViewBridge bridge = attach(2);
        // With the WebView reference gone, the next tick releases the bridge.
        bridge.webViewRef.clear();
        tick();
        assertTrue(bridge.ready);
        assertFalse(looper.setupNeededBridges.containsKey(bridge));
        // The second tick finds no bridge left and cancels the loop, so its future is done.
        tick();
        assertTrue(looper.loopFuture.isDone());
    }

    @Test
    public void broadcastsReinjectOrDetach() {
        WebViewBridge bridge = attach(2);
        // MARK goes first, so the next assertion shows that REDOWNLOADED caused a new evaluation
        // of the script.
        webView.evaluateJavascript(MARK, null);
        broadcast(REDOWNLOADED);
        assertEquals(bridge.script, page.getLastEvaluatedJavascript());
        // An unrelated action matches no filter and evaluates nothing.
        assertNothingEvaluated(() -> broadcast("other.action"));
        assertFalse(bridge.ready);

        // Once flushPending has run, REDOWNLOADED evaluates nothing, but DETACH still releases the
        // bridge.
        bridge.flushPending();
        assertNothingEvaluated(() -> broadcast(REDOWNLOADED));
        broadcast(DETACH);
        assertTrue(bridge.ready);
    }

    @Test
    public void removeTrackerStopsItAloneInMode2AndReleasesOtherwise() {
        WebViewBridge bridge = attach(2);
        Tracker removed = track(bridge, "t1", view);
        Tracker kept = track(bridge, "t2", otherView);
        // In mode 2, removing one tracker evaluates a stop template for its id alone and keeps
        // both the bridge and the other tracker.
        bridge.removeTracker(removed);
        assertEquals(String.format(WebViewBridge.decode('\0', 2589, 67), removed.id), page.getLastEvaluatedJavascript());
        assertFalse(bridge.ready);
        assertEquals(List.of(kept), new ArrayList<>(bridge.trackers.keySet()));

        WebViewBridge single = attach(1);
        // A mode 1 bridge is released instead when its tracker is removed, so ready turns true.
        single.removeTracker(track(single, "t3", view));
        assertTrue(single.ready);
    }
}
