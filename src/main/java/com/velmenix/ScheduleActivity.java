package com.velmenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// Hosts the schedule screens
public class ScheduleActivity extends AppCompatActivity {
    public static String namefrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
    }
}
