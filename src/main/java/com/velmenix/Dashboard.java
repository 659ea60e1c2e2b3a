/*
 * Shows the signed-in user's figures, fetched from the achievements endpoint with the stored
 * userId and token, and routes each figure, the section buttons and the wallet to their screens. A
 * static flag in Constants decides whether a resume fetches again: onCreate sets it, and a
 * successful fetch clears it, so later resumes keep the figures already shown. Every resume also
 * checks the two stored feedback sets and opens the feedback screen while either holds entries.
 * Drive and Ride go to their sections only once sign-up recorded a location, otherwise to
 * UpdateActivity first.
 */
package com.velmenix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velmenix.accountsfrag.AccFragFirst;
import com.velmenix.dashboardicons.Co2Redu;
import com.velmenix.dashboardicons.Friends;
import com.velmenix.dashboardicons.FuelSaved;
import com.velmenix.dashboardicons.MoneySaved;
import com.velmenix.feedbackfrag.FeedbackFragment;
import com.velmenix.utilities.ConnectionDetector;

import java.io.IOException;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// The signed-in user's home: their figures (each opens its detail screen), pending trip feedback,
// and the ways to Drive, Ride and the Profile
public class Dashboard extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sp;
    TextView tCo2, tFuel, tMoney, tFriends;
    /**
     * Start as "0" and keep their last values when a fetch fails.
     */
    String co2 = "0", fuel = "0", money = "0", friends = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        sp = getSharedPreferences("Green Pool", MODE_PRIVATE);
        tCo2 = (TextView) findViewById(R.id.tCo2);
        tFuel = (TextView) findViewById(R.id.tFuel);
        tMoney = (TextView) findViewById(R.id.tMoney);
        tFriends = (TextView) findViewById(R.id.tFriends);
        for (int id : new int[]{R.id.tCo2, R.id.tFuel, R.id.tMoney, R.id.tFriends, R.id.bDrive, R.id.bRide, R.id.bProfile})
            findViewById(id).setOnClickListener(this);
        findViewById(R.id.bWallet).setOnClickListener(this);
        // Set on each creation so the first onResume always fetches.
        Constants.doDashboardCall = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Constants.doDashboardCall) {
            if (new ConnectionDetector(this).isConnectingToInternet())
                new GetAchievements().execute();
            else
                Snackbar.make(findViewById(R.id.coordinatorLayout), "No internet connection!", Snackbar.LENGTH_LONG).show();
        }
        // Runs on every resume, so the feedback screen opens again each time while either set is
        // non-empty.
        showPendingFeedback();
    }

    // a finished drive or ride that left its feedback pending
    private void showPendingFeedback() {
        Set<String> drive = sp.getStringSet("feedback_drive", null);
        Set<String> ride = sp.getStringSet("rideFeedbackDriver", null);
        if ((drive != null && !drive.isEmpty()) || (ride != null && !ride.isEmpty())) {
            // True whenever the drive set has entries, even if the ride set has some too, so drive
            // feedback comes first.
            Constants.driveFeedback = drive != null && !drive.isEmpty();
            startActivity(HostActivity.of(this, FeedbackFragment.class));
        }
    }

    private void showFigures() {
        tCo2.setText("CO2 reduced: " + co2 + " kg");
        tFuel.setText("Fuel saved: " + fuel + " l");
        tMoney.setText("Money saved: Rs " + money);
        tFriends.setText("Friends: " + friends);
    }

    private void open(Class<? extends Fragment> screen, String value) {
        // The figure travels to the detail screen as the "value" extra.
        startActivity(HostActivity.of(this, screen).putExtra("value", value));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tCo2:
                open(Co2Redu.class, co2);
                break;
            case R.id.tFuel:
                open(FuelSaved.class, fuel);
                break;
            case R.id.tMoney:
                open(MoneySaved.class, money);
                break;
            case R.id.tFriends:
                open(Friends.class, friends);
                break;
            case R.id.bDrive:
                openSection(DriveActivity.class, true);
                break;
            case R.id.bRide:
                openSection(RideActivity.class, false);
                break;
            case R.id.bProfile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.bWallet:
                startActivity(HostActivity.of(this, AccFragFirst.class));
                break;
        }
    }

    // a user who has not saved home and office yet saves them first (and a driver the routes between them);
    // UpdateActivity then goes on to the section
    private void openSection(Class<?> section, boolean drive) {
        // fromDrive and ride are always set opposite to each other.
        Constants.fromDrive = drive;
        Constants.ride = !drive;
        // The "location" flag written at sign-up picks the target: true opens the section, false
        // or absent opens UpdateActivity.
        startActivity(new Intent(this, sp.getBoolean("location", false) ? section : UpdateActivity.class));
    }

    private class GetAchievements extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect and the read timeout are 8 seconds; a timeout throws an
            // IOException, which leaves the figures unchanged.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/achievements");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                JSONObject json = new JSONObject(EntityUtils.toString(httpClient.execute(httpGet).getEntity()));
                if (json.getString("status").equals("success") && json.getInt("code") == 200) {
                    JSONObject data = json.getJSONObject("data");
                    // The fields are written on the background thread and read in onPostExecute on
                    // the main thread.
                    co2 = data.getString("co2Reduced");
                    fuel = data.getString("fuelSaved");
                    money = data.getString("moneySaved");
                    friends = data.getString("friends");
                    return true;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // A failed fetch leaves the flag true, so the next resume retries; success stops
            // further fetches until onCreate runs again.
            Constants.doDashboardCall = !done;
            showFigures();
        }
    }
}
