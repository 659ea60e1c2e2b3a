package com.velmenix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.drivefrag.AllDriveTrips;
import com.velmenix.drivefrag.DriveCurrentDetails;
import com.velmenix.drivefrag.DriveHistoryFrag;
import com.velmenix.drivefrag.DriveRiderFullDetails;
import com.velmenix.drivefrag.DriveSelectRiders;
import com.velmenix.drivefrag.DrivingFrag;

// Hosts the drive screens: first the drive trips (AllDriveTrips: it clears the stored driverId, opens a trip as the
// current drive or the drive under way, or offers a new one, as its own tabs and the history's expect); a tab to the
// history. Back from a rider's details goes to the screen that opened them (Constants.fromSearch, fromDriving, fromCurrent).
public class DriveActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static and reassigned on every onCreate, so the fragments can reach the tabs and the back
     * icon.
     */
    public static LinearLayout tab;
    public static TextView tDriveHistory;
    public static ImageView imgBack;
    public static String namefrag;
    public static boolean drivingFlag;
    TextView tDriveNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        tab = (LinearLayout) findViewById(R.id.tab);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tDriveNow = (TextView) findViewById(R.id.tFirst);
        tDriveHistory = (TextView) findViewById(R.id.tSecond);
        tDriveNow.setText("DRIVE");
        tDriveHistory.setText("HISTORY");
        imgBack.setOnClickListener(this);
        tDriveNow.setOnClickListener(this);
        tDriveHistory.setOnClickListener(this);
        // After recreation the fragment manager restores the shown fragment, so only a fresh start
        // adds the first one.
        if (savedInstanceState == null)
            show(firstFragment());
    }

    private Fragment firstFragment() {
        return new AllDriveTrips();
    }

    @Override
    public void onBackPressed() {
        // namefrag must hold the rider details class name. fromSearch is checked before
        // fromDriving, and DriveCurrentDetails is the fallback.
        if (DriveRiderFullDetails.class.getName().equals(namefrag))
            show(Constants.fromSearch ? new DriveSelectRiders() : Constants.fromDriving ? new DrivingFrag() : new DriveCurrentDetails());
        else
            super.onBackPressed();
    }

    private void show(Fragment fragment) {
        // No back stack, so system Back leaves the activity except from the rider details.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            // The back icon behaves exactly like system Back.
            onBackPressed();
        } else if (v == tDriveNow) {
            show(firstFragment());
        } else if (v == tDriveHistory) {
            Bundle b = new Bundle();
            b.putBoolean("fromFirst", false);
            DriveHistoryFrag history = new DriveHistoryFrag();
            history.setArguments(b);
            show(history);
        }
    }
}
