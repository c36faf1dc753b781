/*
 * Keeps one append-only text log per day in the app's log folder, lists and reads those files,
 * deletes ones older than two weeks, and uploads them to the backend. Files are named eventLog_
 * plus a yyyy-MM-dd day plus .txt, and getLogFile builds and creates that path. Day strings from
 * getLogFileNames feed back into getLogFile, getLogFileContent and uploadLogFile. Uploads run on a
 * worker thread and report back on the main thread.
 */
package net.raltevo.mobile.data;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class LogUtils {

    public static void saveToLog(String tag, String text) {
        Map<String, Object> sharedPreferences = ApplicationUtils.getSharedPreferences();

        // Missing preference values appear as "null" in each line.
        String username = (String) sharedPreferences.get("username");
        String machineCenter = (String) sharedPreferences.get("machineCenter");


        try {
            String dayName = DateUtils.format(new Date(), "yyyy-MM-dd");
            File logFile = getLogFile(dayName);
            try (FileOutputStream fOut = new FileOutputStream(logFile, true)) {
                String time = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                // Each line reads time [user@machineCenter]-[tag] text; append mode keeps the
                // earlier lines of the same day.
                text = time + " [" + username + "@" + machineCenter + "]-[" +tag + "] " + text;
                // getBytes uses the platform default charset.
                fOut.write(text.getBytes());
                fOut.write("\n".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<String> getLogFileNames() {
        List<String> fileDates = new ArrayList<>();
        File logDir = getLogDir();
        File[] files = logDir.listFiles();
        if (ValidatorUtils.isNotNull(files)) {
            for (File file : files) {
                // Characters 9 to 19 skip the nine-character prefix "eventLog_" and keep the
                // ten-character day, so every file in the folder is assumed to follow that
                // pattern.
                fileDates.add(0, file.getName().substring(9, 19));
            }
        }
        // yyyy-MM-dd strings sort lexically in date order, so reverse order puts the newest day
        // first.
        Collections.sort(fileDates, Collections.reverseOrder());
        return fileDates;
    }

    public static File getLogFile(String dayName) {
        File logDir = getLogDir();
        String fileName = logDir.getPath() + "/eventLog_" + dayName + ".txt";
        File logfile = new File(fileName);
        try {
            // Because a missing file is created here, reading or uploading an absent day gives an
            // empty file rather than an exception.
            if (!logfile.exists()) {
                logfile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logfile;
    }

    public static String getLogFileContent(String day) {
        File logFile = getLogFile(day);
        StringBuilder text = new StringBuilder();
        try {
            try (FileInputStream is = new FileInputStream(logFile)) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line + "\n");
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text.toString();
    }

    public static void deleteOldLogFiles() {

        File logDir = getLogDir();
        ArrayList<File> logFilesList = FileUtils.getAllFilesInDir(logDir);
        if (ValidatorUtils.isNotNull(logFilesList)) {
            for (File logFile : logFilesList) {
                // The cutoff is now minus 14 days, judged by last-modified time, so a file
                // appended to today survives whatever day its name carries.
                Calendar time = Calendar.getInstance();
                time.add(Calendar.DAY_OF_YEAR, -14);
                Date lastModDate = new Date(logFile.lastModified());

                if (lastModDate.before(time.getTime())) {
                    logFile.delete();
                }
            }
        }
    }

    public static File getLogDir() {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files folder is used instead.
        File logDir = ApplicationUtils.getInstance().getExternalFilesDir("log");
        if (logDir == null) {
            logDir = new File(ApplicationUtils.getInstance().getFilesDir(), "log");
        }
        // mkdirs also creates missing parent folders.
        if (!logDir.exists()) logDir.mkdirs();
        return logDir;
    }

    public static void uploadLogFile(String dayString, RequestResponseListener requestResponseListener) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Networking runs on a new thread because Android forbids it on the main thread. Both
        // callbacks are posted to the main looper so listeners can touch the UI.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                File logFile = LogUtils.getLogFile(dayString);
                String endpoint = "/api/mfg/mfg-android/upload-device-log-file";
                String url = UrlUtils.makeBackendURL(endpoint);
                URL urlObj = new URL(url);
                connection = (HttpURLConnection) urlObj.openConnection();
                // Allows 15 s to connect and 120 s to read the response.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(120000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Accept", "application/json");
                String deviceId = ApplicationUtils.getAndroidId();
                connection.setRequestProperty("deviceId", deviceId);
                connection.setRequestProperty("logDate", dayString);
                String sessionToken = ApplicationUtils.getSessionToken();
                // getSessionToken must not return null here; the session headers are sent only
                // when a token exists.
                if (!sessionToken.isEmpty()) {
                    connection.setRequestProperty("sessionToken", sessionToken);
                    connection.setRequestProperty("appType", "PRODUCTION_MOBILE");
                }
                connection.setDoOutput(true);
                // Chunked streaming sends the file in 8 KiB pieces, so the whole body is never
                // buffered and its length is not needed up front.
                connection.setChunkedStreamingMode(8192);
                try (InputStream is = new FileInputStream(logFile);
                     OutputStream os = connection.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    os.flush();
                }
                int status = connection.getResponseCode();
                // Success passes null to onResponse. Any other status is thrown so it reaches the
                // same error callback as I/O failures.
                if (status == HttpURLConnection.HTTP_OK) {
                    mainHandler.post(() -> requestResponseListener.onResponse(null));
                } else {
                    throw new IOException("Server returned status " + status);
                }
            } catch (Exception e) {
                mainHandler.post(() -> requestResponseListener.onResponseError(e));
            } finally {
                // Disconnect runs on success and failure alike.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Starts one upload thread per day's file, including today's, and deletes a file only after a
     * 200 response and only when it has not grown since the upload started. Files that fail or
     * grow stay for the next call.
     */
    public static void uploadLogFiles() {
        List<String> logFileNames = LogUtils.getLogFileNames();
        for (String logFileName : logFileNames) {
            // The length is captured before the request starts, so lines appended during the
            // upload change it and keep the file.
            long uploadedLength = getLogFile(logFileName).length();
            uploadLogFile(logFileName, new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                    File logFile = getLogFile(logFileName);
                    if (logFile.length() == uploadedLength) logFile.delete();
                }

                @Override
                public void onResponseError(Exception error) {

                }
            });
        }
    }
}
