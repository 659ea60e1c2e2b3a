// Stand-in for Google Play services' GoogleSignInAccount: the sign-in service cannot be had here; only the
// members the app's code reads, so that it compiles (nothing here makes one).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String email;
    private final Set<Scope> grantedScopes;

    public GoogleSignInAccount(String id, String displayName, String email, Set<Scope> grantedScopes) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
