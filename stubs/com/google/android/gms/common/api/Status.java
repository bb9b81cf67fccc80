/* Stand-in for Google Play services (not served): a result's status code. */
package com.google.android.gms.common.api;

public class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public Status getStatus() {
        return this;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusCode == 0 ? "SUCCESS" : "SIGN_IN_CANCELLED";
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }
}
