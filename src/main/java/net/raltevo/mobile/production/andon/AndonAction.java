package net.raltevo.mobile.production.andon;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Static wrappers that post andon requests to the backend; results arrive only through the given
 * listener.
 */
public class AndonAction {

    /**
     * No id is checked here; each one is put into the request map exactly as given.
     */
    public static void openAndon(Long machineCenterId, Long machineCenterTaskId, Long andonGroupId, RequestResponseListener responseListener) {

        //make POST parameter map
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("andonGroupId", andonGroupId);
        parameterMap.put("machineCenterId", machineCenterId);
        parameterMap.put("machineCenterTaskId", machineCenterTaskId);

        //convert map to json string
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);

        //create service url
        String serviceUrl = UrlUtils.makeBackendURL("/api/Andon/openAndonOnMobileDevice");

        //make POST to REST service
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);

    }

    /**
     * Unlike openAndon, no andon group id is sent, so the andon is identified by machine center
     * and task alone.
     */
    public static void closeAndon(Long machineCenterId, Long machineCenterTaskId, RequestResponseListener responseListener) {

        //make POST parameter map
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("machineCenterId", machineCenterId);
        parameterMap.put("machineCenterTaskId", machineCenterTaskId);

        //convert map to json string
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);

        //create service url
        String serviceUrl = UrlUtils.makeBackendURL("/api/Andon/closeAndonOnMobileDevice");

        //make POST to REST service
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);

    }

    /**
     * The parameter map is empty, but the call is still a POST, because every backend call here
     * goes through postToBackend.
     */
    public static void getActiveAndonGroups(RequestResponseListener responseListener) {
        //make POST parameter map
        Map<String, Object> parameterMap = new HashMap<>();

        //convert map to json string
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);

        //create service url
        String serviceUrl = UrlUtils.makeBackendURL("/api/Andon/getAllActiveAndonGroups");

        //make POST to REST service
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);
    }

}
