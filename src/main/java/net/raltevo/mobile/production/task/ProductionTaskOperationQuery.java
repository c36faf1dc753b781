/*
 * Builds backend requests for operation registration. getData loads what is needed to register
 * operations on a machine center task, and printLabel prints the labels for one operation. Both
 * post serialised parameter maps and deliver the reply through the listener.
 */
package net.raltevo.mobile.production.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.production.mtask.MachineCenterTask;

public class ProductionTaskOperationQuery {

    public static void getData(
            MachineCenterTask machineCenterTask,
            ProductionLotRoute productionLotRoute,
            RequestResponseListener responseListener
    ) {
        Map<String, Object> params = new HashMap<>();

        params.put(
            "machineCenterTaskId",
            machineCenterTask.id
        );
        // A null lot route is sent as a null id instead of failing, whereas machineCenterTask must
        // be non-null.
        params.put(
            "productionLotRouteId",
            ValidatorUtils.isNotNull(productionLotRoute) ? productionLotRoute.id : null
        );

        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getDataForOperationRegistration");

        RestUtils.postToBackend(url, requestData, responseListener);
    }

    /**
     * The endpoint takes a list of operation ids, so the single id is wrapped in a one-element
     * list.
     */
    public static void printLabel(Long operationId, RequestResponseListener responseListener) {
        Map<String, Object> params = new HashMap<>();
        List operationIdList = new ArrayList();
        operationIdList.add(operationId);

        params.put("productionTaskOperationIdList", operationIdList);
        String requestData = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/printProductionTaskOperationsLabels");

        RestUtils.postToBackend(url, requestData, responseListener);
    }
}
