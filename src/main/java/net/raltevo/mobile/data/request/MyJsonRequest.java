/*
 * Volley request that returns the response body as plain text and carries the app's session. On
 * the way out, getHeaders adds the session token, app type, app version and session cookie to the
 * merged headers. getUrl moves params into the query string through withParams, which the object
 * and array requests also use. On the way in, parseNetworkResponse decodes the body and hands the
 * response headers to ApplicationUtils.checkSessionCookie before delivering the text.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.ValidatorUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJsonRequest extends JsonRequest<String> {

    Map<String, String> params;
    Map<String, String> headers;

    /**
     * With this constructor the listener gets both real bodies and the failure marker, so it must
     * tell them apart by their content.
     */
    public MyJsonRequest(int method, String url, String requestBody, Response.Listener<String> listener) {
        super(method, url, requestBody, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are reported to the listener as a 503 status marker
                listener.onResponse("\"HTTP_RESPONSE_STATUS\":503");
            }
        });
    }   //constructor

    /**
     * Uses the caller's error listener instead of the 503 marker, by delegating to the
     * five-argument constructor.
     */
    public MyJsonRequest(Response.Listener<String> listener, Response.ErrorListener errorListener, int method, String url, String requestBody,
                         Map<String, String> params,
                         Map<String, String> headers) {
        this(method, url, requestBody,
                listener, errorListener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    public MyJsonRequest(Response.Listener<String> listener, int method, String url, JSONObject jsonObject,
                         Map<String, String> params,
                         Map<String, String> headers) {
        this(method, url, (jsonObject == null) ? null : jsonObject.toString(),
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    public MyJsonRequest(Response.Listener<String> listener, int method, String url, JSONArray jsonArray,
                         Map<String, String> params,
                         Map<String, String> headers) {
        this(method, url, (jsonArray == null) ? null : jsonArray.toString(),
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    public MyJsonRequest(Response.Listener<String> listener, int method, String url, String requestBody,
                         Map<String, String> params,
                         Map<String, String> headers) {
        this(method, url, requestBody,
                listener);

        this.params = params;
        this.headers = headers;
    }   //constructor

    /**
     * params and headers stay null here, so the URL is unchanged and only the default and session
     * headers are sent.
     */
    public MyJsonRequest(int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }   //constructor

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            Log.d("parseNetworkResponse: ", jsonString);

            ApplicationUtils.get().checkSessionCookie(response.headers);

            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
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

        String sessionToken = ApplicationUtils.getSessionToken();

        if (!sessionToken.isEmpty())
            allHeaders.put("sessionToken", sessionToken);

        allHeaders.put("appType", "PRODUCTION_MOBILE");

        if (ApplicationUtils.version != null)
            allHeaders.put("userMfgAppVersion", ApplicationUtils.version);

        ApplicationUtils.get().addSessionCookie(allHeaders);

        return allHeaders;
    }

    /**
     * The body carries the JSON text, so the caller's params go into the query string, encoded as
     * the base request would encode them as a body. Without params the URL is unchanged.
     */
    @Override
    public String getUrl() {
        return withParams(super.getUrl(), params, getParamsEncoding());
    }

    static String withParams(String url, Map<String, String> params, String encoding) {
        if (!ValidatorUtils.isTrue(params)) return url;
        StringBuilder query = new StringBuilder(url);
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), encoding)).append('=')
                        .append(URLEncoder.encode(param.getValue(), encoding));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return query.toString();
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
