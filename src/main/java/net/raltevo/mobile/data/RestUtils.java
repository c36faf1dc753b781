/*
 * Sends POST requests through the application's request queue and turns each reply into an
 * onResponse or onResponseError call on a RequestResponseListener, or into a move to the login
 * screen. The post overloads add no headers of their own, register only a success listener and
 * classify replies from markers in the body text. The postToBackend pair adds JSON, version,
 * language and employee headers, checks the body for an "error" status, and also handles failed
 * HTTP replies through a separate error listener. Both paths end in sendJsonRequest or
 * sendJsonRequestToBackend, which wrap the data in a MyJsonRequest; makeRequestData and
 * makeBackendRequestData build JSON bodies.
 */
package net.raltevo.mobile.data;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MyJsonRequest;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.LoginActivity;
import net.raltevo.mobile.production.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestUtils {

    /**
     * The convenience overloads serialize the body to text and send it with empty params and
     * headers.
     */
    public static void post(String url, JSONObject data, final RequestResponseListener responseListener) {
        RestUtils.post(url, data.toString(), responseListener, new HashMap<String, String>(), new HashMap<String, String>());
    }

    public static void post(String url, JSONArray data, final RequestResponseListener responseListener) {
        RestUtils.post(url, data.toString(), responseListener, new HashMap<String, String>(), new HashMap<String, String>());
    }

    public static void post(String url, String data, final RequestResponseListener responseListener) {
        RestUtils.post(url, data, responseListener, new HashMap<String, String>(), new HashMap<String, String>());
    }

    /**
     * Backend calls always send JSON Content-Type and Accept headers plus the app version;
     * employeeId is added only when an employee is set.
     */
    public static void postToBackend(@NonNull String url, @NonNull String data, final RequestResponseListener responseListener) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("appVersion", ApplicationUtils.version);
        String language = GlobalData.userLanguageCode;
        List<String> allowedLanguages = Arrays.asList("en", "lt", "ru", "es");
        // Only the four listed languages pass; any other code, or null, is sent as "en", so "de"
        // becomes "en".
        if (!allowedLanguages.contains(language)) {
            language = "en";
        }
        headers.put("language", language);
        if (ApplicationUtils.getEmployee() != null) {
            headers.put("employeeId", ApplicationUtils.getEmployee().id.toString());
        }
        RestUtils.postToBackend(url, data, responseListener, new HashMap<String, String>(), headers);
    }

    /**
     * Status is read from the raw body text, so a marker written with a space, such as
     * "HTTP_RESPONSE_STATUS": 500, matches none of the branches and reaches onResponse.
     */
    public static void post(String url, String data, final RequestResponseListener responseListener, Map<String, String> params, Map<String, String> headers) {
        RestUtils.sendJsonRequest(response -> {
            LogUtils.saveToLog("RESPONSE", url);
            if (response.contains("\"HTTP_RESPONSE_STATUS\":451")) {
                // On 451 the listener gets no callback; the app opens LoginActivity through
                // startClearedActivity instead.
                ApplicationUtils.startClearedActivity(LoginActivity.class);
            } else if (response.contains("\"HTTP_RESPONSE_STATUS\":500")) {
                // For 500 the error text comes from the body's "message" field.
                Map<String, String> errorMap = DataUtils.jsonToObject(response, Map.class);
                Exception e = new Exception((String) DataUtils.get(errorMap, "message"));
                responseListener.onResponseError(e);
            } else if (response.contains("\"HTTP_RESPONSE_STATUS\":503")) {
                Exception e = new Exception(ApplicationUtils.get().getString(R.string.connection_error));
                responseListener.onResponseError(e);
            } else {
                responseListener.onResponse(response);
            }
        }, Request.Method.POST, url, data, params, headers);
    }

    public static void postToBackend(String url, String data, final RequestResponseListener responseListener, Map<String, String> params, Map<String, String> headers) {
        RestUtils.sendJsonRequestToBackend(response -> {
            LogUtils.saveToLog("RESPONSE", url);
            // 451 and 503 are checked before the body is parsed. All other bodies are parsed once
            // and serve both the 500 check and the "error" status check. A body that is not a JSON
            // object parses to null.
            if (response.contains("\"HTTP_RESPONSE_STATUS\":451")) {
                // As in post, 451 ends at the login screen and the listener is never called.
                ApplicationUtils.startClearedActivity(LoginActivity.class);
            } else if (response.contains("\"HTTP_RESPONSE_STATUS\":503")) {
                Exception e = new Exception(ApplicationUtils.get().getString(R.string.connection_error));
                responseListener.onResponseError(e);
            } else {
                Map<String, Object> errorMap = DataUtils.jsonToObject(response, Map.class);
                if (response.contains("\"HTTP_RESPONSE_STATUS\":500")) {
                    // Without a title the wrong-response text is the message, as on the error path.
                    Exception e = new Exception(Objects.toString(DataUtils.get(errorMap, "title"), ApplicationUtils.get().getString(R.string.wrong_response_type)));
                    responseListener.onResponseError(e);
                } else if (errorMap != null && Objects.equals(errorMap.get("status"), "error")) {
                    // The errorList strings are joined by newlines, so ["A","B"] gives the message
                    // "A\nB".
                    Exception e = new Exception(ListUtils.join((List<String>) errorMap.get("errorList"), "\n"));
                    responseListener.onResponseError(e);
                } else {
                    responseListener.onResponse(response);
                }
            }
        }, error -> {
            // For HTTP failures, 426 and 401 send the user to login and return before the final
            // log line, so those replies are not logged and the listener is not called.
            if (error.networkResponse != null && error.networkResponse.statusCode == 426) {
                ApplicationUtils.redirectToLogin();
                return;
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                // logging out current session
                SharedPreferences preferences = ApplicationUtils.getDefaultSharedPreferences();
                // 401 also deletes the stored sessionToken and flags the session as expired before
                // the redirect.
                preferences.edit().remove("sessionToken").apply();
                ApplicationUtils.flagSessionExpired();
                ApplicationUtils.redirectToLogin();
                return;
            } else if (error.networkResponse != null && error.networkResponse.data != null) {
                // For other statuses with a body, the body is read as UTF-8 JSON; "title" wins,
                // then the joined errorList, and if both are absent the message is null.
                String errorJson = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                String errorMessage;
                try {
                    Map<String, Object> errorMap = DataUtils.jsonToMap(errorJson);
                    errorMessage = (String)errorMap.get("title");
                    if (errorMessage == null && errorMap.get("errorList") != null) {
                        errorMessage = ListUtils.join((List<String>)errorMap.get("errorList"), "\n");
                    }
                } catch (Exception e) {
                    errorMessage = ApplicationUtils.get().getString(R.string.wrong_response_type);
                }
                Exception exception = new Exception(errorMessage);
                responseListener.onResponseError(exception);
            } else {
                // No response, or a response without a body, is reported as a connection error.
                Exception e = new Exception(ApplicationUtils.get().getString(R.string.connection_error));
                responseListener.onResponseError(e);
            }
            LogUtils.saveToLog("RESPONSE", url);
        }, Request.Method.POST, url, data, params, headers);
    }

    /**
     * Adds request to the application request queue.
     */
    public static void sendJsonRequest(Response.Listener<String> responseListener, int method, String url, String data, Map<String, String> params, Map<String, String> headers) {
        // The call only queues the request and returns; the listener runs later, when the reply
        // arrives.
        MyJsonRequest request = new MyJsonRequest(responseListener, method, url, data, params, headers);
        ApplicationUtils.getInstance().addToRequestQueue(request);
    }

    public static void sendJsonRequestToBackend(Response.Listener<String> responseListener, Response.ErrorListener errorListener, int method, String url, String data, Map<String, String> params, Map<String, String> headers) {
        MyJsonRequest request = new MyJsonRequest(responseListener, errorListener, method, url, data, params, headers);
        ApplicationUtils.getInstance().addToRequestQueue(request);
    }

    @Nullable
    public static String makeRequestData() {
        // Default metadata with an empty params list.
        return makeRequestData(ApplicationUtils.getDefaultMetaData(), new ArrayList());
    }

    @Nullable
    public static String makeRequestData(List params) {
        return makeRequestData(ApplicationUtils.getDefaultMetaData(), params);
    }

    /**
     * Combine default meta data with request params.
     */
    @Nullable
    public static String makeRequestData(Map<String, Object> metaData, List params) {
        // Writes into the caller's map, replacing any earlier "params" entry, and serializes the
        // whole map.
        metaData.put("params", params);
        return DataUtils.objectToJson(metaData);
    }

    /**
     * Writes language (same fallback as the headers), appVersion, userId and, unless the caller gave
     * one, employeeId into the caller's map. Before login (no user) the ids are sent as null.
     */
    public static String makeBackendRequestData(Map<String, Object> data) {
        String language = GlobalData.userLanguageCode;
        List<String> allowedLanguages = Arrays.asList("en", "lt", "ru", "es");
        if (!allowedLanguages.contains(language)) {
            language = "en";
        }
        data.put("language", language);
        data.put("appVersion", ApplicationUtils.version);
        data.put("userId", ApplicationUtils.getSecUser() != null ? ApplicationUtils.getSecUser().id : null);
        // putIfAbsent also replaces a key mapped to null, so a caller's employeeId of 7 is kept
        // but an explicit null is swapped for the current employee's id.
        data.putIfAbsent("employeeId", ApplicationUtils.getEmployee() != null ? ApplicationUtils.getEmployee().id : null);
        return DataUtils.objectToJson(data);
    }

}
