// Stand-in for Facebook's Android SDK's LoginBehavior: the sign-in service cannot be had here; no login screen
// is shown, so the behaviour changes nothing.
package com.facebook.login;

public enum LoginBehavior {
    SUPPRESS_SSO
}
