package com.velmenix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.view.ViewGroup;

// Hosts one screen opened on its own: the fragment class the intent names, with the intent's extras as its arguments
public class HostActivity extends AppCompatActivity {

    /**
     * The class travels by name and onCreate builds it with Fragment.instantiate, so it needs a
     * public no-argument constructor. All extras, "screen" included, become its arguments.
     */
    public static Intent of(Context context, Class<? extends Fragment> screen) {
        return new Intent(context, HostActivity.class).putExtra("screen", screen.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // After a restore the fragment manager brings the screen back itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment screen = Fragment.instantiate(this, getIntent().getStringExtra("screen"), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, screen).commit();
        }
        // The dashboard screens load their lists when the window's shared element enter transition ends. Opened on its
        // own no shared element comes in, so once the screen shows, that transition is run on it as it is (nothing moves).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                    TransitionManager.beginDelayedTransition(decor, getWindow().getSharedElementEnterTransition());
                    // Running the pre-draw pass now starts the delayed transition at once instead
                    // of on the next frame.
                    decor.getViewTreeObserver().dispatchOnPreDraw();
                }
            });
    }
}
