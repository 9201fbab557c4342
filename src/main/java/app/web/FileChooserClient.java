/*
 * WebChromeClient that answers a page file input by starting an image picker for a result. It
 * stores the WebView callback and a camera output Uri on MainActivity, and onActivityResult reads
 * both when REQ_FILE returns. If the input asks for capture and the camera intent was built, the
 * camera opens directly. Otherwise a gallery chooser for images opens, with the camera offered as
 * an extra option.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cynevo.app.MainActivity;

import java.io.File;

/** Routes page file-input picks to Android's camera/gallery chooser. */
public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only one callback may be pending: an earlier one is answered with null to release its
        // input before it is replaced.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = callback;
        // Cleared so a camera Uri from an earlier pick cannot be returned as this pick's result.
        activity.cameraUri = null;

        Intent cameraIntent = null;
        try {
            File imagePath = new File(activity.getCacheDir(), "images");
            //noinspection ResultOfMethodCallIgnored
            imagePath.mkdirs();
            // The timestamp gives each capture its own file under the cache "images" folder.
            File newFile = new File(imagePath, "photo_" + System.currentTimeMillis() + ".jpg");
            activity.cameraUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", newFile);
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
            // If preparing the camera throws, the gallery opens alone and onActivityResult has no
            // camera fallback.
            activity.cameraUri = null;
        }

        try {
            Intent chosen;
            if (params.isCaptureEnabled() && cameraIntent != null) {
                chosen = cameraIntent;
            } else {
                Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
                gallery.addCategory(Intent.CATEGORY_OPENABLE);
                gallery.setType("image/*");
                chosen = Intent.createChooser(gallery, "Choose a photo");
                if (cameraIntent != null) {
                    chosen.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cameraIntent });
                }
            }
            activity.startActivityForResult(chosen, MainActivity.REQ_FILE);
            // Returning true tells the WebView this client will answer the callback, which
            // onActivityResult does.
            return true;
        } catch (Exception e) {
            // The callback is dropped without being called; returning false tells the WebView this
            // client will not answer it.
            activity.fileCallback = null;
            Toast.makeText(activity, "Couldn’t open the camera or gallery.", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
