package com.velmenix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.ridefrag.RideCurrentDetails;
import com.velmenix.ridefrag.RideFirstFrag;
import com.velmenix.ridefrag.RideMyRides;

// Hosts the ride screens: the current ride if there is one, else asking for a ride; a tab to my rides
public class RideActivity extends AppCompatActivity implements View.OnClickListener {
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

    private Fragment firstFragment() {
        SharedPreferences sp = getSharedPreferences("Green Pool", MODE_PRIVATE);
        return sp.getString("riderId", null) != null ? new RideCurrentDetails() : new RideFirstFrag();
    }

    private void show(Fragment fragment) {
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
            b.putBoolean("fromFirst", false);
            RideMyRides rides = new RideMyRides();
            rides.setArguments(b);
            show(rides);
        }
    }
}
