/*
 * Hosts one full-screen WebView that shows the configured site and handles the page's native
 * requests. onCreate builds the view, configures the WebView, installs the bridge, clients and
 * download listener, and then either restores saved state or loads a URL. The app.web helpers hold
 * this activity and use its public fields directly. FileChooserClient sets fileCallback and
 * cameraUri, and onActivityResult reads and clears them. The Back handlers and bridge tasks drive
 * webView. A Back press goes first to the page's __dvBack hook, then to WebView history, and
 * finishes the activity only when neither applies.
 */
package com.cynevo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.web.BackCallbackRegistrar;
import app.web.BackInvokedHandler;
import app.web.BackResultCallback;
import app.web.DownloadHandler;
import app.web.EdgeToEdgeHelper;
import app.web.FileChooserClient;
import app.web.InsetsListener;
import app.web.MainWebViewClient;
import app.web.NativeBridge;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * CyneVo native shell.
 *
 * The WebView loads the app's launch URL. This wrapper handles in-WebView file
 * upload (camera/gallery), hand-off of external links to other apps, voice
 * input, and Back-button handling.
 *
 * Host and launch URL are read from string resources.
 */
public class MainActivity extends Activity {
    /**
     * The only WebView. onCreate creates it before installing the helpers, so every helper that
     * calls evaluateJavascript, goBack or createPrintDocumentAdapter finds it set.
     */
    public WebView webView;
    /**
     * Pending file-input callback set by FileChooserClient; onActivityResult answers it once and
     * then nulls it.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Camera output target set by FileChooserClient; it becomes the picked file when the result
     * carries neither a data Uri nor clip data.
     */
    public Uri cameraUri;

    /**
     * Read by isOwnHostUrl to decide which links belong to the app; both values are read in onCreate
     * before any URL loads.
     */
    public String hostName;     // host whose pages load inside the WebView
    public String launchUrl;    // where the WebView starts

    // When set, Back closes the activity directly.
    public boolean closeOnBack = false;

    /**
     * These codes tell chooser results from speech results in onActivityResult; FileChooserClient
     * and PrintOrListenTask pass them to startActivityForResult.
     */
    public static final int REQ_FILE = 11;
    public static final int REQ_VOICE = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Host/URL come from resources.
        hostName = getString(R.string.hostName);
        launchUrl = getString(R.string.launchUrl);

        // Color the system bars to match the container.
        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#0B1433"));
        window.setNavigationBarColor(Color.parseColor("#0B1433"));

        // Wrap the WebView in a container so we can pad for the system bars.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0B1433"));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#F4F6FB"));
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // API 30+: draw edge-to-edge and let the insets listener handle the system bars.
        // Older versions: let the container fit inside the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EdgeToEdgeHelper.disableDecorFit(window);
            root.setOnApplyWindowInsetsListener(new InsetsListener());
        } else {
            root.setFitsSystemWindows(true);
        }

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // localStorage
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Append an app token to the user agent.
        s.setUserAgentString(s.getUserAgentString() + " CyneVoApp/1.3.0");

        // Accept cookies, including third-party ones.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Web <-> native bridge, exposed to the page as window.DVAndroid (see NativeBridge).
        webView.addJavascriptInterface(new NativeBridge(this), "DVAndroid");

        // Each of these holds this activity; the chrome client writes fileCallback and cameraUri,
        // which onActivityResult later consumes.
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // Register the Android 13+ callback only on Android 13+; Android 12 and below
        // keep the normal Activity.onBackPressed flow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackRegistrar.registerBackCallback(
                    getOnBackInvokedDispatcher(),
                    new BackInvokedHandler(this));
        }

        // restoreState reads the back/forward list that onSaveInstanceState stored in the same
        // bundle.
        if (savedInstanceState != null) {
            // Restore the WebView's saved state.
            webView.restoreState(savedInstanceState);
        }
        // Loads only on a fresh start, or when restoring left no current URL, so a restored
        // session keeps its page instead of jumping back to the launch URL.
        if (savedInstanceState == null || webView.getUrl() == null) {
            webView.loadUrl(getLaunchUrl(getIntent()));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // Only own-host http(s) links replace the current page; any other intent leaves the
        // WebView untouched.
        if (uri != null && isOwnHostUrl(uri)) webView.loadUrl(getLaunchUrl(intent));
    }

    /** The URL to load: a link on our own host from the intent, tagged with
     *  source=android, or else the launch URL. */
    public String getLaunchUrl(Intent intent) {
        // A null intent or missing data falls through to launchUrl.
        Uri uri = (intent != null) ? intent.getData() : null;
        if (uri != null && isOwnHostUrl(uri)) {
            return uri.buildUpon().appendQueryParameter("source", "android").build().toString();
        }
        return launchUrl;
    }

    @Override
    public void onPause() {
        webView.onPause();
        // Writes this session's cookies to storage before the process may be killed in the
        // background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onDestroy() {
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /** Delivers file-chooser picks to the page and voice results to its JS hooks. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE) {
            Uri[] results = null;
            // A non-OK result leaves results null, which the WebView treats as a cancelled pick.
            if (resultCode == RESULT_OK) {
                // Sources are tried in order: the single data Uri, then the first clip item, then
                // the camera file. Only one Uri ever reaches the page, so a multi-select delivers
                // just its first item.
                if (data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                } else if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                    results = new Uri[]{data.getClipData().getItemAt(0).getUri()};
                } else if (cameraUri != null) {
                    // Camera capture writes to cameraUri and returns no data.
                    results = new Uri[]{cameraUri};
                }
            }
            // The callback is answered on every path, including cancel, and then cleared so
            // FileChooserClient does not answer it a second time.
            if (fileCallback != null) fileCallback.onReceiveValue(results);
            fileCallback = null;
            return;
        }
        if (requestCode == REQ_VOICE) {
            String spoken = null;
            if (resultCode == RESULT_OK && data != null) {
                // Only the first candidate is used; an empty or missing list goes to the error
                // hook.
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && !matches.isEmpty()) spoken = matches.get(0);
            }
            // JSONObject.quote makes the text a quoted, escaped JS string, so he said "hi" becomes
            // "he said \"hi\"". The && guard makes a page without the hook do nothing.
            String js = spoken != null
                    ? "window.__dvVoice&&window.__dvVoice(" + JSONObject.quote(spoken) + ")"
                    : "window.__dvVoiceErr&&window.__dvVoiceErr()";
            webView.evaluateJavascript(js, null);
        }
    }

    // ---------------- Back navigation ----------------

    /** Pre-Android-13 physical/gesture Back. Android 13+ uses BackInvokedHandler instead.
     *  Priority: front-end hook -> WebView history -> exit the wrapper. */
    @Override
    public void onBackPressed() {
        // With closeOnBack set, the page is not consulted at all.
        if (closeOnBack) {
            finish();
            return;
        }
        // The IIFE coerces the hook's return to a boolean and turns a missing hook or a thrown
        // error into false. BackResultCallback treats anything other than "true" as unhandled.
        String js = "(function(){try{return !!(window.__dvBack&&window.__dvBack())}catch(e){return false}})()";
        webView.evaluateJavascript(js, new BackResultCallback(this));
    }

    // ---------------- External app hand-off ----------------

    /** True if this is an http(s) URL on our host or one of its subdomains. */
    public boolean isOwnHostUrl(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        boolean isWebScheme = "https".equals(scheme) || "http".equals(scheme);
        // The leading dot stops look-alike hosts: for hostName h, a.h passes but xh does not. Both
        // http and https qualify.
        return isWebScheme && host != null
                && (host.equals(hostName) || host.endsWith("." + hostName));
    }

    /** Hands a URL (upi:, tel:, mailto:, intent://, etc.) to an installed app,
     *  with a toast if none can open it. */
    public void openExternal(Uri uri) {
        // Any failure, including a URISyntaxException from parseUri or a failed fallback launch,
        // ends in the toast below.
        try {
            String scheme = uri.getScheme();
            if ("intent".equals(scheme)) {
                // intent:// URLs are parsed as an Intent, then fall back to
                // browser_fallback_url if no app handles them.
                Intent it = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // The parsed intent may only reach browsable activities, and its explicit
                // component and selector are dropped, so the link cannot target a named component.
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    // If no app handles the intent and it carries no browser_fallback_url, nothing
                    // opens and no toast appears.
                    String fallback = it.getStringExtra("browser_fallback_url");
                    if (fallback != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
                    }
                }
            } else {
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                if ("upi".equals(scheme)) {
                    // Show a chooser of payment apps.
                    startActivity(Intent.createChooser(it, "Pay with"));
                } else {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
            }
        } catch (Exception e) {
            // The message depends only on the scheme.
            String msg = "upi".equals(uri.getScheme())
                    ? "No UPI app found. Install Google Pay, PhonePe or Paytm."
                    : "No app found to open this link.";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

}
