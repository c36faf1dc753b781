package net.raltevo.mobile.production.employee;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Static wrappers that post the employee's favourite machine and work centers, and the employee's
 * participation in a task, to the backend; results arrive only through the given listener.
 */
public class EmployeeAction {

    public static void addEmployeeMachineCenter(String machineCenterCode, RequestResponseListener responseListener) {
        postMachineCenter("/api/Employee/addEmployeeMachineCenter", machineCenterCode, responseListener);
    }

    public static void deleteEmployeeMachineCenter(String machineCenterCode, RequestResponseListener responseListener) {
        postMachineCenter("/api/Employee/deleteEmployeeMachineCenter", machineCenterCode, responseListener);
    }

    public static void addEmployeeWorkCenter(String workCenterCode, RequestResponseListener responseListener) {
        postWorkCenter("/api/Employee/addEmployeeWorkCenter", workCenterCode, responseListener);
    }

    public static void deleteEmployeeWorkCenter(String workCenterCode, RequestResponseListener responseListener) {
        postWorkCenter("/api/Employee/deleteEmployeeWorkCenter", workCenterCode, responseListener);
    }

    /**
     * The employee to disconnect goes under disconnectEmployeeId, because makeBackendRequestData
     * overwrites employeeId with the logged-in employee.
     */
    public static void disconnectEmployeeFromTask(Long machineCenterTaskId, Long employeeId, RequestResponseListener responseListener) {

        //make POST parameter map
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("machineCenterTaskId", machineCenterTaskId);
        parameterMap.put("disconnectEmployeeId", employeeId);

        //convert map to json string
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);

        //create service url
        String serviceUrl = UrlUtils.makeBackendURL("/api/MachineCenterTaskStatusEntry/disconnectEmployeeFromTask");

        //make POST to REST service
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);
    }

    private static void postMachineCenter(String path, String machineCenterCode, RequestResponseListener responseListener) {
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("machineCenterCode", machineCenterCode);
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);
        RestUtils.postToBackend(UrlUtils.makeBackendURL(path), parameterString, responseListener);
    }

    private static void postWorkCenter(String path, String workCenterCode, RequestResponseListener responseListener) {
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("workCenterCode", workCenterCode);
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);
        RestUtils.postToBackend(UrlUtils.makeBackendURL(path), parameterString, responseListener);
    }
}
