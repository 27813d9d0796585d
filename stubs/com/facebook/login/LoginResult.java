/*
 * Stand-in for the social sign-in SDK's sign-in result, written from this app's calls
 * (FragmentAuthorization): the token and the permissions granted and denied.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginResult {

    private final AccessToken mAccessToken;
    private final Set<String> mGranted;
    private final Set<String> mDenied;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions,
                       Set<String> recentlyDeniedPermissions) {
        mAccessToken = accessToken;
        mGranted = Collections.unmodifiableSet(recentlyGrantedPermissions == null
                ? new LinkedHashSet<String>() : new LinkedHashSet<String>(recentlyGrantedPermissions));
        mDenied = Collections.unmodifiableSet(recentlyDeniedPermissions == null
                ? new LinkedHashSet<String>() : new LinkedHashSet<String>(recentlyDeniedPermissions));
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mGranted;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mDenied;
    }
}
