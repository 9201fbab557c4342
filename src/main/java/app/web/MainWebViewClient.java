/*
 * Routes WebView navigation: own-host web, about, blob and data URLs load in place; the rest goes
 * to the activity's external opener. A main-frame load failure sets the activity's closeOnBack
 * flag and shows inline offline HTML. A later finished http(s) page clears that flag again.
 */
package app.web;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynevo.app.MainActivity;

/**
 * Keeps web navigation inside the WebView and hands other links to the activity.
 * Also drives the offline fallback screen.
 */
public final class MainWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public MainWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    if (activity.isOwnHostUrl(uri) || "about".equals(uri.getScheme()) || "blob".equals(uri.getScheme())
        || "data".equals(uri.getScheme())) {
      // Returning false lets the WebView load the URL itself.
      return false; // stay in WebView
    }
    activity.openExternal(uri);
    // Returning true tells the WebView the app handled the link, so the WebView loads nothing.
    return true;
  }

  /** Clears the error flag once an http(s) page has finished loading. */
  @Override
  public void onPageFinished(WebView view, String url) {
    // The "http" prefix matches both http and https URLs.
    if (url != null && url.startsWith("http")) {
      activity.closeOnBack = false;
    }
  }

  /** Shows an offline page when the main frame fails to load. */
  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // Failed subresources such as images or scripts are ignored, so a working page is not replaced
    // by the offline screen.
    if (request.isForMainFrame()) {
      activity.closeOnBack = true;
      String fallback = "<!doctype html><html><head><meta name='viewport' content='"
          + "width=device-width,initial-scale=1'><style>body{font-family:sans-serif;"
          + "background:#F4F6FB;color:#0B1433;display:flex;align-items:center;justify-content:center;"
          + "min-height:90vh;margin:0;text-align:center;padding:24px}h1{font-size:22px;margin:16px 0 8px}"
          + "p{color:#6B7594;line-height:1.5;margin:0 0 22px}a{display:inline-block;background:#2459E8;"
          + "color:#fff;text-decoration:none;font-weight:700;padding:14px 28px;border-radius:14px}"
          + "</style></head><body><div><div style='font-size:48px'>📶</div><h1>You’re offline</h1>"
          + "<p>Mealwise needs the internet to load your plan.<br>Check your data or Wi-Fi and try again.</p>"
          + "<a href='" + activity.launchUrl + "'>Try again</a></div></body></html>";
      // The fallback's "Try again" link points at launchUrl, so tapping it loads that URL again.
      // No http base URL, so its own finished load does not clear closeOnBack.
      activity.webView.loadDataWithBaseURL(null, fallback, "text/html", "utf-8", null);
    }
  }
}
