// Stand-in for Google Play services' GoogleSignInOptions: the sign-in service cannot be had here; only the
// type, so that the app's code compiles.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
}
