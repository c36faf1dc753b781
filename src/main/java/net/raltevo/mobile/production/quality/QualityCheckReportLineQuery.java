/*
 * Fetches either the ordered lines of a check report or its nonconformance lines from the backend.
 * Both methods build the same one-key request body with RestUtils.makeBackendRequestData and hand
 * the raw response to the caller's listener, differing only in endpoint path.
 */
package net.raltevo.mobile.production.quality;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class QualityCheckReportLineQuery {
    public static void getReportLines(Long checkReportId, RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The report id is sent under the key id, not a report-specific name.
        params.put("id", checkReportId);

        String data = RestUtils.makeBackendRequestData(params);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/getOrderedLineList");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }

    /**
     * Same body as getReportLines; only the endpoint changes, so the listener receives the
     * nonconformance lines instead.
     */
    public static void getNonconformances(Long checkReportId, RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", checkReportId);

        String data = RestUtils.makeBackendRequestData(params);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/getNonconformanceLines");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }
}
