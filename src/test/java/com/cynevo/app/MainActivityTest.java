/*
 * The activity's own jobs, each started as the system starts the app: the start, deep links at start
 * and through onNewIntent, the system bar insets, Back before API 33 and through the callback
 * registered on 33+, and keeping the session across pause, save and restore.
 */
package com.cynevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.window.WindowOnBackInvokedDispatcher;

import app.web.NativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.Consumer;

/**
 * Each test builds its own activity through an ActivityController, so it can send new intents or
 * step through the lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static Intent link(String url) {
        // A null URL gives a VIEW intent with no data, which starts the app on its launch URL just
        // as the launcher does.
        return new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url));
    }

    static ActivityController<MainActivity> start(String url) {
        return Robolectric.buildActivity(MainActivity.class, link(url)).setup();
    }

    @Test
    public void startShowsLaunchUrlWithBridgeAndToken() {
        MainActivity activity = start(null).get();
        ShadowWebView web = shadowOf(activity.webView);
        WebSettings settings = activity.webView.getSettings();

        // With no link, the WebView loads the launch URL.
        assertEquals("https://example.com/", web.getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        NativeBridge bridge = (NativeBridge) web.getJavascriptInterface("DVAndroid");
        // The user agent ends with the same version the bridge reports, so the page can tell it is
        // running in the app.
        assertTrue(settings.getUserAgentString().endsWith(" CyneVoApp/" + bridge.version()));
        // The status and navigation bars are expected to share one color.
        assertEquals(Color.parseColor("#0B1433"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#0B1433"), activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void rootIsPaddedByTheSystemBars() {
        View root = (View) start(null).get().webView.getParent();
        // The insets arrive split by type. The listener reads systemBars(), which combines them,
        // so the top padding comes from the status bar and the bottom padding from the navigation
        // bar.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 126))
                .build());

        assertArrayEquals(new int[]{0, 63, 0, 126}, new int[]{root.getPaddingLeft(),
                root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
    }

    @Test
    public void ownHostLinksLoadTaggedAtStartAndLater() {
        // An own-host link with a subdomain keeps its query and gets source=android appended with
        // &. A link with no query, as in the next step, gets it with ?.
        ActivityController<MainActivity> controller = start("https://www.example.com/plan?day=2");
        ShadowWebView web = shadowOf(controller.get().webView);
        assertEquals("https://www.example.com/plan?day=2&source=android", web.getLastLoadedUrl());

        controller.newIntent(link("https://example.com/shop"));
        assertEquals("https://example.com/shop?source=android", web.getLastLoadedUrl());
        // A foreign host and an intent with no data, arriving while the app runs, are both
        // ignored, so the current page stays.
        controller.newIntent(link("https://notexample.com/"));
        controller.newIntent(link(null));
        assertEquals("https://example.com/shop?source=android", web.getLastLoadedUrl());
    }

    @Test
    public void otherHostLinkStartsAtLaunchUrl() {
        // At start, a link on a foreign host is not loaded; the launch URL is loaded instead.
        assertEquals("https://example.com/",
                shadowOf(start("https://example.com.evil.org/").get().webView).getLastLoadedUrl());
    }

    /** Presses Back, answers the page hook as the page would, and tells what Back did. */
    static String back(Consumer<MainActivity> press, boolean pageHandles, boolean history) {
        MainActivity activity = start(null).get();
        ShadowWebView web = shadowOf(activity.webView);
        // setCanGoBack fixes what canGoBack returns, so history=false means no page to go back to.
        web.setCanGoBack(history);
        press.accept(activity);
        // Back first asks the page through its __dvBack hook and decides only once the result
        // callback is answered.
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__dvBack()"));
        // The callback receives the hook's result as the text "true" or "false", which
        // String.valueOf produces here.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(pageHandles));
        // Finishing is checked first. Otherwise one goBack call means history was used, and
        // neither means the page handled Back.
        return activity.isFinishing() ? "finish" : web.getGoBackInvocations() == 1 ? "history" : "page";
    }

    static void assertBackOrder(Consumer<MainActivity> press) {
        // The page's answer wins even when history exists, and history is used before the app
        // finishes.
        assertEquals("page", back(press, true, true));
        assertEquals("history", back(press, false, true));
        assertEquals("finish", back(press, false, false));
    }

    @Test
    public void backBeforeApi33AsksPageThenHistoryThenFinishes() {
        assertBackOrder(MainActivity::onBackPressed);
    }

    @Test
    public void backCallbackOnApi33AsksPageThenHistoryThenFinishes() {
        // The opt-in that android:enableOnBackInvokedCallback gives; Debian's aapt (API 29) can't
        // compile that manifest attribute, and without it the system keeps onBackPressed.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // On API 33 and later, Back goes to the callback at the top of the window's dispatcher,
        // and invoking that callback here does what a system Back press would.
        assertBackOrder(activity -> ((WindowOnBackInvokedDispatcher) activity.getWindow()
                .getDecorView().getViewRootImpl().getOnBackInvokedDispatcher())
                .getTopCallback().onBackInvoked());
    }

    @Test
    public void restoredActivityKeepsItsPage() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        // Moves the WebView to a page other than the launch URL, so a restore must bring back this
        // URL and not reload the start.
        shadowOf(activity.webView).pushEntryToHistory("https://example.com/plan");
        controller.pause();
        // Pausing the activity must also pause the WebView.
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        Bundle saved = new Bundle();
        // The Bundle is filled by onSaveInstanceState and later passed to the new activity.
        controller.saveInstanceState(saved).stop().destroy();

        // The new activity gets an intent with no data plus the saved state, and must show the
        // saved page rather than load the launch URL.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, link(null))
                .setup(saved).get();
        assertEquals("https://example.com/plan", restored.webView.getUrl());
        assertEquals("https://example.com/plan", shadowOf(restored.webView).getLastLoadedUrl());
    }
}
