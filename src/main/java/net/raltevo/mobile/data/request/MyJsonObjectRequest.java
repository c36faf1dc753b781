/*
 * Volley request that sends an optional JSON body, given as an object, an array or raw text, and
 * delivers the parsed response as a JSONObject. The convenience constructors serialize the body,
 * delegate to the base constructor and keep the caller's params and headers. getUrl puts those
 * params into the query string, and getHeaders and getParams merge them over Volley's defaults.
 * Errors reach only a logging error listener.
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

public class MyJsonObjectRequest extends JsonRequest<JSONObject> {

    /**
     * Caller's query params, left null by the base constructor and added to the URL by getUrl.
     */
    Map<String, String> params;
    /**
     * Extra headers that override Volley's defaults in getHeaders.
     */
    Map<String, String> headers;

    /**
     * The built-in error listener only logs, so a failed request never reaches the response
     * listener.
     */
    public MyJsonObjectRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener) {
        super(method, url, requestBody, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Request Error: ", "" + error);
            }
        });
    }   //constructor

    public MyJsonObjectRequest(Response.Listener<JSONObject> listener, int method, String url, JSONObject jsonObject,
                               Map<String, String> params,
                               Map<String, String> headers) {
        this(method, url, (jsonObject == null) ? null : jsonObject.toString(),
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    /**
     * An array body is allowed even though the response must be an object. A null array sends no
     * body.
     */
    public MyJsonObjectRequest(Response.Listener<JSONObject> listener, int method, String url, JSONArray jsonArray,
                               Map<String, String> params,
                               Map<String, String> headers) {
        this(method, url, (jsonArray == null) ? null : jsonArray.toString(),
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    public MyJsonObjectRequest(Response.Listener<JSONObject> listener, int method, String url, String requestBody,
                               Map<String, String> params,
                               Map<String, String> headers) {
        this(method, url, requestBody,
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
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
