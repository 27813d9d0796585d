/*
 * Stand-in for the in-app billing helper's result, written from this app's calls (BuyStarsDialog,
 * ChatActivity): a response code (IabHelper.BILLING_RESPONSE_RESULT_OK means success) and a
 * message.
 */
package com.lorvino.billingutils;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message == null ? "" : message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
