// Stand-in for part of the app's production backend server (which can't be had here): the endpoints of one area of the app.
//
// Data: qualityTrees ← needs ← drivers ← requirements (the tree); qualityCheckReports (productionLotId,
// productionLotRouteId, status NEW/CHECKED/APPROVED, REJECTED after setStatusRejectedAndCreateNew) with their
// qualityCheckReportLines (one per requirement, a copy of its type/target, value, nonconformance flag);
// qualityCheckReportLinePictures → imageUploads → fileUploads (contentBase64). An imageUpload has the id of the
// fileUpload of its original picture (as in the seed), so the line screen's download of picture.id and the
// picture screen's download of picture.medium.id both find a file.
// The app's report status enum has no REJECTED: the report list leaves rejected reports out.
package net.raltevo.stub.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.raltevo.stub.backend.Backend.Refusal;

/** Endpoints of issue 8 (quality helper): quality reports and production orders from nonconformance. */
final class QualityApi {

    static void register(Backend b) {
        Store s = b.store;

        b.on("/api/mfg/mfg-android/get-quality-check-report-list-data", c -> {
            String lotNo = c.str("productionLotNo");
            Map<String, Object> lot = lotNo == null ? null : s.find("productionLots", "lotNo", lotNo);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : s.table("qualityCheckReports")) {
                if ("REJECTED".equals(r.get("status"))) continue;
                if (lotNo != null && (lot == null || !Store.same(r.get("productionLotId"), lot.get("id")))) continue;
                out.add(s.view(r, 1));
            }
            return out;
        });

        b.on("/api/QualityCheckReport/getQualityTreeList", c -> s.views(s.table("qualityTrees")));

        b.on("/api/Employee/getAllActive", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> e : s.where("employees", "active", true)) out.add(s.view(e, 0));
            return out;
        });

        b.on("/api/QualityCheckReport/createWithLines", c -> {
            String documentNo = c.str("documentNo") == null ? "" : c.str("documentNo").trim();
            if (documentNo.isEmpty()) documentNo = nextNo(s, "QUALITY_CHECK_REPORT_NO");
            if (s.find("qualityCheckReports", "documentNo", documentNo) != null) {
                throw new Refusal("Quality check report " + documentNo + " already exists");
            }
            Map<String, Object> tree = s.byId("qualityTrees", c.id("qualityTreeId"));
            if (tree == null) throw new Refusal("Quality tree not found");
            Map<String, Object> report = s.insert("qualityCheckReports", Store.map(
                    "documentNo", documentNo,
                    "description", tree.get("description"),
                    "qualityTreeId", tree.get("id"),
                    "qualityTreeCode", tree.get("code"),
                    "employeeId", c.body.get("employeeId"),
                    "status", "NEW",
                    "createdDate", Store.now()));
            addLines(s, report);
            return s.view(report, 1);
        });

        b.on("/api/QualityCheckReport/getNonconformanceLines", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> line : lines(s, c.id("id"))) {
                if (Boolean.TRUE.equals(line.get("nonconformance"))) out.add(s.view(line));
            }
            return out;
        });

        b.on("/api/QualityCheckReport/getOrderedLineList", c -> s.views(lines(s, c.id("id"))));

        b.on("/api/QualityCheckReport/updateLineValue", c -> {
            Map<String, Object> line = openLine(s, c.id("lineId"));
            line.put("value", c.str("value"));
            line.put("employeeId", StartApi.employee(s, c).get("id"));
            line.put("date", Store.now());
            return s.view(line);
        });

        b.on("/api/QualityCheckReport/createNonconformanceForLine", c -> {
            Map<String, Object> line = openLine(s, c.id("reportLineId"));
            line.put("nonconformance", true);
            return s.view(line);
        });

        b.on("/api/QualityCheckReport/getPicturesListForLine", c -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : s.where("qualityCheckReportLinePictures", "qualityCheckReportLineId", c.id("lineId"))) {
                Map<String, Object> image = s.view(s.byId("imageUploads", p.get("pictureId")), 0);
                for (String size : new String[]{"small", "medium", "large"}) {
                    Map<String, Object> file = Store.copy(s.byId("fileUploads", image.get(size + "Id")));
                    if (file != null) file.remove("contentBase64");
                    image.put(size, file);
                }
                Map<String, Object> picture = s.view(p, 0);
                picture.put("picture", image);
                picture.put("createdBy", s.view(s.byId("employees", p.get("createdById")), 0));
                out.add(picture);
            }
            return out;
        });

        b.on("/api/FileUpload/getFileContentBase64", c -> {
            Map<String, Object> file = s.byId("fileUploads", c.id("fileUploadId"));
            if (file == null) throw new Refusal("File not found");
            return file.get("contentBase64");
        });

        b.on("/api/QualityCheckReport/updateQualityCheckReportLinePicture", c -> {
            Map<String, Object> line = s.byId("qualityCheckReportLines", c.id("reportLineId"));
            if (line == null) throw new Refusal("Quality check report line not found");
            String base64 = c.str("base64") == null ? null : c.str("base64").replaceAll("\\s", "");
            Long pictureId = c.id("reportLinePictureId");
            if (pictureId == null) {
                if (base64 == null) throw new Refusal("No picture to save");
                Map<String, Object> file = s.insert("fileUploads", Store.map(
                        "originalName", c.str("fileName"), "fileName", c.str("fileName"),
                        "mediaType", "image/jpeg", "extension", "jpg", "contentBase64", base64));
                Object fileId = file.get("id");
                s.insert("imageUploads", Store.map("id", fileId, "smallId", fileId, "mediumId", fileId, "largeId", fileId,
                        "originalName", c.str("fileName"), "fileName", c.str("fileName"),
                        "mediaType", "image/jpeg", "extension", "jpg"));
                return s.view(s.insert("qualityCheckReportLinePictures", Store.map(
                        "qualityCheckReportLineId", line.get("id"), "pictureId", fileId,
                        "createdById", StartApi.employee(s, c).get("id"), "dateCreated", Store.now())), 0);
            }
            Map<String, Object> picture = s.byId("qualityCheckReportLinePictures", pictureId);
            if (picture == null) throw new Refusal("Picture not found");
            if (base64 == null) {
                s.table("qualityCheckReportLinePictures").remove(picture);
                return null;
            }
            Map<String, Object> image = s.byId("imageUploads", picture.get("pictureId"));
            for (String key : new String[]{"id", "smallId", "mediumId", "largeId"}) {
                Map<String, Object> file = s.byId("fileUploads", image.get(key));
                if (file != null) file.put("contentBase64", base64);
            }
            picture.put("dateCreated", Store.now());
            return s.view(picture, 0);
        });

        b.on("/api/QualityCheckReport/setStatusApproved", c -> {
            openReport(s, c.id("id")).put("status", "APPROVED");
            return null;
        });

        b.on("/api/QualityCheckReport/setStatusChecked", c -> {
            openReport(s, c.id("id")).put("status", "CHECKED");
            return null;
        });

        b.on("/api/QualityCheckReport/setStatusRejectedAndCreateNew", c -> {
            Map<String, Object> old = openReport(s, c.id("checkReportId"));
            old.put("status", "REJECTED");
            Long routeId = c.id("productionLotRouteId");
            Map<String, Object> report = s.insert("qualityCheckReports", Store.map(
                    "documentNo", nextNo(s, "QUALITY_CHECK_REPORT_NO"),
                    "description", old.get("description"),
                    "qualityTreeId", old.get("qualityTreeId"),
                    "qualityTreeCode", old.get("qualityTreeCode"),
                    "employeeId", StartApi.employee(s, c).get("id"),
                    "status", "NEW",
                    "productionLotId", old.get("productionLotId"),
                    "productionLotRouteId", routeId != null ? (Object) (double) routeId : old.get("productionLotRouteId"),
                    "createdDate", Store.now()));
            addLines(s, report);
            Map<String, Object> lot = s.byId("productionLots", old.get("productionLotId"));
            if (lot != null && Store.same(lot.get("qualityCheckReportId"), old.get("id"))) {
                lot.put("qualityCheckReportId", report.get("id"));
            }
            return s.view(report, 1);
        });

        b.on("/api/ProductionLotRoute/getByQualityCheckReport", c -> {
            Map<String, Object> report = s.byId("qualityCheckReports", c.id("reportId"));
            if (report == null) throw new Refusal("Quality check report not found");
            Map<String, Object> route = s.byId("productionLotRoutes", report.get("productionLotRouteId"));
            if (route == null) throw new Refusal("Quality check report " + report.get("documentNo") + " has no lot route");
            return s.view(route, 1);
        });

        b.on("/api/ProductionLotRoute/getLotRoutesComponentsData", c -> {
            Map<String, Object> route = s.byId("productionLotRoutes", c.id("lotRouteId"));
            if (route == null) throw new Refusal("Lot route not found");
            List<Map<String, Object>> routes = new ArrayList<>(s.where("productionLotRoutes", "productionLotId", route.get("productionLotId")));
            routes.sort(Comparator.comparingDouble(r -> Store.toDouble(r.get("operationNo"))));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : routes) {
                Map<String, Object> op = s.byId("standardOperations", r.get("standardOperationId"));
                out.add(Store.map(
                        "lotRouteId", r.get("id"),
                        "operation", Store.numberText((Number) r.get("operationNo")) + " " + op.get("code") + " " + op.get("description"),
                        "needComponent", !s.where("productionLotComponents", "productionLotRouteId", r.get("id")).isEmpty()));
            }
            return out;
        });

        b.on("/api/ProductionOrder/createProductionOrderFromNonconformance", c -> {
            List<Object> params = c.list("params");
            double quantity = Store.toDouble(params.get(0));
            List<?> operations = (List<?>) params.get(1);
            List<?> components = (List<?>) params.get(2);
            Map<String, Object> report = s.byId("qualityCheckReports", ((Map<?, ?>) params.get(3)).get("id"));
            if (report == null) throw new Refusal("Quality check report not found");
            if (operations.isEmpty()) throw new Refusal("Select at least one operation");
            Map<String, Object> lot = s.byId("productionLots", report.get("productionLotId"));
            if (quantity <= 0 || quantity > Store.toDouble(lot.get("size"))) {
                throw new Refusal("The quantity must be above 0 and at most the lot size " + Store.numberText((Number) lot.get("size")));
            }
            Map<String, Object> source = s.byId("productionOrders", lot.get("productionOrderId"));
            Map<String, Object> order = s.insert("productionOrders", Store.map(
                    "documentNo", nextNo(s, "PRODUCTION_ORDER"),
                    "externalDocumentNo", report.get("documentNo"),
                    "status", "NEW",
                    "itemId", source.get("itemId"),
                    "itemUOMId", source.get("itemUOMId"),
                    "unitOfMeasureId", source.get("unitOfMeasureId"),
                    "plannedQuantity", quantity,
                    "quantity", quantity,
                    "plannedStartDate", Store.now(),
                    "plannedFinishDate", Store.now(),
                    "dueDate", Store.now(),
                    "qualityCheckReportId", report.get("id")));
            for (Object id : operations) {
                Map<String, Object> route = s.byId("productionLotRoutes", id);
                Map<String, Object> orderRoute = s.byId("productionOrderRoutes", route.get("productionOrderRouteId"));
                boolean withComponents = false;
                for (Object componentRouteId : components) withComponents |= Store.same(componentRouteId, id);
                s.insert("productionOrderRoutes", Store.map(
                        "productionOrderId", order.get("id"),
                        "operationNo", route.get("operationNo"),
                        "standardOperationId", route.get("standardOperationId"),
                        "standardOperationCategoryId", orderRoute == null ? null : orderRoute.get("standardOperationCategoryId"),
                        "quantity", quantity,
                        "setupTimeInMinutes", orderRoute == null ? 0.0 : orderRoute.get("setupTimeInMinutes"),
                        "notes", "",
                        "withComponents", withComponents));
            }
            return s.view(order, 1);
        });
    }

    /** The report's lines in row order. */
    private static List<Map<String, Object>> lines(Store s, Object reportId) {
        List<Map<String, Object>> lines = new ArrayList<>(s.where("qualityCheckReportLines", "qualityCheckReportId", reportId));
        lines.sort(Comparator.comparingDouble(l -> Store.toDouble(l.get("rowNo"))));
        return lines;
    }

    /** One line per requirement of the report's tree (need, driver, requirement row order). */
    private static void addLines(Store s, Map<String, Object> report) {
        List<Map<String, Object>> requirements = new ArrayList<>();
        for (Map<String, Object> need : s.where("needs", "qualityTreeId", report.get("qualityTreeId"))) {
            for (Map<String, Object> driver : s.where("drivers", "needId", need.get("id"))) {
                List<Map<String, Object>> rows = new ArrayList<>(s.where("requirements", "driverId", driver.get("id")));
                rows.sort(Comparator.comparingDouble(r -> Store.toDouble(r.get("rowNo"))));
                requirements.addAll(rows);
            }
        }
        int rowNo = 0;
        for (Map<String, Object> r : requirements) {
            s.insert("qualityCheckReportLines", Store.map(
                    "qualityCheckReportId", report.get("id"),
                    "requirementId", r.get("id"),
                    "rowNo", (double) ++rowNo,
                    "description", r.get("description"),
                    "type", r.get("type"),
                    "value", Boolean.TRUE.equals(r.get("readOnly")) ? r.get("defaultValue") : null,
                    "defaultValue", r.get("defaultValue"),
                    "readOnly", r.get("readOnly"),
                    "targetValue", r.get("targetValue"),
                    "nonconformance", false));
        }
    }

    /** A report that is still NEW; a checked, approved or rejected one is refused. */
    private static Map<String, Object> openReport(Store s, Object id) {
        Map<String, Object> report = s.byId("qualityCheckReports", id);
        if (report == null) throw new Refusal("Quality check report not found");
        if (!"NEW".equals(report.get("status"))) {
            throw new Refusal("Quality check report " + report.get("documentNo") + " is already " + report.get("status"));
        }
        return report;
    }

    /** A line of a report that is still NEW. */
    private static Map<String, Object> openLine(Store s, Object id) {
        Map<String, Object> line = s.byId("qualityCheckReportLines", id);
        if (line == null) throw new Refusal("Quality check report line not found");
        openReport(s, line.get("qualityCheckReportId"));
        return line;
    }

    /** The next number of a counter row: prefix + (lastValue + 1). */
    private static String nextNo(Store s, String code) {
        Map<String, Object> counter = s.find("counters", "code", code);
        double next = Store.toDouble(counter.get("lastValue")) + 1;
        counter.put("lastValue", next);
        return (counter.get("prefix") == null ? "" : counter.get("prefix")) + Store.numberText(next);
    }

    private QualityApi() {
    }
}
