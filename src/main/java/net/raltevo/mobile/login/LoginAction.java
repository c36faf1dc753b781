/*
 * Carries out login and logout against the backend and turns a successful login reply into the
 * locally stored user. login posts the scanned username with the configured machine center and the
 * device id; the caller's listener gets the raw reply, and LoginActivity then passes the reply's
 * result map to onSuccessfulLogin. That method saves username and session token in the default
 * shared preferences and builds a SecUser with its Employee. logout reads that same saved token,
 * starts a backend logout for it, and clears it locally.
 */
package net.raltevo.mobile.login;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.common.Language;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class LoginAction {

    public static void login(String username, RequestResponseListener responseListener) {
        Map<String, Object> properties = ApplicationUtils.getSharedPreferences();
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("username", username);
        // The machine center code is taken from the preferences map under the key machineCenter
        // and is sent as null when that key is absent.
        requestData.put("machineCenterCode", properties.get("machineCenter"));
        requestData.put("deviceId", ApplicationUtils.getAndroidId());
        String jsonRequestData = DataUtils.objectToJson(requestData);
        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/login");
        RestUtils.postToBackend(url, jsonRequestData, responseListener);
    }

    public static void logout(RequestResponseListener responseListener) {
        String sessionToken = ApplicationUtils.getDefaultSharedPreferences().getString("sessionToken", null);
        //1. Pokusaj da obavijestis backend da je token invalidan. Ako padne, nista strasno - lokalni logout se svakako radi.
        if (sessionToken != null && !sessionToken.isEmpty()) {
            Map<String, Object> backendLogoutBody = new HashMap<>();
            backendLogoutBody.put("sessionToken", sessionToken);
            String backendLogoutData = DataUtils.objectToJson(backendLogoutBody);
            String backendLogoutUrl = UrlUtils.makeBackendURL("/api/mfg/mfg-android/logout");
            // Both callbacks are empty, so nothing below depends on the outcome of this request.
            RestUtils.postToBackend(backendLogoutUrl, backendLogoutData, new RequestResponseListener() {
                @Override
                public void onResponse(String response) {
                }

                @Override
                public void onResponseError(Exception ex) {
                }
            });
        }
        //2. Smece token i zavrsava prijava!
        clearSessionToken();
        // The caller's listener gets onResponse(null) whether or not a token was stored;
        // onResponseError is never called from this method.
        responseListener.onResponse(null);
    }

    private static void clearSessionToken() {
        // apply writes the change in the background, unlike the synchronous commit used when the
        // token is stored.
        ApplicationUtils.getDefaultSharedPreferences().edit().remove("sessionToken").apply();
    }

    public static void onSuccessfulLogin(Map resultMap) {
        SharedPreferences.Editor preferencesEditor = ApplicationUtils.getDefaultSharedPreferences().edit();
        preferencesEditor.putString("username", (String)resultMap.get("username"));
        preferencesEditor.putString("sessionToken", (String)resultMap.get("sessionToken"));
        // commit writes synchronously, so username and token are saved before the user objects are
        // built below.
        preferencesEditor.commit();

        SecUser secUser = new SecUser();
        // userId must be present and numeric: a missing value makes the longValue call throw.
        // Reading it as Number accepts either Integer or Long from the parsed JSON, e.g. 42 or 42L
        // both give 42L.
        secUser.id = ((Number)resultMap.get("userId")).longValue();
        secUser.username = (String)resultMap.get("username");
        secUser.fullName = (String)resultMap.get("fullName");
        // A missing permission flag becomes false; a present value must be a Boolean, or the cast
        // throws.
        secUser.allowMachineCenterExecute = resultMap.get("allowMachineCenterExecute") != null ? (Boolean) resultMap.get("allowMachineCenterExecute") : false;
        secUser.allowMachineCenterSetup = resultMap.get("allowMachineCenterSetup") != null ? (Boolean) resultMap.get("allowMachineCenterSetup") : false;

        Employee employee = new Employee();
        // Like userId, employeeId must be present and numeric, or this line throws.
        employee.id = ((Number)resultMap.get("employeeId")).longValue();
        employee.code = (String)resultMap.get("employeeCode");
        employee.firstName = (String)resultMap.get("employeeFirstName");
        employee.lastName = (String)resultMap.get("employeeLastName");
        // machineCenterId is optional and stays null when the reply leaves it out.
        employee.machineCenterId = resultMap.get("machineCenterId") != null ? ((Number)resultMap.get("machineCenterId")).longValue() : null;
        secUser.employee = employee;

        // A Language is set only when the reply names one; otherwise secUser.language keeps its
        // default of null.
        String userLanguageCode = (String)resultMap.get("language");
        if (userLanguageCode != null) {
            Language language = new Language();
            language.code = userLanguageCode;
            secUser.language = language;
        }

        // The finished user is handed to ApplicationUtils only after every field is set;
        // checkIfWorkStarted in LoginActivity then reads it through ApplicationUtils.getSecUser.
        ApplicationUtils.setSecUser(secUser);
    }

}
