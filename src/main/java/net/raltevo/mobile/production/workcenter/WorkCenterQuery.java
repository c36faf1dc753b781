/*
 * Issues backend requests for work center data: each method encodes a one-entry parameter map with
 * RestUtils, posts it to a backend URL and passes the answer to the given listener.
 */
package net.raltevo.mobile.production.workcenter;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class WorkCenterQuery {

    /**
     * Asks for the data behind the work center list; employeeList is passed to the backend
     * unchanged.
     */
    public static void getWorkCentersForList(Boolean employeeList, RequestResponseListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("employeeList", employeeList);

        String data = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/WorkCenter/getAvailableWorkCentersDataList");
        RestUtils.postToBackend(url, data, listener);
    }

    /**
     * Asks for a single work center by its code.
     */
    public static void getWorkCenter(String workCenterCode, RequestResponseListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", workCenterCode);
        String data = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/WorkCenter/getByCode");
        RestUtils.postToBackend(url, data, listener);
    }
}
