/*
 * Sends a task component's edited consumed quantities to the backend in one POST. The parameter
 * map carries the task id, the component id and the new quantities keyed by consumption id, and
 * the response reaches only the given listener.
 */
package net.raltevo.mobile.production.consumption;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Action Handler for saving production consumption data.
 */
public class ProductionConsumptionAction {

  /**
   * Sets new consumed quantities, keyed by consumption id.
   ********************************************************************************************/
  public static void editConsumptions(Long machineCenterTaskId, Long machineCenterTaskComponentId, Map<Long, BigDecimal> consumptionData, RequestResponseListener listener) {

    Map<String, Object> parameter = new HashMap<>();
    parameter.put("machineCenterTaskId", machineCenterTaskId);
    parameter.put("machineCenterTaskComponentId", machineCenterTaskComponentId);
    parameter.put("consumptionData", consumptionData);

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    // A relative path, which makeBackendURL turns into the full backend address.
    String url = UrlUtils.makeBackendURL("/api/ProductionConsumption/editConsumptions");
    RestUtils.postToBackend(url, data, listener);
  }
}
