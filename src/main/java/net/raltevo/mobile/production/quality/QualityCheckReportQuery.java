/*
 * Backend requests for quality check reports: the next document number from a named counter, the
 * quality setup, the quality tree list, and report lists with or without a production lot filter.
 * Each method builds a parameter map, serializes it and posts it to a backend URL, passing the
 * response to the caller's listener. The first three serialize with
 * RestUtils.makeBackendRequestData, while the two report-list calls use DataUtils.objectToJson
 * directly and share one endpoint.
 */
package net.raltevo.mobile.production.quality;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class QualityCheckReportQuery {
    public static void getNextDocumentNo(RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Names the counter whose next value is requested.
        params.put("counter", "QUALITY_CHECK_REPORT_NO");

        String data = RestUtils.makeBackendRequestData(params);

        String url = UrlUtils.makeBackendURL("/api/Counter/getCounterNextValue");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }

    public static void getQualitySetup(RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();

        // An empty map still yields a request body for endpoints that take no parameters.
        String data = RestUtils.makeBackendRequestData(params);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/getQualitySetup");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }

    public static void getQualityTrees(RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();

        String data = RestUtils.makeBackendRequestData(params);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/getQualityTreeList");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }

    public static void getCheckReports(RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The key is put with a null value rather than left out, so the map has the same key as in
        // getCheckReportsForLot.
        params.put("productionLotNo", null);

        String data = DataUtils.objectToJson(params);

        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/get-quality-check-report-list-data");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }

    public static void getCheckReportsForLot(String productionLotNo, RequestResponseListener requestResponseListener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("productionLotNo", productionLotNo);

        String data = DataUtils.objectToJson(params);

        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/get-quality-check-report-list-data");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }
}
