package net.raltevo.mobile.production.consumption;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Representing a query for the consumptions registered for a machine center task.
 */
public class ProductionConsumptionQuery {

  /**
   * Requests the consumptions of the task for the given unit of measure and batch (batch may be null).
   ********************************************************************************************/
  public static void getList(Long machineCenterTaskId, Long itemUnitOfMeasureId, String batchNo, RequestResponseListener requestResponseListener) {

    Map<String, Object> parameter = new HashMap<>();
    parameter.put("machineCenterTaskId", machineCenterTaskId);
    parameter.put("itemUnitOfMeasureId", itemUnitOfMeasureId);
    parameter.put("batchNo", batchNo);

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionConsumption/getListForMachineCenterTask");
    RestUtils.postToBackend(url, data, requestResponseListener);
  }
}
