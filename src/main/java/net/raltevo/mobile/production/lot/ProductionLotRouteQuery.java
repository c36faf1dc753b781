package net.raltevo.mobile.production.lot;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Query production lot routes.
 */
public class ProductionLotRouteQuery {

  /**
   * Prepares the parameters and trigger asynchronous request to get the PLR object.
   ********************************************************************************************/
  public static void getByLot(String lotNo, String machineCenterCode, RequestResponseListener requestResponseListener) {

    // Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      // Both keys are sent; the endpoint resolves the route by lot number and machine center code
      // together.
      parameter.put("lotNo", lotNo);
      parameter.put("machineCenterCode", machineCenterCode);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getByProductionLotNoAndMachineCenterCode");
    RestUtils.postToBackend(url, data, requestResponseListener);
  }

  /**
   * Prepares the parameters and trigger asynchronous request to get the PLR object.
   ********************************************************************************************/
  public static void getByQualityCheckReport(Long checkReportId, RequestResponseListener requestResponseListener) {

    // Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      // The backend key is reportId, not checkReportId.
      parameter.put("reportId", checkReportId);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getByQualityCheckReport");
    RestUtils.postToBackend(url, data, requestResponseListener);
  }

  /**
   * Prepares the parameters and trigger asynchronous request to get the components data of the lot route.
   ********************************************************************************************/
  public static void getComponentsData(Long lotRouteId, RequestResponseListener requestResponseListener) {

    // Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      // This uses the same lotRouteId key as ProductionLotComponentQuery.getComponents, but a
      // different endpoint: getLotRoutesComponentsData rather than getBaseComponents.
      parameter.put("lotRouteId", lotRouteId);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getLotRoutesComponentsData");
    RestUtils.postToBackend(url, data, requestResponseListener);
  }

  /**
   * Prepares the parameters and trigger asynchronous request to get the PLR object for edit purposes.
   ********************************************************************************************/
  public static void getByProductionOrderRoute(Long productionOrderRouteId, String lotNo, RequestResponseListener requestResponseListener) {

    // Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      // The lot number goes under productionLotNo here, not lotNo as in getByLot. Renaming either
      // key breaks the lookup on the backend side.
      parameter.put("productionLotNo", lotNo);
      parameter.put("productionOrderRouteId", productionOrderRouteId);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getByProductionLotNoAndProductionOrderRouteId");
    RestUtils.postToBackend(url, data, requestResponseListener);
  }

  /**
   * Prepares the parameters and trigger asynchronous request to get the byproduct data.
   ********************************************************************************************/
  public static void getByproducts(Long productionLotRouteId, RequestResponseListener requestResponseListener) {

    // Build the parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      // The key here is productionLotRouteId, while getComponentsData uses lotRouteId for the same
      // kind of id.
      parameter.put("productionLotRouteId", productionLotRouteId);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getByproductData");
    // The byproduct data arrives only through requestResponseListener.
    RestUtils.postToBackend(url, data, requestResponseListener);
  }
}
