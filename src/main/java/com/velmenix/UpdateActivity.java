package com.velmenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velmenix.updateFrag.LocationInfo;

// Hosts the location and route updates a user makes before driving or riding: home and office (LocationInfo),
// which goes on to the routes between them (RouteInfo), then to the drive or ride screens
public class UpdateActivity extends AppCompatActivity {
    public static String nameUpdatefrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // On a restore the fragment manager brings back whichever update screen was showing,
        // LocationInfo or a later one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new LocationInfo()).commit();
    }
}
