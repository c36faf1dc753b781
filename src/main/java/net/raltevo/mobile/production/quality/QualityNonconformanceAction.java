/*
 * Asks the backend to create a nonconformance for one check report line, posting the line id as
 * reportLineId. Nothing is returned; success or failure reaches the caller only through the
 * listener.
 */
package net.raltevo.mobile.production.quality;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class QualityNonconformanceAction {
    public static void create(Long reportLineId, RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reportLineId", reportLineId);

        String data = RestUtils.makeBackendRequestData(params);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/createNonconformanceForLine");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }
}
