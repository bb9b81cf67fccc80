/*
 * Carries an IabResult through a throw; its message is the result's composed text, so both
 * constructors give the same message for the same code and text.
 */
package com.evraren.purchase.google;

/**
 * A billing operation that failed, with its result.
 */
public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return mResult;
    }
}
