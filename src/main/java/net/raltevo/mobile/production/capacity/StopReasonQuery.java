package net.raltevo.mobile.production.capacity;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Static wrapper for fetching the stop reasons that belong to one StopReasonGroup.
 */
public class StopReasonQuery {

    /**
     * Get stop reasons by group from REST service.
     *
     * @param groupId           Id of group
     * @param responseListener  Listener to action on request response
     */
    public static void getActiveStopReasonsByGroup(Long groupId, RequestResponseListener responseListener) {

        //make POST parameter map
        Map<String, Object> parameterMap = new HashMap<>();
        // The id is sent under the key "groupId"; it is put into the map unchanged, even when
        // null.
        parameterMap.put("groupId", groupId);

        //convert map to json string
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);

        //create service url
        String serviceUrl = UrlUtils.makeBackendURL("/api/StopReason/getStopReasonsByGroup");

        //make POST to REST service
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);

    }

}
