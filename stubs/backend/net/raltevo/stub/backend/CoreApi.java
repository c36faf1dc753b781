// Stand-in for part of the app's production backend server (which can't be had here): the endpoints of one area of the app.
//
// EmployeeAction paths (chosen for the app's missing EmployeeAction, in the style of its siblings; bodies are
// RestUtils.makeBackendRequestData, so employeeId is always the logged-in employee):
//   POST /api/Employee/addEmployeeMachineCenter       {machineCenterCode}  → favourite machine center added
//   POST /api/Employee/deleteEmployeeMachineCenter    {machineCenterCode}  → removed
//   POST /api/Employee/addEmployeeWorkCenter          {workCenterCode}     → favourite work center added
//   POST /api/Employee/deleteEmployeeWorkCenter       {workCenterCode}     → removed
//   POST /api/MachineCenterTaskStatusEntry/disconnectEmployeeFromTask {machineCenterTaskId, disconnectEmployeeId}
//                                                     → that employee's open machineCenterTaskEmployees entry closed
// Favourites are the employee row's favouriteMachineCenterCodes / favouriteWorkCenterCodes lists (what the
// machine-center and work-center lists of JobsApi read).
package net.raltevo.stub.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.raltevo.stub.backend.Backend.Refusal;

/** Endpoints of issue 5 (core helper): statistics, employees, lot information, executing tasks for the end of the work day, center validation. */
final class CoreApi {

    static void register(Backend b) {
        Store s = b.store;

        // ------------------------------------------------------------------------- employees

        b.on("/api/mfg/mfg-android/get-employees-data-list", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            Object machineCenterId = c.body.get("machineCenterId");
            if (machineCenterId == null) return out;
            for (Map<String, Object> e : s.where("employees", "machineCenterId", machineCenterId)) {
                if (!Boolean.FALSE.equals(e.get("active"))) out.add(s.view(e, 0));
            }
            return out;
        });

        b.on("/api/Employee/addEmployeeMachineCenter", c ->
                favourite(StartApi.employee(s, c), "favouriteMachineCenterCodes",
                        (String) StartApi.machineCenter(s, c.str("machineCenterCode")).get("code"), true));

        b.on("/api/Employee/deleteEmployeeMachineCenter", c ->
                favourite(StartApi.employee(s, c), "favouriteMachineCenterCodes", c.str("machineCenterCode"), false));

        b.on("/api/Employee/addEmployeeWorkCenter", c ->
                favourite(StartApi.employee(s, c), "favouriteWorkCenterCodes",
                        (String) StartApi.workCenter(s, c.str("workCenterCode")).get("code"), true));

        b.on("/api/Employee/deleteEmployeeWorkCenter", c ->
                favourite(StartApi.employee(s, c), "favouriteWorkCenterCodes", c.str("workCenterCode"), false));

        b.on("/api/MachineCenterTaskStatusEntry/disconnectEmployeeFromTask", c -> {
            Object taskId = c.body.get("machineCenterTaskId");
            Object employeeId = c.body.get("disconnectEmployeeId");
            for (Map<String, Object> entry : s.where("machineCenterTaskEmployees", "machineCenterTaskId", taskId)) {
                if (Store.same(entry.get("employeeId"), employeeId) && Boolean.TRUE.equals(entry.get("open"))) {
                    entry.put("open", false);
                    entry.put("endedAt", Store.now());
                    return null;
                }
            }
            throw new Refusal("The employee is not working on this task");
        });

        // ------------------------------------------------------------------------ main menu

        b.on("/api/MachineCenterTask/getExecutingTasksListForEmployee", c -> {
            Map<String, Object> employee = StartApi.employee(s, c);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> entry : s.where("machineCenterTaskEmployees", "employeeId", employee.get("id"))) {
                Map<String, Object> task = s.byId("machineCenterTasks", entry.get("machineCenterTaskId"));
                if (Boolean.TRUE.equals(entry.get("open")) && task != null
                        && ("EXECUTING".equals(task.get("status")) || "SETUP".equals(task.get("status")))) {
                    out.add(s.view(task));
                }
            }
            return out;
        });

        b.on("/api/MachineCenter/validateWorkAndMachineCenters", c -> {
            Map<String, Object> wc = StartApi.workCenter(s, c.str("workCenterCode"));
            Map<String, Object> mc = StartApi.machineCenter(s, c.str("machineCenterCode"));
            if (Boolean.FALSE.equals(wc.get("active")) || Boolean.FALSE.equals(mc.get("active"))) {
                throw new Refusal("Machine center \"" + mc.get("code") + "\" or work center \"" + wc.get("code") + "\" is not active");
            }
            if (!Store.same(mc.get("workCenterId"), wc.get("id"))) {
                throw new Refusal("Machine center \"" + mc.get("code") + "\" does not belong to work center \"" + wc.get("code") + "\"");
            }
            return null;
        });

        // ------------------------------------------------------------------------ statistics

        b.on("/api/ProductionRate/getEmployeeStatisticsHTML", c -> {
            Map<String, Object> employee = s.byId("employees", c.body.get("employeeId"));
            if (employee == null) throw new Refusal("Employee not found");
            Map<String, Object> wc = StartApi.workCenter(s, c.str("workCenterCode"));
            String period = c.str("period");
            Calendar from = Calendar.getInstance();
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
            if ("MONTH".equals(period)) {
                from.set(Calendar.DAY_OF_MONTH, 1);
            } else if ("CUSTOM".equals(period)) {
                from.add(Calendar.DAY_OF_MONTH, -7);
            } else if (!"DAY".equals(period)) {
                throw new Refusal("Unknown period \"" + period + "\"");
            }
            int operations = 0;
            double quantity = 0;
            double rejected = 0;
            for (Map<String, Object> op : s.where("productionTaskOperations", "employeeId", employee.get("id"))) {
                Date posted = parseIso(op.get("postingDate"));
                if (Boolean.TRUE.equals(op.get("canceled")) || posted == null || posted.before(from.getTime())) continue;
                operations++;
                quantity += Store.toDouble(op.get("actualQuantity"));
                rejected += Store.toDouble(op.get("actualRejectedQuantity"));
            }
            String since = new SimpleDateFormat("yyyy-MM-dd").format(from.getTime());
            return "<html><body><h3>" + employee.get("firstName") + " " + employee.get("lastName") + " (" + employee.get("code") + ")</h3>"
                    + "<p>Work center " + wc.get("code") + ", period " + period + " since " + since + "</p>"
                    + "<table><tr><td>Operations</td><td>" + operations + "</td></tr>"
                    + "<tr><td>Quantity</td><td>" + Store.numberText(quantity) + "</td></tr>"
                    + "<tr><td>Rejected</td><td>" + Store.numberText(rejected) + "</td></tr></table></body></html>";
        });

        // ------------------------------------------------------------------ lot information

        b.on("/api/ProductionLot/getByLotNo", c -> {
            Map<String, Object> lot = s.find("productionLots", "lotNo", c.str("lotNo"));
            if (lot == null) throw new Refusal("Production lot \"" + c.str("lotNo") + "\" not found");
            return s.view(lot);
        });

        b.on("/api/ProductionLotRoute/getByProductionLotNoAndMachineCenterCode", c -> {
            Map<String, Object> lot = s.find("productionLots", "lotNo", c.str("lotNo"));
            Map<String, Object> mc = s.find("machineCenters", "code", c.str("machineCenterCode"));
            if (lot == null || mc == null) return null;
            List<Map<String, Object>> routes = new ArrayList<>();
            for (Map<String, Object> route : s.where("productionLotRoutes", "productionLotId", lot.get("id"))) {
                if (Store.same(route.get("machineCenterId"), mc.get("id")) && Boolean.TRUE.equals(route.get("isExecutable"))) {
                    routes.add(route);
                }
            }
            routes.sort(Comparator.comparingDouble(r -> Store.toDouble(r.get("operationNo"))));
            return routes.isEmpty() ? null : s.view(routes.get(0));
        });
    }

    /** Adds or removes a code in the employee row's list field. */
    @SuppressWarnings("unchecked")
    private static Object favourite(Map<String, Object> employee, String field, String code, boolean add) {
        List<Object> codes = employee.get(field) instanceof List ? (List<Object>) employee.get(field) : new ArrayList<>();
        codes.remove(code);
        if (add) codes.add(code);
        employee.put(field, codes);
        return null;
    }

    private static Date parseIso(Object value) {
        try {
            return value == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(value.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
