/*
 * Shows a driver's ride offer to a rider and sends the rider's accept, reject or cancel decision
 * to the trip server. onCreateView copies the offer out of the fragment arguments into fields.
 * onViewCreated fills the views that init bound, colours the trust bar and starts two background
 * downloads, one for the car picture and one for the profile picture. onClick routes each button:
 * accepting first checks locally stored account flags, then asks for confirmation, then runs
 * AcceptReq. CancelRequest and Cancel post a reject or a cancel. All three write their reply into
 * the shared status2 and code2 fields, and a success reply either swaps in RideCurrentDetails or
 * presses the activity's back image.
 */
package com.velmenix.ridefrag;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.profile.ProfileFrag;
import com.velmenix.utilities.ImageHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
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

/**
 * Fields such as sp, sp2, cd, coordinatorLayout and containerFont, and helpers such as
 * snackBarWithButton, setGothicFont and runOnUiThread, are not declared here, so they come from
 * CommonFragment. The fragment is also the click listener for its own buttons.
 */
public class ViewDriverOffer extends CommonFragment {
    LinearLayout LL_layout;
    TextView tFb, tphone;
    Button bAccept, bCancel, bCancelConfirmed;
    TextView driveName, seatavail, startLoc, t_time, t_timeH, carDetail, destLoc, company, homeArea, ageGroup, trustmeter;
    RelativeLayout social, corp, rl_button;
    ImageView iProfileImg, iphone;
    RatingBar userRating;
    ProgressDialog pd, pd2;
    ProgressBar progressBar;
    LinearLayout carPicLL;
    /**
     * Raw image bytes from GetProfileImage and GetCarImage. Each stays null until its download
     * returns a body. The tap listeners reuse the bytes later to show the picture full size.
     */
    byte[] proImg,carImg;
    /**
     * cost starts as "0.0" but is overwritten from the arguments whenever there are any.
     * tripConformationDialog compares it against the stored balance.
     */
    String mobile, facebookUrl, cost = "0.0";
    /**
     * from defaults to "" so that onViewCreated can compare it even when the "from" key is absent.
     * Only a present key overwrites it.
     */
    String req_startLoc, req_destLoc, from = "", carmake, carmodel, seatAvail, driverName, user_id, tripId, homeAreas, ageGroups, corpName, time;
    /**
     * status2 and code2 are shared by AcceptReq, CancelRequest and Cancel. Each task writes them
     * from a parsed reply and checks them in onPostExecute. They are never reset, so a failed call
     * leaves the values from the previous reply in place.
     */
    String status2 = "";
    Integer code2 = 0;
    /**
     * These are boxed Integers that are unboxed in onViewCreated for the rating stars and the
     * trust bar.
     */
    Integer rating, trust, maxTrust;
    Boolean isCorp = false, fromFacebook = false;
    String validatedId;
    /**
     * Created in onClick just before callMobile. callMobile and onRequestPermissionsResult write
     * the "telephonePermDenied" flag into sp2 through this editor.
     */
    SharedPreferences.Editor editor2;
    /**
     * onResume writes the current fragment name into this instance, and Cancel presses its imgBack
     * after a successful cancel.
     */
    RideActivity ra;
    /**
     * A separator view that is hidden together with the button row when the screen is opened with
     * "from_detail".
     */
    View view1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated with no parent, so layout params from the container are not
        // applied.
        View view = inflater.inflate(R.layout.frag_ride_driver_details, null);
        ra = new RideActivity();
        Bundle bi = getArguments();
        // With no arguments, every field keeps its default: from is "", cost is "0.0", and the
        // flags are false.
        if (bi != null) {
            if (bi.containsKey("from"))
                from = bi.getString("from");
            user_id = bi.getString("user_id");
            cost = bi.getString("cost");
            tripId = bi.getString("tripId");
            // Joins the name parts and the gender into one label. For example, first name "A",
            // last name "B" and gender "M" give "A B,M".
            driverName = bi.getString("driverfname") + " " + bi.getString("driverlname") + "," + bi.getString("driverGender");
            mobile = bi.getString("mobile");
            seatAvail = bi.getString("seatsAvail");
            req_startLoc = bi.getString("req_start");
            req_destLoc = bi.getString("req_dest");
            carmake = bi.getString("carMake");
            homeAreas = bi.getString("homeArea");
            ageGroups = bi.getString("ageGroup");
            time = bi.getString("time");
            carmodel = bi.getString("carModel");
            isCorp = bi.getBoolean("isCorp");
            // Bundle.getInt returns 0 for a missing key, so a missing rating shows no stars, and a
            // missing trust or maxTrust feeds 0 into the trust-meter division.
            rating = bi.getInt("rating");
            trust = bi.getInt("trust");
            maxTrust = bi.getInt("maxTrust");
            fromFacebook = bi.getBoolean("fromFacebook");
            // The link fields are read only for offers flagged fromFacebook. Otherwise facebookUrl
            // stays null, and the matching row stays hidden in onViewCreated.
            if (fromFacebook) {
                validatedId = bi.getString("validatedId");
                facebookUrl = bi.getString("facebookUrl");
            }
            // The company name is read only for corporate offers. The company row is shown only
            // under the same flag.
            if (isCorp)
                corpName = bi.getString("companyName");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "rider" shows the cancel button as is, "riderReq" relabels it "CANCEL REQUEST", and any
        // other value hides it. In both visible cases a tap starts the Cancel task.
        if (from != null) {
            if (from.equalsIgnoreCase("rider")) {
                bCancelConfirmed.setVisibility(View.VISIBLE);
                bCancelConfirmed.setOnClickListener(this);
            } else if (from.equalsIgnoreCase("riderReq")) {
                bCancelConfirmed.setText("CANCEL REQUEST");
                bCancelConfirmed.setVisibility(View.VISIBLE);
                bCancelConfirmed.setOnClickListener(this);
            } else
                bCancelConfirmed.setVisibility(View.GONE);
        }
        // These views are bound in init, so init must have run before this point.
        driveName.setText(driverName);
        startLoc.setText(req_startLoc);
        destLoc.setText(req_destLoc);
        ageGroup.setText(ageGroups);
        homeArea.setText(homeAreas);
        t_time.setText(time);
        carDetail.setText(carmake + " / " + carmodel);
        seatavail.setText(seatAvail);
        userRating.setRating(rating);
        if (isCorp) {
            company.setText(corpName);
            corp.setVisibility(View.VISIBLE);
        }
        if (fromFacebook)
            social.setVisibility(View.VISIBLE);
        // getArguments() is used here without a null check, so the fragment must be created with
        // arguments. "from_detail" hides the accept and reject row together with its separator.
        if(getArguments().getBoolean("from_detail")) {
            //Hide the button
            rl_button.setVisibility(View.GONE);
            view1.setVisibility(View.GONE);
        }
        // Resetting progress to 0 with a max of 100 makes the incrementProgressBy call below set
        // the bar to the trust percentage itself.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        // Scales of at most 4 points use lower thresholds. Trust of 3 or more gets the default bar
        // drawable, 2 gets yellow, and 0 or 1 gets red. Larger scales need more than 5 for the
        // default, 4 or 5 for yellow, and 3 or less for red. For example, trust 2 out of 4 gives
        // yellow and 50%.
        if (maxTrust <= 4) {
            if (trust >= 3)
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
            else if (trust > 1)
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_yellow));
            else
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
        } else {
            if (trust > 5)
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
            else if (trust > 3)
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_yellow));
            else
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
        }
        // The percentage is computed in floating point. Trust 3 out of 8 gives 37.5: the label
        // rounds it to "38%", while the bar gets (int) 37.5 = 37.
        double value = (trust / (double) maxTrust) * 100;
        trustmeter.setText("Trust Meter (" + Math.round(value) + "%)");
        progressBar.incrementProgressBy((int) value);

        // The two image downloads run in parallel and only when a connection exists. Otherwise the
        // pictures keep their layout defaults and a snackbar is shown.
        if (cd.isConnectingToInternet()) {
            new GetCarImage().execute();
            new GetProfileImage().execute();
        } else
            snackBarWithButton("No internet connection!", "TRY AGAIN");
    }

    /**
     * Binds every view and sets default visibilities: the social row, cancel button and company
     * row are hidden, and the button row and separator are shown. onViewCreated then adjusts these
     * from the arguments.
     */
    @Override
    public void init(View view) {
        bAccept = (Button) view.findViewById(R.id.bAccept);
        bCancel = (Button) view.findViewById(R.id.bCancel);
        bCancelConfirmed = (Button) view.findViewById(R.id.bCancelConfirmed);
        driveName = (TextView) view.findViewById(R.id.rDriverName);
        seatavail = (TextView) view.findViewById(R.id.rSeatAvail);
        corp = (RelativeLayout) view.findViewById(R.id.RLcrop);
        social = (RelativeLayout) view.findViewById(R.id.socialProf2);
        rl_button=(RelativeLayout)view.findViewById(R.id.rl_button);
        startLoc = (TextView) view.findViewById(R.id.rDriverStarting);
        t_time = (TextView) view.findViewById(R.id.rDriverReaching);
        t_timeH = (TextView) view.findViewById(R.id.rDriverReachingH);
        carDetail = (TextView) view.findViewById(R.id.rDriveCar);
        tFb = (TextView) view.findViewById(R.id.t_fb2);
        tphone = (TextView) view.findViewById(R.id.tphone);
        destLoc = (TextView) view.findViewById(R.id.rDriverDest);
        company = (TextView) view.findViewById(R.id.rDriverOffice);
        carPicLL=(LinearLayout)view.findViewById(R.id.llCarPic);
        iProfileImg = (ImageView) view.findViewById(R.id.iProimg);
        homeArea = (TextView) view.findViewById(R.id.dHomeArea);
        ageGroup = (TextView) view.findViewById(R.id.dAgeGroup);
        trustmeter = (TextView) view.findViewById(R.id.t_trustmeter);
        iphone = (ImageView) view.findViewById(R.id.iphone);
        userRating = (RatingBar) view.findViewById(R.id.ratingBar);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        view1=view.findViewById(R.id.view1);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        // The rating bar's progress drawable is layered, and index 2 is the filled progress layer.
        // Only the filled stars are tinted green; the empty background stays untouched.
        LayerDrawable stars = (LayerDrawable) userRating.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
        bAccept.setText("ACCEPT OFFER");
        bAccept.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        tphone.setOnClickListener(this);
        iphone.setOnClickListener(this);
        tFb.setOnClickListener(this);
        social.setVisibility(View.GONE);
        bCancelConfirmed.setVisibility(View.GONE);
        corp.setVisibility(View.GONE);
        rl_button.setVisibility(View.VISIBLE);
        view1.setVisibility(View.VISIBLE);
        //applying Gothic font to views
        setGothicFont(view, new int[]{R.id.rDriverName, R.id.rDriverOfficeH, R.id.rDriverOffice, R.id.rDriverRatingH, R.id.rDriverStartingH, R.id.rDriverStarting,
                R.id.rDriverDestH, R.id.rDriverDest, R.id.rDriverReachingH, R.id.rDriverReaching, R.id.bCancelConfirmed, R.id.bAccept, R.id.rSeatAvail,
                R.id.t_trustmeter, R.id.dHomeAreah, R.id.dHomeArea, R.id.dAgeGroup, R.id.dAgeGrouph, R.id.bStart, R.id.rSeatAvailH, R.id.rDriveCar, R.id.rDriveCarH,
                R.id.bCancel, R.id.t_fb2, R.id.t_fb2, R.id.tphone, R.id.tPhoneH});
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Every view that registered this fragment as
        // listener in init or onViewCreated ends up here.
        switch (v.getId()) {

            // Reject path: the CancelRequest task posts a rejection of this offer.
            case R.id.bCancel:

                //cancelling the request
                if (cd.isConnectingToInternet())
                    new CancelRequest().execute();
                else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");

                break;
            // Corporate users need a validated company email and a validated mobile number. Other
            // users need only the mobile number. Both paths then apply the same date rule before
            // showing the confirmation dialog.
            case R.id.bAccept:
                // A date-only format, used to truncate both dates to midnight so that they compare
                // by day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();

                if (sp.getBoolean("corpUser", false)) {
                    if (sp.getBoolean("corpEmailStatus", false)) {
                        if (sp.getBoolean("mobileStatus", false)) {
                        try {
                            // Parses Date.toString() output back into a Date, then formats and
                            // reparses it with the date-only format. This leaves currentDate at
                            // midnight of today.
                            DateFormat readFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                            Date date = readFormat.parse(c.getTime().toString());
                            String currentDate2 = dateFormat.format(date);
                            Date currentDate = dateFormat.parse (currentDate2);
                            // Reads the account creation time with the date-only format. parse
                            // reads only the leading "yyyy-MM-dd" part, so the time part of the
                            // stored string is ignored. The default string is used when the
                            // preference is missing.
                            Date createdDate1=dateFormat.parse(sp.getString("createdAt","2015-05-01 00:00"));
                            c.setTime(createdDate1);
                            // Moves the creation date one day forward. An account created on day D
                            // gives createdDate D+1. Today counts as later only from D+2, and only
                            // then must regStatus be true.
                            c.add(Calendar.DATE,1);
                            date=readFormat.parse(c.getTime().toString());
                            String createdDate2 = dateFormat.format(date);
                            Date createdDate = dateFormat.parse(createdDate2);
                            if (currentDate.compareTo(createdDate) > 0) {
                                if(sp.getBoolean("regStatus", false)){
                                    tripConformationDialog();
                                } else{
                                    // After the first day, an account whose regStatus is false
                                    // gets this notice. The "corp" condition makes its button
                                    // clear profile data through ProfileFrag.
                                    showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.","corp");
                                }

                            } else {
                                // On the creation day and the day after, the confirmation is
                                // offered without checking regStatus.
                                tripConformationDialog();
                            }

                        } catch (ParseException e) {
                            // A parse failure is only logged, so the tap shows no dialog at all.
                            e.printStackTrace();
                        }
                        }else{
                            // The "mobile" condition makes the dialog's button open
                            // ProfileActivity.
                            showDialog("Please validate your mobile number in Profile to continue VelmeNix", "mobile");
                        }
                    }else{
                        showDialog("Please validate your company email id or educational institute mail id by clicking the link sent to you","corp");
                    }
                } else {
                    // Non-corporate path. It repeats the same day-after-creation rule and only
                    // requires a validated mobile number.
                    if (sp.getBoolean("mobileStatus", false)) {
                        try {

                            DateFormat readFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                            Date date = readFormat.parse(c.getTime().toString());
                            String currentDate2 = dateFormat.format(date);
                            Date currentDate = dateFormat.parse (currentDate2);
                            Date createdDate1=dateFormat.parse(sp.getString("createdAt","2015-05-01 00:00"));
                            c.setTime(createdDate1);
                            c.add(Calendar.DATE,1);
                            date=readFormat.parse(c.getTime().toString());
                            String createdDate2 = dateFormat.format(date);
                            Date createdDate = dateFormat.parse(createdDate2);
                            if (currentDate.compareTo(createdDate) > 0) {
                                if(sp.getBoolean("regStatus", false)){
                                    tripConformationDialog();
                                } else{
                                    showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.","corp");
                                }

                            } else {
                                tripConformationDialog();
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    } else {
                        showDialog("Please validate your mobile number in Profile to continue VelmeNix", "mobile");
                    }

                }
                break;

            case R.id.tphone:
                // editor2 must exist before callMobile, because callMobile and the permission
                // callback may store the denial flag through it.
                editor2 = sp2.edit();
                callMobile();

                break;
            case R.id.iphone:
                editor2 = sp2.edit();
                callMobile();
                break;
            // Opens the stored profile link with any app that handles ACTION_VIEW.
            case R.id.t_fb2:
                Uri uri = Uri.parse(facebookUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            case R.id.bCancelConfirmed:

                // Cancel posts the rider's cancellation and, on success, returns through the
                // activity's back image.
                if (cd.isConnectingToInternet())
                    new Cancel().execute();
                else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");


                break;

        }

    }

    /**
     * Dials the driver directly when CALL_PHONE is granted. If the platform says a rationale
     * should be shown, the method records the denial and explains. On a first request it asks with
     * request code 1, which onRequestPermissionsResult handles. After a recorded denial it points
     * the user to app settings instead.
     */
    void callMobile() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {


            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CALL_PHONE)) {
                // Remember the denial and explain why the permission is needed.
                editor2.putBoolean("telephonePermDenied", true);
                // commit writes synchronously, so the flag is stored before the explanation dialog
                // appears.
                editor2.commit();

               showPermissionDetailsDialog("Telephone Permission Denied", this, new String[]{Manifest.permission.CALL_PHONE}, 1, "Without this permission the app is unable to call this person. Are you sure you want to deny this permission?");
            } else {

                // shouldShowRequestPermissionRationale returns false both before the first request
                // and after a permanent denial. The stored flag is what tells these two cases
                // apart.
                if (!sp2.getBoolean("telephonePermDenied", false)) {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);

                } else {
                    showDialogForDeniedPerm(getActivity(), "To call this person, turn on telephone permissions in app settings.");
                }
            }


        }   else {
            // Keeps only digits, '+' and '|', because '|' is a literal inside a character class.
            // For example, "+12 (34) 56-78" becomes "tel:+12345678".
            String uri1 = "tel:" + mobile.replaceAll("[^0-9|\\+]", "");
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri1));
            startActivity(intent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 1 is the one callMobile uses for CALL_PHONE. Other codes are ignored.
        switch (requestCode) {
            case 1: {

                // Checks the actual permission state again rather than reading grantResults, then
                // follows the same rationale and settings split as callMobile.
                if ((ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED)) {


                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.CALL_PHONE)) {
                            // Remember the denial and explain why the permission is needed.
                            editor2.putBoolean("telephonePermDenied", true);
                            editor2.commit();
                            showPermissionDetailsDialog("Telephone Permission Denied", this, new String[]{Manifest.permission.CALL_PHONE}, 1, "Without this permission the app is unable to call this person. Are you sure you want to deny this permission?");
                        } else {

                            showDialogForDeniedPerm(getActivity(), "To call this person, turn on telephone permissions in app settings.");
                        }

                } else {
                    String uri1 = "tel:" + mobile.replaceAll("[^0-9|\\+]", "");
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri1));
                    startActivity(intent);
                }

                return;

            }
        }
    }

    /**
     * Shows a one-button message that an outside tap does not close. The button dismisses the
     * dialog, then opens ProfileActivity for the "mobile" condition. Any other condition calls
     * clearProfileData on a new ProfileFrag.
     */
    private void showDialog(String information, final String condition) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_congrats, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        tInfo.setTypeface(containerFont);
        cancel.setTypeface(containerFont);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
                if (condition.equals("mobile")) {
                    startActivity(new Intent(getActivity(), ProfileActivity.class));

                } else {
                    ProfileFrag pf = new ProfileFrag();
                    pf.clearProfileData();
                }
            }
        });
        info.show();
    }
    /**
     * Asks the rider to confirm joining at the offer's time. OK runs AcceptReq, but when the
     * payment flag in Constants is on, cost must be non-empty and the stored "greenMoney" must
     * cover it first. CANCEL only closes the dialog.
     */
    void tripConformationDialog(){
        final Dialog conformDialog = new Dialog(getActivity());
        conformDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        conformDialog.setCanceledOnTouchOutside(false);
        conformDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update_cancel, null));
        TextView textView = (TextView)conformDialog.findViewById(R.id.t_info);
        Button no = (Button)conformDialog.findViewById(R.id.bLater);
        // In this layout the confirming button uses the bCancel id, relabelled "OK". The
        // dismissing one is bLater.
        final Button yes = (Button)conformDialog.findViewById(R.id.bCancel);
        setGothicFont(conformDialog,new int[]{R.id.t_info,R.id.bLater,R.id.bCancel});
        textView.setText("Drive trip start time is "+time+". Are you sure to join this trip?");

        no.setText("CANCEL");
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conformDialog.dismiss();
            }
        });

        yes.setText("OK");
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conformDialog.dismiss();
                if (Constants.enablePaytm) {
                    if (!cost.isEmpty()) {
                        // The stored balance is an int and is compared with the parsed cost. A
                        // balance of 50 against cost "49.5" proceeds; against "60" it shows the
                        // low-balance dialog instead.
                        if (sp.getInt("greenMoney", 0) >= Double.parseDouble(cost)) {
                            if (cd.isConnectingToInternet())
                                new AcceptReq().execute();
                            else
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                        } else {
                            showDialogForLowBalance(getActivity(), cost);
                        }
                    } else {
                        snackBarOnly("Can't able to predict trip cost");
                    }
                } else {

                    if (cd.isConnectingToInternet())
                        new AcceptReq().execute();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        });
        conformDialog.show();
    }


    /**
     * Posts the driver trip id and the rider trip id as JSON to approve the request. The reply
     * fields go into status2 and code2. A reply with status "success" and code 200 replaces the
     * container with RideCurrentDetails.
     */
    private class AcceptReq extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Accepting Request");
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpResponse response2;
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect timeout and the read timeout are 8000 ms. Exceeding either one
            // lands in the timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient2 = new DefaultHttpClient(httpParameters);
            HttpPost httpPost2 = new HttpPost("https://rides-api.example/api/v1/trip/request/approve");

            // The session token comes from sp. If it is missing, the header is set from null.
            httpPost2.setHeader("token", sp.getString("tokenId", null));
            httpPost2.setHeader("mobile", "true");
            httpPost2.setHeader("Accept", "application/json");
            httpPost2.setHeader("Content-type", "application/json");

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("driverTripId", tripId);
                // The rider's own trip id comes from the "riderId" preference, not from the
                // arguments.
                jobj.put("riderTripId", sp.getString("riderId", null));
                StringEntity se = new StringEntity(jobj.toString());
                httpPost2.setEntity(se);
                response2 = httpclient2.execute(httpPost2);

                String resp2 = EntityUtils.toString(response2.getEntity());
                JSONObject json = new JSONObject(resp2);
                status2 = json.getString("status");
                // The server sends code as a string, so it is parsed to an int. A missing "status"
                // or "code" raises JSONException.
                code2 = Integer.parseInt(json.getString("code"));

            } catch (final ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs off the UI thread, so the snackbar and the hiding of
                // LL_layout are posted back to it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });

            } catch (IOException e) {
                // Other I/O or JSON failures are only logged, and status2 and code2 keep whatever
                // they held before.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is dismissed whatever the outcome. Navigation happens only on success.
            pd.dismiss();
            // The getActivity() check skips navigation if the fragment has detached meanwhile.
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state.
            if (getActivity() != null && status2.equals("success") && code2 == 200) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new RideCurrentDetails()).commitAllowingStateLoss();
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, this fragment's class name is recorded in the RideActivity instance held
        // in ra.
        ra.nameRidefrag=getClass().getName();
    }

    /**
     * Posts a rejection carrying both user ids and both trip ids. A success reply replaces the
     * container with RideCurrentDetails.
     */
    private class CancelRequest extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This progress dialog keeps the default cancelable setting, unlike the ones in
            // AcceptReq and Cancel.
            pd2 = new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setMessage("Rejecting Request");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpResponse response3;
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpclient3 = new DefaultHttpClient(httpParameters);
            HttpPost httpPost3 = new HttpPost("https://rides-api.example/api/v1/trip/request/reject");

            httpPost3.setHeader("token", sp.getString("tokenId", null));
            httpPost3.setHeader("mobile", "true");
            httpPost3.setHeader("Accept", "application/json");
            httpPost3.setHeader("Content-type", "application/json");

            try {
                JSONObject jobj = new JSONObject();
                // The driver's ids come from the fragment arguments. The rider's ids come from the
                // "userId" and "riderId" preferences.
                jobj.put("driverUserId", user_id);
                jobj.put("driverTripId", tripId);
                jobj.put("riderUserId", sp.getString("userId", null));
                jobj.put("riderTripId", sp.getString("riderId", null));
                StringEntity se = new StringEntity(jobj.toString());
                httpPost3.setEntity(se);
                response3 = httpclient3.execute(httpPost3);
                String resp3 = EntityUtils.toString(response3.getEntity());
                JSONObject json = new JSONObject(resp3);
                // The reply is written into the same shared fields that AcceptReq and Cancel use.
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));


            } catch (final ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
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

            pd2.dismiss();
            if (code2 == 200 && status2.equals("success")) {
               getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new RideCurrentDetails()).commitAllowingStateLoss();

            }
        }
    }


    /**
     * Posts a cancellation with the same four ids, marked as cancelled by the rider. On a success
     * reply it presses ra.imgBack instead of replacing the fragment.
     */
    private class Cancel extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2 = new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("cancelling the request");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://rides-api.example/api/v1/trip/request/cancel");

            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("driverUserId", user_id);
                jobj.put("driverTripId", tripId);
                jobj.put("riderUserId", sp.getString("userId", null));
                jobj.put("riderTripId", sp.getString("riderId", null));
                // "cancelledBy" is fixed to "rider", since this screen is the rider's view of a
                // driver offer.
                jobj.put("cancelledBy", "rider");
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);

                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));


            } catch (final ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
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

            pd2.dismiss();
            if (code2 == 200 && status2.equals("success")) {
                // Navigation back is triggered by simulating a click on the activity's back image.
                ra.imgBack.performClick();

            }
        }

    }



    /**
     * Downloads the car picture of the driver whose id is user_id. The whole response body is
     * stored as bytes, and no status code is checked.
     */
    private class GetCarImage extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HttpResponse response;
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpGet = new HttpGet("https://rides-api.example/api/v1/user/" + user_id + "/carImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {

                response = httpClient.execute(httpGet);
                HttpEntity httpEntity = response.getEntity();
                // EntityUtils reads the full body into memory. The bytes are kept for the
                // background here and for the full-size view.
                carImg = EntityUtils.toByteArray(httpEntity);

            } catch (final ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The car picture is applied only when the download produced bytes. It becomes the
            // background of carPicLL, and tapping carPicLL opens it full size through showPic.
            if (carImg != null) {

                Bitmap img = BitmapFactory.decodeByteArray(carImg, 0, carImg.length);
                BitmapDrawable background = new BitmapDrawable(img);
                carPicLL.setBackgroundDrawable(background);
                carPicLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPic(carImg);
                    }
                });
            }

        }
    }


    /**
     * Downloads the driver's profile picture the same way as GetCarImage, with the same 8000 ms
     * timeouts and headers.
     */
    private class GetProfileImage extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            HttpResponse response;
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpGet = new HttpGet("https://rides-api.example/api/v1/user/" + user_id + "/profileImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {

                response = httpClient.execute(httpGet);
                HttpEntity httpEntity = response.getEntity();
                proImg = EntityUtils.toByteArray(httpEntity);

            } catch (final ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);

                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ImageHelper ic = new ImageHelper();

            if (proImg != null) {
                // The decoded bitmap and a value of 200 are passed to
                // ImageHelper.getRoundedCornerBitmap, and the result is shown in the profile view.
                Bitmap proPic = ic.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(proImg, 0, proImg.length), 200);
                iProfileImg.setImageBitmap(proPic);
                iProfileImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPic(proImg);
                    }
                });
            }

        }
    }

    /**
     * Shows a picture in a title-less dialog that closes on an outside touch. An empty byte array
     * leaves the image view blank instead of being decoded.
     */
    private void showPic(byte[] imgbyte) {
        final Dialog settingsDialog = new Dialog(getActivity());
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.image_layout, null));
        LinearLayout layout = (LinearLayout) settingsDialog.findViewById(R.id.linear);
        ImageView pic = (ImageView) settingsDialog.findViewById(R.id.img);
        if (imgbyte.length != 0) {
            Bitmap img = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
            pic.setImageBitmap(img);
        }
        settingsDialog.show();
    }
}
