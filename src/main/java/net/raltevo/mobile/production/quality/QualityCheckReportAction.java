/*
 * Sends quality check report commands to the backend: each method puts its arguments into a map,
 * turns it into request data with RestUtils.makeBackendRequestData and posts it to a
 * /api/QualityCheckReport endpoint, leaving success and failure to the listener.
 */
package net.raltevo.mobile.production.quality;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class QualityCheckReportAction {

    /**
     * Creates a report with its lines from the document number, employee id and tree id;
     * NewQualityCheckReportActivity reads the created report from "result" in the answer.
     */
    public static void create(String documentNo, Long employeeId, Long qualityTreeId, RequestResponseListener listener){
        Map body = new HashMap<>();

        body.put("documentNo", documentNo);
        body.put("employeeId", employeeId);
        body.put("qualityTreeId", qualityTreeId);

        String bodyString = RestUtils.makeBackendRequestData(body);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/createWithLines");

        RestUtils.postToBackend(url, bodyString, listener);
    }

    /**
     * Checked and approved both take only the report id, sent under the key "id".
     */
    public static void setReportChecked(Long checkReportId, RequestResponseListener listener){
        Map body = new HashMap<>();

        body.put("id", checkReportId);

        String bodyString = RestUtils.makeBackendRequestData(body);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/setStatusChecked");

        RestUtils.postToBackend(url, bodyString, listener);
    }

    public static void setReportApproved(Long checkReportId, RequestResponseListener listener){
        Map body = new HashMap<>();

        body.put("id", checkReportId);

        String bodyString = RestUtils.makeBackendRequestData(body);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/setStatusApproved");

        RestUtils.postToBackend(url, bodyString, listener);
    }

    /**
     * The route id comes first among the parameters, but both go into the body by key, so their
     * order in the map does not matter.
     */
    public static void setReportRejectedAndCreateNew(Long productionLotRouteId, Long checkReportId, RequestResponseListener listener){
        Map body = new HashMap<>();

        body.put("checkReportId", checkReportId);
        body.put("productionLotRouteId", productionLotRouteId);

        String bodyString = RestUtils.makeBackendRequestData(body);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/setStatusRejectedAndCreateNew");

        RestUtils.postToBackend(url, bodyString, listener);
    }
}
