/*
 * Static helpers that send machine center task state changes to the backend and leave success and
 * failure to the given listener. Each builds a parameter map, serializes it and posts it, with no
 * state kept between calls. Most encode with DataUtils.objectToJson; stop and printDrawings use
 * RestUtils.makeBackendRequestData instead, and setup and createNewTask post with RestUtils.post
 * rather than postToBackend. Methods that add employeeId read the logged-in employee from
 * ApplicationUtils.getEmployee, so one has to be set before they are called.
 */
package net.raltevo.mobile.production.mtask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.production.capacity.PostponeReason;

public class MachineCenterTaskAction {
  public static void setup(Long machineCenterTaskId, String machineCenter, ArrayList<Employee> employees, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();
    // The endpoint takes a list of task ids, so the single id is wrapped in a one-element list.
    List<Long> machineCenterTaskIdList = new ArrayList<>();

    machineCenterTaskIdList.add(machineCenterTaskId);

    params.put("machineCenterTaskIdList", machineCenterTaskIdList);
    // The key here is newMachineCenterCode, while executeInSelectedMachineCenter sends
    // machineCenterCode, so the two maps are not interchangeable.
    params.put("newMachineCenterCode", machineCenter);
    // The crew ids go in employeeIdList, apart from employeeId, which is always the logged-in
    // employee.
    params.put("employeeIdList", ListUtils.collect(employees, employee -> employee.id));
    params.put("employeeId", ApplicationUtils.getEmployee().id);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/setMachineCenterTaskStatusSetup");
    // Posted with RestUtils.post, not postToBackend, just as createNewTask is.
    RestUtils.post(url, data, responseListener);
  }

  public static void executeInSelectedMachineCenter(Long machineCenterTaskId, String machineCenter, ArrayList<Employee> employees, RequestResponseListener listener) {
    Map<String, Object> params = new HashMap<>();
    List<Long> machineCenterTaskIdList = new ArrayList<>();

    machineCenterTaskIdList.add(machineCenterTaskId);

    params.put("machineCenterTaskIdList", machineCenterTaskIdList);
    params.put("machineCenterCode", machineCenter);
    params.put("employeeIdList", ListUtils.collect(employees, employee -> employee.id));
    params.put("employeeId", ApplicationUtils.getEmployee().id);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/setMachineCenterTaskExecuting");
    RestUtils.postToBackend(url, data, listener);
  }

  public static void postpone(Long machineCenterTaskId, PostponeReason reason, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();
    List<Long> machineCenterTaskIdList = new ArrayList<>();

    machineCenterTaskIdList.add(machineCenterTaskId);

    params.put("machineCenterTaskIdList", machineCenterTaskIdList);
    // Only the reason's id is sent, so reason must not be null.
    params.put("postponeReasonId", reason.id);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/setMachineCenterTaskPostponed");
    RestUtils.postToBackend(url, data, responseListener);
  }

  public static void finish(Long machineCenterTaskId, List<Map> operationsDataList, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();
    List<Long> machineCenterTaskIdList = new ArrayList<>();

    machineCenterTaskIdList.add(machineCenterTaskId);

    params.put("machineCenterTaskIdList", machineCenterTaskIdList);
    params.put("employeeId", ApplicationUtils.getEmployee().id);
    // The caller's list is sent as given under "operationsData".
    params.put("operationsData", operationsDataList);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/finish-machine-center-task");
    RestUtils.postToBackend(url, data, responseListener);
  }

  /**
   * Keyed by a production task id rather than a machine center task id list, unlike finish, which
   * posts to a different endpoint.
   */
  public static void postAndFinishProductionTask(Long productionTaskId, List<Map> operationsDataList, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();

    params.put("productionTaskId", productionTaskId);
    params.put("operationsData", operationsDataList);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/set-production-task-status-finished");

    RestUtils.postToBackend(url, data, responseListener);
  }

  public static void stop(String machineCenterCode, Long machineCenterTaskId, Long stopReasonGroupId, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();

    params.put("machineCenterCode", machineCenterCode);
    params.put("machineCenterTaskId", machineCenterTaskId);
    params.put("stopReasonGroupId", stopReasonGroupId);

    // Encoded with makeBackendRequestData like the queries; it sends a stop reason group id, while
    // resume sends a single stop reason id.
    String data = RestUtils.makeBackendRequestData(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/setModeStopped");

    RestUtils.postToBackend(url, data, responseListener);
  }

  public static void resume(String machineCenterCode, Long machineCenterTaskId, Long stopReasonId, Long approvedByEmployeeId, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();

    params.put("machineCenterCode", machineCenterCode);
    params.put("machineCenterTaskId", machineCenterTaskId);
    params.put("stopReasonId", stopReasonId);
    // The approving employee id is passed as the caller gives it; the logged-in employee is not
    // added here.
    params.put("approvedByEmployeeId", approvedByEmployeeId);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/confirmSetModeRunning");

    RestUtils.postToBackend(url, data, responseListener);
  }

  public static void checkConfirmationRequirement(Long machineCenterTaskId,  RequestResponseListener listener) {
    Map<String, Object> params = new HashMap<>();

    params.put("machineCenterTaskId", machineCenterTaskId);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/checkIfConfirmationRequiredForSetModeRunning");

    RestUtils.postToBackend(url, data, listener);
  }

  public static void validateStopReasonConfigResponsibleEmployee(String responsibleEmployeeCode, Long machineCenterTaskId,  RequestResponseListener listener) {
    Map<String, Object> params = new HashMap<>();

    params.put("responsibleEmployeeCode", responsibleEmployeeCode);
    params.put("machineCenterTaskId", machineCenterTaskId);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenter/validateStopReasonConfigResponsibleEmployee");

    RestUtils.postToBackend(url, data, listener);
  }

  public static void openEmployeeEntry(String machineCenterCode, Long machineCenterTaskId, RequestResponseListener listener) {
    Map<String, Object> params = new HashMap<>();

    params.put("machineCenterCode", machineCenterCode);
    params.put("machineCenterTaskId", machineCenterTaskId);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/openMachineCenterTaskEmployeeEntry");

    RestUtils.postToBackend(url, data, listener);
  }

  /**
   * Takes the same parameters as openEmployeeEntry; only the endpoint differs.
   */
  public static void closeEmployeeEntry(String machineCenterCode, Long machineCenterTaskId, RequestResponseListener listener) {
    Map<String, Object> params = new HashMap<>();

    params.put("machineCenterCode", machineCenterCode);
    params.put("machineCenterTaskId", machineCenterTaskId);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/closeAllMachineCenterTaskEmployeeEntries");

    RestUtils.postToBackend(url, data, listener);
  }

  public static void createNewTask(String taskCode, String machineCenterCode, String operationCode, ArrayList<Long> lotRouteIdList, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();

    params.put("taskCode", taskCode);
    params.put("machineCenterCode", machineCenterCode);
    // The caller's operationCode and lotRouteIdList are sent under the backend names
    // standardOperationCode and productionLotRouteIdList.
    params.put("standardOperationCode", operationCode);
    params.put("productionLotRouteIdList", lotRouteIdList);
    params.put("employeeId", ApplicationUtils.getEmployee().id);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/createMachineCenterTaskFromLotRouteList");
    RestUtils.post(url, data, responseListener);
  }


  public static void printDrawings(Long taskId, Long lotRouteId, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();

    // The taskId parameter is sent as machineCenterTaskId, next to the lot route id.
    params.put("machineCenterTaskId", taskId);
    params.put("productionLotRouteId", lotRouteId);

    String data = RestUtils.makeBackendRequestData(params);
    String url = UrlUtils.makeBackendURL("/api/MachineCenterTask/printDrawings");

    RestUtils.postToBackend(url, data, responseListener);
  }


  public static void postOperationAndCloseEntry(Long machineCenterTaskId, Map operationData, RequestResponseListener responseListener) {
    Map<String, Object> params = new HashMap<>();

    params.put("machineCenterTaskId", machineCenterTaskId);
    params.put("employeeId", ApplicationUtils.getEmployee().id);

    List<Map> operationsDataList = new ArrayList<>();

    // A null operationData gives an empty list instead of a list holding null: null gives [], a
    // map m gives [m].
    if (operationData != null) operationsDataList.add(operationData);

    // The key here is operationsDataList, while finish and postAndFinishProductionTask use
    // operationsData.
    params.put("operationsDataList", operationsDataList);

    String data = DataUtils.objectToJson(params);
    String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/close-machine-center-task-employee-entry");

    RestUtils.postToBackend(url, data, responseListener);
  }
}
