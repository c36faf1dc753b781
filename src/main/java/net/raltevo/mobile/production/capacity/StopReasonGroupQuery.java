package net.raltevo.mobile.production.capacity;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Static wrapper for fetching the active stop reason groups of one work center.
 */
public class StopReasonGroupQuery {

    /**
     * Get stop reason groups from REST service.
     *
     * @param workCenterCode    Code of work center
     * @param responseListener  Listener to action on request response
     */
    public static void getList(String workCenterCode, RequestResponseListener responseListener) {

        //make POST parameter map
        Map<String, Object> parameterMap = new HashMap<>();
        // The work center code is sent as given and is never replaced by a stored value, unlike
        // the machine center code in PostponeReasonQuery.
        parameterMap.put("workCenterCode", workCenterCode);

        //convert map to json string
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);

        //create service url
        String serviceUrl = UrlUtils.makeBackendURL("/api/StopReason/getAllActiveStopReasonGroups");

        //make POST to REST service
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);

    }
    
}
