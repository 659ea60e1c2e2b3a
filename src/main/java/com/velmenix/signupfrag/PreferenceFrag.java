/*
 * Signup preferences screen where the user ranks four ride-matching criteria (gender, location,
 * age group, company), may pick a home location on a map, may enter a referral or promo code, and
 * must accept the terms before sign-up starts. Clicks arrive through onClick. A rank row sets one
 * of four static flags and opens a list, and onItemClick writes the picked entry into whichever
 * row is flagged. On save, the four row texts are checked for uniqueness, turned into ranks 1 to
 * 4, and written with the terms flag and the code into slots 12 to 18 of the inherited paramValue
 * array. If a code was entered, the codeCheck task validates it with the server before userSignUp;
 * otherwise userSignUp is called directly.
 */
package com.velmenix.signupfrag;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.MapActivity;
import com.velmenix.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceFrag extends CommonFragment {

    /**
     * Editor over the inherited sp2 preferences, created in onViewCreated; the only key written
     * here is locationPermDenied, which the permission flow uses to tell a first request from a
     * permanent denial.
     */
    SharedPreferences.Editor editor;
    TextView t_firstBy, t_sel_firstBy, t_followedBy, t_sel_followedBy, t_thenBy, t_sel_thenBy, t_finallyBy, t_sel_finallyBy,
            t_home, t_ch_terms, t_heading, t_promo, t_homeName;
    /**
     * Rendered through Html.fromHtml in init, so the terms label shows underlined like a link.
     */
    String s_terms = "<u>Terms and Conditions</u>";
    final String coachHead = "<b><u>Preferences</u></b>";
    Typeface font;
    ImageView im_firstBy, im_followedBy, im_thenBy, im_finallyBy, im_home;
    /**
     * Exactly one of these is set true before each list opens, so onItemClick knows which rank row
     * the picked entry belongs to. They are static, so every instance of this fragment shares
     * them.
     */
    static boolean isFirstByClicked = false, isFollowedByClicked = false, isThenByClicked = false, isFinallyByClicked = false;
    Button save;
    RelativeLayout RL_FIRST, RL_FOLLOWED, RL_THEN, RL_FINALLY;
    LocationManager locationManager;
    /**
     * Last chosen home coordinates, passed to MapActivity as its starting point; they stay 0.0
     * until a map result comes back. Being static, they outlive a single fragment instance.
     */
    static Double d_homlat = 0.0, d_homlon = 0.0;
    CheckBox ch_terms;
    Integer in_gender = 0, in_company = 0, in_locality = 0, in_agegroup = 0;
    /**
     * s_gen, s_com, s_loc and s_age hold each criterion's rank as a string "1" to "4", filled in
     * the save branch of onClick.
     */
    String refString, s_gen, s_com, s_loc, s_age;
    EditText referralCode;
    static String s_homeArea;
    String s_state, s_city;
    Drawable oldbackground;
    View refer, view1;
    /**
     * isGPSEnabled is refreshed in onResume and before the map opens; isSetHome becomes true only
     * when MapActivity returns RESULT_OK.
     */
    Boolean isGPSEnabled = false, isSetHome = false;
    char s;
    /**
     * True means the code box is in referral mode and false means promo mode; it is toggled by the
     * t_promo link and decides which paramValue slot and which server check the code uses.
     */
    Boolean referCode = true;
    /**
     * Entries offered in every rank list, set in init from the inherited s_prefnocorp array;
     * onItemClick indexes into it by list position.
     */
    List<String> lPref = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root layout parameters are not applied
        // against the container.
        View view = inflater.inflate(R.layout.frag_preference, null);
        // Loaded once per view creation and applied to the three coach texts in showCoach.
        font = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/" + "robotocondensedregular.ttf");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The coach dialog is shown each time the view is created, after the editor and location
        // manager are ready.
        super.onViewCreated(view, savedInstanceState);
        editor = sp2.edit();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        showCoach();
    }

    /**
     * Builds a translucent, cancelable hint dialog that explains the ranking idea in three added
     * text rows; OK or back dismisses it and nothing else depends on it.
     */
    private void showCoach() {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // requestFeature once content has been added.
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_facebook, null));
        // Assigns the animation style straight into the window's attributes object before show, so
        // the open and close animation uses PauseDialogAnimation.
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        LinearLayout infoLayout = (LinearLayout) hintDialog.findViewById(R.id.LL_info);
        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        ImageView view1 = (ImageView) hintDialog.findViewById(R.id.i_info_image);
        setGothicFont(hintDialog, new int[]{R.id.header, R.id.info, R.id.okButton});
        Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
        heading.setText(Html.fromHtml(coachHead));
        final TextView tv1 = new TextView(getActivity());
        final TextView tv2 = new TextView(getActivity());
        final TextView tv3 = new TextView(getActivity());
        tv1.setText("RideShare's unique Ride Matching algorithm find you a match based on your preferences.");
        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(15.0f);
        tv1.setGravity(Gravity.START);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTypeface(font);

        tv2.setText("You can rank the most important as '1'.");
        tv2.setTextColor(getResources().getColor(R.color.white));
        tv2.setTextSize(15.0f);
        tv2.setGravity(Gravity.START);
        tv2.setTypeface(Typeface.DEFAULT_BOLD);
        tv2.setTypeface(font);


        tv3.setText("For Eg. If your top most preference is to travel with people working in your company (Colleagues), then Rank this Preference as '1'");
        tv3.setTextColor(getResources().getColor(R.color.white));
        tv3.setTextSize(15.0f);
        tv3.setGravity(Gravity.START);
        tv3.setTypeface(Typeface.DEFAULT_BOLD);
        tv3.setTypeface(font);

        // The rows are added in code, below whatever the coach_facebook layout already puts in
        // LL_info.
        infoLayout.addView(tv1);
        infoLayout.addView(tv2);
        infoLayout.addView(tv3);
        hintDialog.show();
    }

    @Override
    public void init(View view) {

        t_heading = (TextView) view.findViewById(R.id.t_heading);
        t_firstBy = (TextView) view.findViewById(R.id.t_firstBy);
        t_sel_firstBy = (TextView) view.findViewById(R.id.t_sel_firstBy);
        t_followedBy = (TextView) view.findViewById(R.id.t_followedBy);
        t_sel_followedBy = (TextView) view.findViewById(R.id.t_sel_followedBy);
        t_thenBy = (TextView) view.findViewById(R.id.t_thenBy);
        t_sel_thenBy = (TextView) view.findViewById(R.id.t_sel_thenBy);
        t_finallyBy = (TextView) view.findViewById(R.id.t_finallyBy);
        t_sel_finallyBy = (TextView) view.findViewById(R.id.t_sel_finallyBy);
        t_home = (TextView) view.findViewById(R.id.t_home);
        t_homeName = (TextView) view.findViewById(R.id.t_homeName);
        t_ch_terms = (TextView) view.findViewById(R.id.t_ch_terms);
        t_promo = (TextView) view.findViewById(R.id.t_promo);
        referralCode = (EditText) view.findViewById(R.id.eReferCode);
        refer = view.findViewById(R.id.referView);
        view1 = view.findViewById(R.id.view1);
        RL_FIRST = (RelativeLayout) view.findViewById(R.id.RL_FIRST);
        RL_FOLLOWED = (RelativeLayout) view.findViewById(R.id.RL_FOLLOWED);
        RL_THEN = (RelativeLayout) view.findViewById(R.id.RL_THEN);
        RL_FINALLY = (RelativeLayout) view.findViewById(R.id.RL_FINALLY);
        // The terms label opens the web dialog on click, so its text is shown underlined.
        t_ch_terms.setText(Html.fromHtml(s_terms));
        im_firstBy = (ImageView) view.findViewById(R.id.i_firstBy);
        im_followedBy = (ImageView) view.findViewById(R.id.i_followedBy);
        im_thenBy = (ImageView) view.findViewById(R.id.i_thenBy);
        im_finallyBy = (ImageView) view.findViewById(R.id.i_finallyBy);
        im_home = (ImageView) view.findViewById(R.id.i_home);
        ch_terms = (CheckBox) view.findViewById(R.id.ch_terms);
        save = (Button) view.findViewById(R.id.savepref);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        im_firstBy.setOnClickListener(this);
        t_sel_firstBy.setOnClickListener(this);
        im_followedBy.setOnClickListener(this);
        t_sel_followedBy.setOnClickListener(this);
        im_thenBy.setOnClickListener(this);
        t_sel_thenBy.setOnClickListener(this);
        im_finallyBy.setOnClickListener(this);
        t_sel_finallyBy.setOnClickListener(this);
        im_home.setOnClickListener(this);
        t_promo.setOnClickListener(this);
        t_ch_terms.setOnClickListener(this);
        save.setOnClickListener(this);
        // Applies the inherited font helper to every text-bearing view in the form by id.
        setGothicFont(view, new int[]{R.id.t_heading, R.id.t_promo, R.id.eReferCode, R.id.t_firstBy, R.id.t_sel_firstBy, R.id.t_followedBy, R.id.t_sel_followedBy,
                R.id.t_thenBy, R.id.t_sel_thenBy, R.id.t_finallyBy, R.id.t_sel_finallyBy, R.id.t_home, R.id.t_homeName, R.id.t_ch_terms, R.id.savepref});
        // Company matching differs by user type: a corporate user has company fixed as rank 1 and
        // cannot change it, while for anyone else company is fixed as rank 4, its row is hidden,
        // and the third row is relabelled "Finally By", leaving three rows to choose.
        if (Constants.isCorporateUser) {
            t_sel_firstBy.setText("My Company");
        } else {
            t_sel_finallyBy.setText("My Company");
            view1.setVisibility(View.GONE);
            RL_FINALLY.setVisibility(View.GONE);
            t_thenBy.setText("Finally By");
        }
        // Every row's list offers the same entries; the save check, not the list, stops the same
        // entry being used twice.
        lPref = Arrays.asList(s_prefnocorp);
        // Taken from the first row before any error stroke is applied, so save can restore all
        // four rows to their normal look before marking new errors.
        oldbackground = t_sel_firstBy.getBackground();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on each resume so that coming back from the location settings screen opened by
        // showSettingsAlert picks up the new GPS state.
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    /**
     * Offers a shortcut to the system location source settings; Cancel only closes the dialog, and
     * the fragment learns the new state in onResume.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("GPS");

        // Setting Dialog Message
        alertDialog.setMessage("Turn on GPS Location");

        // On pressing Settings button
        alertDialog.setPositiveButton("Go to settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }


    @Override
    public void onClick(View v) {
        // Each rank row has two click targets, its text and its icon, and both do the same thing
        // for that row.
        switch (v.getId()) {
            case R.id.t_sel_firstBy:
                // The first row holds the fixed "My Company" entry for corporate users, so its
                // list is refused for them.
                if (Constants.isCorporateUser) {
                    snackBarOnly("You cannot change this preference since you are a corporate user");
                } else {
                    // Clearing the other three flags matters because onItemClick checks all four
                    // and would otherwise write the choice into more than one row.
                    isFirstByClicked = true;
                    isFollowedByClicked = false;
                    isThenByClicked = false;
                    isFinallyByClicked = false;
                    showDialogWithLV(getActivity(), lPref);
                }
                break;

            case R.id.i_firstBy:
                if (Constants.isCorporateUser) {
                    snackBarOnly("You cannot change this preference since you are a corporate user");
                } else {
                    isFirstByClicked = true;
                    isFollowedByClicked = false;
                    isThenByClicked = false;
                    isFinallyByClicked = false;
                    showDialogWithLV(getActivity(), lPref);
                }
                break;

            case R.id.t_sel_followedBy:
                isFirstByClicked = false;
                isFollowedByClicked = true;
                isThenByClicked = false;
                isFinallyByClicked = false;
                showDialogWithLV(getActivity(), lPref);
                break;

            case R.id.i_followedBy:
                isFirstByClicked = false;
                isFollowedByClicked = true;
                isThenByClicked = false;
                isFinallyByClicked = false;
                showDialogWithLV(getActivity(), lPref);
                break;

            case R.id.t_sel_thenBy:
                isFirstByClicked = false;
                isFollowedByClicked = false;
                isThenByClicked = true;
                isFinallyByClicked = false;
                showDialogWithLV(getActivity(), lPref);
                break;

            case R.id.i_thenBy:
                isFirstByClicked = false;
                isFollowedByClicked = false;
                isThenByClicked = true;
                isFinallyByClicked = false;
                showDialogWithLV(getActivity(), lPref);
                break;

            case R.id.t_sel_finallyBy:
                isFirstByClicked = false;
                isFollowedByClicked = false;
                isThenByClicked = false;
                isFinallyByClicked = true;
                showDialogWithLV(getActivity(), lPref);
                break;

            case R.id.i_finallyBy:
                isFirstByClicked = false;
                isFollowedByClicked = false;
                isThenByClicked = false;
                isFinallyByClicked = true;
                showDialogWithLV(getActivity(), lPref);
                break;

            case R.id.i_home:

                // Location permission flow: when not granted, shouldShowRequestPermissionRationale
                // is true after a plain earlier denial, so the flag is saved and a details dialog
                // can ask again with request code 1. When it is false, the saved flag separates a
                // first request, which asks the system, from a permanent denial, which can only
                // point to app settings.
                if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        editor.putBoolean("locationPermDenied",true);
                        editor.commit();
                        showPermissionDetailsDialog("Location Permission Denied",this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                                1,"Without this permission the app is unable to Select your Home location. Are you sure you want to deny this permission?");
                    }
                    else
                            {
                                if(!sp2.getBoolean("locationPermDenied",false))
                                {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION},1);
                                }
                                else
                                {
                                    showDialogForDeniedPerm(getActivity(),"To select your home location, turn on location permissions in app settings.");
                                }
                            }
                }
                else
                {
                    // Only the GPS provider counts here, whereas the permission result path also
                    // accepts the network provider.
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (isGPSEnabled) {
                        // Cleared before the map opens, so a home area only counts as set if this
                        // map visit returns RESULT_OK.
                        isSetHome = false;
                        Intent in = new Intent(getActivity(), MapActivity.class);
                        Bundle b = new Bundle();
                        b.putDouble("latitude", d_homlat);
                        b.putDouble("longitude", d_homlon);
                        in.putExtras(b);
                        // Request code 1 is shared with the permission request; onActivityResult
                        // does not check it and acts on any RESULT_OK.
                        startActivityForResult(in, 1);
                    } else {
                        showSettingsAlert();
                    }
                }

                break;

            case R.id.t_promo:
                // Toggles the code box between referral and promo mode: the hint names the current
                // mode, the link offers the other one, and the box is emptied so a code typed for
                // one mode is not sent as the other.
                if (referCode) {
                    referralCode.setHint(getResources().getString(R.string.promo));
                    referralCode.setText("");
                    t_promo.setPaintFlags(t_promo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    t_promo.setText(getResources().getString(R.string.do_you_have_a_refer_code));
                    referCode = false;
                } else {
                    referralCode.setHint(getResources().getString(R.string.refer));
                    referralCode.setText("");
                    t_promo.setPaintFlags(t_promo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    t_promo.setText(getResources().getString(R.string.do_you_have_a_promo_code));
                    referCode = true;
                }
                break;
            case R.id.t_ch_terms:
                // The terms page is loaded from the network, so the dialog is opened only when the
                // inherited connection check reports a connection.
                if (cd.isConnectingToInternet()) {
                    showTermDialog();
                } else {
                    snackBarOnly("Please check your internet connection");
                }
                break;

            case R.id.savepref:

                // Reads the four rank rows trimmed; for a non-corporate user the hidden fourth row
                // still holds "My Company", so it still takes part in the uniqueness check.
                if (isSetHome || !isSetHome) {
                    String sel_firstBy = t_sel_firstBy.getText().toString().trim();
                    String sel_followedBy = t_sel_followedBy.getText().toString().trim();
                    String sel_thenBy = t_sel_thenBy.getText().toString().trim();
                    String sel_finallyBy = t_sel_finallyBy.getText().toString().trim();
                    String t_homeName1 = t_homeName.getText().toString().trim();

                    // All six pairs must differ and no row may be empty before any rank is
                    // assigned.
                    if (!sel_finallyBy.equals(sel_thenBy) && !sel_finallyBy.equals(sel_followedBy)
                            && !sel_finallyBy.equals(sel_firstBy) && !sel_thenBy.equals(sel_followedBy)
                            && !sel_thenBy.equals(sel_firstBy) && !sel_followedBy.equals(sel_firstBy)
                            && !sel_firstBy.isEmpty() && !sel_followedBy.isEmpty() && !sel_thenBy.isEmpty()
                            && !sel_finallyBy.isEmpty()) {

                        //  Company
                        if (Constants.isCorporateUser) {
                            s_com = String.valueOf(1);
                        }
                        else {
                            s_com = String.valueOf(4);
                        }

                        //  Gender, location and age group
                        if (sel_firstBy.equals("My Gender")) {
                            s_gen = String.valueOf(1);
                        } else if (sel_firstBy.equals("My Location")) {
                            s_loc = String.valueOf(1);
                        } else if (sel_firstBy.equals("My Age Group")) {
                            s_age = String.valueOf(1);
                        }
                        if (sel_followedBy.equals("My Gender")) {
                            s_gen = String.valueOf(2);
                        } else if (sel_followedBy.equals("My Location")) {
                            s_loc = String.valueOf(2);
                        } else if (sel_followedBy.equals("My Age Group")) {
                            s_age = String.valueOf(2);
                        }
                        if (sel_thenBy.equals("My Gender")) {
                            s_gen = String.valueOf(3);
                        } else if (sel_thenBy.equals("My Location")) {
                            s_loc = String.valueOf(3);
                        } else if (sel_thenBy.equals("My Age Group")) {
                            s_age = String.valueOf(3);
                        }
                        if (sel_finallyBy.equals("My Gender")) {
                            s_gen = String.valueOf(4);
                        } else if (sel_finallyBy.equals("My Location")) {
                            s_loc = String.valueOf(4);
                        } else if (sel_finallyBy.equals("My Age Group")) {
                            s_age = String.valueOf(4);
                        }

                        // Order of steps: terms must be ticked, then ranks are stored, then the
                        // code box decides between validating a code first and signing up at once.
                        if (ch_terms.isChecked()) {
                            Boolean term = true;
                            if (storeValues(s_gen, s_com, s_loc, s_age, term)) {
                                // refString is kept in a field because codeCheck reads it from its
                                // background thread to build the request.
                                refString = referralCode.getText().toString();
                                if (!(refString.isEmpty())) {
                                    // Puts the code into the referral or promo slot for the
                                    // current mode before the server check runs.
                                    if (storeValues(refString, referCode)) {
                                        if (cd.isConnectingToInternet()) {
                                            //check referral/promo code
                                            new codeCheck(referCode).execute();
                                        } else
                                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                                    } else {
                                        snackBarOnly("Error,Can't Sign up");
                                    }
                                } else {
                                    // No code entered, so both code slots are cleared and sign-up
                                    // goes straight ahead.
                                    if (storeValues()) {
                                        if (cd.isConnectingToInternet()) {
                                            userSignUp();
                                        } else
                                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                                    } else {
                                        snackBarOnly("Error,Can't Sign up");
                                    }
                                }
                            } else {
                                snackBarOnly("Error,Can't Sign up");
                            }
                        } else {
                            snackBarOnly("Accept terms and conditions");
                        }
                    } else {
                        // Resets every row to the saved background so red strokes left by an
                        // earlier failed save disappear once a row is fixed.
                        t_sel_firstBy.setBackgroundDrawable(oldbackground);
                        t_sel_followedBy.setBackgroundDrawable(oldbackground);
                        t_sel_thenBy.setBackgroundDrawable(oldbackground);
                        t_sel_finallyBy.setBackgroundDrawable(oldbackground);
                        // Each row is marked red only against rows above it or when empty. For
                        // example, with first "My Gender" and followed "My Gender", only the
                        // followed row turns red, since the first row is only checked for being
                        // empty.
                        if ((sel_finallyBy.equals(sel_thenBy)) || (sel_finallyBy.equals(sel_followedBy))
                                || (sel_finallyBy.equals(sel_firstBy)) || sel_finallyBy.isEmpty()) {
                            t_sel_finallyBy.setBackgroundResource(R.drawable.red_stroke);
                        }
                        if ((sel_thenBy.equals(sel_followedBy)) || (sel_thenBy.equals(sel_firstBy)) || sel_thenBy.isEmpty()) {
                            t_sel_thenBy.setBackgroundResource(R.drawable.red_stroke);
                        }
                        if ((sel_followedBy.equals(sel_firstBy)) || sel_followedBy.isEmpty()) {
                            t_sel_followedBy.setBackgroundResource(R.drawable.red_stroke);
                        }
                        if (sel_firstBy.isEmpty()) {
                            t_sel_firstBy.setBackgroundResource(R.drawable.red_stroke);
                        }
                        snackBarOnly("Please Select Different Rankings !!");
                    }
                } else {
                    snackBarOnly("Please add your home area name");
                }


                break;
        }
    }

    // clears the referral and promo code slots
    private boolean storeValues() {
        // Slot 17 holds a referral code and slot 18 a promo code; clearing both stops a code from
        // an earlier attempt going out with this sign-up.
        paramValue[17] = null;
        paramValue[18] = null;
        return true;
    }

    /**
     * Fills only the slot for the current mode and clears the other, so at most one of referral
     * and promo is sent; always returns true.
     */
    private boolean storeValues(String refString, Boolean referCode) {
        if (referCode) {
            paramValue[17] = refString;
            paramValue[18] = null;
        } else {
            paramValue[17] = null;
            paramValue[18] = refString;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Re-runs the same three-way permission branch as the home click after the system dialog
        // closes, so a renewed denial is handled in the same way.
        if(requestCode == 1)
        {
            if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    editor.putBoolean("locationPermDenied",true);
                    editor.commit();
                    showPermissionDetailsDialog("Location Permission Denied",this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                            1,"Without this permission the app is unable to Select your Home location. Are you sure you want to deny this permission?");
                }
                else
                {
                    if(!sp2.getBoolean("locationPermDenied",false))
                    {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},1);
                    }
                    else
                    {
                        showDialogForDeniedPerm(getActivity(),"To select your home location, turn on location permissions in app settings.");
                    }
                }

            }
            else
            {
                // Falls back to the network provider when GPS is off, so after a fresh grant the
                // map also opens with network location only.
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(!isGPSEnabled)
                {
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }

                if(isGPSEnabled)
                {
                    isSetHome = false;
                    Intent in = new Intent(getActivity(), MapActivity.class);
                    Bundle b = new Bundle();
                    b.putDouble("latitude", d_homlat);
                    b.putDouble("longitude", d_homlon);
                    in.putExtras(b);
                    startActivityForResult(in, 1);
                }
                else
                {
                    showSettingsAlert();
                }
            }
        }
    }

    // webview for terms and conditions
    private void showTermDialog() {
        // Not cancelable by touching outside; only the OK button or back closes it.
        final Dialog hintDialog = new Dialog(getActivity());
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCanceledOnTouchOutside(false);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.web_terms, null));
        WebView termWeb = (WebView) hintDialog.findViewById(R.id.webTerm);
        termWeb.setWebViewClient(new MyBrowser());
        // Keeps the soft keyboard hidden while the terms page is shown.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        termWeb.getSettings().setLoadsImagesAutomatically(true);
        termWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The page is fetched over plain http into the embedded WebView.
        termWeb.loadUrl("http://api.rideshare.example/res/termsandconditions/terms.html");
        int[] ids = new int[]{R.id.termOk};
        setGothicFont(hintDialog, ids);
        Button ok = (Button) hintDialog.findViewById(R.id.termOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
        hintDialog.show();
    }

    /**
     * Loads every clicked link into the same WebView and returns true, so links in the terms page
     * stay inside the dialog instead of opening another app.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each flag is checked on its own; onClick sets exactly one before opening the list, so a
        // single row gets the entry at this position of lPref.
        if (isFirstByClicked) {
            updateText(position, t_sel_firstBy, lPref);
        }
        if (isFollowedByClicked) {
            updateText(position, t_sel_followedBy, lPref);
        }
        if (isThenByClicked) {
            updateText(position, t_sel_thenBy, lPref);
        }
        if (isFinallyByClicked) {
            updateText(position, t_sel_finallyBy, lPref);
        }
    }

    // stores the preference rankings and terms acceptance
    private Boolean storeValues(String gen, String com1, String loc, String age, Boolean term) {
        // Accepts only when all four rank strings are non-empty and the terms flag is true, then
        // writes slots 12 to 16, with terms stored as the string "true"; otherwise nothing is
        // written and false is returned.
        Boolean b;
        if (!gen.isEmpty() && !com1.isEmpty() && !loc.isEmpty() && !age.isEmpty() && term) {
            paramValue[12] = gen;
            paramValue[13] = com1;
            paramValue[14] = loc;
            paramValue[15] = age;
            paramValue[16] = String.valueOf(term);
            return b = true;
        } else {
            return b = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so backing out of the map leaves the previous home, and
        // isSetHome stays false after the reset made before the map opened.
        if (resultCode == Activity.RESULT_OK) {
            im_home.setImageResource(R.mipmap.mappreview);
            // A missing coordinate extra defaults to 0, which matches the field's starting value.
            d_homlat = data.getDoubleExtra("latitude", 0);
            d_homlon = data.getDoubleExtra("longitude", 0);
            // The home is copied into Constants as well, so screens outside this fragment can read
            // it.
            Constants.hmLat = d_homlat;
            Constants.hmLng = d_homlon;
            s_homeArea = data.getStringExtra("areaName");
            s_state = data.getStringExtra("state");
            s_city = data.getStringExtra("city");
            Constants.hmArea = s_homeArea;
            t_homeName.setText(s_homeArea);
            isSetHome = true;
            Constants.isSetHome = true;
            try {
                // Fills the inherited myLoca JSON object with a location named "Home"; a
                // JSONException is only logged and the on-screen fields keep the new values.
                myLoca.put("myLocName", "Home");
                myLoca.put("latitude", d_homlat);
                myLoca.put("longitude", d_homlon);
                myLoca.put("areaName", s_homeArea);
                myLoca.put("city", s_city);
                myLoca.put("state", s_state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shown for a 404 code reply with text picked by mode. Cancel just closes it, leaving the code
     * in its slot so the user can edit it and save again; PROCEED clears both code slots and signs
     * up without a code.
     */
    private void showReferDialog(Boolean referCode, String msg) {
        final Dialog info = new Dialog(getContext());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCancelable(false);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_withdraw, null));
        TextView tInfo = (TextView) info.findViewById(R.id.info);
        TextView title = (TextView) info.findViewById(R.id.title);
        title.setText("Not valid");
        if (referCode) {
            tInfo.setText("Invalid referral code. Do you want to proceed sign up without referral?");
        } else {
            tInfo.setText("Invalid promo code. Do you want to proceed sign up without promo code?");
        }
        tInfo.setTypeface(containerFont);
        title.setTypeface(containerFont);
        Button cancel = (Button) info.findViewById(R.id.b_cancel);
        Button agree = (Button) info.findViewById(R.id.b_submit);
        agree.setText("PROCEED");
        cancel.setTypeface(containerFont);
        agree.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
            }
        });
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                info.dismiss();

                // storeValues() always returns true, so this only clears the code before signing
                // up.
                if (storeValues()) {
                    if (cd.isConnectingToInternet()) {
                        userSignUp();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }

            }
        });
        info.show();
    }

    /**
     * Checks the entered code with the server: a referral code by GET with the code in the path, a
     * promo code by POST with a JSON body. Its only results are the parsed status, code and
     * message fields, which onPostExecute reads.
     */
    private class codeCheck extends AsyncTask<Boolean, Void, Void> {

        String status, message;
        /**
         * Starts at 0, so a timeout, network error or bad JSON leaves it at 0 and onPostExecute
         * does nothing beyond closing the progress dialog.
         */
        int code = 0;
        Boolean referCode;
        ProgressDialog pd;

        public codeCheck(Boolean referCode) {
            this.referCode = referCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the user cannot start a second save while the check is running.
            pd = new ProgressDialog(getContext());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Please wait");
            pd.show();
        }

        @Override
        protected Void doInBackground(Boolean... booleen) {
            HttpParams httpParameters = new BasicHttpParams();


            // Apache HttpClient timeouts are in milliseconds, so 8000 gives 8 seconds each to
            // connect and to wait for data.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);

            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            if (referCode) {
                // Uri.encode keeps spaces or slashes in the typed code from changing the request
                // path.
                HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/userReferences/" + Uri.encode(refString) + "/checkValidity");
                // Both requests send the inherited sp token and mark themselves as coming from
                // mobile.
                httpGet.setHeader("token", sp.getString("tokenId", null));
                httpGet.setHeader("mobile", "true");
                httpGet.setHeader("Accept", "application/json");
                httpGet.setHeader("Content-type", "application/json");

                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    String resp = EntityUtils.toString(response.getEntity());
                    Log.d("Resp", resp);
                    JSONObject json = new JSONObject(resp);
                    status = json.getString("status");
                    // The server's code arrives as a JSON string and is parsed to an int; a
                    // non-numeric value would throw NumberFormatException, which none of these
                    // catches handle.
                    code = Integer.parseInt(json.getString("code"));

                } catch (final ConnectTimeoutException e) {
                    // Snackbars must be shown on the main thread, so the message is posted there
                    // before leaving the background work.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                        }
                    });
                    return null;
                } catch (final SocketTimeoutException ste) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                snackBarWithButton("Connection Timeout !", "OOPS !");
                            }
                        });
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/promoCode/checkValidity");
                httpPost.setHeader("token", sp.getString("tokenId", null));
                httpPost.setHeader("mobile", "true");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                try {
                    JSONObject jobj = new JSONObject();
                    // The promo code goes in the body under "promoCode", not in the path as the
                    // referral code does.
                    jobj.put("promoCode", refString);
                    Log.d("jobj", jobj.toString());
                    StringEntity se = new StringEntity(jobj.toString());
                    httpPost.setEntity(se);

                    HttpResponse response = httpClient.execute(httpPost);
                    String resp = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(resp);
                    status = json.getString("status");
                    code = Integer.parseInt(json.getString("code"));
                    // An "error" text is kept only for a 404 reply; optString gives an empty
                    // string if the key is missing.
                    if (code == 404) {
                        message = json.optString("error");
                    }
                }catch (final ConnectTimeoutException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                        }
                    });
                    return null;
                } catch (final SocketTimeoutException ste) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                snackBarWithButton("Connection Timeout !", "OOPS !");
                            }
                        });
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The progress dialog closes before any branch runs, so every path, including a failed
            // request, leaves the screen usable.
            if (pd.isShowing())
                pd.dismiss();
            // 200 means the code was accepted and sign-up proceeds with the code slots as set in
            // onClick; 404 asks whether to go on without the code; any other value, including 0
            // after a failure, ends here with no further action.
            if (code == 200)
            {
                if (cd.isConnectingToInternet()) {
                    userSignUp();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
            else if (code == 404) {
                showReferDialog(referCode, message);
            }
        }
    }
}
