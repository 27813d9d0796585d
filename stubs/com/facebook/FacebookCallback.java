/*
 * Stand-in for the social sign-in SDK's result callback, written from this app's calls
 * (FragmentAuthorization).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
