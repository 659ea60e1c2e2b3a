/*
 * Fetches the signed-in driver's initiated trips from a REST service and shows each trip as a card
 * in a "today" list or an "upcoming" list. From these cards the driver can delete a trip, switch
 * it on or off, open its details or driving screen, or go on to add a trip. onViewCreated starts
 * the AllTrips task, whose background step fills parallel per-trip lists; its onPostExecute walks
 * those lists by index and hands each entry to createLinearLayout. The network tasks read the user
 * id and token from the shared preferences sp, and deletes and on/off changes pass through a
 * confirmation dialog before CancelTrip or FlagChange call the server. AllTrips and Getroutes
 * share the status and code fields, and a static field keeps the trip task visible across fragment
 * instances.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.beanclass.Routes;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists drive trips. The views that the tasks and the card builder touch (pb, the
 * containers, the headings) are looked up in init, not in onViewCreated.
 */
public class AllDriveTrips extends CommonFragment {

    /**
     * container receives the cards of trips whose start is today, and container2 receives the
     * rest. LL_layout is hidden after a connection timeout.
     */
    LinearLayout container, container2, LL_layout;
    /**
     * code and status hold the last parsed server reply. AllTrips and Getroutes both write them,
     * and each onPostExecute goes on only when code is 200 and status is "success". The initial 0
     * keeps a request that never got a reply from passing that check.
     */
    Integer code = 0;
    String status = "";
    Button addTrip;
    /**
     * Filled by Getroutes and sorted by name. routeNameList holds the same names plus an "Add New
     * Route" entry.
     */
    ArrayList<Routes> routeList = new ArrayList<>();
    ArrayList<String> routeNameList = new ArrayList<>();
    /**
     * The lists from tripName down to tripFlag are parallel: AllTrips appends one entry to each
     * list per trip, so index i in every list describes the same trip.
     */
    ArrayList<String> tripName = new ArrayList<>();
    ArrayList<String> tripId = new ArrayList<>();
    ArrayList<String> tripTime = new ArrayList<>();
    ArrayList<Boolean> todayBoolean = new ArrayList<>();
    ArrayList<String> tripDate = new ArrayList<>();
    ArrayList<String> tripFlag = new ArrayList<>();
    /**
     * Cards of trips flagged "received". The list is rebuilt on each successful fetch, and its
     * cards shake once storage permission is already granted.
     */
    ArrayList<CardView> shakeList;
    /**
     * Static, so a fetch started by an earlier instance of this fragment can be found and
     * cancelled when a new view is created.
     */
    private static AsyncTask<Void, Void, Void> allTrips;
    ProgressBar pb;
    TextView tDriveNow, tDriveHistory, heading, heading2;
    ImageView inow, ihistory;
    DriveActivity da;
    Editor editor2;
    LayoutInflater layoutInflater;
    View addView;
    /**
     * True while the drive-trips tab is selected. onClick uses it so that only a real change of
     * tab swaps screens.
     */
    boolean isFirstTab = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_alltrips, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The card click listener sets drivingFlag on this instance before it opens a trip screen.
        da = new DriveActivity();
        // Hides the activity's shared tab view while this list is shown.
        DriveActivity.tab.setVisibility(View.GONE);
        // editor2 writes to sp2, where the storagePermDenied marker is kept.
        editor2 = sp2.edit();
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clears any previously chosen trip id. A card click later stores its own trip id under
        // the same key.
        Editor editor = sp.edit();
        editor.putString("driverId", null);
        editor.commit();
        // A task still running from an earlier view is cancelled and replaced at once, without the
        // connectivity check, so only the newest fetch fills this view. Otherwise a fetch starts
        // only when a connection is available.
        if (allTrips != null && !allTrips.getStatus().equals(Status.FINISHED)) {
            pb.setVisibility(View.VISIBLE);
            Log.d("Status", allTrips.getStatus().toString());
            allTrips.cancel(true);
            allTrips = new AllTrips();
            allTrips.execute();
        } else {
            if (cd.isConnectingToInternet()) {
                allTrips = new AllTrips();
                allTrips.execute();
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        }
    }

    /**
     * Binds the views used by the tasks and by createLinearLayout, sets the heading texts and
     * fonts, and routes clicks on the add button and both tabs to onClick. Both headings start
     * hidden; createLinearLayout shows one only when a card lands in its list.
     */
    public void init(View view) {
        pb = (ProgressBar) view.findViewById(R.id.progressBar2);
        heading = (TextView) view.findViewById(R.id.rFirstHeading);
        heading2 = (TextView) view.findViewById(R.id.rFirstHeading2);
        addTrip = (Button) view.findViewById(R.id.bAddTrip);
        container = (LinearLayout) view.findViewById(R.id.container);
        container2 = (LinearLayout) view.findViewById(R.id.container2);
        tDriveNow = (TextView) view.findViewById(R.id.firstTab);
        tDriveHistory = (TextView) view.findViewById(R.id.secondTab);
        inow = (ImageView) view.findViewById(R.id.i_now);
        ihistory = (ImageView) view.findViewById(R.id.i_history);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        heading.setText("Today's Trips");
        heading2.setText("Upcoming Trips");
        tDriveNow.setText("DRIVE TRIPS");
        setGothicFont(view, new int[]{R.id.firstTab, R.id.secondTab});
        // Marks the first tab as selected: green text, its arrow shown and the other arrow hidden.
        setArrow();

        heading.setTypeface(containerFont);
        heading2.setTypeface(containerFont);
        heading.setVisibility(View.GONE);
        heading2.setVisibility(View.GONE);
        addTrip.setTypeface(containerFont);
        addTrip.setOnClickListener(this);
        tDriveNow.setOnClickListener(this);
        tDriveHistory.setOnClickListener(this);
    }

    /**
     * Applies the same styling that a click on firstTab applies.
     */
    public void setArrow() {
        tDriveNow.setTextColor(getResources().getColor(R.color.green));
        tDriveHistory.setTextColor(getResources().getColor(R.color.white));
        inow.setVisibility(View.VISIBLE);
        ihistory.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        Bundle b;
        DriveHistoryFrag dhf;
        switch (v.getId()) {
            // When DriveNowFrag already holds routes, its screen opens straight away. Otherwise
            // the routes are fetched first by Getroutes, which opens that screen itself when the
            // fetch succeeds.
            case R.id.bAddTrip:
                if (DriveNowFrag.routesList.size() > 0)
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DriveNowFrag(), "DRIVE NOW").commitAllowingStateLoss();
                else {
                    if (cd.isConnectingToInternet())
                        new Getroutes().execute();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                break;
            // Tapping the tab that is already selected only restyles it. Coming from the history
            // tab adds a fresh instance of this fragment on top.
            case R.id.firstTab:
                tDriveNow.setTextColor(getResources().getColor(R.color.green));
                tDriveHistory.setTextColor(getResources().getColor(R.color.white));
                inow.setVisibility(View.VISIBLE);
                ihistory.setVisibility(View.INVISIBLE);
                if (!isFirstTab) {
                    if (cd.isConnectingToInternet())
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new AllDriveTrips(), "DRIVE NOW").commitAllowingStateLoss();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                isFirstTab = true;
                break;
            case R.id.secondTab:
                tDriveNow.setTextColor(getResources().getColor(R.color.white));
                tDriveHistory.setTextColor(getResources().getColor(R.color.green));
                inow.setVisibility(View.INVISIBLE);
                ihistory.setVisibility(View.VISIBLE);
                // Leaving the trips tab replaces the container's fragment with the history screen
                // and passes fromFirst as true.
                if (isFirstTab) {
                    if (cd.isConnectingToInternet()) {
                        b = new Bundle();
                        b.putBoolean("fromFirst", true);
                        dhf = new DriveHistoryFrag();
                        dhf.setArguments(b);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, dhf).commitAllowingStateLoss();
                    } else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                // The flag flips even when the device is offline and no screen change took place.
                isFirstTab = false;
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name in DriveActivity's static namefrag each time the
        // fragment resumes.
        DriveActivity.namefrag = getClass().getName();
    }

    /**
     * Loads the driver's initiated trips. doInBackground parses them into the fragment's parallel
     * lists and the local set of start times. onPostExecute then builds the cards, saves
     * preferences and handles the storage permission.
     */
    private class AllTrips extends AsyncTask<Void, Void, Void> {
        /**
         * Raw tripStartTime strings. Because this is a set, trips that share a start time add only
         * one entry.
         */
        Set<String> dates = new HashSet<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until onPostExecute hides it, whatever the outcome.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect timeout and the read timeout are 8000 ms. Going past either raises
            // one of the timeout exceptions caught below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The path embeds userId from sp and the request carries tokenId from sp; both are
            // read on the background thread when the call is made.
            HttpGet httpGet = new HttpGet("https://api.carshare.example/api/v1/driver/" + sp.getString("userId", null) + "/initiatedTrips");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                // The whole response body is read as text and then parsed as one JSON object.
                String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
                Log.d("Resp", resp);
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The code arrives as a string in the JSON and is converted to an int before the
                // 200 check.
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject trip = data.getJSONObject(i);
                        tripName.add(trip.optString("tripName"));
                        tripId.add(trip.optString("_id"));
                        // tripStartTime is required, because getString throws when it is missing;
                        // tripName and _id fall back through optString instead.
                        String time = trip.getString("tripStartTime");
                        dates.add(time);
                        String date = dateFormatChange(time);
                        Boolean today = dateCompare(time);
                        // Splits the start time on "T" into a date part and a time part. For a
                        // time part of "14:07:00", hr is 14 and min is 7, and updateTime turns
                        // that into "2:07 PM".
                        String[] datetime = time.split("T");
                        String d, t, dat[];
                        int hr, min;
                        String[] tim;
                        t = datetime[1];
                        tim = t.split(":");
                        hr = Integer.parseInt(tim[0]);
                        min = Integer.parseInt(tim[1]);
                        d = datetime[0];
                        // tripTime and todayBoolean are appended here and tripDate a few lines
                        // below. All three must be added exactly once per trip to stay aligned
                        // with tripId.
                        tripTime.add(updateTime(hr, min));
                        todayBoolean.add(today);
                        dat = d.split("-");
                        String y = dat[0];
                        String m = dat[1];
                        String day = dat[2];

                        tripDate.add(date);
                        // A TRIP_INITIATED trip becomes "received" when any queue entry has
                        // requestInitiatedBy equal to "101", and "delete" otherwise. With rider
                        // settlement enabled and costCalcCode 2, any accepted rider whose status
                        // is started, completed or settled overrides this with "startedSlab".
                        // Trips in any other status become "startedSlab" for costCalcCode 2 and
                        // "started" otherwise.
                        if (trip.getString("status").equalsIgnoreCase("TRIP_INITIATED")) {
                            JSONArray reqList = trip.getJSONArray("requestQueue");
                            Boolean received = false;
                            for (int k = 0; k < reqList.length(); k++) {
                                JSONObject jObj = reqList.getJSONObject(k);
                                // One matching entry is enough, and later entries cannot unset it.
                                if (jObj.getString("requestInitiatedBy").equals("101"))
                                    received = true;
                            }
                            if (Constants.enableRiderSettle) {
                                if (trip.getInt("costCalcCode") == 2) {
                                    JSONArray accList=trip.getJSONArray("acceptedList");
                                    Boolean started=false;
                                    for(int j=0;j<accList.length();j++){
                                        JSONObject jObj=accList.getJSONObject(j);
                                        // The three rider states are compared ignoring case, and
                                        // any one of them marks the trip as started.
                                        if(jObj.getString("tripStatus").equalsIgnoreCase("RIDE_COMPLETED")||jObj.getString("tripStatus").equalsIgnoreCase("RIDE_STARTED")||jObj.getString("tripStatus").equalsIgnoreCase("RIDE_AND_SETTLED")){
                                            started=true;
                                        }
                                    }
                                    if(started){
                                        tripFlag.add("startedSlab");
                                    }else {
                                        tripFlag.add(received ? "received" : "delete");
                                    }
                                } else {
                                    tripFlag.add(received ? "received" : "delete");
                                }
                            } else {
                                tripFlag.add(received ? "received" : "delete");
                            }
                        } else {
                            if (trip.getInt("costCalcCode") == 2) {
                                tripFlag.add("startedSlab");
                            } else {
                                tripFlag.add("started");
                            }
                        }
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // On a timeout the UI work is posted to the main thread, and isVisible guards it
                // in case the view is already gone. code and status keep their previous values.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                            LL_layout.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            } catch (IOException | JSONException e) {
                // Resetting code makes onPostExecute skip card building, so lists left half-filled
                // by a parse error in the middle of a trip are not rendered.
                code = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pb.setVisibility(View.GONE);
            // Runs only on success; on any failure the spinner simply disappears.
            if (code == 200 && status.equals("success")) {
                Editor editor = sp.edit();
                // When no trip in the reply is started, the stored driveStartId is cleared.
                if (!tripFlag.contains("startedSlab") && !tripFlag.contains("started")) {
                    editor.putString("driveStartId", null);
                    editor.apply();
                }
                // Must be created before the loop, because createLinearLayout adds the received
                // cards to it.
                shakeList = new ArrayList<>();
                // Each index i passes the same trip's values from every parallel list into one
                // card.
                for (int i = 0; i < tripId.size(); i++) {
                    createLinearLayout(tripId.get(i), tripName.get(i), tripDate.get(i), tripTime.get(i), tripFlag.get(i), todayBoolean.get(i));
                }
                // An empty reply clears driveDates and shows the empty-list heading. Otherwise the
                // set of start times is saved.
                if (tripId.size() <= 0) {
                    editor.putStringSet("driveDates", null);
                    editor.apply();
                    if (isVisible()) {
                        heading.setText("No drive trips added");
                        heading.setVisibility(View.VISIBLE);
                    }
                } else {
                    editor.putStringSet("driveDates", dates);
                    editor.apply();
                }
                if (getActivity() != null) {
                    // If Android reports that a rationale should be shown, the driver denied the
                    // permission before: the denial is recorded and an explanation dialog is
                    // offered. Otherwise the permission is requested if no denial has been
                    // recorded yet, or the driver is pointed to the app settings. Only when the
                    // permission is already granted do the received cards shake.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            // commit writes synchronously, so the marker is stored before the
                            // dialog appears.
                            editor2.putBoolean("storagePermDenied", true).commit();
                            if (isVisible()) {
                                showPermissionDetailsDialog("Storage Permission Denied", AllDriveTrips.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1, "Without this permission the app is unable to show profile image of other users. Are you sure you want to deny this permission?");
                            }
                        } else {
                            if (!sp2.getBoolean("storagePermDenied", false)) {
                                if (isVisible()) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);
                                }
                            } else {
                                if (isVisible()) {

                                    showDialogForDeniedPerm(getActivity(), "To see profile image of other users, turn on storage permissions in app settings.");
                                }
                            }
                        }
                    } else {
                        // One shared Animation is set on every card in shakeList and then started
                        // once.
                        if (shakeList != null) {
                            Log.d("entered", "shakeList");
                            Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            for (int j = 0; j < shakeList.size(); j++) {
                                shakeList.get(j).setAnimation(shake);
                            }
                            shake.start();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Handles the reply to this fragment's request code 1 by checking the permission again
        // rather than reading grantResults. A denial that still allows a rationale is recorded and
        // explained again, any other denial leads to the settings dialog, and a grant needs no
        // action.
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    editor2.putBoolean("storagePermDenied", true).commit();

                    showPermissionDetailsDialog("Storage Permission Denied", this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1, "Without this permission the app is unable to show profile image of other users. Are you sure you want to deny this permission?");

                } else {
                    showDialogForDeniedPerm(getActivity(), "To see profile image of other users, turn on storage permissions in app settings.");
                }
            }
        }
    }

    /**
     * Inflates one trip card, fills its texts and chooses its visible controls from tripFlag. It
     * then wires the delete, toggle and card clicks and adds the card to the today or upcoming
     * container. Cards are attached only while the fragment is visible, so a call after the view
     * is gone builds the card but attaches nothing.
     */
    private void createLinearLayout(final String tripId, String tripName, String tripDate, String tripTime, String tripFlag, Boolean today) {
        // addView is overwritten for every card, so the listeners reach their own card through
        // final locals.
        addView = layoutInflater.inflate(R.layout.trip_list_layout, null);
        final CardView card = (CardView) addView.findViewById(R.id.LL_card);
        ToggleButton tg = (ToggleButton) addView.findViewById(R.id.bTripFlag);
        TextView tTripName = (TextView) addView.findViewById(R.id.tTripName);
        TextView tTripDate = (TextView) addView.findViewById(R.id.tDate);
        TextView tTripTime = (TextView) addView.findViewById(R.id.tTime);
        TextView tCurrent = (TextView) addView.findViewById(R.id.tCurrent);
        ImageView iDel = (ImageView) addView.findViewById(R.id.iDelete);

        tg.setTypeface(containerFont);
        tTripName.setTypeface(containerFont);
        tCurrent.setTypeface(containerFont);
        tTripDate.setTypeface(containerFont);
        tTripTime.setTypeface(containerFont);
        tCurrent.setVisibility(View.INVISIBLE);
        tTripName.setText(tripName);
        tTripDate.setText(tripDate);
        tTripTime.setText(tripTime);
        Boolean received = false;
        // "true" and "false" show the on/off toggle in green or red. The two started flags show
        // the current-trip label. Any other value, including "received" and "delete", hides the
        // toggle and shows the delete icon.
        if (tripFlag.equalsIgnoreCase("true")) {
            tg.setChecked(true);
            iDel.setVisibility(View.GONE);
            if (isAdded()) {
                tg.setBackgroundColor(getResources().getColor(R.color.green));
            }
        } else if (tripFlag.equalsIgnoreCase("false")) {
            tg.setChecked(false);
            iDel.setVisibility(View.GONE);
            tg.setBackgroundColor(Color.RED);
        } else if (tripFlag.equalsIgnoreCase("startedSlab") || tripFlag.equalsIgnoreCase("started")) {
            tg.setVisibility(View.INVISIBLE);
            tCurrent.setVisibility(View.VISIBLE);
            iDel.setVisibility(View.GONE);
        } else {
            tg.setVisibility(View.GONE);
            iDel.setVisibility(View.VISIBLE);

            // Holds this card so the listener still points at it after addView is reused for the
            // next card.
            final View rect = addView;
            // The today flag chooses which container the delete dialog counts children in and
            // which heading CancelTrip may hide.
            iDel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogDelete("Are you sure to delete this Trip", rect, today, today ? container : container2, today ? heading : heading2, tripId);
                }
            });
            // Only "received" cards are added to shakeList.
            if (tripFlag.equalsIgnoreCase("received")) {
                Log.d("received", "request");
                received = true;
            }
        }
        // The toggle has already switched state when onClick runs, so its text reflects the new
        // state. The background previews that state, and confirmDialog asks before FlagChange
        // sends it; the old state is restored on cancel or failure.
        tg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tg.getText().equals("OFF")) {
                    tg.setBackgroundColor(Color.RED);
                    confirmDialog(tripId, tg, "off");
                } else {
                    if (isAdded()) {
                        tg.setBackgroundColor(getResources().getColor(R.color.green));
                    }
                    confirmDialog(tripId, tg, "on");
                }
            }
        });

        // Tapping a card saves its id as driverId and opens a screen chosen from tripFlag.
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Editor editor = sp.edit();
                editor.putString("driverId", tripId);
                editor.commit();
                // The non-short-circuit | evaluates both sides, but the result equals || here.
                if (tripFlag.equalsIgnoreCase("started") | tripFlag.equalsIgnoreCase("startedSlab")) {
                    da.drivingFlag = true;
                    if (tripFlag.equalsIgnoreCase("startedSlab")) {
                        // For slab trips, slabRates copies enableCostType. With rider settlement
                        // on, driveStart and driveStartId are saved and the details screen opens
                        // instead of the driving screen.
                        Constants.slabRates = Constants.enableCostType;
                        if(Constants.enableRiderSettle)
                        {
                            editor.putString("driveStart","success");
                            editor.putString("driveStartId",tripId);
                            editor.commit();
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,new DriveCurrentDetails()).commitAllowingStateLoss();
                        }else{
                            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DrivingFrag()).commitAllowingStateLoss();
                        }
                    } else {
                        Constants.slabRates = false;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DrivingFrag()).commitAllowingStateLoss();
                    }
                } else {
                    // Trips that have not started open DriveCurrentDetails with drivingFlag set to
                    // false.
                    da.drivingFlag = false;
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DriveCurrentDetails()).commitAllowingStateLoss();
                }
            }
        });

        if (isVisible()) {
            // Received cards are collected only when they are actually attached.
            if (received) {
                Log.d("added", "card to shake list");
                shakeList.add(card);
            }
            // The card goes under the today heading or the upcoming heading, and that heading
            // becomes visible.
            if (today) {
                container.addView(addView);
                heading.setVisibility(View.VISIBLE);
            } else {
                container2.addView(addView);
                heading2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Deletes one trip on the server. The card is hidden before the request and shown again on
     * failure; the heading is hidden along with it when the card was the last visible one in its
     * list.
     */
    private class CancelTrip extends AsyncTask<Void, Void, Void> {
        String status2 = "";
        int code2 = 0;
        View addView1;
        Boolean today;
        TextView heading;
        String tripId;
        /**
         * Number of visible cards in the list before the delete, counted by showDialogDelete. A
         * value of 1 means this card is the only one, so the heading goes too.
         */
        int visibleChildCount = 0;

        public CancelTrip(View addView, Boolean today, TextView textView, String tripId, int visibleChildCount) {
            this.addView1 = addView;
            this.today = today;
            this.heading = textView;
            this.tripId = tripId;
            this.visibleChildCount = visibleChildCount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("visible child count", String.valueOf(visibleChildCount));
            // Hides the card at once so the list updates before the server answers.
            addView1.setVisibility(View.GONE);
            if (visibleChildCount <= 1) {
                heading.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // A PUT with no body to the trip's cancel path, authorised with tokenId from sp.
            HttpPut httpPut = new HttpPut("https://api.carshare.example/api/v1/trip/driver/" + tripId + "/cancel");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {

                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                Log.d("Resp", resp);
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // On a timeout the card and heading are restored on the main thread. code2 and
                // status2 keep their defaults, so onPostExecute also takes its failure branch and
                // shows the delete-failed snackbar.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addView1.setVisibility(View.VISIBLE);
                        heading.setVisibility(View.VISIBLE);
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Either a 200 code or a "success" status counts as a completed delete.
            if (code2 == 200 || status2.equals("success")) {
                addView1.setVisibility(View.GONE);
                if (visibleChildCount <= 1) {
                    heading.setVisibility(View.GONE);
                }
            } else {
                // On failure the card is restored and the heading is always shown, whatever the
                // count.
                addView1.setVisibility(View.VISIBLE);
                heading.setVisibility(View.VISIBLE);
                snackBarOnly("Oops! can't delete");
            }
        }
    }

    /**
     * Fetches the user's saved routes and opens DriveNowFrag, passing the routes in a Bundle when
     * there are any.
     */
    private class Getroutes extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Getting your Routes");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Unlike the trip calls, this request sends only the token and mobile headers.
            HttpGet httpGet = new HttpGet("https://api.carshare.example/api/v1/user/" + sp.getString("userId", null) + "/routeList");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));

                if (code == 200 && status.equals("success")) {
                    JSONArray data = json.getJSONArray("data");
                    // routeList is cleared before it is refilled; routeNameList is only ever
                    // appended to.
                    routeList.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jobj = data.getJSONObject(i);
                        String id = jobj.getString("_id");
                        String name = jobj.getString("name");
                        String sour = jobj.getString("sourceName");
                        String des = jobj.getString("destinationName");
                        Routes routes = new Routes(id, name, sour, des);
                        routeList.add(routes);
                    }
                    // Sorts by name ignoring case, so "alpha" comes before "Beta".
                    Collections.sort(routeList, new Comparator<Routes>() {
                        @Override
                        public int compare(Routes routes, Routes t1) {
                            return routes.getName().compareToIgnoreCase(t1.getName());
                        }
                    });

                    for (int i = 0; i < routeList.size(); i++) {
                        routeNameList.add(routeList.get(i).getName());
                    }
                    // The contains check stops a second "Add New Route" entry when the task runs
                    // again on the same fragment.
                    if (!routeNameList.contains("Add New Route"))
                        routeNameList.add("Add New Route");
                }

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pd.isShowing())
                pd.dismiss();
            // Reads the shared code and status fields that this task has just set. Any failure
            // shows a plain error snackbar.
            if (code == 200 && status.equals("success")) {
                // An empty route list still opens DriveNowFrag, just without arguments.
                if (routeList.size() > 0) {
                    Bundle b = new Bundle();
                    b.putSerializable("routeList", routeList);
                    b.putStringArrayList("routeNameList", routeNameList);
                    DriveNowFrag df = new DriveNowFrag();
                    df.setArguments(b);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, df, "DRIVE NOW").commitAllowingStateLoss();
                } else
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DriveNowFrag(), "DRIVE NOW").commitAllowingStateLoss();
            } else
                snackBarOnly("Error");
        }
    }

    /**
     * Sends the on/off state chosen in confirmDialog and sets the toggle from the reply. The
     * confirmation dialog is dismissed whatever the result.
     */
    private class FlagChange extends AsyncTask<String, Void, Void> {
        /**
         * Defaults that fail the success check when the request throws before a reply is parsed.
         */
        String status2 = "f";
        int code2 = 0;

        String id;
        String flag;
        Dialog saveDialog;
        ToggleButton tg;
        ProgressDialog pd;
        String error;

        public FlagChange(String tripId, String flag, Dialog saveDialog, ToggleButton tg) {
            this.id = tripId;
            this.flag = flag;
            this.saveDialog = saveDialog;
            this.tg = tg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The PUT goes to the trip's own path, and the body carries the new state.
            HttpPut httpPut = new HttpPut("https://api.carshare.example/api/v1/trip/driver/" + id);
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                // The body is a JSON object with one boolean onFlag: false for flag "off" and true
                // for any other flag.
                if (flag.equalsIgnoreCase("off"))
                    jobj.put("onFlag", false);
                else
                    jobj.put("onFlag", true);

                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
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
            // Success sets the toggle to the requested state. Any failure, a timeout included,
            // sets it to the opposite state and so undoes the tap.
            if (code2 == 200 && status2.equalsIgnoreCase("success")) {
                if (flag.equalsIgnoreCase("off")) {
                    tg.setChecked(false);
                    tg.setBackgroundColor(Color.RED);
                } else {
                    tg.setChecked(true);
                    if (isAdded())
                        tg.setBackgroundColor(getResources().getColor(R.color.green));
                }

            } else {
                snackBarWithButton("Failed!", "TRY AGAIN");
                if (flag.equalsIgnoreCase("off")) {
                    tg.setChecked(true);
                    if (isAdded())
                        tg.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    tg.setChecked(false);
                    tg.setBackgroundColor(Color.RED);
                }
            }
            saveDialog.dismiss();
        }
    }

    /**
     * Shows a confirmation dialog for deleting one trip card. On DELETE, when online, it counts
     * the visible cards in the given container and passes that count to CancelTrip, which hides
     * the card and possibly the heading.
     */
    private void showDialogDelete(String information, final View linearLayout, final Boolean today, final LinearLayout container, final TextView textView, final String tripId) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog; only its two buttons do.
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        update.setText("DELETE");
        update.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        tInfo.setTypeface(containerFont);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
            }
        });
        update.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet()) {
                    info.dismiss();
                    // Example: two visible cards give 2, so the heading stays; a single card gives
                    // 1, and the heading is hidden with it.
                    int visibleChildCount = 0;
                    int count = container.getChildCount();
                    for (int i = 0; i < count; i++) {
                        if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                            visibleChildCount++;
                        }
                    }
                    // The dialog is already dismissed, so a failed delete is reported only by
                    // CancelTrip's snackbar.
                    new CancelTrip(linearLayout, today, textView, tripId, visibleChildCount).execute();

                } else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        });
        info.show();
    }

    /**
     * Asks the driver to confirm an on/off change on a trip's toggle. OKAY starts FlagChange,
     * which dismisses the dialog when it finishes; CANCEL puts the toggle back to the state it had
     * before the tap.
     */
    private void confirmDialog(final String tripId, final ToggleButton tg, final String flag) {
        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_save_route, null));
        TextView tInfo = (TextView) saveDialog.findViewById(R.id.t_info);
        // Turning off warns that accepted riders and sent requests will be cancelled.
        if(flag.equalsIgnoreCase("off"))
            tInfo.setText("Accepted Riders and Requests you have sent will be cancelled.");
        else
            tInfo.setText("Are you sure to Turn On this Drive");
        setGothicFont(saveDialog, new int[]{R.id.t_info, R.id.bUpdate, R.id.bCancel});
        Button ok = (Button) saveDialog.findViewById(R.id.bUpdate);
        ok.setText("OKAY");
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the dialog stays open and the toggle keeps its tapped state.
                if (cd.isConnectingToInternet()) {
                    if (flag.equalsIgnoreCase("off")) {
                        new FlagChange(tripId, "off", saveDialog, tg).execute();
                    } else {
                        new FlagChange(tripId, "on", saveDialog, tg).execute();
                    }

                } else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");

            }
        });
        Button cancel = (Button) saveDialog.findViewById(R.id.bCancel);
        cancel.setText("CANCEL");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo: a cancelled "off" turns the toggle back on in green, and a cancelled "on"
                // turns it back off in red.
                if (flag.equalsIgnoreCase("off")) {
                    tg.setChecked(true);
                    if (isAdded())
                        tg.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    tg.setChecked(false);
                    tg.setBackgroundColor(Color.RED);
                }
                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }

    /**
     * Formats a 24-hour time as 12-hour text with AM or PM. Hours above 12 drop by 12 (13 gives 1
     * PM), 0 becomes 12 AM and 12 stays 12 PM. Minutes below 10 get a leading zero, so (0, 5)
     * gives "12:05 AM" and (9, 45) gives "9:45 AM"; hours are never zero-padded.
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
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        String aTime = hours + ":" + minutes + " " + timeSet;

        return aTime;
    }

}
