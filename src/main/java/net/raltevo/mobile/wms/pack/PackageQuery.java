/*
 * Posts a machine center task component id to two backend Package endpoints and passes the
 * response to the callback. One also sends a logistic unit id; the other asks for packages from
 * pick.
 */
package net.raltevo.mobile.wms.pack;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class PackageQuery {

	public static void getAllForMachineCenterTaskComponent(Long machineCenterTaskComponentId, Long logisticUnitId, RequestResponseListener callback) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("componentId", machineCenterTaskComponentId);
		// A null logisticUnitId still goes into the map as a null entry, because HashMap accepts
		// null values.
		parameters.put("logisticUnitId", logisticUnitId);
		String data = RestUtils.makeBackendRequestData(parameters);

		String url = UrlUtils.makeBackendURL("/api/Package/getAllForMachineCenterTaskComponent");
		RestUtils.postToBackend(url, data, callback);
	}

	public static void getAllFromPickForMachineCenterTaskComponent(Long machineCenterTaskComponentId, RequestResponseListener callback) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("componentId", machineCenterTaskComponentId);
		String data = RestUtils.makeBackendRequestData(parameters);

		String url = UrlUtils.makeBackendURL("/api/Package/getAllFromPickForMachineCenterTaskComponent");
		RestUtils.postToBackend(url, data, callback);
	}

}
