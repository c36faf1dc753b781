/*
 * Asks the backend to move one production cycle to the components-delivered status by posting its
 * id as JSON.
 */
package net.raltevo.mobile.production.productioncycle;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class ProductionCycleAction {

    public static void setStatusComponentsDelivered(Long productionCycleId, RequestResponseListener listener) {
        Map body = new HashMap<>();

        body.put("productionCycleId", productionCycleId);

        // The body goes through DataUtils.objectToJson rather than
        // RestUtils.makeBackendRequestData, and the answer reaches only the listener.
        String bodyJson = DataUtils.objectToJson(body);

        String url = UrlUtils.makeBackendURL("/api/ProductionCycle/setStatusComponentsDelivered");

        RestUtils.postToBackend(url, bodyJson, listener);
    }
}
