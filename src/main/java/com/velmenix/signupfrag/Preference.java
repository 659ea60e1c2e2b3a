/*
 * Runs the preferences step of sign-up. The user ranks four ride-matching criteria (gender,
 * company, locality, age group) from 1 to 4 and picks a home location on a map. Taps on the rank
 * fields set the selector s and open a list dialog, and onItemClick writes the chosen rank into
 * both an Integer field and the matching badge text. Saving needs a home location, four distinct
 * non-zero ranks and accepted terms. The ranks then go into the inherited paramValue array before
 * userSignUp is called. Pref holds an HTTP PUT that sends the same rank strings and opens
 * CongratsActivity on success.
 */
package com.velmenix.signupfrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Html;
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
import com.velmenix.CongratsActivity;
import com.velmenix.Constants;
import com.velmenix.MapActivity;
import com.velmenix.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members declared outside this class, such as containerFont, srank, sranknocorp, paramValue,
 * myLoca, mDialog, sp and cd, alongside its own view fields.
 */
public class Preference extends CommonFragment {

    /**
     * Rank choices offered to corporate users. init replaces this with Arrays.asList(srank), a
     * fixed-size list backed by that array, so calling add or remove on it would throw
     * UnsupportedOperationException.
     */
    List<String> lRank = new ArrayList<>();
    /**
     * Rank choices for non-corporate users, built in init the same way from sranknocorp.
     */
    List<String> lRanknocorp = new ArrayList<>();
    TextView tAreaName;
    EditText eHome, gender, company, locality, agegroup;
    ImageView iHome, iColleagueQues, iGenderQues, iAgeQues, iLocalityQues, iHomeQues, igender, icompany, ilocality, iagegroup;
    TextView igender_r, icompany_r, ilocality_r, iagegroup_r, tKindly, termtxt;
    String myFav;
    /**
     * Area name returned by MapActivity. Like homlat and homlon it is static, so it outlives this
     * fragment instance.
     */
    static String homarea;
    String infoc = "For Eg. If your top most preference is to travel with people working in your company (Colleagues), then Rank this Preference as '1'";
    Drawable oldbackground;
    /**
     * Last chosen home coordinates, sent back to MapActivity as its starting point. Both stay 0.0
     * until a RESULT_OK map result arrives.
     */
    static Double homlat = 0.0, homlon = 0.0;
    String myLoc;
    String myOfc;
    String route;
    ProgressDialog pdialog;
    /**
     * Rank held for each criterion, where 0 means not chosen yet. onItemClick sets them and the
     * save branch of onClick compares them, after first overwriting vcompany with the fixed
     * company rank.
     */
    Integer vgender = 0, vcompany = 0, vlocality = 0, vagegroup = 0;
    String gen, loc, age;
    String com_2;
    /**
     * Written only by Pref.doInBackground and read in onPostExecute. If the request fails before
     * parsing, they keep their earlier values (initially empty and 0), which sends onPostExecute
     * to the retry toast.
     */
    String status2 = "", status = "";
    Integer code2 = 0, code = 0;
    Button savepref;
    LocationManager locationManager;
    /**
     * Names the criterion the open rank list is for: 'g', 'c', 'l' or 'a'. onClick sets it before
     * showDialogWithLV and onItemClick reads it to decide which rank to change.
     */
    char s;
    CheckBox termsAndConditions;
    Typeface font;

    static Boolean isGenderClicked = false;
    static Boolean isCompanyClicked = false;
    static Boolean isLocalityClicked = false;
    static Boolean isAgeClicked = false;

    /**
     * Cached GPS provider state. onResume refreshes it, so it reflects changes the user made in
     * the settings screen opened by showSettingsAlert.
     */
    Boolean isGPSEnabled = false;
    /**
     * True only after MapActivity returns RESULT_OK. The save button refuses to continue while it
     * is false.
     */
    Boolean setHome = false;

    static final String terms = "<u> Terms and Conditions </u>";

    RelativeLayout LLCORP;
    final String coachHead = "<b><u>Preferences</u></b>";
    String infoa = "VelmeNix's unique Ride Matching algorithm find you a match based on your preferences.";
    String infob = "You can rank the most important as '1'.";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, and the condensed font is loaded here for the coach dialog's
        // text lines in showCoach.
        View view = inflater.inflate(R.layout.frag_preferences, null);
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/robotocondensedregular.ttf");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // locationManager must be set here because onResume reads it, and onResume runs after
        // onViewCreated in the fragment lifecycle.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The coach dialog appears every time this view is created.
        showCoach();
    }

    /**
     * Builds a full-screen translucent, cancelable dialog from coach_facebook. It puts the bold
     * underlined HTML heading in, appends three white 15sp TextViews holding infoa, infob and
     * infoc in that order, and shows it. The OK button only dismisses it.
     */
    private void showCoach() {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_facebook, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        LinearLayout infoLayout = (LinearLayout) hintDialog.findViewById(R.id.LL_info);
        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        ImageView view = (ImageView) hintDialog.findViewById(R.id.i_info_image);
        setGothicFont(hintDialog, new int[]{R.id.header, R.id.info, R.id.okButton});

        Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });

        heading.setText(Html.fromHtml(coachHead));
        TextView tv1 = new TextView(getActivity());
        TextView tv2 = new TextView(getActivity());
        TextView tv3 = new TextView(getActivity());
        tv1.setText(infoa);

        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(15);
        tv1.setGravity(Gravity.START);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        // The second setTypeface call replaces DEFAULT_BOLD, so the asset font is the one in
        // effect. The same holds for tv2 and tv3.
        tv1.setTypeface(font);

        tv2.setText(infob);
        tv2.setTextColor(getResources().getColor(R.color.white));
        tv2.setTextSize(15);
        tv2.setGravity(Gravity.START);
        tv2.setTypeface(Typeface.DEFAULT_BOLD);
        tv2.setTypeface(font);

        tv3.setText(infoc);
        tv3.setTextColor(getResources().getColor(R.color.white));
        tv3.setTextSize(15);
        tv3.setGravity(Gravity.START);
        tv3.setTypeface(Typeface.DEFAULT_BOLD);
        tv3.setTypeface(font);



        // The lines are added in reading order: the overall explanation, how ranking works, then
        // the colleague example.
        infoLayout.addView(tv1);
        infoLayout.addView(tv2);
        infoLayout.addView(tv3);

        hintDialog.show();
    }

    /**
     * Binds the views and makes the rank fields non-focusable, so a tap goes straight to onClick
     * instead of focusing the field for typing. It registers this fragment as the click listener
     * for every tappable view and presets the company badge from Constants.isCorporateUser.
     */
    @Override
    public void init(View view) {
        tAreaName = (TextView) view.findViewById(R.id.t_areaname);
        eHome = (EditText) view.findViewById(R.id.eHome);
        iHome = (ImageView) view.findViewById(R.id.i_home);
        iColleagueQues = (ImageView) view.findViewById(R.id.i_colleagues_ques);
        iGenderQues = (ImageView) view.findViewById(R.id.i_gender_ques);
        iAgeQues = (ImageView) view.findViewById(R.id.i_age_ques);
        iLocalityQues = (ImageView) view.findViewById(R.id.i_locality_ques);
        iHomeQues = (ImageView) view.findViewById(R.id.i_home_ques);
        gender = (EditText) view.findViewById(R.id.eGender);
        company = (EditText) view.findViewById(R.id.eCompany);
        locality = (EditText) view.findViewById(R.id.eLocality);
        agegroup = (EditText) view.findViewById(R.id.eAgegroup);
        termsAndConditions = (CheckBox) view.findViewById(R.id.ch_terms);
        termtxt = (TextView) view.findViewById(R.id.t_ch_terms);

        gender.setFocusable(false);
        company.setFocusable(false);
        locality.setFocusable(false);
        agegroup.setFocusable(false);

        igender = (ImageView) view.findViewById(R.id.iGender);
        icompany = (ImageView) view.findViewById(R.id.iCompany);
        ilocality = (ImageView) view.findViewById(R.id.iLocality);
        iagegroup = (ImageView) view.findViewById(R.id.iAgegroup);
        igender_r = (TextView) view.findViewById(R.id.iGender_r);
        icompany_r = (TextView) view.findViewById(R.id.iCompany_r);
        ilocality_r = (TextView) view.findViewById(R.id.iLocality_r);
        iagegroup_r = (TextView) view.findViewById(R.id.iAgegroup_r);

        LLCORP = (RelativeLayout) view.findViewById(R.id.LLCORPRE);


        igender_r.setFocusable(false);
        icompany_r.setFocusable(false);
        ilocality_r.setFocusable(false);
        iagegroup_r.setFocusable(false);


        savepref = (Button) view.findViewById(R.id.savepref);
        savepref.setOnClickListener(this);
        gender.setOnClickListener(this);
        company.setOnClickListener(this);
        iHome.setOnClickListener(this);
        locality.setOnClickListener(this);
        agegroup.setOnClickListener(this);
        iColleagueQues.setOnClickListener(this);
        iGenderQues.setOnClickListener(this);
        iAgeQues.setOnClickListener(this);
        iLocalityQues.setOnClickListener(this);
        iHomeQues.setOnClickListener(this);

        igender_r.setOnClickListener(this);
        ilocality_r.setOnClickListener(this);
        iagegroup_r.setOnClickListener(this);
        ilocality_r.setOnClickListener(this);

        igender.setOnClickListener(this);
        ilocality.setOnClickListener(this);
        iagegroup.setOnClickListener(this);
        ilocality.setOnClickListener(this);


         // The company rank is fixed. Corporate users see '1' with the company row visible;
         // everyone else gets a greyed '4' with the row hidden. The save branch of onClick
         // enforces the same two values.
         if (Constants.isCorporateUser) {
            icompany_r.setBackgroundResource(R.drawable.circle_edittext);
            icompany_r.setText("1");
            icompany_r.setTypeface(containerFont);
            company.setBackgroundDrawable(oldbackground);
            LLCORP.setVisibility(View.VISIBLE);
        } else {
            icompany_r.setBackgroundResource(R.drawable.circle_grey);
             icompany_r.setText("4");
             icompany_r.setTextColor(Color.parseColor("#b7b6b6"));

            icompany_r.setTypeface(containerFont);
            company.setBackgroundDrawable(oldbackground);
            LLCORP.setVisibility(View.GONE);
        }
        lRank = Arrays.asList(srank);
        lRanknocorp = Arrays.asList(sranknocorp);

        tKindly = (TextView) view.findViewById(R.id.tKindlyEnter);
        tKindly.setTypeface(containerFont);
        savepref.setTypeface(containerFont);
        gender.setTypeface(containerFont);
        company.setTypeface(containerFont);
        tAreaName.setTypeface(containerFont);
        eHome.setTypeface(containerFont);
        locality.setTypeface(containerFont);
        agegroup.setTypeface(containerFont);

        // The terms label is underlined HTML and, like the checkbox row, opens the terms dialog
        // through onClick.
        termtxt.setText(Html.fromHtml(terms));
        termtxt.setTypeface(containerFont);
        termtxt.setOnClickListener(this);

        // eHome is display-only. The home location comes from the map screen, not from typed text.
        eHome.setClickable(false);
        eHome.setFocusable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    /**
     * Offers to open the system location-source settings. After the user comes back, onResume
     * re-reads the GPS state, so the next tap on the home icon can open the map.
     */
    public void showSettingsAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("GPS");
        alertDialog.setMessage("Turn on GPS Location");
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                    }
                });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }


    /**
     * Single dispatcher for every registered view. Rank fields and their icons set s and open the
     * rank list; question icons open an info dialog; the home icon opens the map; the save button
     * validates and submits.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.i_home:
                // The map opens only while GPS is enabled; otherwise the user is sent to the
                // settings alert first.
                if (isGPSEnabled) {

                    // setHome is cleared before leaving. If MapActivity comes back without
                    // RESULT_OK, the user must pick a home again before saving, even if one was
                    // chosen earlier.
                    setHome = false;
                    Intent in = new Intent(getActivity(), MapActivity.class);
                    Bundle b = new Bundle();
                    b.putDouble("latitude", homlat)
                    ;
                    b.putDouble("longitude", homlon)
                    ;
                    in.putExtras(b);
                    // Request code 1. onActivityResult does not check it, so any RESULT_OK result
                    // is read as a home location.
                    startActivityForResult(in, 1);
                } else {
                    showSettingsAlert();
                }


                break;
            case R.id.t_ch_terms:
                showTermDialog();
                break;
            case R.id.savepref:
                // The checks run in this order: home chosen, ranks distinct and non-zero, terms
                // accepted, values stored, then network available. Each failure shows its own
                // toast and stops there.
                if (setHome) {
                    // The company rank is forced back to its fixed value here, overriding anything
                    // onItemClick may have set while s was 'c'.
                    if (Constants.isCorporateUser) {
                        vcompany = 1;
                    } else {
                        vcompany = 4;

                    }
                    // Six pairwise inequalities plus four non-zero checks make the ranks a
                    // permutation of 1 to 4. For example, a corporate user with company 1, gender
                    // 2, locality 3 and age 4 passes, while gender 1 would collide with company
                    // and fail.
                    if ((!vlocality.equals(vcompany)) && (!vlocality.equals(vagegroup)) && (!vlocality.equals(vgender))
                            && (!vagegroup.equals(vgender)) && (!vagegroup.equals(vcompany))
                            && (!vgender.equals(vcompany)) &&
                            (!vgender.equals(0)) && (!vcompany.equals(0)) && (!vlocality.equals(0)) && (!vagegroup.equals(0))) {
                        // Text is read from the badges, which onItemClick always sets together
                        // with the Integer ranks. The strings stored and sent therefore match the
                        // numbers just validated.
                        gen = igender_r.getText().toString();
                        if (Constants.isCorporateUser) {

                            com_2 = String.valueOf(1);

                        } else {
                            com_2 = String.valueOf(4);
                        }
                        loc = ilocality_r.getText().toString();
                        age = iagegroup_r.getText().toString();

                        if (termsAndConditions.isChecked()) {
                            Boolean term = true;
                            // storeValues also returns false if any badge text is empty. In that
                            // case nothing reaches paramValue and the error toast is shown.
                            if (storeValues(gen, com_2, loc, age, term)) {
                                if (cd.isConnectingToInternet()) {
                                    userSignUp();
                                } else {
                                    shortToast("Please check your internet connection");
                                }
                            } else {
                                //Preference wasn't stored
                                shortToast("Error,Can't Sign up");
                            }

                        } else {
                            shortToast("Accept terms and conditions");
                        }

                    } else {


                        // Each clash outlines one field only: age for an age/gender or age/company
                        // clash, gender for gender/company, and locality for any clash involving
                        // it. Company is outlined only when it is 0. For example, gender 2 and age
                        // 2 outlines age alone.
                        if (vagegroup.equals(vgender) || vagegroup.equals(vcompany) || vagegroup.equals(0)) {
                            agegroup.setBackgroundResource(R.drawable.red_stroke);
                        }
                        if (vgender.equals(vcompany) || vgender.equals(0)) {
                            gender.setBackgroundResource(R.drawable.red_stroke);
                        }
                        if (vlocality.equals(vcompany) || vlocality.equals(vagegroup) || vlocality.equals(vgender) || vlocality.equals(0)) {
                            locality.setBackgroundResource(R.drawable.red_stroke);
                        }
                        if (vcompany.equals(0)) {
                            company.setBackgroundResource(R.drawable.red_stroke);
                        }

                        // The red outlines stay until onItemClick restores a field's background on
                        // its next pick.
                        shortToast("Please select different rankings!");
                    }
                } else {
                    shortToast("Please add your home area name");
                }
                break;

            // The company rank cannot change here, so a tap only records s = 'c' and shows a toast
            // instead of opening the rank list.
            case R.id.eCompany:
                s = 'c';
                isCompanyClicked = true;
                shortToast("You cannot change this preference since you are a corporate user");
                break;
            case R.id.i_colleagues_ques:
                showInfoDialog("Colleagues", "VelmeNix ride match results will give preference to people working in your Organization");
                break;
            case R.id.iCompany:
                s = 'c';
                isCompanyClicked = true;
                shortToast("You cannot change this preference since you are a corporate user");
                break;
            case R.id.iCompany_r:
                s = 'c';
                isCompanyClicked = true;
                shortToast("You cannot change this preference since you are a corporate user");
                break;
            // The rank list depends on the user type: lRank for corporate users, lRanknocorp
            // otherwise. The same choice repeats for every rank field and icon below.
            case R.id.eGender:
                s = 'g';
                isGenderClicked = true;
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }
                break;

            case R.id.i_gender_ques:
                showInfoDialog("Gender", "VelmeNix ride match results will give preference to people belonging to your Gender");
                break;
            case R.id.iGender_r:
                s = 'g';
                isGenderClicked = true;
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }
                break;


            case R.id.iGender:
                isGenderClicked = true;
                s = 'g';
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }

                break;
            case R.id.eAgegroup:
                s = 'a';
                isAgeClicked = true;
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }
                break;
            case R.id.i_age_ques:
                showInfoDialog("Age Group", "VelmeNix ride match results will give preference to people belonging to your Age Group");

                break;
            case R.id.iAgegroup_r:
                s = 'a';
                isAgeClicked = true;
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }
                break;
            case R.id.iAgegroup:
                s = 'a';
                isAgeClicked = true;
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }

                break;
            case R.id.eLocality:
                s = 'l';
                isLocalityClicked = true;
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }
                break;
            case R.id.i_locality_ques:
                showInfoDialog("My Residential Locality", "VelmeNix ride match results will give preference to people living in your Residential Locality");

                break;
            case R.id.iLocality_r:
                s = 'l';
                isLocalityClicked = true;
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }
                break;
            case R.id.iLocality:
                isGenderClicked = true;
                s = 'l';
                if (Constants.isCorporateUser) {
                    showDialogWithLV(getActivity(), lRank);
                } else {
                    showDialogWithLV(getActivity(), lRanknocorp);
                }

                break;
            case R.id.i_home_ques:
                showInfoDialog("Home Location", "VelmeNix will use this for ride matching");
                break;
            default:
                break;
        }
    }

    /**
     * Shows the bundled terms page from the app's asset folder in a cancelable WebView dialog
     * closed by its OK button. MyBrowser keeps any link taps inside that WebView.
     */
    private void showTermDialog() {

        final Dialog hintDialog = new Dialog(getActivity());
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.web_terms, null));

        WebView termWeb = (WebView) hintDialog.findViewById(R.id.webTerm);
        termWeb.setWebViewClient(new MyBrowser());
        // Sets the host activity window's soft input mode to hidden while the terms are shown.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        termWeb.getSettings().setLoadsImagesAutomatically(true);

        termWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        termWeb.loadUrl("file:///android_asset/terms.htm");

        int[] ids = {R.id.termOk};
        setGothicFont(hintDialog, ids);

        Button ok = (Button) hintDialog.findViewById(R.id.termOk);

        ok.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });

        hintDialog.show();
    }

    /**
     * Used by the question icons: fills the coach_info layout's header and body with the given
     * strings and shows it as a translucent, cancelable dialog closed by its OK button.
     */
    private void showInfoDialog(String header, String inform) {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_info, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        TextView info = (TextView) hintDialog.findViewById(R.id.info);


        setGothicFont(hintDialog, new int[]{R.id.header, R.id.info, R.id.okButton});

        Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });

        heading.setText(header);
        info.setText(inform);
        hintDialog.show();
    }

    /**
     * Accepts the map result. It stores the coordinates and area name in the static fields, in
     * Constants and in the inherited myLoca object under the name Home, swaps the home icon for a
     * map preview and enables saving.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            iHome.setImageResource(R.mipmap.mappreview);
            // 0.0 is the fallback when MapActivity leaves out a coordinate extra.
            homlat = data.getDoubleExtra("latitude", 0.0);
            homlon = data.getDoubleExtra("longitude", 0.0);
            Constants.hmLat = homlat;
            Constants.hmLng = homlon;
            homarea = data.getStringExtra("areaName");
            Constants.hmArea = homarea;
            // The home question icon is hidden once a home is set, and the area name takes its
            // place in tAreaName.
            iHomeQues.setVisibility(View.GONE);
            tAreaName.setText(homarea);
            setHome = true;
            // A JSONException here only skips the rest of the myLoca update; setHome is already
            // true by then.
            try {
                myLoca.put("myLocName", "Home");
                myLoca.put("latitude", homlat);
                myLoca.put("longitude", homlon);
                myLoca.put("areaName", homarea);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies the four rank strings and the terms flag into slots 12 to 16 of the inherited
     * paramValue array. It returns true only when every string is non-empty and b is true, and
     * writes nothing otherwise. For example, ("2", "1", "3", "4", true) fills the slots and
     * returns true, while an empty locality string returns false.
     */
    private Boolean storeValues(String g, String c, String l, String a, Boolean b) {


        Boolean flag = false;
        {
            if (!g.isEmpty()) {
                if (!c.isEmpty()) {
                    if (!l.isEmpty()) {
                        if (!a.isEmpty()) {
                            if (b) {

                                paramValue[12] = g;
                                paramValue[13] = c;
                                paramValue[14] = l;
                                paramValue[15] = a;
                                // The terms flag is stored as the text "true", since paramValue
                                // holds strings.
                                paramValue[16] = String.valueOf(b);

                                flag = true;

                            }

                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Maps list position 0 to 3 onto rank 1 to 4 for the criterion chosen by s, updating its
     * Integer rank, badge text, badge background and typeface, then dismisses the inherited
     * mDialog. Any other position matches no case and leaves the dialog open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // company's current background is captured on every pick and applied to the field just
        // ranked, replacing any red_stroke outline left by a failed save.
        oldbackground = company.getBackground();
        switch (position) {
            // Example: with s == 'l', position 0 sets vlocality to 1 and the locality badge to
            // "1".
            case 0:
                if (s == 'g') {
                    vgender = 1;

                    igender_r.setBackgroundResource(R.drawable.circle_edittext);
                    igender_r.setText("1");
                    igender_r.setTypeface(containerFont);
                    gender.setBackgroundDrawable(oldbackground);
                } else if (s == 'c') {
                    vcompany = 1;

                    icompany_r.setBackgroundResource(R.drawable.circle_edittext);
                    icompany_r.setText("1");
                    icompany_r.setTypeface(containerFont);
                    company.setBackgroundDrawable(oldbackground);
                } else if (s == 'l') {
                    vlocality = 1;

                    ilocality_r.setBackgroundResource(R.drawable.circle_edittext);
                    ilocality_r.setText("1");
                    ilocality_r.setTypeface(containerFont);
                    locality.setBackgroundDrawable(oldbackground);
                } else if (s == 'a')

                {
                    vagegroup = 1;
                    iagegroup_r.setBackgroundResource(R.drawable.circle_edittext);
                    iagegroup_r.setText("1");
                    iagegroup_r.setTypeface(containerFont);
                    agegroup.setBackgroundDrawable(oldbackground);
                }
                mDialog.dismiss();
                break;
            // Position 1 gives rank 2 through the same branches. For example, s == 'a' sets
            // vagegroup to 2 and the age badge to "2".
            case 1:
                if (s == 'g') {
                    vgender = 2;

                    igender_r.setBackgroundResource(R.drawable.circle_edittext);
                    igender_r.setText("2");
                    igender_r.setTypeface(containerFont);
                    gender.setBackgroundDrawable(oldbackground);
                } else if (s == 'c') {
                    vcompany = 2;

                    icompany_r.setBackgroundResource(R.drawable.circle_edittext);
                    icompany_r.setText("2");
                    icompany_r.setTypeface(containerFont);
                    company.setBackgroundDrawable(oldbackground);
                } else if (s == 'l') {
                    vlocality = 2;

                    ilocality_r.setBackgroundResource(R.drawable.circle_edittext);
                    ilocality_r.setText("2");
                    ilocality_r.setTypeface(containerFont);
                    locality.setBackgroundDrawable(oldbackground);
                } else if (s == 'a')

                {
                    vagegroup = 2;
                    iagegroup_r.setBackgroundResource(R.drawable.circle_edittext);
                    iagegroup_r.setText("2");
                    iagegroup_r.setTypeface(containerFont);
                    agegroup.setBackgroundDrawable(oldbackground);
                }
                mDialog.dismiss();
                break;
            // Position 2 gives rank 3. For example, s == 'l' sets vlocality to 3 and the locality
            // badge to "3".
            case 2:
                if (s == 'g') {
                    vgender = 3;

                    igender_r.setBackgroundResource(R.drawable.circle_edittext);
                    igender_r.setText("3");
                    igender_r.setTypeface(containerFont);
                    gender.setBackgroundDrawable(oldbackground);
                } else if (s == 'c') {
                    vcompany = 3;

                    icompany_r.setBackgroundResource(R.drawable.circle_edittext);
                    icompany_r.setText("3");
                    icompany_r.setTypeface(containerFont);
                    company.setBackgroundDrawable(oldbackground);
                } else if (s == 'l') {
                    vlocality = 3;

                    ilocality_r.setBackgroundResource(R.drawable.circle_edittext);
                    ilocality_r.setText("3");
                    ilocality_r.setTypeface(containerFont);
                    locality.setBackgroundDrawable(oldbackground);
                } else if (s == 'a') {
                    vagegroup = 3;

                    iagegroup_r.setBackgroundResource(R.drawable.circle_edittext);
                    iagegroup_r.setText("3");
                    iagegroup_r.setTypeface(containerFont);
                    agegroup.setBackgroundDrawable(oldbackground);
                }

                mDialog.dismiss();
                break;

            // Position 3 gives rank 4, the highest choice offered by the list.
            case 3:
                if (s == 'g') {
                    vgender = 4;

                    igender_r.setBackgroundResource(R.drawable.circle_edittext);
                    igender_r.setText("4");
                    igender_r.setTypeface(containerFont);
                    gender.setBackgroundDrawable(oldbackground);
                } else if (s == 'c') {
                    vcompany = 4;

                    icompany_r.setBackgroundResource(R.drawable.circle_edittext);
                    icompany_r.setText("4");
                    icompany_r.setTypeface(containerFont);
                    company.setBackgroundDrawable(oldbackground);
                } else if (s == 'l') {
                    vlocality = 4;

                    ilocality_r.setBackgroundResource(R.drawable.circle_edittext);
                    ilocality_r.setText("4");
                    ilocality_r.setTypeface(containerFont);
                    locality.setBackgroundDrawable(oldbackground);
                } else if (s == 'a') {
                    vagegroup = 4;

                    iagegroup_r.setBackgroundResource(R.drawable.circle_edittext);
                    iagegroup_r.setText("4");
                    iagegroup_r.setTypeface(containerFont);
                    agegroup.setBackgroundDrawable(oldbackground);
                }

                mDialog.dismiss();
                break;
        }
    }

    /**
     * Background PUT of the rank strings. A non-cancelable progress dialog is shown first, the
     * request runs off the UI thread, and onPostExecute picks the next screen from status2 and
     * code2.
     */
    private class Pref extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = new ProgressDialog(getActivity());
            pdialog.setMessage("Submitting Preferences");
            pdialog.setCancelable(false);
            pdialog.show();


        }

        @Override
        protected Void doInBackground(Void... params) {

            // Making HTTP request
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 8000;
            // The connect and socket-read timeouts are both 8 seconds. Hitting either one lands in
            // the timeout catch below.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 8000;

            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The user id comes from the inherited preferences sp. When no id is stored, string
            // concatenation puts the text null into the path.
            HttpPut httpPut = new HttpPut("https://api.ridematch.example/api/v1/user/" + sp.getString("userId", null) + "/preferences");

            // Adding token
            httpPut.setHeader("token", "YOUR_API_TOKEN");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");


            try {

                JSONObject jobj = new JSONObject();

                // Body shape: a preferences object holding sameGender, sameCompany, sameLocality
                // and sameAgeGroup, each a rank string such as "2".
                jobj.put("sameGender", gen);
                jobj.put("sameCompany", com_2);
                jobj.put("sameLocality", loc);
                jobj.put("sameAgeGroup", age);

                JSONObject pref = new JSONObject();
                pref.put("preferences", jobj);


                StringEntity se = new StringEntity(pref.toString());
                httpPut.setEntity(se);

                HttpResponse httpResponse = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                // A non-JSON body, or one missing the status or code key, throws JSONException and
                // leaves status2 and code2 as they were.
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");

                // code arrives as a string and is parsed to Integer for the equality check in
                // onPostExecute.
                code2 = Integer.parseInt(json.getString("code"));

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Toasts must run on the UI thread, so the timeout message is posted with
                // runOnUiThread from this background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        longToast("This takes longer than usual time. Connection Timeout !");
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
            // Success needs both code 200 and status "success". The host activity is then replaced
            // by CongratsActivity; any failure, including a timeout, keeps the user here with a
            // prompt to resubmit.
            pdialog.dismiss();
            if ((code2.equals(200)) && status2.equals("success")) {
                startActivity(new Intent(getActivity(), CongratsActivity.class));
                getActivity().finish();
            } else {
                shortToast("Please resubmit your Preferences.");
            }
        }
    }

    /**
     * Loads every requested URL in the same WebView and returns true, so links in the terms page
     * never leave the dialog.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
