/*
 * Pads the view it is set on by the system bars' insets, so that on API 30+, where the window draws
 * edge to edge, the page sits between the status and navigation bars and the container's background
 * shows behind them. MainActivity sets it on the WebView's container.
 */
package app.web;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
