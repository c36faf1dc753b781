/*
 * Turns raw scanned strings into plain codes by optionally extracting a regex group and then
 * stripping a leading GS1 application identifier. The three internal-ID readers run
 * applyQRCodeModification before removePrefix, while readSSCC strips only the prefix. readBatchNo
 * does not parse anything locally: it posts the code to the backend and passes the reply to the
 * given listener.
 */
package net.raltevo.mobile.net.gkt;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.raltevo.mobile.data.Gs1Utils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class BarcodeReader{
    public static String readSSCC(String scannedValue){
        // Only the prefix is stripped here, so a configured QR modification regex never affects
        // SSCC scans.
        return removePrefix(scannedValue, Gs1Utils.GS1_AI_SSCC);
    }

    /**
     * Returns the first capture group of the first match of
     * GlobalData.currentQRCodeModificationRegex. With an empty or unset regex the scan passes through
     * unchanged. If there is no match, or the pattern has no group, the result is "", not the raw
     * scan.
     */
    private static String applyQRCodeModification(String scanResultContent) {
        String resultData = scanResultContent;
        String currentQRCodeModificationRegex = GlobalData.currentQRCodeModificationRegex;
        if (currentQRCodeModificationRegex != null && !Objects.equals(currentQRCodeModificationRegex, "")) {
            // The pattern is compiled on each call, so a changed GlobalData regex takes effect at
            // once; an invalid regex throws PatternSyntaxException to the caller.
            final Pattern pattern = Pattern.compile(currentQRCodeModificationRegex);
            Matcher matcher = pattern.matcher(scanResultContent);
            // The groupCount check keeps group(1) from throwing IndexOutOfBoundsException on a
            // pattern that has no group.
            if (matcher.find() && matcher.groupCount() > 0) {
                resultData = matcher.group(1);
            } else {
                resultData = "";
            }
        }
        return resultData;
    }

    public static String readProductionLot(String scannedValue){
        return removePrefix(applyQRCodeModification(scannedValue), Gs1Utils.GS1_AI_INTERNAL_ID_PRODUCTION_LOT);
    }

    public static String readQualityReportNo(String scannedValue){
        return removePrefix(applyQRCodeModification(scannedValue), Gs1Utils.GS1_AI_INTERNAL_ID_QUALITY_REPORT_NO);
    }

    public static String readMachineCenterTaskNo(String scannedValue){
        return removePrefix(applyQRCodeModification(scannedValue), Gs1Utils.GS1_AI_INTERNAL_ID_MACHINE_CENTER_TASK_NO);
    }

    public static String removePrefix(String scannedString, String prefix){
        String resultData;
        // Only a prefix at position 0 is removed, and only once: with prefix "P", "PP5" becomes
        // "P5" and "5P" stays as it is. An empty prefix leaves the string unchanged, and "" from a
        // failed regex match stays "".
        if (scannedString.startsWith(prefix)){
            resultData = scannedString.substring(prefix.length());
        } else {
            resultData = scannedString;
        }
        return resultData;
    }

    public static void readBatchNo(
            String code,
            RequestResponseListener requestResponseListener
    ){
        // The code is sent under the key "batchNo"; nothing is returned, and the result arrives
        // only through the listener.
        Map<String,Object> params = new HashMap<>();
        params.put("batchNo", code);

        String data = RestUtils.makeBackendRequestData(params);
        String url = UrlUtils.makeBackendURL("/api/BarcodeReader/readBatchNo");
        RestUtils.postToBackend(url, data, requestResponseListener);
    }
}
