/*
 * Shows the riders being dropped off, takes the toll the driver enters, and closes those rider
 * trips on the server from the phone's current position. Pressing Complete first obtains location
 * permission, then takes one GPS reading into endLatitude/endLongitude on the UI thread and starts
 * FinishRider, which sends that point, the toll and the selected ride ids. If the stored
 * acceptedList count equals the number of riders being dropped, FinishRider chains EndDrive, which
 * closes the whole trip and clears the stored trip state. Both tasks pass their result through the
 * status/code fields to their onPostExecute, and both end by adding RiderPaymentDetails with the
 * same three lists held in b.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.dashboardicons.MoneySaved;
import com.velmenix.utilities.GPSTracker;
import com.velmenix.utilities.ImageLoader;
import com.velmenix.utilities.LocationService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

public class TollFrag extends CommonFragment {
    /**
     * Hint text for the toll field, as HTML so the asterisk gets its own colour once Html.fromHtml
     * parses it.
     */
    public static final String hint = "Enter Toll Amount<font color='#C0213A'>*</font>";
    Button complete;
    DriveActivity da;
    SharedPreferences.Editor editor2;
    EditText toll;
    ProgressDialog pd1, pd;
    ListView lv;
    LinearLayout LL_layout;
    ViewHolder holder;
    double endLatitude, endLongitude;
    /**
     * Server results written by the background tasks and read in their onPostExecute; the empty
     * and 0 start values mean no success has been seen yet.
     */
    String status3 = "", status4 = "";
    int code3 = 0, code4 = 0;
    /**
     * Parallel lists indexed the same way: position i in each describes the same rider. They are
     * replaced by the argument lists in onCreateView.
     */
    ArrayList<String> selectedRideId = new ArrayList<>();
    ArrayList<String> selectedId = new ArrayList<>();
    ArrayList<String> selectedName = new ArrayList<>();
    /**
     * Arguments passed on to RiderPaymentDetails, filled in onCreateView so both success paths
     * hand over the same rider lists.
     */
    Bundle b;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_toll, null);
        da = new DriveActivity();
        // The arguments must contain all three lists; a missing selectedRideId would make size()
        // below throw.
        Bundle d = getArguments();
        selectedRideId = d.getStringArrayList("selectedRideId");
        selectedId = d.getStringArrayList("selectedId");
        selectedName = d.getStringArrayList("selectedName");
        b = new Bundle();
        b.putStringArrayList("selectedRideId", selectedRideId);
        b.putStringArrayList("selectedId", selectedId);
        b.putStringArrayList("selectedName", selectedName);
        // Count of riders dropped on this screen, compared in FinishRider.onPostExecute against
        // the stored acceptedList to decide whether the whole drive ends.
        CommonFragment.selectIdLength = selectedRideId.size();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editor2 = sp2.edit();
        // lv must be non-null here, so init has to have bound it before this line.
        ListAdapters adapter = new ListAdapters(getActivity(), selectedName, selectedRideId, selectedId);
        lv.setAdapter(adapter);
    }

    @Override
    public void init(View view) {
        toll = (EditText) view.findViewById(R.id.eToll);
        complete = (Button) view.findViewById(R.id.bComplete);
        lv = (ListView) view.findViewById(R.id.listView_toll);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        // The hint carries HTML markup, so it must pass through Html.fromHtml or the tags would
        // show as text.
        toll.setHint(Html.fromHtml(hint));
        toll.setBackgroundResource(R.drawable.green_stroke);
        complete.setOnClickListener(this);
        // Applies the font to the listed view ids.
        setGothicFont(view, new int[]{R.id.t_toll, R.id.bComplete, R.id.eToll, R.id.listView_toll });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bComplete:
                // Any non-empty text passes, including "0" for a drive with no toll; the message
                // asks for 0 rather than letting the field stay blank.
                if (toll.getText().toString().equals("") || toll.getText().equals(null)) {
                    snackBarOnly("Enter Toll Amount, If you didn't crossed any toll please enter 0 as amount");
                } else {
                    // Without fine-location permission no end point can be read. Of the three
                    // outcomes, the rationale case records a denial, an unflagged user is asked
                    // again, and a user flagged as having denied is sent to the app settings.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // The flag is saved here so a later pass through this method, when no
                            // rationale is offered, routes to the settings dialog instead of
                            // asking again.
                            editor2.putBoolean("locationPermDenied", true);
                            editor2.commit();
                            showPermissionDetailsDialog("Location Permission Denied", this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1, "Without this permission the app is unable to end rider. Are you sure you want to deny this permission?");
                        }else {
                            if (!sp2.getBoolean("locationPermDenied", false))
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                            else
                                showDialogForDeniedPerm(getActivity(), "To drop rider, turn on location permissions in app settings.");
                        }
                    } else {
                        // The coordinates are copied out before stopUsingGPS, so the tasks below
                        // send this single snapshot rather than a live position.
                        GPSTracker gpsTracker = new GPSTracker(getActivity());
                        if (gpsTracker.getIsGPSTrackingEnabled()) {
                            endLatitude = gpsTracker.latitude;
                            endLongitude = gpsTracker.longitude;
                            gpsTracker.stopUsingGPS();
                            if (cd.isConnectingToInternet()) {
                                // Starts only after the coordinates are stored, because
                                // FinishRider reads endLatitude/endLongitude from its background
                                // thread.
                                new FinishRider().execute();
                            } else
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                        } else {
                            gpsTracker.showSettingsAlert();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Re-reads the granted state instead of using grantResults, then takes the same
                // three-way path as onClick, so a second refusal goes through the same dialogs.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        editor2.putBoolean("locationPermDenied", true);
                        editor2.commit();
                        showPermissionDetailsDialog("Location Permission Denied", this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1, "Without this permission the app is unable to end rider. Are you sure you want to deny this permission?");
                    }else {
                        if (!sp2.getBoolean("locationPermDenied", false))
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                        else
                            showDialogForDeniedPerm(getActivity(), "To drop rider, turn on location permissions in app settings.");
                    }
                } else {
                    GPSTracker gpsTracker = new GPSTracker(getActivity());
                    if (gpsTracker.getIsGPSTrackingEnabled()) {
                        endLatitude = gpsTracker.latitude;
                        endLongitude = gpsTracker.longitude;
                        gpsTracker.stopUsingGPS();
                        if (cd.isConnectingToInternet()) {
                            new FinishRider().execute();
                        } else
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                    } else {
                        gpsTracker.showSettingsAlert();
                    }
                }
                break;
        }
    }

    /**
     * Closes the selected rider trips. doInBackground sends the request and records status3/code3,
     * and onPostExecute chooses the next step from them.
     */
    private class FinishRider extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the driver cannot press Complete again while this
            // request is running.
            pd1 = new ProgressDialog(getActivity());
            pd1.setIndeterminate(false);
            pd1.setMessage("Closing Rider...");
            pd1.setCancelable(false);
            pd1.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The driverId and tokenId values form the path and the token header; if either is
            // absent, the literal "null" goes into the path and no token value is set.
            HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/trip/driver/" + sp.getString("driverId", null) + "/closeRiderTrip");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                JSONArray endPoint = new JSONArray();
                // Longitude is put before latitude, so the pair reads [longitude, latitude].
                endPoint.put(endLongitude);
                endPoint.put(endLatitude);
                jobj.put("endPoint", endPoint);
                // The toll goes as the raw typed string, not as a number.
                jobj.put("tollAmount", toll.getText().toString());

                JSONArray riders = new JSONArray();
                // One object per ride id: for ids "r1" and "r2" the body gets
                // "riders":[{"riderTripId":"r1"},{"riderTripId":"r2"}].
                for (int i = 0; i < selectedRideId.size(); i++) {
                    JSONObject set = new JSONObject();
                    set.put("riderTripId", selectedRideId.get(i));
                    riders.put(set);
                }
                jobj.put("riders", riders);
                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status3 = json.getString("status");
                // The code arrives as a string and is parsed, so a response such as
                // {"status":"success","code":"200"} gives code3 = 200.
                code3 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Views may only be touched on the UI thread, so the timeout message is posted
                // there from this background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                // On these failures status3/code3 are not assigned; on a first attempt they stay
                // empty and 0, and onPostExecute does nothing beyond closing the dialog.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd1.dismiss();
            SharedPreferences.Editor editor = sp.edit();
            // Both the numeric code and the status text must match before any trip state changes.
            if (code3 == 200 && status3.equals("success")) {
                // Equal counts mean every accepted rider is dropped now, so the whole drive is
                // closed. Example: acceptedList 2 with 2 selected runs EndDrive, while
                // acceptedList 3 with 2 selected opens the payment screen.
                if (sp.getInt("acceptedList", 0) == selectIdLength) {
                    if (cd.isConnectingToInternet()) {
                        new EndDrive().execute();
                    } else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }else {
                    RiderPaymentDetails rpd = new RiderPaymentDetails();
                    rpd.setArguments(b);
                    // commitAllowingStateLoss lets the transaction go through even if the activity
                    // has already saved its state while the request was running.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, rpd).commitAllowingStateLoss();
                }
                // Lowers the stored count by the number just dropped, e.g. 3 − 2 = 1. The key is
                // present whenever the next line runs, since an absent key reads as 0 here, so its
                // default is never used.
                if (sp.getInt("acceptedList", 0) != 0) {
                    editor.putInt("acceptedList", sp.getInt("acceptedList", selectedRideId.size()) - selectedRideId.size());
                    editor.commit();
                }
            }
        }
    }

    /**
     * Closes the entire drive after the last rider is dropped. It sends the same end point as a
     * one-point route and on success resets the stored trip state.
     */
    private class EndDrive extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            // Not cancellable, for the same reason as the rider dialog: one close request at a
            // time.
            pd.setMessage("Closing Trip...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Same host and headers as FinishRider, but the path ends in /close.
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
                // The single [longitude, latitude] pair is wrapped in an outer array, giving
                // {"trackRoute":[[lon,lat]]}.
                JSONArray trackRoute = new JSONArray();
                trackRoute.put(endPoint);
                jobj.put("trackRoute", trackRoute);

                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status4 = json.getString("status");
                code4 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                // Unlike FinishRider, network and parse failures here tell the driver the trip
                // could not be closed.
                e.printStackTrace();
                showCloseTripError();
            } catch (JSONException e) {
                e.printStackTrace();
                showCloseTripError();
            }

            return null;
        }

        /**
         * Posts the failure message to the UI thread, because doInBackground runs off it.
         */
        private void showCloseTripError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snackBarWithButton("Unable to close trip!", "TRY AGAIN");
                }
            });
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            // Nothing is reset unless the server confirms, so a failed close keeps the stored trip
            // state for a retry.
            if (code4 == 200 && status4.equals("success")) {
                // Mark the dashboard for refresh and reset the trip state
                Constants.doDashboardCall = true;
                DriveHistoryFrag dhf = new DriveHistoryFrag();
                dhf.clearHistory();
                new MoneySaved();
                MoneySaved.clearPersonalDashboard();
                if(Constants.enableCostType){
                    // With cost types enabled, the location service is stopped for every costType
                    // except 2. Without cost types it is always stopped.
                    if(DrivingFrag.costType != 2) {
                        getActivity().stopService(new Intent(getActivity(), LocationService.class));
                    }
                    // Slab rates are switched off only on the cost-type path.
                    Constants.slabRates = false;
                }else {
                    getActivity().stopService(new Intent(getActivity(), LocationService.class));
                }
                SharedPreferences.Editor editor = sp.edit();
                // Clears the stored drive: acceptedList returns to 0, overwriting the value just
                // lowered in FinishRider, and the start id is removed.
                editor.putString("driveStart", "fail");
                editor.putInt("acceptedList", 0);
                editor.putString("driveStartId", null);
                editor.putBoolean("locationService", false);
                editor.putBoolean("completedRider", false);
                editor.commit();
                RiderPaymentDetails rpd = new RiderPaymentDetails();
                // The same rider lists as the non-final path, so the payment screen looks the same
                // either way.
                rpd.setArguments(b);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, rpd).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView tName, tPlace;
        LinearLayout lDetail, lNamePlace;
        ImageView iDefault, iDetail;
        CheckBox checkBox;
        TextView tProj, tDist;
    }

    /**
     * Adapter over the three parallel lists. Row count comes from name, so id must be at least as
     * long for the image URL lookup.
     */
    private class ListAdapters extends BaseAdapter {

        Context context;
        List<String> name = new ArrayList<>(), rideid = new ArrayList<>(), id = new ArrayList<>();
        int loader = R.drawable.ic_launcher;

        private ListAdapters(Context con, List<String> name, List<String> rideid, List<String> id) {
            context = con;
            // The lists are kept as passed, so the adapter shows whatever the fragment's lists
            // hold.
            this.name = name;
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
            // Rows have no stable id of their own, so the position serves as the id.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated only when there is no view to reuse; otherwise the cached
            // holder is fetched from the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                // holder is the fragment's field, overwritten on every getView call, so it only
                // refers to the row currently being built.
                holder = new ViewHolder();

                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.lDetail = (LinearLayout) convertView.findViewById(R.id.lDetail);
                holder.lNamePlace = (LinearLayout) convertView.findViewById(R.id.lNamePlace);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);

                // The profile image is requested only when the layout has the image view and
                // storage write permission is granted; otherwise the view keeps its layout
                // default.
                if (holder.iDefault != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String idforurl = "https://api.rideshare.example/api/v1/user/" + id.get(position) + "/profileImage";
                    ImageLoader imgLoader = new ImageLoader(getActivity());
                    imgLoader.DisplayImage(idforurl, loader, holder.iDefault);
                }

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                // The checkbox tag stores its checked state as the string "true" or "false".
                String status = holder.checkBox.isChecked() ? "true" : "false";
                holder.checkBox.setTag(status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                String status = holder.checkBox.isChecked() ? "true" : "false";
                holder.checkBox.setTag(status);
            }

            // The checkbox, projected cost, distance and detail icon are hidden on every bind,
            // recycled or new, so only the name and picture show.
            holder.checkBox.setVisibility(View.GONE);
            holder.tProj.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            holder.iDefault.setVisibility(View.VISIBLE);
            holder.tName.setText(name.get(position));
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.iDetail.setVisibility(View.GONE);
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's fully qualified class name each time it resumes.
        da.namefrag = this.getClass().getName();
    }
}
