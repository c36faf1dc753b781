/*
 * Sends the work center and machine center codes saved in shared preferences to the backend
 * validation endpoint, and passes the reply to the given callback.
 */
package net.raltevo.mobile.settings;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class SettingsValidator {

	public static void validateWorkAndMachineCenters(RequestResponseListener callback) {
		Map preferences = ApplicationUtils.getSharedPreferences();
		Map<String, Object> parameters = new HashMap<>();
		// Preferences are read on each call, so the codes saved at that moment are sent, and a
		// missing key goes into the map as a null value.
		parameters.put("workCenterCode", preferences.get("workCenter"));
		parameters.put("machineCenterCode", preferences.get("machineCenter"));
		String data = RestUtils.makeBackendRequestData(parameters);
		String url = UrlUtils.makeBackendURL("/api/MachineCenter/validateWorkAndMachineCenters");
		RestUtils.postToBackend(url, data, callback);
	}
}
