/*
 * Stand-in for the social sign-in SDK's activity-result router, written from this app's calls
 * (FragmentAuthorization). This stand-in delivers sign-in results itself, so onActivityResult
 * never has anything to handle and returns false.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
