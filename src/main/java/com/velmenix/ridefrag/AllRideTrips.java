/*
 * Shows the signed-in rider's initiated trips as cards, split into a "today" list and an
 * "upcoming" list, and lets the rider add, switch on or off, delete or open a trip. The AllTrips
 * task fetches the trips in the background and fills six parallel lists, one entry per trip at the
 * same index. Its onPostExecute builds one card per index through createLinearLayout and then runs
 * the storage-permission flow. Each card's toggle goes through confirmDialog to FlagChange, and
 * its delete icon goes through showDialogDelete to CancelTrip. The add-trip button either opens
 * RideFirstFrag at once or first loads saved locations with GetLoc, which shares the code and
 * status fields with AllTrips.
 */
package com.velmenix.ridefrag;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.beanclass.Locations;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.HttpClient;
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
 * Uses members it does not declare, such as sp, sp2, cd, containerFont, coordinatorLayout and the
 * snackbar and dialog helpers, so it depends on CommonFragment providing them. Its onClick and
 * onItemClick overrides receive the tab, button and list events.
 */
public class AllRideTrips extends CommonFragment {

    TextView tRideNow, tRideHistory, heading, heading2;
    ImageView inow, ihistory;
    /**
     * Records which tab is currently selected. A tab click swaps fragments only when it moves away
     * from the other tab, so tapping the tab that is already selected just recolours it.
     */
    boolean isFirstTab = true;
    View addView;
    LinearLayout container, container2, LL_layout;
    /**
     * Written by both AllTrips and GetLoc. Each onPostExecute acts only when this is 200 and
     * status is "success", so one task's reply can affect the other if they overlap.
     */
    Integer code = 0;
    /**
     * tripName, tripId, tripTime, todayBoolean, tripDate and tripFlag are parallel lists. Entry i
     * of each list describes the same trip, because AllTrips appends to all of them together in
     * one loop pass and onPostExecute reads them back by the same index.
     */
    ArrayList<String> tripName = new ArrayList<>();
    /**
     * Static, so a running fetch outlives the fragment instance that started it. onViewCreated
     * checks it and cancels an unfinished run before it starts a new one.
     */
    private static AsyncTask<Void, Void, Void> allTrips;
    ArrayList<String> tripId = new ArrayList<>();
    ArrayList<String> tripTime = new ArrayList<>();
    ArrayList<Boolean> todayBoolean = new ArrayList<>();
    ArrayList<String> tripDate = new ArrayList<>();
    ArrayList<String> tripFlag = new ArrayList<>();
    Button addTrip;
    SharedPreferences.Editor editor2;
    String status = "";
    ProgressBar pb;
    LayoutInflater layoutInflater;
    /**
     * Holds the cards of trips flagged "received". It is recreated before the cards are built and
     * filled by createLinearLayout, and its cards get the shake animation only once storage
     * permission is granted.
     */
    ArrayList<CardView> shakeList;
    RideActivity ra;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_alltrips, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ra = new RideActivity();
        ra.tab.setVisibility(View.GONE);
        // editor2 writes to sp2, which keeps the storagePermDenied flag between runs and is read
        // again in the permission flow.
        editor2 = sp2.edit();
        layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clears any selected trip id. A card tap writes riderId again before it opens a detail
        // fragment.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("riderId", null);
        editor.commit();
        if (cd.isConnectingToInternet()) {
            // A previous fetch that is still pending or running is cancelled and replaced, so only
            // the newest task fills the lists. The progress bar is shown at once in that case.
            if (allTrips != null && !allTrips.getStatus().equals(AsyncTask.Status.FINISHED)) {
                Log.d("status", allTrips.getStatus().toString());
                pb.setVisibility(View.VISIBLE);
                allTrips.cancel(true);
                allTrips = new AllTrips();
                allTrips.execute();
            } else {
                allTrips = new AllTrips();
                allTrips.execute();
            }
        }else{
            // Offline, no fetch is started and the screen stays empty except for the snackbar.
            snackBarWithButton("No internet connection!", "TRY AGAIN");
        }
    }

        /**
         * Binds every view the tasks and click handlers use, including pb, both containers and
         * both headings. It must run before any of them is touched, or those fields are still
         * null.
         */
        public void init(View view) {
        pb = (ProgressBar) view.findViewById(R.id.progressBar2);
        heading = (TextView) view.findViewById(R.id.rFirstHeading);
        heading2 = (TextView) view.findViewById(R.id.rFirstHeading2);
        addTrip = (Button) view.findViewById(R.id.bAddTrip);
        container = (LinearLayout) view.findViewById(R.id.container);
        container2 = (LinearLayout) view.findViewById(R.id.container2);
        tRideNow = (TextView) view.findViewById(R.id.firstTab);
        tRideHistory = (TextView) view.findViewById(R.id.secondTab);
        inow = (ImageView) view.findViewById(R.id.i_now);
        ihistory = (ImageView) view.findViewById(R.id.i_history);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        // The headings start hidden. createLinearLayout shows a heading only when it adds a card
        // under it, and AllTrips shows the first heading alone to say there are no trips.
        tRideNow.setText("RIDE TRIPS");
        tRideHistory.setText("RIDE HISTORY");
        heading.setText("Today's Trips");
        heading2.setText("Upcoming Trips");
        heading.setTypeface(containerFont);
        addTrip.setTypeface(containerFont);
        heading2.setTypeface(containerFont);
        heading.setVisibility(View.GONE);
        heading2.setVisibility(View.GONE);
        setGothicFont(view, new int[]{R.id.firstTab, R.id.secondTab});
        setArrow();

        tRideNow.setOnClickListener(this);
        tRideHistory.setOnClickListener(this);
        addTrip.setOnClickListener(this);
    }

    /**
     * Marks the first tab as selected with the same colours and arrow visibility that the firstTab
     * click case sets.
     */
    public void setArrow(){
        tRideNow.setTextColor(getResources().getColor(R.color.green));
        tRideHistory.setTextColor(getResources().getColor(R.color.white));
        inow.setVisibility(View.VISIBLE);
        ihistory.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bAddTrip:
                new RideFirstFrag();
                // If RideFirstFrag already holds locations in its static locList, the trip form
                // opens without a network call. Otherwise GetLoc loads the locations and hands
                // them to a new RideFirstFrag through its arguments.
                if(RideFirstFrag.locList.size()>0){
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new RideFirstFrag(), "RIDE NOW")
                            .commitAllowingStateLoss();
                }else{
                    if (cd.isConnectingToInternet()){
                        new GetLoc().execute();
                    }else{
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                break;
            case R.id.firstTab:
                tRideNow.setTextColor(getResources().getColor(R.color.green));
                tRideHistory.setTextColor(getResources().getColor(R.color.white));
                inow.setVisibility(View.VISIBLE);
                ihistory.setVisibility(View.INVISIBLE);
                // Only when coming back from the history tab is a new AllRideTrips added on top,
                // which runs a fresh trip fetch.
                if(!isFirstTab){
                    if(cd.isConnectingToInternet()){
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragment_container, new AllRideTrips(), "RIDE NOW")
                                .commitAllowingStateLoss();
                    }else{
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                isFirstTab = true;
                break;
            case R.id.secondTab:
                tRideNow.setTextColor(getResources().getColor(R.color.white));
                tRideHistory.setTextColor(getResources().getColor(R.color.green));
                inow.setVisibility(View.INVISIBLE);
                ihistory.setVisibility(View.VISIBLE);
                // Going from this tab to history replaces the container's content with RideMyRides
                // and passes fromFirst=true in its arguments.
                if(isFirstTab){
                    if(cd.isConnectingToInternet()){
                        Bundle b = new Bundle();
                        b.putBoolean("fromFirst",true);
                        RideMyRides rmr = new RideMyRides();
                        rmr.setArguments(b);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, rmr)
                                .commitAllowingStateLoss();
                    }else{
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                isFirstTab = false;
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    public void onResume() {
        super.onResume();
        // Publishes this fragment's class name on ra.nameRidefrag each time the fragment resumes.
        ra.nameRidefrag = this.getClass().getName();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 1 matches the storage request made in AllTrips.onPostExecute. If the
        // permission is denied and a rationale can still be shown, the denial is saved to sp2 and
        // the details dialog offers to ask again. If no rationale can be shown, the user is sent
        // to the app settings.
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Permission denied
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    editor2.putBoolean("storagePermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialog("Storage Permission Denied", this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1, "Without this permission the app is unable to " +
                            "show profile image of other users. Are you sure you want to deny this permission?");

                } else {
                    showDialogForDeniedPerm(getActivity(), "To see profile image of other users, turn on storage permissions in app settings.");
                }
            }
        }
    }

    /**
     * Fetches the rider's initiated trips, turns each into display strings and a flag, and builds
     * the cards on the UI thread afterwards.
     */
    private class AllTrips extends AsyncTask<Void, Void, Void> {
        /**
         * Collects the raw tripStartTime strings. Because it is a set, trips with identical start
         * times count once in the stored rideDates.
         */
        Set<String> dates = new HashSet<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Connection and read timeouts are both 8000 ms, so a stalled server ends in the
            // timeout catch instead of blocking the task.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The request is authenticated only by the userId in the path and the tokenId header,
            // both read from sp.
            HttpGet httpGet = new HttpGet(
                    "https://api.rideshare.example/api/v1/rider/" + sp.getString("userId", null) + "/initiatedTrips");
            httpGet.setHeader("token",
                    sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpGet)
                        .getEntity());
                Log.d("Resp", resp);
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The code arrives as a JSON string and is parsed to an int before it is compared
                // with 200.
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject trip = data.getJSONObject(i);
                        tripName.add(trip.getString("tripName"));
                        tripId.add(trip.getString("_id"));
                        String time = trip.getString("tripStartTime");
                        dates.add(time);
                        // dateFormatChange gives the display date, and dateCompare decides whether
                        // the trip goes under the today heading or the upcoming heading.
                        String date = dateFormatChange(time);
                        Boolean today = dateCompare(time);
                        // The time of day is read from the text after "T". For example, a time
                        // part starting "18:05" gives hr=18 and min=5, which updateTime turns into
                        // "6:05 PM".
                        String[] datetime = time.split("T");
                        String t = datetime[1];
                        String[] tim = t.split(":");
                        int hr = Integer.parseInt(tim[0]);
                        int min = Integer.parseInt(tim[1]);
                        String d1 = datetime[0];
                        tripTime.add(updateTime(hr, min));
                        todayBoolean.add(today);
                        String[] dat = d1.split("-");
                        String s = dat[0];
                        String s1 = dat[1];
                        String s2 = dat[2];
                        tripDate.add(date);
                        Boolean received = false;
                        // Only a TRIP_INITIATED trip can be deleted. It becomes "received" when
                        // its request status is REQUESTED and requestInitiatedBy equals 100,
                        // otherwise "delete". Any other status becomes "started", which
                        // createLinearLayout shows as the current ride without a delete icon.
                        if (trip.getString("status").equalsIgnoreCase("TRIP_INITIATED")) {
                            if (trip.getString("requestStatus").equalsIgnoreCase("REQUESTED") && trip.getInt("requestInitiatedBy") == 100) {
                                received = true;
                            }
                            tripFlag.add(received ? "received" : "delete");
                        } else {
                            tripFlag.add("started");
                        }
                    }
                }

            } catch (ConnectTimeoutException | SocketTimeoutException e){
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
                }catch (IOException | JSONException e) {
                e.printStackTrace();
                code = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pb.setVisibility(View.GONE);
            if (code == 200 && status.equals("success")) {
                SharedPreferences.Editor editor = sp.edit();
                // rideStart is set to "fail" only when no fetched trip has the "started" flag. It
                // is left unchanged otherwise.
                if (!tripFlag.contains("started")) {
                    editor.putString("rideStart", "fail");
                    editor.apply();
                }
                // Recreated before the loop because createLinearLayout adds received cards to it
                // while it builds them.
                shakeList = new ArrayList<>();
                for (int i = 0; i < tripId.size(); i++) {
                    createLinearLayout(tripId.get(i), tripName.get(i),
                            tripDate.get(i), tripTime.get(i), tripFlag.get(i),
                            todayBoolean.get(i));
                }
                // With zero trips the stored rideDates set is cleared and the first heading says
                // so. Otherwise the set of start times is saved for use elsewhere.
                if (tripId.size() <= 0) {
                    editor.putStringSet("rideDates", null);
                    editor.apply();
                    if (isVisible()) {
                        heading.setText("No ride trips added");
                        heading.setVisibility(View.VISIBLE);
                    }
                } else {
                    editor.putStringSet("rideDates", dates);
                    editor.apply();
                }
                // The task can finish after the fragment is detached, when getActivity returns
                // null. The permission and animation steps are then skipped.
                if (getActivity() != null) {
                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Not granted and a rationale is due: the denial is remembered and
                        // explained. Not granted and no rationale: the permission is requested the
                        // first time, or, after a remembered denial, the user is sent to the
                        // settings. Granted: the received cards shake.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            editor2.putBoolean("storagePermDenied", true);
                            editor2.commit();
                            if (isVisible()) {
                                showPermissionDetailsDialog("Storage Permission Denied", AllRideTrips.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1, "Without this permission the app is unable to " +
                                        "show profile image of other users. Are you sure you want to deny this permission?");
                            }
                        } else {
                            if (isVisible()) {
                                if (!sp2.getBoolean("storagePermDenied", false)) {
                                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                } else {
                                    showDialogForDeniedPerm(getActivity(), "To see profile image of other users, turn on storage permissions in app settings.");
                                }
                            }
                        }
                    } else {
                        if (shakeList != null) {
                            Log.d("entered", "shakeList");
                            // One Animation instance is set on every received card and then
                            // started, so all of them shake together.
                            final Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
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

    /**
     * Inflates one trip card, configures its toggle, delete icon and labels according to tripFlag,
     * and wires its click handlers. The card is attached to the today or upcoming container only
     * while the fragment is visible.
     */
    private void createLinearLayout(final String tripId, String tripName, String tripDate, String tripTime, final String tripFlag,
                                    final Boolean today) {
        // Local flag that decides whether this card joins shakeList. Only the "received" branch
        // sets it.
        Boolean received = false;
        addView = layoutInflater.inflate(R.layout.trip_list_layout, null);
        CardView card = (CardView) addView.findViewById(R.id.LL_card);
        final ToggleButton tg = (ToggleButton) addView.findViewById(R.id.bTripFlag);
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
        // The flags "true" and "false" show the toggle as checked and green, or unchecked and red.
        // Green is read from resources, so it is only applied while the fragment is attached.
        if (tripFlag.equalsIgnoreCase("true")) {
            tg.setChecked(true);
            if (isAdded()) {
                tg.setBackgroundColor(getResources().getColor(R.color.green));
            }
        } else if (tripFlag.equalsIgnoreCase("false")) {
            tg.setChecked(false);
            tg.setBackgroundColor(Color.RED);
        } else if (tripFlag.equalsIgnoreCase("startedSlab") || tripFlag.equalsIgnoreCase("started")) {
            tg.setVisibility(View.INVISIBLE);
            tCurrent.setVisibility(View.VISIBLE);
            iDel.setVisibility(View.GONE);
        } else {
            tg.setVisibility(View.GONE);
            iDel.setVisibility(View.VISIBLE);
            final View rect = addView;
            iDel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogDelete("Are you sure to delete this Trip", rect, today, (today ? container : container2),
                            (today ? heading : heading2), tripId);
                }
            });
            if (tripFlag.equalsIgnoreCase("received")) {
                Log.d("received", "request");
                received = true;
            }
        }
        // The toggle has already flipped when this listener runs. Text "OFF" therefore means the
        // user just switched it off, and it turns red before the "off" confirmation. Any other
        // text turns it green and asks for "on".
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

        // A card tap saves its trip id as riderId for the next fragment. A started trip opens
        // RidingFrag and sets ra.ridingFrag to true; any other trip opens RideCurrentDetails and
        // sets it to false.
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("riderId", tripId);
                editor.commit();
                if (tripFlag.equalsIgnoreCase("started")) {
                    ra.ridingFrag = true;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new RidingFrag())
                            .commitAllowingStateLoss();
                } else {
                    ra.ridingFrag = false;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new RideCurrentDetails())
                            .commitAllowingStateLoss();
                }
            }
        });
        // If the fragment is no longer visible, the card is built but never attached, and it is
        // not added to shakeList.
        if (isVisible()) {
            if (received) {
                Log.d("added", "card to shake list");
                shakeList.add(card);
            }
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
     * Asks the user to confirm a deletion. On confirmation it counts the cards still showing in
     * the container and hands that count to CancelTrip, which uses it to decide whether the
     * heading should be hidden too.
     */
    private void showDialogDelete(String information, final View linearLayout, final Boolean today,
                                  final LinearLayout container, final TextView textView, final String tripId) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info,
                null));
        final TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        final Button cancel, update;
        cancel = (Button) info.findViewById(R.id.bCancel);
        update = (Button) info.findViewById(R.id.bUpdate);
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
                    // Cards already hidden by earlier deletions are skipped. For example, three
                    // cards with one already gone gives 2, so the heading stays. A count of 1
                    // means this card is the last one showing, and CancelTrip hides the heading as
                    // well.
                    int visibleChildCount = 0;
                    int count = container.getChildCount();
                    for (int i = 0; i < count; i++) {
                        if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                            visibleChildCount++;
                        }
                    }
                    new CancelTrip(linearLayout, today, textView, tripId, visibleChildCount).execute();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        });
        info.show();
    }

    /**
     * Confirms a toggle change. OKAY sends the new state through FlagChange, which closes the
     * dialog itself, and CANCEL puts the toggle back to its earlier state.
     */
    private void confirmDialog(final String tripId, final ToggleButton tg, final String flag) {
        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(
                R.layout.dialog_save_route, null));
        final TextView tInfo = (TextView) saveDialog.findViewById(R.id.t_info);
        if (flag.equalsIgnoreCase("off")) {
            tInfo.setText("Accepted Driver or Request you have sent will be cancelled.");
        } else {
            tInfo.setText("Are you sure to Turn On this Ride");
        }
        setGothicFont(saveDialog, new int[]{R.id.t_info, R.id.bUpdate, R.id.bCancel});
        Button ok;
        ok = (Button) saveDialog.findViewById(R.id.bUpdate);
        ok.setText("OKAY");
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offline, the dialog stays open and the toggle keeps its new look until the user
                // presses CANCEL.
                if (cd.isConnectingToInternet()) {
                    if (flag.equalsIgnoreCase("off")) {
                        new FlagChange(tripId, "off", saveDialog, tg).execute();
                    } else {
                        new FlagChange(tripId, "on", saveDialog, tg).execute();
                    }
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        });
        Button cancel = (Button) saveDialog.findViewById(R.id.bCancel);
        cancel.setText("CANCEL");
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the flip the toggle made before the dialog opened. An "off" request goes
                // back to checked and green, and an "on" request goes back to unchecked and red.
                if (flag.equalsIgnoreCase("off")) {
                    tg.setChecked(true);
                    if (isAdded()) {
                        tg.setBackgroundColor(getResources().getColor(R.color.green));
                    }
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
     * Converts a 24-hour time into 12-hour text. Examples: 0 gives "12 AM", 12 gives "12 PM", 13
     * gives "1 PM", and hours 9 with minutes 5 give "9:05 AM". Minutes are padded to two digits,
     * hours are not.
     */
    private String updateTime(int hours, int mins) {

        String timeSet;
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12) {
            timeSet = "PM";
        } else {
            timeSet = "AM";
        }
        String minutes;
        if (mins < 10) {
            minutes = "0" + mins;
        } else {
            minutes = String.valueOf(mins);
        }
        String aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();
        return aTime;
    }

    /**
     * Sends a trip's on or off flag to the server with PUT, then sets the toggle to match the
     * result.
     */
    private class FlagChange extends AsyncTask<String, Void, Void> {
        ProgressDialog pd;
        /**
         * Starts as a value other than "success", so the failure branch runs unless the server
         * actually returns success.
         */
        String status2 = "f";
        int code2 = 0;
        String id, flag, error;
        ToggleButton tg;
        Dialog saveDialog;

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
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPut httpPut = new HttpPut(
                    "https://api.rideshare.example/api/v1/trip/rider/"
                            + id);
            httpPut.setHeader("token",
                    sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                // The body is a JSON object whose only field is onFlag: false for "off" and true
                // for any other flag value.
                if (flag.equalsIgnoreCase("off")) {
                    jobj.put("onFlag", false);
                } else {
                    jobj.put("onFlag", true);
                }
                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                String resp = EntityUtils.toString(httpClient.execute(httpPut)
                        .getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e){
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "TRY AGAIN");
                    }
                });
                }catch (IOException e) {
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
            // On success the toggle stays in the requested state. On any failure, timeouts
            // included, the toggle reverts and a snackbar reports it. The dialog closes in both
            // cases.
            if (code2 == 200 && status2.equalsIgnoreCase("success")) {
                if (flag.equalsIgnoreCase("off")) {
                    tg.setChecked(false);
                    tg.setBackgroundColor(Color.RED);
                } else {
                    tg.setChecked(true);
                    if (isAdded()) {
                        tg.setBackgroundColor(getResources().getColor(R.color.green));
                    }
                }
            } else {
                snackBarOnly("Failed! Try Again");
                if (flag.equalsIgnoreCase("off")) {
                    tg.setChecked(true);
                    if (isAdded()) {
                        tg.setBackgroundColor(getResources().getColor(R.color.green));
                    }
                } else {
                    tg.setChecked(false);
                    tg.setBackgroundColor(Color.RED);
                }
            }
            saveDialog.dismiss();
        }
    }

    /**
     * Deletes a trip with a PUT to its cancel endpoint. The card is hidden before the reply
     * arrives and shown again if the call fails.
     */
    private class CancelTrip extends AsyncTask<Void, Void, Void> {
        String status2 = "";
        int code2 = 0;
        View addView1;
        Boolean today;
        TextView heading;
        String tripId;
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
            // Hiding the card before the request makes the list update at once. The heading is
            // hidden as well if this card was the last one showing.
            addView1.setVisibility(View.GONE);
            if (visibleChildCount <= 1) {
                heading.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPut httpPut = new HttpPut(
                    "https://api.rideshare.example/api/v1/trip/rider/"
                            + tripId + "/cancel");
            httpPut.setHeader("token",
                    sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpPut)
                        .getEntity());
                Log.d("Resp", resp);
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
            }catch (ConnectTimeoutException | SocketTimeoutException e){
                // On a timeout the card and its heading are shown again on the UI thread, because
                // the delete did not go through.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        addView1.setVisibility(View.VISIBLE);
                        heading.setVisibility(View.VISIBLE);
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
                }catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Shows the card, its heading and an error again only when the reply had neither code
            // 200 nor status "success". In every other case the card stays hidden, and the heading
            // is hidden if this card was the last one showing.
            if (code2 != 200 && !status2.equals("success")) {
                addView1.setVisibility(View.VISIBLE);
                heading.setVisibility(View.VISIBLE);
                snackBarOnly("Oops! can't delete");
            } else {
                addView1.setVisibility(View.GONE);
                if (visibleChildCount <= 1) {
                    heading.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads the user's saved home and favourite locations, sorted by name, for the new-trip form.
     */
    private class GetLoc extends AsyncTask<Void, Void, Void> {
        JSONObject home, ofce, obj;
        JSONArray fav;
        ArrayList<Locations> locList = new ArrayList<>();
        ArrayList<String> locNameList = new ArrayList<>();
        double lati[], longi[];
        ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading your locations");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(
                    "https://api.rideshare.example/api/v1/user/"
                            + sp.getString("userId", null) + "/getLocations");
            httpGet.setHeader("token",
                    sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpGet)
                        .getEntity());
                JSONObject json = new JSONObject(resp);
                // Writes the fragment's shared status and code fields, which onPostExecute reads
                // back to decide whether to open the form.
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    obj = json.getJSONObject("data");
                    // optJSONObject and optJSONArray return null when a key is missing, so a user
                    // without a home location or without favourites still gets a list.
                    home = obj.optJSONObject("myLoc");
                    fav = obj.optJSONArray("myFavLoc");
                    if (home != null) {
                        Locations location = new Locations(home.getString("myLocName"),
                                home.getString("areaName"), home.getDouble("latitude"), home.getDouble("longitude"));
                        locList.add(location);
                    }
                    if (fav != null) {
                        for (int i = 0; i < fav.length(); i++) {
                            JSONObject set = fav.getJSONObject(i);
                            Locations locations = new Locations(set.getString("myFavLocName"),
                                    set.getString("areaName"), set.getDouble("latitude"), set.getDouble("longitude"));
                            locList.add(locations);
                        }
                    }
                    // Sorting ignores case, and the name list is built after the sort so its order
                    // matches locList. The "Add New Location" entry goes last, unless a saved
                    // location already has exactly that name.
                    Collections.sort(locList, new Comparator<Locations>() {
                        @Override
                        public int compare(Locations locations, Locations t1) {
                            return locations.getName().compareToIgnoreCase(t1.getName());
                        }
                    });
                    for (int i = 0; i < locList.size(); i++) {
                        locNameList.add(locList.get(i).getName());
                    }
                    if (!locNameList.contains("Add New Location")) {
                        locNameList.add("Add New Location");
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e){
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        snackBarWithButton("This takes longer than usual time. Connection Timeout !", "TRY AGAIN");
                    }
                });
            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pDialog.dismiss();
            // On success, a new RideFirstFrag receives the sorted locations as a Serializable and
            // their names as a string list through its arguments.
            if (code == 200 && status.equals("success")) {
                RideFirstFrag rf = new RideFirstFrag();
                Bundle d = new Bundle();
                d.putSerializable("locList", locList);
                d.putStringArrayList("locNameList", locNameList);
                rf.setArguments(d);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, rf, "RIDE NOW")
                        .commitAllowingStateLoss();
            } else {
                snackBarOnly("Error in getting info");
            }
        }
    }
}
