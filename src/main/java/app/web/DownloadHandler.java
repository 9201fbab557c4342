/*
 * Takes WebView download requests and passes any URL starting with "http", which includes https,
 * to MainActivity.openExternal, so another app does the download. Null and other URLs are dropped
 * without a message.
 */
package app.web;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.cynevo.app.MainActivity;

/** Hands WebView downloads of http(s) URLs to an external app. */
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        if (url == null || !url.startsWith("http")) return; // blob:/unsupported handled as a no-op.
        activity.openExternal(Uri.parse(url));
    }
}
