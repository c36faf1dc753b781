/*
 * Uploads a picture for a report line by posting the line id, an optional existing picture id, the
 * file content as Base64 and the file name in one request, and passes the outcome to the listener.
 */
package net.raltevo.mobile.production.quality;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.FileUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class QualityCheckReportLinePictureAction {
    public static void updatePicture(
            QualityCheckReportLine reportLine,
            QualityCheckReportLinePicture reportLinePicture,
            File picture,
            String fileName,
            RequestResponseListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("reportLineId", reportLine.id);
        // The existing picture id is sent only when ValidatorUtils.isTrue accepts the picture
        // object; otherwise null is sent.
        params.put("reportLinePictureId", ValidatorUtils.isTrue(reportLinePicture) ? reportLinePicture.id : null);
        // A file that does not exist sends null in place of content.
        params.put("base64", picture.exists() ? FileUtils.fileToBase64(picture) : null);
        params.put("fileName", fileName);
        String data = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/QualityCheckReport/updateQualityCheckReportLinePicture");
        RestUtils.postToBackend(url, data, listener);
    }


}
