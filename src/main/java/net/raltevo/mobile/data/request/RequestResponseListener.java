/*
 * Callback for a request: either an exception, or the response text.
 */
package net.raltevo.mobile.data.request;

public interface RequestResponseListener {
    void onResponseError(Exception e);
    void onResponse(String response);
}
