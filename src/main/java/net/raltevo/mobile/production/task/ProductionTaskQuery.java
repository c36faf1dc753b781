/*
 * Read requests for production tasks: the summary of a machine center task, its posted operation
 * data, and the task setup. Each method builds a parameter map, serialises it with
 * RestUtils.makeBackendRequestData and posts it. Results come back through the listener.
 */
package net.raltevo.mobile.production.task;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class ProductionTaskQuery {

    /**
     * Asks for the summary of one machine center task, identified by its id.
     */
    public static void getTasks(
            Long machineCenterTaskId,
            RequestResponseListener responseListener
    ) {
        Map<String, Object> params = new HashMap<>();

        params.put("machineCenterTaskId", machineCenterTaskId);

        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getSummaryForMachineCenterTask");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    /**
     * Asks for the posted operation data of the same machine center task, sent under the same key
     * as getTasks.
     */
    public static void getProductionTasksOperationsData(Long machineCenterTaskId, RequestResponseListener responseListener) {
        Map<String, Object> params = new HashMap<>();
        params.put("machineCenterTaskId", machineCenterTaskId);

        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/getPostedOperationDataForMachineCenterTask");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    public static void getSetup(RequestResponseListener responseListener) {

        // Sends an empty parameter map, since this request carries no identifiers.
        Map<String, Object> params = new HashMap<>();
        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/getProductionTaskSetup");

        RestUtils.postToBackend(url, requestData, responseListener);
    }
}
