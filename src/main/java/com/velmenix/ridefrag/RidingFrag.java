/*
 * Runs one GetRide request each time the view is initialised or Refresh is tapped, but only while
 * a network is up; otherwise a snackbar offers to try again. GetRide reads the rider id and token
 * from the inherited preferences sp and fills its own fields in the background. onPostExecute then
 * either fills the seven text views or, for a closed trip, queues a feedback key and swaps this
 * fragment for PaymentDetailFrag. onResume publishes this fragment's class name and a riding flag
 * in RideActivity's static fields, and the closed-trip branch clears that flag just before the
 * swap.
 */
package com.velmenix.ridefrag;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.RideActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// What the rider sees while riding: the current ride's driver, source, destination and status, read from the
// rider trip (GET trip/rider/{riderId}), with a refresh. When the driver has closed the trip (statusCode 4,
// or 6 once settled) it goes on to PaymentDetailFrag, which loads the trip's summary itself; a driver the rider
// has not rated yet is kept in rideFeedbackDriver, as Feedback and FeedbackFragment read it.
public class RidingFrag extends CommonFragment {
    TextView tDriver, tMobile, tCar, tSource, tDest, tTime, tStatus;
    Button bRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_riding, null);
    }

    @Override
    public void init(View view) {
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        tDriver = (TextView) view.findViewById(R.id.tRidingDriver);
        tMobile = (TextView) view.findViewById(R.id.tRidingMobile);
        tCar = (TextView) view.findViewById(R.id.tRidingCar);
        tSource = (TextView) view.findViewById(R.id.tRidingSource);
        tDest = (TextView) view.findViewById(R.id.tRidingDest);
        tTime = (TextView) view.findViewById(R.id.tRidingTime);
        tStatus = (TextView) view.findViewById(R.id.tRidingStatus);
        bRefresh = (Button) view.findViewById(R.id.bRidingRefresh);
        bRefresh.setOnClickListener(this);
        setGothicFont(view, new int[]{R.id.tRidingHeading, R.id.tRidingDriver, R.id.tRidingMobile, R.id.tRidingCar,
                R.id.tRidingSource, R.id.tRidingDest, R.id.tRidingTime, R.id.tRidingStatus, R.id.bRidingRefresh});
        refresh();
    }

    private void refresh() {
        if (cd.isConnectingToInternet())
            new GetRide().execute();
        else
            snackBarWithButton("No internet connection!", "TRY AGAIN");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bRidingRefresh)
            refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The class name and flag tell RideActivity that the riding screen is showing;
        // onPostExecute sets ridingFrag back to false when it leaves for payment.
        RideActivity.nameRidefrag = getClass().getName();
        RideActivity.ridingFrag = true;
    }

    // "2016-05-20T10:30" -> "20/05/2016 10:30 AM"
    private String tripTime(String time) {
        // Splits on "T", then the date on "-" and the time on ":", reorders the date to
        // day/month/year and turns the hour into 12-hour form: 13 gives 1 PM, 00 gives 12 AM, 12
        // stays 12 PM, and 09 becomes 9 without padding. Only the first two characters of the
        // minutes part are kept, so "10:30:00" keeps "30".
        try {
            String[] dateTime = time.split("T");
            String[] d = dateTime[0].split("-");
            String[] t = dateTime[1].split(":");
            int hours = Integer.parseInt(t[0]);
            String timeSet = hours >= 12 ? "PM" : "AM";
            if (hours > 12)
                hours -= 12;
            else if (hours == 0)
                hours = 12;
            return d[2] + "/" + d[1] + "/" + d[0] + " " + hours + ":" + t[1].substring(0, 2) + " " + timeSet;
        } catch (RuntimeException e) {
            // Malformed input, such as a value without "T" or a minutes part shorter than two
            // characters, throws a RuntimeException, and the text is then shown as received.
            return time;
        }
    }

    private class GetRide extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        /**
         * When parsing stops early these fields keep their defaults: code 0 and status "" send
         * onPostExecute to the error snackbar, and a missing requestUserId leaves driver, mobile
         * and car empty after their labels.
         */
        int code = 0, statusCode = 0;
        String status = "", source, dest, time, tripStatus, requestStatus, driver = "", mobile = "", car = "", feedback;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Getting your ride");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
            HttpConnectionParams.setSoTimeout(httpParameters, 8000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.ridehub.example/api/v1/trip/rider/" + sp.getString("riderId", null));
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                JSONObject json = new JSONObject(EntityUtils.toString(httpClient.execute(httpGet).getEntity()));
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                // getInt and getString throw on a missing statusCode, sourceName, destinationName
                // or tripStartTime. Because code and status are already set by then, onPostExecute
                // still takes its success branch with whatever fields were read.
                if (code == 200 && status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");
                    statusCode = data.getInt("statusCode");
                    source = data.getString("sourceName");
                    dest = data.getString("destinationName");
                    time = data.getString("tripStartTime");
                    tripStatus = data.optString("status");
                    requestStatus = data.optString("requestStatus");
                    JSONObject requestUser = data.optJSONObject("requestUserId");
                    if (requestUser != null) {
                        driver = requestUser.optString("fname") + " " + requestUser.optString("lname");
                        mobile = requestUser.optString("mobileNumber");
                        car = (requestUser.optString("carMake") + " " + requestUser.optString("carModel")).trim();
                        JSONObject requestTrip = data.optJSONObject("requestTripId");
                        // The feedback key is built only when both nested objects exist. Its
                        // layout is driver name, "_", source "-" destination, "_", driver _id,
                        // "_", trip _id, "_", riderId, so driver "A B", places X and Y, ids u1, t1
                        // and rider r1 give "A B_X-Y_u1_t1_r1".
                        if (requestTrip != null)
                            feedback = driver + "_" + source + "-" + dest + "_" + requestUser.optString("_id") + "_"
                                    + requestTrip.optString("_id") + "_" + sp.getString("riderId", "");
                    }
                }
            } catch (IOException | JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before the isAdded check so it does not stay up when the
            // fragment has already left its activity; past that check, getActivity and the views
            // can be used.
            if (pd.isShowing())
                pd.dismiss();
            if (!isAdded())
                return;
            if (code == 200 && status.equals("success")) {
                if (statusCode == 4 || statusCode == 6) {
                    // the driver has ended the trip: on to its payment summary
                    if (feedback != null && !sp.getString("feedback_ride", "false").equalsIgnoreCase("true")) {
                        // A key is queued only when one was built and "feedback_ride" is not
                        // "true" in any letter case. A copy is edited because the set returned by
                        // getStringSet must not be modified, and adding the same key again still
                        // leaves a single entry.
                        Set<String> pending = new HashSet<>(sp.getStringSet("rideFeedbackDriver", new HashSet<String>()));
                        pending.add(feedback);
                        sp.edit().putStringSet("rideFeedbackDriver", pending).apply();
                    }
                    RideActivity.ridingFrag = false;
                    // commitAllowingStateLoss lets the swap go through even after the activity has
                    // saved its state, which a plain commit would reject with an exception.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new PaymentDetailFrag()).commitAllowingStateLoss();
                    return;
                }
                tDriver.setText("Driver: " + driver);
                tMobile.setText("Mobile: " + mobile);
                tCar.setText("Car: " + car);
                tSource.setText("From: " + source);
                tDest.setText("To: " + dest);
                tTime.setText("Start time: " + tripTime(time));
                // The trip's own status is preferred, and the request status is shown only when
                // isEmpty reports the trip status as empty; underscores become spaces, so "a_b"
                // shows as "a b".
                String shown = isEmpty(tripStatus) ? requestStatus : tripStatus;
                tStatus.setText("Status: " + (shown == null ? "" : shown.replace('_', ' ')));
            } else {
                snackBarOnly("Can't get your ride. Try again!");
            }
        }
    }
}
