/*
 * Shows and edits the signed-in user's profile: it fills labels from a profile JSON, loads the
 * profile and car pictures, and sends taps to sub-screens for mobile number, car, locations,
 * routes, trust, referral, schedule, rates and deactivation. The JSON comes from the static data
 * string when it is non-empty, or from GetUserDetails when it is empty. loadData then writes
 * derived flags (home location, corporate user, car number parity) into the sp preferences, which
 * later clicks read back. Picture bytes are cached in static fields, so a recreated fragment can
 * show them without another request. A new home location goes through a permission and GPS check,
 * MapActivity and HomeLocation; a new profile picture goes through camera and storage checks, a
 * square crop and a multipart PUT in UpdateProfileImg.
 */
package com.velmenix.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.MapActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.ScheduleActivity;
import com.velmenix.SlabRateActivity;
import com.velmenix.drivefrag.DriveNowFrag;
import com.velmenix.ridefrag.RideFirstFrag;
import com.velmenix.utilities.ImageHelper;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works with members inherited from CommonFragment (sp, sp2, cd, the snackbar helpers,
 * replaceFragment, myLoca, frmProfile and the image path fields). Most of its state sits in fields
 * that lifecycle callbacks, click handling and the AsyncTasks below all read and write.
 */
public class ProfileFrag extends CommonFragment {

    SwitchCompat paytm;

    /**
     * Filled only for car owners whose carInfo preference is true. Its last character decides the
     * "even", "odd" or empty carReg preference written in loadData.
     */
    String carRegNo;

    RelativeLayout rlCorp, RL_Paytm;

    String license;

    RelativeLayout rlCar;
    RelativeLayout RlDeactivate;
    RelativeLayout rlMob;

    RelativeLayout rlLoc;

    RelativeLayout rlRef;

    RelativeLayout rlRou;

    RelativeLayout rlTrust;

    RelativeLayout RlFb;

    /**
     * Stays 0 until loadData reads trustScore. It is passed unchanged to TrustMeter along with
     * maxTrust and the derived percentage.
     */
    Integer trust = 0;

    /**
     * Starts at 3 and is overwritten by trustMeter from the JSON. It is the divisor for the trust
     * percentage kept in value.
     */
    Integer maxTrust = 3;

    String profilePath;

    /**
     * Trust percentage as a double, for example 66.666… when trust is 2 and maxTrust is 3. The
     * label shows it rounded; TrustMeter gets the unrounded value.
     */
    double value;

    /**
     * Set by loadData. mobileStatus, isCorp and carowner come from getBoolean, so a missing key
     * throws and ends parsing. The other flags use optBoolean and read false when their key is
     * absent.
     */
    Boolean mobileStatus = false, isCorp = false, panStatus = false, profileImageStatus = false, licenceStatus = false, carRegNoStatus = false, carPolicyStatus = false, carowner = false;

    View vCar, vLoc, vRou;

    String carType, carmodel, carmake, carYear;

    String carpolyexp, carpoly;

    /**
     * dd is rebuilt on every loadData and carries the car and policy fields to CarUpdate in edit
     * mode. trustB is built fresh on each trust-row tap.
     */
    Bundle trustB, dd, dd2;

    JSONObject myloc;
    JSONObject myofc;

    /**
     * The same myLoc object read in loadData. Only its latitude and longitude are copied, into
     * d_homlat and d_homlon.
     */
    JSONObject myLocation;

    JSONArray myfav;

    /**
     * Static, so the downloaded or newly uploaded profile picture outlives this fragment instance.
     * onViewCreated shows it directly when set and only fetches when it is null.
     */
    static byte[] proImg;

    TextView tRates;

    TextView tSchedule;

    /**
     * Static profile JSON with three meanings in onViewCreated: null loads nothing, an empty
     * string triggers GetUserDetails, and any other text is parsed by loadData.
     */
    public static String data;

    /**
     * Static car picture bytes. They are fetched only for car owners with carInfo set and reused
     * by later instances in onViewCreated.
     */
    static byte[] carImg;

    static String s_homeArea;

    /**
     * Static start point handed to MapActivity. They stay 0.0 until loadData finds myLoc or the
     * map returns a new home.
     */
    static Double d_homlat = 0.0, d_homlon = 0.0;

    RelativeLayout RL_Schedule, RL_Rates;

    LinearLayout LL_layout;

    /**
     * Held in a field rather than a local so UpdateProfileImg can dismiss the picture dialog after
     * a timeout or a successful upload.
     */
    Dialog settingsDialog;

    /**
     * Bitmap decoded from the cropped file in onActivityResult. After a successful upload it is
     * re-encoded to become the new proImg.
     */
    Bitmap myBitmap;

    /**
     * Both belong to the dialog built in showProfilePic and stay null until it has been shown
     * once. onActivityResult and UpdateProfileImg use them, so that dialog must open first.
     */
    Button edit, save;

    ProgressBar spg;

    ProfileActivity pa;

    //Facebook friends count

    TextView fbCount, fbFriends;
    String myCode;
    TextView thomeLocation;

    ImageView i_trustMeter, iphone, iRates, i_Schedule, icar, iRefer, ilocation, ihome, i_deactivate;


    LayoutInflater layoutInflater;

    public static String profilepicpath = "";

    String compressedPath;

    LinearLayout carPicLL;

    ImageHelper im;

    /**
     * A single editor on sp2 kept for the whole fragment. It records the locationPermDenied,
     * camPermDenied and storagePermDenied flags that checkPermission reads back from sp2.
     */
    SharedPreferences.Editor editor2;


    /**
     * Text for the one-time coach overlay built in showCoach.
     */
    final String heading = "My Profile !";
    final String info = "You can view & update your details";
    final String benefits_h = "What you can do here?";
    final String benefits1 = "* Update your Mobile Number";
    final String benefits2 = "* Validate OTP for mobile number change";

    final String benefits3 = "* View your Trust Meter";
    final String benefits4 = "* Update your Favorite Locations";
    final String benefits5 = "* Update your Car Details (if you are a Car Owner)";
    final String benefits6 = "* Update your Routes (if you are a Car Owner)";

    String email, mobile, fname, lname, gend;

    /**
     * Shared by UpdateProfileImg and GetUserDetails. Each task's onPostExecute reads whatever
     * values these fields last received from its own request.
     */
    String status = "";
    Integer code = 0;

    TextView userName, corpName, tTrust, tmail, tmobile;
    ImageView iProfileImg, u_car, u_location, u_route, u_home;

    ArrayList<String> favlocName = new ArrayList<String>();
    String s_state, s_city, provider;
    ImageView pic;

    /**
     * Set only when the home icon is tapped. The location branch of checkPermission and the
     * permission result both read it to choose between MapActivity and the settings alert.
     */
    Boolean isGPSEnabled = false;
    LocationManager locationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container passed in is not used for the root's
        // layout parameters.
        View view = inflater.inflate(R.layout.frag_profile, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pa = new ProfileActivity();

        // Opened once here and reused by every permission path, each of which commits right after
        // writing its flag.
        editor2 = sp2.edit();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // The coach overlay appears on every visit until its OK button stores coachProfile as
        // true.
        if (!sp.getBoolean("coachProfile", false)) {
            showCoach();
        }

        im = new ImageHelper();
        // Uses the cached picture first. iProfileImg must already be bound by init here, because
        // it is dereferenced before any network call.
        if (proImg != null) {
            try {
                Bitmap img = BitmapFactory.decodeByteArray(proImg, 0, proImg.length);
                // Rounds the corners with radius 200 before display. The tap listener opens the
                // full-size editable view with the same bytes.
                Bitmap proPic = im.getRoundedCornerBitmap(img, 200);
                iProfileImg.setImageBitmap(proPic);

                iProfileImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showProfilePic(proImg);
                    }
                });
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

        } else {
            // No cached picture: fetch it when connected. GetProfileImage fills proImg and sets up
            // the same tap listener.
            if (cd.isConnectingToInternet()) {
                new GetProfileImage().execute();
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        }

        // Shows the cached car picture as the car row background. When carImg is still null,
        // loadData may start GetCarImage later.
        if (carImg != null) {
            try {
                Bitmap img = BitmapFactory.decodeByteArray(carImg, 0, carImg.length);
                BitmapDrawable background = new BitmapDrawable(img);
                carPicLL.setBackgroundDrawable(background);
                carPicLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPic(carImg);
                    }
                });
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }
        }


        // Arguments take precedence over the static data. A bundle without "dataJson" sets data to
        // null, and then nothing below loads.
        Bundle d = getArguments();
        if (d != null)
            data = d.getString("dataJson");

        if (data != null) {
            // An empty string is the marker clearProfileData leaves, so a cleared profile is
            // fetched again here instead of shown from stale JSON.
            if (data.isEmpty()) {
                if (cd.isConnectingToInternet()) {
                    new GetUserDetails().execute();

                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            } else {
                loadData(data);
            }

        }
    }

    /**
     * Parses the profile JSON, mirrors parts of it into sp, and shows the rest in the views. Any
     * JSONException from a get call stops parsing at that point, so views handled after the
     * failing key keep the state init gave them.
     */
    private void loadData(String data) {

        dd = new Bundle();
        dd2 = new Bundle();

        try {
            JSONObject obj = new JSONObject(data);
            gend = obj.optString("gender");
            fname = obj.optString("fname");
            lname = obj.optString("lname");
            email = obj.optString("email");

            // optJSONObject returns null when myLoc is absent or not an object, which takes the
            // last else branch below.
            JSONObject loc = obj.optJSONObject("myLoc");

            //store email/location in shared preference
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("eMail", email);

            // getBoolean throws when registrationStatus is missing. That happens before any
            // commit, so the email and this flag are then not saved either.
            editor.putBoolean("regStatus", obj.getBoolean("registrationStatus"));


            //save home location -- showing preloaded home location
            if (loc != null) {
                // Home location counts only when it has an area name and a non-empty city
                if (loc.has("areaName") && loc.has("city")) {
                    if (!loc.optString("city").isEmpty()) {  // not an empty string
                        Constants.hmArea = loc.optString("areaName");
                        // If latitude or longitude is missing, getDouble throws after
                        // Constants.hmArea has already been set, and the homeLocation flag is not
                        // written.
                        Constants.hmLat = loc.getDouble("latitude");
                        Constants.hmLng = loc.getDouble("longitude");

                        editor.putBoolean("homeLocation", true);
                        editor.commit();
                    } else {
                        editor.putBoolean("homeLocation", false);
                        editor.commit();
                    }
                } else {
                    editor.putBoolean("homeLocation", false);
                    editor.commit();
                }
            } else {     //If user has not provided home location
                editor.putBoolean("homeLocation", false);
                editor.commit();
            }

            tmail.setText(email);

            // Required key: without isCorpUser parsing stops and the corporate row keeps its
            // initial visibility.
            isCorp = obj.getBoolean("isCorpUser");

            if (isCorp) {

                editor.putBoolean("corpUser", true);
                // corpEmailStatus is read only for corporate users and is required for them.
                if (obj.getBoolean("corpEmailStatus")) {
                    editor.putBoolean("corpEmailStatus", true);
                } else {
                    editor.putBoolean("corpEmailStatus", false);
                }
                String companyName = obj.optString("entityName");
                corpName.setText(companyName);
                rlCorp.setVisibility(View.VISIBLE);
            } else {
                rlCorp.setVisibility(View.GONE);
                editor.putBoolean("corpUser", false);
            }

            // Required key. The commit below also saves the corpUser and corpEmailStatus values
            // put just above.
            mobile = obj.getString("mobileNumber");
            myCode = obj.optString("myCode");
            editor.putString("mobile", mobile);
            editor.commit();
            mobileStatus = obj.getBoolean("mobileNumberStatus");

            tmobile.setText(mobile);

            trust = obj.getInt("trustScore");
            maxTrust = obj.getInt("trustMeter");
            // The cast comes before the division, so this is floating-point: trust 2 and maxTrust
            // 3 give 66.666…, shown as "67 % ". With maxTrust 0 the result is infinite, or NaN
            // when trust is also 0.
            value = (double) trust / maxTrust * 100;
            tTrust.setText(Math.round(value) + " % ");

            carowner = obj.getBoolean("isCarOwner");

            // The route and car rows appear only for car owners. Inside, carInfo decides whether
            // car details are already stored.
            if (carowner) {
                rlRou.setVisibility(View.VISIBLE);
                // Only with stored car details is the car picture fetched and the dd bundle filled
                // for editing.
                if (sp.getBoolean("carInfo", false)) {

                    if (cd.isConnectingToInternet()) {
                        new GetCarImage().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                    carmake = obj.optString("carMake");
                    carmodel = obj.optString("carModel");
                    carType = obj.optString("carFuelType");
                    license = obj.optString("dLicense");
                    carYear = obj.optString("carYear");
                    carRegNo = obj.optString("carRegNo");

                    if(!carRegNo.isEmpty()){
                        // Takes the last character, for example "7" from "AB12CD3457". "^[0-9]*$"
                        // then matches that single digit, and 7 % 2 == 1 stores "odd". A trailing
                        // letter stores an empty carReg.
                        String s = carRegNo.substring(carRegNo.length() - 1);
                        String regexStr = "^[0-9]*$";
                        if (s.matches(regexStr)) {
                            if (Integer.parseInt(s) % 2 == 0) {
                                editor.putString("carReg", "even");
                            } else {
                                editor.putString("carReg", "odd");

                            }

                        }else
                        {
                            editor.putString("carReg", "");

                        }
                        editor.commit();
                    }else
                    {
                        editor.putString("carReg", "");
                        editor.commit();
                    }

                    // Policy keys are optional. They fall back to empty strings, so CarUpdate
                    // always finds both keys in dd.
                    if (obj.has("carPolicyNo")) {


                        carpoly = obj.getString("carPolicyNo");
                        dd.putString("carPolicyNo", carpoly);
                    } else {
                        dd.putString("carPolicyNo", "");

                    }
                    if (obj.has("carPolicyExpiry")) {


                        carpolyexp = obj.getString("carPolicyExpiry");
                        dd.putString("carPolicyExpiry", carpolyexp);
                    } else {
                        dd.putString("carPolicyExpiry", "");

                    }


                    dd.putString("carMake", carmake);
                    dd.putString("carModel", carmodel);
                    dd.putString("carType", carType);
                    dd.putString("dLicense", license);
                    dd.putString("carRegNo", carRegNo);
                    dd.putString("carYear", carYear);
                    // Joins name and car as "fname lname,make model". With fname A, lname B,
                    // carMake M and carModel X this shows "A B,M X".
                    userName.setText(fname + " " + lname + "," + carmake + " " + carmodel);
                    userName.setTypeface(containerFont);

                } else {
                    // The owner has no stored car details yet. The check on carInfo further down
                    // sets this same icon again by the same rule.
                    u_car.setVisibility(View.VISIBLE);
                    userName.setText(fname + " " + lname);
                }
                rlCar.setVisibility(View.VISIBLE);
                vCar.setVisibility(View.VISIBLE);


            } else {
                // Non-owners never see the car or route rows, so the click cases for them are only
                // reachable by car owners.
                rlRou.setVisibility(View.GONE);
                vRou.setVisibility(View.GONE);
                rlCar.setVisibility(View.GONE);
                vCar.setVisibility(View.GONE);
                userName.setText(fname + " " + lname);
                userName.setTypeface(containerFont);
            }


            // Each update icon is the reverse of its preference: missing saved locations, routes,
            // car details or home location show the prompt icon.
            if (sp.getBoolean("location", false)) {
                u_location.setVisibility(View.GONE);
            } else {
                u_location.setVisibility(View.VISIBLE);
            }

            if (sp.getBoolean("route", false)) {
                u_route.setVisibility(View.GONE);
            } else {
                u_route.setVisibility(View.VISIBLE);
            }

            if (sp.getBoolean("carInfo", false)) {
                u_car.setVisibility(View.GONE);
            } else {
                u_car.setVisibility(View.VISIBLE);
            }

            // homeLocation was written earlier in this call, so the home row always matches the
            // JSON just parsed.
            if (sp.getBoolean("homeLocation", false)) {
                u_home.setVisibility(View.GONE);
                thomeLocation.setText("Edit your home location");
                ihome.setImageResource(R.mipmap.mappreview);

            } else {
                u_home.setVisibility(View.VISIBLE);
                thomeLocation.setText("Provide your home location");
                ihome.setImageResource(R.mipmap.location);
            }

            // These statuses use opt calls: a missing key gives false, or an empty string for
            // provider. They are forwarded unchanged to TrustMeter.
            panStatus = obj.optBoolean("pancardStatus");
            licenceStatus = obj.optBoolean("licenceStatus");
            profileImageStatus = obj.optBoolean("profileImageStatus");
            carRegNoStatus = obj.optBoolean("carRegNoStatus");
            provider = obj.optString("provider");
            carPolicyStatus = obj.optBoolean("carPolicyExpiryStatus");

            myLocation = obj.optJSONObject("myLoc");

            // Seeds the map's start point from the saved home. Without myLoc, the previous static
            // values, or 0.0, stay in place.
            if (myLocation != null) {
                d_homlat = myLocation.getDouble("latitude");
                d_homlon = myLocation.getDouble("longitude");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets data to the empty-string marker instead of null, so the next onViewCreated fetches
     * fresh details through GetUserDetails.
     */
    public void clearProfileData() {
        data = "";
    }

    private void showCoach() {
        // Translucent full-screen dialog laid over the profile, listing what can be done on this
        // screen.
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back or an outside tap closes it without saving coachProfile, so it shows again on the
        // next visit; only OK saves the flag.
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_dashboard, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        TextView heading_t = (TextView) hintDialog.findViewById(R.id.t_heading);
        ImageView infoImage = (ImageView) hintDialog.findViewById(R.id.i_main);

        TextView info_t = (TextView) hintDialog.findViewById(R.id.t_info);
        TextView h_benefit = (TextView) hintDialog.findViewById(R.id.t_benefit_heading);

        TextView benefit1_t = (TextView) hintDialog.findViewById(R.id.t_beneift1);
        TextView benefit2_t = (TextView) hintDialog.findViewById(R.id.t_beneift2);
        TextView benefit3_t = (TextView) hintDialog.findViewById(R.id.t_beneift3);
        TextView benefit4_t = (TextView) hintDialog.findViewById(R.id.t_beneift4);
        TextView benefit5_t = (TextView) hintDialog.findViewById(R.id.t_beneift5);
        TextView benefit6_t = (TextView) hintDialog.findViewById(R.id.t_beneift6);


        // The OK button is in the id list, so it gets the same font as the texts.
        setGothicFont(hintDialog, new int[]{R.id.t_heading, R.id.t_info, R.id.t_benefit_heading, R.id.t_beneift1, R.id.t_beneift2, R.id.t_beneift3,
                R.id.t_beneift4, R.id.t_beneift5, R.id.t_beneift6, R.id.b_ok});
        Button ok = (Button) hintDialog.findViewById(R.id.b_ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("coachProfile", true);
                editor.commit();
                hintDialog.dismiss();
            }
        });
        heading_t.setText(heading);
        infoImage.setImageResource(R.drawable.profile);
        info_t.setText(info);
        h_benefit.setText(benefits_h);
        benefit1_t.setText(benefits1);
        benefit2_t.setText(benefits2);
        benefit3_t.setText(benefits3);
        benefit4_t.setText(benefits4);
        benefit5_t.setText(benefits5);
        benefit6_t.setText(benefits6);

        hintDialog.show();
    }

    @Override
    public void init(View view) {
        // Binds every view field the rest of the fragment uses. onViewCreated, loadData and the
        // image tasks dereference these fields, so they must be bound first.
        iProfileImg = (ImageView) view.findViewById(R.id.iProfileImg);
        userName = (TextView) view.findViewById(R.id.t_userName);
        tmobile = (TextView) view.findViewById(R.id.tphone);
        tmail = (TextView) view.findViewById(R.id.t_mail);
        paytm = (SwitchCompat) view.findViewById(R.id.PaytmSwitch);
        thomeLocation = (TextView) view.findViewById(R.id.tHomeEdit);
        tSchedule = (TextView) view.findViewById(R.id.t_Schedule);
        tTrust = (TextView) view.findViewById(R.id.t_percent);
        corpName = (TextView) view.findViewById(R.id.dRiderOffice);

        fbCount = (TextView) view.findViewById(R.id.t_friendscount);
        fbFriends = (TextView) view.findViewById(R.id.t_FBfriends);

        icar = (ImageView) view.findViewById(R.id.icar);
        iphone = (ImageView) view.findViewById(R.id.iphone);
        iRefer = (ImageView) view.findViewById(R.id.iRefer);
        ilocation = (ImageView) view.findViewById(R.id.iLocations);
        i_trustMeter = (ImageView) view.findViewById(R.id.i_trustMeter);
        i_Schedule = (ImageView) view.findViewById(R.id.i_Schedule);
        iRates = (ImageView) view.findViewById(R.id.iRates);
        i_deactivate = (ImageView) view.findViewById(R.id.i_deactivate);


        rlCar = (RelativeLayout) view.findViewById(R.id.RL_CAR);
        rlMob = (RelativeLayout) view.findViewById(R.id.RL_Mob);


        carPicLL = (LinearLayout) view.findViewById(R.id.llCarPic);


        rlCorp = (RelativeLayout) view.findViewById(R.id.RLcorp2);

        rlLoc = (RelativeLayout) view.findViewById(R.id.RL_LOC);
        RL_Rates = (RelativeLayout) view.findViewById(R.id.RL_Rates);
        RL_Paytm = (RelativeLayout) view.findViewById(R.id.RL_Paytm);
        rlRou = (RelativeLayout) view.findViewById(R.id.RL_ROU);
        rlRef = (RelativeLayout) view.findViewById(R.id.RL_Refer);
        rlTrust = (RelativeLayout) view.findViewById(R.id.RLtrust);
        RlFb = (RelativeLayout) view.findViewById(R.id.RL_fbFriends);
        RlDeactivate = (RelativeLayout) view.findViewById(R.id.RL_deactivate);
        RL_Schedule = (RelativeLayout) view.findViewById(R.id.RL_Schedule);


        vCar = view.findViewById(R.id.view_car);
        vLoc = view.findViewById(R.id.view_Loc);
        vRou = view.findViewById(R.id.view_Route);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);


        rlCar.setOnClickListener(this);
        rlRef.setOnClickListener(this);
        rlMob.setOnClickListener(this);
        RlDeactivate.setOnClickListener(this);
        rlLoc.setOnClickListener(this);

        // The Facebook friends row needs both the global switch and a CommonFragment.provider
        // equal to "facebook", ignoring case. Only then do its two texts get click handling.
        if (Constants.enableFb) {
            if (CommonFragment.provider.equalsIgnoreCase("facebook")) {
                RlFb.setVisibility(View.VISIBLE);
                fbCount.setOnClickListener(this);
                fbFriends.setOnClickListener(this);
            } else {
                RlFb.setVisibility(View.GONE);
            }
        } else {
            RlFb.setVisibility(View.GONE);
        }

        // The switch starts from Constants.enablePaytm while its row is always hidden here.
        paytm.setChecked(Constants.enablePaytm);
        RL_Paytm.setVisibility(View.GONE);


        rlRou.setOnClickListener(this);
        rlTrust.setOnClickListener(this);
        RL_Schedule.setOnClickListener(this);
        RL_Rates.setOnClickListener(this);

        // SRC_ATOP keeps each icon's alpha and paints its visible pixels green.
        iRefer.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
        i_trustMeter.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
        i_Schedule.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
        i_deactivate.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
        iRates.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

        setGothicFont(view, new int[]{R.id.t_userName, R.id.tRates, R.id.t_trust, R.id.t_paytm, R.id.t_deactivate, R.id.t_FBfriends,
                R.id.t_friendscount, R.id.tRefer, R.id.dRiderOfficeH, R.id.t_mail, R.id.t_mailH, R.id.dRiderOffice, R.id.t_percent, R.id.tPhoneH, R.id.tphone, R.id.tcar, R.id.tLocation, R.id.tRoute, R.id.tHomeEdit, R.id.t_Schedule});

        u_car = (ImageView) view.findViewById(R.id.update_icon_car);
        u_location = (ImageView) view.findViewById(R.id.update_icon_location);
        u_route = (ImageView) view.findViewById(R.id.update_icon_route);
        u_home = (ImageView) view.findViewById(R.id.update_icon_home);
        ihome = (ImageView) view.findViewById(R.id.i_home);

        // Update icons start hidden; loadData shows the ones whose preference is missing.
        u_car.setVisibility(View.GONE);
        u_location.setVisibility(View.GONE);
        u_route.setVisibility(View.GONE);
        u_home.setVisibility(View.GONE);

        u_car.setOnClickListener(this);
        u_location.setOnClickListener(this);
        u_home.setOnClickListener(this);

        // Only the home icon opens the map. Tapping the home row itself has no listener here.
        ihome.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        // Most branches reset ProfileActivity.enteredCarDetail to false. Only editing existing car
        // details sets it to true.
        switch (v.getId()) {
            case R.id.i_home: {
                ProfileActivity.enteredCarDetail = false;
                // Counts location as on when either GPS or the network provider is enabled. The
                // permission check that follows reads this value.
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGPSEnabled) {
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                checkPermission(false);
                break;
            }

            case R.id.RLtrust: {
                ProfileActivity.enteredCarDetail = false;
                // TrustMeter receives the last parsed values, or the defaults 0, 3 and 0.0 when no
                // profile has loaded yet.
                TrustMeter tm = new TrustMeter();

                trustB = new Bundle();
                trustB.putInt("maxTrust", maxTrust);
                trustB.putInt("trust", trust);
                trustB.putDouble("trustValue", value);
                trustB.putBoolean("panStatus", panStatus);
                trustB.putBoolean("licenceStatus", licenceStatus);
                trustB.putBoolean("profileImageStatus", profileImageStatus);
                trustB.putBoolean("carStatus", carRegNoStatus);
                trustB.putBoolean("carPolicyStatus", carPolicyStatus);
                trustB.putBoolean("carOwner", carowner);
                trustB.putString("provider", provider);
                tm.setArguments(trustB);

                replaceFragment(tm, true);
                break;
            }

            case R.id.RL_Mob: {
                ProfileActivity.enteredCarDetail = false;
                MobileEdit me = new MobileEdit();
                Bundle b = new Bundle();
                b.putBoolean("mobileNumberStatus", mobileStatus);
                // Passes the number as currently shown, not as stored in preferences.
                b.putString("number", tmobile.getText().toString());
                me.setArguments(b);
                replaceFragment(me, true);

                break;
            }

            case R.id.RL_CAR:
                // Without stored car details, CarUpdate opens with no arguments and both delete
                // flags set to true. With details, it opens in edit mode with dd and both flags
                // false.
                if (!sp.getBoolean("carInfo", false)) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("deleteLic", true);
                    editor.putBoolean("deleteCar", true);
                    editor.commit();
                    // add keeps this fragment under the new one in fragment_container.
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // state was saved.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new CarUpdate()).addToBackStack(null).commitAllowingStateLoss();
                } else {
                    // Shared flags set before CarUpdate starts, because edit_profile, update,
                    // clicked and the Constants fields are not passed in the bundle.
                    edit_profile = "true";
                    Constants.fromProfile = true;
                    Constants.fromProfileFrag = true;
                    Constants.editingCar = false;
                    Constants.editingLic = false;
                    ProfileActivity.enteredCarDetail = true;
                    update = true;
                    clicked="";
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("deleteLic", false);
                    editor.putBoolean("deleteCar", false);
                    editor.commit();

                    CarUpdate cu = new CarUpdate();
                    cu.setArguments(dd);
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, cu).addToBackStack(null).commitAllowingStateLoss();
                }

                break;

            case R.id.update_icon_car: {
                snackBarOnly("Please provide your car Details");
                break;
            }

            case R.id.RL_LOC: {
                // Editing favourite locations requires a saved home location first; otherwise only
                // a prompt appears.
                if (sp.getBoolean("homeLocation", false)) {
                    ProfileActivity.enteredCarDetail = false;
                    LocationEdit le = new LocationEdit();
                    le.setArguments(dd2);
                    replaceFragment(le, true);
                } else {
                    snackBarOnly("Please provide your Home location");
                }
                break;
            }
            case R.id.update_icon_location: {
                snackBarOnly("Please save your favourite locations");
                break;
            }

            case R.id.RL_ROU: {
                ProfileActivity.enteredCarDetail = false;
                // Editing routes requires saved locations, read from the "location" preference
                // that also drives u_location.
                if (sp.getBoolean("location", false)) {

                    replaceFragment(new RouteEdit(), true);

                } else {
                    snackBarOnly("Please add Locations");
                }
                break;
            }
            case R.id.update_icon_route: {
                snackBarOnly("Please save your routes");
                break;
            }

            case R.id.update_icon_home: {
                snackBarOnly("Please save your Home location");
                break;
            }
            case R.id.RL_Schedule: {
                ProfileActivity.enteredCarDetail = false;
                Intent iS = new Intent(getActivity(), ScheduleActivity.class);
                startActivity(iS);
                break;
            }

            case R.id.RL_Refer: {
                ProfileActivity.enteredCarDetail = false;

                // myCode comes from optString, so it is an empty string when the profile had none
                // or has not loaded.
                ReferPage rf = new ReferPage();
                Bundle bun = new Bundle();
                bun.putString("myCode", myCode);
                rf.setArguments(bun);
                replaceFragment(rf, true);

                break;
            }

            case R.id.RL_Rates: {
                Intent i = new Intent(getActivity(), SlabRateActivity.class);
                // Passes DriveNowFrag.slabRate, a static field, as the "list" extra.
                i.putExtra("list", DriveNowFrag.slabRate);
                startActivity(i);

                break;
            }

            case R.id.RL_deactivate: {
                ProfileActivity.enteredCarDetail = false;
                replaceFragment(new DeactivateFrag(), true);
                break;
            }

            //Show Facebook friends using the app
            case R.id.t_FBfriends: {
                ProfileActivity.enteredCarDetail = false;
                replaceFragment(new FriendsUsingVelmeNix(), true);
                break;
            }

            //Facebook friends count
            case R.id.t_friendscount: {
                ProfileActivity.enteredCarDetail = false;
                // Asks the Graph API for /me/friends with the current access token. The count
                // arrives later in the callback and only replaces the text of fbCount.
                new GraphRequest(

                        AccessToken.getCurrentAccessToken(),
                        "/me/friends",
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                Log.d("response", String.valueOf(response.getRawResponse()));
                                int count = 0;
                                try {
                                    // A failed request has no JSON object; returning leaves the
                                    // displayed count unchanged.
                                    if (response.getJSONObject() == null) {
                                        return;
                                    }
                                    // Reads summary.total_count. A response without a summary
                                    // throws JSONException, which is only logged.
                                    count = response.getJSONObject().getJSONObject("summary").getInt("total_count");
                                    Log.d("Count", String.valueOf(count));
                                    fbCount.setText(String.valueOf(count));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                ).executeAsync();

                break;
            }

            //update profile Image
            case R.id.bSave: {
                // The save button gets this click listener in onActivityResult, once a cropped
                // picture is shown.
                ProfileActivity.enteredCarDetail = false;
                new UpdateProfileImg().execute();
                break;
            }


        }

    }

    /**
     * Walks the permission chain for one of two flows: profile false is the home-location flow
     * with request code 1; true is the picture flow, camera (code 2) then storage (code 3). When
     * all are granted it goes on to the map or the camera.
     */
    private void checkPermission(Boolean profile) {

        if (!profile) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // The denied flag is set whenever a rationale is due. A later call where no
                    // rationale is due then shows the app settings dialog instead of asking again.
                    editor2.putBoolean("locationPermDenied", true);
                    editor2.commit();

                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    showPermissionDetailsDialog("Location Permission Denied", this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1, "Without this permission the app is unable to show your home location. Are you sure you want to deny this permission?");

                } else {
                    // First request: no rationale and no earlier denial recorded, so the system
                    // dialog is shown. Its answer comes back to onRequestPermissionsResult below.
                    if (!sp2.getBoolean("locationPermDenied", false)) {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                1);
                    } else {
                        showDialogForDeniedPerm(getActivity(), "To change home location, turn on location permissions in app settings.");
                    }

                }

            } else {
                // Granted: opens the map at the current home coordinates when location is on. The
                // chosen place comes back in onActivityResult with request code 2, which is
                // separate from permission code 2.
                if (isGPSEnabled) {

                    Intent in = new Intent(getActivity(), MapActivity.class);
                    Bundle b1 = new Bundle();

                    b1.putDouble("latitude", d_homlat);
                    b1.putDouble("longitude", d_homlon);
                    in.putExtras(b1);
                    startActivityForResult(in, 2);
                } else {
                    showSettingsAlert();
                }

            }
        } else {
            // Camera is checked first. Storage is checked only once camera is granted, so one tap
            // can take two rounds of requests.
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    editor2.putBoolean("camPermDenied", true);
                    editor2.commit();

                    showPermissionDetailsDialog("Camera Permission Denied", this, new String[]{android.Manifest.permission.CAMERA}, 2, "Without this permission the app is unable to capture image. Are you sure you want to deny this permission?");
                } else if (!sp2.getBoolean("camPermDenied", false)) {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 2);
                } else {
                    showDialogForDeniedPerm(getActivity(), "To select or capture image, turn on camera permissions in app settings.");
                }
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an expanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        editor2.putBoolean("storagePermDenied", true);
                        editor2.commit();

                        showPermissionDetailsDialog("Storage Permission Denied", this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3, "Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                    } else if (!sp2.getBoolean("storagePermDenied", false)) {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    } else {
                        showDialogForDeniedPerm(getActivity(), "To store captured image, turn on storage permissions in app settings.");
                    }

                } else {
                    // All granted: starts capture with ProfileImgPath and slot 5, the same 5 later
                    // passed to setPathName after cropping.
                    onCameraImageClick(ProfileImgPath, 5);
                }
            }
        }
    }

    /**
     * Checks each permission again with checkSelfPermission instead of reading grantResults, then
     * takes the same branches as checkPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        if (requestCode == 1) {

            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    editor2.putBoolean("locationPermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialog("Location Permission Denied", this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1, "Without this permission the app is unable to show your home location. Are you sure you want to deny this permission?");
                } else {
                    showDialogForDeniedPerm(getActivity(), "To change home location, turn on location permissions in app settings.");
                }
            } else {
                // Mirrors the granted branch of checkPermission so the map opens as soon as
                // location is allowed.
                if (isGPSEnabled) {

                    Intent in = new Intent(getActivity(), MapActivity.class);
                    Bundle b1 = new Bundle();

                    b1.putDouble("latitude", d_homlat);
                    b1.putDouble("longitude", d_homlon);
                    in.putExtras(b1);
                    startActivityForResult(in, 2);
                } else {
                    showSettingsAlert();
                }

            }

        } else if (requestCode == 2) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    editor2.putBoolean("camPermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialog("Camera Permission Denied", this, new String[]{android.Manifest.permission.CAMERA}, 2, "Without this permission the app is unable to capture image. Are you sure you want to deny this permission?");
                } else {
                    showDialogForDeniedPerm(getActivity(), "To select or capture image, turn on camera permissions in app settings.");
                }
            } else {
                // Camera was just granted, so the storage step of the chain runs next, including a
                // fresh request with code 3.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Show an expanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        editor2.putBoolean("storagePermDenied", true);
                        editor2.commit();


                        showPermissionDetailsDialog("Storage Permission Denied", this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3, "Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                    } else if (!sp2.getBoolean("storagePermDenied", false)) {
                        // No explanation needed, we can request the permission.
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    } else {
                        showDialogForDeniedPerm(getActivity(), "To store captured image, turn on storage permissions in app settings.");
                    }

                } else {
                    onCameraImageClick(ProfileImgPath, 5);
                }
            }
        } else if (requestCode == 3) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    editor2.putBoolean("storagePermDenied", true);
                    editor2.commit();


                    showPermissionDetailsDialog("Storage Permission Denied", this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3, "Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                } else {
                    showDialogForDeniedPerm(getActivity(), "To store captured image, turn on storage permissions in app settings.");
                }

            } else {
                // Storage granted after camera was already allowed, so capture can start.
                onCameraImageClick(ProfileImgPath, 5);
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Hands the chosen list position to cameraListClick.
        cameraListClick(position);
    }


    /**
     * Full-size view of the car picture in its own local dialog. Empty bytes skip decoding, but
     * the empty dialog is still shown.
     */
    private void showPic(byte[] imgbyte) {

        final Dialog settingsDialog = new Dialog(getActivity());
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.image_layout, null));

        LinearLayout layout = (LinearLayout) settingsDialog.findViewById(R.id.linear);
        ImageView pic = (ImageView) settingsDialog.findViewById(R.id.img);

        if (imgbyte.length != 0) {
            try {
                Bitmap img = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
                pic.setImageBitmap(img);

            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

        }
        settingsDialog.show();


    }

    /**
     * Builds the editable picture dialog and stores its views in fields. onActivityResult later
     * shows the crop there, and UpdateProfileImg toggles spg and save.
     */
    private void showProfilePic(byte[] imgbyte) {


        settingsDialog = new Dialog(getActivity());
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.prof_image_layout, null));


        RelativeLayout layout = (RelativeLayout) settingsDialog.findViewById(R.id.linear);
        pic = (ImageView) settingsDialog.findViewById(R.id.img);
        edit = (Button) settingsDialog.findViewById(R.id.bEdit);
        save = (Button) settingsDialog.findViewById(R.id.bSave);

        spg = (ProgressBar) settingsDialog.findViewById(R.id.sprogressBar);

        spg.setVisibility(View.GONE);
        save.setTypeface(containerFont);
        // INVISIBLE keeps the save button's space in the layout; it becomes visible once a new
        // picture has been cropped.
        save.setVisibility(View.INVISIBLE);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit starts the picture permission chain, which ends in capture and then the
                // crop flow in onActivityResult.
                checkPermission(true);
            }
        });

        // Both callers pass proImg itself, so the length checked here is that of imgbyte.
        if (proImg.length != 0) {
            try {
                Bitmap img = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
                pic.setImageBitmap(img);

            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

        }
        settingsDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Stores this fragment's class name in a static field on ProfileActivity.
        ProfileActivity.nameProfilefrag = getClass().getName();

    }


    /**
     * Offers the system location settings. Nothing runs again on return, so the user has to tap
     * the home icon once more.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("GPS");
        alertDialog.setMessage("Turn on GPS Location");
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results of any request are ignored completely.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {

                // Missing extras give 0 for the coordinates and null for the strings, and these
                // values go into myLoca as they are.
                d_homlat = data.getDoubleExtra("latitude", 0);
                d_homlon = data.getDoubleExtra("longitude", 0);
                s_homeArea = data.getStringExtra("areaName");
                s_state = data.getStringExtra("state");
                s_city = data.getStringExtra("city");
                try {
                    // Overwrites the same keys in myLoca on each pick, so only the latest choice
                    // is sent.
                    myLoca.put("myLocName", "Home");
                    myLoca.put("latitude", d_homlat);
                    myLoca.put("longitude", d_homlon);
                    myLoca.put("areaName", s_homeArea);
                    myLoca.put("state", s_state);
                    myLoca.put("city", s_city);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                frmProfile = true;

                //If user is car owner with a saved home location then show him a dialog.
                if (carowner && sp.getBoolean("homeLocation", false)) {
                    showAlert();

                } else {
                    if (cd.isConnectingToInternet()) {
                        // Starts the save and updates Constants.hm* and the home icon right away,
                        // without waiting for the server to answer.
                        new HomeLocation(sp.getString("userId", null), myLoca, frmProfile).execute();

                        Constants.hmLat = d_homlat;
                        Constants.hmLng = d_homlon;
                        Constants.hmArea = s_homeArea;

                        ihome.setImageResource(R.mipmap.mappreview);

                        //Clearning same locations on edit location fragment
                        LocationEdit lfE = new LocationEdit();
                        lfE.locs.clear();

                        RideFirstFrag rff = new RideFirstFrag();
                        rff.clearLoc();

                        //Clearing profile data
                        clearProfileData();

                        RouteEdit re = new RouteEdit();
                        re.clearRoute();

                        DriveNowFrag dnf = new DriveNowFrag();
                        dnf.clearValues();

                    } else {


                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
            } else {

                //camera capture Image
                if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
                    // Request 9162 returns a Uri in data, which goes straight to cropping.
                    Uri selectedImageUri = data.getData();
                    beginCrop(selectedImageUri);
                } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                    // Request 100 crops the file at fileUri instead, since this result is taken
                    // from that field, not from data.
                    if (fileUri != null)
                        beginCrop(fileUri);
                } else if (requestCode == Crop.REQUEST_CROP) {
                    if (resultCode == Activity.RESULT_OK) {
                        String uriString = Crop.getOutput(data).toString();
                        // The cropped output is compressed, and the returned path becomes both
                        // mCurrentPhotoPath and profilePath. setPathName records it under slot 5.
                        String path = compressImage(uriString);
                        mCurrentPhotoPath = path;
                        profilePath = path;
                        setPathName(5, mCurrentPhotoPath);
                    } else if (resultCode == Crop.RESULT_ERROR) {
                        snackBarOnly(Crop.getError(data).getMessage());
                    }
                }

                // Runs after any result other than the map whenever profilePath is set. It shows
                // the picture in the open picture dialog and reveals save, which uploads through
                // onClick.
                if (profilePath != null) {
                    File profile = new File(profilePath);
                    myBitmap = BitmapFactory.decodeFile(profile.getAbsolutePath());
                    pic.setImageBitmap(myBitmap);
                    // Clears ProfileImgPath once the crop is on screen; a successful upload clears
                    // it again.
                    ProfileImgPath = "";
                    save.setVisibility(View.VISIBLE);
                    save.setOnClickListener(this);
                }

            }
        }
    }

    /**
     * Confirmation dialog for changing an existing home. Only OK performs the save that
     * onActivityResult otherwise does directly.
     */
    private void showAlert() {
        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setCanceledOnTouchOutside(true);

        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_save_route, null));

        setGothicFont(saveDialog, new int[]{R.id.t_info, R.id.bUpdate, R.id.bCancel});

        TextView info = (TextView) saveDialog.findViewById(R.id.t_info);
        info.setText("Saved routes from your Home location will be deleted. Are you sure to change your Home location?");

        Button ok = (Button) saveDialog.findViewById(R.id.bUpdate);
        ok.setText("OK");
        Button cancel = (Button) saveDialog.findViewById(R.id.bCancel);
        cancel.setText("CANCEL");


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, so an offline attempt shows its snackbar on the profile
                // screen.
                saveDialog.dismiss();
                if (cd.isConnectingToInternet()) {
                    // Same steps as the direct path in onActivityResult, using the myLoca and
                    // frmProfile values set before this dialog opened.
                    new HomeLocation(sp.getString("userId", null), myLoca, frmProfile).execute();
                    Constants.hmLat = d_homlat;
                    Constants.hmLng = d_homlon;
                    Constants.hmArea = s_homeArea;

                    ihome.setImageResource(R.mipmap.mappreview);

                    //Clearning same locations on edit location fragment
                    LocationEdit lfE = new LocationEdit();
                    lfE.locs.clear();

                    RideFirstFrag rff = new RideFirstFrag();
                    rff.clearLoc();

                    //Clearing profile data
                    clearProfileData();

                    RouteEdit re = new RouteEdit();
                    re.clearRoute();

                    DriveNowFrag dnf = new DriveNowFrag();
                    dnf.clearValues();

                } else {


                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }


    private void beginCrop(Uri source) {
        // Each crop gets its own cache file named "cropped" plus a timestamp down to the second.
        // Two crops within the same second would write to the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(), "cropped" + timeStamp));
        // Crops to a square of at most 300 by 300 pixels. The result returns to this fragment's
        // onActivityResult with Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().withMaxSize(300, 300).start(getContext(), this, Crop.REQUEST_CROP);
    }


    // Upload  user Profile image

    private class UpdateProfileImg extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // spg belongs to the picture dialog, so this task is only started from that dialog's
            // save button.
            spg.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            // Connection and socket timeouts are both 8000 ms; going past either reaches the
            // timeout catches below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPut httpPut = new HttpPut("https://api.carpool.example/api/v1/user/" + sp.getString("userId", null) + "/changeProfile");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");


            // Reset before each request so a success left by an earlier request cannot be read as
            // this one's result.
            status = "";
            code = 0;
            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // With no cropped path the PUT goes out with an empty multipart body.
                if (profilePath != null) {
                    builder.addPart("profileImg", new FileBody(new File(profilePath)));
                }

                HttpEntity entity = builder.build();
                httpPut.setEntity(entity);
                // The reply text goes into the inherited response field and is parsed as JSON with
                // string status and code fields.
                response = EntityUtils.toString(httpClient.execute(httpPut)
                        .getEntity());

                JSONObject json = new JSONObject(response);

                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));


            } catch (ConnectTimeoutException e) {
                // Timeouts are shown on the UI thread. The dialog closes, and onPostExecute still
                // runs with code 0 and takes the failure branch.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        settingsDialog.dismiss();
                    }
                });
            } catch (SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        settingsDialog.dismiss();
                    }
                });
            } catch (IOException e) {
                // Other network and parse errors are only logged, so the user sees the failure
                // branch with no message.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            spg.setVisibility(View.GONE);
            // Success needs HTTP-style code 200 and status "success" in the reply body.
            if (code == 200 && status.equals("success")) {
                // Clears the cached profile JSON so the next visit fetches it again after the
                // picture change.
                clearProfileData();
                ProfileImgPath = "";
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encodes the cropped bitmap as JPEG at quality 100 and replaces the static
                    // proImg. The header picture and any later full-size view then show the new
                    // picture.
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    proImg = stream.toByteArray();

                    Bitmap img = BitmapFactory.decodeByteArray(proImg, 0, proImg.length);
                    Bitmap proPic = im.getRoundedCornerBitmap(img, 200);
                    iProfileImg.setImageBitmap(proPic);
                    save.setVisibility(View.INVISIBLE);
                } catch (OutOfMemoryError exception) {
                    exception.printStackTrace();
                }

                if (settingsDialog != null) {
                    settingsDialog.dismiss();
                }
            } else {
                try {
                    // Failure puts the cached picture back into the dialog and hides save, so the
                    // unsaved crop is dropped.
                    Bitmap img = BitmapFactory.decodeByteArray(proImg, 0, proImg.length);
                    pic.setImageBitmap(img);
                    save.setVisibility(View.INVISIBLE);
                } catch (OutOfMemoryError exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    //getCarImage

    private class GetCarImage extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Asks for the car picture of the user whose userId is in sp, with the tokenId header.
            HttpGet httpGet = new HttpGet("https://api.carpool.example/api/v1/user/" + sp.getString("userId", null) + "/carImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                // Stores the response body as carImg as is; onPostExecute decodes it. On an error
                // carImg keeps its previous value.
                carImg = EntityUtils.toByteArray(httpClient.execute(httpGet)
                        .getEntity());
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The same display and tap setup as onViewCreated, done after a fresh download.
            if (carImg != null) {
                try {
                    Bitmap img = BitmapFactory.decodeByteArray(carImg, 0, carImg.length);
                    BitmapDrawable background = new BitmapDrawable(img);
                    carPicLL.setBackgroundDrawable(background);
                    carPicLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPic(carImg);
                        }
                    });
                } catch (OutOfMemoryError exception) {
                    exception.printStackTrace();
                }
            }

        }
    }

    //GetProfileImage

    private class GetProfileImage extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Same request shape as GetCarImage, asking for the profile picture instead.
            HttpGet httpGet = new HttpGet("https://api.carpool.example/api/v1/user/" + sp.getString("userId", null) + "/profileImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                // Replaces proImg only when the body is read; failures leave the earlier value,
                // possibly null.
                proImg = EntityUtils.toByteArray(httpClient.execute(httpGet)
                        .getEntity());
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Uses a local ImageHelper, separate from the im field set in onViewCreated.
            ImageHelper im = new ImageHelper();
            if (proImg != null) {
                try {
                    Bitmap img = BitmapFactory.decodeByteArray(proImg, 0, proImg.length);
                    Bitmap proPic = im.getRoundedCornerBitmap(img, 200);

                    iProfileImg.setImageBitmap(proPic);
                    // The tap listener is added only after a picture has arrived, so the edit
                    // dialog cannot open while proImg is null.
                    iProfileImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProfilePic(proImg);
                        }
                    });
                } catch (OutOfMemoryError exception) {
                    exception.printStackTrace();
                }

            }

        }
    }

    // Fecth user details   getUserDetails

    private class GetUserDetails extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the "data" object from a successful reply so onPostExecute can hand it to loadData
         * on the UI thread.
         */
        JSONObject obj;
        ProgressDialog pDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog needs an attached activity; when detached, none is shown and
            // none is dismissed later.
            if (getActivity() != null) {
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Getting Profile Info");
                pDialog.setIndeterminate(false);
                // Cannot be cancelled, so the screen stays blocked until the request ends or times
                // out.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpGet = new HttpGet("https://api.carpool.example/api/v1/user/" + sp.getString("userId", null));
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                String resp = EntityUtils.toString(httpClient.execute(httpGet)
                        .getEntity());

                JSONObject json = new JSONObject(resp);

                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));


                // obj is set only on success; otherwise it stays null and the failure message is
                // shown later.
                if (code == 200 && status.equals("success")) {
                    obj = json.getJSONObject("data");
                }

            } catch (ConnectTimeoutException e) {
                // Timeouts only show a snackbar. Closing the progress dialog and showing the error
                // message both happen in onPostExecute.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");

                    }
                });

            } catch (SocketTimeoutException e) {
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
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Stores the fetched JSON in the static data so later displays parse it directly
            // instead of fetching again, until clearProfileData empties it.
            if (code == 200 && status.equals("success")) {
                data =  obj.toString();
                loadData(data);

            } else {
                snackBarOnly("Error in getting info");
            }

        }

    }
}
