/*
 * Static helpers that each build a small request map, choose a backend path and post it, passing
 * the reply to the given listener; none returns a value or keeps state. getJobData and
 * getJobListData serialize the map directly with DataUtils.objectToJson and use the mfg-android
 * paths, while the other calls wrap it with RestUtils.makeBackendRequestData.
 */
package net.raltevo.mobile.production.job;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class JobQuery {

	public static void getDataSetToCreateNewJob(RequestResponseListener responseListener) {

		Map<String, Object> data = new HashMap<>();

		String jsonData = RestUtils.makeBackendRequestData(data);

		String url = UrlUtils.makeBackendURL("/api/HrJob/getDataSetToCreateNewJob");

		RestUtils.postToBackend(url, jsonData, responseListener);

	}

	public static void getJobStatusDataList(RequestResponseListener responseListener) {

		Map<String, Object> data = new HashMap<>();

		String jsonData = RestUtils.makeBackendRequestData(data);

		String url = UrlUtils.makeBackendURL("/api/HrJob/getJobStatusListData");

		RestUtils.postToBackend(url, jsonData, responseListener);

	}

	public static void getJobStatusesForCurrentUser(RequestResponseListener responseListener) {

		Map<String, Object> data = new HashMap<>();

		String jsonData = RestUtils.makeBackendRequestData(data);

		String url = UrlUtils.makeBackendURL("/api/HrJob/getJobStatusesForCurrentUser");

		RestUtils.postToBackend(url, jsonData, responseListener);

	}

	public static void getJobData(Long jobId, RequestResponseListener responseListener) {

		Map<String, Object> data = new HashMap<>();

		// Sent under "jobId" here, whereas the duration call sends the same id under "id".
		data.put("jobId", jobId);

		String jsonData = DataUtils.objectToJson(data);

		String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/get-job-data");

		RestUtils.postToBackend(url, jsonData, responseListener);

	}

	public static void getDurationSinceLastStatusChangeInHours(Long jobId, RequestResponseListener responseListener) {

		Map<String, Object> data = new HashMap<>();
		data.put("id", jobId);

		String jsonData = RestUtils.makeBackendRequestData(data);

		String url = UrlUtils.makeBackendURL("/api/HrJob/getDurationSinceLastStatusChangeInHours");

		RestUtils.postToBackend(url, jsonData, responseListener);

	}

	public static void getJobListData(RequestResponseListener responseListener) {

		Map<String, Object> data = new HashMap<>();
		// The list is limited to the employee returned by ApplicationUtils.getEmployee(), read
		// when the request is built.
		data.put("employeeId", ApplicationUtils.getEmployee().id);

		String jsonData = DataUtils.objectToJson(data);

		String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/get-job-list-data");

		RestUtils.postToBackend(url, jsonData, responseListener);

	}

}
