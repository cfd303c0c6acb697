/*
 * Keeps a process-wide map from each receiver to its filter and hands each intent straight to
 * every matching receiver, with no system broadcast involved. The first getInstance call creates
 * the single instance with that call's application context, and later calls' contexts are ignored.
 * Registering a receiver again replaces its filter.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The app's in-process broadcasts: an intent sent here reaches each registered receiver whose filter matches it.
public final class ReceiverRegistry {
    private static ReceiverRegistry instance;
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private ReceiverRegistry(Context context) {
        this.context = context;
    }

    public static synchronized ReceiverRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiverRegistry(context.getApplicationContext());
        }
        return instance;
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    // A receiver that is not registered is ignored.
    public void unregister(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    // Delivers on the caller's thread; a receiver may unregister itself while it receives.
    public void sendBroadcast(Intent intent) {
        // ConcurrentHashMap iteration is weakly consistent and never throws
        // ConcurrentModificationException, so a receiver can unregister itself or others during
        // the loop.
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            // match returns a negative code on a mismatch and a non-negative category on a match;
            // the last argument is only a log tag.
            if (entry.getValue().match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                    intent.getCategories(), "ReceiverRegistry") >= 0) {
                entry.getKey().onReceive(context, intent);
            }
        }
    }
}
