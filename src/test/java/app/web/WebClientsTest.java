/*
 * The jobs of the WebView's clients, taken from the WebView that MainActivity.onCreate set up: links
 * kept or handed to MainActivity.openExternal, downloads, the offline page, and photo upload through
 * the file chooser and onActivityResult.
 */
package app.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.cynevo.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Drives the WebViewClient, WebChromeClient and DownloadListener that MainActivity installed.
 * Their effects are read back through Robolectric shadows: started activities, toasts, loaded data
 * and the values given to the file chooser callback.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
    MainActivity activity;
    ShadowActivity shadow;
    WebView web;
    WebViewClient client;

    /** Starts the app from the launcher; also used by NativeBridgeTest. */
    static MainActivity start() {
        // Each test gets a new cache folder, but FileProvider keeps the first one's roots.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The ACTION_MAIN intent carries no data, so the activity loads its launch URL. setup runs
        // create, start and resume before returning.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
    }

    @Before
    public void startApp() {
        activity = start();
        shadow = shadowOf(activity);
        web = activity.webView;
        // The client is read back from the shadow, so the tests call exactly the object that
        // setWebViewClient received.
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Only the URL and the main-frame flag vary between requests. The rest is fixed to a
     * user-started GET with no redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Makes startActivity fail as it does when no installed app takes the intent. */
    void noAppsInstalled() {
        // Without this, Robolectric lets startActivity succeed even when nothing resolves the
        // intent. With it, unresolved intents throw, as they do on a device with no matching app.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    /** Installs an app whose activity takes the intent; also used by NativeBridgeTest. */
    static void installAppFor(Activity activity, Intent intent) {
        // Once activity checking is on, only intents registered here resolve. The package and
        // class names just need to be filled in.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.other";
        info.activityInfo.name = "org.other.Main";
        // The intent is registered as given, so a caller passes the same action and data that the
        // tested code later starts.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void ownHostAndInlineSchemesStayInWebView() {
        // Covers the own host with and without a subdomain, on http and https, plus the about,
        // blob and data schemes. Returning false for each lets the WebView load it itself.
        for (String url : new String[]{"https://example.com/plan", "http://m.example.com/",
                "about:blank", "blob:https://example.com/1", "data:text/plain,hi"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
        }
        // None of the five URLs may have fired an external intent.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void lookAlikesAndOtherSitesGoToAnotherApp() {
        // Hosts are matched as domains, not substrings. A host that only ends with the name
        // without a dot before it is foreign, as is one that merely starts with it, and a non-web
        // scheme on the own host also leaves the WebView.
        for (String url : new String[]{"https://badexample.com/", "https://example.com.evil.org/",
                "ftp://example.com/"}) {
            // Returning true cancels the WebView load. The same URL is then expected in an
            // ACTION_VIEW intent with NEW_TASK set.
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void intentLinkIsMadeBrowsableWithoutComponent() {
        // intent: links are parsed as Intent URIs, and the fragment here names a component in
        // another app.
        activity.openExternal(Uri.parse("intent://open/#Intent;scheme=maps;"
                + "component=com.other/.Secret;end"));
        Intent started = shadow.getNextStartedActivity();
        // The fragment's scheme replaces intent:, and the component and selector are stripped, so
        // a page cannot aim the intent at one chosen activity. BROWSABLE limits it to activities
        // that accept links from a browser.
        assertEquals("maps://open/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertNull(started.getSelector());
    }

    @Test
    public void intentLinkWithNoAppOpensItsFallback() {
        // Nothing resolves the maps intent, but the fallback URL is given a handler.
        noAppsInstalled();
        installAppFor(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/get")));

        activity.openExternal(Uri.parse("intent://open/#Intent;scheme=maps;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget;end"));
        // The percent-encoded S.browser_fallback_url extra is decoded and opened instead, and the
        // failed first try shows no toast.
        assertEquals("https://example.org/get", shadow.getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void upiLinkOffersPaymentApps() {
        // A UPI link is wrapped unchanged in a chooser titled for payment.
        activity.openExternal(Uri.parse("upi://pay?pa=a@b"));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Pay with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent pay = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("upi://pay?pa=a@b", pay.getDataString());
    }

    @Test
    public void linkWithNoAppShowsToastForItsScheme() {
        // The toast text depends on the scheme: upi gets its own message, and any other scheme,
        // such as tel, gets the generic one.
        noAppsInstalled();
        activity.openExternal(Uri.parse("upi://pay?pa=a@b"));
        assertEquals("No UPI app found. Install Google Pay, PhonePe or Paytm.",
                ShadowToast.getTextOfLatestToast());
        activity.openExternal(Uri.parse("tel:123"));
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpDownloadsGoToAnotherAppAndOthersAreDropped() {
        // A blob URL and a null URL are both dropped without starting anything. The empty
        // arguments after the URL are the user agent, content disposition and MIME type, followed
        // by the length.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://example.com/1", "", "", "", 1);
        shadowOf(web).getDownloadListener().onDownloadStart(null, "", "", "", 1);
        assertNull(shadow.getNextStartedActivity());
        // An https download is handed to another app as a view of the same URL.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/f.pdf", "", "", "", 1);
        assertEquals("https://example.com/f.pdf", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void mainFrameErrorShowsOfflinePageAndBackCloses() {
        // An error in a subresource, such as an image, leaves the page as it is.
        client.onReceivedError(web, request("https://example.com/x.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // The WebView reports the offline page's own load finishing too.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // A main-frame failure replaces the page with offline HTML whose Try again link points
        // back at the failed URL.
        client.onReceivedError(web, request("https://example.com/", true), null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
                .contains("<a href='https://example.com/'>Try again</a>"));
        // Runs the tasks posted to the main looper, so their effects are in place before Back is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // On the offline page, Back finishes the activity at once without asking the page's
        // __dvBack hook, so no script is evaluated.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // A later finished load of a real page clears closeOnBack, so Back goes back to asking the
        // page.
        client.onPageFinished(web, "https://example.com/");
        assertFalse(activity.closeOnBack);
    }

    /**
     * Only the accept types and the capture flag vary. createIntent returns null, so the app is
     * expected to build its own intents.
     */
    static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Every value passed to the chooser callback is recorded in order, null included, so tests can
     * check how often the page was answered and with what.
     */
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;

    /**
     * onShowFileChooser must return true to claim the request, and it must start an activity for
     * result with REQ_FILE.
     */
    IntentForResult choose(boolean capture) {
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params(capture)));
        IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_FILE, started.requestCode);
        return started;
    }

    @Test
    public void captureOpensCameraAndItsPhotoReachesThePageOnce() {
        // With capture set, the camera opens directly and writes to a content URI from the app's
        // FileProvider rather than returning the image in its result.
        IntentForResult camera = choose(true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content", photo.getScheme());
        assertEquals("com.cynevo.app.fileprovider", photo.getAuthority());

        // The same result is delivered twice. The callback is expected to be cleared after the
        // first delivery, so the page gets one answer: the photo URI, even though the camera
        // returned no data.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
    }

    @Test
    public void galleryChooserOffersCameraAndTakesDataThenClipThenCamera() {
        // Without capture, a chooser offers the gallery picker as its main intent and the camera
        // as an extra initial intent.
        IntentForResult chooser = choose(false);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri picked = Uri.parse("content://gallery/1");
        Uri clipped = Uri.parse("content://gallery/2");
        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri("", clipped));
        // This result sets both the data and the ClipData, so it tests which one is preferred.
        Intent both = new Intent(clip).setData(picked);
        // Three rounds check the order of preference: data plus clip gives the data, clip alone
        // gives the clip, and a null result falls back to the camera's content URI.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, both);
        shadow.receiveResult(choose(false).intent, Activity.RESULT_OK, clip);
        shadow.receiveResult(choose(false).intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertArrayEquals(new Uri[]{clipped}, answers.get(1));
        assertEquals("content", answers.get(2)[0].getScheme());
    }

    @Test
    public void cancelOrSecondChooserAnswersNull() {
        // Opening a second chooser while the first is pending answers the first callback with null
        // at once, so the page is not left waiting.
        IntentForResult first = choose(false);
        choose(true);
        assertEquals(Collections.singletonList((Uri[]) null), answers);
        // The cancel arrives under the first request but answers the callback that is now pending,
        // the second one, with null, which makes two answers in all.
        shadow.receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
