/*
 * One Runnable serves two UI-thread actions posted by NativeBridge, chosen by action. PRINT hands
 * the current WebView to the system print service on A4. Any other value starts the speech
 * recognizer, and its result arrives in MainActivity.onActivityResult. text is the print job name
 * for PRINT and the language tag for LISTEN.
 */
package app.web;

import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.cynevo.app.MainActivity;

/** Opens the system print UI or launches Android speech recognition on the UI thread. */
public final class PrintOrListenTask implements Runnable {
    /**
     * The switch sends every value other than PRINT to speech recognition, not only LISTEN.
     */
    public final int action;
    public final NativeBridge bridge;
    public final String text;

    static final int PRINT = 0;
    static final int LISTEN = 1;

    public PrintOrListenTask(NativeBridge bridge, String text, int action) {
        this.action = action;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public void run() {
        MainActivity activity = bridge.activity;
        switch (action) {
            case PRINT:
                try {
                    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    String jobName = text;
                    // A null or empty title becomes CyneVo; the same name labels both the job
                    // and the print adapter.
                    if (jobName == null || jobName.isEmpty()) jobName = "CyneVo";
                    printManager.print(jobName, activity.webView.createPrintDocumentAdapter(jobName),
                            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                } catch (Exception e) {
                    // Catches a null print service or any failure while starting the job.
                    Toast.makeText(activity, "Couldn’t open Save as PDF on this phone.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // An empty or null language falls back to hi-IN.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, text == null || text.isEmpty() ? "hi-IN" : text);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say what you ate");
                    // REQ_VOICE routes the result to onActivityResult's voice branch, which calls
                    // __dvVoice or __dvVoiceErr.
                    activity.startActivityForResult(intent, MainActivity.REQ_VOICE);
                } catch (Exception e) {
                    // If no recognizer can be started, the page's error hook is called directly,
                    // matching the signal for a failed recognition.
                    activity.webView.evaluateJavascript("window.__dvVoiceErr&&window.__dvVoiceErr()", null);
                }
                break;
        }
    }
}
