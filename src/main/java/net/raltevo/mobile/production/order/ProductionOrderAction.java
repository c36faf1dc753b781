/*
 * Builds JSON request bodies for two backend calls and posts them with RestUtils. Both methods
 * return nothing, so results come back only through the given listener.
 */
package net.raltevo.mobile.production.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.production.quality.QualityCheckReport;
import net.raltevo.mobile.production.task.StandardOperation;
import net.raltevo.mobile.production.task.StandardOperationCategory;

public class ProductionOrderAction {

    public static void createProductionOrder(BigDecimal quantity, List<Long> operations, List<Long> components,
                                             QualityCheckReport report, RequestResponseListener listener) {
        // The body is an ordered list of quantity, operation lot route ids, component lot route
        // ids and the report. Each value's position carries its meaning, so the order must not
        // change.
        List<Object> data = new ArrayList<>();
        data.add(quantity);
        data.add(operations);
        data.add(components);
        data.add(report);
        String json = RestUtils.makeRequestData(data);
        String url = UrlUtils
                .makeBackendURL("/api/ProductionOrder/createProductionOrderFromNonconformance");
        RestUtils.postToBackend(url, json, listener);
    }

    public static void createProductionOrderRoute(StandardOperation standardOperation, StandardOperationCategory standardOperationCategory,
                                                  String lotNo, String machineCenterNo, RequestResponseListener listener) {
        Map<String, Object> data = new HashMap<>();
        // A null operation or category sends a null code instead of failing.
        data.put("standardOperationCode", standardOperation != null ? standardOperation.code : null);
        data.put("standardOperationCategoryCode", standardOperationCategory != null ? standardOperationCategory.code : null);
        data.put("lotNo", lotNo);
        data.put("machineCenterCode", machineCenterNo);
        // Every route created here is sent with operation number 0.
        data.put("operationNo", 0);
        // Unlike createProductionOrder, this body is a keyed map serialised with
        // DataUtils.objectToJson.
        String json = DataUtils.objectToJson(data);
        String url = UrlUtils
                .makeBackendURL("/api/ProductionOrderRoute/createProductionOrderRoute");
        RestUtils.postToBackend(url, json, listener);
    }

}
