package com.velmenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velmenix.profile.ProfileFrag;

// Hosts the profile screens
public class ProfileActivity extends AppCompatActivity {
    public static String nameProfilefrag;
    public static boolean enteredCarDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ProfileFrag()).commit();
    }
}
