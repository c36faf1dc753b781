package net.raltevo.mobile.production.lot;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Validate production lot data.
 */
public class ProductionLotValidator {

  /**
   * Validates that the status of the given lot is executable.
   * lotNo
   ********************************************************************************************/
  public static void validateLotStatusExecutable(String lotNo, RequestResponseListener requestResponseListener) {

    // Build the parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      parameter.put("lotNo", lotNo);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLot/validateLotStatusExecutable");
    // The result of the check is delivered only through requestResponseListener.
    RestUtils.postToBackend(url, data, requestResponseListener);
  }
}
