/*
 * Requests the list of pictures attached to one report line by posting the line's id under lineId
 * to the backend; the response reaches the given listener, which the picture screen parses for a
 * result list.
 */
package net.raltevo.mobile.production.quality;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class QualityCheckReportLinePictureQuery {
    public static void getPictures(QualityCheckReportLine line,
                                   RequestResponseListener listener) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lineId", line.id);

        String data = RestUtils.makeBackendRequestData(params);

        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/getPicturesListForLine");
        RestUtils.postToBackend(url, data, listener);
    }
}
