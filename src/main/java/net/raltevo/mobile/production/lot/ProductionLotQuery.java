package net.raltevo.mobile.production.lot;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

/**
 * Query production lots.
 */
public class ProductionLotQuery {

  /**
   * Prepares the parameters and trigger asynchronous request to get the PL object.
   * lotNo
   ********************************************************************************************/
  public static void getByLotNo(String lotNo, RequestResponseListener listener) {

    // Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      // lotNo is sent as given, with no trimming or empty check.
      parameter.put("lotNo", lotNo);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLot/getByLotNo");
    RestUtils.postToBackend(url, data, listener);
  }

  /**
   * Prepares the parameters and trigger asynchronous request to get the PL object.
   * qualityReportNo
   ********************************************************************************************/
  public static void getByQualityReportNo(String qualityReportNo, RequestResponseListener listener) {

    // Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      parameter.put("qualityReportNo", qualityReportNo);
      // The work center comes from GlobalData at call time, not from a parameter. The same report
      // number can therefore resolve to a different lot depending on the currently selected work
      // center.
      parameter.put("workCenterCode", GlobalData.currentWorkCenterCode);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    // The endpoint matches on both work center code and quality report number.
    String url = UrlUtils.makeBackendURL("/api/ProductionLot/getByWorkCenterCodeAndQualityReportNo");
    RestUtils.postToBackend(url, data, listener);
  }

  /**
   * Prepares the parameters and trigger asynchronous request to get the PL object.
   * qualityReportNo
   ********************************************************************************************/
  public static void getByQualityReportNoForCreateMCTask(String qualityReportNo, String machineCenterCode, RequestResponseListener listener) {

    // Prepare parameter
    Map<String, Object> parameter = new HashMap<>();
    {
      parameter.put("qualityReportNo", qualityReportNo);
      // Unlike getByQualityReportNo, this sends the machine center code passed in and no work
      // center code.
      parameter.put("machineCenterCode", machineCenterCode);
    }

    // --- Make REST call
    String data = RestUtils.makeBackendRequestData(parameter);
    String url = UrlUtils.makeBackendURL("/api/ProductionLot/getByQualityReportNoForCreateMCTask");
    RestUtils.postToBackend(url, data, listener);
  }
}
