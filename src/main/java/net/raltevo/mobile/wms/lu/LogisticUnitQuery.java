/*
 * Static helpers, each of which builds a parameter map, turns it into request data with
 * RestUtils.makeBackendRequestData and posts it to one backend endpoint built by
 * UrlUtils.makeBackendURL. Each hands the response to the caller's RequestResponseListener. The
 * calls cover the next SSCC counter value, the last SSCC used by a machine center task, the fixed
 * logistic unit and the SSCC list for component replenishment, and checking an SSCC at the
 * replenishment location. No state is kept between calls.
 */
package net.raltevo.mobile.wms.lu;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.production.mtask.MachineCenterTaskComponent;
import net.raltevo.mobile.production.workcenter.WorkCenter;

public class LogisticUnitQuery {

    public static void getNewSSCCNo(RequestResponseListener callback) {
        Map<String, Object> parameters = new HashMap<>();
        // The counter name tells getCounterNextValue which counter to read, here SSCC.
        parameters.put("counter", "SSCC");

        String data = RestUtils.makeBackendRequestData(parameters);

        String url = UrlUtils.makeBackendURL("/api/Counter/getCounterNextValue");
        RestUtils.postToBackend(url, data, callback);
    }

    public static void getLastSSCCByTask(Long machineCenterTaskId, RequestResponseListener callback) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("machineCenterTaskId", machineCenterTaskId);

        String data = RestUtils.makeBackendRequestData(parameters);

        String url = UrlUtils.makeBackendURL("/api/ProductionTaskOperation/getLastUsedSSCCAsString");
        RestUtils.postToBackend(url, data, callback);

    }

    public static void getFixedForComponentReplenishment(WorkCenter workCenter, MachineCenterTaskComponent component, RequestResponseListener callback) {
        Map<String, Object> parameters = new HashMap<>();

        // Falls back to the globally selected work center when none is given
        parameters.put("workCenterId", ValidatorUtils.isNotNull(workCenter) ? workCenter.id : GlobalData.currentWorkCenter.id);
        // component must be non-null, and so must GlobalData.currentWorkCenter when workCenter is
        // null, or building the map throws NullPointerException.
        parameters.put("componentId", component.id);

        String data = RestUtils.makeBackendRequestData(parameters);
        String url = UrlUtils.makeBackendURL("/api/WorkCenter/getFixedLUForComponentReplenishment");
        RestUtils.postToBackend(url, data, callback);
    }

    public static void getSSCCListForReplenishment(Long componentId, RequestResponseListener callback) {
        Map<String, Object> parameters = new HashMap<>();
        // This endpoint takes the key machineCenterTaskComponentId, while
        // getFixedForComponentReplenishment sends a MachineCenterTaskComponent id under
        // componentId.
        parameters.put("machineCenterTaskComponentId", componentId);

        String data = RestUtils.makeBackendRequestData(parameters);

        String url = UrlUtils.makeBackendURL("/api/LogisticUnit/getSSCCListForReplenishment");
        RestUtils.postToBackend(url, data, callback);

    }

    public static void validateSSCCInReplenishmentLocation(Long sscc, Long workCenterId, Long componentId, RequestResponseListener callback) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("sscc", sscc);
        parameters.put("workCenterId", workCenterId);
        parameters.put("componentId", componentId);

        String data = RestUtils.makeBackendRequestData(parameters);

        String url = UrlUtils.makeBackendURL("/api/LogisticUnit/validateSSCCInReplenishmentLocation");
        RestUtils.postToBackend(url, data, callback);

    }

}
