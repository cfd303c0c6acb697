/*
 * Status is volatile, so a write on any thread is seen at once by readers on every other thread.
 */
package webbridge;

// The bridge's switch: status 1 turns injection and reporting off.
public final class BridgeConfig {
    private static final BridgeConfig instance = new BridgeConfig();
    public volatile int status;

    public static BridgeConfig getInstance() {
        return instance;
    }
}
