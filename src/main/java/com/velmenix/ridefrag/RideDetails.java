/*
 * Shows one car owner's trip and profile to a rider and lets the rider send a request to join that
 * trip. onCreateView reads the driver user id, trip id, estimated time and cost from the fragment
 * arguments, init binds the views, and onViewCreated starts three background tasks: one loads the
 * trip details and two load the profile and car images. Each task writes shared fields on a worker
 * thread, and its onPostExecute copies them into the views on the UI thread. A tap on Accept
 * checks stored account flags and account age before a confirmation dialog. When confirmed,
 * RequestRide posts the request and, on success, replaces this fragment with RideCurrentDetails.
 */
package com.velmenix.ridefrag;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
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
 * Fragment fields hold both view references and values parsed from server responses; the
 * background tasks fill the value fields and their onPostExecute methods read them back.
 */
public class RideDetails extends CommonFragment {

    /**
     * Shared by RequestRide and GetDriverTripInfo: each onPreExecute replaces it with a new
     * dialog, and each onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    ProgressDialog pd2;
    LinearLayout carPicLL, LL_layout, container;
    TextView driveName, seatavail, carDetail, startLoc, destLoc, startTime, tFb;
    TextView tphone, trustmeter, company;
    String name, aTime, carmodel, carmake, source, dest, date, seat;
    /**
     * user_id starts empty, but onCreateView overwrites it whenever arguments are present.
     */
    String mobilenum, user_id = "";
    /**
     * Raw image bytes as received; they stay null until the matching task reads a body, and are
     * kept so showPic can show the image full size on tap.
     */
    byte[] carImg, proImg;
    ImageView iProfileImg, iphone;
    Button bAccept, bCancel, bCancelConfirmed;
    ProgressBar progressBar;
    TextView homeArea, ageGroup;
    String ageGroups, facebookUrl, homeareaS;
    /**
     * status2 and code2 belong to RequestRide, status and code to GetDriverTripInfo; with "error"
     * and 0 as starting values, neither onPostExecute takes its success branch when the request
     * fails before the response is parsed.
     */
    String status2 = "error", status = "error";
    RatingBar userRating;
    Integer rating;
    /**
     * The ratio trust / maxTrust drives both the trust meter percentage and the choice of progress
     * bar colour.
     */
    Integer maxTrust, trust;
    /**
     * cost, est and tripId come from the fragment arguments; time holds the raw tripStartTime
     * string that GetDriverTripInfo splits into date and clock parts.
     */
    String cost = "", est = "", tripId = "", time;
    Integer code2 = 0, code = 0;
    String companyName = "";
    RideActivity ra;
    RelativeLayout corp, social, RL_phone;
    /**
     * id is the driver's _id from the trip response, and the image requests build their URLs from
     * it.
     */
    String id = "", validatedId;
    /**
     * Both flags stay false unless the trip response sets them, and they decide whether the
     * corporate and social rows become visible.
     */
    Boolean isCorp = false, fromFacebook = false;
    View viewPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; its views are looked up later in init, not
        // here.
        View v = inflater.inflate(R.layout.frag_ride_driver_details, null);
        // onResume records this fragment's class name through this reference.
        ra = new RideActivity();
        Bundle bi = getArguments();
        // Without arguments the ids keep their defaults; a key missing from a present Bundle
        // yields null from getString, replacing the default.
        if (bi != null) {
            user_id = bi.getString("user_id");
            tripId = bi.getString("tripId");
            est = bi.getString("est");
            cost = bi.getString("cost");
        }
        return v;
    }

    @Override
    public void init(View v) {
        bAccept = (Button) v.findViewById(R.id.bAccept);
        bCancel = (Button) v.findViewById(R.id.bCancel);
        bCancelConfirmed = (Button) v.findViewById(R.id.bCancelConfirmed);
        driveName = (TextView) v.findViewById(R.id.rDriverName);
        seatavail = (TextView) v.findViewById(R.id.rSeatAvail);
        corp = (RelativeLayout) v.findViewById(R.id.RLcrop);
        social = (RelativeLayout) v.findViewById(R.id.socialProf2);
        RL_phone = (RelativeLayout) v.findViewById(R.id.RL_phone);
        viewPhone = (View) v.findViewById(R.id.view_phone);
        startLoc = (TextView) v.findViewById(R.id.rDriverStarting);
        startTime = (TextView) v.findViewById(R.id.rDriverReaching);
        carDetail = (TextView) v.findViewById(R.id.rDriveCar);
        tFb = (TextView) v.findViewById(R.id.t_fb2);
        tphone = (TextView) v.findViewById(R.id.tphone);
        iphone = (ImageView) v.findViewById(R.id.iphone);
        homeArea = (TextView) v.findViewById(R.id.dHomeArea);
        ageGroup = (TextView) v.findViewById(R.id.dAgeGroup);
        company = (TextView) v.findViewById(R.id.rDriverOffice);
        destLoc = (TextView) v.findViewById(R.id.rDriverDest);
        trustmeter = (TextView) v.findViewById(R.id.t_trustmeter);
        carPicLL = (LinearLayout) v.findViewById(R.id.llCarPic);
        iProfileImg = (ImageView) v.findViewById(R.id.iProimg);
        userRating = (RatingBar) v.findViewById(R.id.ratingBar);
        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) v.findViewById(R.id.LL_layout);


        // The cancel buttons are never shown by this fragment, and the social and corporate rows
        // stay hidden until GetDriverTripInfo finds data for them.
        bCancel.setVisibility(View.GONE);
        social.setVisibility(View.GONE);
        corp.setVisibility(View.GONE);
        bCancelConfirmed.setVisibility(View.GONE);
        // Both phone views open the call-request confirmation, and the Facebook text opens the
        // driver's profile link, all through onClick.
        iphone.setOnClickListener(this);
        tphone.setOnClickListener(this);
        tFb.setOnClickListener(this);

        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);

        // Tints only the third layer (index 2) of the rating bar drawable, which in the standard
        // rating bar holds the filled stars.
        LayerDrawable stars = (LayerDrawable) userRating.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

        bAccept.setOnClickListener(this);
        setGothicFont(v, new int[]{R.id.rDriverName, R.id.rDriverOfficeH, R.id.rDriverOffice, R.id.rDriverRatingH, R.id.rDriverStartingH, R.id.rDriverStarting, R.id.rDriverDestH, R.id.rDriverDest, R.id.rDriverReachingH, R.id.rDriverReaching, R.id.bAccept, R.id.rSeatAvail, R.id.t_trustmeter, R.id.rDriveCarH, R.id.rDriveCar, R.id.bStart, R.id.rSeatAvailH, R.id.t_fb2, R.id.tphone, R.id.tPhoneH, R.id.dHomeAreah, R.id.dHomeArea, R.id.dAgeGroup, R.id.dAgeGrouph});

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onPostExecute uses incrementProgressBy, so the bar is reset first; the trust value then
        // sets it from zero.
        progressBar.setProgress(0);
        // When offline, no task runs and the screen keeps its empty layout with only a retry
        // snackbar.
        if (cd.isConnectingToInternet()) {
            // The two image tasks read id when their own background work runs, and id is assigned
            // by GetDriverTripInfo from the trip response.
            new GetDriverTripInfo().execute();
            new GetProfileImage().execute();
            new GetCarImage().execute();
        } else
            snackBarWithButton("No internet connection!", "TRY AGAIN");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bAccept:
                // The date-only pattern is used to cut timestamps down to the start of their day,
                // so the account-age check compares whole days.
                SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                // Corporate users must pass the company-email check and then the mobile check;
                // other users only the mobile check. Each failed check shows a dialog explaining
                // the missing step instead of the confirmation.
                if (sp.getBoolean("corpUser", false)) {
                    if (sp.getBoolean("corpEmailStatus", false)) {
                        if (sp.getBoolean("mobileStatus", false)) {
                            try {
                                // sdf matches the text that Date.toString produces, so the current
                                // time is turned into text, reparsed, formatted with sdff and
                                // parsed again, leaving today at midnight; a time of 17:30 today
                                // becomes 00:00 today.
                                SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);
                                Date cc = sdf.parse(c.getTime().toString());
                                String xx = sdff.format(cc);
                                Date xxy = sdff.parse(xx);

                                // Only the leading date of createdAt is parsed; the time after it
                                // is ignored. The calendar then moves one day ahead, so the limit
                                // is midnight of the day after creation.
                                Date createdate = sdff.parse(sp.getString("createdAt", "2015-05-01 00:00"));
                                c.setTime(createdate);
                                c.add(Calendar.DATE, 1);
                                // This local cd hides the connection-detector field of the same
                                // name inside this block only.
                                Date cd = sdf.parse(c.getTime().toString());
                                String zz = sdff.format(cd);
                                Date zzt = sdff.parse(zz);
                                // comp is positive only from the second day after creation onward:
                                // for an account created on day D, taps on D and D+1 go straight
                                // to the confirmation, and from D+2 regStatus must be true as
                                // well.
                                int comp = xxy.compareTo(zzt);
                                // Accounts older than a day must be authorized before requesting
                                if (comp > 0) {
                                    if (sp.getBoolean("regStatus", false))
                                        tripConformationDialog(false);
                                    else
                                        showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.", "corp");
                                } else
                                    tripConformationDialog(false);
                            } catch (ParseException e) {
                                // A parse failure ends the tap with only a stack trace, so no
                                // dialog appears.
                                e.printStackTrace();
                            }
                        } else {
                            showDialog("Please validate your mobile number in Profile to continue VelmeNix", "mobile");
                        }
                    } else {
                        showDialog("Please validate your company email id or educational institute mail id by clicking the link sent to you", "corp");
                    }
                } else {
                    // Non-corporate path: the same account-age and authorization check, without
                    // the company-email step.
                    if (sp.getBoolean("mobileStatus", false)) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);
                            Date cc = sdf.parse(c.getTime().toString());
                            String xx = sdff.format(cc);
                            Date xxy = sdff.parse(xx);

                            // createdAt is truncated to its date and moved one day ahead, exactly
                            // as in the corporate branch.
                            Date createdate = sdff.parse(sp.getString("createdAt", "2015-05-01 00:00"));
                            c.setTime(createdate);
                            c.add(Calendar.DATE, 1);
                            Date cd = sdf.parse(c.getTime().toString());
                            String zz = sdff.format(cd);
                            Date zzt = sdff.parse(zz);
                            // Positive comp means today is past the day after creation, so
                            // regStatus decides between the confirmation and the not-authorized
                            // dialog.
                            int comp = xxy.compareTo(zzt);
                            // Accounts older than a day must be authorized before requesting
                            if (comp > 0) {
                                if (sp.getBoolean("regStatus", false))
                                    tripConformationDialog(false);
                                else
                                    showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.", "corp");
                            } else
                                tripConformationDialog(false);
                        } catch (ParseException e) {
                            // As in the corporate branch, a parse failure shows nothing to the
                            // user.
                            e.printStackTrace();
                        }
                    } else {
                        showDialog("Please validate your mobile number in Profile to continue VelmeNix", "mobile");

                    }
                }
                break;
            // Tapping the phone number or the phone icon opens the same call-request confirmation.
            case R.id.tphone:
                tripConformationDialog(true);
                break;
            case R.id.iphone:
                tripConformationDialog(true);
                break;
            case R.id.t_fb2:
                // An empty URL makes the tap do nothing; otherwise the link opens in whatever app
                // handles ACTION_VIEW.
                if (!facebookUrl.isEmpty()) {
                    Uri webpage = Uri.parse(facebookUrl);
                    if (webpage != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(intent);
                    }
                }
                break;
        }

    }

    /**
     * With callFunction true the dialog asks to enable calling, and OK replays a click on Accept,
     * so a call request goes through the same account checks and a second confirmation with
     * callFunction false. With false, OK sends the ride request.
     */
    void tripConformationDialog(Boolean callFunction) {

        // The layout's bLater button serves as CANCEL and its bCancel button as OK; touches
        // outside do not close the dialog.
        final Dialog conformDialog = new Dialog(getActivity());
        conformDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        conformDialog.setCanceledOnTouchOutside(false);
        conformDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update_cancel, null));

        TextView textView = (TextView) conformDialog.findViewById(R.id.t_info);
        Button no = (Button) conformDialog.findViewById(R.id.bLater);
        Button yes = (Button) conformDialog.findViewById(R.id.bCancel);

        setGothicFont(conformDialog, new int[]{R.id.t_info, R.id.bLater, R.id.bCancel});

        if (callFunction) {
            textView.setText("Please send request to enable calling. Are you sure to send request? ");
        } else {
            // aTime is the 12-hour start time that updateTime builds once the trip details load.
            textView.setText("Drive trip Start Time is " + aTime + ". Are you sure to send request?");
        }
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
                // The dialog is dismissed before either branch, so the Accept path can open its
                // own dialogs.
                if (callFunction) {
                    bAccept.performClick();
                } else {
                    // With the wallet feature on, the stored integer balance greenMoney must cover
                    // the parsed cost: a balance of 50 passes a cost of "49.5", while a cost of
                    // "60" opens the low-balance dialog. An empty cost shows a snackbar and sends
                    // nothing.
                    if (Constants.enablePaytm) {
                        if (!cost.isEmpty()) {
                            if (sp.getInt("greenMoney", 0) >= Double.parseDouble(cost)) {
                                if (cd.isConnectingToInternet())
                                    new RequestRide().execute();
                                else
                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                            } else {
                                showDialogForLowBalance(getActivity(), cost);
                            }
                        } else {
                            snackBarOnly("Can't able to predict cost");
                        }
                    } else {
                        // With the wallet feature off, the request goes out as long as a
                        // connection is available.
                        if (cd.isConnectingToInternet())
                            new RequestRide().execute();
                        else
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }

                }
            }
        });
        conformDialog.show();

    }

    /**
     * Shows a one-button information dialog: condition "mobile" opens ProfileActivity after OK,
     * and any other value (here "corp") calls clearProfileData on a new ProfileFrag.
     */
    private void showDialog(String information, String condition) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_congrats, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);

        tInfo.setText(information);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        // containerFont is set directly here instead of through setGothicFont, which the other
        // dialogs use.
        tInfo.setTypeface(containerFont);
        cancel.setTypeface(containerFont);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
                if (condition.equals("mobile")) {
                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    startActivity(i);
                } else {
                    ProfileFrag pf = new ProfileFrag();
                    pf.clearProfileData();
                }
            }
        });
        info.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so nameRidefrag names this fragment whenever it returns to the
        // foreground.
        ra.nameRidefrag = getClass().getName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Shows a byte array in a dialog that closes on an outside touch; an empty array still opens
     * the dialog, with no image set.
     */
    private void showPic(byte[] imgbyte) {
        final Dialog settingsDialog = new Dialog(getActivity());
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.image_layout, null));
        LinearLayout layout = (LinearLayout) settingsDialog.findViewById(R.id.linear);
        ImageView pic = (ImageView) settingsDialog.findViewById(R.id.img);

        if (imgbyte.length != 0) {
            // decodeByteArray returns null for bytes that are not a decodable image, which leaves
            // the image view empty.
            Bitmap img = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
            pic.setImageBitmap(img);
        }
        settingsDialog.show();
    }

    /**
     * Converts a 24-hour clock time to 12-hour text: 0:05 gives "12:05 AM", 9:45 gives "9:45 AM",
     * 12:30 gives "12:30 PM" and 17:07 gives "5:07 PM". Minutes are padded to two digits, hours
     * are not.
     */
    private void updateTime(int hours, int mins) {
        String timeSet = "";
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12) {
            timeSet = "PM";
        } else {
            timeSet = "AM";
        }
        String minutes = "";
        if (mins < 10) {
            minutes = "0" + mins;
        } else {
            minutes = String.valueOf(mins);
        }

        // The local aTime hides the field, so the result is written back through this.aTime rather
        // than returned.
        String aTime = hours + ":" + minutes + " " + timeSet;
        this.aTime = aTime;
    }

    /**
     * Shows a non-cancellable progress dialog, posts the join request on a worker thread, and on
     * success swaps in RideCurrentDetails.
     */
    private class RequestRide extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2 = new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("Sending Request");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each phase waits at most 8000 ms, so a stalled server ends in the timeout branch
            // after about 8 seconds.
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
            // the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.carpool.example/api/v1/trip/request/add");
            // The session token from shared preferences authorizes the request.
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            StringEntity se;
            try {
                // The body pairs the driver's user and trip ids from the arguments with the
                // rider's own ids from shared preferences, plus the estimated time passed in.
                JSONObject jobj = new JSONObject();
                jobj.put("driverUserId", user_id);
                jobj.put("driverTripId", tripId);
                jobj.put("riderUserId", sp.getString("userId", null));
                jobj.put("riderTripId", sp.getString("riderId", null));
                jobj.put("estimatedTime", est);
                jobj.put("requestInitiatedBy", "101");
                se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                String resp = EntityUtils.toString(httpEntity);
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                // status2 and code2 are only assigned after the body parses, so on any exception
                // they keep their previous values.
                code2 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // UI changes must run on the main thread, so the timeout snackbar and hiding
                // LL_layout are posted there from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                // Other I/O and JSON failures are only logged, so the progress dialog closes and
                // the screen stays as it was.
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
            // Only code 200 with status "success" navigates; commitAllowingStateLoss lets the swap
            // happen even if the activity has already saved its state.
            if (code2 == 200) {
                if (status2.equals("success")) {
                    Fragment rd = new RideCurrentDetails();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, rd).commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Downloads the driver's car image as raw bytes, with no progress dialog, and uses it as the
     * car panel background.
     */
    private class GetCarImage extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
            // the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.carpool.example/api/v1/user/" + id + "/carImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The whole response body is kept as the image bytes.
                carImg = EntityUtils.toByteArray(httpEntity);
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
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
            // carImg stays null after a failed download, leaving the panel unchanged and not
            // clickable.
            if (carImg != null) {
                Bitmap img = BitmapFactory.decodeByteArray(carImg, 0, carImg.length);
                Drawable dd = new BitmapDrawable(img);
                // The decoded image becomes the background, and a tap opens it full size through
                // showPic.
                carPicLL.setBackgroundDrawable(dd);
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
     * Downloads the driver's profile image, shows a rounded copy in the header, and keeps the raw
     * bytes for the full-size view.
     */
    private class GetProfileImage extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
            // the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet;
            httpGet = new HttpGet("https://api.carpool.example/api/v1/user/" + id + "/profileImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                proImg = EntityUtils.toByteArray(httpEntity);
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Unlike the other tasks, a timeout here only shows the snackbar and leaves
                // LL_layout visible.
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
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
            ImageHelper imgh = new ImageHelper();
            if (proImg != null) {
                // The header shows the rounded bitmap, while a tap passes the original bytes to
                // showPic, so the enlarged view is not rounded.
                Bitmap proPic = ImageHelper.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(proImg, 0, proImg.length), 200);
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
     * Fetches the driver's trip by tripId, parses it into the shared fields on the worker thread,
     * and fills the screen in onPostExecute.
     */
    private class GetDriverTripInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2 = new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("Getting Car Owner Trip Info");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
            // the timeout for waiting for data.
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.carpool.example/api/v1/trip/driver/" + tripId);
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");

            String resp;
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                resp = EntityUtils.toString(httpEntity);
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));

                // The data object is read only for code 200 with status "success"; any other
                // response leaves the fields untouched.
                if (code == 200) {
                    if (status.equals("success")) {
                        JSONObject data = json.getJSONObject("data");
                        time = data.getString("tripStartTime");
                        // A trip with zero available seats is shown as "1"; any other count is
                        // shown as is, so 3 stays "3".
                        if (data.getInt("availableSeats") == 0) {
                            int set = data.getInt("availableSeats") + 1;
                            seat = String.valueOf(set);
                        } else if (data.getInt("availableSeats") != 0)
                            seat = String.valueOf(data.getInt("availableSeats"));
                        source = data.getString("sourceName");
                        dest = data.getString("destinationName");
                        JSONObject user = data.getJSONObject("userId");
                        String fname = user.getString("fname");
                        String lname = user.getString("lname");
                        String gender = user.getString("gender");
                        carmake = user.getString("carMake");
                        carmodel = user.getString("carModel");
                        // myLoc and ageGroup are optional; when absent their fields stay null and
                        // the matching text views end up empty.
                        if (user.has("myLoc")) {
                            JSONObject Loc = user.getJSONObject("myLoc");
                            homeareaS = Loc.getString("areaName");
                        }
                        if (data.has("ageGroup"))
                            ageGroups = data.getString("ageGroup");
                        mobilenum = user.getString("mobileNumber");
                        maxTrust = user.getInt("trustMeter");
                        trust = user.getInt("trustScore");
                        rating = user.getInt("rating");
                        // fromFacebook is true only when both facebookUrl and validatedId are
                        // present and the URL is not the text "undefined" in any letter case.
                        if (user.has("facebookUrl") && user.has("validatedId")) {
                            fromFacebook = true;
                            facebookUrl = user.getString("facebookUrl");
                            validatedId = user.getString("validatedId");
                            if (facebookUrl.equalsIgnoreCase("undefined"))
                                fromFacebook = false;
                        }

                        // entityName is read with optString, so a corporate user without it shows
                        // an empty company name.
                        isCorp = user.getBoolean("isCorpUser");
                        if (isCorp)
                            companyName = user.optString("entityName");
                        id = user.getString("_id");
                        // tripStartTime is split at "T" into date and clock parts; a clock part of
                        // "17:05:00" gives hr 17 and min 5, which updateTime turns into "5:05 PM".
                        // The hour is used as written, with no time-zone conversion.
                        String[] st = time.split("T");
                        String t = st[1];
                        String[] tim = t.split(":");
                        int hr = Integer.parseInt(tim[0]);
                        int min = Integer.parseInt(tim[1]);

                        // The date part is rearranged from year-month-day to day-month-year for
                        // display.
                        String d = st[0];
                        updateTime(hr, min);
                        String[] dat = d.split("-");
                        String yy = dat[0];
                        String mm = dat[1];
                        String dd = dat[2];
                        date = dd + "-" + mm + "-" + yy;
                        // The displayed name joins first name, last name and gender, as in "First
                        // Last, gender".
                        name = fname + " " + lname + ", " + gender;
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // code may already be 200 when a later field fails to parse, so it is reset to
                // keep onPostExecute from showing half-filled data.
                code = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd2.dismiss();
            if (code == 200) {
                if (status.equals("success")) {
                    // A meter with at most 4 points uses the default drawable from trust 3 up,
                    // yellow for 2 and red for 1 or less; a larger meter uses the default above 5,
                    // yellow for 4 and 5, and red for 3 or less.
                    if (maxTrust <= 4) {
                        if (trust >= 3) {
                            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
                        } else if (trust > 1)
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
                    driveName.setText(name);
                    seatavail.setText(seat);
                    carDetail.setText(carmake + " / " + carmodel);
                    ageGroup.setText(ageGroups);
                    homeArea.setText(homeareaS);
                    // The Integer rating is unboxed to the float that setRating takes.
                    userRating.setRating(rating);
                    // The corporate row appears only for corporate drivers and the social row only
                    // when a usable Facebook link was found; otherwise both stay hidden as init
                    // left them.
                    if (isCorp) {
                        corp.setVisibility(View.VISIBLE);
                        company.setText(companyName);
                    }


                    if (fromFacebook) {
                        social.setVisibility(View.VISIBLE);
                    }

                    destLoc.setText(dest);
                    startLoc.setText(source);
                    startTime.setText(date + " " + aTime);
                    progressBar.setMax(100);
                    // The percentage is trust over maxTrust: 3 of 4 gives 75. The label rounds
                    // while the bar truncates, so 2 of 3 shows "67%" but advances the bar by 66.
                    double value = ((double) trust / (double) maxTrust) * 100;
                    trustmeter.setText("Trust Meter (" + Math.round(value) + "%)");
                    progressBar.incrementProgressBy((int) value);

                }
            }
        }
    }
}
