// Stand-in for Facebook's Android SDK's LoginManager: the sign-in service cannot be had here; a sign-in
// answers at once with the person of the sign-in settings (stubs/signin.properties, or the file named by
// -Dvelmenix.signin, read at each sign-in), told on the main thread after the call returns. Like the SDK's state,
// the manager belongs to the app process: under Robolectric each test's new Application gets a new one.
package com.facebook.login;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import stubs.SignInSettings;

public class LoginManager {
    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);
    private static LoginManager instance;

    private final Application app;
    private FacebookCallback<LoginResult> callback;

    private LoginManager(Application app) {
        this.app = app;
    }

    public static LoginManager getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new LoginManager(app);
        }
        return instance;
    }

    /** The callback told of each sign-in; a later registration replaces it. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored; results come by the post below.
        this.callback = callback;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    /**
     * Signs the settings' person in: sets the current AccessToken (granted these permissions) and Profile,
     * then tells the registered callback onSuccess; each live ProfileTracker is told as the profile is set.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // A bad settings file throws here, unlike the SDK, which reports failures to onError.
        SignInSettings person = SignInSettings.read();
        final AccessToken token = new AccessToken(permissions, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        final Profile profile = new Profile(person.id, person.firstName, person.lastName, Uri.parse(person.link));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(profile);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
