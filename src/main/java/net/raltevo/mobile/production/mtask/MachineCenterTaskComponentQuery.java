/*
 * Requests a machine center task's components from the backend. Both methods wrap the task id in a
 * map, pass it through RestUtils.makeBackendRequestData and post it to their endpoint, handing the
 * response to the given listener. One fetches all components of the task, the other their
 * conversion data. They share no state and can be called in any order.
 */
package net.raltevo.mobile.production.mtask;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class MachineCenterTaskComponentQuery {

    public static void getComponents(Long machineCenterTaskId, RequestResponseListener listener) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("machineCenterTaskId", machineCenterTaskId);

        String requestData = RestUtils.makeBackendRequestData(data);
        String requestUrl = UrlUtils.makeBackendURL("/api/MachineCenterTaskComponent/getAllForMachineCenterTask");
        RestUtils.postToBackend(requestUrl, requestData, listener);
    }

    public static void getComponentsConversionData(Long machineCenterTaskId, RequestResponseListener listener) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("machineCenterTaskId", machineCenterTaskId);

        String requestData = RestUtils.makeBackendRequestData(data);
        String requestUrl = UrlUtils.makeBackendURL("/api/MachineCenterTaskComponent/getConversionData");
        RestUtils.postToBackend(requestUrl, requestData, listener);
    }
}
