/*
 * Static helpers that each send one POST to a backend endpoint about machine-center tasks, their
 * status entries or production lot routes. Each hands the raw response string to the caller's
 * RequestResponseListener. Each builds a HashMap of named parameters, resolves its path with
 * UrlUtils.makeBackendURL and posts with RestUtils.postToBackend. All but
 * getPreliminaryDataForNewTask wrap the map with RestUtils.makeBackendRequestData. Nothing is kept
 * between calls and nothing is parsed here; callers decode the JSON themselves.
 */
package net.raltevo.mobile.production.mtask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class MachineCenterTaskQuery {

  /**
   * Sends only the machine center code; the endpoint name asks for a task that is executing or in
   * setup there.
   */
  public static void getExecutingOrSetup(String machineCenterCode, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getExecutingOrSetup");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Same single parameter as getExecutingOrSetup but a different endpoint, getExecutingTask.
   */
  public static void getMachineCenterExecutingTask(String machineCenterCode, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getExecutingTask");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Keyed by task id alone.
   */
  public static void getRemainingQuantities(Long machineCenterTaskId, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterTaskId", machineCenterTaskId);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getRemainingQuantities");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Goes to the MachineCenterTaskStatusEntry endpoints rather than MachineCenterTask, asking about
   * setup of a postponed task by its id.
   */
  public static void checkIfSetupPossible(Long machineCenterTaskId, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterTaskId", machineCenterTaskId);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTaskStatusEntry/isPostponedTaskSetupPossible");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Also a status-entry endpoint; the path says the answer is a setup duration in seconds, and how
   * it is encoded is left to the caller.
   */
  public static void getSetupDuration(Long machineCenterTaskId, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterTaskId", machineCenterTaskId);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTaskStatusEntry/getSetupDurationInSecs");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * The argument is named machineCenter here but is sent under the key "machineCenterCode".
   */
  public static void getList(String machineCenter, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterCode", machineCenter);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getTaskListDataForMachineCenterBySetup");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Posts an empty parameter map, so the request holds only what makeBackendRequestData adds to
   * it.
   */
  public static void getExecutingTasksList(RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getExecutingTasksListForEmployee");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * The task id travels under "machineCenterTaskId", together with the machine center code.
   */
  public static void getTaskDataMapForExecutingTask(Long taskId, String machineCenterCode, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterTaskId", taskId);
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getTaskDataMapForExecutingTask");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * The map is serialized directly with DataUtils.objectToJson instead of makeBackendRequestData,
   * so that wrapper adds nothing here. The id list goes out as a JSON array under
   * "productionLotRouteIdList" and the operation as "standardOperationCode". The create screen
   * reads result.taskNo and result.description from the reply.
   */
  public static void getPreliminaryDataForNewTask(String machineCode, String operationCode, ArrayList<Long> selectedLotRouteIdList, RequestResponseListener responseListener){
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterCode", machineCode);
    dataMap.put("standardOperationCode", operationCode);
    dataMap.put("productionLotRouteIdList", selectedLotRouteIdList);
    String data = DataUtils.objectToJson(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getPreliminaryDataForNewTask");
    RestUtils.postToBackend(url, data, responseListener);
  }

  /**
   * The argument productionTaskLotCode is sent under the key "productionLotCode".
   */
  public static void getListForLot(String productionTaskLotCode, String machineCenterCode, RequestResponseListener responseListener){
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("productionLotCode", productionTaskLotCode);
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getTaskListDataForLot");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Task code and machine center code are both sent; the endpoint looks tasks up by task number.
   */
  public static void getListForTaskNo(String machineCenterTaskCode, String machineCenterCode, RequestResponseListener responseListener){
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterTaskCode", machineCenterTaskCode);
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getTaskListDataForTaskNo");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Looks up tasks by quality report number, limited by the given machine center code.
   */
  public static void getListByQualityReport(String qualityReportNo, String machineCenterCode, RequestResponseListener responseListener){
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("qualityReportNo", qualityReportNo);
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getTaskListDataForQualityReportNo");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Reads the "workCenter" shared preference at call time and sends it as "workCenterCode"; an
   * unset preference puts a null value into the map, which HashMap allows.
   */
  public static void getListForEmployee(RequestResponseListener responseListener){
    Map pref = ApplicationUtils.getSharedPreferences();
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("workCenterCode", pref.get("workCenter"));
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getTaskListDataForEmployee");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Sends both the task id and one lot route id, so drawings are requested for that pair.
   */
  public static void getDrawings(Long machineCenterTaskId, Long productionLotRouteId, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterTaskId", machineCenterTaskId);
    dataMap.put("productionLotRouteId", productionLotRouteId);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getDrawings");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Same two keys as getTaskDataMapForExecutingTask but the getTaskExecutionData endpoint.
   */
  public static void getTaskExecutionData(String machineCenterCode, Long machineCenterTaskId, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterCode", machineCenterCode);
    dataMap.put("machineCenterTaskId", machineCenterTaskId);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getTaskExecutionData");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Posts to a ProductionLotRoute endpoint rather than a MachineCenterTask one, with the lot
   * number under "productionLotNo".
   */
  public static void getTasksByLotNo(String productionLotNo, String machineCenterCode, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("productionLotNo", productionLotNo);
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getLotRouteDataListByProductionLot");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Another ProductionLotRoute endpoint, keyed only by machine center code.
   */
  public static void getListForOpenEntry(String machineCenterCode, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterCode", machineCenterCode);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/ProductionLotRoute/getLotRouteDataListForOpenEntry");
    RestUtils.postToBackend(url, requestData, responseListener);
  }

  /**
   * Keyed by task id alone; the reply format is left to the caller.
   */
  public static void getPlannedAndProducedQuantities(Long machineCenterTaskId, RequestResponseListener responseListener) {
    Map<String, Object> dataMap = new HashMap<>();
    dataMap.put("machineCenterTaskId", machineCenterTaskId);
    String requestData = RestUtils.makeBackendRequestData(dataMap);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/getPlannedAndProducedQuantities");
    RestUtils.postToBackend(url, requestData, responseListener);
  }
}
