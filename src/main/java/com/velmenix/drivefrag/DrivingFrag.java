/*
 * Runs the screen for a driver's active trip. GetInfo loads the trip from the server and splits
 * accepted riders into a checkable boarded list and a read-only pending list. Checking boarded
 * riders shows the finish bar. Finishing hands the selection to TollFrag or, under slab rates,
 * takes a GPS fix and runs FinishRider, which chains EndDrive once the stored accepted-rider count
 * is used up. Delete runs CancelTrip, and panic listens for one location fix, polls until it
 * lands, then runs Panic. The steps share fields, the sp and sp2 preferences, and Constants flags.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.SlabRateActivity;
import com.velmenix.dashboardicons.MoneySaved;
import com.velmenix.utilities.GPSTracker;
import com.velmenix.utilities.ImageLoader;
import com.velmenix.utilities.LocationService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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
 * Implements LocationListener so that panicOperation can register the fragment itself for location
 * updates. onLocationChanged then takes a single fix and unregisters it.
 */
public class DrivingFrag extends CommonFragment implements LocationListener {
    DriveActivity driveActivity;
    Button endDrive;
    LinearLayout buttons;
    /**
     * Last coordinates seen by onLocationChanged, from which Panic builds its location link. They
     * are static, so a fix survives across fragment instances, and both read 0.0 until the first
     * fix arrives.
     */
    static double startLatitude = 0.0;
    static double startLongitude = 0.0;
    /**
     * GetInfo sizes both arrays to the length of the accepted list, and GetDetailAboutTripId
     * issues one rider-trip request per entry of accepTripId.
     */
    String[] accepUserId;
    String[] accepTripId;
    ImageView panic, delete;
    TextView confirmedRiders, friendsInCar, destLoc, seats, tCostInfo;
    TextView startTime;
    TextView startLoc;
    Bundle riderArgs;
    /**
     * panicOperation sets this to 0 before asking for updates, and onLocationChanged sets it to 1.
     * The panic polling runnable keeps re-posting itself until it reads 1.
     */
    static int locationSet = 0;
    /**
     * Both adapters share one holder, and each getView call reassigns it before touching any row
     * views.
     */
    ViewHolder holder;
    /**
     * Counts of boarded and pending riders, assigned in GetInfo's onPostExecute. They stay null
     * until a trip load succeeds, which the delete handler checks before comparing.
     */
    Integer inCar, yetCar;
    ProgressDialog tripDialog;
    LinearLayout LL_layout;
    Integer hr;
    Integer min;
    String dest, seat, seatAllowed, seatFilled, source;
    String date;
    String error;
    /**
     * Holds the most recent text built by updateTime and is overwritten on every call.
     */
    public static String aTime;
    double endLatitude;
    double endLongitude;
    /**
     * Editor over sp2, created in onCreate. Every permission path writes the locationPermDenied
     * flag through it.
     */
    SharedPreferences.Editor editor2;
    ListView listInCar;
    ProgressDialog infoDialog;
    ScrollView scroll;
    /**
     * Server costCalcCode read by GetInfo. optInt yields 0 when the key is absent, so after a
     * successful load it is never null. Value 2 switches on slab-rate handling: it sets
     * Constants.slabRates, opens the slab-rate screen from the cost-info row, and keeps
     * LocationService alive on cancel or close.
     */
    public static Integer costType;
    ImageView iQues;
    LinearLayout LLCostInfo;
    protected LocationListener locationListener;
    /**
     * Created in panicOperation. It is set back to null once the first fix arrives, or when Panic
     * finishes without both location permissions.
     */
    protected LocationManager locationManager;
    String statusAboutTrip;
    /**
     * Trip statusCode from GetInfo. The rider lists and counts are only built when it is not 5.
     */
    int statusCode;
    /**
     * Written by whichever fetch task ran last. An empty status and code 0 mean no valid reply has
     * been parsed, so both onPostExecute methods check the pair together.
     */
    String fetchStatus = "";
    int fetchCode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout without attaching it to the container; the framework attaches the
        // returned view.
        View view = inflater.inflate(R.layout.frag_driving, null);
        driveActivity = new DriveActivity();
        // The tab and drive-history views are static fields on DriveActivity, so they must already
        // exist when this view is created. While driving, the tab is shown and the history entry
        // is made clickable.
        DriveActivity.tab.setVisibility(View.VISIBLE);
        DriveActivity.tDriveHistory.setClickable(true);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Trip details only load when there is a connection. Otherwise a snackbar offers a retry,
        // and the lists, texts, riderArgs, inCar and yetCar stay unset.
        if (cd.isConnectingToInternet())
            new GetInfo().execute();
        else{
            snackBarWithButton("No internet connection!","TRY AGAIN");
        }
    }

    /**
     * Converts a 24-hour hour and minute into 12-hour text. Hour 0 becomes 12 AM, 12 stays 12 PM,
     * and hours above 12 lose 12 and get PM. Hours are not padded. Examples: (0, 5) gives "12:05
     * AM", (12, 30) gives "12:30 PM", (15, 7) gives "3:07 PM", and (9, 45) gives "9:45 AM". The
     * result is also stored in aTime.
     */
    private String updateTime(int hr, int min) {
        String timeSet="AM";
        if (hr > 12) {
            hr -= 12;
            timeSet = "PM";
        } else if (hr == 0) {
            hr += 12;
            timeSet = "AM";
        } else if (hr == 12)
            timeSet = "PM";
        else
            timeSet = "AM";
        String minutes = "";
        // Minutes below 10 get a leading zero, so 7 becomes "07" and 30 stays "30".
        if (min < 10)
            minutes = "0" + min;
        else
            minutes = String.valueOf(min);
        aTime = hr + ":" + minutes + " " + timeSet;
        return aTime;
    }
    /**
     * Compares the fully qualified class name with each entry the ActivityManager reports as
     * running. It returns true at the first match and false if the list has no match or is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(getActivity().ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves a running LocationService alone unless the permDeniedWhileRunning preference is set.
     * In that case it stops the service, clears locationService, and falls through to start it
     * again. A service that is not running is simply started. Every start uses the "startService"
     * action and sets locationService to true.
     */
    private void checkLocationService() {
        SharedPreferences.Editor editor = sp.edit();
        if(isMyServiceRunning(LocationService.class)){
            // The service is running and no permission problem was recorded, so nothing is done
            // and the locationService flag keeps its current value.
            if(sp.getBoolean("permDeniedWhileRunning", false) == false){
                return;
            }
            else {
                getActivity().stopService(new Intent(getActivity(), LocationService.class));
                editor.putBoolean("locationService", false);
                editor.commit();
            }
        }
        // start service
        Intent mServiceIntent;
        mServiceIntent = new Intent(getActivity(), LocationService.class);
        mServiceIntent.setAction("startService");
        getActivity().startService(mServiceIntent);
        editor.putBoolean("locationService", true);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sp2 editor is created first because every permission branch below writes through it.
        editor2 = sp2.edit();
        // Fine location decides the path. A missing permission with a rationale due means the user
        // has denied once, so the denial is recorded in sp2 and explained, reusing request code 2.
        // No rationale and no recorded denial means this is the first ask, so the system dialog
        // appears. No rationale after a recorded denial is treated as permanent, and the user is
        // sent to app settings.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // show dialog if permission already denied once
                editor2.putBoolean("locationPermDenied", true);
                editor2.commit();
                String excuse = "Without this permission the app is unable to track the distance. Are you sure you want to deny this permission?";
                showPermissionDetailsDialog("Location Permission Denied", DrivingFrag.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2, excuse);
            }
            else{
                if(!sp2.getBoolean("locationPermDenied", false)){
                    // system dialog for permission
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                }
                else{
                    // send to app settings if permission denial is permanent
                    String status = "To calculate your trip distance and cost , turn on location permissions in app settings.";
                    showDialogForDeniedPerm(getActivity(), status);
                }
            }
        }
        else {
            // permission already granted; the location service is only started when cost types are disabled
            if(Constants.enableCostType == true){
            }
            else{
                checkLocationService();
            }
        }

    }

    @Override
    public void init(View view) {
        // Binds the views. mListView, coordinatorLayout, sp, sp2, cd and containerFont are not
        // declared in this class and come from CommonFragment.
        endDrive = (Button) view.findViewById(R.id.bFinish);
        panic = (ImageView) view.findViewById(R.id.iPanic);
        startLoc = (TextView) view.findViewById(R.id.dRiderLocation);
        friendsInCar = (TextView) view.findViewById(R.id.t_friends_in_car);
        confirmedRiders = (TextView) view.findViewById(R.id.t_confirmed_riders);
        mListView = (ListView) view.findViewById(R.id.listView_confirmed_riders);
        listInCar = (ListView) view.findViewById(R.id.listView_friends_in_car);
        destLoc = (TextView) view.findViewById(R.id.dRiderDest);
        seats = (TextView) view.findViewById(R.id.dFirstSeats);
        delete = (ImageView) view.findViewById(R.id.iDelete);
        startTime = (TextView) view.findViewById(R.id.dRiderStarting);
        buttons = (LinearLayout) view.findViewById(R.id.LL_button);
        scroll = (ScrollView) view.findViewById(R.id.sv_driving);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        // The finish bar stays hidden until a boarded rider is checked in ListAdapter1.
        buttons.setVisibility(View.GONE);
        tCostInfo = (TextView) view.findViewById(R.id.tCostInfo);
        iQues = (ImageView) view.findViewById(R.id.i_ques);
        LLCostInfo = (LinearLayout) view.findViewById(R.id.ll_CostInfo);

        endDrive.setTypeface(containerFont);
        endDrive.setOnClickListener(this);
        // The cost-info row reacts to taps only when cost types are enabled, and it starts hidden.
        if (Constants.enableCostType) {
            LLCostInfo.setOnClickListener(this);
        }
        LLCostInfo.setVisibility(View.GONE);
        panic.setOnClickListener(this);
        delete.setOnClickListener(this);
        // setGothicFont applies the font to each id in this array under the given view.
        int[] idarray = {R.id.dCurrentDrive, R.id.dRiderStartingH, R.id.dRiderStarting, R.id.dRiderDestH, R.id.dRiderDest, R.id.dRiderLocationH, R.id.dRiderLocation, R.id.dFirstSeatsAvail, R.id.tCostInfo, R.id.dFirstSeats, R.id.bDriveMode, R.id.t_friends_in_car, R.id.t_confirmed_riders};
        setGothicFont(view, idarray);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.bFinish:
                // Flattens the three selection lists, which ListAdapter1 built as position-keyed
                // maps, into plain string lists in check order. Index i in each list refers to the
                // same rider. FinishRider, the feedback entries and the following screens read
                // these copies. riderArgs is created in GetInfo's onPostExecute, so this branch
                // needs a loaded trip.
                selectedRideId2 = new ArrayList<>();
                selectedId2 = new ArrayList<>();
                selectedName2 = new ArrayList<>();
                for (int i=0;i<selectedRideId.size();i++) {
                    selectedRideId2.add(selectedRideId.get(i).get("rideId"));
                    selectedId2.add(selectedId.get(i).get("id"));
                    selectedName2.add(selectedName.get(i).get("name"));
                }
                riderArgs.putStringArrayList("selectedRideId",selectedRideId2);
                riderArgs.putStringArrayList("selectedId",selectedId2);
                riderArgs.putStringArrayList("selectedName",selectedName2);
                // Only slab-rate trips finish riders directly here. Every other case passes the
                // selection to TollFrag, which is added over the fragment container.
                if (Constants.enableCostType) {
                    if (Constants.slabRates) {
                        // Uses the same permission ladder as onCreate but with request code 3. Its
                        // result handler re-runs this finish path once permission is granted.
                        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                                editor2.putBoolean("locationPermDenied", true);
                                editor2.commit();
                                String excuse = "Without this permission the app is unable to end rider. Are you sure you want to deny this permission?";
                                showPermissionDetailsDialog("Location Permission Denied", DrivingFrag.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3, excuse);
                            } else {
                                if (!sp2.getBoolean("locationPermDenied", false)) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
                                } else {
                                    String status = "To drop rider, turn on location permissions in app settings.";
                                    showDialogForDeniedPerm(getActivity(), status);
                                }
                            }
                        }
                        else{
                            // Granted permission alone is not enough: GPSTracker must report
                            // tracking enabled, or it shows its own settings prompt. Its latitude
                            // and longitude become FinishRider's end point, and tracking stops
                            // before the request is sent.
                            GPSTracker gpsTracker = new GPSTracker(getActivity());
                            if (gpsTracker.getIsGPSTrackingEnabled()) {
                                endLatitude = gpsTracker.latitude;
                                endLongitude = gpsTracker.longitude;
                                gpsTracker.stopUsingGPS();
                                if (cd.isConnectingToInternet()) {
                                    new FinishRider().execute();
                                } else {
                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                }
                            }
                            else {
                                gpsTracker.showSettingsAlert();
                            }
                        }
                    } else {
                        TollFrag tollFrag = new TollFrag();
                        tollFrag.setArguments(riderArgs);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, tollFrag).commitAllowingStateLoss();
                    }
                }
                else {
                    TollFrag tollFrag = new TollFrag();
                    tollFrag.setArguments(riderArgs);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, tollFrag).commitAllowingStateLoss();
                }
                break;
            case R.id.iDelete:
                // Deletion is blocked while anyone is boarded, and then while confirmed riders are
                // still pending. Both counts are null before a trip has loaded, which lets the
                // confirmation dialog through.
                if (inCar != null && inCar >= 1) {
                    snackBarOnly("Please finish the riders in your car to complete the trip.");
                } else {
                    if (yetCar != null && yetCar >= 1) {
                        snackBarOnly("Please remove the confirmed riders to delete this trip.");
                    }
                    else{
                        showDialogDelete("Do You really want to Delete your Trip");
                    }
                }
                break;
            case R.id.iPanic:
                // The confirmation dialog's SEND button starts the permission check and location
                // fix via panicOperation.
                String info = "Do you want to send Panic Message";
                showDialog(info);
                break;
            case R.id.ll_CostInfo:
                // Cost type 2 opens the slab-rate table held in DriveNowFrag.slabRate. Other cost
                // types do nothing on tap.
                if (costType != null) {
                    if (costType == 2) {
                        Intent i = new Intent(getActivity(), SlabRateActivity.class);
                        i.putExtra("list", DriveNowFrag.slabRate);
                        startActivity(i);
                    }
                }
                break;
        }

    }

    /**
     * Result of the last CancelTrip call, read in its onPostExecute.
     */
    String cancelStatus = "";
    Integer cancelCode = 0;

    /**
     * Confirmation dialog for deleting the trip; taps outside it do not close it. DELETE starts
     * CancelTrip and closes the dialog only when online. Offline, the dialog stays open and a
     * snackbar offers a retry.
     */
    private void showDialogDelete(String information) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        final TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        update.setText("DELETE");
        update.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        tInfo.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet()) {
                    new CancelTrip().execute();
                    info.dismiss();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        });
        info.show();
    }

    String panicStatus = "";
    int panicCode = 0;
    Boolean running = true;
    /**
     * Static flag cleared as soon as a panic request body starts being built.
     */
    static boolean panicReady = true;

    /**
     * Posts the driver's last known position to the panic endpoint of the user id stored in sp.
     * Connect and read timeouts are 8 seconds each. A timeout posts a snackbar to the UI thread
     * and hides the main layout. Other failures are only logged, leaving panicStatus and panicCode
     * as they were.
     */
    private class Panic extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The user id and token come from sp. The token travels in a "token" header alongside
            // the mobile, Accept and Content-type headers used by every request in this class.
            HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/panicMessage");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                // The body's locationUrl is a map query built from the static fix. For example,
                // latitude 12.5 and longitude 77.25 append "12.5,77.25" to the query.
                StringBuffer smsBody = new StringBuffer();
                smsBody.append("http://maps.google.com?q=");
                smsBody.append(startLatitude).append(",").append(startLongitude);
                JSONObject jobj = new JSONObject();
                panicReady = false;
                jobj.put("locationUrl", smsBody.toString());
                StringEntity requestEntity = new StringEntity(jobj.toString());
                httpPost.setEntity(requestEntity);
                String resp = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
                JSONObject json = new JSONObject(resp);
                panicStatus = json.getString("status");
                panicCode = json.getInt("code");
            } catch (ConnectTimeoutException e) {
                // doInBackground cannot touch views, so timeout feedback is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (ClientProtocolException e) {
                e.printStackTrace();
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
            // Unregisters the listener only if both location permissions are still held; otherwise
            // it just drops the manager reference. onLocationChanged normally does this before
            // Panic starts.
            if((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                if (locationManager != null) {
                    locationManager.removeUpdates(DrivingFrag.this);
                }
            }
            else{
                locationManager = null;
            }
            // Success requires both code 200 and status "success" in the reply body.
            if (panicCode == 200 && panicStatus.equals("success")) {
                snackBarOnly("Message sent to emergency contact.");
            } else {
                snackBarOnly("Error!! message not sent");
            }
        }
    }

    /**
     * Entry point for the panic flow. fromResult is true when called from
     * onRequestPermissionsResult. In that case a refusal without a rationale goes straight to the
     * settings dialog and never asks the system again. With the permission granted, the method
     * starts listening for a fix instead of sending right away.
     */
    private void panicOperation(Boolean fromResult) {
        // check for location permissions here
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // show dialog if permission already denied
                editor2.putBoolean("locationPermDenied", true);
                editor2.commit();
                String excuse = "Without this permission the app is unable to send emergency sms. Are you sure you want to deny this permission?";
                showPermissionDetailsDialog("Location Permission Denied", DrivingFrag.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1, excuse);
            }
            else{
                if(fromResult == false){
                    if(!sp2.getBoolean("locationPermDenied", false)) {
                        // system dialog
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                    else{
                        // send to app settings
                        String status = "To send your current location , turn on location permissions in app settings.";
                        showDialogForDeniedPerm(getActivity(), status);
                    }
                }
                else{
                    // send to app settings
                    String status = "To send your current location , turn on location permissions in app settings.";
                    showDialogForDeniedPerm(getActivity(), status);
                }
            }
        }
        else{
            // permission already granted
            locationSet = 0;
            // locationSet is reset before listening, so a fix left over from an earlier panic
            // cannot satisfy the poll.
            locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                // First get location from Network Provider
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0, this);
                    // The poll first runs 2 seconds after registration. It then re-posts itself
                    // with no delay on the same handler until onLocationChanged sets locationSet
                    // to 1, and at that point it runs Panic once if online.
                    final Handler handler = new Handler();
                    // keep polling until the first location fix arrives, then send the message
                    final Runnable pollRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (locationSet == 1) {
                                if (cd.isConnectingToInternet()) {
                                    new Panic().execute();
                                } else {
                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                }
                            } else {
                                handler.post(this);
                            }
                        }
                    };
                    handler.postDelayed(pollRunnable, 2000);
                }
                // if GPS Enabled get lat/long using GPS Services
                else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            0,
                            0, this);
                    // Same polling as the network branch, fed by GPS fixes instead.
                    final Handler handler = new Handler();
                    final Runnable pollRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (locationSet == 1) {
                                if (cd.isConnectingToInternet()) {
                                    new Panic().execute();
                                } else {
                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                }
                            } else {
                                handler.post(this);
                            }
                        }
                    };
                    handler.postDelayed(pollRunnable, 2000);
                } else {
                    showSettingsAlert();
                }
            }
        }
    }

    /**
     * Dispatches on the request code passed to requestPermissions or showPermissionDetailsDialog:
     * 1 is panic, 2 is distance tracking, and anything else is finishing riders. grantResults is
     * ignored; each branch re-checks the permission itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == 1) { // R.id.iPanic
            panicOperation(true);
        }
        else if(requestCode == 2){ // run distance service here
            // Unlike onCreate, a refusal without a rationale here goes straight to app settings,
            // whatever the stored flag says.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // show dialog if permission already denied once
                    editor2.putBoolean("locationPermDenied", true);
                    editor2.commit();
                    String excuse = "Without this permission the app is unable to track the distance. Are you sure you want to deny this permission?";
                    showPermissionDetailsDialog("Location Permission Denied", DrivingFrag.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2, excuse);
                }
                else{
                    String status = "To calculate your trip distance and cost , turn on location permissions in app settings.";
                    showDialogForDeniedPerm(getActivity(), status);
                }
            }
            else{
                // start location service
                if(isMyServiceRunning(LocationService.class)){
                    getActivity().stopService(new Intent(getActivity(), LocationService.class));
                    SharedPreferences.Editor editor =  sp.edit();
                    editor.putBoolean("locationService", false);
                    editor.commit();
                }
                if(Constants.enableCostType == true){
                }
                else{
                    checkLocationService();
                }
            }
        }
        else {
            // Code 3 mirrors the finish-rider branch of onClick. A grant here continues straight
            // to the GPS fix and FinishRider.
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    editor2.putBoolean("locationPermDenied", true);
                    editor2.commit();
                    String excuse = "Without this permission the app is unable to end rider. Are you sure you want to deny this permission?";
                    // show dialog
                    showPermissionDetailsDialog("Location Permission Denied", DrivingFrag.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3, excuse);
                }
                else if (!sp2.getBoolean("locationPermDenied", false)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
                }
                else{
                    String excuse = "To drop rider, turn on location permissions in app settings.";
                    // show dialog
                    showDialogForDeniedPerm(getActivity(), excuse);
                }
            }
            else {
                GPSTracker gpsTracker = new GPSTracker(getActivity());
                if (gpsTracker.getIsGPSTrackingEnabled()) {
                    endLatitude = gpsTracker.latitude;
                    endLongitude = gpsTracker.longitude;
                    gpsTracker.stopUsingGPS();
                    if (cd.isConnectingToInternet()) {
                        new FinishRider().execute();
                    } else {
                        snackBarWithButton("No internet connection!","TRY AGAIN");
                    }
                }
                else {
                    gpsTracker.showSettingsAlert();
                }
            }
        }
    }

    /**
     * Panic confirmation dialog; unlike the delete dialog, a tap outside closes it. SEND calls
     * panicOperation(false), so a missing permission can still trigger the system request.
     */
    private void showDialog(String information) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(true);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        final TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        update.setText("SEND");
        update.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        tInfo.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet()) {
                    panicOperation(false);
                    info.dismiss();
                } else {
                    snackBarWithButton("No internet connection!","TRY AGAIN");
                }
            }
        });
        info.show();
    }

    /**
     * Opens the system location-source settings through its action string. Cancel just closes the
     * alert.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("GPS");
        alertDialog.setMessage("Turn on GPS Location");
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    ProgressDialog cancelDialog;

    /**
     * Cancels the driver trip stored under driverId. On a successful reply, doInBackground clears
     * driverId, driveStart and driveStartId before the UI sees the result. onPostExecute then
     * resets the remaining trip flags, stops tracking and finishes the activity. A failed reply
     * only closes the progress dialog.
     */
    private class CancelTrip extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is kept in a field so that onPostExecute can dismiss it.
            cancelDialog = new ProgressDialog(getActivity());
            cancelDialog.setIndeterminate(false);
            cancelDialog.setMessage("Canceling Trip");
            cancelDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Unlike the other requests, this one falls back to an empty driver id when none is
            // stored.
            HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/trip/driver/" + sp.getString("driverId", "") + "/cancel");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                JSONObject json = new JSONObject(resp);
                cancelStatus = json.getString("status");
                // This reply carries its code as text, which is parsed to an integer.
                cancelCode = Integer.parseInt(json.getString("code"));
                if (cancelCode == 200 && cancelStatus.equals("success")) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("driverId", null);
                    editor.putString("driveStart", "fail");
                    editor.putString("driveStartId", null);
                    editor.commit();
                }
            } catch (ConnectTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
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
            cancelDialog.dismiss();
            if (cancelCode == 200 && cancelStatus.equals("success")) {
                // Resets the trip preferences that GetInfo, FinishRider and onResume read: the
                // accepted count, the completed and endDrive flags, and the service flag.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("locationService", false);
                editor.putInt("acceptedList", 0);
                editor.putBoolean("completedRider", false);
                editor.putBoolean("endDrive", false);
                editor.commit();
                // With cost types on, LocationService is stopped except for slab-rate trips (cost
                // type 2) or a cost type that never loaded, and slabRates is cleared either way.
                // With cost types off, the service is always stopped.
                if(Constants.enableCostType == true){
                    if(costType != null){
                        if(costType == 2){
                            // do nothing in case of slab rate
                        }
                        else{
                            getActivity().stopService(new Intent(getActivity(), LocationService.class));
                        }
                    }
                    Constants.slabRates = false;
                }
                else{
                    getActivity().stopService(new Intent(getActivity(), LocationService.class));
                }
                snackBarOnly("Trip Cancelled.");
                getActivity().finish();
            }
        }
    }

    /**
     * Adapter for pending riders. Name, place, trip id and user id are parallel lists indexed by
     * row position, so they must have equal lengths. Rows hide the checkbox, distance and cost,
     * and the detail button opens DriveRiderFullDetails with the given from value.
     */
    public class ListAdapter2 extends BaseAdapter {
        Context context;
        List<String> name = new ArrayList<>();
        List<String> place = new ArrayList<>();
        List<String> rideid = new ArrayList<>();
        ArrayList<String> id = new ArrayList<>();
        String from;
        int loader = R.drawable.ic_launcher;
        private ListAdapter2(Context con, List<String> name, List<String> place, List<String> rideid, ArrayList<String> id, String from) {
            this.context = con;
            this.name = name;
            this.place = place;
            this.rideid = rideid;
            this.id = id;
            this.from = from;
        }

        @Override
        public int getCount() {
            return name.size();
        }

        @Override
        public Object getItem(int position) {
            return name.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New rows inflate the layout and cache their children in a holder stored as the
            // view's tag. They load the profile picture only if external-storage write permission
            // is granted. Recycled rows reuse the holder from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                holder = new ViewHolder();
                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.lDetail = (LinearLayout) convertView.findViewById(R.id.lDetail);
                holder.lNamePlace = (LinearLayout) convertView.findViewById(R.id.lNamePlace);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);
                if(holder.iDefault != null &&
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED)){
                    String idforurl = "https://api.rideshare.example/api/v1/user/" + id.get(position) + "/profileImage";
                    ImageLoader imgLoader = new ImageLoader(getActivity());
                    imgLoader.DisplayImage(idforurl, loader, holder.iDefault);
                }
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                // The checkbox tag keeps its checked state as the text "true" or "false", which is
                // read back just before the row is returned.
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true" : "false");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true" : "false");
            }
            // Pending riders cannot be selected, so the checkbox is hidden on every bind along
            // with the distance and cost fields.
            holder.checkBox.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            holder.tProj.setVisibility(View.GONE);
            holder.iDefault.setVisibility(View.VISIBLE);
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            // Tints the detail icon green with SRC_ATOP, which keeps the icon's shape.
            holder.iDetail.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
            holder.lDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("user_id", id.get(position));
                    args.putString("tripId", rideid.get(position));
                    args.putString("from", from);
                    DriveRiderFullDetails detailsFrag = new DriveRiderFullDetails();
                    detailsFrag.setArguments(args);
                    // These Constants flags tell the details screen it was opened from the driving
                    // screen. The transaction replaces the current fragment rather than adding
                    // over it.
                    Constants.fromCurrent = false;
                    Constants.fromSearch = false;
                    Constants.fromDriving = true;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, detailsFrag).commitAllowingStateLoss();
                }
            });
            if (holder.checkBox.getTag().equals("true")) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }
    }

    /**
     * Row view cache kept as each row's tag, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        CheckBox checkBox;
        TextView tName, tPlace, tProj, tDist;
        ImageView iDefault;
        ImageView iDetail;
        LinearLayout lDetail, lNamePlace;
    }

    /**
     * Flat copies filled by the finish click; index i in all three lists is the same rider.
     */
    ArrayList<String> selectedRideId2 = new ArrayList<>();
    ArrayList<String> selectedId2 = new ArrayList<>();
    ArrayList<String> selectedName2 = new ArrayList<>();
    /**
     * Selections recorded by ListAdapter1 as maps holding the row "position" plus one value each,
     * so unchecking can find a rider's entries by position. The three lists are appended together
     * and hold entries in check order.
     */
    ArrayList<HashMap<String, String>> selectedRideId = new ArrayList<>();
    ArrayList<HashMap<String, String>> selectedId = new ArrayList<>();
    ArrayList<HashMap<String, String>> selectedName = new ArrayList<>();

    /**
     * Adapter for boarded riders. It uses the same parallel-list layout as ListAdapter2, but the
     * visible checkbox drives the selection lists, and details open with "allowCalling".
     */
    private class ListAdapter1 extends BaseAdapter {


        int loader = R.drawable.ic_launcher;
        Context context;
        List<String> name = new ArrayList<>();
        List<String> place = new ArrayList<>();
        List<String> rideid = new ArrayList<>();
        ArrayList<String> id = new ArrayList<>();

        private ListAdapter1(Context con, List<String> name, List<String> place, List<String> rideid, ArrayList<String> id) {
            this.context = con;
            this.name = name;
            this.place = place;
            this.rideid = rideid;
            this.id = id;
        }

        @Override
        public int getCount() {
            return name.size();
        }

        @Override
        public Object getItem(int position) {
            return name.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                holder = new ViewHolder();
                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.lDetail = (LinearLayout) convertView.findViewById(R.id.lDetail);
                holder.lNamePlace = (LinearLayout) convertView.findViewById(R.id.lNamePlace);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);
                if(holder.iDefault != null &&
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED)){
                    String idforurl = "https://api.rideshare.example/api/v1/user/" + id.get(position) + "/profileImage";
                    ImageLoader imgLoader = new ImageLoader(getActivity());
                    imgLoader.DisplayImage(idforurl, loader, holder.iDefault);
                }
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true" : "false");
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true" : "false");
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.tDist.setVisibility(View.GONE);
            holder.tProj.setVisibility(View.GONE);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking appends rideId, id and name entries tagged with this row's
                    // position, shows the finish bar, and scrolls to the bottom. post defers the
                    // scroll until the bar's visibility change has been laid out. Example:
                    // checking row 1 adds a map with position "1" to each of the three lists.
                    if(((CheckBox)v).isChecked())
                    {
                        buttons.setVisibility(View.VISIBLE);
                        HashMap<String,String> ride = new HashMap<>();
                        ride.put("position",String.valueOf(position));
                        ride.put("rideId",rideid.get(position));
                        selectedRideId.add(ride);
                        HashMap<String,String> ids = new HashMap<>();
                        ids.put("position",String.valueOf(position));
                        ids.put("id",id.get(position));
                        selectedId.add(ids);
                        HashMap<String,String> names = new HashMap<>();
                        names.put("position",String.valueOf(position));
                        names.put("name",name.get(position));
                        selectedName.add(names);
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.smoothScrollTo(0, scroll.getBottom());
                            }
                        });
                    }else
                    {
                        // Unchecking drops the entries whose position matches this row from each
                        // list. The finish bar hides once no ride ids remain.
                        for (int i=0;i<selectedRideId.size();i++) {
                            String pos = selectedRideId.get(i).get("position");
                            if (pos.equals(String.valueOf(position))) {
                                selectedRideId.remove(i);
                            }
                        }
                        for (int i=0;i<selectedId.size();i++) {
                            String pos = selectedId.get(i).get("position");
                            if (pos.equals(String.valueOf(position))) {
                                selectedId.remove(i);
                            }
                        }
                        for (int i=0;i<selectedName.size();i++) {
                            String pos = selectedName.get(i).get("position");
                            if (pos.equals(String.valueOf(position))) {
                                selectedName.remove(i);
                            }
                        }
                        if(selectedRideId.isEmpty())
                            buttons.setVisibility(View.GONE);
                    }
                }
            });
            holder.iDefault.setVisibility(View.VISIBLE);
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.iDetail.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
            holder.lDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("user_id", id.get(position));
                    args.putString("tripId", rideid.get(position));
                    args.putString("from", "allowCalling");
                    DriveRiderFullDetails detailsFrag = new DriveRiderFullDetails();
                    detailsFrag.setArguments(args);
                    Constants.fromCurrent = false;
                    Constants.fromSearch = false;
                    Constants.fromDriving = true;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, detailsFrag).commitAllowingStateLoss();
                }
            });
            if (holder.checkBox.getTag().equals("true")) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }
    }

    /**
     * Requests each rider trip in accepTripId in turn and sorts it: RIDE_STARTED goes to the
     * boarded lists, RIDE_COMPLETED is dropped, and anything else counts as pending. fetchCode and
     * fetchStatus hold only the last request's reply, and onPostExecute uses them to decide
     * whether to rebuild both adapters.
     */
    private class GetDetailAboutTripId extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // One client, with the 8-second timeouts, is reused for every request in the loop. A
            // failure on one id is logged and the loop moves on to the next.
            for (int i = 0; i < accepTripId.length; i++) {
                HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/trip/rider/" + accepTripId[i]);
                httpGet.setHeader("token", sp.getString("tokenId", null));
                httpGet.setHeader("mobile", "true");
                httpGet.setHeader("Accept", "application/json");
                httpGet.setHeader("Content-type", "application/json");
                try {
                    String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
                    JSONObject json = new JSONObject(resp);
                    fetchStatus = json.getString("status");
                    fetchCode = Integer.parseInt(json.getString("code"));
                    if (fetchCode == 200 && fetchStatus.equals("success")) {
                        JSONObject data = json.getJSONObject("data");
                        statusAboutTrip = data.getString("status");
                        if(statusAboutTrip.equals("RIDE_STARTED")){
                            boardedSources.add(data.getString("sourceName"));
                            boardedDests.add(data.getString("destinationName"));
                            JSONObject user = data.getJSONObject("userId");
                            String fname = user.getString("fname");
                            String lname = user.getString("lname");
                            boardedUserIds.add(user.getString("_id"));
                            boardedTripIds.add(data.getString("_id"));
                            // boardedCount equals the index of the source and destination just
                            // appended, so the label reads "fname lname source-destination". The
                            // third boarded rider, for example, uses index 2.
                            boardedLabels.add(fname + " " + lname + " " + boardedSources.get(boardedCount) + "-" + boardedDests.get(boardedCount));
                            boardedStatuses.add("Boarded");
                            boardedCount++;
                        }
                        else if(statusAboutTrip.equals("RIDE_COMPLETED")){ }
                        else{
                            pendingSources.add(data.getString("sourceName"));
                            pendingDests.add(data.getString("destinationName"));
                            JSONObject user = data.getJSONObject("userId");
                            String fname = user.getString("fname");
                            String lname = user.getString("lname");
                            pendingUserIds.add(user.getString("_id"));
                            pendingTripIds.add(data.getString("_id"));
                            pendingLabels.add(fname + " " + lname + " " + pendingSources.get(pendingCount) + "-" + pendingDests.get(pendingCount));
                            pendingStatuses.add("Not Yet Boarded");
                            pendingCount++;
                        }
                    }
                } catch(ConnectTimeoutException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !","OOPS !");
                            LL_layout.setVisibility(View.INVISIBLE);
                        }
                    });
                }catch(SocketTimeoutException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !","OOPS !");
                            LL_layout.setVisibility(View.INVISIBLE);
                        }
                    });
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(ClientProtocolException e){
                    e.printStackTrace();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            return null;
        }
        /**
         * Per-task lists kept in step: position i in sources, destinations, labels, statuses, user
         * ids and trip ids is one rider.
         */
        List<String> pendingSources = new ArrayList<>();
        List<String> boardedSources = new ArrayList<>();
        List<String> pendingDests = new ArrayList<>();
        List<String> boardedDests = new ArrayList<>();
        List<String> pendingLabels = new ArrayList<>();
        List<String> boardedLabels = new ArrayList<>();
        List<String> pendingStatuses = new ArrayList<>();
        List<String> boardedStatuses = new ArrayList<>();
        ArrayList<String> boardedUserIds = new ArrayList<>();
        ArrayList<String> pendingUserIds = new ArrayList<>();
        List<String> boardedTripIds = new ArrayList<>();
        List<String> pendingTripIds = new ArrayList<>();
        int boardedCount = 0, pendingCount = 0;
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Unlike GetInfo, this does not update inCar or yetCar; it only swaps the adapters and
            // header visibility.
            if(fetchCode == 200 && fetchStatus.equals("success")) {
                ListAdapter2 adapter = new ListAdapter2(getActivity(), pendingLabels, pendingStatuses, pendingTripIds, pendingUserIds,"driving");
                mListView.setAdapter(adapter);
                ListAdapter1 adapter2 = new ListAdapter1(getActivity(), boardedLabels, boardedStatuses, boardedTripIds, boardedUserIds);
                listInCar.setAdapter(adapter2);
                riderArgs = new Bundle();
                // Section headers hide when their list is empty, and riderArgs is replaced with an
                // empty bundle.
                if(pendingTripIds.isEmpty())
                    confirmedRiders.setVisibility(View.GONE);
                if(boardedTripIds.isEmpty())
                    friendsInCar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Loads the driver trip stored under driverId and prepares everything the screen shows: route
     * texts, start time, seat count, cost type and the boarded and pending rider lists. The
     * progress dialog cannot be cancelled and closes in onPostExecute whatever the outcome.
     */
    private class GetInfo extends AsyncTask<Void,Void,Void>{
        String timeT;
        List<String> pendingSources = new ArrayList<>();
        List<String> boardedSources = new ArrayList<>();
        List<String> pendingDests = new ArrayList<>();
        List<String> boardedDests = new ArrayList<>();
        List<String> pendingLabels = new ArrayList<>();
        List<String> boardedLabels = new ArrayList<>();
        List<String> pendingStatuses = new ArrayList<>();
        List<String> boardedStatuses = new ArrayList<>();
        ArrayList<String> boardedUserIds = new ArrayList<>();
        ArrayList<String> pendingUserIds = new ArrayList<>();
        List<String> boardedTripIds = new ArrayList<>();
        List<String> pendingTripIds = new ArrayList<>();
        int boardedCount = 0, pendingCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            infoDialog = new ProgressDialog(getActivity());
            infoDialog.setIndeterminate(false);
            infoDialog.setMessage("Getting Trip Info");
            infoDialog.setCancelable(false);
            infoDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/trip/driver/" + sp.getString("driverId", null));
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
                JSONObject json = new JSONObject(resp);
                fetchStatus = json.getString("status");
                fetchCode = Integer.parseInt(json.getString("code"));
                if (fetchCode == 200 && fetchStatus.equals("success")) {
                    JSONObject data = json.getJSONObject("data");
                    String time = data.getString("tripStartTime");
                    statusCode = data.getInt("statusCode");
                    seat = data.getString("availableSeats");
                    seatAllowed = data.getString("seats");
                    source = data.getString("sourceName");
                    dest = data.getString("destinationName");
                    // optInt gives 0 when costCalcCode is missing, unlike the get calls around it,
                    // which throw.
                    costType = data.optInt("costCalcCode");

                    // The result is discarded, but getJSONArray throws if requestQueue is missing.
                    // That sends the rest of the parse into the JSONException handler.
                    data.getJSONArray("requestQueue");
                    JSONArray accepList = data.getJSONArray("acceptedList");
                    // The seat text shows the length of the whole accepted list, including entries
                    // in any status.
                    seatFilled = String.valueOf(accepList.length());
                    SharedPreferences.Editor editor = sp.edit();
                    // acceptedList is written only while the stored count is 0, that is, on the
                    // first load after a reset. Later loads therefore keep the count that
                    // FinishRider decrements. Example: three accepted riders store 3, after one is
                    // finished it reads 2, and a reload leaves it at 2.
                    if (sp.getInt("acceptedList", 0) == 0) {
                        editor.putInt("acceptedList", accepList.length());
                        editor.commit();
                    }
                    accepTripId = new String[accepList.length()];
                    accepUserId = new String[accepList.length()];
                    for (int j = 0; j < accepList.length(); j++) {
                        JSONObject acceptedObj = accepList.getJSONObject(j);
                        // tripStatus routes each accepted entry: RIDE_STARTED goes to boarded,
                        // TRIP_INITIATED goes to pending, and any other status sets completedRider
                        // the first time it is seen.
                        if (acceptedObj.getString("tripStatus").equals("RIDE_STARTED")) { // boarded
                            JSONObject tripobj = acceptedObj.getJSONObject("acceptedTripId");
                            boardedTripIds.add(tripobj.getString("_id"));
                            JSONObject userobj = tripobj.getJSONObject("userId");
                            boardedUserIds.add(userobj.getString("_id"));
                            boardedSources.add(tripobj.getString("sourceName"));
                            boardedDests.add(tripobj.getString("destinationName"));
                            String fname = userobj.getString("fname");
                            String lname = userobj.getString("lname");
                            boardedLabels.add(fname + " " + lname + " " + boardedSources.get(boardedCount) + "-" + boardedDests.get(boardedCount));
                            boardedStatuses.add("Boarded");
                            boardedCount ++;
                        } else if (acceptedObj.getString("tripStatus").equals("TRIP_INITIATED")) { // pending
                            JSONObject tripobj = acceptedObj.getJSONObject("acceptedTripId");
                            String estimatedTime = tripobj.optString("tripStartTime");
                            pendingTripIds.add(tripobj.getString("_id"));
                            JSONObject userobj = tripobj.getJSONObject("userId");
                            pendingUserIds.add(userobj.getString("_id"));
                            pendingSources.add(tripobj.getString("sourceName"));
                            pendingDests.add(tripobj.getString("destinationName"));
                            String fname = userobj.getString("fname");
                            String lname = userobj.getString("lname");
                            pendingLabels.add(fname + " " + lname + " " + pendingSources.get(pendingCount) + "-" + pendingDests.get(pendingCount));
                            // The requested start time is read from the text after "T", split on
                            // ":". For example, a time part "14:05:00" gives 14 and 5, shown as
                            // "Req trip time - 2:05 PM". No time-zone conversion is applied.
                            String[] req_t2 = estimatedTime.split("T");
                            String[] req_tim2 = req_t2[1].split(":");
                            int req_hr2 = Integer.parseInt(req_tim2[0]);
                            int req_min2 = Integer.parseInt(req_tim2[1]);
                            String est_time2 = updateTime(req_hr2, req_min2);
                            pendingStatuses.add("Req trip time - " + est_time2);
                            pendingCount ++;
                        }else {
                            if(sp.getBoolean("completedRider", false) == false){
                                editor.putBoolean("completedRider", true);
                                editor.commit();
                            }
                        }
                    }
                    // The trip start time is parsed the same way and shown through timeT in
                    // onPostExecute.
                    String[] datetime = time.split("T");
                    String timeOnly = datetime[1];
                    String[] timeParts = timeOnly.split(":");
                    int hr = Integer.parseInt(timeParts[0]);
                    int min = Integer.parseInt(timeParts[1]);
                    String dateText = datetime[0];

                    timeT = updateTime(hr,min);

                }
            } catch (ConnectTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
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
            // These texts are set even after a failed load, when the fields are still null.
            destLoc.setText(dest);
            startLoc.setText(source);
            startTime.setText(timeT);

            // Constants.slabRates, read by the finish click, follows cost type 2 only when cost
            // types are enabled. The cost-info row is hidden in every case.
            if (Constants.enableCostType) {
                if (costType != null && costType == 2) {
                    Constants.slabRates = true;
                    LLCostInfo.setVisibility(View.GONE);
                } else {
                    Constants.slabRates = false;
                    LLCostInfo.setVisibility(View.GONE);
                }
            }
            else{
                LLCostInfo.setVisibility(View.GONE);
            }
            // seatAllowed is only set by a successful parse, so null here is reported as a
            // connection problem. The lists, counts and riderArgs are built only when statusCode
            // is not 5.
            if (seatAllowed != null) {
                if (statusCode != 5) {

                    seats.setText(seatFilled);
                    ListAdapter2 adapter = new ListAdapter2(getActivity(), pendingLabels, pendingStatuses, pendingTripIds, pendingUserIds,"driving");
                    mListView.setAdapter(adapter);
                    ListAdapter1 adapter2 = new ListAdapter1(getActivity(), boardedLabels, boardedStatuses, boardedTripIds, boardedUserIds);
                    listInCar.setAdapter(adapter2);
                    riderArgs = new Bundle();
                    // These counts gate trip deletion in onClick.
                    inCar = boardedUserIds.size();
                    yetCar = pendingUserIds.size();
                    if (pendingTripIds.isEmpty())
                        confirmedRiders.setVisibility(View.GONE);
                    if (boardedTripIds.isEmpty())
                        friendsInCar.setVisibility(View.GONE);
                    // With no riders left and no pending endDrive, the driver is prompted to
                    // delete the trip.
                    if(sp.getBoolean("endDrive", false) == false){
                        if(boardedTripIds.isEmpty() && pendingTripIds.isEmpty()){
                            snackBarOnly("Please delete the trip as there are no riders.");
                        }
                    }
                }
            }
            else{
                snackBarWithButton("No internet connection!","TRY AGAIN");
            }
            // Dismissed on every path, including after a failed fetch.
            infoDialog.dismiss();
        }
    }

    ProgressDialog riderDialog;
    /**
     * Closes the checked riders' trips on the server, sending the current GPS point and the
     * riderTripId of each entry in selectedRideId2. On success it records feedback entries and
     * then either chains EndDrive or shows RiderPaymentDetails, depending on how many accepted
     * riders remain. Failures only close the progress dialog.
     */
    private class FinishRider extends AsyncTask<Void, Void, Void>{
        int finishCode = 0;String finishStatus = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            riderDialog = new ProgressDialog(getActivity());
            riderDialog.setIndeterminate(false);
            riderDialog.setMessage("Finishing Rider...");
            riderDialog.setCancelable(false);
            riderDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/trip/driver/" + sp.getString("driverId", null) + "/closeRiderTrip");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                JSONArray endPoint = new JSONArray();
                // endPoint lists longitude first, then latitude; EndDrive uses the same order.
                endPoint.put(endLongitude);
                endPoint.put(endLatitude);
                jobj.put("endPoint", endPoint);
                JSONArray riders = new JSONArray();
                for(int i=0;i<selectedRideId2.size();i++){
                    JSONObject riderObj = new JSONObject();
                    riderObj.put("riderTripId",selectedRideId2.get(i));
                    riders.put(riderObj);
                }
                jobj.put("riders",riders);
                StringEntity requestEntity = new StringEntity(jobj.toString());
                httpPut.setEntity(requestEntity);
                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                // Logs the raw reply body before parsing.
                Log.d("Resp", resp);
                JSONObject json = new JSONObject(resp);
                finishStatus = json.getString("status");
                finishCode = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");

                    }
                });
            } catch (SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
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
            riderDialog.dismiss();
            SharedPreferences.Editor editor = sp.edit();
            if (finishCode == 200 && finishStatus.equals("success")) {
                // When the stored accepted count equals the number just finished, these were the
                // last riders. Feedback is saved and EndDrive(true) closes the trip before showing
                // payment; otherwise payment opens right away. Example: with a count of 3,
                // finishing 1 opens payment and leaves 2, and finishing the remaining 2 later
                // triggers EndDrive.
                CommonFragment.selectIdLength = selectedRideId2.size();
                if(sp.getInt("acceptedList", 0) == selectedRideId2.size()){
                    Set<String> oldFeedback = sp.getStringSet("feedback_drive", null);
                    // Builds a new HashSet from the stored set instead of editing the one
                    // getStringSet returned. Each entry is "rideId_userId_name_driverId", and an
                    // identical entry collapses into the existing one.
                    Set<String> feedback = new HashSet<>();
                    if(oldFeedback != null && oldFeedback.size() > 0){
                        feedback.addAll(oldFeedback);
                        Log.d("feedbackSize", String.valueOf(feedback.size()));
                    }
                    for(int i=0; i<selectedRideId2.size(); i++) {
                        feedback.add(selectedRideId2.get(i) +"_"+ selectedId2.get(i)+"_"+
                                selectedName2.get(i)+"_"+sp.getString("driverId", "") );
                    }
                    Log.d("feedbackSizeAfter", String.valueOf(feedback.size()));
                    editor.putStringSet("feedback_drive", feedback);
                    editor.commit();
                    // call closeTrip here
                    if(cd.isConnectingToInternet()){
                        new EndDrive(true).execute();
                    } else{
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                else{
                    Set<String> oldFeedback = sp.getStringSet("feedback_drive", null);
                    Set<String> feedback = new HashSet<>();
                    if(oldFeedback != null && oldFeedback.size() > 0){
                        feedback.addAll(oldFeedback);
                    }
                    for(int i=0; i<selectedRideId2.size(); i++) {
                        feedback.add(selectedRideId2.get(i) +"_"+ selectedId2.get(i)+"_"+
                                selectedName2.get(i)+"_"+sp.getString("driverId", "") );
                    }
                    editor.putStringSet("feedback_drive", feedback);
                    editor.commit();
                    // The payment screen is added over the container with riderArgs, which now
                    // holds the three selection lists.
                    RiderPaymentDetails rpd = new RiderPaymentDetails();
                    rpd.setArguments(riderArgs);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, rpd).commitAllowingStateLoss();
                }
                // The stored count drops by the number finished; for example, 3 minus 2 leaves 1.
                // A count of 0 is left alone. The getInt default never applies here, because the
                // key holds a non-zero value.
                if(sp.getInt("acceptedList", 0) != 0){
                    editor.putInt("acceptedList", sp.getInt("acceptedList",  selectedRideId2.size()) -  selectedRideId2.size());
                    editor.commit();
                }
            }
        }
    }

    String closeStatus = "";
    int closeCode = 0;
    /**
     * Closes the whole trip, sending the current point as a one-element trackRoute such as [[lon,
     * lat]]. showRiderPayment decides what follows success. When true, it came from FinishRider
     * and opens the payment screen with riderArgs. When false, it came from onResume, clears
     * driverId and finishes the activity. Failures only close the dialog.
     */
    private class EndDrive extends AsyncTask<Boolean, Void, Void> {
        Boolean showRiderPayment;
        public EndDrive(boolean showRiderPayment) {
            this.showRiderPayment = showRiderPayment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tripDialog = new ProgressDialog(getActivity());
            tripDialog.setIndeterminate(false);
            tripDialog.setMessage("Closing Trip..");
            tripDialog.setCancelable(false);
            tripDialog.show();
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/trip/driver/" + sp.getString("driverId", null) + "/close");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                JSONArray endPoint = new JSONArray();
                endPoint.put(endLongitude);
                endPoint.put(endLatitude);
                JSONArray trackRoute = new JSONArray();
                trackRoute.put(endPoint);
                jobj.put("trackRoute", trackRoute);
                StringEntity requestEntity = new StringEntity(jobj.toString());
                httpPut.setEntity(requestEntity);
                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                JSONObject json = new JSONObject(resp);
                closeStatus = json.getString("status");
                closeCode = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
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
            tripDialog.dismiss();
            if (closeCode == 200 && closeStatus.equals("success")) {
                // Flags the dashboard for reload and clears cached history and personal dashboard
                // data before the trip state is reset.
                Constants.doDashboardCall = true;
                DriveHistoryFrag dhf = new DriveHistoryFrag();
                dhf.clearHistory();
                MoneySaved ms = new MoneySaved();
                ms.clearPersonalDashboard();
                // Same service rule as CancelTrip: slab-rate trips keep LocationService running.
                if(Constants.enableCostType == true){
                    if(costType != null){
                        if(costType == 2){
                            // do nothing in case of slab rate
                        }
                        else{
                            getActivity().stopService(new Intent(getActivity(), LocationService.class));
                        }
                    }
                    Constants.slabRates = false;
                }
                else{
                    getActivity().stopService(new Intent(getActivity(), LocationService.class));
                }
                // Clears the trip preferences. driverId is kept when the payment screen follows
                // and cleared only on the finishing branch.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("driveStart", "fail");
                editor.putBoolean("locationService", false);
                editor.putString("driveStartId", null);
                editor.putInt("acceptedList", 0);
                editor.putBoolean("completedRider", false);
                editor.putBoolean("endDrive", false);
                editor.commit();


                if (showRiderPayment)
                {
                    RiderPaymentDetails rpd = new RiderPaymentDetails();
                    rpd.setArguments(riderArgs);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, rpd).commitAllowingStateLoss();
                }
                else
                {
                    editor.putString("driverId", null);
                    editor.commit();
                    getActivity().finish();
                }

            }
        }
    }

    /**
     * No-op; row taps are handled by the adapters' own listeners.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * Stores the fix in the static coordinates and sets locationSet so that the panic poll fires.
     * The listener is removed right away, so one fix is taken per panic request.
     */
    @Override
    public void onLocationChanged(Location location) {
        startLatitude = location.getLatitude();
        startLongitude = location.getLongitude();
        locationSet = 1;
        // removeUpdates is called only while both permissions are still granted, but the manager
        // reference is dropped in every case.
        if((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (locationManager != null) {
                locationManager.removeUpdates(DrivingFrag.this);
            }
        }
        locationManager = null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onResume() {
        // Records this fragment's class name on DriveActivity. When the endDrive preference is
        // true, the trip is closed on resume with a fresh GPS fix through EndDrive(false), which
        // finishes the activity on success.
        super.onResume();
        DriveActivity.namefrag = this.getClass().getName();
        if(sp.getBoolean("endDrive", false) == true) {
            GPSTracker gpsTracker = new GPSTracker(getActivity());
            if (gpsTracker.getIsGPSTrackingEnabled()) {
                endLatitude = gpsTracker.latitude;
                endLongitude = gpsTracker.longitude;
                gpsTracker.stopUsingGPS();
                if (cd.isConnectingToInternet()) {
                    new EndDrive(false).execute();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
            else {
                gpsTracker.showSettingsAlert();
            }
        }
    }

    /**
     * Sets a list's height to the sum of its rows so that every row shows at once. Each row is
     * built by the adapter and measured with unspecified size specs (0). Example: three rows of
     * 100 px and a 2 px divider give 300 + 2 × 2 = 304. A null adapter returns without change, and
     * an empty one yields minus one divider height.
     */
    public static void justifyListViewHeightBasedOnChildren (ListView listView) {

        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        ViewGroup vg = listView;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built fresh with no convertView and measured only; they are never attached
            // to the list.
            View listItem = adapter.getView(i, null, vg);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();


    }

}
