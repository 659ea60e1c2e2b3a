/*
 * Shows a driver the details of one rider's trip and lets the driver call that rider or cancel
 * them from the trip. onCreateView reads the rider's user_id, tripId and an optional "from" value
 * from the arguments. onViewCreated starts GetRiderTripInfo, which fetches the trip on a
 * background thread and parses it into fields. Its onPostExecute reads those fields, fills the
 * views and starts GetProfileImage with the rider's parsed _id. Cancel posts a cancellation,
 * updates the stored accepted-rider count and navigates back through da.imgBack. Calling needs the
 * CALL_PHONE permission, and a "telephonePermDenied" flag kept in sp2 tracks whether the user has
 * already refused it.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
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
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.utilities.ImageHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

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
 * Fragment for the driver's view of a single rider. Network results are written to instance fields
 * on AsyncTask background threads and read back in each task's onPostExecute on the UI thread.
 */
public class DriveRiderFullDetails extends CommonFragment {
    Button bAccept, cancelRequest, bCancel;
    TextView driveName, startLoc, startTime, destLoc, company, homeArea, ageGroup, tFb, tphone, seatavail, trustmeter;
    ImageView iProfileImg, iphone;
    ProgressBar progressBar;
    RatingBar userRating;
    /**
     * Static, so every instance of this fragment shares it. GetProfileImage sets it to null before
     * each request, fills it with the response bytes, and showPic reads it for the enlarged view.
     */
    static byte[] proImg;
    static byte[] carImg;

    DriveActivity da;
    LinearLayout LL_layout;

    /**
     * Start time in 12-hour form built by updateTime, for example "2:05 PM". It is shown next to
     * the date and used in the confirmation dialog text.
     */
    String aTime;

    RelativeLayout corp, social, RL_phone;

    View phoneView;

    /**
     * status and code come from the trip-info GET, status2 and code2 from the cancel POST. id is
     * the rider's server-side user id, used to build the profile-image URL.
     */
    String user_id = "", status2 = "", status = "", tripId = "", id = "";
    /**
     * maxTrust and trust keep their previous values, 0 at first, when the response omits
     * trustMeter or trustScore.
     */
    Integer code2 = 0, code = 0, maxTrust = 0, trust = 0;
    String time, date, source, name, dest, homeareaS, ageGroups, seat, mobilenum, companyName, facebookUrl, validatedId;
    Integer rating;
    Boolean isCorp = false, fromFacebook = false;
    ProgressDialog pd2;

    /**
     * Stays empty when the arguments have no "from" key. "request", "confirmed" and "driving"
     * decide the cancel button label and whether the phone row is shown. An empty value makes the
     * phone controls show a dialog instead of placing a call.
     */
    String from = "";
    SharedPreferences.Editor editor2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // against a container.
        View view = inflater.inflate(R.layout.frag_driver_rider_details, null);
        // This instance is used only to set namefrag in onResume and to click imgBack after a
        // successful cancel.
        da = new DriveActivity();

        // user_id and tripId are read without a presence check, so the fragment needs an arguments
        // bundle that carries them.
        Bundle bi = getArguments();
        user_id = bi.getString("user_id");
        tripId = bi.getString("tripId");
        if (bi.containsKey("from")) {
            from = bi.getString("from");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // editor2 writes to sp2, the same preferences callMobile reads the "telephonePermDenied"
        // flag from.
        editor2 = sp2.edit();
        // The fetch runs only when connected. Otherwise a snackbar is shown and every detail view
        // keeps its layout defaults.
        if (cd.isConnectingToInternet()) {
            new GetRiderTripInfo().execute();
        } else {
            snackBarWithButton("No internet connection!", "TRY AGAIN");
        }

        // "request" and "confirmed"/"driving" differ only in the button label. Both reveal the
        // phone row and send clicks to the same Cancel task. Any other value leaves the cancel
        // button hidden.
        if (from != null) {
            if (from.equalsIgnoreCase("request")) {
                cancelRequest.setText("CANCEL REQUEST SENT");
                RL_phone.setVisibility(View.VISIBLE);
                phoneView.setVisibility(View.VISIBLE);
                cancelRequest.setVisibility(View.VISIBLE);
                cancelRequest.setOnClickListener(this);
            } else if (from.equalsIgnoreCase("confirmed") || from.equalsIgnoreCase("driving")) {
                cancelRequest.setText("CANCEL RIDER");
                cancelRequest.setVisibility(View.VISIBLE);
                RL_phone.setVisibility(View.VISIBLE);
                phoneView.setVisibility(View.VISIBLE);
                cancelRequest.setOnClickListener(this);
            }
        }
    }

    @Override
    public void init(View view) {
        bAccept = (Button) view.findViewById(R.id.bAccept);
        cancelRequest = (Button) view.findViewById(R.id.bCancelReq);
        driveName = (TextView) view.findViewById(R.id.dRiderName);
        corp = (RelativeLayout) view.findViewById(R.id.RLcorp2);
        social = (RelativeLayout) view.findViewById(R.id.socialProf);
        RL_phone = (RelativeLayout) view.findViewById(R.id.RL_phone);

        phoneView = (View) view.findViewById(R.id.phone_view);

        tphone = (TextView) view.findViewById(R.id.tphone);
        startLoc = (TextView) view.findViewById(R.id.dRiderStarting);
        startTime = (TextView) view.findViewById(R.id.dRiderLocation);
        destLoc = (TextView) view.findViewById(R.id.dRiderDest);
        homeArea = (TextView) view.findViewById(R.id.dHomeArea);
        ageGroup = (TextView) view.findViewById(R.id.dAgeGroup);
        tFb = (TextView) view.findViewById(R.id.t_fb);
        company = (TextView) view.findViewById(R.id.dRiderOffice);

        iProfileImg = (ImageView) view.findViewById(R.id.iProimg);

        iphone = (ImageView) view.findViewById(R.id.iphone);

        userRating = (RatingBar) view.findViewById(R.id.ratingBar);
        trustmeter = (TextView) view.findViewById(R.id.t_trustmeter);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        // The corporate and social sections and both buttons start hidden. Later code reveals them
        // from the fetched data or the "from" value.
        corp.setVisibility(View.GONE);
        social.setVisibility(View.GONE);
        bAccept.setVisibility(View.GONE);
        cancelRequest.setVisibility(View.GONE);

        iphone.setOnClickListener(this);
        tphone.setOnClickListener(this);
        tFb.setOnClickListener(this);

        // In a RatingBar's progress LayerDrawable, layer 2 is the filled-star layer. Only the
        // filled stars are tinted, and the empty ones keep their default look.
        LayerDrawable stars = (LayerDrawable) userRating.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

        // View ids whose text gets the font applied by setGothicFont, including headers that are
        // not kept as fields.
        int tdetails[] = {R.id.dRiderName, R.id.dRiderOfficeH, R.id.dRiderOffice, R.id.dRiderRatingH, R.id.dRiderStartingH, R.id.dRiderStarting,
                R.id.dRiderDestH, R.id.dRiderDest, R.id.dRiderLocationH, R.id.dRiderLocation, R.id.bAccept, R.id.t_fb, R.id.t_fb2, R.id.tphone, R.id.bCancelReq,
          R.id.tPhoneH,  R.id.t_trustmeter,R.id. dHomeAreah, R.id.dHomeArea, R.id.dAgeGroup,R.id.dAgeGrouph};

        setGothicFont(view, tdetails);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name on the DriveActivity instance each time it becomes
        // visible.
        da.namefrag = getClass().getName();
    }

    @Override
    public void onClick(View v) {
        // Only bCancelReq, bAccept, t_fb, tphone and iphone are handled. Listeners are attached
        // for the other four in init and onViewCreated.
        switch (v.getId()) {
            case R.id.bCancelReq:
                if (cd.isConnectingToInternet()) {
                    new Cancel().execute();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                break;

            case R.id.bAccept:
                // The accept button only goes back, and sends nothing to the server.
                getActivity().onBackPressed();
                break;

            case R.id.t_fb:
                // facebookUrl is set only when the trip response had both facebookUrl and
                // validatedId. The t_fb view sits in the social section, which is shown only when
                // fromFacebook is true.
                Uri uri = Uri.parse(facebookUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            case R.id.tphone:
                // With no "from" argument, tapping the number shows a prompt to send a request
                // first instead of dialing. The iphone case below does the same.
                if (from.isEmpty()) {
                    tripConformationDialog(true);
                } else {
                    callMobile();
                }
                break;

            case R.id.iphone:
                if (from.isEmpty()) {
                    tripConformationDialog(true);
                } else {
                    callMobile();
                }
                break;
        }
    }

    void callMobile() {
        // Three outcomes when the permission is missing. If Android wants a rationale shown, the
        // denied flag is stored and an explanation dialog that can re-request with code 1 appears.
        // If no denial is stored, the system prompt is requested directly. Otherwise the user is
        // sent toward app settings.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                editor2.putBoolean("telephonePermDenied",true);
                editor2.commit();

                showPermissionDetailsDialog("Telephone Permission Denied", this, new String[]{Manifest.permission.CALL_PHONE}, 1,"Without this permission the app is unable to call this person. Are you sure you want to deny this permission?");

            } else if(!sp2.getBoolean("telephonePermDenied", false)){
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
            }else{
                showDialogForDeniedPerm(getActivity(), "To call this person, turn on telephone permissions in app settings.");
            }
        } else if (mobilenum != null) {
            //You already have the permission, just go ahead.
            String uri1 = "tel:" + mobilenum.replaceAll("[^0-9|\\+]", "");
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri1));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request code 1 matches the code used in callMobile. The result is judged by checking the
        // permission again rather than by reading grantResults.
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                // A rationale means the user denied without "don't ask again", so the flag is
                // stored and the explanation is shown again. Otherwise the only remaining route is
                // app settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                    editor2.putBoolean("telephonePermDenied",true);
                    editor2.commit();
                    showPermissionDetailsDialog("Telephone Permission Denied", this, new String[]{Manifest.permission.CALL_PHONE}, 1,"Without this permission the app is unable to call this person. Are you sure you want to deny this permission?");

                }else{
                    showDialogForDeniedPerm(getActivity(), "To call this person, turn on telephone permissions in app settings.");
                }
            } else {
                // Permission is now granted, so the call goes out immediately with the same number
                // cleanup as callMobile.
                String uri1 = "tel:" + mobilenum.replaceAll("[^0-9|\\+]", "");
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri1));
                startActivity(intent);
            }
        }
    }

    /**
     * callFunction true asks the user to send a request before calling. false shows the trip start
     * time from aTime. Both buttons close the dialog, and OK also navigates back.
     */
    void tripConformationDialog(Boolean callFunction) {
        final Dialog conformDialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, because window features cannot change
        // once content has been added.
        conformDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        conformDialog.setCanceledOnTouchOutside(false);
        conformDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update_cancel, null));
        TextView textView = (TextView) conformDialog.findViewById(R.id.t_info);
        Button no = (Button) conformDialog.findViewById(R.id.bLater);
        Button yes = (Button) conformDialog.findViewById(R.id.bCancel);

        int tCon[] = {R.id.t_info, R.id.bLater, R.id.bCancel};
        setGothicFont(conformDialog, tCon);

        if(callFunction){
            textView.setText("Please send request to enable calling.");
        }else {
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
                getActivity().onBackPressed();
            }
        });
        conformDialog.show();
    }

    /**
     * Shows the profile picture enlarged in a dialog that closes on an outside tap. The bitmap is
     * decoded only when the byte array is non-empty.
     */
    private void showPic() {
        final Dialog settingsDialog = new Dialog(getActivity());
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setCanceledOnTouchOutside(true);
        settingsDialog.setContentView(getActivity().getLayoutInflater()
                .inflate(R.layout.image_layout, null));

        LinearLayout layout = (LinearLayout) settingsDialog.findViewById(R.id.linear);
        ImageView pic = (ImageView) settingsDialog.findViewById(R.id.img);
        if (proImg.length != 0) {
            Bitmap img = BitmapFactory.decodeByteArray(proImg, 0, proImg.length);
            pic.setImageBitmap(img);
        }

        settingsDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Loads the trip and rider profile for tripId. On a success response it fills the detail views
     * and then starts GetProfileImage.
     */
    private class GetRiderTripInfo extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The blocking dialog cannot be cancelled and is dismissed at the start of
            // onPostExecute, whatever the outcome.
            pd2 = new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("Getting rider Info");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connection and read timeouts are both 8 seconds. Reaching either one lands in the
            // timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpGet = new HttpGet("https://in.carshare.example/api/v1/trip/rider/" + tripId);
            // The session token is read from sp under "tokenId" and sent as a custom header.
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type","application/json");
            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String rr = EntityUtils.toString(resp.getEntity());
                JSONObject json = new JSONObject(rr);
                status = json.getString("status");
                // The server sends the code as a string, so it is parsed to an Integer. A
                // non-numeric value would throw NumberFormatException, which none of the catches
                // below handle.
                code = Integer.parseInt(json.getString("code"));

                // Fields are filled only on code 200 with status "success". Any other response
                // leaves them at their previous values, and onPostExecute skips rendering.
                if (code == 200 && status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");

                    time = data.getString("tripStartTime");
                    source = data.getString("sourceName");
                    dest = data.getString("destinationName");
                    JSONObject user = data.getJSONObject("userId");

                    String fname = user.getString("fname");
                    String lname = user.getString("lname");
                    String gender = user.getString("gender");
                    JSONObject Loc = user.getJSONObject("myLoc");
                    homeareaS = Loc.getString("areaName");

                    mobilenum = user.getString("mobileNumber");

                    ageGroups = user.getString("ageGroup");

                    // Both trust keys are optional. When a key is absent, its field keeps its
                    // earlier value.
                    if(user.has("trustMeter")){
                        maxTrust = user.getInt("trustMeter");
                    }
                    if(user.has("trustScore")) {
                        trust = user.getInt("trustScore");
                    }
                    rating = user.getInt("rating");

                    // Facebook details count only when both keys exist and the URL is not the
                    // literal string "undefined". Otherwise the social section stays hidden.
                    if(user.has("facebookUrl") && user.has("validatedId")) {
                        fromFacebook = true;
                        facebookUrl = user.getString("facebookUrl");
                        validatedId = user.getString("validatedId");
                        if(facebookUrl.equalsIgnoreCase("undefined")){
                            fromFacebook = false;
                        }
                    }

                    isCorp = user.getBoolean("isCorpUser");

                    if (isCorp) {
                        // optString returns an empty string instead of throwing when entityName is
                        // missing.
                        companyName = user.optString("entityName");
                    }

                    id = user.getString("_id");

                    // tripStartTime is split as "yyyy-mm-ddThh:mm...". The hour and minute are
                    // used exactly as sent, with no time-zone conversion. For example, a time part
                    // of "14:05" gives updateTime(14, 5), which yields "2:05 PM".
                    String datetime[] = time.split("T");
                    String t = datetime[1];
                    String tim[] = t.split(":");
                    int hr = Integer.parseInt(tim[0]);
                    int min = Integer.parseInt(tim[1]);
                    String d = datetime[0];
                    updateTime(hr, min);
                    String dat[] = d.split("-");
                    String yy = dat[0];
                    String mm = dat[1];
                    String dd = dat[2];

                    // Reorders the date parts into dd-mm-yyyy for display.
                    date = dd + "-" + mm + "-"  + yy ;
                    // Display name becomes first name, last name and gender, for example "A B,
                    // female".
                    name = fname + " " + lname + ", " + gender;

                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // UI changes must run on the main thread, so the snackbar and the hiding of the
                // detail layout are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e)

            {
                // Other I/O and JSON failures are only logged. onPostExecute then decides from
                // whatever status and code hold at that point.
                e.printStackTrace();
            } catch (
                    JSONException e
                    )

            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd2.dismiss();
            // The same success check as in doInBackground decides whether anything is rendered and
            // whether the image fetch starts.
            if (code == 200 && status.equals("success")) {
                new GetProfileImage().execute();
                // The colour thresholds depend on the scale. When maxTrust is 4 or less, trust of
                // 3 or more uses the default bar, 2 uses yellow and 1 or less uses red. On a
                // larger scale, above 5 is default, 4 to 5 is yellow and 3 or less is red.
                if (maxTrust <= 4) {
                    if (trust >= 3) {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
                    } else if (trust > 1) {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_yellow));
                    } else {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
                    }
                } else {
                    if (trust > 5) {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
                    } else if (trust > 3) {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_yellow));
                    } else {
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red));
                    }
                }

                driveName.setText(name);
                ageGroup.setText(ageGroups);
                homeArea.setText(homeareaS);
                // The Integer rating is unboxed and widened to the float the RatingBar takes.
                userRating.setRating(rating);

                if (isCorp) {
                    corp.setVisibility(View.VISIBLE);
                    company.setText(companyName);
                }

                if(fromFacebook){
                    social.setVisibility(View.VISIBLE);
                }

                destLoc.setText(dest);
                startLoc.setText(source);
                startTime.setText(date + " " + aTime);

                progressBar.setProgress(0);
                progressBar.setMax(100);
                // Trust as a percentage of maxTrust. For example, trust 3 of 4 gives 75.0, shown
                // as "Trust Meter (75%)", with the bar at 75. With both at 0 the result is NaN,
                // which Math.round and the int cast both turn into 0.
                double value = ((double)trust / (double)maxTrust) * 100;
                trustmeter.setText("Trust Meter (" + Math.round(value) + "%)");

                // Progress was reset to 0 just above, so incrementing sets it to the truncated
                // percentage.
                progressBar.incrementProgressBy((int) value);
            }
        }
    }

    /**
     * Downloads the rider's profile image using the id parsed by GetRiderTripInfo, then shows it
     * with rounded corners. Unlike the other tasks, it shows no progress dialog.
     */
    private class GetProfileImage extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpGet httpGet = new HttpGet("https://in.carshare.example/api/v1/user/" + id + "/profileImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                // Cleared first, so a failed request leaves proImg null and onPostExecute leaves
                // the image view untouched.
                proImg = null;
                HttpResponse resp = httpClient.execute(httpGet);
                proImg = EntityUtils.toByteArray(resp.getEntity());
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // The snackbar is posted only while the fragment is still attached to an activity.
                if (getActivity() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                            LL_layout.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            ImageHelper ih = new ImageHelper();
            if(proImg != null) {
                // The decoded bitmap goes through ImageHelper with 200 as the rounding argument.
                // Tapping the result opens the enlarged view from showPic.
                Bitmap proPic = ih.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(proImg, 0, proImg.length), 200);
                iProfileImg.setImageBitmap(proPic);
                iProfileImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPic();
                    }
                });
            }
        }
    }

    /**
     * Removes this rider from the driver's trip. On success it updates the stored counters and
     * navigates back.
     */
    private class Cancel extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2 = new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setMessage("Removing rider from the trip");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost("https://in.carshare.example/api/v1/trip/request/cancel");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type","application/json");

            try {
                JSONObject jobj = new JSONObject();
                // The driver's ids come from sp, and the rider's ids come from this fragment's
                // arguments. cancelledBy marks the driver as the side cancelling.
                jobj.put("driverUserId", sp.getString("userId", null));
                jobj.put("driverTripId", sp.getString("driverId", null));
                jobj.put("riderUserId", user_id);
                jobj.put("riderTripId", tripId);
                jobj.put("cancelledBy", "driver");

                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);

                HttpResponse resp = httpClient.execute(httpPost);
                String rr = EntityUtils.toString(resp.getEntity());
                JSONObject json = new JSONObject(rr);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));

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
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd2.dismiss();

            // Nothing changes on failure. On success the counters change only for "driving", but
            // every "from" value navigates back.
            if (code2 == 200 && status2.equals("success")) {
                if(from.equalsIgnoreCase("driving")) {
                    SharedPreferences.Editor editor = sp.edit();
                    // acceptedList defaults to 1 when absent, so the first decrement then stores
                    // 0. For example, 2 becomes 1 and leaves endDrive alone.
                    editor.putInt("acceptedList", sp.getInt("acceptedList",1) - 1);
                    editor.commit();
                    // The count is read back after the commit. When it reaches 0 and
                    // "completedRider" is true, endDrive is set. For example, 1 becomes 0, and
                    // with completedRider true endDrive becomes true.
                    if (sp.getInt("acceptedList",0) == 0 && sp.getBoolean("completedRider", false)) {
                        editor.putBoolean("endDrive", true);
                        editor.commit();
                    }
                }

                // Triggers the activity's back image click listener to leave this screen.
                da.imgBack.performClick();
            }
        }
    }

    /**
     * Converts a 24-hour hour to 12-hour form. Hour 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1
     * PM and 9 stays 9 AM.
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
        // Minutes are zero-padded to two digits, so 5 becomes "05".
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        // Result has the form "h:mm AM", for example hours 21 and minutes 7 give "9:07 PM".
        aTime = new StringBuilder().append(hours).append(':').append(minutes)
                .append(" ").append(timeSet).toString();
    }
}
