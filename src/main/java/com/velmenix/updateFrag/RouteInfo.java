/*
 * Collects a user's outward and return commute routes and uploads them with the user's saved
 * locations. The fragment gets home and destination coordinates, two labels and two JSON strings
 * through its arguments. Tapping either map icon opens MapRouteActivity2 for one direction, and
 * onActivityResult turns the returned point list into a route JSON object. Next requires both
 * route objects and then runs location, which PUTs the locations and, on success, starts route,
 * which POSTs both routes. The two tasks share the progress dialog and the status and code fields,
 * and a successful upload ends in a dialog that moves on to the ride or drive screen.
 */
package com.velmenix.updateFrag;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.UpdateActivity;
import com.velmenix.jsonresponse.ServiceHandler;
import com.velmenix.profile.ProfileFrag;
import com.velmenix.utilities.MapRouteActivity2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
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

public class RouteInfo extends CommonFragment
{
    EditText e_Route,e_Route2;
    ImageView i_Route,i_Route2;
    Button next;
    TextView t_heading;
    /**
     * points is reused for each [lng, lat] vertex pair; lineString and lineString2 hold the full
     * outward and return polylines.
     */
    JSONArray points,points2,lineString,lineString2;
    Geocoder geocoder;
    /**
     * Home (h) and destination (d) coordinates from the arguments; they stay 0.0 when the
     * arguments bundle is empty.
     */
    Double hlat = 0.0, hlng =0.0,dlat = 0.0, dlng=0.0;
    ProgressDialog pd;
    /**
     * Request body for the routes upload, rebuilt from dat and dat2 on each Next tap and read
     * later on the route task's worker thread.
     */
    JSONArray routes = new JSONArray();
    /**
     * dat and dat2 start empty, and the Next handler treats an empty object as a direction that
     * has not been picked yet.
     */
    LinearLayout LL_layout ; JSONObject dat = new JSONObject();JSONObject dat2 = new JSONObject();
    /**
     * Outcome of the latest request, written on a background thread and read in onPostExecute;
     * only code 200 together with status success counts as done.
     */
    String status = "";
    int code = 0,j=0,j2=0;
    String rout,hme,ofce,myLoc,myFav,myOfc;
    UpdateActivity ua;
    ServiceHandler s = new ServiceHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the layout params on the XML root are not applied when inflating.
        final View view  = inflater.inflate(R.layout.frag_signup6,null);
        // The only use of ua in this class is to record this fragment's class name in onResume.
        ua = new UpdateActivity();
        return view;
    }

    @Override
    public void init(View view) {
        t_heading = (TextView) view.findViewById(R.id.tRouteheading);
        e_Route = (EditText)view.findViewById(R.id.e_route);
        e_Route2 = (EditText)view.findViewById(R.id.e_route2);
        i_Route = (ImageView)view.findViewById(R.id.i_route);
        i_Route2 = (ImageView)view.findViewById(R.id.i_route2);
        next = (Button)view.findViewById(R.id.nextPage6);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout)view.findViewById(R.id.LL_layout);

        t_heading.setTypeface(containerFont);
        e_Route2.setTypeface(containerFont);
        e_Route.setTypeface(containerFont);
        next.setTypeface(containerFont);

        // The route fields only show the labels set in onViewCreated and cannot take focus, so the
        // keyboard does not open on them; a route is chosen through the map icons instead.
        e_Route.setFocusable(false);
        e_Route2.setFocusable(false);
        // The fragment is the listener for all three views, and onClick tells them apart by view
        // id.
        i_Route.setOnClickListener(this);
        i_Route2.setOnClickListener(this);

        next.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are expected to be set, because b is dereferenced without a null check.
        Bundle b = getArguments();
        if (!b.isEmpty()) {
            hlat = b.getDouble("homlat");
            hlng = b.getDouble("homlng");
            dlat = b.getDouble("destlat");
            dlng = b.getDouble("destlng");
            myLoc = b.getString("locjson");
            myFav = b.getString("favjson");
            hme = b.getString("hText");
            ofce = b.getString("oText");
            // The labels name each direction; for example, home text Home and office text Office
            // give "Home to Office" and "Office to Home", and these become the route names sent
            // later.
            e_Route.setText(hme +" to "+ofce);
            e_Route2.setText(ofce+" to "+hme);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled pick changes nothing, so an earlier selection for that direction survives.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 1:
                    i_Route.setImageResource(R.mipmap.mappreview);
                    try {
                        // Each entry is one vertex written as "[lng,lat]". For example,
                        // "[77.59,12.97]" loses its brackets, becomes "77.59,12.97", and then
                        // splits into lng 77.59 and lat 12.97.
                        String [] route = data.getStringArrayExtra("lines");
                        geocoder = new Geocoder(getActivity(), Locale.getDefault());
                        ArrayList<String> point = new ArrayList<>();
                        for (int m = 0; m < route.length; m++) {
                            point.add(route[m].replaceAll("\\[", "").replaceAll("\\]", ""));
                        }
                        double lng[] = new double[point.size()];
                        double lat[] = new double[point.size()];
                        for (int n = 0; n < point.size(); n++) {
                            String[] lngLat = point.get(n).split(",");
                            lng[n] = Double.parseDouble(lngLat[0]);
                            lat[n] = Double.parseDouble(lngLat[1]);
                        }
                        // Only the first and last points are reverse-geocoded, with one result
                        // each, to name the start and end by sub-locality. The route therefore
                        // needs at least one point.
                        List<Address> address = geocoder.getFromLocation(lat[0], lng[0], 1);
                        List<Address> address2 = geocoder.getFromLocation(lat[point.size()-1], lng[point.size()-1], 1);
                        // With no match, the name is null, and Android's JSONObject.put with a
                        // null value removes the key, so sourceName or destinationName is then
                        // left out.
                        String startLoc = (address == null || address.isEmpty()) ? null : address.get(0).getSubLocality();
                        String destLoc = (address2 == null || address2.isEmpty()) ? null : address2.get(0).getSubLocality();
                        // dat is replaced only after geocoding succeeds, so a geocoder IOException
                        // keeps the previous outward route.
                        dat = new JSONObject();
                        lineString = new JSONArray();
                        // Vertices are written back in the order they arrived, as [lng, lat]
                        // pairs.
                        for (int x = 0; x < lat.length; x++) {
                            points = new JSONArray();
                            points.put(lng[x]);
                            points.put(lat[x]);
                            lineString.put(points);
                        }
                        dat.put("name", e_Route.getText());
                        dat.put("type", "preference");
                        // The outward route is marked primary, and the return route is not.
                        dat.put("primary", true);
                        dat.put("local", false);
                        dat.put("sourceName", startLoc);
                        dat.put("destinationName", destLoc);
                        dat.put("userRoute", lineString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                // The return route goes through the same conversion as case 1. Here dat2 is reset
                // before geocoding, so a geocoder IOException leaves it empty and Next rejects it.
                case 2:
                    try{
                        i_Route2.setImageResource(R.mipmap.mappreview);
                        String [] route2 = data.getStringArrayExtra("lines");
                        dat2 = new JSONObject();
                        // the return route may be picked before the outward one
                        if (geocoder == null) {
                            geocoder = new Geocoder(getActivity(), Locale.getDefault());
                        }
                        ArrayList<String> point = new ArrayList<>();
                        for (int m = 0; m < route2.length; m++) {
                            point.add(route2[m].replaceAll("\\[", "").replaceAll("\\]", ""));
                        }
                        double lng[] = new double[point.size()];
                        double lat[] = new double[point.size()];
                        for (int n = 0; n < point.size(); n++) {
                            String[] lngLat = point.get(n).split(",");
                            lng[n] = Double.parseDouble(lngLat[0]);
                            lat[n] = Double.parseDouble(lngLat[1]);
                        }
                        List<Address> address = geocoder.getFromLocation(lat[0], lng[0], 1);
                        List<Address> address2 = geocoder.getFromLocation(lat[point.size()-1], lng[point.size()-1], 1);
                        String startLoc = (address == null || address.isEmpty()) ? null : address.get(0).getSubLocality();
                        String destLoc = (address2 == null || address2.isEmpty()) ? null : address2.get(0).getSubLocality();
                        lineString2 = new JSONArray();
                        for (int x = 0; x < lat.length; x++) {
                            points = new JSONArray();
                            points.put(lng[x]);
                            points.put(lat[x]);
                            lineString2.put(points);
                        }
                        dat2.put("name", e_Route2.getText());
                        dat2.put("type", "preference");
                        // The return route is the non-primary one.
                        dat2.put("primary", false);
                        dat2.put("local", false);
                        dat2.put("sourceName", startLoc);
                        dat2.put("destinationName", destLoc);
                        dat2.put("userRoute", lineString2);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.i_route:
                // The outward pick starts at home and ends at the destination. This bundle uses
                // the keys homelat and homelon, not the homlat keys read from the arguments.
                Bundle d = new Bundle();
                d.putDouble("homelat", hlat);
                d.putDouble("homelon", hlng);
                d.putDouble("destlat", dlat);
                d.putDouble("destlng", dlng);
                Intent r = new Intent(getActivity(), MapRouteActivity2.class);
                r.putExtras(d);
                // Request code 1 sends the result to the outward branch of onActivityResult.
                startActivityForResult(r, 1);
                break;

            case R.id.nextPage6:
                // Both directions must be picked before anything is sent; otherwise only a
                // snackbar is shown.
                if (dat.length() != 0 && dat2.length() != 0) {
                    // A fresh array means repeated taps do not pile up duplicates. The outward
                    // route goes first, then the return route.
                    routes = new JSONArray();
                    if (dat.length() != 0){
                        routes.put(dat);
                    }
                    if (dat2.length() != 0){
                        routes.put(dat2);
                    }
                    // Only the locations upload starts here; the routes upload is chained from its
                    // onPostExecute.
                    if(cd.isConnectingToInternet()){
                        new location().execute();
                    }else{
                        snackBarWithButton("No internet connection!","TRY AGAIN");
                    }
                }else {
                    snackBarOnly("Please select the routes");
                }
                break;
            case R.id.i_route2:
                // The return pick swaps start and end, running from the destination back to home.
                Bundle dd = new Bundle();
                dd.putDouble("homelat", dlat);
                dd.putDouble("homelon", dlng);
                dd.putDouble("destlat", hlat);
                dd.putDouble("destlng", hlng);
                Intent r2 = new Intent(getActivity(), MapRouteActivity2.class);
                r2.putExtras(dd);
                // Request code 2 sends the result to the return branch of onActivityResult.
                startActivityForResult(r2, 2);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ua.nameUpdatefrag = getClass().getName();
    }

    private void storeValues(String rout) {
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
 /**
  * Shows a modal, untitled message dialog. Its button leaves this flow for the ride or drive
  * screen.
  */
 private void showDialog(String information){
        final Dialog info = new Dialog(getActivity());
        // A window feature must be requested before any content is set, so this call comes before
        // setContentView.
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);

        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.dialog_congrats, null);
        info.setContentView(view);

        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        setGothicFont(info,new int[]{R.id.t_info,R.id.bCancel});

        Button cancel = (Button) info.findViewById(R.id.bCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();
                // Constants.ride decides whether the next screen is RideActivity or DriveActivity.
                if(Constants.ride)
                    startActivity(new Intent(getActivity(), RideActivity.class));
                else
                    startActivity(new Intent(getActivity(), DriveActivity.class));
                // Finishing the host activity means Back does not return to this flow.
                getActivity().finish();
            }
        });
        info.show();
    }

    /**
     * POSTs both routes for the stored userId. It runs only after the locations upload succeeds
     * and closes the shared progress dialog.
     */
    private class route extends AsyncTask<Void,Void , Void>{
        @Override
        protected Void doInBackground(Void... params) {

            // Both the connect and the read timeout are 8000 ms.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/user/"+sp.getString("userId",null)+"/routes");
            // Results are reset first, so any failure below leaves code at 0 and onPostExecute
            // reports failure.
            status = "";
            code = 0;
            // The session token stored in preferences authenticates the request.
            httpPost.setHeader("token", sp.getString("tokenId",null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                // The body has the form {"routes": [outward, return]}.
                jobj.put("routes", routes);
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The server sends code as a string, so it is parsed to an int for the 200 check.
                code = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs on a worker thread, so the snackbar and the view change are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !","OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                // Other I/O and JSON failures are only logged, and status and code stay at their
                // reset values.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // pd was created in location's onPreExecute and stays visible through both requests;
            // it is closed here.
            pd.dismiss();

            if (code == 200 && status.equals("success")){
                ProfileFrag pf = new ProfileFrag();
                // A new ProfileFrag instance is created just to clear the stored profile data.
                pf.clearProfileData();

                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("route", true);
                // commit writes the route flag synchronously before the dialog appears.
                editor.commit();
                showDialog("Congratulations!! You have successfully submitted your favourite routes");
            }
            else{
                snackBarOnly("Please resubmit your route.");
            }
        }
    }
    /**
     * PUTs the user's current location object and favourite-location array. It opens the progress
     * dialog and, on success, starts the routes upload.
     */
    class location extends AsyncTask<Void , Void , Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please wait...");
            // The dialog cannot be cancelled, so it blocks the screen until one of the later
            // dismiss calls.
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
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/user/"+sp.getString("userId",null)+"/locations");
            httpPut.setHeader("token", sp.getString("tokenId",null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-Type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                // myLoc must parse as a JSON object and myFav as a JSON array. A parse failure
                // skips the request and is only logged.
                JSONObject myLo = new JSONObject(myLoc);
                JSONArray myfa = new JSONArray(myFav);
                jobj.put("myLoc",myLo);
                jobj.put("myFavLoc",myfa);
                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // These shared fields are written here without a reset beforehand, and
                // onPostExecute reads them as this request's outcome.
                code = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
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
            if (code == 200 && status.equals("success")){
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("location", true);
                editor.commit();
                // Home coordinates are copied to Constants only after the server accepts the
                // locations.
                Constants.hmLng = hlng;
                Constants.hmLat = hlat;
                // Connectivity is checked again before chaining. On this failure path and the one
                // below, pd is dismissed here because the route task, which would close it, never
                // runs.
                if(cd.isConnectingToInternet()){
                    new route().execute();
                }else{
                    pd.dismiss();
                    snackBarWithButton("No internet connection!","TRY AGAIN");
                }
            }else{
                pd.dismiss();
                snackBarOnly("Please resubmit your locations.");
            }
        }
    }
}
