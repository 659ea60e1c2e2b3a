/*
 * Chooses the start screen by the loggedIn flag in the Green Pool preferences. For users who are
 * not signed in, it keeps a static Facebook CallbackManager and forwards every activity result to
 * it.
 */
package com.velmenix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.velmenix.signupfrag.FirstPage2;

// The start: a signed-in user goes to the Dashboard, anyone else signs up from the first page
public class SignUpActivity extends AppCompatActivity {
    public static CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing and returning before setContentView means a signed-in user never sees this
        // layout, and callbackManager is not created on that path.
        if (getSharedPreferences("Green Pool", MODE_PRIVATE).getBoolean("loggedIn", false)) {
            startActivity(new Intent(this, Dashboard.class));
            finish();
            return;
        }
        // A new instance is made on each such onCreate and replaces any earlier one held in the
        // static field.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_fragment);
        if (savedInstanceState == null) {
            FirstPage2 firstPage = new FirstPage2();
            // The launch intent's extras, which may be null, become the first page's arguments.
            firstPage.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstPage).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result on so the Facebook SDK can complete a login it started.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
