/*
 * Static helpers that post machine center queries to backend endpoints and hand the answer to the
 * given listener. Each one builds a parameter map, encodes it with
 * RestUtils.makeBackendRequestData and posts it with postToBackend; none returns a value or keeps
 * state.
 */
package net.raltevo.mobile.production.machinecenter;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class MachineCenterQuery {
  public static void getMachineCentersForExecution(Long machineCenterTaskId, RequestResponseListener listener) {
    Map preferences = ApplicationUtils.getSharedPreferences();

    Map<String, Object> params = new HashMap<>();

    params.put("machineCenterTaskId", machineCenterTaskId);
    // Read from the saved preferences under "workCenter"; when that key is missing, the map gets
    // null for workCenterCode.
    params.put("workCenterCode", preferences.get("workCenter"));

    String data = RestUtils.makeBackendRequestData(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/getMachineCentersAvailableForExecution");

    RestUtils.postToBackend(url, data, listener);
  }

  public static void getAvailableMachineCentersList(RequestResponseListener listener) {
    // An empty parameter map; this call and getEmployeeMachineCentersList differ only in the
    // endpoint, and the list screen reads the "result" list from either answer.
    Map<String, Object> params = new HashMap<>();

    String data = RestUtils.makeBackendRequestData(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/getMachineCenterListData");

    RestUtils.postToBackend(url, data, listener);
  }

  public static void getEmployeeMachineCentersList(RequestResponseListener listener) {
    Map<String, Object> params = new HashMap<>();

    String data = RestUtils.makeBackendRequestData(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/getEmployeeMachineCenterListData");

    RestUtils.postToBackend(url, data, listener);
  }

  public static void getQRCodeModificationData(String machineCenterCode, RequestResponseListener listener) {
    Map<String, Object> params = new HashMap<>();

    // The single code is the only parameter, so the endpoint alone decides what comes back.
    params.put("machineCenterCode", machineCenterCode);

    String data = RestUtils.makeBackendRequestData(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/getQrCodeModificationData");

    RestUtils.postToBackend(url, data, listener);
  }
}
