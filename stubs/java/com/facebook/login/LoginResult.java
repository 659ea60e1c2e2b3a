// Stand-in for Facebook's Android SDK's LoginResult: the sign-in service cannot be had here; LoginManager's
// stand-in hands it to the callback, every asked permission granted.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return Collections.emptySet();
    }
}
