/*
 * Pairs a billing response code with text built once in the constructor from SelvasIabHelper's
 * code descriptions; only code 0 counts as success.
 */
package com.evraren.purchase.google;

/**
 * The outcome of a billing operation: the store's response code and a message for it.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message falls back to the code's description alone, e.g. code 8 gives
        // "8:Item not owned"; otherwise the description is appended in brackets.
        if (message == null || message.trim().length() == 0) {
            mMessage = SelvasIabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + SelvasIabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == SelvasIabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
