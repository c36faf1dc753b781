// Stand-in for part of the app's production backend server (which can't be had here): the endpoints of one area of the app.
//
// Tables read/written here (seed.json): jobs, jobTypes, jobTypeGroups, projects, jobStatuses, jobStatusEntries,
// productionCycles, machineCenterTaskComponents, productionConsumptions, packages, logisticUnits,
// productionLotComponents, componentReplacements (written); shared: employees, machineCenters, workCenters,
// machineCenterTasks, productionTasks, productionLotRoutes, productionTaskOperations, itemUnitOfMeasures.
// Favourites: the employee row's favouriteMachineCenterCodes / favouriteWorkCenterCodes lists, which CoreApi's
// EmployeeAction endpoints change; filled here at start from the seed's employeeMachineCenters / employeeWorkCenters.
//
// Jobs: the status of a job is jobStatusId; statusChangedAt (epoch ms) is when it was set. Time spent in a
// status with countWorkTime is added to executionTime (seconds) when the status is left; every change adds a
// jobStatusEntries row, with spentTimeInHours when the left status makes job entries (automaticallyCrateJobEntry
// 20 automatic: the measured hours, 30: the hours the user gave).
//
// Components: a machineCenterTaskComponents row may carry conversionCoefficient and consumptionUOMCode (the
// unit it is consumed in); its actual consumption is the sum of its productionConsumptions. Packages "from pick"
// are the ones with inPick and the component's machineCenterTaskComponentId; the fixed replenishment unit is a
// fixed logistic unit of the work center holding the component's item; replenishment SSCCs are the other units
// of the task's work center holding the item outside the pick.
//
// WebSocket: while a socket is subscribed to updateMachineCenterList / updateProductionCycleList, a watcher
// compares the rows every 100 ms with the ones last sent and broadcasts "/refresh <row json>" for each changed
// row, whoever changed the store (another handler, or a test standing for another device).
package net.raltevo.stub.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.raltevo.stub.backend.Backend.Refusal;

/** Endpoints of issue 9 and issue 6 jobs 13-14 (jobs helper): jobs, machine-center and production-cycle lists, components. */
final class JobsApi {

    static final String MC_CONTEXT = "updateMachineCenterList";
    static final String WC_CONTEXT = "updateProductionCycleList";

    static void register(Backend b) {
        Store s = b.store;
        for (Map<String, Object> employee : s.table("employees")) {
            employee.putIfAbsent("favouriteMachineCenterCodes", codes(s, employee, "employeeMachineCenters", "machineCenterId", "machineCenters"));
            employee.putIfAbsent("favouriteWorkCenterCodes", codes(s, employee, "employeeWorkCenters", "workCenterId", "workCenters"));
        }

        // ------------------------------------------------------------------------------ jobs

        b.on("/api/mfg/mfg-android/get-job-list-data", c -> {
            Object employeeId = c.body.get("employeeId") != null ? c.body.get("employeeId") : StartApi.employee(s, c).get("id");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> job : s.where("jobs", "employeeId", employeeId)) {
                Map<String, Object> status = s.byId("jobStatuses", job.get("jobStatusId"));
                if (status != null && Boolean.TRUE.equals(status.get("closed"))) continue;
                out.add(Store.map(
                        "id", job.get("id"),
                        "documentNo", job.get("documentNo"),
                        "jobTypeCode", code(s, "jobTypes", job.get("jobTypeId")),
                        "statusCode", status == null ? null : status.get("code"),
                        "plannedStart", job.get("plannedStart"),
                        "projectCode", code(s, "projects", job.get("projectId")),
                        "description", job.get("description")));
            }
            return out;
        });

        b.on("/api/HrJob/getDataSetToCreateNewJob", c -> {
            List<Map<String, Object>> types = new ArrayList<>();
            for (Map<String, Object> t : s.table("jobTypes")) {
                if (Boolean.FALSE.equals(t.get("active"))) continue;
                types.add(Store.map("id", t.get("id"), "code", t.get("code"),
                        "jobTypeGroupCode", code(s, "jobTypeGroups", t.get("jobTypeGroupId"))));
            }
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Map<String, Object> g : s.table("jobTypeGroups")) groups.add(Store.map("id", g.get("id"), "code", g.get("code")));
            List<Map<String, Object>> projects = new ArrayList<>();
            for (Map<String, Object> p : s.table("projects")) {
                if (Boolean.FALSE.equals(p.get("active"))) continue;
                projects.add(Store.map("id", p.get("id"), "code", p.get("code")));
            }
            return Store.map("jobTypeDataList", types, "jobTypeGroupDataList", groups, "projectDataList", projects);
        });

        b.on("/api/mfg/mfg-android/create-new-job", c -> {
            Map<String, Object> employee = StartApi.employee(s, c);
            Map<String, Object> type = s.byId("jobTypes", c.body.get("jobTypeId"));
            if (type == null) throw new Refusal("Job type not found");
            if (c.body.get("projectId") != null && s.byId("projects", c.body.get("projectId")) == null) {
                throw new Refusal("Project not found");
            }
            if (c.num("plannedDurationHour") != null && c.num("plannedDurationHour") <= 0) {
                throw new Refusal("The planned duration must be greater than 0 hours");
            }
            Map<String, Object> initial = null;
            for (Map<String, Object> st : s.table("jobStatuses")) {
                if (initial == null || Store.toDouble(st.get("rowNo")) < Store.toDouble(initial.get("rowNo"))) initial = st;
            }
            long id = s.nextId("jobs");
            s.insert("jobs", Store.map(
                    "id", (double) id,
                    "documentNo", String.format("JOB-%05d", id),
                    "employeeId", employee.get("id"),
                    "jobTypeId", type.get("id"),
                    "projectId", c.body.get("projectId"),
                    "jobStatusId", initial == null ? null : initial.get("id"),
                    "plannedStart", c.body.get("plannedStart"),
                    "description", c.body.get("description"),
                    "plannedDurationHour", c.body.get("plannedDurationHour"),
                    "executionTime", 0.0,
                    "statusChangedAt", (double) System.currentTimeMillis()));
            s.insert("jobStatusEntries", Store.map(
                    "jobId", (double) id,
                    "jobStatusId", initial == null ? null : initial.get("id"),
                    "employeeId", employee.get("id"),
                    "startedAt", (double) System.currentTimeMillis()));
            return Store.map("jobId", (double) id);
        });

        b.on("/api/mfg/mfg-android/get-job-data", c -> {
            Map<String, Object> job = job(s, c.body.get("jobId"));
            Map<String, Object> status = s.byId("jobStatuses", job.get("jobStatusId"));
            return Store.map(
                    "id", job.get("id"),
                    "status", status == null ? null : status.get("status"),
                    "statusCode", status == null ? null : status.get("code"),
                    "jobTypeCode", code(s, "jobTypes", job.get("jobTypeId")),
                    "documentNo", job.get("documentNo"),
                    "description", job.get("description"),
                    "plannedStart", job.get("plannedStart"),
                    "projectCode", code(s, "projects", job.get("projectId")),
                    "executionTime", Store.toDouble(job.get("executionTime")),
                    "secondsFromLastStatusUpdate", (double) secondsSinceStatusChange(job));
        });

        b.on("/api/HrJob/getJobStatusesForCurrentUser", c -> {
            Object username = c.session == null ? null : c.session.get("username");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> st : s.table("jobStatuses")) {
                Object users = st.get("usernames");
                if (users instanceof List && !((List<?>) users).contains(username)) continue;
                out.add(Store.map("id", st.get("id"), "code", st.get("code"), "closed", Boolean.TRUE.equals(st.get("closed"))));
            }
            return out;
        });

        b.on("/api/HrJob/getJobStatusListData", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> st : s.table("jobStatuses")) {
                out.add(Store.map("id", st.get("id"), "code", st.get("code"), "status", st.get("status"),
                        "closed", Boolean.TRUE.equals(st.get("closed")),
                        "automaticallyCrateJobEntry", st.get("automaticallyCrateJobEntry")));
            }
            return out;
        });

        b.on("/api/HrJob/getDurationSinceLastStatusChangeInHours", c -> {
            Map<String, Object> job = job(s, c.body.get("id"));
            return BigDecimal.valueOf(secondsSinceStatusChange(job) / 3600.0).setScale(2, RoundingMode.HALF_UP).doubleValue();
        });

        b.on("/api/mfg/mfg-android/change-job-status", c -> {
            Map<String, Object> job = job(s, c.body.get("jobId"));
            Map<String, Object> next = s.byId("jobStatuses", c.body.get("newJobStatusId"));
            if (next == null) throw new Refusal("Job status not found");
            Map<String, Object> current = s.byId("jobStatuses", job.get("jobStatusId"));
            if (current != null && Store.same(current.get("id"), next.get("id"))) {
                throw new Refusal("The job already has status " + next.get("code"));
            }
            Double spent = c.num("spentTimeInHours");
            if (spent != null && spent < 0) throw new Refusal("The spent time cannot be negative");
            long seconds = secondsSinceStatusChange(job);
            if (current != null && Boolean.TRUE.equals(current.get("countWorkTime"))) {
                job.put("executionTime", Store.toDouble(job.get("executionTime")) + seconds);
            }
            boolean makesEntry = current != null && Store.toDouble(current.get("automaticallyCrateJobEntry")) >= 20;
            s.insert("jobStatusEntries", Store.map(
                    "jobId", job.get("id"),
                    "jobStatusId", next.get("id"),
                    "employeeId", c.body.get("employeeId"),
                    "startedAt", (double) System.currentTimeMillis(),
                    "spentTimeInHours", makesEntry ? spent : null));
            job.put("jobStatusId", next.get("id"));
            job.put("statusChangedAt", (double) System.currentTimeMillis());
            return null;
        });

        // ------------------------------------------------------------------- machine centers

        b.on("/api/MachineCenter/getMachineCenterListData", c -> {
            Map<String, Object> employee = StartApi.employee(s, c);
            watch(b, MC_CONTEXT, employee.get("id"));
            return machineCenterRows(s, employee.get("id"), false);
        });

        b.on("/api/MachineCenter/getEmployeeMachineCenterListData", c -> {
            Map<String, Object> employee = StartApi.employee(s, c);
            watch(b, MC_CONTEXT, employee.get("id"));
            return machineCenterRows(s, employee.get("id"), true);
        });

        // ----------------------------------------------------------------- production cycles

        b.on("/api/WorkCenter/getAvailableWorkCentersDataList", c -> {
            Map<String, Object> employee = StartApi.employee(s, c);
            watch(b, WC_CONTEXT, employee.get("id"));
            return workCenterRows(s, employee.get("id"), Boolean.TRUE.equals(c.bool("employeeList")));
        });

        b.on("/api/ProductionCycle/setStatusComponentsDelivered", c -> {
            Map<String, Object> cycle = s.byId("productionCycles", c.body.get("productionCycleId"));
            if (cycle == null) throw new Refusal("Production cycle not found");
            if (!"REQUESTCOMPONENTS".equals(cycle.get("status"))) {
                throw new Refusal("Components were not requested for production cycle " + Store.numberText((Number) cycle.get("cycleNo")));
            }
            cycle.put("status", "COMPONENTSDELIVERED");
            cycle.put("componentsDeliveredAt", Store.now());
            return null;
        });

        // ------------------------------------------------------------ task components (job 13)

        b.on("/api/MachineCenterTaskComponent/getAllForMachineCenterTask", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> comp : s.where("machineCenterTaskComponents", "machineCenterTaskId", c.body.get("machineCenterTaskId"))) {
                out.add(componentView(s, comp));
            }
            return out;
        });

        // {"<componentId>": {conversionCoefficient, consumptionUOMCode}} for components consumed in another unit
        b.on("/api/MachineCenterTaskComponent/getConversionData", c -> conversionData(s, c.body.get("machineCenterTaskId")));

        b.on("/api/WorkCenter/getFixedLUForComponentReplenishment", c -> {
            Map<String, Object> comp = component(s, c.body.get("componentId"));
            Object itemId = itemId(s, comp);
            for (Map<String, Object> lu : s.where("logisticUnits", "workCenterId", c.body.get("workCenterId"))) {
                if (Boolean.TRUE.equals(lu.get("fixed")) && holds(s, lu, itemId, false)) return luView(s, lu);
            }
            return null;
        });

        b.on("/api/Package/getAllForMachineCenterTaskComponent", c -> {
            Map<String, Object> comp = component(s, c.body.get("componentId"));
            Object itemId = itemId(s, comp);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : s.where("packages", "logisticUnitId", c.body.get("logisticUnitId"))) {
                if (Store.same(p.get("itemId"), itemId) && Store.toDouble(p.get("quantity")) > 0) out.add(packageView(s, p));
            }
            return out;
        });

        b.on("/api/Package/getAllFromPickForMachineCenterTaskComponent", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : s.where("packages", "machineCenterTaskComponentId", c.body.get("componentId"))) {
                if (Boolean.TRUE.equals(p.get("inPick"))) out.add(packageView(s, p));
            }
            return out;
        });

        // SSCCs (as text: 18 digits) of the units of the task's work center holding the item outside the pick
        b.on("/api/LogisticUnit/getSSCCListForReplenishment", c -> {
            Map<String, Object> comp = component(s, c.body.get("machineCenterTaskComponentId"));
            Object itemId = itemId(s, comp);
            List<String> out = new ArrayList<>();
            for (Map<String, Object> lu : s.where("logisticUnits", "workCenterId", workCenterId(s, comp))) {
                if (!Boolean.TRUE.equals(lu.get("fixed")) && holds(s, lu, itemId, true)) out.add(ssccText(lu.get("sscc")));
            }
            return out;
        });

        b.on("/api/LogisticUnit/validateSSCCInReplenishmentLocation", c -> {
            Object sscc = c.body.get("sscc");
            Map<String, Object> lu = s.find("logisticUnits", "sscc", sscc);
            String text = ssccText(sscc);
            if (lu == null) throw new Refusal("SSCC " + text + " not found");
            if (!Store.same(lu.get("workCenterId"), c.body.get("workCenterId")) || Boolean.TRUE.equals(lu.get("fixed"))) {
                throw new Refusal("SSCC " + text + " is not in the replenishment location");
            }
            if (!holds(s, lu, itemId(s, component(s, c.body.get("componentId"))), true)) {
                throw new Refusal("SSCC " + text + " holds no packages of this component");
            }
            return luView(s, lu);
        });

        b.on("/api/ProductionConsumption/getListForMachineCenterTask", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> pc : s.where("productionConsumptions", "machineCenterTaskId", c.body.get("machineCenterTaskId"))) {
                if (!Store.same(pc.get("uomId"), c.body.get("itemUnitOfMeasureId"))) continue;
                if (c.str("batchNo") != null && !Objects.equals(c.str("batchNo"), pc.get("batchNo"))) continue;
                out.add(consumptionView(s, pc));
            }
            return out;
        });

        // New consumed quantities come in the consumption unit; stored in the component's unit. What is given
        // back goes back into the package, what is taken more comes out of it.
        b.on("/api/ProductionConsumption/editConsumptions", c -> {
            Map<String, Object> comp = component(s, c.body.get("machineCenterTaskComponentId"));
            double coefficient = coefficient(s, comp);
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) c.body.get("consumptionData");
            if (data == null || data.isEmpty()) throw new Refusal("No consumption to change");
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Map<String, Object> pc = s.byId("productionConsumptions", e.getKey());
                if (pc == null || !Store.same(pc.get("machineCenterTaskId"), c.body.get("machineCenterTaskId"))) {
                    throw new Refusal("Consumption " + e.getKey() + " not found");
                }
                double value = Store.toDouble(e.getValue()) / coefficient;
                if (value < 0) throw new Refusal("The consumed quantity cannot be negative");
                double delta = value - Store.toDouble(pc.get("consumedQuantity"));
                Map<String, Object> pack = s.byId("packages", pc.get("packageId"));
                if (pack != null) {
                    double left = Store.toDouble(pack.get("quantity")) - delta;
                    if (left < -1e-9) throw new Refusal("Package " + pack.get("id") + " holds only " + pack.get("quantity"));
                    pack.put("quantity", left);
                }
                pc.put("consumedQuantity", value);
            }
            return null;
        });

        b.on("/api/MachineCenterTask/getPlannedAndProducedQuantities", c -> {
            Object taskId = c.body.get("machineCenterTaskId");
            if (s.byId("machineCenterTasks", taskId) == null) throw new Refusal("Machine center task not found");
            double planned = 0, produced = 0, rejects = 0;
            for (Map<String, Object> r : s.where("productionLotRoutes", "machineCenterTaskId", taskId)) planned += Store.toDouble(r.get("quantity"));
            for (Map<String, Object> t : s.where("productionTasks", "machineCenterTaskId", taskId)) produced += Store.toDouble(t.get("producedQty"));
            for (Map<String, Object> o : s.where("productionTaskOperations", "machineCenterTaskId", taskId)) {
                if ("REJECT".equals(o.get("operationProductType")) && !Boolean.TRUE.equals(o.get("canceled"))) rejects += Store.toDouble(o.get("rejectedQty"));
            }
            return Store.map("plannedQuantity", planned, "quantityInRejects", rejects, "producedQuantity", produced);
        });

        // ----------------------------------------------------------- route components (job 14)

        b.on("/api/ProductionLotRoute/getBaseComponents", c ->
                s.views(s.where("productionLotComponents", "productionLotRouteId", c.body.get("lotRouteId"))));

        b.on("/api/MachineCenterTask/createComponentReplacements", c -> {
            Map<String, Object> task = s.byId("machineCenterTasks", c.body.get("machineCenterTaskId"));
            if (task == null) throw new Refusal("Machine center task not found");
            if (!"EXECUTING".equals(task.get("status"))) {
                throw new Refusal("Task " + task.get("code") + " is not executing");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) c.body.get("componentReplacementData");
            if (data == null || data.isEmpty()) throw new Refusal("No component quantities");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Map<String, Object> comp = s.byId("productionLotComponents", e.getKey());
                if (comp == null) throw new Refusal("Component " + e.getKey() + " not found");
                if (Store.toDouble(e.getValue()) <= 0) throw new Refusal("The quantity must be greater than 0");
                rows.add(Store.map(
                        "machineCenterTaskId", task.get("id"),
                        "productionLotComponentId", comp.get("id"),
                        "itemId", comp.get("itemId"),
                        "quantity", Store.toDouble(e.getValue()),
                        "employeeId", c.session == null ? null : c.session.get("employeeId"),
                        "createdAt", Store.now()));
            }
            for (Map<String, Object> r : rows) s.insert("componentReplacements", r);
            return null;
        });
    }

    // ---------------------------------------------------------------------------------- jobs

    private static Map<String, Object> job(Store s, Object id) {
        Map<String, Object> job = s.byId("jobs", id);
        if (job == null) throw new Refusal("Job " + id + " not found");
        return job;
    }

    private static long secondsSinceStatusChange(Map<String, Object> job) {
        Object last = job.get("statusChangedAt");
        return last == null ? 0 : Math.max(0, (System.currentTimeMillis() - (long) Store.toDouble(last)) / 1000);
    }

    private static Object code(Store s, String table, Object id) {
        Map<String, Object> row = id == null ? null : s.byId(table, id);
        return row == null ? null : row.get("code");
    }

    // ----------------------------------------------------------------------- list rows

    private static List<Object> codes(Store s, Map<String, Object> employee, String table, String key, String centers) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : s.where(table, "employeeId", employee.get("id"))) {
            Map<String, Object> center = s.byId(centers, f.get(key));
            if (center != null) out.add(center.get("code"));
        }
        return out;
    }

    /** Whether the code is in the employee's favourite list (favouriteMachineCenterCodes / favouriteWorkCenterCodes). */
    static boolean favourite(Store s, Object employeeId, String list, Object code) {
        Map<String, Object> employee = s.byId("employees", employeeId);
        Object codes = employee == null ? null : employee.get(list);
        return codes instanceof List && ((List<?>) codes).contains(code);
    }

    static List<Map<String, Object>> machineCenterRows(Store s, Object employeeId, boolean onlyFavourites) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> mc : s.table("machineCenters")) {
            if (Boolean.FALSE.equals(mc.get("active"))) continue;
            boolean fav = favourite(s, employeeId, "favouriteMachineCenterCodes", mc.get("code"));
            if (onlyFavourites && !fav) continue;
            out.add(machineCenterRow(s, mc, fav));
        }
        return out;
    }

    static Map<String, Object> machineCenterRow(Store s, Map<String, Object> mc, boolean fav) {
        Map<String, Object> current = null;
        int open = 0;
        for (Map<String, Object> t : s.where("machineCenterTasks", "machineCenterId", mc.get("id"))) {
            Object status = t.get("status");
            if ("EXECUTING".equals(status) || "SETUP".equals(status)) {
                if (current == null || "EXECUTING".equals(status)) current = t;
            }
            if (!"FINISHED".equals(status) && !"CANCELLED".equals(status)) open++;
        }
        String mode;
        if (mc.get("currentMode") instanceof String) mode = (String) mc.get("currentMode");
        else if (current == null) mode = "IDLE";
        else if ("SETUP".equals(current.get("status"))) mode = "SETUP";
        else mode = Boolean.TRUE.equals(current.get("stopped")) || Boolean.TRUE.equals(mc.get("stopped")) ? "STOPPED" : "RUNNING";
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("code", mc.get("code"));
        row.put("mcDescription", mc.get("description"));
        row.put("currentMode", mode);
        row.put("showTasks", mc.get("showTasks") instanceof String ? mc.get("showTasks") : "SHOW");
        row.put("employeeMC", fav);
        row.put("openTaskQtt", String.valueOf(open));
        if (current != null) {
            Map<String, Object> view = s.view(current);
            Map<?, ?> op = (Map<?, ?>) view.get("standardOperation");
            row.put("documentNo", current.get("code"));
            row.put("operation", op == null ? "" : op.get("description"));
            row.put("description", current.get("description"));
            row.put("startDate", text(current.get("actualStartDate")));
            row.put("finishDate", text(current.get("plannedFinishDate")));
            row.put("task", view);
        } else {
            row.put("documentNo", "");
            row.put("finishDate", "");
        }
        return row;
    }

    static List<Map<String, Object>> workCenterRows(Store s, Object employeeId, boolean onlyFavourites) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> wc : s.table("workCenters")) {
            if (Boolean.FALSE.equals(wc.get("active"))) continue;
            boolean fav = favourite(s, employeeId, "favouriteWorkCenterCodes", wc.get("code"));
            if (onlyFavourites && !fav) continue;
            out.add(workCenterRow(s, wc, fav));
        }
        return out;
    }

    /** The executing cycle of the work center, and the next one (lowest cycleNo not executing nor finished). */
    static Map<String, Object> workCenterRow(Store s, Map<String, Object> wc, boolean fav) {
        Map<String, Object> current = null, next = null;
        for (Map<String, Object> cy : s.where("productionCycles", "workCenterId", wc.get("id"))) {
            Object status = cy.get("status");
            if ("EXECUTING".equals(status)) current = cy;
            else if (!"FINISHED".equals(status)
                    && (next == null || Store.toDouble(cy.get("cycleNo")) < Store.toDouble(next.get("cycleNo")))) next = cy;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("code", wc.get("code"));
        row.put("productionCycle", current == null ? "" : Store.numberText((Number) current.get("cycleNo")));
        row.put("progress", current == null ? "" : Store.numberText(Store.toDouble(current.get("progress"))));
        row.put("nextCycle", next == null ? "" : Store.numberText((Number) next.get("cycleNo")));
        row.put("nextCycleStatus", next == null ? "" : next.get("status"));
        row.put("nextCycleId", next == null ? null : next.get("id"));
        row.put("employeeWC", fav);
        return row;
    }

    private static String text(Object iso) {
        if (!(iso instanceof String)) return "";
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse((String) iso);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
        } catch (ParseException e) {
            return (String) iso;
        }
    }

    // ------------------------------------------------------------------------- watcher

    private static final Map<Backend, Map<String, Object[]>> WATCHERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Starts (once per backend and context) a daemon thread that, while someone is subscribed, broadcasts
     * the rows that changed; it ends after 30 s without a subscriber. The rows are computed for the
     * employee who loaded the list last.
     */
    private static void watch(Backend b, String context, Object employeeId) {
        Map<String, Object[]> perBackend = WATCHERS.computeIfAbsent(b, k -> new HashMap<>());
        synchronized (perBackend) {
            Object[] state = perBackend.get(context);
            if (state != null) {
                state[0] = employeeId;
                return;
            }
            Object[] fresh = {employeeId};
            perBackend.put(context, fresh);
            Function<Object, List<Map<String, Object>>> rows = MC_CONTEXT.equals(context)
                    ? e -> machineCenterRows(b.store, e, false)
                    : e -> workCenterRows(b.store, e, false);
            Map<Object, String> initial = snapshot(rows.apply(employeeId));
            Thread t = new Thread(() -> {
                Map<Object, String> last = initial;
                long idleSince = System.currentTimeMillis();
                try {
                    while (System.currentTimeMillis() - idleSince < 30000) {
                        Thread.sleep(100);
                        if (b.subscribed(context)) idleSince = System.currentTimeMillis();
                        List<Map<String, Object>> now;
                        synchronized (b.store) {
                            now = rows.apply(fresh[0]);
                        }
                        Map<Object, String> current = snapshot(now);
                        for (Map<String, Object> row : now) {
                            String json = current.get(row.get("code"));
                            if (!json.equals(last.get(row.get("code")))) b.broadcast(context, "/refresh " + json);
                        }
                        last = current;
                    }
                } catch (InterruptedException ignored) {
                    // ends the watcher
                } finally {
                    synchronized (perBackend) {
                        perBackend.remove(context);
                    }
                }
            }, "stand-in " + context);
            t.setDaemon(true);
            t.start();
        }
    }

    private static Map<Object, String> snapshot(List<Map<String, Object>> rows) {
        Map<Object, String> out = new HashMap<>();
        for (Map<String, Object> row : rows) out.put(row.get("code"), Backend.json(row));
        return out;
    }

    // ----------------------------------------------------------------------- components

    private static Map<String, Object> component(Store s, Object id) {
        Map<String, Object> comp = s.byId("machineCenterTaskComponents", id);
        if (comp == null) throw new Refusal("Component " + id + " not found");
        return comp;
    }

    private static Object itemId(Store s, Map<String, Object> comp) {
        Map<String, Object> uom = s.byId("itemUnitOfMeasures", comp.get("uomId"));
        return uom == null ? null : uom.get("itemId");
    }

    private static Object workCenterId(Store s, Map<String, Object> comp) {
        Map<String, Object> task = s.byId("machineCenterTasks", comp.get("machineCenterTaskId"));
        return task == null ? null : task.get("workCenterId");
    }

    /** Whether the unit holds a package of the item with some quantity (outside the pick, if asked). */
    private static boolean holds(Store s, Map<String, Object> lu, Object itemId, boolean outsidePick) {
        for (Map<String, Object> p : s.where("packages", "logisticUnitId", lu.get("id"))) {
            if (Store.same(p.get("itemId"), itemId) && Store.toDouble(p.get("quantity")) > 0
                    && !(outsidePick && Boolean.TRUE.equals(p.get("inPick")))) return true;
        }
        return false;
    }

    private static double coefficient(Store s, Map<String, Object> comp) {
        return comp.get("conversionCoefficient") == null ? 1.0 : Store.toDouble(comp.get("conversionCoefficient"));
    }

    static Map<String, Object> conversionData(Store s, Object taskId) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> comp : s.where("machineCenterTaskComponents", "machineCenterTaskId", taskId)) {
            if (comp.get("conversionCoefficient") == null) continue;
            out.put(Store.numberText((Number) comp.get("id")), Store.map(
                    "conversionCoefficient", Store.toDouble(comp.get("conversionCoefficient")),
                    "consumptionUOMCode", comp.get("consumptionUOMCode")));
        }
        return out;
    }

    /** The component with uom (and its item) resolved and its actual consumption summed from the consumptions. */
    private static Map<String, Object> componentView(Store s, Map<String, Object> comp) {
        Map<String, Object> view = s.view(comp);
        view.remove("machineCenterTask");
        view.remove("conversionCoefficient");
        view.remove("consumptionUOMCode");
        double actual = 0;
        for (Map<String, Object> pc : s.where("productionConsumptions", "machineCenterTaskComponentId", comp.get("id"))) {
            actual += Store.toDouble(pc.get("consumedQuantity"));
        }
        double planned = Store.toDouble(comp.get("plannedConsumption"));
        view.put("actualConsumption", actual);
        view.put("remainingConsumptionQty", Math.max(0, planned - actual));
        return view;
    }

    /** {id, consumedQuantity, pack: the package with its logistic unit}. */
    private static Map<String, Object> consumptionView(Store s, Map<String, Object> pc) {
        return Store.map(
                "id", pc.get("id"),
                "consumedQuantity", Store.toDouble(pc.get("consumedQuantity")),
                "pack", packageView(s, s.byId("packages", pc.get("packageId"))));
    }

    /** SSCCs go out as text: 18 digits do not survive the app's Gson doubles (Jackson reads the text into Long). */
    static String ssccText(Object sscc) {
        return sscc instanceof Number ? Store.numberText((Number) sscc) : String.valueOf(sscc);
    }

    private static Map<String, Object> luView(Store s, Map<String, Object> lu) {
        Map<String, Object> view = s.view(lu);
        view.put("sscc", ssccText(lu.get("sscc")));
        return view;
    }

    /** The package with item, uom and logistic unit resolved. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> packageView(Store s, Map<String, Object> p) {
        if (p == null) return null;
        Map<String, Object> view = s.view(p);
        if (view.get("logisticUnit") instanceof Map) {
            ((Map<String, Object>) view.get("logisticUnit")).put("sscc", ssccText(s.byId("logisticUnits", p.get("logisticUnitId")).get("sscc")));
        }
        return view;
    }
}
