package com.pririvik.app.iab.util;

/**
 * The outcome of a billing step: a billing response code, where 0 is success.
 */
public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
