/*
 * Added to the WebView as DVAndroid. Its @JavascriptInterface methods run on a WebView background
 * thread, not the UI thread. Methods that touch the UI post a task with runOnUiThread, while
 * hasVoice, online, version and vibrate answer directly. saveFile, print and listen return nothing
 * at once; their outcome reaches the page only through system UI or, for listen, the __dvVoice
 * hooks.
 */
package app.web;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;

import com.cynevo.app.MainActivity;

import org.json.JSONArray;

/**
 * Page → app bridge, exposed to the page as window.DVAndroid. The page uses it
 * for native print ("Save as PDF"), handing a file to Android so it can save or
 * share it, phone vibration, network status, and speech-to-text via the system
 * speech recognizer.
 */
public final class NativeBridge {
    public final MainActivity activity;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void saveFile(String base64Data, String fileName, String mimeType) {
        // The page passes the data first, but SaveFileTask takes the file name before the data;
        // keep the argument order in step if either signature changes.
        activity.runOnUiThread(new SaveFileTask(this, fileName, base64Data, mimeType));
    }

    /** Opens the system print UI for the current page on A4 — "Save as PDF". */
    @JavascriptInterface
    public void print(String title) {
        activity.runOnUiThread(new PrintOrListenTask(this, title, PrintOrListenTask.PRINT));
    }

    /** true when this device can dictate — any speech engine or any
     *  handler for the speech recognition intent. */
    @JavascriptInterface
    public boolean hasVoice() {
        try {
            // Either check is enough to report true; a thrown exception reports false instead of
            // reaching the page.
            return SpeechRecognizer.isRecognitionAvailable(activity)
                    || new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                       .resolveActivity(activity.getPackageManager()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts system speech recognition in the given language on the UI thread;
     *  the result comes back to the page through MainActivity.onActivityResult. */
    @JavascriptInterface
    public void listen(String lang) {
        activity.runOnUiThread(new PrintOrListenTask(this, lang, PrintOrListenTask.LISTEN));
    }

    /** True when the device has an active, connected network. */
    @JavascriptInterface
    public boolean online() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the active info is null, which reports false.
        NetworkInfo active = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return active != null && active.isConnected();
    }

    @JavascriptInterface
    public String version() {
        // Matches the user-agent token set in MainActivity.onCreate; change both together.
        return "1.3.0";
    }

    /** level: a duration in milliseconds, or a JSON array of millisecond
     *  durations for a custom pattern, e.g. "[100,80,60]". */
    @JavascriptInterface
    public void vibrate(String level) {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            long[] pattern;
            // Worked example: "[100,80,60]" gives {0,100,80,60}. The waveform alternates off and
            // on starting with off, so it vibrates at once for 100 ms, pauses 80 ms, then vibrates
            // 60 ms.
            if (level != null && level.trim().startsWith("[")) {
                JSONArray arr = new JSONArray(level);
                // The extra slot holds the leading zero-length off period.
                pattern = new long[arr.length() + 1];
                pattern[0] = 0;
                for (int i = 0; i < arr.length(); i++) pattern[i + 1] = arr.getLong(i);
            } else {
                // null gives {0,20}, and "35" gives {0,35}. Non-numeric text throws
                // NumberFormatException, which the catch below swallows silently.
                long ms = 20;
                if (level != null) ms = Long.parseLong(level.trim());
                pattern = new long[]{0, ms};
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // repeat=-1 = play once, no loop (API 26+).
                v.vibrate(WaveformFactory.createWaveform(pattern));
            } else {
                // -1 = no repeat.
                v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {
            // No vibrator or bad input — ignored.
        }
    }
}
