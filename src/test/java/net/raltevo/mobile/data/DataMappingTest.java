package net.raltevo.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.android.volley.Request;

import net.raltevo.mobile.data.request.MyJsonArrayRequest;
import net.raltevo.mobile.data.request.MyJsonObjectRequest;
import net.raltevo.mobile.data.request.MyJsonRequest;
import net.raltevo.mobile.production.mtask.MachineCenterTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DataUtils' JSON-to-model mapping: Gson reads the body, Jackson maps it to the model; and the
 * request classes' params beside the JSON body. Runs under
 * Robolectric because a failed mapping logs through android.util.Log.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMappingTest {

    @Test
    public void isoDateAndNumbersMapToTheModel() {
        Map<String, Object> body = DataUtils.jsonToMap(
                "{\"result\":{\"id\":5,\"code\":\"T-1\",\"plannedStartDate\":\"2024-05-01T08:00:00.000+0000\"}}");
        // Gson reads every number as a Double
        assertEquals(5.0, (Double) ((Map) body.get("result")).get("id"), 0);
        MachineCenterTask task = DataUtils.mapToObject((Map) body.get("result"), MachineCenterTask.class);
        assertEquals(Long.valueOf(5), task.id);
        assertEquals("T-1", task.code);
        assertEquals(1714550400000L, task.plannedStartDate.getTime());
    }

    @Test
    public void anEpochNumberDateLosesTheWholeObject() {
        Map<String, Object> body = DataUtils.jsonToMap(
                "{\"result\":[{\"id\":5,\"code\":\"T-1\",\"plannedStartDate\":1714550400000}]}");
        List<Map> rows = (List<Map>) body.get("result");
        // the epoch millis arrive as a Double, which Jackson will not read as a Date
        assertNull(DataUtils.mapToObject(rows.get(0), MachineCenterTask.class));
        List<MachineCenterTask> tasks = DataUtils.mapToObjects(rows, MachineCenterTask.class);
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void aRequestsParamsAreSentBesideItsJsonBody() {
        Map<String, String> params = Collections.singletonMap("lot", "L 1");
        String url = "http://host/api/x";
        assertEquals(url + "?lot=L+1", new MyJsonRequest(r -> { }, Request.Method.POST, url, "{}", params, null).getUrl());
        assertEquals(url + "?lot=L+1", new MyJsonObjectRequest(r -> { }, Request.Method.POST, url, "{}", params, null).getUrl());
        assertEquals(url + "?lot=L+1", new MyJsonArrayRequest(r -> { }, Request.Method.POST, url, "{}", params, null).getUrl());
        assertEquals(url, new MyJsonRequest(r -> { }, Request.Method.POST, url, "{}", Collections.emptyMap(), null).getUrl());
    }
}
