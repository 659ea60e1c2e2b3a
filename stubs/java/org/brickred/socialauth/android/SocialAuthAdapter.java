// Stand-in for SocialAuth's SocialAuthAdapter: the sign-in service cannot be had here; authorize() signs in
// at once, and the profile is the person of the sign-in settings (stubs/signin.properties, or the file named by
// -Dvelmenix.signin, read at each request); listeners are told on the main thread after the call returns.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.Profile;

import java.util.Locale;

import stubs.SignInSettings;

public class SocialAuthAdapter {
    public enum Provider {
        /**
         * Only these two; the real enum has more providers.
         */
        LINKEDIN, GOOGLEPLUS
    }

    private final DialogListener dialogListener;
    private Provider provider;

    public SocialAuthAdapter(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void authorize(Context context, final Provider provider) {
        this.provider = provider;
        post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("provider", nameOf(provider));
                dialogListener.onComplete(values);
            }
        });
    }

    public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
        final Provider signedIn = provider;
        if (signedIn == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new SocialAuthError("not signed in: call authorize first", null));
                }
            });
            return;
        }
        // A bad settings file throws from this call instead of reaching onError.
        SignInSettings person = SignInSettings.read();
        final Profile profile = new Profile(person.firstName, person.lastName, person.id, person.email);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onExecute(nameOf(signedIn), profile);
            }
        });
    }

    /** The provider's name as listeners are told it: "linkedin", "googleplus". */
    private static String nameOf(Provider provider) {
        return provider.name().toLowerCase(Locale.ROOT);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
