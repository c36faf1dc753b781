/*
 * Asks the backend for an upload's content as Base64. It puts the id into a request map, builds
 * the endpoint URL and posts it, leaving the reply to the given listener.
 */
package net.raltevo.mobile.data;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class FileUploadQuery {

	public static void getFileContent(Long fileUploadId, RequestResponseListener requestResponseListener) {
		Map<String, Object> map = new HashMap<>();
		map.put("fileUploadId", fileUploadId);
		String requestData = RestUtils.makeBackendRequestData(map);
		String url  = UrlUtils.makeBackendURL("/api/FileUpload/getFileContentBase64");
		RestUtils.postToBackend(url, requestData, requestResponseListener);
	}
}
