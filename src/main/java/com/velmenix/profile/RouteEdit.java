/*
 * Lists the user's saved routes and starts the creation of a new route from two saved locations.
 * When the fragment resumes, it fetches routes from the server only if the static route list is
 * empty. The fetched routes are sorted and drawn as rows, each with a preview icon that opens a
 * map of the route's coordinates. Tapping the add text loads the user's locations into the
 * RideFirstFrag instance when its list is empty, then opens a source and destination picker.
 * onItemClick records the coordinates of each tapped entry. Confirming a valid, new, distinct pair
 * with a location provider on opens MapRouteActivity2 with both coordinate pairs.
 */
package com.velmenix.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.MapRouteActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.beanclass.Locations;
import com.velmenix.beanclass.Routes;
import com.velmenix.drivefrag.DriveNowFrag;
import com.velmenix.ridefrag.RideFirstFrag;
import com.velmenix.utilities.MapRouteActivity2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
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

public class RouteEdit extends CommonFragment {

    View addView2;
    TextView heading;
    LinearLayout container;
    TextView tv_addLocation;
    /**
     * Coordinates of the chosen source and destination, written by onItemClick and sent on
     * confirm; they keep their last values between dialogs and are 0.0 until a first selection.
     */
    double latSrc, latDst;
    double lngSrc, lngDst;
    /**
     * Static, so shared by every instance and kept after the fragment view is rebuilt; onResume
     * redraws from this cache and fetches only when it is empty.
     */
    public static ArrayList<Routes> routes = new ArrayList<>();
    /**
     * Route names in sorted order followed by the "Add New Route" marker, filled by Getroutes.
     */
    public static ArrayList<String> routeNameList = new ArrayList<>();
    ProfileActivity pa;
            /**
             * Tell onItemClick which field the next list selection fills; after any picker tap
             * exactly one of the two is true.
             */
            Boolean isSourceClicked = false;
            Boolean isDestClicked = false;
    LayoutInflater layoutInflater;
    RideFirstFrag rff;
    DriveNowFrag dnf;
    TextView esource,edest;
    LinearLayout LL_layout;

    /**
     * Each route row's name field is appended here as the row is created.
     */
    List<EditText> allEditText = new ArrayList<EditText>();

    LocationManager locationManager;
    /**
     * True when either the GPS or the network provider is enabled; rechecked on resume and again
     * on confirm.
     */
    Boolean isGPSEnabled=false;
    /**
     * Outcome of the last route-list response, read by Getroutes.onPostExecute to decide whether
     * to draw rows; a request that fails before parsing leaves them unchanged.
     */
    String status="";
    Integer code=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.frag_route_edit,null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // New instances rather than looked-up ones: pa receives this fragment's class name in
        // onResume, while rff and dnf carry the location and route lists this fragment reads and
        // fills.
        pa = new ProfileActivity();
        locationManager= (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        layoutInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rff=new RideFirstFrag();
        dnf=new DriveNowFrag();
    }

    /**
     * Inflates one route row, shows the name in a read-only field, and wires the preview icon;
     * rows are appended in call order, so the list follows the sorted order of routes.
     */
    private void createLinearLayout(final String name, final JSONArray lineString, final Integer value) {
        addView2 = layoutInflater.inflate(R.layout.row, null);

        EditText extraPlace = (EditText) addView2.findViewById(R.id.t_extra_place);
        ImageView i_extra_place = (ImageView) addView2.findViewById(R.id.extra_place);
        extraPlace.setText(name);
        // Turning off click, focus and cursor makes the field display-only, so a route name cannot
        // be edited from the list.
        extraPlace.setClickable(false);
        extraPlace.setFocusable(false);
        extraPlace.setCursorVisible(false);

        allEditText.add(extraPlace);
        i_extra_place.setImageResource(R.mipmap.mappreview);
        i_extra_place.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle d=new Bundle();
                d.putString("name",name);
                // String.valueOf gives the JSON text of the coordinate array, the only form the
                // Bundle can carry here; the map screen receives it under "lineString".
                d.putString("lineString", String.valueOf(lineString));
                Intent r=new Intent(getActivity(), MapRouteActivity.class);
                r.putExtras(d);
                startActivity(r);
            }
        });
        extraPlace.setTypeface(containerFont);

        container.addView(addView2);
    }

    /**
     * Asks the user to enable location; the positive button opens the system location-source
     * settings and the negative one only closes the dialog.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("GPS");

        // Setting Dialog Message
        alertDialog.setMessage("Turn on GPS Location");



        // On pressing Settings button
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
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
    public void init(View view) {
        // The add text starts hidden and is shown only once a route list is available, from the
        // cache in onResume or after a successful fetch.
        heading= (TextView) view.findViewById(R.id.tKindlyEnter);
        tv_addLocation=(TextView)view.findViewById(R.id.t_addLocation);
        tv_addLocation.setOnClickListener(this);
        tv_addLocation.setVisibility(View.GONE);
        container= (LinearLayout) view.findViewById(R.id.container);
        coordinatorLayout= (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout= (LinearLayout) view.findViewById(R.id.LL_layout);
        heading.setTypeface(containerFont);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records this fragment's class name on the ProfileActivity instance created in
        // onViewCreated.
        pa.nameProfilefrag=getClass().getName();
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Network location counts as enabled when GPS is off.
        if (!isGPSEnabled)
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(routes.size()==0) {
            // An empty cache means either first entry or a cleared list, so the server is asked;
            // offline, a snackbar with a retry label is shown instead.
            if(cd.isConnectingToInternet())
                new Getroutes().execute();
            else
                snackBarWithButton("No internet connection!","TRY AGAIN");
        }
        else {
            // Removing old rows first keeps each resume from duplicating the list.
            container.removeAllViews();
            tv_addLocation.setVisibility(View.VISIBLE);

            for (int i= 0; i < routes.size(); i++) {
                // Rows are numbered from 1, e.g. the first route in sorted order gets value 1.
                createLinearLayout(routes.get(i).getName(), routes.get(i).getPolygon(), i + 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.t_addLocation :
                // Locations are fetched only once; later taps reuse the names already stored on
                // rff.
                if(rff.locList.size()==0)
                {
                    if(cd.isConnectingToInternet())
                        new GetLocations().execute();
                    else
                        snackBarWithButton("No internet connection!","TRY AGAIN");
                }
                else
                    showDialogwithLoc(rff.locNameList);

                break;
        }
    }

    /**
     * loclis refers to the same list object as the argument, so removing the marker here also
     * removes it from rff.locNameList; after removal, list positions line up with rff.locList,
     * which onItemClick relies on.
     */
    private void showDialogwithLoc(ArrayList<String> locNameList) {
        final Dialog info = new Dialog(getActivity());
        final ArrayList<String> loclis=locNameList;

        // The "Add New Location" entry is dropped so it cannot be picked as a route endpoint.
        if (loclis.contains("Add New Location")) {
            int position = loclis.indexOf("Add New Location");
            if (position != -1)
                loclis.remove(position);
        }

        // requestFeature must run before setContentView, which is why the title is removed first.
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(true);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_route_add, null));
        TextView tInfo= (TextView) info.findViewById(R.id.t_info);
        esource=(TextView)info.findViewById(R.id.e_source);
        edest=(TextView)info.findViewById(R.id.e_dest);
        ImageView source=(ImageView)info.findViewById(R.id.i_sel_route);
        ImageView dest=(ImageView)info.findViewById(R.id.i_to);
        tInfo.setText("Select Locations");

        setGothicFont(info, new int[]{R.id.t_info,R.id.bCancel,R.id.e_dest,R.id.e_source,R.id.rFirstDrop});

        // The text fields and the icons beside them open the same picker; each sets the flags so
        // the selection lands in the right field.
        esource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSourceClicked=true;
                isDestClicked=false;
                showDialogWithLV(getActivity(),loclis);
            }
        });

        edest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSourceClicked=false;
                isDestClicked=true;
                showDialogWithLV(getActivity(),loclis);
            }
        });

        source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSourceClicked=true;
                isDestClicked=false;
                showDialogWithLV(getActivity(),loclis);
            }
        });

        dest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSourceClicked=false;
                isDestClicked=true;
                showDialogWithLV(getActivity(),loclis);
            }
        });

        Button ok= (Button) info.findViewById(R.id.bCancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: both fields filled, names differ ignoring case, no existing
                // route has the same generated name, then a location provider is on; each failure
                // shows its own snackbar and keeps the dialog open.
                Boolean flag=true;
                String source=esource.getText().toString().trim();
                String dest=edest.getText().toString().trim();

                    if (!source.isEmpty() && !dest.isEmpty()) {
                        if (!(source.equalsIgnoreCase(dest))) {
                            // E.g. source "Home" and destination "Office" give "Home To Office";
                            // an existing "home to office" counts as a duplicate because the match
                            // ignores case.
                            String routenam = source + " To " + dest;

                            for (Routes route : routes) {
                                if (route.getName().equalsIgnoreCase(routenam)) {
                                    flag = false;
                                }
                            }

                            if (flag) {

                                // Rechecked here because the user may have changed the setting
                                // through showSettingsAlert since the last check.
                                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                                if (!isGPSEnabled)
                                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                                if (isGPSEnabled) {
                                    // Keys must match what MapRouteActivity2 reads; the dialog is
                                    // dismissed only on this path.
                                    Bundle d = new Bundle();
                                    d.putString("name", routenam);
                                    d.putDouble("homelat", latSrc);
                                    d.putDouble("homelon", lngSrc);
                                    d.putDouble("destlat", latDst);
                                    d.putDouble("destlng", lngDst);
                                    Intent r = new Intent(getActivity(), MapRouteActivity2.class);
                                    r.putExtras(d);
                                    startActivity(r);
                                    info.dismiss();
                                } else {
                                    showSettingsAlert();
                                }
                            } else {
                                snackBarOnly("Route already available. Please select different locations");
                            }
                        } else {
                            snackBarOnly("Please select different locations");
                        }
                    } else {
                        snackBarOnly("Please select location");
                    }
            }
        });
        info.show();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // position indexes rff.locList directly, so the picker list must be in the same order as
        // the location list, as showDialogwithLoc arranges by removing the trailing marker.
        if(isSourceClicked) {
            lngSrc = rff.locList.get(position).getLongitude();
            latSrc = rff.locList.get(position).getLatitude();

            // Shows the chosen name in the source field; the destination branch below does the
            // same for its field.
            updateText(position,esource,rff.locNameList);
        }else if(isDestClicked){
            lngDst = rff.locList.get(position).getLongitude();
            latDst = rff.locList.get(position).getLatitude();

            updateText(position,edest,rff.locNameList);
        }
    }

    /**
     * Empties both static lists so a new fetch replaces rather than appends to the previous
     * routes.
     */
    public void clearRoute()
    {
        routeNameList.clear();
        routes.clear();
    }

    /**
     * Loads the user's current location and favourite locations, sorts them by name ignoring case,
     * adds the "Add New Location" marker to the name list, and stores both lists on rff; the
     * picker opens only after a successful response.
     */
    private class GetLocations extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog pd;
        JSONObject myLoc;
        String status1="";
        Integer code1=0;
        ArrayList<Locations> locs=new ArrayList<>();
        ArrayList<String> locNameList=new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd=new ProgressDialog(getActivity());
            pd.setMessage("Please Wait");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Both the connect timeout and the read timeout are 8000 ms.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // User id and token come from the shared preferences and are sent in the path and the
            // "token" header.
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/user/"+sp.getString("userId",null)+"/getLocations");
            httpGet.setHeader("token",sp.getString("tokenId",null));
            httpGet.setHeader("mobile", "true");
            try
            {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status1 = json.getString("status");
                // The code arrives as a string and is parsed to an int before the comparison with
                // 200.
                code1 = Integer.parseInt(json.getString("code"));

                if(code1==200 && status1.equals("success"))
                {
                    JSONObject data=json.getJSONObject("data");
                    // optJSONObject and optJSONArray return null when a key is absent, so a user
                    // without a current or favourite location still gets the rest.
                    myLoc=data.optJSONObject("myLoc");
                    JSONArray myFavLocArr=data.optJSONArray("myFavLoc");

                    if(myLoc!=null) {
                        Locations location = new Locations(myLoc.getString("myLocName"), myLoc.getString("areaName"), myLoc.getDouble("latitude"), myLoc.getDouble("longitude"));
                                locs.add(location);
                            }

                    if(myFavLocArr!=null) {
                            for (int i = 0; i < myFavLocArr.length(); i++) {
                                JSONObject set = myFavLocArr.getJSONObject(i);
                                Locations locations = new Locations(set.getString("myFavLocName"), set.getString("areaName"), set.getDouble("latitude"), set.getDouble("longitude"));
                                locs.add(locations);
                            }
                        }

                    // Sorting before names are copied keeps the name list in the same order as
                    // locs, which position-based lookups depend on.
                    Collections.sort(locs, new Comparator<Locations>() {
                                @Override
                                public int compare(Locations locations, Locations t1) {
                                    return locations.getName().compareToIgnoreCase(t1.getName());
                                }
                            });

                    for(int i=0;i<locs.size();i++) {
                        locNameList.add(locs.get(i).getName());
                    }

                    // The marker is appended last, after the sorted names, so dropping it later
                    // leaves positions aligned with locs.
                    if(!locNameList.contains("Add New Location"))
                        locNameList.add("Add New Location");

                    // The lists are stored only on success, so a failed fetch leaves rff's lists
                    // untouched and the next tap fetches again.
                    rff.locList=locs;
                    rff.locNameList=locNameList;
                }
            }
            catch(final ConnectTimeoutException | SocketTimeoutException e)
            {
                // doInBackground runs off the main thread, so the snackbar and the visibility
                // change are posted to the UI thread; the layout is hidden after a timeout.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            }
            catch (ClientProtocolException e)
            {
                // Other failures are only logged; code1 stays 0 unless parsing got that far, so
                // onPostExecute shows no picker.
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();

            // The picker opens only when the server reported success.
            if(code1==200 && status1.equals("success"))
                showDialogwithLoc(rff.locNameList);
        }

    }

    /**
     * Fetches the user's routes, fills the static lists and shares them with dnf, then redraws the
     * rows on the main thread.
     */
    private class Getroutes extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // Clearing runs on the main thread before the request, so the lists hold only this
            // response's routes.
            clearRoute();
            super.onPreExecute();
            pd=new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Getting your Routes");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/user/"+sp.getString("userId",null)+"/routeList");
            httpGet.setHeader("token",sp.getString("tokenId",null));
            httpGet.setHeader("mobile", "true");
            try
            {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));

                if(code==200 && status.equals("success"))
                {
                    // Each entry yields its id, its name, its source and destination names and the
                    // coordinate array of its userRoute object.
                    JSONArray data=json.getJSONArray("data");
                    for(int i=0;i<data.length();i++)
                    {
                        JSONObject jobj = data.getJSONObject(i);
                        String id = jobj.getString("_id");
                        String name = jobj.getString("name");
                        String sour = jobj.getString("sourceName");
                        String des = jobj.getString("destinationName");
                        JSONObject bound = jobj.getJSONObject("userRoute");
                        JSONArray coordinates = bound.getJSONArray("coordinates");

                        Routes route = new Routes(id, name, sour, des,coordinates);
                        routes.add(route);
                    }

                    // Routes are sorted by name ignoring case before names are copied, so
                    // routeNameList and the drawn rows follow the same order.
                    Collections.sort(routes, new Comparator<Routes>() {
                        @Override
                        public int compare(Routes routes, Routes t1) {
                            return routes.getName().compareToIgnoreCase(t1.getName());
                        }
                    });

                    for(int i=0;i<routes.size();i++) {
                        routeNameList.add(routes.get(i).getName());
                    }

                    // The marker goes last, after all real route names.
                    if(!routeNameList.contains("Add New Route"))
                        routeNameList.add("Add New Route");

                    // These are references to the same list objects, so dnf sees any later change
                    // to routes and routeNameList, including clearRoute.
                    dnf.routesList=routes;
                    dnf.routeNameList=routeNameList;
                }
            }

            catch(final ConnectTimeoutException | SocketTimeoutException e)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            }
            catch (JSONException | IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();
            // Old rows are cleared even when the fetch fails, leaving the container empty until a
            // successful load.
            container.removeAllViews();

            if(code==200 && status.equals("success")) {
                tv_addLocation.setVisibility(View.VISIBLE);

                // The "route" preference is set to true only when at least one route exists; an
                // empty result leaves the stored value unchanged.
                if(routes.size()>0){
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putBoolean("route",true);
                    editor.commit();
                }

                // Same row building as in onResume, numbered from 1.
                for (int i = 0; i < routes.size(); i++) {
                    createLinearLayout(routes.get(i).getName(), routes.get(i).getPolygon(), i + 1);
                }
            }
        }
    }
}
