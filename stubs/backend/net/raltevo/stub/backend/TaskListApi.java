// Stand-in for part of the app's production backend server (which can't be had here): the endpoints of one area of the app.
//
// Tables read/written here (seed.json): machineCenterTasks (status, machineCenterId, employeeId, employees,
// setupStartedAt, actualStartDate written; rows inserted by task creation), machineCenterTaskEmployees (entries
// opened by setup/execution), productionLotRoutes (machineCenterTaskId written by task creation), productionTasks
// (machineCenterTaskId written likewise), counters (MACHINE_CENTER_TASK); read: machineCenters, workCenters,
// productionLots, productionOrders, items, standardOperations, qualityCheckReports, productionTaskOperations, employees.
// (The lot route of a lot in a machine center, ProductionLotRouteQuery.getByLot, is CoreApi's.)
//
// A list row is {task: <task view>, productionOrder: "<documentNo> <item code> <item description>, ...",
// quantity: <sum of the task's lot route quantities>}. Task statuses shown in lists: NEW, SCHEDULED, SETUP,
// EXECUTING, POSTPONED (FINISHED and the seed's CANCELLED never go out as a MachineCenterTask). A machine center
// is busy when another task of it is in SETUP or EXECUTING and it cannot have multiple active tasks.
//
// WebSocket: while a socket is subscribed to updateMachineCenterTaskList, a watcher compares the task rows every
// 100 ms with the ones last seen (the fields a row shows) and broadcasts, for each changed task, "/update <row json>" when its status is
// shown in lists, else "/remove <task id>" (the list reads a numeric id), whoever changed the store.
package net.raltevo.stub.backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.raltevo.stub.backend.Backend.Refusal;

import okhttp3.mockwebserver.MockResponse;

/** Endpoints of issue 6 jobs 1-4 (mtask-lists helper): task list, search, details and setup, task creation from lot routes. */
final class TaskListApi {

    static final String LIST_CONTEXT = "updateMachineCenterTaskList";
    static final List<String> LISTED = Arrays.asList("NEW", "SCHEDULED", "SETUP", "EXECUTING", "POSTPONED");

    static void register(Backend b) {
        Store s = b.store;

        // ------------------------------------------------------------------------ task list

        b.on("/api/MachineCenterTask/getExecutingOrSetup", c -> {
            watch(b);
            String code = c.str("machineCenterCode");
            if (code == null || code.isEmpty()) return none();
            Map<String, Object> mc = StartApi.machineCenter(s, code);
            for (String status : new String[]{"EXECUTING", "SETUP"}) {
                for (Map<String, Object> task : s.where("machineCenterTasks", "machineCenterId", mc.get("id"))) {
                    if (status.equals(task.get("status"))) return s.view(task);
                }
            }
            return none();
        });

        b.on("/api/MachineCenterTask/getTaskListDataForMachineCenterBySetup", c -> {
            watch(b);
            Map<String, Object> mc = StartApi.machineCenter(s, c.str("machineCenterCode"));
            List<Map<String, Object>> tasks = new ArrayList<>();
            for (Map<String, Object> task : s.where("machineCenterTasks", "machineCenterId", mc.get("id"))) {
                if (LISTED.contains(task.get("status"))) tasks.add(task);
            }
            return rows(s, tasks);
        });

        b.on("/api/MachineCenterTask/getTaskListDataForEmployee", c -> {
            watch(b);
            Map<String, Object> employee = StartApi.employee(s, c);
            String wcCode = c.str("workCenterCode");
            Object wcId = wcCode == null || wcCode.isEmpty() ? null : StartApi.workCenter(s, wcCode).get("id");
            List<Map<String, Object>> tasks = new ArrayList<>();
            for (Map<String, Object> task : s.table("machineCenterTasks")) {
                if (!LISTED.contains(task.get("status")) || wcId != null && !Store.same(task.get("workCenterId"), wcId)) continue;
                boolean entry = false;
                for (Map<String, Object> e : s.where("machineCenterTaskEmployees", "machineCenterTaskId", task.get("id"))) {
                    entry |= Store.same(e.get("employeeId"), employee.get("id"));
                }
                if (entry || Store.same(task.get("employeeId"), employee.get("id"))) tasks.add(task);
            }
            return rows(s, tasks);
        });

        // ----------------------------------------------------------------------------- search

        b.on("/api/ProductionLot/validateLotStatusExecutable", c -> {
            Map<String, Object> lot = lot(s, c.str("lotNo"));
            if ("NEW".equals(lot.get("status")) || "FINISHED".equals(lot.get("status"))) {
                throw new Refusal("Production lot " + lot.get("lotNo") + " is not executable (status " + lot.get("status") + ")");
            }
            return null;
        });

        b.on("/api/MachineCenterTask/getTaskListDataForLot", c -> {
            watch(b);
            Map<String, Object> lot = lot(s, c.str("productionLotCode"));
            List<Map<String, Object>> tasks = tasksOfLot(s, lot.get("id"), c.str("machineCenterCode"), false);
            return tasks.isEmpty() ? error("NO_OPERATIONS") : rows(s, tasks);
        });

        b.on("/api/MachineCenterTask/getTaskListDataForTaskNo", c -> {
            watch(b);
            Map<String, Object> task = s.find("machineCenterTasks", "code", c.str("machineCenterTaskCode"));
            if (task == null) throw new Refusal("Task " + c.str("machineCenterTaskCode") + " not found");
            switch ((String) task.get("status")) {
                case "FINISHED":
                    return error("TASK_FINISHED");
                case "CANCELLED":
                    return error("TASK_CANCELLED");
                case "NEW":
                    return error("NO_PLANNED_TASKS");
                default:
                    return rows(s, Collections.singletonList(task));
            }
        });

        b.on("/api/MachineCenterTask/getTaskListDataForQualityReportNo", c -> {
            watch(b);
            Map<String, Object> report = s.find("qualityCheckReports", "documentNo", c.str("qualityReportNo"));
            if (report == null) throw new Refusal("Quality report " + c.str("qualityReportNo") + " not found");
            List<Map<String, Object>> tasks = report.get("productionLotId") == null ? new ArrayList<>()
                    : tasksOfLot(s, report.get("productionLotId"), c.str("machineCenterCode"), true);
            return tasks.isEmpty() ? error("NO_TASKS") : rows(s, tasks);
        });

        // ----------------------------------------------------------------------------- details

        b.on("/api/MachineCenterTask/getRemainingQuantities", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> route : s.where("productionLotRoutes", "machineCenterTaskId", task.get("id"))) {
                double produced = 0;
                for (Map<String, Object> op : s.where("productionTaskOperations", "productionLotRouteId", route.get("id"))) {
                    if ("PRODUCT".equals(op.get("operationProductType")) && !Boolean.TRUE.equals(op.get("canceled"))) {
                        produced += Store.toDouble(op.get("actualQuantity"));
                    }
                }
                Map<String, Object> lot = s.byId("productionLots", route.get("productionLotId"));
                out.add(Store.map(
                        "productionLotRouteId", route.get("id"),
                        "lotNo", lot == null ? null : lot.get("lotNo"),
                        "remainingQuantity", Store.toDouble(route.get("quantity")) - produced));
            }
            return out;
        });

        b.on("/api/MachineCenterTaskStatusEntry/getSetupDurationInSecs", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Object start = task.get("setupStartedAt") != null ? task.get("setupStartedAt") : task.get("actualStartDate");
            if (!"SETUP".equals(task.get("status")) || !(start instanceof String)) return 0.0;
            return (double) Math.max(0, (System.currentTimeMillis() - parse((String) start)) / 1000);
        });

        b.on("/api/MachineCenterTaskStatusEntry/isPostponedTaskSetupPossible", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Map<String, Object> mc = s.byId("machineCenters", task.get("machineCenterId"));
            return mc == null || busyWith(s, mc, task.get("id")) == null;
        });

        b.on("/api/MachineCenter/getMachineCentersAvailableForExecution", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            String wcCode = c.str("workCenterCode");
            Object wcId = wcCode == null || wcCode.isEmpty() ? task.get("workCenterId") : StartApi.workCenter(s, wcCode).get("id");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> mc : s.where("machineCenters", "workCenterId", wcId)) {
                if (Boolean.TRUE.equals(mc.get("active")) && busyWith(s, mc, task.get("id")) == null) out.add(s.view(mc));
            }
            out.sort(Comparator.comparingDouble(mc -> Store.toDouble(mc.get("priority"))));
            return out;
        });

        // Posted through RestUtils.post, which reads errors only as {"HTTP_RESPONSE_STATUS":500,"message":...}.
        b.on("/api/v2/machine-center-task/setMachineCenterTaskStatusSetup", c -> {
            Map<String, Object> mc = s.find("machineCenters", "code", c.str("newMachineCenterCode"));
            if (mc == null) return postError("Machine center \"" + c.str("newMachineCenterCode") + "\" not found");
            List<Map<String, Object>> tasks = tasks(s, c.list("machineCenterTaskIdList"));
            for (Map<String, Object> task : tasks) {
                Map<String, Object> busy = busyWith(s, mc, task.get("id"));
                if (busy != null) return postError(busyMessage(mc, busy));
            }
            for (Map<String, Object> task : tasks) {
                task.put("status", "SETUP");
                task.put("setupStartedAt", Store.now());
                assign(s, task, mc, c.list("employeeIdList"));
            }
            return null;
        });

        b.on("/api/v2/machine-center-task/setMachineCenterTaskExecuting", c -> {
            Map<String, Object> mc = StartApi.machineCenter(s, c.str("machineCenterCode"));
            List<Map<String, Object>> tasks = tasks(s, c.list("machineCenterTaskIdList"));
            for (Map<String, Object> task : tasks) {
                Map<String, Object> busy = busyWith(s, mc, task.get("id"));
                if (busy != null) throw new Refusal(busyMessage(mc, busy));
            }
            for (Map<String, Object> task : tasks) {
                task.put("status", "EXECUTING");
                if (task.get("actualStartDate") == null) task.put("actualStartDate", Store.now());
                assign(s, task, mc, c.list("employeeIdList"));
            }
            return null;
        });

        // ----------------------------------------------------------------------- task creation

        b.on("/api/ProductionLot/getByQualityReportNoForCreateMCTask", c -> {
            Map<String, Object> report = s.find("qualityCheckReports", "documentNo", c.str("qualityReportNo"));
            if (report == null) throw new Refusal("Quality report " + c.str("qualityReportNo") + " not found");
            Map<String, Object> lot = s.byId("productionLots", report.get("productionLotId"));
            if (lot == null) throw new Refusal("Quality report " + report.get("documentNo") + " has no production lot");
            return s.view(lot);
        });

        b.on("/api/MachineCenterTask/getPreliminaryDataForNewTask", c -> {
            Map<String, Object> operation = s.find("standardOperations", "code", c.str("standardOperationCode"));
            if (operation == null) throw new Refusal("Operation \"" + c.str("standardOperationCode") + "\" not found");
            Map<String, Object> counter = s.find("counters", "code", "MACHINE_CENTER_TASK");
            return Store.map(
                    "taskNo", counter.get("prefix") + Store.numberText(Store.toDouble(counter.get("lastValue")) + 1),
                    "description", operation.get("description") + " " + lotNumbers(s, routes(s, c.list("productionLotRouteIdList"))));
        });

        // Posted through RestUtils.post: the answer is the bare task (no envelope), errors as HTTP_RESPONSE_STATUS 500.
        b.on("/api/v2/machine-center-task/createMachineCenterTaskFromLotRouteList", c -> {
            Map<String, Object> mc = s.find("machineCenters", "code", c.str("machineCenterCode"));
            Map<String, Object> operation = s.find("standardOperations", "code", c.str("standardOperationCode"));
            if (mc == null) return postError("Machine center \"" + c.str("machineCenterCode") + "\" not found");
            if (operation == null) return postError("Operation \"" + c.str("standardOperationCode") + "\" not found");
            List<Map<String, Object>> routes = routes(s, c.list("productionLotRouteIdList"));
            if (routes.isEmpty()) return postError("No production lot routes chosen");
            for (Map<String, Object> route : routes) {
                Map<String, Object> other = s.byId("machineCenterTasks", route.get("machineCenterTaskId"));
                if (other != null) {
                    return postError("Lot " + lotNumbers(s, Collections.singletonList(route)) + " is already in task " + other.get("code"));
                }
            }
            Map<String, Object> counter = s.find("counters", "code", "MACHINE_CENTER_TASK");
            double next = Store.toDouble(counter.get("lastValue")) + 1;
            counter.put("lastValue", next);
            String code = c.str("taskCode");
            double runTime = 0;
            boolean finalTask = false;
            Set<String> dueDates = new LinkedHashSet<>();
            for (Map<String, Object> route : routes) {
                runTime += Store.toDouble(route.get("runTime"));
                finalTask |= Boolean.TRUE.equals(route.get("isFinalLotRoute"));
                Map<String, Object> order = s.byId("productionOrders", route.get("productionOrderId"));
                if (order != null && order.get("dueDate") instanceof String) dueDates.add(((String) order.get("dueDate")).substring(0, 10));
            }
            Map<String, Object> task = s.insert("machineCenterTasks", Store.map(
                    "code", code == null || code.isEmpty() ? counter.get("prefix") + Store.numberText(next) : code,
                    "status", "SCHEDULED",
                    "machineCenterId", mc.get("id"),
                    "workCenterId", mc.get("workCenterId"),
                    "standardOperationId", operation.get("id"),
                    "createdById", c.body.get("employeeId"),
                    "createdDate", Store.now(),
                    "description", operation.get("description") + " " + lotNumbers(s, routes),
                    "notes", "",
                    "dueDates", String.join(",", dueDates),
                    "scheduledDate", Store.now(),
                    "plannedStartDate", Store.now(),
                    "runTimeMins", runTime,
                    "unitRunTimeInSecs", 180.0,
                    "finalTask", finalTask,
                    "isExecutable", true,
                    "rowOrderNo", (double) s.nextId("machineCenterTasks"),
                    "allocated", false,
                    "pickCreated", false,
                    "concurrentCapacities", 1.0,
                    "link", ""));
            for (Map<String, Object> route : routes) {
                route.put("machineCenterTaskId", task.get("id"));
                Map<String, Object> productionTask = s.byId("productionTasks", route.get("productionTaskId"));
                if (productionTask != null) productionTask.put("machineCenterTaskId", task.get("id"));
            }
            return new MockResponse()
                    .setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(Backend.json(s.view(task)));
        });
    }

    // ------------------------------------------------------------------------------- helpers

    /** "No task": the list checks the body with isJsonValid, so the body is "{}" and not an envelope. */
    private static MockResponse none() {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody("{}");
    }

    /** An error as RestUtils.post reads it. */
    private static MockResponse postError(String message) {
        return new MockResponse()
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(Backend.json(Store.map("HTTP_RESPONSE_STATUS", 500, "message", message)));
    }

    /** A list error: the first (only) element carries the code. */
    private static List<Map<String, Object>> error(String code) {
        return Collections.singletonList(Store.map("error", code));
    }

    private static Map<String, Object> lot(Store s, String lotNo) {
        Map<String, Object> lot = s.find("productionLots", "lotNo", lotNo);
        if (lot == null) throw new Refusal("Production lot " + lotNo + " not found");
        return lot;
    }

    private static Map<String, Object> task(Store s, Object id) {
        Map<String, Object> task = s.byId("machineCenterTasks", id);
        if (task == null) throw new Refusal("Task " + Store.toLong(id) + " not found");
        return task;
    }

    private static List<Map<String, Object>> tasks(Store s, List<Object> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (ids != null) for (Object id : ids) out.add(task(s, id));
        return out;
    }

    private static List<Map<String, Object>> routes(Store s, List<Object> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (ids == null) return out;
        for (Object id : ids) {
            Map<String, Object> route = s.byId("productionLotRoutes", id);
            if (route == null) throw new Refusal("Production lot route " + Store.toLong(id) + " not found");
            out.add(route);
        }
        return out;
    }

    private static String lotNumbers(Store s, List<Map<String, Object>> routes) {
        Set<String> lots = new LinkedHashSet<>();
        for (Map<String, Object> route : routes) {
            Map<String, Object> lot = s.byId("productionLots", route.get("productionLotId"));
            if (lot != null) lots.add((String) lot.get("lotNo"));
        }
        return String.join(", ", lots);
    }

    /**
     * The listed tasks holding a route of the lot, in the machine center when one is given; executable
     * ones in SCHEDULED/SETUP/EXECUTING/POSTPONED only when asked.
     */
    private static List<Map<String, Object>> tasksOfLot(Store s, Object lotId, String mcCode, boolean executableOnly) {
        Object mcId = mcCode == null || mcCode.isEmpty() ? null : StartApi.machineCenter(s, mcCode).get("id");
        Set<Map<String, Object>> out = new LinkedHashSet<>();
        for (Map<String, Object> route : s.where("productionLotRoutes", "productionLotId", lotId)) {
            Map<String, Object> task = s.byId("machineCenterTasks", route.get("machineCenterTaskId"));
            if (task == null || !LISTED.contains(task.get("status")) || mcId != null && !Store.same(task.get("machineCenterId"), mcId)) continue;
            if (executableOnly && ("NEW".equals(task.get("status")) || !Boolean.TRUE.equals(task.get("isExecutable")))) continue;
            out.add(task);
        }
        return new ArrayList<>(out);
    }

    private static List<Map<String, Object>> rows(Store s, List<Map<String, Object>> tasks) {
        List<Map<String, Object>> sorted = new ArrayList<>(tasks);
        sorted.sort(Comparator.comparingDouble(t -> Store.toDouble(t.get("rowOrderNo"))));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> task : sorted) out.add(row(s, task));
        return out;
    }

    static Map<String, Object> row(Store s, Map<String, Object> task) {
        double quantity = 0;
        Set<String> orders = new LinkedHashSet<>();
        for (Map<String, Object> route : s.where("productionLotRoutes", "machineCenterTaskId", task.get("id"))) {
            quantity += Store.toDouble(route.get("quantity"));
            Map<String, Object> order = s.byId("productionOrders", route.get("productionOrderId"));
            Map<String, Object> item = order == null ? null : s.byId("items", order.get("itemId"));
            if (order != null) orders.add(order.get("documentNo") + (item == null ? "" : " " + item.get("code") + " " + item.get("description")));
        }
        return Store.map("task", s.view(task), "productionOrder", String.join(", ", orders), "quantity", quantity);
    }

    /** The other task in SETUP/EXECUTING that keeps the machine center busy, or null. */
    private static Map<String, Object> busyWith(Store s, Map<String, Object> mc, Object taskId) {
        if (Boolean.TRUE.equals(mc.get("canHaveMultipleActiveTasks"))) return null;
        for (Map<String, Object> other : s.where("machineCenterTasks", "machineCenterId", mc.get("id"))) {
            if (!Store.same(other.get("id"), taskId) && ("SETUP".equals(other.get("status")) || "EXECUTING".equals(other.get("status")))) {
                return other;
            }
        }
        return null;
    }

    private static String busyMessage(Map<String, Object> mc, Map<String, Object> busy) {
        return "Machine center " + mc.get("code") + " is busy with task " + busy.get("code");
    }

    /** Puts the task on the machine center with its employees (open entries, names, the first as the task's employee). */
    private static void assign(Store s, Map<String, Object> task, Map<String, Object> mc, List<Object> employeeIds) {
        task.put("machineCenterId", mc.get("id"));
        task.put("workCenterId", mc.get("workCenterId"));
        List<String> names = new ArrayList<>();
        if (employeeIds != null) {
            for (Object employeeId : employeeIds) {
                Map<String, Object> employee = s.byId("employees", employeeId);
                if (employee == null) throw new Refusal("Employee " + Store.toLong(employeeId) + " not found");
                names.add(employee.get("firstName") + " " + employee.get("lastName"));
                boolean open = false;
                for (Map<String, Object> e : s.where("machineCenterTaskEmployees", "machineCenterTaskId", task.get("id"))) {
                    open |= Store.same(e.get("employeeId"), employeeId) && Boolean.TRUE.equals(e.get("open"));
                }
                if (!open) {
                    s.insert("machineCenterTaskEmployees", Store.map(
                            "machineCenterTaskId", task.get("id"), "employeeId", employee.get("id"), "open", true, "startedAt", Store.now()));
                }
            }
            if (!employeeIds.isEmpty()) task.put("employeeId", s.byId("employees", employeeIds.get(0)).get("id"));
        }
        task.put("employees", String.join(", ", names));
    }

    private static long parse(String iso) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(iso).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    // ------------------------------------------------------------------------------- watcher

    private static final Set<Backend> WATCHED = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

    /**
     * Starts (once per backend) a daemon thread that, while someone is subscribed to the list context,
     * broadcasts the tasks whose rows changed; it ends after 30 s without a subscriber.
     */
    private static void watch(Backend b) {
        if (!WATCHED.add(b)) return;
        Map<Object, String> initial = snapshot(b.store);
        Thread t = new Thread(() -> {
            Map<Object, String> last = initial;
            long idleSince = System.currentTimeMillis();
            try {
                while (System.currentTimeMillis() - idleSince < 30000) {
                    Thread.sleep(100);
                    if (b.subscribed(LIST_CONTEXT)) idleSince = System.currentTimeMillis();
                    List<String> messages = new ArrayList<>();
                    Map<Object, String> current;
                    synchronized (b.store) {
                        current = snapshot(b.store);
                        for (Map<String, Object> task : b.store.table("machineCenterTasks")) {
                            Object id = Store.toLong(task.get("id"));
                            if (current.get(id).equals(last.get(id))) continue;
                            messages.add(LISTED.contains(task.get("status"))
                                    ? "/update " + Backend.json(row(b.store, task))
                                    : "/remove " + id);
                        }
                    }
                    for (String message : messages) b.broadcast(LIST_CONTEXT, message);
                    last = current;
                }
            } catch (InterruptedException ignored) {
                // ends the watcher
            } finally {
                WATCHED.remove(b);
            }
        }, "stand-in " + LIST_CONTEXT);
        t.setDaemon(true);
        t.start();
    }

    /** Fields of a task that a list row shows or routes on; a change of another field sends nothing. */
    private static final String[] WATCHED_FIELDS = {"code", "status", "machineCenterId", "employeeId", "employees",
            "description", "notes", "plannedStartDate", "dueDates", "isExecutable"};

    /** Task id → the watched fields of the task row as JSON. */
    private static Map<Object, String> snapshot(Store s) {
        Map<Object, String> out = new HashMap<>();
        for (Map<String, Object> task : s.table("machineCenterTasks")) {
            List<Object> values = new ArrayList<>();
            for (String field : WATCHED_FIELDS) values.add(task.get(field));
            out.put(Store.toLong(task.get("id")), Backend.json(values));
        }
        return out;
    }
}
