// Stand-in for part of the app's production backend server (which can't be had here): the calls of the app's start, login and work day.
//
// Work-day paths (EmployeeWorkDayStatusAction posts RestUtils.makeBackendRequestData(new HashMap<>()) to them;
// the employee is the session's, else the body's employeeId):
//   POST /api/mfg/mfg-android/start-work-day   → employee.workDayStarted = true;  result null
//   POST /api/mfg/mfg-android/end-work-day     → employee.workDayStarted = false; result null; refused while the
//                                                employee has an open machineCenterTaskEmployees entry on a task
//                                                in SETUP or EXECUTING
// /api/mfg/mfg-android/is-working answers {"isWorking": employee.workDayStarted}.
package net.raltevo.stub.backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.raltevo.stub.backend.Backend.Call;
import net.raltevo.stub.backend.Backend.Refusal;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** Login, logout, the work day, the update check and the data the app loads right after login. */
final class StartApi {

    static void register(Backend b) {
        Store s = b.store;

        b.on("/api/mfg/mfg-android/login", c -> {
            String username = c.str("username") == null ? "" : c.str("username").trim();
            Map<String, Object> user = s.find("users", "username", username);
            Map<String, Object> employee = user == null ? null : s.byId("employees", user.get("employeeId"));
            if (user == null || employee == null || Boolean.FALSE.equals(user.get("active"))) {
                throw new Refusal("User \"" + username + "\" not found");
            }
            Map<String, Object> machineCenter = s.find("machineCenters", "code", c.str("machineCenterCode"));
            Map<String, Object> r = Store.map(
                    "username", user.get("username"),
                    "sessionToken", b.openSession(user),
                    "userId", user.get("id"),
                    "fullName", user.get("fullName"),
                    "allowMachineCenterExecute", user.get("allowMachineCenterExecute"),
                    "allowMachineCenterSetup", user.get("allowMachineCenterSetup"),
                    "employeeId", employee.get("id"),
                    "employeeCode", employee.get("code"),
                    "employeeFirstName", employee.get("firstName"),
                    "employeeLastName", employee.get("lastName"),
                    "machineCenterId", machineCenter != null ? machineCenter.get("id") : employee.get("machineCenterId"),
                    "language", user.get("languageCode"));
            user.put("lastDeviceId", c.str("deviceId"));
            return r;
        });

        b.on("/api/mfg/mfg-android/logout", c -> {
            b.closeSession(c.str("sessionToken") != null ? c.str("sessionToken") : c.header("sessionToken"));
            return null;
        });

        b.on("/api/mfg/mfg-android/is-working", c ->
                Store.map("isWorking", Boolean.TRUE.equals(employee(s, c).get("workDayStarted"))));

        b.on("/api/Employee/getPlannedWorkTime", c -> {
            Map<String, Object> user = s.find("users", "username", c.str("username"));
            Map<String, Object> employee = user != null ? s.byId("employees", user.get("employeeId")) : employee(s, c);
            if (employee == null) throw new Refusal("Employee not found");
            return Store.toDouble(employee.get("plannedWorkMinutes"));
        });

        b.on("/api/mfg/mfg-android/start-work-day", c -> {
            Map<String, Object> employee = employee(s, c);
            if (!Boolean.TRUE.equals(employee.get("workDayStarted"))) {
                employee.put("workDayStarted", true);
                employee.put("workDayStartedAt", Store.now());
            }
            return null;
        });

        b.on("/api/mfg/mfg-android/end-work-day", c -> {
            Map<String, Object> employee = employee(s, c);
            List<String> open = new ArrayList<>();
            for (Map<String, Object> entry : s.where("machineCenterTaskEmployees", "employeeId", employee.get("id"))) {
                Map<String, Object> task = s.byId("machineCenterTasks", entry.get("machineCenterTaskId"));
                if (Boolean.TRUE.equals(entry.get("open")) && task != null
                        && ("EXECUTING".equals(task.get("status")) || "SETUP".equals(task.get("status")))) {
                    open.add((String) task.get("code"));
                }
            }
            if (!open.isEmpty()) {
                throw new Refusal("The work day cannot end while tasks are in progress: " + String.join(", ", open));
            }
            employee.put("workDayStarted", false);
            employee.put("workDayEndedAt", Store.now());
            return null;
        });

        b.on("/api/mfg/mfg-android/check-for-update", c ->
                Store.map("version", s.first("appUpdates").get("version")));

        b.on("/api/mfg/mfg-android/get-apk-file-stream", c -> {
            byte[] apk = Base64.getDecoder().decode((String) s.first("appUpdates").get("apkBase64"));
            return new MockResponse()
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(new Buffer().write(apk));
        });

        b.on("/api/mfg/mfg-android/upload-device-log-file", c -> {
            s.insert("deviceLogs", Store.map(
                    "deviceId", c.header("deviceId"),
                    "logDate", c.header("logDate"),
                    "employeeId", c.session == null ? null : c.session.get("employeeId"),
                    "size", (double) c.raw.length,
                    "text", new String(c.raw, java.nio.charset.StandardCharsets.UTF_8),
                    "receivedAt", Store.now()));
            return null;
        });

        b.on("/api/SystemLog/createSystemLog", c -> {
            s.insert("systemLogs", Store.map(
                    "logType", c.str("logType"),
                    "key", c.str("key"),
                    "message", c.str("message"),
                    "stackTrace", c.str("stackTrace"),
                    "data", c.body.get("data"),
                    "userId", c.body.get("userId"),
                    "employeeId", c.body.get("employeeId"),
                    "createdAt", Store.now()));
            return null;
        });

        b.on("/api/ProductionTaskOperation/getProductionTaskSetup", c -> s.view(s.first("productionTaskSetups")));

        b.on("/api/PostponeReason/getActivePostponeReasonsByMachineCenter", c -> {
            Map<String, Object> mc = machineCenter(s, c.str("machineCenterCode"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : s.table("postponeReasons")) {
                if (Boolean.TRUE.equals(r.get("active")) && appliesTo(r.get("machineCenterIds"), mc.get("id"))) {
                    out.add(s.view(r));
                }
            }
            return out;
        });

        b.on("/api/MachineCenter/getQrCodeModificationData", c -> {
            Object regex = machineCenter(s, c.str("machineCenterCode")).get("qrCodeRegex");
            return Store.map("regex", regex == null ? "" : regex);
        });

        b.on("/api/StopReason/getAllActiveStopReasonGroups", c -> {
            String code = c.str("workCenterCode");
            Object wcId = code == null || code.isEmpty() ? null : workCenter(s, code).get("id");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> g : s.table("stopReasonGroups")) {
                if (Boolean.TRUE.equals(g.get("active")) && (wcId == null || appliesTo(g.get("workCenterIds"), wcId))) {
                    out.add(s.view(g));
                }
            }
            return out;
        });

        b.on("/api/Andon/getAllActiveAndonGroups", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> g : s.where("andonGroups", "active", true)) out.add(s.view(g));
            return out;
        });

        b.on("/api/WorkCenter/getByCode", c -> s.view(workCenter(s, c.str("code"))));

        b.on("/api/QualityCheckReport/getQualitySetup", c -> s.view(s.first("qualitySetups")));
    }

    /** The caller's employee row: the session's, else the body's employeeId. */
    static Map<String, Object> employee(Store s, Call c) {
        Map<String, Object> e = c.employee();
        if (e == null) e = s.byId("employees", c.body.get("employeeId"));
        if (e == null) throw new Refusal("Employee not found");
        return e;
    }

    static Map<String, Object> machineCenter(Store s, String code) {
        Map<String, Object> mc = s.find("machineCenters", "code", code);
        if (mc == null) throw new Refusal("Machine center \"" + code + "\" not found");
        return mc;
    }

    static Map<String, Object> workCenter(Store s, String code) {
        Map<String, Object> wc = s.find("workCenters", "code", code);
        if (wc == null) throw new Refusal("Work center \"" + code + "\" not found");
        return wc;
    }

    /** A row limited by a list of ids applies to an id in that list; without the list, to every id. */
    static boolean appliesTo(Object ids, Object id) {
        if (!(ids instanceof List)) return true;
        for (Object x : (List<?>) ids) {
            if (Store.same(x, id)) return true;
        }
        return false;
    }
}
