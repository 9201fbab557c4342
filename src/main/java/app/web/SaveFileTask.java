/*
 * Runs on the UI thread for NativeBridge.saveFile. It decodes the page's base64 payload into a
 * file under the cache's "shared" folder and gets a Uri for it from FileProvider.getUriForFile,
 * under the authority <package name>.fileprovider. Calendar data is offered to a viewer first, and
 * everything else goes to a share chooser. Any failure, including null or malformed base64 or a
 * failed write, ends in a single toast.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a base64-encoded file from the page (DVAndroid.saveFile) into the app's
 * cache, then opens calendar files directly or offers the share sheet.
 */
public final class SaveFileTask implements Runnable {
    public final NativeBridge bridge;
    public final String fileName;
    public final String base64Data;
    public final String mimeType;

    public SaveFileTask(NativeBridge bridge, String fileName, String base64Data, String mimeType) {
        this.bridge = bridge;
        this.fileName = fileName;
        this.base64Data = base64Data;
        this.mimeType = mimeType;
    }

    @Override
    public void run() {
        Context activity = bridge.activity;
        try {
            // Characters other than letters, digits, space, dot, underscore, parentheses and
            // hyphen become underscores: a/b:c.ics becomes a_b_c.ics, so the name carries no path
            // separator. A null name becomes CyneVo.
            String safeName = fileName == null ? "CyneVo" : fileName.replaceAll("[^A-Za-z0-9 ._()-]", "_");
            File dir = new File(activity.getCacheDir(), "shared");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // A file of the same name is overwritten, since FileOutputStream truncates it.
            File file = new File(dir, safeName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // try-with-resources closes the stream before the Uri is handed to another app.
                out.write(Base64.decode(base64Data, Base64.DEFAULT));
            }
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                    file);
            String type = mimeType;
            // A null or empty type falls back to the generic binary type, so setType below always
            // gets a value.
            if (type == null || type.isEmpty()) type = "application/octet-stream";

            // Calendar files get a VIEW intent first.
            if (type.startsWith("text/calendar")) {
                // startsWith also matches types with parameters, such as "text/calendar;
                // charset=utf-8", but the view intent uses the bare type.
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(uri, "text/calendar");
                // The read grant lets the receiving app open the Uri.
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(view);
                    // Returns only if a viewer started; a missing viewer falls through to the
                    // share sheet.
                    return;
                } catch (ActivityNotFoundException ignored) {
                    // fall through to the share sheet
                }
            }

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(type);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The share intent also carries the read grant, so whichever app the user picks can
            // read the stream.
            activity.startActivity(Intent.createChooser(send, "Save or share"));
        } catch (Exception e) {
            Toast.makeText(activity, "Couldn’t save the file.", Toast.LENGTH_LONG).show();
        }
    }
}
