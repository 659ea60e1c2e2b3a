/*
 * Shows the driver and route of a finished ride, collects a star rating and written feedback, and
 * then closes the rider's trip using two chained background requests. Clicking the complete button
 * starts Rating, which posts the feedback. For cost type 2, when preferences show feedback was
 * already sent, the click goes straight to EndRide instead. A successful Rating records the
 * feedback in preferences and usually chains EndRide, which fetches the rider's trip and opens
 * PaymentDetailFrag when its status code is 4. Both tasks share the progress dialog field and
 * write result fields that their own onPostExecute reads back.
 */
package com.velmenix.ridefrag;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.dashboardicons.MoneySaved;
import com.velmenix.utilities.ImageLoader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends CommonFragment{
    TextView name, place, ratingStar, rating;
    /**
     * status and code hold the EndRide result, while status3 and code3 hold the Rating result. The
     * defaults (empty string and 0) fail every success check, so a request that throws before
     * setting them is treated as a failure.
     */
    String status = "", status3 = "";
    /**
     * costType comes from the arguments, and only the value 2 changes the flow. statusCode is the
     * trip state returned by EndRide: 4 and 6 fill the trip figures, but only 4 opens the payment
     * screen.
     */
    Integer code = 0, code3 = 0, statusCode, costType = 0;
    RideActivity ra;
    EditText feedback;
    ProgressDialog pd;
    ImageView driverImage;
    /**
     * These fields are first filled from the arguments. source and destination are later
     * overwritten by EndRide with the server's names before being passed on.
     */
    String co2, money, destination, source, driverTripId, driverId, fname, lname, data, time, fuelSaved, friends;
    Double totalCost, baseDistance;
    int loader = R.drawable.ic_launcher;
    Button complete;
    RatingBar rate;
    LinearLayout LL_layout;

    public Feedback() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.frag_r_feedback, null);
        ra = new RideActivity();
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an arguments bundle, the driver and route fields stay null and the labels are
        // left untouched. The labels used here are the views bound in init, so init must already
        // have run.
        Bundle b = getArguments();
        if (b != null) {
            driverTripId = b.getString("driverTripId");
            driverId = b.getString("driverId");
            fname = b.getString("fname");
            lname = b.getString("lname");
            source = b.getString("source");
            destination = b.getString("dest");
            costType = b.getInt("costType");

            name.setText(fname + " " + lname);
            place.setText(source + " - " + destination);
            // The profile image is requested by driver id only when external-storage write
            // permission has already been granted. Otherwise driverImage keeps whatever it showed
            // before.
            if (ContextCompat.checkSelfPermission( getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String imageUrl = "https://api.ridehub.example/api/v1/user/" + driverId + "/profileImage";
                ImageLoader imgLoader = new ImageLoader(getActivity());
                imgLoader.DisplayImage(imageUrl, loader, driverImage);
            }
        }
    }

    @Override
    public void init(View view) {
        // Binds every view used later and makes this fragment the click listener of the complete
        // button, which routes taps to onClick.
        rating = (TextView) view.findViewById(R.id.t_feed);
        name = (TextView) view.findViewById(R.id.lvName);
        place = (TextView) view.findViewById(R.id.lvPlace);
        ratingStar = (TextView) view.findViewById(R.id.tRate);
        feedback = (EditText) view.findViewById(R.id.eFeedback);
        driverImage = (ImageView) view.findViewById(R.id.lvDefaultImage);
        complete = (Button) view.findViewById(R.id.bComplete);
        rate = (RatingBar) view.findViewById(R.id.ratingBar);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        complete.setOnClickListener(this);
        feedback.setBackgroundResource(R.drawable.green_stroke);
        // Applies the inherited font helper to exactly these six views; the rating bar and image
        // are not in the list.
        setGothicFont(view, new int[]{R.id.t_feed, R.id.lvName, R.id.lvPlace, R.id.tRate, R.id.eFeedback, R.id.bComplete});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bComplete:
                // A rating of zero stops the flow with a prompt. Example: costType 2 with
                // feedback_ride "true" runs EndRide directly, so the feedback is not posted a
                // second time. Every other rated case runs Rating. Each request is started only
                // after the connectivity check passes.
                if(rate.getRating() > 0){
                        if(costType == 2) {
                            if (sp.getString("feedback_ride","false").equalsIgnoreCase("true")) {
                                if(cd.isConnectingToInternet()) {
                                    new EndRide().execute();
                                } else {
                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                }
                            } else {
                                if(cd.isConnectingToInternet()) {
                                    new Rating().execute();
                                } else {
                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                }
                            }
                        } else {
                            if(cd.isConnectingToInternet()) {
                                new Rating().execute();
                            } else {
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                            }
                        }
                } else {
                    snackBarOnly("Please give stars");
                }
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Stores which fragment is current in the static RideActivity.nameRidefrag. With rider
     * settling enabled and costType 2, it stores "PaymentDetailFrag" instead of this class's name.
     */
    public void onResume() {
        super.onResume();
        if(Constants.enableRiderSettle) {
            if(costType == 2) {
                RideActivity.nameRidefrag = "PaymentDetailFrag";
            } else {
                RideActivity.nameRidefrag = getClass().getName();
            }
        } else {
            RideActivity.nameRidefrag = getClass().getName();
        }
    }

    /**
     * Posts the rating and feedback text, and on success decides whether to chain EndRide or
     * finish the activity.
     */
    private class Rating extends AsyncTask<Void, Void, Void>
    {
        protected void onPreExecute(){
            super.onPreExecute();
            // pd is a fragment field shared with EndRide. This onPostExecute dismisses it before
            // EndRide can replace it with its own dialog.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Rating...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... param)
        {
            // Both the connect and read timeouts are 8000 ms. Exceeding either raises the timeout
            // exceptions handled in the first catch.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost;
            httpPost = new HttpPost("https://api.ridehub.example/api/v1/trip/feedback");
            // The session token comes from preferences; if it is missing, getString returns null
            // for the header value.
            httpPost.setHeader("token",sp.getString("tokenId", null));
            httpPost.setHeader("mobile",  "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try
            {
                // userId is the driver being rated and ratedBy is the signed-in user from
                // preferences. rating is the bar's float value, for example 3.5 for three and a
                // half stars.
                JSONObject jobj = new JSONObject();
                jobj.put("driverTripId",driverTripId);
                jobj.put("userId", driverId);
                jobj.put("riderTripId", sp.getString("riderId", null));
                jobj.put("feedback", feedback.getText().toString());
                jobj.put("rating", rate.getRating());
                jobj.put("ratedBy", sp.getString("userId", null));
                final StringEntity se = new StringEntity(jobj.toString(), "UTF-8");
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                String resp = EntityUtils.toString(resEntity);
                JSONObject json = new JSONObject(resp);
                status3 = json.getString("status");
                // The server sends code as a string, so it is parsed into an int before the
                // comparison with 200.
                code3 = Integer.parseInt(json.getString("code"));
                data = json.getString("data");

            }catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            }

            catch (IOException ioe)
            {
                // Other network and JSON errors are only logged, and onPostExecute then judges
                // success from the unchanged fields.
                ioe.printStackTrace();
            }
            catch (JSONException jex)
            {
                jex.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            pd.dismiss();
            // Success needs both code 200 and status "success"; either one alone shows the error
            // snackbar.
            if( ((code3 == 200) && (status3.equals("success"))) )
            {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("feedback_ride", "true");
                // Pending driver-feedback entries have the form "First
                // Last_Source-Dest_driverId_driverTripId_riderId", for example "A B_X-Y_7_9_3".
                // The stored set is copied into a new HashSet because a set returned by
                // getStringSet must not be modified in place. When no set is stored, only
                // feedback_ride is written.
                Set<String> es = sp.getStringSet("rideFeedbackDriver", null);
                Set<String> newSet = new HashSet<>();
                if(es!=null) {
                    newSet.addAll(es);
                    if (newSet.contains(fname + " " + lname + "_" + source + "-" + destination + "_" + driverId + "_" + driverTripId + "_" + sp.getString("riderId", ""))) {
                        newSet.remove(fname + " " + lname + "_" + source + "-" + destination + "_" + driverId + "_" + driverTripId + "_" + sp.getString("riderId", ""));
                    }
                    editor.putStringSet("rideFeedbackDriver", newSet);
                }
                editor.apply();
                shortToast(data);
                // With rider settling enabled, costType 2 finishes the activity right after
                // feedback. Every other case chains EndRide, provided the device is connected.
                if(Constants.enableRiderSettle) {
                    if(costType != 2) {
                        if(cd.isConnectingToInternet()) {
                            new EndRide().execute();
                        } else {
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }
                    } else {
                        getActivity().finish();
                    }
                } else {
                    if(cd.isConnectingToInternet()) {
                        new EndRide().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
            }
            else
                snackBarOnly("Error in sending feedback");
        }
    }

    /**
     * Fetches the rider's trip and, when the driver has ended it, opens the payment summary.
     */
    private class EndRide extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Closing your Ride");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The trip is looked up by the riderId saved in preferences, using the same token and
            // headers as Rating.
            HttpGet httpGet = new HttpGet("https://api.ridehub.example/api/v1/trip/rider/" + sp.getString("riderId", null));
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resEntity = response.getEntity();
                String resp = EntityUtils.toString(resEntity);
                JSONObject json = new JSONObject(resp);
                /** Call for status field to check it is success or failure.*/
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                // The data object is read only on success. The trip figures are read only for
                // status 4 or 6. A missing figure throws JSONException, which the catch below
                // logs.
                if ((code == 200) && (status.equals("success"))) {
                    JSONObject jobject = json.getJSONObject("data");
                    statusCode = jobject.getInt("statusCode");
                    if (statusCode == 4 || statusCode == 6) {
                        baseDistance = jobject.getDouble("baseDistance");
                        totalCost = jobject.getDouble("totalCost");
                        source = jobject.getString("sourceName");
                        destination = jobject.getString("destinationName");
                        time = jobject.getString("tripStartTime");
                        fuelSaved = jobject.getString("fuelSaved");
                        friends = jobject.getString("friends");
                        co2 = jobject.getString("co2Saved");
                        money = jobject.getString("moneySaved");
                    }
                }
            }
            catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            }
            catch (IOException | JSONException ioe) {
                ioe.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.dismiss();
            // After a successful fetch, status 4 opens the payment screen. Any other status,
            // including 6, shows the snackbar saying the driver has not ended the trip. A failed
            // fetch shows nothing beyond dismissing the dialog.
            if ((code == 200) && (status.equals("success"))) {
                if (statusCode == 4) {
                    // Before the payment screen opens, the dashboard is flagged for reloading, its
                    // cached personal data is cleared, and the rideStart preference is
                    // overwritten.
                    Constants.doDashboardCall = true;
                    MoneySaved.clearPersonalDashboard();
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("rideStart", "fail");
                    editor.apply();

                    PaymentDetailFrag f = new PaymentDetailFrag();
                    Bundle args = new Bundle();
                    args.putDouble("amount", totalCost);
                    args.putDouble("distance", baseDistance);
                    args.putString("source", source);
                    args.putString("destination", destination);
                    args.putString("time", time);
                    args.putString("fuel", fuelSaved);
                    args.putString("money", money);
                    args.putString("co2", co2);
                    args.putString("friends", friends);
                    f.setArguments(args);
                    // The payment fragment is added on top of this one in fragment_container
                    // rather than replacing it. commitAllowingStateLoss lets the commit run even
                    // after the activity has saved its state, but the transaction may then be lost
                    // on restore.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commitAllowingStateLoss();
                }
                else
                    snackBarOnly("Driver didn't end your trip");
            }
        }
    }
}
