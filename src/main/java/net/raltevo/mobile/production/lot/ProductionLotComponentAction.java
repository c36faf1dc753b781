/*
 * Asks the backend to create component replacements for one machine center task. The task id and a
 * map from Long keys to BigDecimal quantities go into a single parameter map, which RestUtils
 * serializes and posts to the backend, and the result is handed to the caller's listener.
 */
package net.raltevo.mobile.production.lot;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Action Handler for saving production lot data.
 */
public class ProductionLotComponentAction {

  /**
   * Creates component replacements.
   ********************************************************************************************/
  public static void createReplacements(Long mcTaskId, Map<Long, BigDecimal> componentData, RequestResponseListener listener) {

    // --- Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    // The map is put in as given, so its Long keys and BigDecimal values are serialized together
    // under this one key.
    parameter.put("componentReplacementData", componentData);
    parameter.put("machineCenterTaskId", mcTaskId);

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/createComponentReplacements");
    RestUtils.postToBackend(url, data, listener);
  }
}
