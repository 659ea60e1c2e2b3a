// Part of the stand-in for Facebook's Android SDK: the sign-in service cannot be had here. The SDK keeps the
// current token, profile and profile trackers for the app process; under Robolectric each test runs a new
// Application, so this state belongs to the Application that is current and starts empty with a new one.
package com.facebook;

import android.app.ActivityThread;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

final class AppState {
    private static AppState current;

    private final Application app;
    AccessToken accessToken;
    Profile profile;
    final List<ProfileTracker> trackers = new ArrayList<>();

    private AppState(Application app) {
        this.app = app;
    }

    static AppState get() {
        Application app = ActivityThread.currentApplication();
        if (current == null || current.app != app) {
            current = new AppState(app);
        }
        return current;
    }
}
