/*
 * Shows a rider's end-of-trip summary (bill, distance, source, destination, start time, friends,
 * and fuel, money and CO2 saved), then either closes the trip or hands off to a feedback screen.
 * When the fragment has arguments, onViewCreated reads the figures straight from them. Otherwise
 * GetInfo fetches the rider's trip over HTTP and, once the trip reports a finished status, fills
 * the views and builds the bundle for Feedback. The OK button picks the next step from which
 * bundle is set: arguments lead to SettleRider's close request, fetched data leads to Feedback,
 * and neither finishes the activity.
 */
package com.velmenix.ridefrag;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.dashboardicons.MoneySaved;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows the ride end statistics, either from its arguments or
 * loaded from the server.
 */
public class PaymentDetailFrag extends CommonFragment {
    /**
     * Views bound in init; both loading paths write the same set of them, so a new statistic must
     * be added in onViewCreated and in GetInfo.onPostExecute.
     */
    TextView text1, text2, amount, distance, src, dest, tim, frnds;
    TextView tfuelSaved, money_Saved, friends_Count, co2_Saved;
    TextView amountt, distancee, srcc, destt, timm, frndss;
    LinearLayout LL_layout;
    Button ok;
    RideActivity ra;
    /**
     * aTime always holds the last string built by updateTime; the arguments path reads it after
     * the call instead of using the return value.
     */
    String aTime, source, time, destination, fuel, friends, co2, money;
    Double amt, dis;
    /**
     * b holds the fragment arguments and bundle is built only by a successful GetInfo; onClick
     * decides what OK does from which of the two is non-null.
     */
    Bundle b, bundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null root, so the container's layout params are not
        // applied to the root view.
        View view = inflater.inflate(R.layout.frag_summary, null);
        return view;
    }

    /**
     * Converts a 24-hour hour and minute into a 12-hour string and also stores it in aTime; for
     * example 0,5 gives "12:05 AM", 12,30 gives "12:30 PM" and 17,7 gives "5:07 PM".
     */
    private String updateTime(int hours, int mins) {
        String timeSet = "";
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12)
            timeSet = "PM";
        else
            timeSet = "AM";

        String minutes = "";
        // Pads single-digit minutes so 7 becomes "07".
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        // Append in a StringBuilder
        aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();
        return aTime;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The History icon is not clickable now
        ra = new RideActivity();
        ra.tRideHistory.setClickable(false);

        // Argument keys read here must match what the caller put: doubles for amount and distance,
        // strings for the rest.
        b = getArguments();
        // All statistics will be parsed from bundle
        if (b != null) {
            amt = b.getDouble("amount");
            dis = b.getDouble("distance");
            source = b.getString("source");
            destination = b.getString("destination");
            time = b.getString("time");
            String del = "T";

            // Expects a timestamp with a 'T' between date and time, such as "<date>T14:05:00"; the
            // part after 'T' split on ':' gives hr 14 and min 5, later shown as "2:05 PM". A value
            // without 'T' makes time2[1] throw.
            String[] time2 = time.split(del);
            String date = time2[0];
            String t = time2[1];
            String tdel = ":";
            String[] m = t.split(tdel);
            int hr = Integer.parseInt(m[0]);
            int min = Integer.parseInt(m[1]);

            // The return value is dropped here because the result is picked up from aTime when tim
            // is filled below.
            updateTime(hr, min);
            fuel = b.getString("fuel");
            friends = b.getString("friends");
            co2 = b.getString("co2");
            money = b.getString("money");
            amount.setText(String.valueOf(amt));
            distance.setText(String.valueOf(dis));
            src.setText(source);
            dest.setText(destination);
            tim.setText(aTime);
            tfuelSaved.setText(fuel);
            money_Saved.setText(money);
            friends_Count.setText(friends);
            // The friends count goes to both the dashboard icon and the summary row.
            frndss.setText(friends);
            co2_Saved.setText(co2);
        }
        // No statistics in the arguments, so they are fetched from the server
        else {
            // Without connectivity only a snackbar appears, the views stay empty and bundle stays
            // null, so OK then finishes the activity.
            if (cd.isConnectingToInternet()) {
                new GetInfo().execute();
            } else {
                snackBarOnly("No internet connection");
            }
        }
    }

    @Override
    public void init(View view) {
        // Value views use the ids beginning with "e" and label views those beginning with "t",
        // except that frnds and frndss are the other way round.
        amount = (TextView) view.findViewById(R.id.etotalBill);
        amountt = (TextView) view.findViewById(R.id.ttotalBill);
        distance = (TextView) view.findViewById(R.id.etotalKms);
        distancee = (TextView) view.findViewById(R.id.ttotalKms);
        src = (TextView) view.findViewById(R.id.esource);
        srcc = (TextView) view.findViewById(R.id.tsource);
        dest = (TextView) view.findViewById(R.id.edest);
        destt = (TextView) view.findViewById(R.id.tdest);
        tim = (TextView) view.findViewById(R.id.etripTime);
        timm = (TextView) view.findViewById(R.id.ttripTime);
        frnds = (TextView) view.findViewById(R.id.tfriends);
        frndss = (TextView) view.findViewById(R.id.efriends);

        tfuelSaved = (TextView) view.findViewById(R.id.icon4_t1);
        money_Saved = (TextView) view.findViewById(R.id.icon1_t1);
        friends_Count = (TextView) view.findViewById(R.id.icon2_t1);
        co2_Saved = (TextView) view.findViewById(R.id.icon3_t1);

        text1 = (TextView) view.findViewById(R.id.tSummary1);
        text2 = (TextView) view.findViewById(R.id.tSummary2);
        ok = (Button) view.findViewById(R.id.okButton);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        // The fragment itself is the listener, so clicks arrive in onClick below.
        ok.setOnClickListener(this);

        // Setting gothic font
        int[] ids = {R.id.tSummary1, R.id.tSummary2, R.id.tsource, R.id.esource, R.id.tdest,
                R.id.edest, R.id.ttripTime, R.id.etripTime, R.id.tfriends, R.id.efriends,
                R.id.ttotalKms, R.id.etotalKms, R.id.ttotalBill, R.id.etotalBill,
                R.id.icon1_t1, R.id.icon1_t2, R.id.icon2_t1, R.id.icon2_t2, R.id.icon3_t1,
                R.id.icon3_t2, R.id.icon4_t1, R.id.icon4_t2, R.id.okButton};
        // The font list covers labels, values, both summary lines, every icon text and the OK
        // button.
        setGothicFont(view, ids);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Go to feedback after user clicks ok button here
            case R.id.okButton:
                // With no arguments, OK opens Feedback only if GetInfo already produced a bundle;
                // with arguments it sends the close request instead.
                if (b == null) {
                    if (bundle != null) {
                        Feedback fb = new Feedback();
                        fb.setArguments(bundle);
                        FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                        // Feedback is added on top of this fragment rather than replacing it, and
                        // commitAllowingStateLoss lets the commit go through even after the
                        // activity has saved its state.
                        fm.add(R.id.fragment_container, fb).commitAllowingStateLoss();
                    } else
                        getActivity().finish();
                } else {
                    if (cd.isConnectingToInternet()) {
                        new SettleRider().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Required by the listener contract but does nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name on the RideActivity instance created in
        // onViewCreated.
        ra.nameRidefrag = getClass().getName();
    }

    // Loads the ride statistics from the server when the fragment has no arguments
    private class GetInfo extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        /**
         * code and status start as 0 and "", so onPostExecute does nothing but dismiss the dialog
         * when the response was never parsed.
         */
        int code = 0, statusCode, costType;
        String status = "", fuelSaved, fname, lname, driver_id, driver_tripid, driver_startLoc, driver_desttLoc;
        Double totalCost, baseDistance;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user and is dismissed only in onPostExecute.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Please wait");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect timeout and the read timeout are 8000 ms; exceeding either reaches
            // the timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // Making HTTP call
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The rider id and token come from shared preferences and are sent in the path and a
            // header respectively.
            HttpGet httpGet = new HttpGet("https://rides.example/api/v1/trip/rider/" + sp.getString("riderId", null));
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");


            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity = response.getEntity();
                String resp = EntityUtils.toString(entity);
                Log.d("Resp for payment", resp);
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The response carries the code as a string, so it is parsed to an int before
                // comparing with 200.
                code = Integer.parseInt(json.getString("code"));

                // Status key
                if (code == 200 && status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");
                    statusCode = data.getInt("statusCode");
                    // Only statusCode 4 or 6 fills the trip fields; any other value leaves them
                    // unset and makes onPostExecute request again.
                    if (statusCode == 4 || statusCode == 6) {
                        // These assignments write the outer fragment's fields from the background
                        // thread; onPostExecute reads them on the UI thread after this method
                        // returns.
                        baseDistance = data.getDouble("baseDistance");
                        totalCost = data.getDouble("totalCost");
                        source = data.getString("sourceName");
                        destination = data.getString("destinationName");
                        time = data.getString("tripStartTime");
                        fuelSaved = data.getString("fuelSaved");
                        friends = data.getString("friends");
                        co2 = data.getString("co2Saved");
                        money = data.getString("moneySaved");

                        // The nested user and trip objects supply the driver's name, id, trip id,
                        // locations and cost code for the Feedback bundle.
                        JSONObject reqUser = data.getJSONObject("requestUserId");
                        JSONObject reqTrip = data.getJSONObject("requestTripId");

                        fname = reqUser.getString("fname");
                        lname = reqUser.getString("lname");
                        driver_id = reqUser.getString("_id");
                        driver_startLoc = reqTrip.getString("sourceName");
                        driver_desttLoc = reqTrip.getString("destinationName");
                        costType = reqTrip.getInt("costCalcCode");
                        driver_tripid = reqTrip.getString("_id");


                        String del = "T";

                        String[] time2 = time.split(del);
                        String date = time2[0];
                        String t = time2[1];
                        String tdel = ":";
                        String[] m = t.split(tdel);
                        int hr = Integer.parseInt(m[0]);
                        int min = Integer.parseInt(m[1]);
                        Log.d("hr:min", String.valueOf(hr) + ":" + String.valueOf(min));
                        Log.d("co2", co2 + "kgs");
                        Log.d("friends", friends + "friends");
                        Log.d("fuel", fuelSaved + "ltr");
                        Log.d("money", money + "rs");
                        // time is replaced by its formatted form, so onPostExecute can show it
                        // directly.
                        time = updateTime(hr, min);
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // View changes must run on the UI thread, hence the posted Runnable; code stays 0,
                // so onPostExecute only dismisses the dialog and the hidden layout remains hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException | JSONException e) {
                // Other I/O or JSON failures are only logged; if the failure comes after code and
                // status were read, onPostExecute still acts on those values.
                e.printStackTrace();
                Log.d("Error", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            // The same success and status checks as in doInBackground gate every UI update here.
            if (code == 200 && status.equals("success")) {
                if (statusCode == 4 || statusCode == 6) {
                    // Clear the personal dashboard
                    Constants.doDashboardCall = true;
                    MoneySaved ms = new MoneySaved();
                    ms.clearPersonalDashboard();

                    // Setting shared preferences rideStart back to fail
                    SharedPreferences.Editor editor = sp.edit();
                    // apply writes the preference asynchronously; nothing here reads it back.
                    editor.putString("rideStart", "fail");
                    editor.apply();

                    // Creating bundle, passed to the Feedback fragment when ok is clicked
                    bundle = new Bundle();
                    bundle.putString("source", source);
                    bundle.putString("dest", destination);
                    bundle.putString("fname", fname);
                    bundle.putString("lname", lname);
                    bundle.putString("driverId", driver_id);
                    bundle.putString("driverTripId", driver_tripid);
                    // The destination is stored under "dest", not "destination", so Feedback must
                    // read that key.
                    bundle.putInt("costType", costType);

                    amount.setText(String.valueOf(totalCost));
                    distance.setText(String.valueOf(baseDistance));
                    src.setText(source);
                    dest.setText(destination);
                    tim.setText(time);
                    tfuelSaved.setText(fuelSaved);
                    money_Saved.setText(money);
                    friends_Count.setText(friends);
                    frndss.setText(friends);
                    co2_Saved.setText(co2);
                } else {
                    // Check if user is connected to network
                    if (cd.isConnectingToInternet()) {
                        // A trip not yet in status 4 or 6 starts another GetInfo straight away
                        // with no delay, each with its own dialog, until the status matches or
                        // connectivity is lost.
                        new GetInfo().execute();
                    } else {
                        snackBarOnly("No internet connection");
                    }
                }
            }
        }
    }

    /**
     * Sends the request that closes the rider's trip and, on success, clears the stored rider id
     * and leaves the activity.
     */
    private class SettleRider extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        int code = 0;
        String status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Please Wait...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            // Making HTTP call
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Uses the same rider path as GetInfo with "/close" appended, as a PUT with no body.
            HttpPut httpPut = new HttpPut("https://rides.example/api/v1/trip/rider/" + sp.getString("riderId", null) + "/close");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpPut);
                HttpEntity entity = response.getEntity();
                String resp = EntityUtils.toString(entity);
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // As in GetInfo, a timeout leaves code at 0, so onPostExecute adds its own
                        // error snackbar after this one.
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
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
            // Unlike GetInfo, the status is compared ignoring case.
            if (code == 200 && status.equalsIgnoreCase("success")) {
                // Edit shared preference
                SharedPreferences.Editor editor = sp.edit();
                // The rider id becomes an empty string, and commit writes it synchronously so it
                // is stored before the activity finishes.
                editor.putString("riderId", "");
                editor.commit();
                getActivity().finish();
            } else {
                // Covers every failed case, including a timeout or a parse error, since code is
                // still 0.
                snackBarOnly("Error! Try again.");
            }

        }
    }
}
