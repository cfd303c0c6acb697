/*
 * One shared holder of reporting-loop state: bridges still awaiting setup, active trackers, a
 * single scheduler thread and the running loop's handle. Each LooperTask tick reads
 * setupNeededBridges and cancels loopFuture once the map is empty.
 */
package webbridge;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

// The metadata reporting loop: the bridges whose page script is not set up yet, and the trackers in use.
public final class JsUpdateLooper {
    public static final JsUpdateLooper instance = new JsUpdateLooper();
    public final Map<WebViewBridge, String> setupNeededBridges = new ConcurrentHashMap<>();
    public final Set<Tracker> activeTrackers = ConcurrentHashMap.newKeySet();
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "JSUpdateLooper");
        // A daemon thread never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });
    public volatile Future loopFuture;
}
