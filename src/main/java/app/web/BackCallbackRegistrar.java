/*
 * Registers a BackInvokedHandler at default priority with a back dispatcher; MainActivity calls it
 * once, on API 33 and later only.
 */
package app.web;

import android.window.OnBackInvokedDispatcher;

public final class BackCallbackRegistrar {
    private BackCallbackRegistrar() {}

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedHandler callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
