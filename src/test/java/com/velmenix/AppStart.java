/*
 * Resolves the launcher activity from the package manager and builds it through its full lifecycle
 * under Robolectric. It then drains the main looper for three seconds and prints the activity's
 * class, any activity it started next, and every visible text on its screen.
 */
package com.velmenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The host's part of the start (./run.sh start): starts the launcher activity the manifest declares,
// lets it run, and prints what its screen shows.
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.velmenix");
        // get(0) takes the first match; with no launcher activity declared for the package this
        // throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
        // Polls for three seconds rather than idling once, so work that other threads post back
        // later still runs before the screen is read.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("== " + activity.getClass().getSimpleName()
                + (next != null ? " (went on to " + next.getComponent().getShortClassName() + ")" : ""));
        for (String text : texts(activity.getWindow().getDecorView()))
            System.out.println(text);
    }
}
