// Stand-in for Google Play in-app billing (the Play Billing IabResult): the result of a billing call.
package com.aldevel.app.yourcloset.billing;

/**
 * A billing response code and its message.
 */
public class IabResult {
    static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
