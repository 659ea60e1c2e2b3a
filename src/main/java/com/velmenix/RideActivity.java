package com.velmenix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.ridefrag.AllRideTrips;
import com.velmenix.ridefrag.RideMyRides;

// Hosts the ride screens: first the ride trips (AllRideTrips: it clears the stored riderId, opens a trip as the current
// ride or asks for a new one, as the ride screens' own tabs and the restarts after a cancel or an ended ride expect);
// a tab to my rides
public class RideActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These are static so the ride screens can reach them. Each onCreate points them at the newest
     * activity's views.
     */
    public static LinearLayout tab;
    public static TextView tRideHistory;
    public static ImageView imgBack;
    public static String nameRidefrag;
    public static boolean ridingFrag;
    TextView tRideNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        tab = (LinearLayout) findViewById(R.id.tab);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tRideNow = (TextView) findViewById(R.id.tFirst);
        tRideHistory = (TextView) findViewById(R.id.tSecond);
        tRideNow.setText("RIDE");
        tRideHistory.setText("MY RIDES");
        imgBack.setOnClickListener(this);
        tRideNow.setOnClickListener(this);
        tRideHistory.setOnClickListener(this);
        if (savedInstanceState == null)
            show(firstFragment());
    }

    /**
     * Both first creation and the RIDE tab start a fresh AllRideTrips, so its start-up steps run
     * again on every return to the tab.
     */
    private Fragment firstFragment() {
        return new AllRideTrips();
    }

    private void show(Fragment fragment) {
        // No back stack entry is added, so back and imgBack leave the activity instead of
        // returning to the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            onBackPressed();
        } else if (v == tRideNow) {
            show(firstFragment());
        } else if (v == tRideHistory) {
            Bundle b = new Bundle();
            // RideMyRides gets fromFirst false when it is reached from this tab.
            b.putBoolean("fromFirst", false);
            RideMyRides rides = new RideMyRides();
            rides.setArguments(b);
            show(rides);
        }
    }
}
