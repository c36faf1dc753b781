/*
 * Holds two static helpers for standard-operation data. Each puts one parameter into a fresh map,
 * turns it into backend request data, and POSTs it to its own endpoint, with the listener getting
 * the response.
 */
package net.raltevo.mobile.production.opreation;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class OperationQuery {
    public static void getForEmployee(String machineCenterCode, RequestResponseListener responseListener) {
        Map<String, Object> requestParams = new HashMap<>();
        // A null code is still put in the map as is; how it is then sent depends on
        // makeBackendRequestData.
        requestParams.put("machineCenterCode", machineCenterCode);

        String requestData = RestUtils.makeBackendRequestData(requestParams);
        String url = UrlUtils.makeBackendURL("/api/StandardOperation/getAllForEmployeeByMachineCenterCode");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    public static void getOperationCategoryList(Long operationId, RequestResponseListener responseListener) {
        Map<String, Object> requestParams = new HashMap<>();
        // Same request shape as getForEmployee, but keyed by operationId.
        requestParams.put("operationId", operationId);

        String requestData = RestUtils.makeBackendRequestData(requestParams);
        String url = UrlUtils.makeBackendURL("/api/StandardOperation/getOperationCategoryList");

        RestUtils.postToBackend(url, requestData, responseListener);
    }
}
