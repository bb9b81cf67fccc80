/*
 * Receives a finished request's URL, method, HTTP status and response body.
 */
package com.evraren.internal.request;

public interface ResponseListener {
    void onResponse(String url, String method, int responseCode, String response);
}
