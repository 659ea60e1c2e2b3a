// Stand-in for SocialAuth's DialogListener: the sign-in service cannot be had here; SocialAuthAdapter's
// stand-in calls onComplete for each sign-in.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
