/*
 * Pairs a billing response code with a message; only code 0 counts as success, so every other
 * code, IabHelper's own negative ones included, is a failure.
 */
package com.jalneno.splishisplashi.util;

public class IabResult {

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return mMessage + " (response " + mResponse + ")";
    }


    private int mResponse;
    private String mMessage;
}
