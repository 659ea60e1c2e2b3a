/*
 * Lets a user confirm a home location and pick an office (plus extra favourite places) on a map,
 * then either saves them to a server or hands them on to a route step. init binds the views and
 * seeds the home fields from the shared Constants values. Each map icon tap goes through onClick
 * to the startActivity(int) overload, which opens MapActivity with a request code;
 * onActivityResult then stores the picked coordinates in static fields and rebuilds the matching
 * JSON object. The update button validates and rebuilds myFavLoc from the office object. It then
 * passes everything to a RouteInfo fragment (car owners in the drive flow) or runs UpdateLoc,
 * which PUTs the JSON and on success resets the picked coordinates and shows a confirmation
 * dialog. The GPS state read in onResume gates every map pick.
 */
package com.velmenix.updateFrag;

import android.app.Activity;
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
import com.velmenix.MapActivity;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.UpdateActivity;
import com.velmenix.jsonresponse.ServiceHandler;
import com.velmenix.profile.ProfileFrag;

import java.io.IOException;
import java.net.SocketTimeoutException;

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

public class LocationInfo extends CommonFragment {

    /**
     * Request codes sent to MapActivity. On return only HOME and OFFICE are handled by name, and
     * the literals 5 to 8 serve the extra places; onActivityResult has no case for 3 or 4, so
     * results for ROUTE1 and ROUTE2 are dropped.
     */
    public static final int HOME = 1;
    public static final int OFFICE = 2;
    public static final int ROUTE1 = 3;
    public static final int ROUTE2 = 4;
    /**
     * Flags checked by isValid; being static they outlive this fragment instance, and this class
     * never sets them back to false. Once init has run sethome is already true, so setOffice, set
     * only by an OFFICE map result, is the flag that can block a save.
     */
    static boolean sethome = false;
    static boolean setOffice = false;

    //fav locations
    View addView;
    View addView2;
    View addView3;
    View addView4;
    /**
     * Counter for addEditView labels; it starts at 3 and is incremented before use, so the first
     * call labels its field "Favourite Place 4".
     */
    int placenum=3;
    LayoutInflater layoutInflater;
    ImageView i_extra_place;
    ImageView i_extra_place2;
    ImageView i_extra_place3;
    ImageView i_extra_place4;
    EditText extraPlace;
    EditText extraPlace2;
    EditText extraPlace3;
    EditText extraPlace4;
    LinearLayout container2, container;


    //favourite locations
    String desarea,fav1area, fav2area, fav3area,fav4area,fav5area,fav6area;
    /**
     * Last coordinates picked for each slot; startActivity(int) sends them to MapActivity as its
     * starting point, so a slot never picked opens at 0.0, 0.0. Static, so they carry over to new
     * instances until resetValues zeroes them after a successful save.
     */
    static Double favlat1=0.0,favlon1=0.0;
    static Double favlat2=0.0,favlon2=0.0;
    static Double destlat = 0.0, destlon = 0.0;
    static Double favlat3=0.0, favlon3=0.0;
    static Double favlat4=0.0, favlon4=0.0;
    static Double favlat5=0.0, favlon5=0.0;
    static Double favlat6=0.0, favlon6=0.0;

    /**
     * Home entry, sent as "myLoc" in the PUT body and as "locjson" to RouteInfo; rebuilt in
     * onViewCreated and on every HOME map result.
     */
    static JSONObject myLoc;
    JSONObject fav1Loc, myOfc;
    JSONObject fav2Loc;
    JSONObject fav3Loc;
    JSONObject fav4Loc;
    JSONObject fav5Loc;
    JSONObject fav6Loc;
    /**
     * When bUpdate is pressed this is either left empty or rebuilt to hold exactly the office
     * object, so repeated taps never append the office twice.
     */
    JSONArray myFavLoc = new JSONArray();

    RouteInfo s6 = new RouteInfo();
    EditText eHome,eOffice;
    ImageView iHome, iOffice;
    static String homarea;
    TextView tEnter;
    Button bCancel, bContinue;
    LinearLayout LL_layout;
    UpdateActivity ua;
    LocationManager locationManager;
    /**
     * Refreshed in onResume; while false, every map icon tap shows the settings alert instead of
     * opening the map.
     */
    Boolean isGPSEnabled = false;

    ServiceHandler sh = new ServiceHandler();
    /**
     * Filled from the server reply in UpdateLoc.doInBackground and read in onPostExecute; they
     * start at 0, so a first request that fails before the reply is parsed ends in the resubmit
     * message.
     */
    Integer code = 0;
    String status="";
    /**
     * Home coordinates, copied from Constants in init and replaced by HOME map results;
     * onPostExecute writes them back to Constants after a successful save.
     */
    static Double homlat ,homlon;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_signup5_rider, null);
        // ua is used only in onResume, to record this fragment's class name in its nameUpdatefrag
        // field.
        ua=new UpdateActivity();
        return view;
    }
    /**
     * The lines after the super call read eHome, iHome and iOffice, which are assigned only in
     * init, so init must have run before this body continues.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        myLoc = new JSONObject();
        // The home JSON is built from the current Constants values, so a home entry exists even if
        // the user never reopens the home map.
        try {
            myLoc.put("myLocName", eHome.getText());
            myLoc.put("latitude", Constants.hmLat);
            myLoc.put("longitude", Constants.hmLng);
            myLoc.put("areaName", Constants.hmArea);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The preview image needs both coordinates non-zero; with either at exactly 0.0 the home
        // icon keeps its layout default.
        if (Constants.hmLat.doubleValue() != 0.0 && Constants.hmLng.doubleValue() != 0.0)
            iHome.setImageResource(R.mipmap.mappreview);
        // myOfc stays null until an OFFICE result arrives in this instance, and in that case the
        // office icon is left as the layout defines it.
        if (myOfc !=null){
            if(myOfc.length() > 0){
                iOffice.setImageResource(R.mipmap.mappreview);
            }
            else {
                iOffice.setImageResource(R.mipmap.location);
            }
        }
    }
    /**
     * Binds the views, registers this fragment as click listener, applies the shared font and
     * seeds the home fields from Constants.
     */
    @Override
    public void init(View view) {
        iHome = (ImageView) view.findViewById(R.id.iHome);
        iOffice = (ImageView) view.findViewById(R.id.iOffice);
        eHome = (EditText) view.findViewById(R.id.eHome);
        eOffice = (EditText) view.findViewById(R.id.eOffice);
        tEnter = (TextView) view.findViewById(R.id.tKindlyEnter);

        bCancel = (Button) view.findViewById(R.id.bCancel);
        bContinue = (Button) view.findViewById(R.id.bUpdate);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        iHome.setOnClickListener(this);
        iOffice.setOnClickListener(this);
        bContinue.setOnClickListener(this);
        bCancel.setOnClickListener(this);

        eHome.setTypeface(containerFont);
        eOffice.setTypeface(containerFont);
        tEnter.setTypeface(containerFont);
        bContinue.setTypeface(containerFont);
        bCancel.setTypeface(containerFont);


        container = (LinearLayout) view.findViewById(R.id.container);
        container2 = (LinearLayout) view.findViewById(R.id.container2);

        // The label becomes "SAVE" when isCarOwner is stored as "false" or Constants.fromDrive is
        // false, the cases that upload directly; car owners in the drive flow keep the layout text
        // and continue to RouteInfo.
        if (sp.getString("isCarOwner","false").equals("false"))
            bContinue.setText("SAVE");
        else if (!Constants.fromDrive)
            bContinue.setText("SAVE");

        // The home name is fixed to "Home" and made non-editable, and sethome is set at once
        // because the home coordinates come from Constants rather than from a map pick.
        eHome.setText("Home");
        sethome = true;
        homarea = Constants.hmArea;
        homlat = Constants.hmLat;
        homlon = Constants.hmLng;

        eHome.setFocusable(false);
        eHome.setClickable(false);
    }

    /**
     * Receives the location picked in MapActivity. Any result other than RESULT_OK leaves all
     * state unchanged; a RESULT_OK result is expected to carry an Intent with latitude, longitude
     * and areaName extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case HOME:
                    iHome.setImageResource(R.mipmap.mappreview);
                    // Missing coordinate extras fall back to the current Constants home, so the
                    // old home survives; the new values are also written to Constants so other
                    // screens read the same home.
                    homlat  = data.getDoubleExtra("latitude",Constants.hmLat);
                    homlon  = data.getDoubleExtra("longitude",Constants.hmLng);
                    homarea = data.getStringExtra("areaName");
                    sethome = true;

                    Constants.hmLat = homlat;
                    Constants.hmLng = homlon;
                    Constants.hmArea = homarea;

                    try {
                        myLoc = new JSONObject();
                        myLoc.put("myLocName",eHome.getText());
                        myLoc.put("latitude",homlat);
                        myLoc.put("longitude",homlon);
                        myLoc.put("areaName",homarea);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case OFFICE:
                    iOffice.setImageResource(R.mipmap.mappreview);
                    // Office coordinates default to 0.0 when absent, unlike home. setOffice lets
                    // isValid pass, and this object, labelled favouritePlace_0, becomes the single
                    // entry of myFavLoc on update.
                    destlat = data.getDoubleExtra("latitude",0.0);
                    destlon = data.getDoubleExtra("longitude",0.0);
                    desarea = data.getStringExtra("areaName");
                    setOffice = true;
                    try {
                        myOfc = new JSONObject();
                        myOfc.put("myFavLocName", eOffice.getText());
                        myOfc.put("latitude", destlat);
                        myOfc.put("longitude", destlon);
                        myOfc.put("areaName", desarea);
                        myOfc.put("lable", "favouritePlace_0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Cases 5 to 8 fill favourite slots 3 to 6 the same way; for example, a result
                // with request code 6 writes favlat4, favlon4, fav4area and a fav4Loc labelled
                // favouritePlace_4.
                case 5:
                    i_extra_place.setImageResource(R.mipmap.mappreview);
                    favlat3 = data.getDoubleExtra("latitude",0.0);
                    favlon3 = data.getDoubleExtra("longitude",0.0);
                    fav3area = data.getStringExtra("areaName");

                    try {
                        fav3Loc = new JSONObject();
                        fav3Loc.put("label","favouritePlace_3");
                        fav3Loc.put("myFavLocName",extraPlace.getText());
                        fav3Loc.put("latitude",favlat3);
                        fav3Loc.put("longitude",favlon3);
                        fav3Loc.put("areaName",fav3area);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    i_extra_place2.setImageResource(R.mipmap.mappreview);
                    favlat4 = data.getDoubleExtra("latitude",0.0);
                    favlon4 = data.getDoubleExtra("longitude",0.0);
                    fav4area = data.getStringExtra("areaName");

                    try {
                        fav4Loc = new JSONObject();
                        fav4Loc.put("label","favouritePlace_4");
                        fav4Loc.put("myFavLocName",extraPlace2.getText());
                        fav4Loc.put("latitude",favlat4);
                        fav4Loc.put("longitude",favlon4);
                        fav4Loc.put("areaName",fav4area);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    i_extra_place3.setImageResource(R.mipmap.mappreview);
                    favlat5 = data.getDoubleExtra("latitude",0.0);
                    favlon5 = data.getDoubleExtra("longitude",0.0);
                    fav5area = data.getStringExtra("areaName");

                    try {
                        fav5Loc = new JSONObject();
                        fav5Loc.put("label","favouritePlace_5");
                        fav5Loc.put("myFavLocName",extraPlace3.getText());
                        fav5Loc.put("latitude",favlat5);
                        fav5Loc.put("longitude",favlon5);
                        fav5Loc.put("areaName",fav5area);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 8:
                    i_extra_place4.setImageResource(R.mipmap.mappreview);
                    favlat6 = data.getDoubleExtra("latitude",0.0);
                    favlon6 = data.getDoubleExtra("longitude",0.0);
                    fav6area = data.getStringExtra("areaName");

                    try {
                        fav6Loc = new JSONObject();
                        fav6Loc.put("label","favouritePlace_6");
                        fav6Loc.put("myFavLocName",extraPlace4.getText());
                        fav6Loc.put("latitude",favlat6);
                        fav6Loc.put("longitude",favlon6);
                        fav6Loc.put("areaName",fav6area);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private void setText(EditText view, String text){
        view.setText(text);
    }

    /**
     * Overloads Fragment's startActivity(Intent) by request code: it opens MapActivity seeded with
     * that slot's last coordinates and waits for onActivityResult under the same code. Codes
     * outside 1 to 8 start nothing; for example, code 2 on first use sends 0.0, 0.0, since destlat
     * and destlon start at zero.
     */
    private void startActivity(int requestCode) {
        if (requestCode < 9)
            switch (requestCode) {
                case HOME:
                    Intent in = new Intent(getActivity(), MapActivity.class);
                    Bundle b = new Bundle();
                    // Home is seeded from Constants rather than homlat and homlon; init and the
                    // HOME result branch keep the two in step.
                    b.putDouble("latitude", Constants.hmLat);
                    b.putDouble("longitude", Constants.hmLng);
                    in.putExtras(b);
                    startActivityForResult(in, requestCode);
                    break;
                case OFFICE:
                    Intent intent = new Intent(getActivity(), MapActivity.class);
                    Bundle b1 = new Bundle();
                    b1.putDouble("latitude",destlat);
                    b1.putDouble("longitude", destlon);
                    intent.putExtras(b1);
                    startActivityForResult(intent, requestCode);
                    break;
                case ROUTE1:
                    Intent intent1 = new Intent(getActivity(), MapActivity.class);
                    Bundle b2 = new Bundle();
                    b2.putDouble("latitude", favlat1);
                    b2.putDouble("longitude", favlon1);
                    intent1.putExtras(b2);
                    startActivityForResult(intent1, requestCode);
                    break;
                case ROUTE2:
                    Intent intent2 = new Intent(getActivity(), MapActivity.class);
                    Bundle b3 = new Bundle();
                    b3.putDouble("latitude", favlat2);
                    b3.putDouble("longitude", favlon2);
                    intent2.putExtras(b3);
                    startActivityForResult(intent2, requestCode);
                    break;
                case 5:
                    Intent intent5 = new Intent(getActivity(), MapActivity.class);
                    Bundle b5 = new Bundle();
                    b5.putDouble("latitude", favlat3);
                    b5.putDouble("longitude", favlon3);
                    intent5.putExtras(b5);
                    startActivityForResult(intent5, requestCode);
                    break;
                case 6:
                    Intent intent6 = new Intent(getActivity(), MapActivity.class);
                    Bundle b6 = new Bundle();
                    b6.putDouble("latitude", favlat4);
                    b6.putDouble("longitude", favlon4);
                    intent6.putExtras(b6);
                    startActivityForResult(intent6, requestCode);
                    break;
                case 7:
                    Intent intent7 = new Intent(getActivity(), MapActivity.class);
                    Bundle b7 = new Bundle();
                    b7.putDouble("latitude", favlat5);
                    b7.putDouble("longitude", favlon5);
                    intent7.putExtras(b7);
                    startActivityForResult(intent7, requestCode);
                    break;
                case 8:
                    Intent intent8 = new Intent(getActivity(), MapActivity.class);
                    Bundle b8 = new Bundle();
                    b8.putDouble("latitude", favlat6);
                    b8.putDouble("longitude", favlon6);
                    intent8.putExtras(b8);
                    startActivityForResult(intent8, requestCode);
                    break;
            }
    }

    /**
     * Routes each tap: map icons open the picker, bUpdate saves or forwards the locations, bCancel
     * leaves the screen.
     */
    @Override
    public void onClick(View v) {
        // Every map icon needs GPS on, as read at the last onResume, and a non-empty name in its
        // field before the map opens; otherwise the settings alert or a snackbar appears instead.
        switch (v.getId()) {
            case R.id.iHome:
                if (isGPSEnabled) {
                    if (isEmpty(eHome.getText().toString()))
                        snackBarOnly("Enter home name");
                    else
                        startActivity(HOME);
                } else showSettingsAlert();
                break;
            case R.id.iOffice:
                if (isGPSEnabled) {
                    if (isEmpty(eOffice.getText().toString()))
                        snackBarOnly("Enter office name");
                    else
                        startActivity(OFFICE);
                } else showSettingsAlert();
                break;
            case R.id.extra_place:
                if (isGPSEnabled) {
                    if (isEmpty(extraPlace.getText().toString()))
                        snackBarOnly("Enter any name for fav Place 3");
                    else
                        startActivity(5);
                } else showSettingsAlert();
                break;
            case R.id.extra_place_2:
                if (isGPSEnabled) {
                    if (isEmpty(extraPlace2.getText().toString()))
                        snackBarOnly("Enter any name for fav Place 4");
                    else
                        startActivity(6);
                } else showSettingsAlert();
                break;
            case R.id.extra_place_3:
                if (isGPSEnabled) {
                    if (isEmpty(extraPlace3.getText().toString()))
                        snackBarOnly("Enter any name for fav Place 5");
                    else
                        startActivity(7);
                } else showSettingsAlert();
                break;
            case R.id.extra_place_4:
                if (isGPSEnabled) {
                    if (isEmpty(extraPlace4.getText().toString()))
                        snackBarOnly("Enter any name for fav Place 6");
                    else
                        startActivity(8);
                } else showSettingsAlert();
                break;
            case R.id.bUpdate:
                if (isValid()) {
                    // Both branches leave myFavLoc holding only myOfc. If myOfc is still null, the
                    // array keeps its earlier content.
                    if (myOfc != null){
                        if(myFavLoc.length()==0){
                            myFavLoc.put(myOfc);
                        }else {
                            myFavLoc = new JSONArray();
                            myFavLoc.put(myOfc);
                        }
                    }

                    // Only an isCarOwner value of exactly "true" together with Constants.fromDrive
                    // leads to RouteInfo; every other case uploads at once when a connection is
                    // available.
                    if (sp.getString("isCarOwner","false").equals("true")){
                        // send json array objects to RouteInfo fragment
                        if(Constants.fromDrive) {
                            // Home coordinates come from Constants, which the HOME result branch
                            // keeps equal to homlat and homlon; the office ones come from the
                            // static destination fields.
                            Bundle b9 = new Bundle();
                            b9.putDouble("homlat", Constants.hmLat);
                            b9.putDouble("homlng", Constants.hmLng);
                            b9.putDouble("destlat",destlat);
                            b9.putDouble("destlng",destlon);
                            b9.putString("locjson",myLoc.toString());   //locjson = my first locations home
                            b9.putString("favjson", myFavLoc.toString());
                            b9.putString("hText", eHome.getText().toString());
                            b9.putString("oText", eOffice.getText().toString());
                            RouteInfo fragment = new RouteInfo();
                            fragment.setArguments(b9);
                            replaceFragment(fragment,true);
                        }  else {
                            if (cd.isConnectingToInternet())
                                new UpdateLoc().execute();
                            else
                                snackBarWithButton("No internet connection!",  "TRY AGAIN");
                        }
                    } else {
                        if (cd.isConnectingToInternet())
                            new UpdateLoc().execute();
                        else snackBarWithButton("No internet connection!",  "TRY AGAIN");
                    }

                }
                break;
            case R.id.bCancel:
                // Cancel restarts the drive or ride activity and finishes the host activity
                // without uploading anything, though a home picked on the map has already been
                // copied into Constants.
                if (Constants.fromDrive) {
                    startActivity(new Intent(getActivity(), DriveActivity.class));
                    getActivity().finish();
                } else {
                    startActivity(new Intent(getActivity(), RideActivity.class));
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Builds a labelled EditText inside a new vertical LinearLayout; each call advances placenum,
     * so labels run 4, 5, 6 and so on.
     */
    private void addEditView() {
        View editTextRowView = new View(getActivity());
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        placenum++;
        EditText et = new EditText(getActivity());
        et.setText("Favourite Place " + placenum);
        ll.addView(et);
    }

    /**
     * Both trimmed names must be filled, checked by isReqFieldsFilled, and then both home and
     * office must have been set; a missing name is reported before a missing map pick, and true is
     * returned only when both checks pass.
     */
    private boolean isValid() {
        boolean isValid = true;
        String home = eHome.getText().toString().trim();
        String office = eOffice.getText().toString().trim();
        if (isReqFieldsFilled(getActivity(), new String[]{home, office})) {
            if ((!sethome) || (!setOffice)) {
                snackBarOnly("Select location in map");
                isValid = false;
            }
        } else {
            snackBarOnly("Please fill at least First two fields");
            isValid = false;
        }
        return isValid;
    }

    /**
     * Offers a jump to the system location-source settings. When the user comes back, onResume
     * reads the GPS state again, so the next icon tap sees the change.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("GPS");
        alertDialog.setMessage("Turn on GPS Location");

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
     * Zeroes the office and all favourite coordinates but not the home ones, which stay in homlat,
     * homlon and Constants. Called after a successful upload, so later map picks start from 0.0,
     * 0.0.
     */
    private void resetValues() {
        destlat = 0.0;    destlon = 0.0;favlat1 = 0.0 ;favlon1 = 0.0; favlat2 = 0.0 ;favlon2 = 0.0;favlat3 = 0.0 ;favlon3 = 0.0;
        favlat4 = 0.0 ;favlon4 = 0.0;favlat5 = 0.0 ;favlon5=0.0;favlat6=0.0;favlon6 = 0.0;
    }

    /**
     * Records this fragment's class name in ua and refreshes isGPSEnabled on every resume,
     * including a return from the location settings screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ua.nameUpdatefrag = getClass().getName();
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    /**
     * Saves myLoc and myFavLoc with one HTTP PUT; onPreExecute and onPostExecute run on the UI
     * thread around the network call in doInBackground.
     */
    private class UpdateLoc extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Saving Locations");
            // Not cancelable, so the user stays on the screen while the request runs;
            // onPostExecute dismisses it before looking at the reply.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connect and socket timeouts are both 8000 ms; exceeding either one lands in the
            // timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // The user id in the path and the token header both come from SharedPreferences.
            HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/user/" + sp.getString("userId",null) + "/locations");
            httpPut.setHeader("token", sp.getString("tokenId",null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-Type", "application/json");
            try {
                // The body has the shape {"myLoc": {home object}, "myFavLoc": [office object]}, or
                // an empty array when no office object was ever built.
                JSONObject jobj = new JSONObject();
                jobj.put("myLoc", myLoc);
                jobj.put("myFavLoc", myFavLoc);
                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                JSONObject json = new JSONObject(resp);
                // The reply must carry both status and code, with code parseable as an int. A
                // missing key throws JSONException, which is only logged, leaving the fields
                // unchanged.
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Snackbars and view changes must run on the UI thread, hence runOnUiThread from
                // this background thread; LL_layout is hidden after a timeout.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !",
                                "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                // Other I/O and JSON failures are only logged, with no message here; onPostExecute
                // decides what the user sees from code and status.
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
            // Success needs both code 200 and status "success"; anything else asks for a resubmit
            // and keeps the picked values, so the user can retry.
            if (code == 200 && status.equals("success")) {

                // Profile data is cleared, the saved home becomes the global home, and the
                // "location" flag is committed synchronously before the picked coordinates are
                // reset.
                ProfileFrag pf = new ProfileFrag();
                pf.clearProfileData();

                Constants.hmLng = homlon;
                Constants.hmLat = homlat;
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("location", true);
                editor.commit();
                resetValues();
                showDialog("Congratulations!! You have successfully saved your favourite locations");

            } else {snackBarOnly("Please resubmit your locations.");}
        }
    }

    /**
     * Shows the message in a title-less dialog that does not close on outside touches; its button
     * always leads to RideActivity and finishes the host activity, even in the drive flow.
     */
    private void showDialog(String information){
        final Dialog info = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView, which is why this comes
        // first.
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_congrats, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        setGothicFont(info, new int[]{R.id.t_info, R.id.bCancel});
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
                startActivity(new Intent(getActivity(), RideActivity.class));
                getActivity().finish();
            }
        });
        info.show();
    }
}
