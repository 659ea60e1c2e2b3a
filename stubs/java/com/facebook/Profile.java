// Stand-in for Facebook's Android SDK's Profile: the sign-in service cannot be had here; LoginManager's stand-in
// sets the current profile from the sign-in settings, and setting it tells every live ProfileTracker.
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;

public final class Profile {
    private final String id;
    private final String firstName;
    private final String lastName;
    private final Uri linkUri;

    public Profile(String id, String firstName, String lastName, Uri linkUri) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.linkUri = linkUri;
    }

    public static Profile getCurrentProfile() {
        return AppState.get().profile;
    }

    public static void setCurrentProfile(Profile profile) {
        AppState state = AppState.get();
        Profile old = state.profile;
        state.profile = profile;
        if (old != profile) {
            // Trackers are told synchronously here; the SDK tells them through a local broadcast.
            for (ProfileTracker tracker : new ArrayList<>(state.trackers)) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Uri getLinkUri() {
        return linkUri;
    }
}
