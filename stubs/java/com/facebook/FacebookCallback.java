// Stand-in for Facebook's Android SDK's FacebookCallback: the sign-in service cannot be had here; LoginManager's
// stand-in calls onSuccess with the settings' person.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
