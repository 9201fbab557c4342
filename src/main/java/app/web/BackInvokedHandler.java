/*
 * Back handling for API 33+, registered through BackCallbackRegistrar. It repeats onBackPressed:
 * it finishes at once when closeOnBack is set, and otherwise asks the page's __dvBack hook and
 * lets BackResultCallback choose between history and finishing.
 */
package app.web;

import android.window.OnBackInvokedCallback;

import com.cynevo.app.MainActivity;

/** Android 13+ Back callback with the same page-history fallback as onBackPressed. */
public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        if (activity.closeOnBack) {
            activity.finish();
            return;
        }
        String js = "(function(){try{return !!(window.__dvBack&&window.__dvBack())}catch(e){return false}})()";
        activity.webView.evaluateJavascript(js, new BackResultCallback(activity));
    }
}
