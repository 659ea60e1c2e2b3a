/*
 * Lists the user's saved locations as read-only rows and opens a map screen, either to view a
 * saved location or to add a new one. The static lists locs and locNameList act as a cache.
 * onResume fetches from the server only when locs is empty and otherwise rebuilds the rows from
 * memory. The GetLocations task fills both lists, sorts them by name, and hands the same list
 * objects to RideFirstFrag. Adding a location first checks the location permission through
 * checkPermission or onRequestPermissionsResult, then checks whether a location provider is on,
 * and only then opens MapToAddLocation.
 */
package com.velmenix.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.beanclass.Locations;
import com.velmenix.ridefrag.RideFirstFrag;
import com.velmenix.utilities.MapToAddLocation;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationEdit extends CommonFragment {

    SharedPreferences.Editor editor2;
    LinearLayout container, container2, LL_layout;
    LayoutInflater layoutInflater;
    ProfileActivity pa;
    TextView tv_addLocation, heading;
    /**
     * True when a provider was enabled at the last check; startActivity() uses it to choose
     * between opening the map and showing the GPS settings alert.
     */
    Boolean isGPSEnabled = false;
    LocationManager locationManager;
    List<EditText> allEditText = new ArrayList<EditText>();
    /**
     * Static, so the loaded locations outlive this fragment instance; an empty list is what makes
     * onResume fetch again.
     */
    public static ArrayList<Locations> locs = new ArrayList<>();
    /**
     * Names passed to the map screen for searching; the fetch task appends to it and ends it with
     * an "Add New Location" entry.
     */
    public static ArrayList<String> locNameList = new ArrayList<>();
    JSONObject json;
    double lat;
    double lng;

    int flag = 0;
    String status1 = "";
    /**
     * Written by the background fetch and read by onPostExecute to decide between showing rows and
     * leaving the screen.
     */
    Integer code1 = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_location_edit, null);
        // Created once per view; startActivity() puts its extras into this same bundle each time
        // it opens the map.
        b = new Bundle();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pa = new ProfileActivity();
        // editor2 writes to sp2, where the locationPermDenied flag is stored between permission
        // checks.
        editor2 = sp2.edit();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    }

    View addView2;

    /**
     * Inflates one row, shows the name num in a non-editable field, and makes the row's image open
     * the map for the location at index value in locs.
     */
    private void createLinearLayout(String num, final Integer value) {
        addView2 = layoutInflater.inflate(R.layout.row, null);
        final EditText extraPlace = (EditText) addView2.findViewById(R.id.t_extra_place);
        ImageView i_extra_place = (ImageView) addView2.findViewById(R.id.extra_place);
        extraPlace.setText(num);
        // Every inflated field is kept in allEditText, and valid reads from that list.
        allEditText.add(extraPlace);

        // The field only displays the name; it takes no clicks, focus or cursor.
        extraPlace.setClickable(false);
        extraPlace.setFocusable(false);
        extraPlace.setCursorVisible(false);
        i_extra_place.setImageResource(R.mipmap.mappreview);
        i_extra_place.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // value is the row's position in locs, which matches the list because rows are
                // always built in locs order.
                startActivity(value);
            }
        });

        extraPlace.setTypeface(containerFont);
        container.addView(addView2);
    }

    @Override
    public void init(View view) {
        heading = (TextView) view.findViewById(R.id.tKindlyEnter);
        tv_addLocation = (TextView) view.findViewById(R.id.t_addLocation);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        container = (LinearLayout) view.findViewById(R.id.container);
        container2 = (LinearLayout) view.findViewById(R.id.container2);
        heading.setTypeface(containerFont);

        tv_addLocation.setOnClickListener(this);
        // The add-location link stays hidden until locations are shown, either from the cache in
        // onResume or after a successful fetch.
        tv_addLocation.setVisibility(View.GONE);

    }

    public Bundle b;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.t_addLocation:

                // GPS is checked first, and the network provider only if GPS is off; either one is
                // enough to continue.
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!isGPSEnabled) {
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                checkPermission();
                break;

        }
    }

    /**
     * There are three cases when fine location is not granted. If a rationale is due, the denial
     * is recorded and an explanation dialog is shown. If no denial was recorded yet, the
     * permissions are requested. Otherwise a dialog points the user to app settings. When the
     * permission is already granted, the map opens directly.
     */
    private void checkPermission() {

        // check permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // commit writes synchronously, so the flag is stored before the dialog appears.
                editor2.putBoolean("locationPermDenied", true);
                editor2.commit();

                showPermissionDetailsDialog("Location Permission Denied", this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        1, "Without this permission the app is unable to show location. Are you sure you want to deny this permission?");

            } else if(!sp2.getBoolean("locationPermDenied", false))
            {
                // Requested through the fragment with code 1, so the answer arrives in this
                // fragment's onRequestPermissionsResult.
                requestPermissions(

                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

            }
            else
            {
                // Reached when a denial was recorded earlier and the system no longer asks for a
                // rationale.
                showDialogForDeniedPerm(getActivity(), "To add/view location, turn on location permissions in app settings." );
            }

        } else {

            startActivity();

        }

    }

    /**
     * Opens the map in add mode at d_lat and d_lng, or shows the GPS settings alert when
     * isGPSEnabled is false.
     */
    private void startActivity() {
        if (isGPSEnabled) {

            Intent in = new Intent(getActivity(), MapToAddLocation.class);
            b.putDouble("latitude", d_lat);
            b.putDouble("longitude", d_lng);
            //pass list for search screen
            b.putStringArrayList("locs", locNameList);
            // view false opens the map for adding; fromRide false separates this caller from the
            // ride screen.
            b.putBoolean("view", false); // to indicate is viewing the saved location
            b.putBoolean("fromRide", false);
            in.putExtras(b);
            startActivity(in);

        } else {
            showSettingsAlert();
        }
    }

    /**
     * Gathers the text of every row field, in row order, and passes it to isReqFieldsFilled.
     */
    private boolean valid() {
        String ed[] = new String[allEditText.size()];

        for (int j = 0; j < allEditText.size(); j++) {
            ed[j] = allEditText.get(j).getText().toString();
        }
        return isReqFieldsFilled(getActivity(), ed);
    }

    /**
     * Default coordinates sent to the map in add mode; both start at 0.0.
     */
    Double d_lat = 0.0;
    Double d_lng = 0.0;

    // function to move the user to map with same source
    private void startActivity(int i) {

        // Uses a fresh bundle with view true and the stored coordinates of locs entry i, so the
        // map shows that saved location.
        Intent in = new Intent(getActivity(), MapToAddLocation.class);
        Bundle b = new Bundle();
        b.putDouble("latitude", locs.get(i).getLatitude());
        b.putDouble("longitude", locs.get(i).getLongitude());

        //pass list for search screen
        b.putStringArrayList("locs", locNameList);
        b.putBoolean("view", true); // to indicate is viewing the saved location
        b.putBoolean("return", false);
        in.putExtras(b);
        startActivity(in);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 1, the one used by checkPermission, is handled here.
        if (requestCode == 1) {

            // The decision rereads the current fine-location status instead of grantResults, and
            // then follows the same rationale or settings branches as checkPermission.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

                    editor2.putBoolean("locationPermDenied", true);
                    editor2.commit();

                    showPermissionDetailsDialog("Location Permission Denied", this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            1, "Without this permission the app is unable to show location. Are you sure you want to deny this permission?");

                } else {

                    showDialogForDeniedPerm(getActivity(), "To add/view location, turn on location permissions in app settings." );

                }

            } else {

                startActivity();

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        pa.nameProfilefrag = getClass().getName();

        // Unlike the click handler, this resume check looks only at GPS, not at the network
        // provider.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // An empty cache triggers a server fetch when online; otherwise the rows are rebuilt from
        // locs without a request.
        if (locs.size() == 0)
        {
            if (cd.isConnectingToInternet()) {
                new GetLocations().execute();
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        }
        else
        {
            // Existing rows are removed first so a repeated resume does not add the same rows
            // again.
            container.removeAllViews();
            tv_addLocation.setVisibility(View.VISIBLE);

            for (int i = 0; i < locs.size(); i++) {
                createLinearLayout(locs.get(i).getName(), i);
            }
        }

    }

    /**
     * Offers to open the system location-source settings; Cancel just closes the alert.
     */
    public void showSettingsAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("GPS");

        // Setting Dialog Message
        alertDialog.setMessage("Turn on GPS Location");

        // On pressing Settings button
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Fetches the saved locations into locs and locNameList in the background. On success
     * onPostExecute draws the rows; on failure it clears the data and leaves the screen.
     */
    private class GetLocations extends AsyncTask<Void, Void, Void> {

        JSONObject myLoc;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please Wait");
            pd.setCancelable(false);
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

            HttpGet httpGet = new HttpGet("https://api.ridemate.example/api/v1/user/" + sp.getString("userId", null) + "/getLocations");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {

                // The cache is emptied before the request, so a failed fetch leaves locs empty
                // rather than stale.
                locs.clear();
                HttpResponse response = ((HttpClient) httpClient).execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                json = new JSONObject(resp);
                status1 = json.getString("status");
                code1 = Integer.parseInt(json.getString("code"));

                // Locations are parsed only when both the numeric code is 200 and status is
                // "success".
                if (code1 == 200) {
                    if (status1.equals("success")) {

                        JSONObject data = json.getJSONObject("data");
                        // The opt getters return null for absent keys, so a user with no home or
                        // no favourites simply skips that block.
                        myLoc = data.optJSONObject("myLoc");
                        final JSONArray myFavLocArr = data.optJSONArray("myFavLoc");

                        if (myLoc != null) {

                            // getString and getDouble throw JSONException on a missing field,
                            // which jumps to the catch and stops parsing at that point.
                            Locations l = new Locations(myLoc.getString("myLocName"), myLoc.getString("areaName"), myLoc.getDouble("latitude"), myLoc.getDouble("longitude"));
                            locs.add(l);
                        }

                        if (myFavLocArr != null) {

                            for (int i = 0; i < myFavLocArr.length(); i++) {
                                JSONObject set = myFavLocArr.getJSONObject(i);
                                Locations l = new Locations(set.getString("myFavLocName"), set.getString("areaName"), set.getDouble("latitude"), set.getDouble("longitude"));
                                locs.add(l);
                            }
                        }

                        // The sort ignores case, for example "work", "Home", "gym" become "gym",
                        // "Home", "work", and row indices follow this order.
                        Collections.sort(locs, new Comparator<Locations>() {
                            @Override
                            public int compare(Locations o1, Locations o2) {
                                return o1.getName().compareToIgnoreCase(o2.getName());
                            }

                        });

                        // Names are appended to whatever locNameList already holds, in sorted
                        // order.
                        for (int i = 0; i < locs.size(); i++) {

                            locNameList.add(locs.get(i).getName());
                        }

                        // The contains check keeps exactly one "Add New Location" entry at the
                        // point it is first added.
                        if (locNameList.contains("Add New Location") == false)
                            locNameList.add("Add New Location");

                        //add name list and address
                        RideFirstFrag.locList = locs;
                        RideFirstFrag.locNameList = locNameList;

                    }

                }

            } catch (ConnectTimeoutException | SocketTimeoutException e) {

                // Hides the layout on the UI thread; onPostExecute then runs its failure branch
                // unless code1 and status1 already held success values.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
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
            pd.dismiss();

            // The same test as in doInBackground, applied to the fragment fields code1 and
            // status1.
            if (code1 == 200 && status1.equals("success")) {

                tv_addLocation.setVisibility(View.VISIBLE);
                // Rows are cleared before being drawn, so re-running the fetch does not duplicate
                // them.
                container.removeAllViews();

                for (int i = 0; i < locs.size(); i++) {
                    createLinearLayout(locs.get(i).getName(), i);
                }

            } else {
                LL_layout.setVisibility(View.GONE);
                snackBarOnly("Error! Try again");
                // Clears the shared cache, then clears RideFirstFrag's location data through a new
                // instance, then leaves the screen with onBackPressed.
                locs.clear();

                //clear all the location data
                RideFirstFrag rf = new RideFirstFrag();
                rf.clearLoc();

                getActivity().onBackPressed();
            }

        }
    }

}
