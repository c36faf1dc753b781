/*
 * Checks the backend for a newer Android build, downloads the APK and hands a file to the system
 * package installer. checkForUpdate posts the standard request data and passes the reply to the
 * caller's listener. downloadUpdate streams the APK on a new background thread and reports through
 * UpdateDownloadListener. installApk opens a file, such as the one handed to onDownloaded, with an
 * install view intent.
 */
package net.raltevo.mobile.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.FileUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class UpdateUtils {

    /**
     * Callbacks run on the download thread, so a listener that touches views has to switch to the
     * main thread itself.
     */
    public interface UpdateDownloadListener {
        void onDownloaded(File apk);
        void onError(Exception e);
    }

    public static void checkForUpdate(RequestResponseListener requestResponseListener) {
        String json = RestUtils.makeRequestData();
        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/check-for-update");
        RestUtils.postToBackend(url, json, requestResponseListener);

    }

    public static void downloadUpdate(File outputFile, UpdateDownloadListener listener) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String apkFileUrl = UrlUtils.makeBackendURL("/api/mfg/mfg-android/get-apk-file-stream");
                URL url = new URL(apkFileUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Allows 15 s to connect and up to 120 s between reads while the APK streams.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(120000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/octet-stream");
                String sessionToken = ApplicationUtils.getSessionToken();
                // Session headers are sent only when a token exists; with an empty token the
                // request goes without them.
                if (!sessionToken.isEmpty()) {
                    conn.setRequestProperty("sessionToken", sessionToken);
                    conn.setRequestProperty("appType", "PRODUCTION_MOBILE");
                }
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // The body is the same request data used by checkForUpdate; closing the stream
                // completes it before the status is read.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(RestUtils.makeRequestData().getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
                int status = conn.getResponseCode();
                // Any non-200 status, redirects included, goes to the catch block, so the file is
                // deleted.
                if (status != HttpURLConnection.HTTP_OK)
                    throw new IOException("Server returned status " + status);
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(outputFile, false)) {
                    byte[] buf = new byte[8192];
                    int r;
                    while((r = is.read(buf)) != -1) {
                        fos.write(buf, 0, r);
                    }
                    fos.flush();
                }
                outputFile.setReadable(true);
                outputFile.setWritable(true);
                outputFile.setExecutable(true);
                listener.onDownloaded(outputFile);
            } catch(Exception ex) {
                // drop the partial download before reporting the failure
                if (outputFile != null && outputFile.exists())
                    outputFile.delete();
                listener.onError(ex);
            } finally {
                // Runs on success and failure alike, after the listener has been called.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * The read-URI grant lets the installer open the file's URI; NEW_TASK permits starting from a
     * non-activity context.
     */
    public static void installApk(Context context, File updateFile) {
        Uri apkUri = FileUtils.getFileUri(context, updateFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
