// Stand-in for SocialAuth's SocialAuthListener: the sign-in service cannot be had here; SocialAuthAdapter's
// stand-in calls onExecute with the provider's name and the answer.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError error);
}
