/*
 * Sends employee-related requests to the backend and hands each reply or error to the caller's
 * listener. Each static method builds a map of request fields, turns it into a JSON body, builds
 * the endpoint URL and posts it. The class keeps no state of its own: inputs come from parameters
 * or from app-wide data such as the preferences map, the configured machine center id and the
 * logged-in employee. The two endpoints under /api/mfg/mfg-android get their body from
 * DataUtils.objectToJson, while the others go through RestUtils.makeBackendRequestData.
 */
package net.raltevo.mobile.login;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class EmployeeQuery {

    public static void getPlannedWorkTime(RequestResponseListener responseListener) {
        Map properties = ApplicationUtils.getSharedPreferences();
        Map<String, Object> requestData = new HashMap<>();
        // The username is not a parameter here, so the request carries whatever value the
        // preferences map holds under username at call time, null if there is none.
        requestData.put("username", properties.get("username"));
        // The date sent is the current date after DateUtils.clearTime, written in yyyy-MM-dd
        // HH:mm:ss form.
        requestData.put("date", DateUtils.format(DateUtils.clearTime(new Date()), "yyyy-MM-dd HH:mm:ss"));
        String jsonRequestData = RestUtils.makeBackendRequestData(requestData);
        String url = UrlUtils.makeBackendURL("/api/Employee/getPlannedWorkTime");
        RestUtils.postToBackend(url, jsonRequestData, responseListener);
    }

    public static void getEmployeesForMachineCenter(RequestResponseListener responseListener) {
        Map<String, Object> requestData = new HashMap<>();
        // The machine center id is read from app-wide state when the call is made, not passed in
        // by the caller.
        requestData.put("machineCenterId", ApplicationUtils.getMachineCenterId());
        String jsonRequestData = DataUtils.objectToJson(requestData);
        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/get-employees-data-list");
        RestUtils.postToBackend(url, jsonRequestData, responseListener);
    }

    public static void getEmployeesForTask(Long machineCenterTaskId, String machineCenterCode, RequestResponseListener responseListener) {
        Map<String, Object> requestData = new HashMap<>();
        // Both values go into the map as given, so a null id or code is sent as a null field
        // rather than left out.
        requestData.put("machineCenterTaskId", machineCenterTaskId);
        requestData.put("machineCenterCode", machineCenterCode);
        String jsonRequestData = RestUtils.makeBackendRequestData(requestData);
        String url = UrlUtils.makeBackendURL("/api/MachineCenterTaskStatusEntry/getEmployeesForTask");
        RestUtils.postToBackend(url, jsonRequestData, responseListener);
    }

    public static void getEmployeeByUserName(String username, RequestResponseListener responseListener) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("username", username);
        String jsonRequestData = RestUtils.makeBackendRequestData(requestData);
        String url = UrlUtils.makeBackendURL("/api/Employee/getEmployeeByUserName");
        RestUtils.postToBackend(url, jsonRequestData, responseListener);
    }

    public static void getAllActive(RequestResponseListener responseListener) {
        Map<String, Object> requestData = new HashMap<>();
        // An empty map still goes through makeBackendRequestData, so the body is whatever that
        // helper builds when there are no fields.
        String jsonRequestData = RestUtils.makeBackendRequestData(requestData);
        String url = UrlUtils.makeBackendURL("/api/Employee/getAllActive");
        RestUtils.postToBackend(url, jsonRequestData, responseListener);
    }

    public static void isWorking(RequestResponseListener responseListener) {
        Map<String, Object> requestData = new HashMap<>();
        // Requires a logged-in employee, because the id is read straight from
        // ApplicationUtils.getEmployee(); LoginActivity calls this only after onSuccessfulLogin
        // has stored the user and the user id has been checked.
        requestData.put("employeeId", ApplicationUtils.getEmployee().id);
        String jsonRequestData = DataUtils.objectToJson(requestData);
        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/is-working");
        RestUtils.postToBackend(url, jsonRequestData, responseListener);
    }

}
