/*
 * Stand-in for the social sign-in SDK's login manager, written from this app's calls
 * (FragmentAuthorization, Utility) plus LoginButton's use. No network and no sign-in screen:
 * a sign-in attempt ends in onCancel, unless a test has called setTestProfile(me), in which case
 * it ends in onSuccess with a token whose me request returns that profile. Results are posted to
 * the main thread.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {

    private static LoginManager sInstance;
    /** The signed-in profile a test chose; null means every sign-in is cancelled. */
    private static volatile String sTestProfileJson;

    private AccessToken mCurrentAccessToken;
    private int mTokenCounter;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Test hook: the profile (the me request's JSON, e.g. id, email, first_name, last_name,
     * gender, birthday) that the next sign-ins succeed with; null makes them cancel again.
     */
    public static void setTestProfile(JSONObject me) {
        sTestProfileJson = me == null ? null : me.toString();
    }

    /** Forgets the current token. */
    public void logOut() {
        synchronized (this) {
            mCurrentAccessToken = null;
        }
    }

    /**
     * Starts a sign-in asking for the given read permissions; the callback hears the outcome on
     * the main thread (see the class comment). Used by LoginButton.
     */
    public void logIn(Collection<String> permissions, final FacebookCallback<LoginResult> callback) {
        final Set<String> asked = permissions == null
                ? new LinkedHashSet<String>() : new LinkedHashSet<String>(permissions);
        final String profileJson = sTestProfileJson;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profileJson == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                JSONObject me;
                try {
                    me = new JSONObject(profileJson);
                } catch (org.json.JSONException e) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                AccessToken token;
                synchronized (LoginManager.this) {
                    mTokenCounter++;
                    token = new AccessToken("test-token-" + mTokenCounter + "-" + System.currentTimeMillis(),
                            me.optString("id", null), me);
                    mCurrentAccessToken = token;
                }
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token, asked, Collections.<String>emptySet()));
                }
            }
        });
    }
}
