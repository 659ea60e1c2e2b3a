// Stand-in for Google Play services' GoogleSignInResult: the sign-in service cannot be had here; only the
// members the app's code reads, so that it compiles (nothing here makes one).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    /** A result with no account is a failed sign-in. */
    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
