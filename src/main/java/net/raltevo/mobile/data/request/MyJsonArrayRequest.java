/*
 * Volley request that sends an optional JSON body, given as an object, an array or raw text, and
 * delivers the response as a JSONArray. Each convenience constructor turns its body into text,
 * delegates to the base constructor and then stores the caller's query params and extra headers.
 * getUrl, getHeaders and getParams merge these in when Volley asks for them. Failures go to a
 * default error listener that only logs them.
 */
package net.raltevo.mobile.data.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ValidatorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJsonArrayRequest extends JsonRequest<JSONArray> {

    /**
     * Caller's params, null when the base constructor is used alone. getUrl appends them to the
     * query string.
     */
    Map<String, String> params;
    /**
     * Extra headers laid over Volley's defaults in getHeaders.
     */
    Map<String, String> headers;


    /**
     * Errors, including parse failures from parseNetworkResponse, only reach the log, so the
     * listener is never told that a request failed.
     */
    public MyJsonArrayRequest(int method, String url, String requestBody, Response.Listener<JSONArray> listener) {
        super(method, url, requestBody, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Request Error: ", "" + error);
            }
        });
    }   //constructor

    /**
     * A null jsonObject becomes a null body. params and headers are set after delegation, so the
     * base constructor leaves them null.
     */
    public MyJsonArrayRequest(Response.Listener<JSONArray> listener, int method, String url, JSONObject jsonObject,
                              Map<String, String> params,
                              Map<String, String> headers) {
        this(method, url, (jsonObject == null) ? null : jsonObject.toString(),
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    public MyJsonArrayRequest(Response.Listener<JSONArray> listener, int method, String url, JSONArray jsonArray,
                              Map<String, String> params,
                              Map<String, String> headers) {
        this(method, url, (jsonArray == null) ? null : jsonArray.toString(),
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    public MyJsonArrayRequest(Response.Listener<JSONArray> listener, int method, String url, String requestBody,
                              Map<String, String> params,
                              Map<String, String> headers) {
        this(method, url, requestBody,
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            Log.d("parseNetworkResponse: ", jsonString);

            return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> allHeaders = new HashMap<>();
        Map<String, String> defaultHeaders = super.getHeaders();

        if (ValidatorUtils.isTrue(defaultHeaders))
            allHeaders.putAll(defaultHeaders);

        if (ValidatorUtils.isTrue(headers))
            allHeaders.putAll(headers);

        return allHeaders;
    }

    /**
     * The body carries the JSON text, so the caller's params go into the query string, encoded as
     * the base request would encode them as a body. Without params the URL is unchanged.
     */
    @Override
    public String getUrl() {
        return MyJsonRequest.withParams(super.getUrl(), params, getParamsEncoding());
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> allParams = new HashMap<>();
        Map<String, String> defaultParams = super.getParams();

        if (ValidatorUtils.isTrue(defaultParams))
            allParams.putAll(defaultParams);

        if (ValidatorUtils.isTrue(params))
            allParams.putAll(params);


        return allParams;
    }

}
