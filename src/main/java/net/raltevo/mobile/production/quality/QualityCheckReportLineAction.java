/*
 * Sends a report line's new value to the backend by putting the line id and value into one request
 * body, posting it to the update endpoint, and handing the outcome to the given listener.
 */
package net.raltevo.mobile.production.quality;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Class to provide actions for the quality check report line
 */
public class QualityCheckReportLineAction {

    /**
     * The value may be null, which the adapter in this package sends when a boolean line is
     * unchecked.
     */
    public static void update(Long reportLineId, String value, RequestResponseListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("value", value);
        params.put("lineId", reportLineId);
        String data = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/updateLineValue");
        RestUtils.postToBackend(url, data, listener);
    }

}
