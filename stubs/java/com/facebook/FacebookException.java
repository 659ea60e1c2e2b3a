// Stand-in for Facebook's Android SDK's FacebookException: the sign-in service cannot be had here; only its
// type is used, by FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
