/*
 * Swaps one schedule fragment at a time into fragment_container. The tabs and the back icon go
 * through onClick, and onBackPressed reads the static namefrag to choose between showing a list
 * again and leaving the activity.
 */
package com.velmenix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenix.schedulefrag.AddNewDriveSchedule;
import com.velmenix.schedulefrag.AddNewRideSchedule;
import com.velmenix.schedulefrag.DriveScheduleFrag;
import com.velmenix.schedulefrag.RideScheduleFrag;

// Hosts the schedule screens: the drive schedules first, a tab to the ride schedules. The screens that add a
// schedule lie over their list (namefrag names the screen shown); back from them shows the list anew.
public class ScheduleActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it outlives this activity and keeps the last value written to it. It is compared
     * against full class names.
     */
    public static String namefrag;
    TextView tDrive, tRide;
    ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tDrive = (TextView) findViewById(R.id.tFirst);
        tRide = (TextView) findViewById(R.id.tSecond);
        tDrive.setText("DRIVE");
        tRide.setText("RIDE");
        imgBack.setOnClickListener(this);
        tDrive.setOnClickListener(this);
        tRide.setOnClickListener(this);
        // After recreation the fragment manager restores the fragment that was shown, so only a
        // fresh start adds the drive list.
        if (savedInstanceState == null)
            show(new DriveScheduleFrag());
    }

    private void show(Fragment fragment) {
        // replace keeps a single fragment in the container. commitAllowingStateLoss lets a swap
        // made after state saving go through instead of throwing, but that change can be lost on
        // restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack)
            onBackPressed();
        else if (v == tDrive)
            show(new DriveScheduleFrag());
        else if (v == tRide)
            show(new RideScheduleFrag());
    }

    @Override
    public void onBackPressed() {
        // If namefrag is AddNewRideSchedule's name, back shows a fresh RideScheduleFrag and the
        // activity stays. Any other value, null included, falls through to normal back handling.
        if (AddNewDriveSchedule.class.getName().equals(namefrag))
            show(new DriveScheduleFrag());
        else if (AddNewRideSchedule.class.getName().equals(namefrag))
            show(new RideScheduleFrag());
        else
            super.onBackPressed();
    }
}
