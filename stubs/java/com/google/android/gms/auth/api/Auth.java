// Stand-in for Google Play services' Auth: the sign-in service cannot be had here; only what the app's code
// names so that it compiles.
package com.google.android.gms.auth.api;

public final class Auth {
    /** The sign-in API a GoogleApiClient.Builder is asked to add; it adds nothing here. */
    public static final Object GOOGLE_SIGN_IN_API = new Object();

    private Auth() {
    }
}
