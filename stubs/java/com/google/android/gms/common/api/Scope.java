// Stand-in for Google Play services' Scope: the sign-in service cannot be had here; only the type, so that
// the app's code compiles.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
