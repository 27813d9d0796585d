/*
 * Stand-in for the social sign-in SDK's graph response, written from this app's calls
 * (FragmentAuthorization only checks it for null): it wraps the JSON returned.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJsonObject;

    public GraphResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + mJsonObject + "}";
    }
}
