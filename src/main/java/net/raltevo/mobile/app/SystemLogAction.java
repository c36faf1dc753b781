/*
 * Builds error log entries and posts them to the backend system-log endpoint. The shorter logError
 * overloads fill in defaults and funnel into the four-argument form: the key defaults to "Android
 * Error" and the extra data to the device info map. logCrashError takes the same path with a crash
 * key.
 */
package net.raltevo.mobile.app;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class SystemLogAction {

    public static void logError(Exception exception) {
        SystemLogAction.logError((Throwable) exception);
    }

    public static void logError(Throwable exception) {
        SystemLogAction.logError(exception, ApplicationUtils.getAndroidInfoMap());
    }

    public static void logError(Throwable exception, Map data) {
        SystemLogAction.logError("Android Error", exception, data);
    }

    /**
     * Packs the exception's message and stack trace with the caller's data under fixed keys,
     * serialises the map for the backend and posts it.
     */
    public static void logError(String key, Throwable exception, Map dataForLog) {
        Map<String, Object> data = new HashMap<>();
        data.put("logType", "ERROR");
        data.put("key", key);
        data.put("message", exception.getMessage());
        data.put("stackTrace", StringUtils.getStackTrace(exception));
        data.put("data", dataForLog);
        String jsonData = RestUtils.makeBackendRequestData(data);
        String url = UrlUtils.makeBackendURL("/api/SystemLog/createSystemLog");
        // Both callbacks are empty, so neither success nor failure of the post reaches the caller.
        RestUtils.postToBackend(url, jsonData, new RequestResponseListener() {
            @Override
            public void onResponse(String serviceResponse) {}

            @Override
            public void onResponseError(Exception error) {}
        });
    }

    public static void logCrashError(Throwable exception) {
        SystemLogAction.logError("Android Crash Error", exception, ApplicationUtils.getAndroidInfoMap());
    }
}
