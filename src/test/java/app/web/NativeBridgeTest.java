/*
 * The jobs of the page bridge, window.DVAndroid, taken from the WebView that MainActivity.onCreate
 * set up: saving or sharing a file, Save as PDF, voice input, vibration, network and version.
 */
package app.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.util.Base64;

import com.cynevo.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each test runs against a freshly started activity, with the bridge taken from the WebView's
 * registered JavaScript interfaces rather than built by hand, so it is the same object the page
 * calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * These fields are set anew before each test by startApp. shadow reads back the intents the
     * activity started, and bridge is the object the page sees as DVAndroid.
     */
    MainActivity activity;
    ShadowActivity shadow;
    NativeBridge bridge;

    @Before
    public void startApp() {
        // Sharing WebClientsTest.start means both test classes begin from the launcher intent with
        // FileProvider's cached roots cleared.
        activity = WebClientsTest.start();
        shadow = shadowOf(activity);
        // The cast expects the interface registered under this name to be a NativeBridge; a
        // ClassCastException here means the name points at another object.
        bridge = (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("DVAndroid");
    }

    /**
     * saveFile takes its payload as Base64 text, as the page sends it. NO_WRAP keeps the result on
     * one line with no trailing newline, and UTF-8 makes the decoded bytes match the text compared
     * afterwards.
     */
    static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void calendarFileIsSavedUnderSafeNameAndOpensInViewer() throws Exception {
        // The name holds a slash and a colon. The expected path below shows each replaced by an
        // underscore, so "a/b:c.ics" becomes "a_b_c.ics" and stays inside the shared cache folder.
        bridge.saveFile(base64("BEGIN:VCALENDAR\nEND:VCALENDAR\n"), "a/b:c.ics", "text/calendar");

        // The file is expected under the cache directory's shared subfolder, which is the path the
        // content URI below exposes after its shared segment.
        File saved = new File(activity.getCacheDir(), "shared/a_b_c.ics");
        assertEquals("BEGIN:VCALENDAR\nEND:VCALENDAR\n",
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/calendar", view.getType());
        // The viewer gets a FileProvider content URI rather than a file path, and the read-grant
        // flag checked next lets that app open it.
        assertEquals("content://com.cynevo.app.fileprovider/shared/a_b_c.ics", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void otherFilesGoToSaveOrShareChooser() {
        // A PDF takes a different path from the calendar file: no viewer intent, but a chooser
        // wrapping ACTION_SEND.
        bridge.saveFile(base64("%PDF-1.4"), "plan.pdf", "application/pdf");

        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Save or share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // Uri equality compares the string form, so the stream must be exactly the provider URI
        // for plan.pdf.
        assertEquals(Uri.parse("content://com.cynevo.app.fileprovider/shared/plan.pdf"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void badFileDataShowsToast() {
        // "%%% not base64" fails to decode. The test expects that failure to end in a toast and no
        // started activity, so nothing is offered to another app.
        bridge.saveFile("%%% not base64", "x.ics", "text/calendar");
        assertEquals("Couldn’t save the file.", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void printHandsThePageToPrintManager() {
        // Only the first PrintManager log entry is checked, so this relies on print() being the
        // first call to log under that tag in this test.
        bridge.print("Week plan");
        // The host has no print service: PrintManager.print logs that and shows no UI.
        assertEquals("Feature android.software.print not available",
                ShadowLog.getLogsForTag("PrintManager").get(0).msg);
        // Neither a toast nor an activity is expected, so a missing print service stays silent for
        // the page.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * Helper shared by the voice tests. It checks the request every listen call must make: a
     * speech recognizer intent started for result with REQ_VOICE, which lets onActivityResult tell
     * it from REQ_FILE. It returns the request so the test can send an answer.
     */
    IntentForResult listen(String lang) {
        bridge.listen(lang);
        IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals(MainActivity.REQ_VOICE, started.requestCode);
        assertEquals("Say what you ate", started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        return started;
    }

    @Test
    public void spokenTextReachesPageQuoted() {
        // With no language given, the expected EXTRA_LANGUAGE is hi-IN.
        IntentForResult started = listen(null);
        assertEquals("hi-IN", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Two candidates are returned, and only the first is expected to reach the page.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("he said \"hi\"", "second")));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
        // The text arrives as a JavaScript string literal with its inner quotes escaped, so a
        // quote in speech cannot end the literal early. The && guard makes the call do nothing
        // when the page has not defined the hook.
        assertEquals("window.__dvVoice&&window.__dvVoice(\"he said \\\"hi\\\"\")",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void noSpeechOrNoRecognizerCallsErrorHook() {
        // An explicit language is passed through unchanged.
        IntentForResult started = listen("en-IN");
        assertEquals("en-IN", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // An OK result with no EXTRA_RESULTS list counts as no speech, so the error hook runs
        // instead of __dvVoice.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("window.__dvVoiceErr&&window.__dvVoiceErr()",
                shadowOf(activity.webView).getLastEvaluatedJavascript());

        // No recognizer is installed in the host yet, so hasVoice reports false.
        assertFalse(bridge.hasVoice());
        shadowOf(activity.getApplication()).checkActivities(true);
        // Resets the last evaluated script, so the next assertion passes only if listen itself
        // called the error hook, not the earlier result.
        activity.webView.evaluateJavascript("", null);
        bridge.listen("en-IN");
        assertEquals("window.__dvVoiceErr&&window.__dvVoiceErr()",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void hasVoiceWhenARecognizerIsInstalled() {
        // hasVoice is expected to ask the package manager for activities that handle the
        // recognize-speech action.
        WebClientsTest.installAppFor(activity, new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        assertTrue(bridge.hasVoice());
    }

    /**
     * Returns the pattern the shadow vibrator last recorded.
     */
    long[] vibrated(String level) {
        bridge.vibrate(level);
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void vibrateTakesMillisecondsOrPattern() {
        // A null level gives a 20 ms buzz. Every pattern starts with a 0 ms delay, so a single
        // duration comes out as {0, ms}.
        assertArrayEquals(new long[]{0, 20}, vibrated(null));
        // A bracketed list becomes the timings that follow the leading 0: [100,80,60] gives
        // {0,100,80,60}.
        assertArrayEquals(new long[]{0, 100, 80, 60}, vibrated("[100,80,60]"));
        assertArrayEquals(new long[]{0, 35}, vibrated("35"));
        // A named level also maps to a fixed time: "strong" is expected to give the same 35 ms as
        // "35".
        assertArrayEquals(new long[]{0, 35}, vibrated("strong"));
    }

    @Test
    public void onlineFollowsNetworkAndVersionMatchesToken() {
        // The host's default connectivity reports an active network, so online stays true until
        // the active network info is cleared.
        assertTrue(bridge.online());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(bridge.online());
        // The version the bridge returns must also be the one the user-agent suffix carries, so
        // the page reads the same value either way.
        assertTrue(activity.webView.getSettings().getUserAgentString()
                .endsWith(" CyneVoApp/" + bridge.version()));
    }
}
