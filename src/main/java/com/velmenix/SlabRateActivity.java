/*
 * Hosts SlabRateDetails in fragment_container and gives it the launch intent's extras as its
 * arguments.
 */
package com.velmenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velmenix.slabrates.SlabRateDetails;

// Shows the cost slabs (the "list" it is given, else the backend's)
public class SlabRateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // Only on a fresh start; after recreation the fragment manager restores the details screen
        // with its arguments.
        if (savedInstanceState == null) {
            SlabRateDetails details = new SlabRateDetails();
            details.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, details).commit();
        }
    }
}
