// Stand-in for Facebook's Android SDK's CallbackManager: the sign-in service cannot be had here; no sign-in
// screen is started, so no activity result is ever Facebook's: LoginManager's stand-in tells its callback itself.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Returns whether the result was Facebook's: never here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
