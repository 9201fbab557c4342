/*
 * Finishes a Back press after the page's __dvBack hook has run. A result of exactly "true" means
 * the page handled it. Any other value goes back in WebView history, or finishes the activity when
 * there is no history.
 */
package app.web;

import android.webkit.ValueCallback;

import com.cynevo.app.MainActivity;

/** Receives the front-end hook result and falls back to WebView history for Back. */
public final class BackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String result) {
        if ("true".equals(result)) return; // the page handled Back itself.
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
