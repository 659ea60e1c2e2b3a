/*
 * Shows a rating screen for one pending trip feedback kept in shared preferences and posts the
 * rating to the server. onCreateView takes the first entry of a stored string set, picked by
 * Constants.driveFeedback, and splits it into trip and user ids. onViewCreated fills the name,
 * place and profile image from those fields. A click on the complete button copies the text and
 * stars and runs the Rating task, which posts JSON and keeps the reply's status and code in shared
 * fields. On success removeFeedback drops that entry, then either adds a new FeedbackFragment for
 * the next one or finishes the activity.
 */
package com.velmenix.feedbackfrag;

import android.Manifest;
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.velmenix.utilities.ImageLoader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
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

public class FeedbackFragment extends CommonFragment {

    ProgressDialog pd;
    /**
     * The id, name and place fields come from the split preference entry and are joined again in
     * the same order in onPostExecute. status3 and data hold the server reply.
     */
    String data, place = "", driverUserId = "",name = "", riderUserId = "", riderTripId = "", driverTripId = "", status3 = "";
    /**
     * Server reply code. It stays 0 when the request fails, so onPostExecute reports an error.
     */
    int code3 = 0;
    Button complete;
    TextView tName, tPlace;
    EditText feedback;
    ImageView profileImg;
    RatingBar rate;
    /**
     * Copies of the widget values, taken on the UI thread before the task starts, so
     * doInBackground never reads the widgets.
     */
    private String feedbackText;
    private float rateValue;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_feedback_dialog, container, false);
        // Entry layouts differ by mode. A drive entry "t1_u7_nm_d3" gives riderTripId t1,
        // riderUserId u7, name nm and driverTripId d3. A ride entry is
        // name_place_driverUserId_driverTripId_riderTripId.
        if (Constants.driveFeedback) {
            Set<String> list = sp.getStringSet("feedback_drive", null);
            if (list != null && list.size() > 0) {
                Iterator<String> item = list.iterator();
                // Only the first entry the iterator returns is handled. The next one is shown by
                // the new fragment that removeFeedback adds.
                String[] set = item.next().split("_");
                riderTripId = set[0];
                riderUserId = set[1];
                name = set[2];
                driverTripId = set[3];
            }
        } else {
            Set<String> list = sp.getStringSet("rideFeedbackDriver", null);
            if (list != null && list.size() > 0) {
                Iterator<String> item = list.iterator();
                String[] set = item.next().split("_");
                name = set[0];
                place = set[1];
                riderTripId = set[4];
                driverUserId = set[2];
                driverTripId = set[3];
            }
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The profile image is loaded only when storage write permission is already granted.
        // Otherwise the view keeps its layout default.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The photo shown is of the other party: the rider when driving, the driver otherwise.
            String idforurl = "https://in.rideshare.example/api/v1/user/" + (Constants.driveFeedback ? riderUserId : driverUserId )+ "/profileImage";
            ImageLoader imgLoader = new ImageLoader(getActivity());
            imgLoader.DisplayImage(idforurl, R.drawable.ic_launcher, profileImg);
        }

        // tName and tPlace are assigned in init, so init must have run on this view before these
        // lines.
        tName.setText(name);
        tPlace.setText(place);
        tPlace.setTypeface(containerFont);
    }

    @Override
    public void init(View view) {

        feedback = (EditText) view.findViewById(R.id.eFeedback);
        feedback.setBackgroundResource(R.drawable.green_stroke);
        rate = (RatingBar) view.findViewById(R.id.ratingBar);
        complete = (Button) view.findViewById(R.id.bComplete);
        tName = (TextView) view.findViewById(R.id.lvName);
        tPlace = (TextView) view.findViewById(R.id.lvPlace);
        profileImg = (ImageView) view.findViewById(R.id.lvDefaultImage);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        complete.setOnClickListener(this);
        setGothicFont(view, new int[]{R.id.t_feed, R.id.tRate, R.id.lvName, R.id.bComplete, R.id.eFeedback});
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bComplete:

                // A rating of zero stars is rejected before the network check, so no request goes
                // out without a rating.
                if (rate.getRating() > 0) {
                    if (cd.isConnectingToInternet()) {

                        feedbackText = feedback.getText().toString();
                        rateValue = rate.getRating();
                        new Rating().execute();

                    } else snackBarWithButton("No internet connection!", "TRY AGAIN");
                } else snackBarOnly("Please give stars");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    //--------------------------------------------------------------------------------------------
    //Do some request of Rating
    private class Rating extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create the progressDialog
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Rating...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Reset on each run so that a success from an earlier attempt cannot leak into this
            // run's result.
            code3 = 0;
            status3 = "";
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost("https://in.rideshare.example/api/v1/trip/feedback");
            // The session token and the rater's user id both come from preferences. A missing key
            // gives null.
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("driverTripId", driverTripId);
                // The rated user is the rider when driving and the driver otherwise, matching the
                // profile image choice.
                if (Constants.driveFeedback) {
                    jobj.put("userId", riderUserId);
                } else {
                    jobj.put("userId", driverUserId);
                }
                jobj.put("riderTripId", riderTripId);
                jobj.put("feedback", feedbackText);
                jobj.put("rating", rateValue);
                jobj.put("ratedBy", sp.getString("userId", null));

                StringEntity se = new StringEntity(jobj.toString(), "UTF-8");
                httpPost.setEntity(se);

                HttpResponse response = httpClient.execute(httpPost);

                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status3 = json.getString("status");
                // The code arrives as a JSON string and is parsed to an int for the check against
                // 200.
                code3 = Integer.parseInt(json.getString("code"));
                data = json.getString("data");

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs off the UI thread, so the snackbar is posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (IOException e) {
                // IO and JSON failures are only logged. code3 stays 0, which onPostExecute treats
                // as an error.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            pd.dismiss();

            // Success needs both code 200 and status "success".
            if (code3 == 200 && status3.equals("success")) {
                shortToast("Rated successfully");
                if (Constants.driveFeedback) {
                    // The key is rebuilt in the same field order used when splitting, so it
                    // matches the stored entry that was shown.
                    removeFeedback("feedback_drive", riderTripId + "_" + riderUserId + "_" + name + "_" + driverTripId);
                } else {
                    removeFeedback("rideFeedbackDriver", name + "_" + place + "_" + driverUserId + "_" + driverTripId + "_" + riderTripId);
                }
            } else {
                snackBarOnly("Error while sending feedback");
            }
        }
    }

    /**
     * Removes the entry equal to data, ignoring case, from the set under spKey and saves the rest.
     * It then shows the next pending entry or closes the activity.
     */
    private void removeFeedback(String spKey, String data) {
        SharedPreferences.Editor editor = sp.edit();
        Set<String> feedback = sp.getStringSet(spKey, null);
        // The set returned by getStringSet is copied into a new HashSet and edited there, not
        // changed in place.
        Set<String> newFeedback = new HashSet<>();
        if (feedback != null && feedback.size() > 0) {
            newFeedback.addAll(feedback);
            Iterator<String> iterator = newFeedback.iterator();
            String d;
            // A do-while is safe here because the size check above guarantees at least one element
            // for next().
            do {
                d = iterator.next();
                if (d.equalsIgnoreCase(data)) {
                    iterator.remove();
                }
            } while (iterator.hasNext());
            editor.putStringSet(spKey, newFeedback);
            editor.commit();
        }

        // A fresh fragment is added to fragment_container and reads the first remaining entry.
        // When none remain, the activity finishes.
        if (newFeedback != null && newFeedback.size() > 0) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new FeedbackFragment()).commitAllowingStateLoss();
        } else {
            getActivity().finish();
        }
    }
}
