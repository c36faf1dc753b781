/*
 * Sends changes to production task operations to the backend. Each method packs its arguments into
 * a parameter map, serialises it, builds the endpoint URL and posts it asynchronously. Results
 * reach the caller only through the RequestResponseListener.
 */
package net.raltevo.mobile.production.task;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class ProductionTaskAction {

    /**
     * Posts registered operations to the v2 endpoint. It adds the current employee's id, so an
     * employee must be set before calling. It serialises the map directly with
     * DataUtils.objectToJson, not through RestUtils.makeBackendRequestData.
     */
    public static void postOperationsList(
            Long machineCenterTaskId,
            List<Map> operationsData,
            RequestResponseListener responseListener
    ) {
        Map<String, Object> params = new HashMap<>();

        params.put("machineCenterTaskId", machineCenterTaskId);
        params.put("employeeId", ApplicationUtils.getEmployee().id);
        params.put("operationsDataList", operationsData);

        String requestData = DataUtils.objectToJson(params);
        String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/post-machine-center-task-operations");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    /**
     * Posts reject operations. The list goes under operationsData, not operationsDataList as in
     * postOperationsList, and no employee id is sent.
     */
    public static void postRejectList(
            Long machineCenterTaskId,
            List<Map> operationsData,
            RequestResponseListener responseListener
    ) {
        Map<String, Object> params = new HashMap<>();

        params.put("machineCenterTaskId", machineCenterTaskId);
        params.put("operationsData", operationsData);

        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/postRejectOperations");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    /**
     * Sends a new quantity and weight for one operation, whose id goes under the key
     * mainProductionTaskOperationId.
     */
    public static void changeOperationQuantity(
            Long operationId,
            BigDecimal newQuantity,
            BigDecimal newWeight,
            RequestResponseListener responseListener
    ) {
        Map<String, Object> params = new HashMap<>();
        params.put("mainProductionTaskOperationId", operationId);
        params.put("newQuantity", newQuantity);
        params.put("newWeight", newWeight);

        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/changeOperationQuantity");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    /**
     * Same shape as changeOperationQuantity, but it carries only the new rejected quantity.
     */
    public static void changeOperationRejectQuantity(
            Long operationId,
            BigDecimal newRejectQuantity,
            RequestResponseListener responseListener
    ) {
        Map<String, Object> params = new HashMap<>();
        params.put("mainProductionTaskOperationId", operationId);
        params.put("newRejectQuantity", newRejectQuantity);

        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/changeOperationRejectQuantity");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    /**
     * Cancels one operation. The id key here is productionTaskOperationId, not the main-prefixed
     * key that the change methods use.
     */
    public static void cancelOperation(Long operationId, RequestResponseListener responseListener) {
        Map<String, Object> params = new HashMap<>();
        params.put("productionTaskOperationId", operationId);

        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/cancelOperation");

        RestUtils.postToBackend(url, requestData, responseListener);
    }
}
