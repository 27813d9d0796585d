/*
 * Stand-in for the social sign-in SDK's entry point, written from this app's calls
 * (FragmentAuthorization): initialising only remembers the application context. No network.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context != null) {
            sApplicationContext = context.getApplicationContext();
        }
    }
}
