/*
 * Congratulates a newly signed-up user; its continue button opens Dashboard and finishes this
 * activity, so Back from Dashboard does not come back here.
 */
package com.velmenix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

// Shown once a new user has signed up; leads to the Dashboard
public class CongratsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congrats);
        findViewById(R.id.bContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CongratsActivity.this, Dashboard.class));
                finish();
            }
        });
    }
}
