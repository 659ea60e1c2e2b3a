// Stand-in for Google Play services' ConnectionResult: the sign-in service cannot be had here; only what the
// app's code calls, so that it compiles. A result never has a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Always throws; the real class returns quietly when there is no resolution.
        throw new IntentSender.SendIntentException("Google Play services cannot be had here: nothing resolves");
    }
}
