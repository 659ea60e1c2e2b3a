package com.velmenix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

// Hosts one screen opened on its own: the fragment class the intent names, with the intent's extras as its arguments
public class HostActivity extends AppCompatActivity {

    public static Intent of(Context context, Class<? extends Fragment> screen) {
        return new Intent(context, HostActivity.class).putExtra("screen", screen.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        if (savedInstanceState == null) {
            Fragment screen = Fragment.instantiate(this, getIntent().getStringExtra("screen"), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, screen).commit();
        }
    }
}
