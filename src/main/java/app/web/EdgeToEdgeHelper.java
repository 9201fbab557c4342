/*
 * Turns off the window's fitting to the system bars so content draws edge to edge; called only on
 * API 30+.
 */
package app.web;

import android.view.Window;

public final class EdgeToEdgeHelper {
    private EdgeToEdgeHelper() {}

    public static void disableDecorFit(Window window) {
        // Let the content draw behind the system bars.
        window.setDecorFitsSystemWindows(false);
    }
}
