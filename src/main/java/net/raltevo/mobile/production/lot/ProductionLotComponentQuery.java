package net.raltevo.mobile.production.lot;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Representing a query for planned production lot components.
 */
public class ProductionLotComponentQuery {

  /**
   * Requests the base components of the given lot route.
   * LotRouteId
   ********************************************************************************************/
  public static void getComponents(Long lotRouteId, RequestResponseListener requestResponseListener) {

    // Build the parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      // The key is put even when lotRouteId is null, so the backend always receives lotRouteId.
      parameter.put("lotRouteId", lotRouteId);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getBaseComponents");
    // The components arrive only through requestResponseListener.
    RestUtils.postToBackend(url, data, requestResponseListener);
  }
}
