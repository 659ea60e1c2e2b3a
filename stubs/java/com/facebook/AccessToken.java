// Stand-in for Facebook's Android SDK's AccessToken: the sign-in service cannot be had here; LoginManager's
// stand-in sets the current token, granted the asked permissions, when it signs the settings' person in.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(Collection<String> permissions, Date expires) {
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.expires = expires;
    }

    /** The token of the last sign-in, or null (also set to null to be signed out). */
    public static AccessToken getCurrentAccessToken() {
        // Memory only here; the SDK also stores the token on the device.
        return AppState.get().accessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AppState.get().accessToken = accessToken;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return !expires.after(new Date());
    }
}
