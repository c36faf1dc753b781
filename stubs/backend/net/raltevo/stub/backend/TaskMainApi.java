// Stand-in for part of the app's production backend server (which can't be had here): the endpoints of one area of the app.
//
// State kept on the rows (fields starting with "_" are left out of every view):
//   machineCenterTasks._stopReasonGroupId / _stoppedAt (epoch ms): the task's machine center is stopped
//     (machineCenters.currentMode "STOPPED") with that group, until confirmSetModeRunning; each closed stop
//     is a machineCenterStops row. machineCenterTasks.machineCenterIds (optional list): the machine centers
//     the task runs on; more than one makes multipleMachineCenters true.
//   machineCenterTaskEmployees.open: the employees on a task; andonCalls.open: the open andon of a machine
//     center; printJobs: what printDrawings sent to a machine center's printer.
// WebSocket: every change of a task here broadcasts "/update {taskExecutionData, productionTaskData, hasExecution}"
// to updateMachineCenterTask-<id> ("/postpone <code>" for a postponement); TaskListApi's watcher tells the task
// lists. (disconnectEmployeeFromTask is CoreApi's, set-production-task-status-finished OutputApi's.)
package net.raltevo.stub.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.raltevo.stub.backend.Backend.Call;
import net.raltevo.stub.backend.Backend.Refusal;

/** Endpoints of issue 6 jobs 5-12 and 15 (mtask-main helper): task screen, stop, postpone, andon, finish, schedule, drawings. */
final class TaskMainApi {

    static void register(Backend b) {
        Store s = b.store;

        // ------------------------------------------------------------------------ task screen

        b.on("/api/MachineCenterTask/getExecutingTask", c -> {
            Map<String, Object> mc = StartApi.machineCenter(s, c.str("machineCenterCode"));
            for (Map<String, Object> t : s.where("machineCenterTasks", "machineCenterId", mc.get("id"))) {
                if ("EXECUTING".equals(t.get("status"))) return s.view(t);
            }
            return null;
        });

        b.on("/api/MachineCenterTask/getTaskDataMapForExecutingTask", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Map<String, Object> wc = s.byId("workCenters", task.get("workCenterId"));
            return Store.map(
                    "isOpenAndon", openAndon(s, task.get("machineCenterId")) != null,
                    "timeBeforeBreak", Store.map(
                            "secondsBeforeStop", Store.toDouble(wc.get("secondsBeforeStop")),
                            "changeAutomatically", Boolean.TRUE.equals(wc.get("changeStopAutomatically"))),
                    "conversionData", JobsApi.conversionData(s, task.get("id")),
                    "workCenter", s.view(wc),
                    "outputConfig", Store.map("outputSSCCType", wc.get("outputSSCCType")),
                    "machineCenterTaskFinishingConfirmation", wc.get("machineCenterTaskFinishingConfirmation"));
        });

        b.on("/api/MachineCenterTask/getTaskExecutionData", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Object employeeId = c.session == null ? null : c.session.get("employeeId");
            return executionData(s, task, openEntry(s, task.get("id"), employeeId) == null);
        });

        b.on("/api/MachineCenterTask/getSummaryForMachineCenterTask", c ->
                productionTasks(s, task(s, c.body.get("machineCenterTaskId")).get("id")));

        b.on("/api/MachineCenterTaskStatusEntry/getEmployeesForTask", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> e : s.where("machineCenterTaskEmployees", "machineCenterTaskId", c.body.get("machineCenterTaskId"))) {
                if (Boolean.TRUE.equals(e.get("open"))) out.add(s.view("employees", e.get("employeeId")));
            }
            return out;
        });

        // ------------------------------------------------------------------------------- stop

        b.on("/api/StopReason/getStopReasonsByGroup", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : s.where("stopReasons", "stopReasonGroupId", c.body.get("groupId"))) {
                if (Boolean.TRUE.equals(r.get("active"))) out.add(s.view(r));
            }
            return out;
        });

        b.on("/api/MachineCenter/setModeStopped", c -> {
            Map<String, Object> task = executing(s, c.body.get("machineCenterTaskId"));
            Map<String, Object> group = s.byId("stopReasonGroups", c.body.get("stopReasonGroupId"));
            if (group == null || !Boolean.TRUE.equals(group.get("active"))) throw new Refusal("Stop reason group not found");
            if (task.get("_stopReasonGroupId") != null) throw new Refusal("Task " + task.get("code") + " is already stopped");
            task.put("_stopReasonGroupId", group.get("id"));
            task.put("_stoppedAt", (double) System.currentTimeMillis());
            s.byId("machineCenters", task.get("machineCenterId")).put("currentMode", "STOPPED");
            broadcast(b, task);
            return null;
        });

        b.on("/api/MachineCenter/checkIfConfirmationRequiredForSetModeRunning", c -> {
            Map<String, Object> group = s.byId("stopReasonGroups", task(s, c.body.get("machineCenterTaskId")).get("_stopReasonGroupId"));
            return Store.map("requireStopReasonConfirmation", group != null && Boolean.TRUE.equals(group.get("requireStopReasonConfirmation")));
        });

        b.on("/api/MachineCenter/validateStopReasonConfigResponsibleEmployee", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Map<String, Object> group = s.byId("stopReasonGroups", task.get("_stopReasonGroupId"));
            String code = c.str("responsibleEmployeeCode") == null ? "" : c.str("responsibleEmployeeCode").trim();
            Map<String, Object> employee = s.find("employees", "code", code);
            if (group == null || employee == null || !Boolean.TRUE.equals(employee.get("active"))
                    || !(group.get("responsibleEmployeeIds") instanceof List)
                    || !StartApi.appliesTo(group.get("responsibleEmployeeIds"), employee.get("id"))) {
                throw new Refusal("Employee \"" + code + "\" cannot confirm this stop");
            }
            return Store.map("approvedByEmployeeId", employee.get("id"));
        });

        b.on("/api/MachineCenter/confirmSetModeRunning", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Map<String, Object> group = s.byId("stopReasonGroups", task.get("_stopReasonGroupId"));
            if (group == null) throw new Refusal("Task " + task.get("code") + " is not stopped");
            Map<String, Object> reason = s.byId("stopReasons", c.body.get("stopReasonId"));
            if (reason == null || !Store.same(reason.get("stopReasonGroupId"), group.get("id"))) {
                throw new Refusal("The stop reason is not of group " + group.get("description"));
            }
            if (Boolean.TRUE.equals(group.get("requireStopReasonConfirmation")) && c.body.get("approvedByEmployeeId") == null) {
                throw new Refusal("A responsible employee must confirm this stop");
            }
            double stoppedAt = Store.toDouble(task.remove("_stoppedAt"));
            task.remove("_stopReasonGroupId");
            s.insert("machineCenterStops", Store.map(
                    "machineCenterId", task.get("machineCenterId"),
                    "machineCenterTaskId", task.get("id"),
                    "stopReasonGroupId", group.get("id"),
                    "stopReasonId", reason.get("id"),
                    "approvedByEmployeeId", c.body.get("approvedByEmployeeId"),
                    "durationSeconds", (double) Math.round((System.currentTimeMillis() - stoppedAt) / 1000)));
            s.byId("machineCenters", task.get("machineCenterId")).put("currentMode", "RUNNING");
            broadcast(b, task);
            return null;
        });

        // ------------------------------------------------------------------ postpone and finish

        b.on("/api/v2/machine-center-task/setMachineCenterTaskPostponed", c -> {
            Map<String, Object> reason = s.byId("postponeReasons", c.body.get("postponeReasonId"));
            if (reason == null || !Boolean.TRUE.equals(reason.get("active"))) throw new Refusal("Postpone reason not found");
            for (Object id : c.list("machineCenterTaskIdList")) {
                Map<String, Object> task = executing(s, id);
                task.put("status", "POSTPONED");
                task.put("postponeReasonId", reason.get("id"));
                for (Map<String, Object> pt : s.where("productionTasks", "machineCenterTaskId", task.get("id"))) {
                    if (!"FINISHED".equals(pt.get("status"))) pt.put("status", "POSTPONED");
                }
                closeEntries(s, task.get("id"));
                b.broadcast("updateMachineCenterTask-" + Store.numberText((Number) task.get("id")), "/postpone " + task.get("code"));
            }
            return null;
        });

        b.on("/api/v2/machine-center-task/finish-machine-center-task", c -> {
            List<Map<String, Object>> tasks = new ArrayList<>();
            for (Object id : c.list("machineCenterTaskIdList")) tasks.add(executing(s, id));
            postOperations(s, c, c.list("operationsData"));
            for (Map<String, Object> task : tasks) {
                task.put("status", "FINISHED");
                task.put("actualFinishDate", Store.now());
                for (Map<String, Object> pt : s.where("productionTasks", "machineCenterTaskId", task.get("id"))) {
                    pt.put("status", "FINISHED");
                }
                closeEntries(s, task.get("id"));
                broadcast(b, task);
            }
            return null;
        });

        // ------------------------------------------------------------------------------ andon

        b.on("/api/Andon/openAndonOnMobileDevice", c -> {
            Map<String, Object> mc = s.byId("machineCenters", c.body.get("machineCenterId"));
            if (mc == null) throw new Refusal("Machine center not found");
            if (openAndon(s, mc.get("id")) != null) throw new Refusal("An andon is already open on " + mc.get("code"));
            Object groupId = c.body.get("andonGroupId");
            Map<String, Object> group = groupId == null ? null : s.byId("andonGroups", groupId);
            if (groupId != null && (group == null || !Boolean.TRUE.equals(group.get("active")))) {
                throw new Refusal("Andon group not found");
            }
            s.insert("andonCalls", Store.map(
                    "andonGroupId", groupId,
                    "machineCenterId", mc.get("id"),
                    "machineCenterTaskId", c.body.get("machineCenterTaskId"),
                    "employeeId", c.session.get("employeeId"),
                    "open", true,
                    "openedAt", Store.now()));
            return null;
        });

        b.on("/api/Andon/closeAndonOnMobileDevice", c -> {
            Map<String, Object> call = openAndon(s, c.body.get("machineCenterId"));
            if (call == null) throw new Refusal("No andon is open on this machine center");
            call.put("open", false);
            call.put("closedAt", Store.now());
            return null;
        });

        // --------------------------------------------------------------------------- drawings

        b.on("/api/MachineCenterTask/getDrawings", c -> {
            Map<String, Object> drawing = drawing(s, c);
            return drawing == null ? "" : drawing.get("contentBase64");
        });

        b.on("/api/MachineCenterTask/printDrawings", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Map<String, Object> mc = s.byId("machineCenters", task.get("machineCenterId"));
            if (isEmpty(mc.get("deviceId")) || isEmpty(mc.get("defaultPrintingServiceURL"))) {
                throw new Refusal("Machine center " + mc.get("code") + " has no printer");
            }
            Map<String, Object> drawing = drawing(s, c);
            if (drawing == null) throw new Refusal("Task " + task.get("code") + " has no drawings");
            s.insert("printJobs", Store.map(
                    "deviceId", mc.get("deviceId"),
                    "printingServiceURL", mc.get("defaultPrintingServiceURL"),
                    "fileUploadId", drawing.get("id"),
                    "machineCenterTaskId", task.get("id"),
                    "productionLotRouteId", c.body.get("productionLotRouteId"),
                    "employeeId", c.session.get("employeeId"),
                    "createdAt", Store.now()));
            return null;
        });
    }

    // ---------------------------------------------------------------------------------- helpers

    private static Map<String, Object> task(Store s, Object id) {
        Map<String, Object> task = s.byId("machineCenterTasks", id);
        if (task == null) throw new Refusal("Machine center task not found");
        return task;
    }

    private static Map<String, Object> executing(Store s, Object id) {
        Map<String, Object> task = task(s, id);
        if (!"EXECUTING".equals(task.get("status"))) throw new Refusal("Task " + task.get("code") + " is not executing");
        return task;
    }

    /** What getTaskExecutionData answers (and the taskExecutionData of a WebSocket update). */
    private static Map<String, Object> executionData(Store s, Map<String, Object> task, boolean employeeEntryClosed) {
        Object groupId = task.get("_stopReasonGroupId");
        Object mcIds = task.get("machineCenterIds");
        return Store.map(
                "status", task.get("status"),
                "plannedExecutionDuration", Store.toDouble(task.get("runTimeMins")) * 60,
                "executionDuration", Store.toDouble(task.get("executionDurationInSeconds")),
                "employeeEntryClosed", employeeEntryClosed,
                "multipleMachineCenters", mcIds instanceof List && ((List<?>) mcIds).size() > 1,
                "showSign", groupId != null,
                "stopReasonGroupId", groupId,
                "stopDuration", groupId == null ? 0.0 : (double) ((System.currentTimeMillis() - (long) Store.toDouble(task.get("_stoppedAt"))) / 1000),
                "machineCenter", s.view("machineCenters", task.get("machineCenterId")));
    }

    /** The task's production tasks as the app's ProductionTask (quality report of the lot route added). */
    private static List<Map<String, Object>> productionTasks(Store s, Object taskId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> pt : s.where("productionTasks", "machineCenterTaskId", taskId)) {
            Map<String, Object> view = s.view(pt);
            Map<String, Object> report = s.find("qualityCheckReports", "productionLotRouteId", pt.get("productionLotRouteId"));
            if (report != null) view.put("qualityCheckReport", s.view(report, 1));
            out.add(view);
        }
        return out;
    }

    /** Tells the screens of the task about a change of the task. */
    private static void broadcast(Backend b, Map<String, Object> task) {
        Store s = b.store;
        boolean executing = "EXECUTING".equals(task.get("status"));
        Map<String, Object> update = Store.map(
                "taskExecutionData", executionData(s, task, !hasOpenEntry(s, task.get("id"))),
                "productionTaskData", productionTasks(s, task.get("id")),
                "hasExecution", executing);
        b.broadcast("updateMachineCenterTask-" + Store.numberText((Number) task.get("id")), "/update " + Backend.json(update));
    }

    private static Map<String, Object> openEntry(Store s, Object taskId, Object employeeId) {
        for (Map<String, Object> e : s.where("machineCenterTaskEmployees", "machineCenterTaskId", taskId)) {
            if (Boolean.TRUE.equals(e.get("open")) && Store.same(e.get("employeeId"), employeeId)) return e;
        }
        return null;
    }

    private static boolean hasOpenEntry(Store s, Object taskId) {
        for (Map<String, Object> e : s.where("machineCenterTaskEmployees", "machineCenterTaskId", taskId)) {
            if (Boolean.TRUE.equals(e.get("open"))) return true;
        }
        return false;
    }

    /** Closes the task's open employee entries. */
    private static void closeEntries(Store s, Object taskId) {
        for (Map<String, Object> e : s.where("machineCenterTaskEmployees", "machineCenterTaskId", taskId)) {
            if (Boolean.TRUE.equals(e.get("open"))) {
                e.put("open", false);
                e.put("endedAt", Store.now());
            }
        }
    }

    private static Map<String, Object> openAndon(Store s, Object machineCenterId) {
        for (Map<String, Object> a : s.where("andonCalls", "machineCenterId", machineCenterId)) {
            if (Boolean.TRUE.equals(a.get("open"))) return a;
        }
        return null;
    }

    /** Posts the output lines a finish carries, each to the task of its lot route, as OutputApi posts them. */
    @SuppressWarnings("unchecked")
    private static void postOperations(Store s, Call c, List<Object> lines) {
        if (lines == null) return;
        for (Object line : lines) {
            Map<String, Object> route = s.byId("productionLotRoutes", ((Map<String, Object>) line).get("productionLotRouteId"));
            if (route == null) throw new Refusal("Lot route not found");
            Object taskId = s.byId("productionTasks", route.get("productionTaskId")).get("machineCenterTaskId");
            OutputApi.post(s, task(s, taskId), c.session.get("employeeId"), (Map<String, Object>) line, "PRODUCT");
        }
    }

    /** The drawing of the lot route, or of the task's first lot route that has one; null if none. */
    private static Map<String, Object> drawing(Store s, Call c) {
        List<Map<String, Object>> routes = c.body.get("productionLotRouteId") != null
                ? s.where("productionLotRoutes", "id", c.body.get("productionLotRouteId"))
                : s.where("productionLotRoutes", "machineCenterTaskId", task(s, c.body.get("machineCenterTaskId")).get("id"));
        for (Map<String, Object> route : routes) {
            Map<String, Object> upload = s.byId("fileUploads", route.get("schemeUploadId"));
            if (upload != null) return upload;
        }
        return null;
    }

    private static boolean isEmpty(Object v) {
        return v == null || v.toString().isEmpty();
    }
}
