/*
 * Stand-in for the social sign-in SDK's error type, written from this app's calls
 * (FragmentAuthorization reads getMessage()).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }
}
