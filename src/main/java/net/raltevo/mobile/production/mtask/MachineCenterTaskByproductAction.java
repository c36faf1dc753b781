/*
 * Sends the byproduct rows entered for a machine center task to the backend in one POST. The task
 * id, the logged-in employee's id and the rows are put in one map, serialized to JSON and posted,
 * and the outcome goes to the given listener.
 */
package net.raltevo.mobile.production.mtask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class MachineCenterTaskByproductAction {

    public static void postByproducts(Long machineCenterTaskId, List<Map> byproductDataList, RequestResponseListener responseListener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("machineCenterTaskId", machineCenterTaskId);
        // ApplicationUtils.getEmployee() must return an employee here, because its id is read
        // without a null check.
        params.put("employeeId", ApplicationUtils.getEmployee().id);
        // Each map is serialized as it stands. The activity builds them with productionLotRouteId,
        // sscc, variantId, quantity, batchNo and serialNo keys.
        params.put("byproductDataList", byproductDataList);
        String data = DataUtils.objectToJson(params);
        String url = UrlUtils.makeBackendURL("/api/v2/machine-center-task/post-byproduct-operations");
        RestUtils.postToBackend(url, data, responseListener);
    }
}
