// Stand-in for SocialAuth's SocialAuthError: the sign-in service cannot be had here; SocialAuthAdapter's
// stand-in hands it to onError when the profile is asked for before a sign-in.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
