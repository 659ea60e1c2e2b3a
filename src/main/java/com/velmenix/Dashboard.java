package com.velmenix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// The signed-in user's home
public class Dashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }
}
