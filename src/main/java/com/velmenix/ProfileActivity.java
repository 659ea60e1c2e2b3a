package com.velmenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velmenix.profile.ProfileFrag;

// Hosts the profile screens
public class ProfileActivity extends AppCompatActivity {
    /**
     * FriendsUsingVelmeNix sets this to its class name in onResume.
     */
    public static String nameProfilefrag;
    public static boolean enteredCarDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // On a restore the fragment manager brings back whichever profile screen was showing, so
        // the first one is added only on first creation.
        if (savedInstanceState == null) {
            // an empty dataJson has the profile screen load the user's details from the backend
            Bundle b = new Bundle();
            b.putString("dataJson", "");
            ProfileFrag profile = new ProfileFrag();
            profile.setArguments(b);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, profile).commit();
        }
    }
}
