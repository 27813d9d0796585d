/*
 * Stand-in for the social sign-in SDK's graph request, written from this app's calls
 * (FragmentAuthorization): only the "me" request exists. executeAsync answers on the main thread
 * with the profile carried by the access token (set by a test through
 * LoginManager.setTestProfile), wrapped in a GraphResponse; with no token or no profile the
 * callback gets (null, null). No network.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) {
                    return;
                }
                JSONObject me = mAccessToken == null ? null : mAccessToken.profile();
                if (me == null) {
                    mCallback.onCompleted(null, null);
                } else {
                    mCallback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }
}
