package net.raltevo.mobile.production.capacity;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Static wrapper for fetching active postpone reasons by machine center from the backend.
 */
public class PostponeReasonQuery {

    /**
     * Get active postpone reasons from REST service.
     *
     * @param machineCenterCode Code of machine center, falls back to the stored machine center
     * @param responseListener  Listener to action on request response
     */
    public static void getActivePostponeReasons(String machineCenterCode, RequestResponseListener responseListener) {

        //get sharedPreferences set in login activity
        Map<String, Object> sharedPreferences = ApplicationUtils.getSharedPreferences();

        //make POST parameter map
        Map<String, Object> parameterMap = new HashMap<>();
        // A null argument falls back to the "machineCenter" entry stored at login; if that entry
        // is also absent, the key is put with a null value.
        parameterMap.put("machineCenterCode", ValidatorUtils.isNotNull(machineCenterCode) ? machineCenterCode : sharedPreferences.get("machineCenter"));

        //convert map to json string
        String parameterString = RestUtils.makeBackendRequestData(parameterMap);

        //create service url
        String serviceUrl = UrlUtils.makeBackendURL("/api/PostponeReason/getActivePostponeReasonsByMachineCenter");

        //make POST to REST service
        RestUtils.postToBackend(serviceUrl, parameterString, responseListener);

    }

}
