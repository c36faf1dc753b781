package net.raltevo.mobile.production.employee;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Starts and ends the logged-in employee's work day; the employee comes from the request metadata.
 */
public class EmployeeWorkDayStatusAction {

    public static void startWorkDay(RequestResponseListener responseListener) {
        post("/api/mfg/mfg-android/start-work-day", responseListener);
    }

    public static void endWorkDay(RequestResponseListener responseListener) {
        post("/api/mfg/mfg-android/end-work-day", responseListener);
    }

    private static void post(String path, RequestResponseListener responseListener) {
        Map<String, Object> parameterMap = new HashMap<>();
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);
        String serviceUrl = UrlUtils.makeBackendURL(path);
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);
    }
}
