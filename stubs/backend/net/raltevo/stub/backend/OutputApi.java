// Stand-in for part of the app's production backend server (which can't be had here): the endpoints of one area of the app.
//
// Tables read/written here (seed.json): productionTaskOperations (PRODUCT / BYPRODUCT / REJECT rows, written),
// productionTasks (producedQty / remainingQty grow and shrink with the posted operations), counters (SSCC),
// logisticUnits (a new SSCC gets a row), machineCenterTaskEmployees (employee entries opened / closed);
// read: machineCenterTasks, productionLotRoutes, productionLots, productionOrders, items, itemTrackingGroups,
// itemUnitOfMeasures, workCenters, machineCenters, operationRejects, machineCenterTaskByproducts.
//
// A lot route's output flags: finalTask = isFinalLotRoute; trackBatchNo / manualSerialNoTracking = the item's
// tracking group (trackBatchNo / trackSerialNo); requireWeight, batchNoGenerationType, quantityPerPacket,
// quantityPerPallet = the route row's; outputType = the route's work center outputSSCCType (final routes only).
//
// WebSocket: every change of a task's operations broadcasts "/update {...}" on
// updateMachineCenterPostedOperationList-<taskId> (operation registration and the posted-operations list).
package net.raltevo.stub.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.raltevo.stub.backend.Backend.Call;
import net.raltevo.stub.backend.Backend.Refusal;

/** Endpoints of issue 7 (output helper): lot operations, rejects, SSCC, posted operations, byproducts, operation registration. */
final class OutputApi {

    static final String POSTED_CONTEXT = "updateMachineCenterPostedOperationList-";
    static final List<String> OPEN_STATUSES = Arrays.asList("SCHEDULED", "POSTPONED", "SETUP", "EXECUTING");

    static void register(Backend b) {
        Store s = b.store;

        // -------------------------------------------------------------- operation registration

        b.on("/api/ProductionLotRoute/getDataForOperationRegistration", c -> {
            Object taskId = c.body.get("machineCenterTaskId");
            Map<String, Object> task = task(s, taskId);
            List<Map<String, Object>> routes = new ArrayList<>();
            List<Map<String, Object>> byproducts = new ArrayList<>();
            for (Map<String, Object> route : s.where("productionLotRoutes", "machineCenterTaskId", taskId)) {
                if (c.body.get("productionLotRouteId") != null && !Store.same(route.get("id"), c.body.get("productionLotRouteId"))) continue;
                routes.add(lotRouteData(s, route));
                List<Map<String, Object>> lines = new ArrayList<>();
                for (Map<String, Object> bp : s.where("machineCenterTaskByproducts", "productionLotRouteId", route.get("id"))) {
                    double posted = 0;
                    for (Map<String, Object> op : operations(s, "productionLotRouteId", route.get("id"), "BYPRODUCT")) {
                        if (Store.same(op.get("itemId"), bp.get("itemId"))) posted += Store.toDouble(op.get("actualQuantity"));
                    }
                    lines.add(Store.map("machineCenterTaskByproduct", itemText(s.byId("items", bp.get("itemId"))), "quantity", posted));
                }
                if (!lines.isEmpty()) byproducts.add(Store.map("productionLotRouteId", route.get("id"), "byproductData", lines));
            }
            List<Map<String, Object>> reasons = new ArrayList<>();
            for (Map<String, Object> r : s.table("operationRejects")) {
                if (!Boolean.FALSE.equals(r.get("active"))) reasons.add(s.view(r, 1));
            }
            List<Map<String, Object>> rejects = new ArrayList<>();
            for (Map<String, Object> op : operations(s, "machineCenterTaskId", task.get("id"), "REJECT")) rejects.add(rejectView(s, op));
            return Store.map(
                    "conversionData", JobsApi.conversionData(s, task.get("id")),
                    "rejectReasonList", reasons,
                    "rejectOperations", rejects,
                    "byproductsData", byproducts,
                    "lotRoutesData", routes);
        });

        b.on("/api/ProductionTaskOperation/getLastUsedSSCCAsString", c -> {
            String last = "0";
            for (Map<String, Object> op : s.where("productionTaskOperations", "machineCenterTaskId", c.body.get("machineCenterTaskId"))) {
                if (op.get("sscc") != null && !Boolean.TRUE.equals(op.get("canceled"))) last = JobsApi.ssccText(op.get("sscc"));
            }
            return last;
        });

        b.on("/api/Counter/getCounterNextValue", c -> {
            Map<String, Object> counter = s.find("counters", "code", c.str("counter"));
            if (counter == null) throw new Refusal("Counter \"" + c.str("counter") + "\" not found");
            // the SSCC counter is an 18-digit string that steps by 7 (see the seed's note); others step by 1
            boolean sscc = "SSCC".equals(counter.get("code"));
            long next = Store.toLong(counter.get("lastValue")) + (sscc ? 7 : 1);
            counter.put("lastValue", sscc ? String.valueOf(next) : (Object) (double) next);
            return (counter.get("prefix") == null ? "" : counter.get("prefix")) + String.valueOf(next);
        });

        b.on("/api/v2/machine-center-task/post-machine-center-task-operations", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Object employeeId = c.body.get("employeeId") != null ? c.body.get("employeeId") : StartApi.employee(s, c).get("id");
            for (Object op : c.list("operationsDataList")) post(s, task, employeeId, asMap(op), "PRODUCT");
            changed(b, task.get("id"));
            return null;
        });

        b.on("/api/v2/machine-center-task/set-production-task-status-finished", c -> {
            Map<String, Object> pt = s.byId("productionTasks", c.body.get("productionTaskId"));
            if (pt == null) throw new Refusal("Production task not found");
            Map<String, Object> task = task(s, pt.get("machineCenterTaskId"));
            Object employeeId = c.session == null ? null : c.session.get("employeeId");
            List<Object> ops = c.list("operationsData");
            if (ops != null) for (Object op : ops) post(s, task, employeeId, asMap(op), "PRODUCT");
            pt.put("status", "FINISHED");
            changed(b, task.get("id"));
            return null;
        });

        // --------------------------------------------------------------------------- rejects

        b.on("/api/ProductionTaskOperation/postRejectOperations", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Object employeeId = c.session == null ? c.body.get("employeeId") : c.session.get("employeeId");
            List<Map<String, Object>> created = new ArrayList<>();
            for (Object o : c.list("operationsData")) {
                Map<String, Object> line = asMap(o);
                Map<String, Object> route = s.byId("productionLotRoutes", line.get("productionLotRouteId"));
                Map<String, Object> reason = s.byId("operationRejects", line.get("rejectReasonId"));
                if (route == null || reason == null) throw new Refusal("Lot route or reject reason not found");
                double qty = Store.toDouble(line.get("rejectQuantity"));
                if (qty <= 0) throw new Refusal("Reject quantity must be positive");
                Map<String, Object> op = s.insert("productionTaskOperations", Store.map(
                        "productionTaskId", route.get("productionTaskId"),
                        "productionLotRouteId", route.get("id"),
                        "machineCenterTaskId", task.get("id"),
                        "employeeId", employeeId,
                        "operationProductType", "REJECT",
                        "itemId", route.get("itemId"),
                        "variantId", route.get("variantId"),
                        "postingDate", Store.now(),
                        "quantity", 0.0, "actualQuantity", 0.0,
                        "rejectedQty", qty, "actualRejectedQuantity", qty,
                        "rejectReasonId", reason.get("id"),
                        "canceled", false, "comment", ""));
                created.add(rejectView(s, op));
            }
            if (!created.isEmpty()) changed(b, task.get("id"));
            return created;
        });

        b.on("/api/ProductionTaskOperation/changeOperationRejectQuantity", c -> {
            Map<String, Object> op = operation(s, c.body.get("mainProductionTaskOperationId"));
            if (!"REJECT".equals(op.get("operationProductType"))) throw new Refusal("Operation " + c.str("mainProductionTaskOperationId") + " is not a reject");
            double qty = Store.toDouble(c.body.get("newRejectQuantity"));
            if (qty < 0) throw new Refusal("Reject quantity cannot be negative");
            op.put("rejectedQty", qty);
            op.put("actualRejectedQuantity", qty);
            if (qty == 0) op.put("canceled", true);
            changed(b, op.get("machineCenterTaskId"));
            return null;
        });

        // ----------------------------------------------------------------- posted operations

        b.on("/api/ProductionTaskOperation/getPostedOperationDataForMachineCenterTask", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> route : s.where("productionLotRoutes", "machineCenterTaskId", task.get("id"))) {
                Map<String, Object> pt = s.byId("productionTasks", route.get("productionTaskId"));
                List<Map<String, Object>> ops = new ArrayList<>();
                for (Map<String, Object> op : operations(s, "productionLotRouteId", route.get("id"), null)) {
                    if ("REJECT".equals(op.get("operationProductType"))) continue;
                    Map<String, Object> variant = s.byId("itemUnitOfMeasures", op.get("variantId"));
                    ops.add(Store.map(
                            "id", op.get("id"),
                            "actual_quantity", Store.toDouble(op.get("actualQuantity")),
                            "actual_weight", op.get("weight"),
                            "operation_product_type", op.get("operationProductType") == null ? "PRODUCT" : op.get("operationProductType"),
                            "uom_code", variant == null ? null : variant.get("code"),
                            "posting_date", text(op.get("postingDate")),
                            "variant_code", variant == null ? null : variant.get("code"),
                            "sscc", op.get("sscc") == null ? null : JobsApi.ssccText(op.get("sscc")),
                            "batch_no", blankToNull(op.get("batchNo")),
                            "serial_number", blankToNull(op.get("serialNumber")),
                            "series_no", op.get("seriesNo") == null ? null : JobsApi.ssccText(op.get("seriesNo"))));
                }
                Map<String, Object> lot = s.byId("productionLots", route.get("productionLotId"));
                out.add(Store.map(
                        "lotNo", lot.get("lotNo"),
                        "itemDescription", itemText(s.byId("items", route.get("itemId"))),
                        "requireWeight", Boolean.TRUE.equals(route.get("requireWeight")),
                        "plannedQuantity", Store.toDouble(route.get("quantity")),
                        "producedQuantity", pt == null ? 0.0 : Store.toDouble(pt.get("producedQty")),
                        "operationsData", ops));
            }
            return out;
        });

        b.on("/api/ProductionTaskOperation/changeOperationQuantity", c -> {
            Map<String, Object> op = operation(s, c.body.get("mainProductionTaskOperationId"));
            double qty = Store.toDouble(c.body.get("newQuantity"));
            if (qty <= 0) throw new Refusal("Quantity must be positive");
            double delta = qty - Store.toDouble(op.get("actualQuantity"));
            if (isProduct(op)) {
                Map<String, Object> pt = s.byId("productionTasks", op.get("productionTaskId"));
                Map<String, Object> route = s.byId("productionLotRoutes", op.get("productionLotRouteId"));
                boolean overdraft = Store.toDouble(pt.get("producedQty")) + delta > Store.toDouble(route.get("quantity")) + 1e-9;
                if (overdraft && !Boolean.TRUE.equals(s.first("productionTaskSetups").get("allowProductionTaskOutputOverdraft"))) {
                    throw new Refusal("Overdraft is not allowed");
                }
                produced(s, pt, route, delta);
            }
            op.put("quantity", qty);
            op.put("actualQuantity", qty);
            if (c.body.get("newWeight") != null) op.put("weight", Store.toDouble(c.body.get("newWeight")));
            changed(b, op.get("machineCenterTaskId"));
            return null;
        });

        b.on("/api/ProductionTaskOperation/cancelOperation", c -> {
            Map<String, Object> op = operation(s, c.body.get("productionTaskOperationId"));
            op.put("canceled", true);
            if (isProduct(op)) {
                produced(s, s.byId("productionTasks", op.get("productionTaskId")), s.byId("productionLotRoutes", op.get("productionLotRouteId")),
                        -Store.toDouble(op.get("actualQuantity")));
            }
            changed(b, op.get("machineCenterTaskId"));
            return null;
        });

        b.on("/api/ProductionTaskOperation/printProductionTaskOperationsLabels", c -> {
            List<Object> ids = c.list("productionTaskOperationIdList");
            if (ids == null || ids.isEmpty()) throw new Refusal("No operations to print");
            for (Object id : ids) {
                Map<String, Object> op = operation(s, id);
                Map<String, Object> task = task(s, op.get("machineCenterTaskId"));
                Map<String, Object> mc = s.byId("machineCenters", task.get("machineCenterId"));
                if (mc == null || mc.get("defaultPrintingServiceURL") == null || "".equals(mc.get("defaultPrintingServiceURL"))) {
                    throw new Refusal("No label printer set for machine center " + (mc == null ? "" : mc.get("code")));
                }
                op.put("labelsPrinted", Store.toDouble(op.get("labelsPrinted")) + 1);
            }
            return null;
        });

        // ------------------------------------------------------------------------ byproducts

        b.on("/api/ProductionLotRoute/getByproductData", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> bp : s.where("machineCenterTaskByproducts", "productionLotRouteId", c.body.get("productionLotRouteId"))) {
                out.add(Store.map(
                        "id", bp.get("id"),
                        "item", Store.copy(s.byId("items", bp.get("itemId"))),
                        "uom", Store.copy(s.byId("itemUnitOfMeasures", bp.get("uomId"))),
                        "batchNoGenerationType", bp.get("batchNoGenerationType") == null ? "" : bp.get("batchNoGenerationType"),
                        "serialNumberGenerationType", bp.get("serialNumberGenerationType")));
            }
            return out;
        });

        b.on("/api/v2/machine-center-task/post-byproduct-operations", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Object employeeId = c.body.get("employeeId");
            for (Object o : c.list("byproductDataList")) {
                Map<String, Object> line = asMap(o);
                Map<String, Object> route = s.byId("productionLotRoutes", line.get("productionLotRouteId"));
                Map<String, Object> uom = s.byId("itemUnitOfMeasures", line.get("variantId"));
                if (route == null || uom == null) throw new Refusal("Lot route or unit of measure not found");
                double qty = Store.toDouble(line.get("quantity"));
                if (qty <= 0) continue;
                Map<String, Object> op = Store.map(
                        "productionTaskId", route.get("productionTaskId"),
                        "productionLotRouteId", route.get("id"),
                        "machineCenterTaskId", task.get("id"),
                        "employeeId", employeeId,
                        "operationProductType", "BYPRODUCT",
                        "itemId", uom.get("itemId"),
                        "variantId", uom.get("id"),
                        "postingDate", Store.now(),
                        "quantity", qty, "actualQuantity", qty,
                        "batchNo", line.get("batchNo"),
                        "serialNumber", line.get("serialNo"),
                        "canceled", false, "comment", "");
                sscc(s, op, line.get("sscc"), route);
                s.insert("productionTaskOperations", op);
            }
            changed(b, task.get("id"));
            return null;
        });

        // --------------------------------------------------- operation registration (main menu)

        b.on("/api/ProductionLotRoute/getLotRouteDataListForOpenEntry", c -> {
            Map<String, Object> mc = StartApi.machineCenter(s, c.str("machineCenterCode"));
            Object employeeId = StartApi.employee(s, c).get("id");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> entry : s.where("machineCenterTaskEmployees", "employeeId", employeeId)) {
                if (!Boolean.TRUE.equals(entry.get("open"))) continue;
                Map<String, Object> task = s.byId("machineCenterTasks", entry.get("machineCenterTaskId"));
                if (task == null || !Store.same(task.get("machineCenterId"), mc.get("id"))) continue;
                for (Map<String, Object> route : s.where("productionLotRoutes", "machineCenterTaskId", task.get("id"))) {
                    out.add(entryData(s, route, task, employeeId));
                }
            }
            return out;
        });

        b.on("/api/ProductionLotRoute/getLotRouteDataListByProductionLot", c -> {
            Map<String, Object> mc = StartApi.machineCenter(s, c.str("machineCenterCode"));
            Map<String, Object> lot = s.find("productionLots", "lotNo", c.str("productionLotNo"));
            Object employeeId = StartApi.employee(s, c).get("id");
            List<Map<String, Object>> out = new ArrayList<>();
            if (lot == null) return out;
            for (Map<String, Object> route : s.where("productionLotRoutes", "productionLotId", lot.get("id"))) {
                Map<String, Object> task = s.byId("machineCenterTasks", route.get("machineCenterTaskId"));
                if (task == null || !Store.same(task.get("machineCenterId"), mc.get("id"))) continue;
                if (!OPEN_STATUSES.contains(task.get("status")) || !Boolean.TRUE.equals(route.get("isExecutable"))) continue;
                out.add(entryData(s, route, task, employeeId));
            }
            return out;
        });

        b.on("/api/MachineCenterTask/openMachineCenterTaskEmployeeEntry", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Object employeeId = StartApi.employee(s, c).get("id");
            if (openEntry(s, task.get("id"), employeeId) == null) {
                s.insert("machineCenterTaskEmployees", Store.map("machineCenterTaskId", task.get("id"), "employeeId", employeeId,
                        "open", true, "startedAt", Store.now()));
            }
            return null;
        });

        b.on("/api/MachineCenterTask/closeAllMachineCenterTaskEmployeeEntries", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            for (Map<String, Object> entry : s.where("machineCenterTaskEmployees", "machineCenterTaskId", task.get("id"))) {
                if (Boolean.TRUE.equals(entry.get("open"))) close(entry);
            }
            return null;
        });

        b.on("/api/v2/machine-center-task/close-machine-center-task-employee-entry", c -> {
            Map<String, Object> task = task(s, c.body.get("machineCenterTaskId"));
            Object employeeId = c.body.get("employeeId");
            Map<String, Object> entry = openEntry(s, task.get("id"), employeeId);
            if (entry == null) throw new Refusal("No open entry of the employee on task " + task.get("code"));
            for (Object op : c.list("operationsDataList")) post(s, task, employeeId, asMap(op), "PRODUCT");
            close(entry);
            changed(b, task.get("id"));
            return null;
        });
    }

    // -------------------------------------------------------------------------------- helpers

    private static Map<String, Object> task(Store s, Object id) {
        Map<String, Object> task = s.byId("machineCenterTasks", id);
        if (task == null) throw new Refusal("Machine center task not found");
        return task;
    }

    private static Map<String, Object> operation(Store s, Object id) {
        Map<String, Object> op = s.byId("productionTaskOperations", id);
        if (op == null || Boolean.TRUE.equals(op.get("canceled"))) throw new Refusal("Operation " + Store.toLong(id) + " not found or canceled");
        return op;
    }

    /** Not canceled operations matching key=value, of one product type (null: any). */
    private static List<Map<String, Object>> operations(Store s, String key, Object value, String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> op : s.where("productionTaskOperations", key, value)) {
            if (Boolean.TRUE.equals(op.get("canceled"))) continue;
            if (type == null || type.equals(op.get("operationProductType"))) out.add(op);
        }
        return out;
    }

    /** Product output (operations posted by the finish calls carry no type). */
    private static boolean isProduct(Map<String, Object> op) {
        return op.get("operationProductType") == null || "PRODUCT".equals(op.get("operationProductType"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** One entry of lotRoutesData (see the header for the flags). */
    private static Map<String, Object> lotRouteData(Store s, Map<String, Object> route) {
        Map<String, Object> pt = s.byId("productionTasks", route.get("productionTaskId"));
        Map<String, Object> lot = s.byId("productionLots", route.get("productionLotId"));
        Map<String, Object> item = s.byId("items", route.get("itemId"));
        Map<String, Object> variant = s.byId("itemUnitOfMeasures", route.get("variantId"));
        Map<String, Object> tracking = s.byId("itemTrackingGroups", item.get("itemTrackingGroupId"));
        Map<String, Object> wc = s.byId("workCenters", route.get("workCenterId"));
        boolean isFinal = Boolean.TRUE.equals(route.get("isFinalLotRoute"));
        return Store.map(
                "productionLotRouteId", route.get("id"),
                "taskId", pt.get("id"),
                "productionOrderId", route.get("productionOrderId"),
                "variantId", route.get("variantId"),
                "finalTask", isFinal,
                "requireWeight", Boolean.TRUE.equals(route.get("requireWeight")),
                "trackBatchNo", tracking != null && Boolean.TRUE.equals(tracking.get("trackBatchNo")),
                "manualSerialNoTracking", tracking != null && Boolean.TRUE.equals(tracking.get("trackSerialNo")),
                "remainingQty", Store.toDouble(pt.get("remainingQty")),
                "producedQty", Store.toDouble(pt.get("producedQty")),
                "suggestedOutputQuantity", route.get("suggestedOutputQuantity"),
                "quantityPerPacket", route.get("quantityPerPacket"),
                "quantityPerPallet", route.get("quantityPerPallet"),
                "lotNo", lot.get("lotNo"),
                "itemDescription", itemText(item),
                "variantCode", variant == null ? null : variant.get("code"),
                "uomCode", variant == null ? null : variant.get("code"),
                "suggestedSSCC", isFinal ? suggestedSscc(s, route, wc) : "",
                "suggestedBatchNo", suggestedBatchNo(s, route),
                "batchNoGenerationType", route.get("batchNoGenerationType"),
                "outputType", isFinal && wc.get("outputSSCCType") != null ? wc.get("outputSSCCType") : "NONE");
    }

    /** The pallet being filled (last SSCC of the route) for pallet output, the fixed unit for LU_FIXED, else none. */
    private static String suggestedSscc(Store s, Map<String, Object> route, Map<String, Object> wc) {
        Object type = wc.get("outputSSCCType");
        if ("LU_SSCC_GENERATED_FOR_PALLET".equals(type) || "PICK_SSCC".equals(type)) {
            String last = "";
            for (Map<String, Object> op : operations(s, "productionLotRouteId", route.get("id"), null)) {
                if (op.get("sscc") != null) last = JobsApi.ssccText(op.get("sscc"));
            }
            return last;
        }
        if ("LU_FIXED".equals(type)) {
            for (Map<String, Object> lu : s.where("logisticUnits", "workCenterId", wc.get("id"))) {
                if (Boolean.TRUE.equals(lu.get("fixed"))) return JobsApi.ssccText(lu.get("sscc"));
            }
        }
        return "";
    }

    /** Batches generated for the production order are the order's document no.; manual ones start empty. */
    private static String suggestedBatchNo(Store s, Map<String, Object> route) {
        if ("AUTOMATIC_FOR_PRODUCTION_ORDER".equals(route.get("batchNoGenerationType"))) {
            return String.valueOf(s.byId("productionOrders", route.get("productionOrderId")).get("documentNo"));
        }
        return "";
    }

    private static String itemText(Map<String, Object> item) {
        return item == null ? "" : "[" + item.get("code") + "] " + item.get("description");
    }

    private static Object blankToNull(Object v) {
        return v == null || "".equals(v) ? null : v;
    }

    /** An ISO date as "yyyy-MM-dd HH:mm". */
    private static String text(Object iso) {
        if (iso == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(iso.toString()));
        } catch (ParseException e) {
            return iso.toString();
        }
    }

    /** A reject operation as the app's ProductionTaskOperation: route id, quantities and reason. */
    private static Map<String, Object> rejectView(Store s, Map<String, Object> op) {
        return Store.map(
                "id", op.get("id"),
                "productionLotRoute", Store.map("id", op.get("productionLotRouteId")),
                "postingDate", op.get("postingDate"),
                "actualQuantity", Store.toDouble(op.get("actualQuantity")),
                "rejectedQty", Store.toDouble(op.get("rejectedQty")),
                "actualRejectedQuantity", Store.toDouble(op.get("actualRejectedQuantity")),
                "rejectReason", s.view(s.byId("operationRejects", op.get("rejectReasonId")), 1));
    }

    /**
     * Posts one operation line of the app (quantity -1 = the remaining quantity; 0 = nothing) as
     * quantity / quantityPerOperation operations, the last one holding the rest.
     */
    static void post(Store s, Map<String, Object> task, Object employeeId, Map<String, Object> line, String type) {
        Map<String, Object> route = s.byId("productionLotRoutes", line.get("productionLotRouteId"));
        if (route == null) throw new Refusal("Lot route not found");
        Map<String, Object> pt = s.byId("productionTasks", route.get("productionTaskId"));
        BigDecimal qty = new BigDecimal(String.valueOf(Store.toDouble(line.get("quantity"))));
        if (qty.compareTo(BigDecimal.ONE.negate()) == 0) qty = BigDecimal.valueOf(Store.toDouble(pt.get("remainingQty")));
        if (qty.signum() <= 0) return;
        BigDecimal perOp = line.get("quantityPerOperation") == null ? qty
                : new BigDecimal(String.valueOf(Store.toDouble(line.get("quantityPerOperation"))));
        if (perOp.signum() <= 0) perOp = qty;
        int count = qty.divide(perOp, 0, RoundingMode.UP).intValue();
        BigDecimal left = qty;
        for (int i = 0; i < count; i++) {
            BigDecimal one = left.min(perOp);
            left = left.subtract(one);
            Map<String, Object> op = Store.map(
                    "productionTaskId", pt.get("id"),
                    "productionLotRouteId", route.get("id"),
                    "machineCenterTaskId", task.get("id"),
                    "employeeId", employeeId,
                    "operationProductType", type,
                    "itemId", route.get("itemId"),
                    "variantId", line.get("variantId") != null ? line.get("variantId") : route.get("variantId"),
                    "postingDate", Store.now(),
                    "quantity", one.doubleValue(), "actualQuantity", one.doubleValue(),
                    "weight", line.get("weight") == null ? null : Store.toDouble(line.get("weight")),
                    "batchNo", line.get("batchNo"),
                    "serialNumber", line.get("serialNo"),
                    "canceled", false, "comment", line.get("comment") == null ? "" : line.get("comment"));
            sscc(s, op, line.get("sscc"), route);
            s.insert("productionTaskOperations", op);
        }
        produced(s, pt, route, qty.doubleValue());
        if ("NEW".equals(pt.get("status"))) pt.put("status", "EXECUTING");
    }

    /** Puts the SSCC (as text) on the operation, creating its logistic unit when it is new; 0 or null = none. */
    private static void sscc(Store s, Map<String, Object> op, Object sscc, Map<String, Object> route) {
        Long value = Store.toLong(sscc);
        if (value == null || value == 0) return;
        String text = String.valueOf(value);
        Map<String, Object> lu = s.find("logisticUnits", "sscc", text);
        if (lu == null) {
            lu = s.insert("logisticUnits", Store.map("sscc", text, "externalDocumentNo", "", "fixed", false, "fullPallet", false,
                    "workCenterId", route.get("workCenterId")));
        }
        op.put("sscc", text);
        op.put("logisticUnitId", lu.get("id"));
    }

    /** Adds to the produced quantity of a production task; remaining = route quantity - produced (not below 0). */
    private static void produced(Store s, Map<String, Object> pt, Map<String, Object> route, double delta) {
        double produced = Store.toDouble(pt.get("producedQty")) + delta;
        pt.put("producedQty", produced);
        pt.put("remainingQty", Math.max(0, Store.toDouble(route.get("quantity")) - produced));
    }

    private static void changed(Backend b, Object taskId) {
        b.broadcast(POSTED_CONTEXT + Store.numberText((Number) taskId), "/update " + Backend.json(Store.map("machineCenterTaskId", taskId)));
    }

    private static Map<String, Object> openEntry(Store s, Object taskId, Object employeeId) {
        for (Map<String, Object> entry : s.where("machineCenterTaskEmployees", "machineCenterTaskId", taskId)) {
            if (Boolean.TRUE.equals(entry.get("open")) && Store.same(entry.get("employeeId"), employeeId)) return entry;
        }
        return null;
    }

    private static void close(Map<String, Object> entry) {
        entry.put("open", false);
        entry.put("endedAt", Store.now());
    }

    /** One task-data map of operation registration (OperationRegistrationActivity.displayTaskData). */
    private static Map<String, Object> entryData(Store s, Map<String, Object> route, Map<String, Object> task, Object employeeId) {
        Map<String, Object> pt = s.byId("productionTasks", route.get("productionTaskId"));
        Map<String, Object> lot = s.byId("productionLots", route.get("productionLotId"));
        Map<String, Object> order = s.byId("productionOrders", route.get("productionOrderId"));
        Map<String, Object> item = s.byId("items", route.get("itemId"));
        Map<String, Object> variant = s.byId("itemUnitOfMeasures", route.get("variantId"));
        Map<String, Object> tracking = s.byId("itemTrackingGroups", item.get("itemTrackingGroupId"));
        Map<String, Object> mc = s.byId("machineCenters", task.get("machineCenterId"));
        Map<String, Object> wc = s.byId("workCenters", route.get("workCenterId"));
        Map<String, Object> entry = openEntry(s, task.get("id"), employeeId);
        Map<String, Object> taskView = Store.map(
                "id", task.get("id"), "code", task.get("code"), "description", task.get("description"), "status", task.get("status"),
                "standardOperation", Store.copy(s.byId("standardOperations", task.get("standardOperationId"))),
                "unitRunTimeInSecs", task.get("unitRunTimeInSecs"), "finalTask", task.get("finalTask"),
                "machineCenter", Store.map("id", mc.get("id"), "code", mc.get("code"), "description", mc.get("description")));
        String last = null;
        for (Map<String, Object> op : operations(s, "productionLotRouteId", route.get("id"), null)) {
            if (op.get("sscc") != null) last = JobsApi.ssccText(op.get("sscc"));
        }
        return Store.map(
                "machineCenterTask", taskView,
                "productionLotNo", lot.get("lotNo"),
                "productionLotRouteId", route.get("id"),
                "productionTaskId", pt.get("id"),
                "variantId", route.get("variantId"),
                "productionOrderId", route.get("productionOrderId"),
                "machineCenterCode", mc.get("code"),
                "dueDate", order.get("dueDate") == null ? null : order.get("dueDate").toString().substring(0, 10),
                "item", Store.map("id", item.get("id"), "code", item.get("code"), "code2", item.get("code2"), "description", item.get("description")),
                "suggestedSscc", last,
                "executionDuration", entry == null ? 0.0 : (double) secondsSince(entry.get("startedAt")),
                "uomCode", variant == null ? null : variant.get("code"),
                "trackBatchNo", tracking != null && Boolean.TRUE.equals(tracking.get("trackBatchNo")),
                "productionOrderNo", order.get("documentNo"),
                "notes", route.get("notes") == null ? "" : route.get("notes"),
                "machineCenterTaskEmployeeEntryId", entry == null ? null : entry.get("id"),
                "quantity", 1.0,
                "batchNoGenerationType", route.get("batchNoGenerationType") == null ? "" : route.get("batchNoGenerationType"),
                "suggestedBatchNo", suggestedBatchNo(s, route),
                "outputConfig", Store.map("outputSSCCType", wc.get("outputSSCCType")));
    }

    private static long secondsSince(Object iso) {
        try {
            return (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(iso.toString()).getTime()) / 1000;
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }
}
