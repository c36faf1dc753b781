/*
 * Builds JSON bodies for two backend commands, creating a job and changing a job's status. Each
 * body goes to its endpoint through RestUtils.postToBackend. The outcome reaches the caller only
 * through the listener.
 */
package net.raltevo.mobile.production.job;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.RestUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;

public class JobCommand {

    public static void create(String description,
                              Date plannedStart,
                              BigDecimal plannedDurationHour,
                              Long jobTypeId,
                              Long projectId,
                              RequestResponseListener listener) {

        Map<String, Object> params = new HashMap<>();
        params.put("jobTypeId", jobTypeId);
        // The start date is sent as epoch milliseconds. When it is null, the key is still put,
        // with a null value.
        params.put("plannedStart", plannedStart == null ? null : plannedStart.getTime());
        params.put("description", description);
        params.put("projectId", projectId);
        params.put("plannedDurationHour", plannedDurationHour);

        String data = DataUtils.objectToJson(params);
        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/create-new-job");

        RestUtils.postToBackend(url, data, listener);
    }

    public static void changeStatus(Long jobId,
                                    Long newJobStatusId,
                                    Long employeeId,
                                    BigDecimal spentTimeInHours,
                                    RequestResponseListener listener) {

        Map<String, Object> params = new HashMap<>();
        params.put("jobId", jobId);
        params.put("newJobStatusId", newJobStatusId);
        params.put("employeeId", employeeId);
        // spentTimeInHours may be null. JobActivity passes null when the duration dialog is
        // confirmed with an empty field.
        params.put("spentTimeInHours", spentTimeInHours);

        String data = DataUtils.objectToJson(params);
        String url = UrlUtils.makeBackendURL("/api/mfg/mfg-android/change-job-status");

        RestUtils.postToBackend(url, data, listener);
    }
}
