// Stand-in for Facebook's Android SDK's ProfileTracker: the sign-in service cannot be had here; a tracker is
// live from its creation until stopTracking(), and Profile.setCurrentProfile tells every live one.
package com.facebook;

public abstract class ProfileTracker {
    public ProfileTracker() {
        AppState.get().trackers.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        AppState.get().trackers.remove(this);
    }
}
