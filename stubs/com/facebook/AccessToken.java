/*
 * Stand-in for the social sign-in SDK's access token, written from this app's calls
 * (FragmentAuthorization passes it from LoginResult to GraphRequest.newMeRequest). It carries
 * the signed-in profile that the me request returns; see LoginManager.setTestProfile.
 */
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private final String mToken;
    private final String mUserId;
    private final String mProfileJson;

    public AccessToken(String token, String userId, JSONObject profile) {
        mToken = token;
        mUserId = userId;
        mProfileJson = profile == null ? null : profile.toString();
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    /** The profile the me request returns, as a fresh copy; null when there is none. */
    JSONObject profile() {
        if (mProfileJson == null) {
            return null;
        }
        try {
            return new JSONObject(mProfileJson);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + mToken + " userId:" + mUserId + "}";
    }
}
