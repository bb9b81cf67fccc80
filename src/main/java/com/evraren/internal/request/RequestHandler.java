package com.evraren.internal.request;

import org.json.JSONObject;

/**
 * Runs each JSON request off the caller's thread and hands its status and body to the listener,
 * on that worker thread.
 */
public class RequestHandler {

    private static RequestHandler sInstance = null;

    public static RequestHandler getInstance() {
        if (sInstance == null) {
            sInstance = new RequestHandler();
        }
        return sInstance;
    }

    public void request(final JSONObject request, final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonRequest jsonRequest = new JsonRequest(request);
                jsonRequest.exec();
                if (listener != null) {
                    listener.onResponse(jsonRequest.path(), jsonRequest.method(), jsonRequest.getResponseCode(),
                            jsonRequest.getResponseBody());
                }
            }
        }).start();
    }
}
