/*
 * Builds one AppComponent lazily from AppGlobals' context; synchronized so that concurrent first
 * calls build only one. AppGlobals.init must run first.
 */
package webbridge;

import app.AppGlobals;

// Holds the app's AppComponent, made on first use.
public final class ComponentHolder {
    private static AppComponent component;

    public static synchronized AppComponent getComponent() {
        if (component == null) {
            component = new AppComponent(AppGlobals.getContext());
        }
        return component;
    }
}
