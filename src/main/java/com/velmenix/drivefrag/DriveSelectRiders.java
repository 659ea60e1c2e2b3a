/*
 * Lets a driver page through matching riders fetched from a server, tick riders up to a seat
 * limit, confirm their pickup times and send them a trip request. SearchRiders loads one page at a
 * time and appends to six static parallel lists, which ListAdapterWithCheck renders. Ticking a row
 * copies that row's values into four selection lists tagged with the row position. The accept
 * button checks account flags in shared preferences, tripConformationDialog lists the chosen
 * pickup times, and on YES SendRequest posts the selection and swaps in DriveCurrentDetails.
 * Because the rider lists and page counters are static, a recreated fragment can rebuild its list
 * without fetching again.
 */
package com.velmenix.drivefrag;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.profile.ProfileFrag;
import com.velmenix.utilities.ImageLoader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment whose rows carry checkboxes. The accept button stays hidden until at least one rider
 * is ticked.
 */
public class DriveSelectRiders extends CommonFragment {

    /**
     * Rebuilt after every successful fetch and whenever cached riders are shown again, always over
     * the current static lists.
     */
    ListAdapterWithCheck adapter;
    /**
     * status and code come from the latest SearchRiders response, and status2, code2 and error
     * from the latest SendRequest. name, source and dest are overwritten for each rider parsed.
     * aTime holds the last string built by updateTime.
     */
    String source, dest, name, status = "", status2 = "",
            tripID = "", error, driveid, aTime;
    /**
     * ridercount is the total number of matches reported by the server, which is used to work out
     * the page count.
     */
    Integer ridercount, code = 0, code2 = 0;
    ScrollView scrollView;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True once the number of selected riders has reached maxSeat. Checkbox clicks recompute it.
     */
    Boolean max = false;
    /**
     * count is the total number of pages, page is the last page loaded, and posi is the row whose
     * details were last opened. They are static, so they outlive this fragment instance.
     */
    static Integer count = 1, page = 1, posi = 0;
    /**
     * Read from the fragment arguments and parsed with Integer.parseInt on every checkbox click,
     * so it must hold an integer string.
     */
    public static String maxSeat = "";
    /**
     * Parallel lists: index i in each describes the same rider, namely the display label,
     * start-time label, trip id, user id, raw start time and confirmation text. Each fetched page
     * appends to all six.
     */
    static ArrayList<String> test = new ArrayList<String>(), test1 = new ArrayList<String>(),
            rideid = new ArrayList<String>(), id = new ArrayList<String>(),
            estimatedTime = new ArrayList<String>(),
            timeAlert = new ArrayList<String>();
    /**
     * Selected trip ids. Each map holds "position" and "rideId". This list, selectedId, hEst and
     * htm are appended and trimmed together, so index i refers to the same rider in all four, and
     * SendRequest reads them by shared index.
     */
    ArrayList<HashMap<String, String>> selectedRideId = new ArrayList<HashMap<String, String>>();
    /**
     * Selected rider user ids, keyed "position" and "id".
     */
    ArrayList<HashMap<String, String>> selectedId = new ArrayList<HashMap<String, String>>();
    ListView mListView;
    Button bAccept, bCancel;
    ProgressDialog pd, pd2;
    /**
     * Holder of the row most recently bound in getView. It is shared across rows and only valid
     * within one getView call.
     */
    ViewHolder holder;
    /**
     * Footer row that loads the next page when tapped. It is added or removed depending on whether
     * pages remain.
     */
    View loadMoreView;
    /**
     * Used only to reach tDriveHistory during a refresh and to record namefrag in onResume.
     */
    DriveActivity da;
    LinearLayout LL_layout;
    /**
     * Raw start times of the selected riders, keyed "est", sent as estimatedTime.
     */
    ArrayList<HashMap<String, String>> hEst = new ArrayList<HashMap<String, String>>();
    /**
     * Confirmation lines of the selected riders, keyed "timeAlert", shown by
     * tripConformationDialog.
     */
    ArrayList<HashMap<String, String>> htm = new ArrayList<HashMap<String, String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_drive_select_riders, null);
        da = new DriveActivity();
        Bundle b = getArguments();
        // Arguments are present when the fragment is opened fresh. In that case the seat limit is
        // read and the rider lists and page counters are reset, so an older search does not show.
        // Without arguments the lists kept from earlier are reused in onViewCreated.
        if (b != null) {
            maxSeat = b.getString("maxSeat");
            clearList();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once per view creation. The same instance is passed to addFooterView and
        // removeFooterView.
        loadMoreView = inflater.inflate(R.layout.loadmore_layout, null, false);
        loadMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Loads only while pages remain. For example, with 45 riders count is 3: after
                // pages 1 and 2, a tap loads page 3, and then count <= page, so the footer is
                // removed.
                if (count > page) {
                    if (cd.isConnectingToInternet()) {
                        // Incremented before execute because SearchRiders builds its URL from
                        // page.
                        page++;
                        new SearchRiders().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
            }
        });

        // An empty rideid means nothing is cached, so page 1 is fetched. Otherwise the cached
        // riders are shown again without a network call, and the footer is restored to match the
        // remaining pages.
        if (rideid.isEmpty()) {

            if (cd.isConnectingToInternet()) {
                new SearchRiders().execute();
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        } else {


            adapter = new ListAdapterWithCheck(getActivity(), test, test1, rideid, id, estimatedTime, timeAlert);
            mListView.setAdapter(adapter);
            if (count <= page) {
                mListView.removeFooterView(loadMoreView);
            } else {
                mListView.addFooterView(loadMoreView);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void init(View view) {
        // Binds the views, routes accept clicks to onClick, and wires pull-to-refresh.
        mListView = (ListView) view.findViewById(R.id.listView1);
        bAccept = (Button) view.findViewById(R.id.bAccept);
        bCancel = (Button) view.findViewById(R.id.bCancel);
        coordinatorLayout = (CoordinatorLayout) view
                .findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        bAccept.setOnClickListener(this);
        // Both buttons start hidden. bAccept reappears when the first rider is ticked, and bCancel
        // is not shown again in this class.
        bCancel.setVisibility(View.GONE);
        bAccept.setVisibility(View.GONE);
        setGothicFont(view, new int[]{R.id.dSearchResult, R.id.bAccept});
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(
                R.color.green));
        // A refresh waits 500 ms, then resets paging and selections and fetches page 1 again.
        // tDriveHistory is unclickable for that interval.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                da.tDriveHistory.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the fetch if the fragment is no longer visible when the delayed
                        // task runs. The spinner and tDriveHistory are still restored.
                        if (isVisible()) {
                            if (cd.isConnectingToInternet()) {
                                // Clears both the rider lists and the selections, so earlier ticks
                                // cannot point at rows of the new result.
                                clearListforSwipe();
                                new SearchRiders()
                                        .execute();
                            } else {
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                            }
                        }
                        da.tDriveHistory.setClickable(true);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 500);
            }
        });
        // Pull-to-refresh is enabled only while the scroll view sits at the top. Returning false
        // leaves the touch to be handled by the child views as usual.
        LL_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scrollView.getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bAccept:
                // Minute precision. Both the current time and the deadline are reduced to this
                // format before they are compared.
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                final Calendar currentTime = Calendar.getInstance();

                // Corporate users must have corpEmailStatus and mobileStatus set, while others
                // need only mobileStatus. Each failed check opens showDialog with a condition
                // string that decides what its button does.
                if (sp.getBoolean("corpUser", false)) {

                    if (sp.getBoolean("corpEmailStatus", false)) {
                        if (sp.getBoolean("mobileStatus", false)) {
                            try {


                                // This pattern matches Date.toString output. Parsing that output
                                // and reformatting it with timeFormat drops the seconds.
                                SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                                Date current = formatter.parse(currentTime.getTime().toString());
                                String currentTimeStr = timeFormat.format(current);
                                Date currentDT = timeFormat.parse(currentTimeStr);

                                // Accounts older than one day must be registered before sending requests
                                Date expectingTime = timeFormat.parse(sp.getString("createdAt", "2015-05-01 00:00"));
                                // The calendar is reused here, so from this point it holds
                                // createdAt plus one day instead of the current time. For example,
                                // an account created at 10:00 gets a deadline of 10:00 the next
                                // day.
                                currentTime.setTime(expectingTime);
                                currentTime.add(Calendar.DATE, 1);
                                Date same = formatter.parse(currentTime.getTime().toString());
                                String createdTimeStr = timeFormat.format(same);
                                Date createdDT = timeFormat.parse(createdTimeStr);

                                // After the deadline regStatus must be true before the
                                // confirmation opens. At or before the deadline, the confirmation
                                // opens directly.
                                if (currentDT.compareTo(createdDT) > 0) {

                                    if (sp.getBoolean("regStatus", false)) {
                                        tripConformationDialog(htm);
                                    } else {
                                        showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.", "corp");
                                    }
                                } else {
                                    tripConformationDialog(htm);
                                }

                            } catch (ParseException e) {
                                // If the current time or createdAt cannot be parsed, the exception
                                // is only printed and no dialog opens.
                                e.printStackTrace();
                            }


                        } else {
                            showDialog("Please validate your mobile number in Profile to continue RideShare", "mobile");
                        }

                    } else {
                        showDialog("Please validate your company email id or educational institute mail id by clicking the link sent to you", "corp");
                    }

                } else {
                    // Same deadline and registration checks as the corporate branch, without the
                    // email check.
                    if (sp.getBoolean("mobileStatus", false)) {

                        try {


                            SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                            Date current = formatter.parse(currentTime.getTime().toString());
                            String currentTimeStr = timeFormat.format(current);
                            Date currentDT = timeFormat.parse(currentTimeStr);

                            // Accounts older than one day must be registered before sending requests
                            Date expectingTime = timeFormat.parse(sp.getString("createdAt", "2015-05-01 00:00"));
                            currentTime.setTime(expectingTime);
                            currentTime.add(Calendar.DATE, 1);
                            Date same = formatter.parse(currentTime.getTime().toString());
                            String createdTimeStr = timeFormat.format(same);
                            Date createdDT = timeFormat.parse(createdTimeStr);

                            if (currentDT.compareTo(createdDT) > 0) {

                                if (sp.getBoolean("regStatus", false)) {
                                    tripConformationDialog(htm);
                                } else {
                                    showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.", "corp");
                                }
                            } else {
                                tripConformationDialog(htm);
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    } else {
                        showDialog("Please validate your mobile number in Profile to continue RideShare", "mobile");
                    }

                }
                break;
            default:
                break;
        }

    }


    /**
     * Shows one centred green line per selected rider from htime's "timeAlert", for example "name
     * 6:30 PM". The layout's two buttons are relabelled: NO just dismisses, and YES dismisses and
     * starts SendRequest if online.
     */
    void tripConformationDialog(ArrayList<HashMap<String, String>> htime) {
        final Dialog conformDialog = new Dialog(getActivity());
        conformDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        conformDialog.setCanceledOnTouchOutside(false);
        conformDialog.setContentView(getActivity().getLayoutInflater().inflate(
                R.layout.dialog_update_cancel, null));
        TextView t_info = (TextView) conformDialog.findViewById(R.id.t_info);
        Button bLater = (Button) conformDialog.findViewById(R.id.bLater);
        Button bCancel = (Button) conformDialog.findViewById(R.id.bCancel);
        LinearLayout containerLayout = (LinearLayout) conformDialog
                .findViewById(R.id.container);
        // Drops whatever the layout placed in the container, so only the rider lines appear.
        containerLayout.removeAllViews();
        for (int i = 0; i < htime.size(); i++) {
            TextView nameAndTime = new TextView(conformDialog.getContext());
            nameAndTime.setText(htime.get(i).get("timeAlert"));
            nameAndTime.setTextSize(18);
            nameAndTime.setTextColor(getResources().getColor(R.color.green));
            nameAndTime.setGravity(Gravity.CENTER);
            nameAndTime.setTypeface(containerFont);
            containerLayout.addView(nameAndTime);
        }
        setGothicFont(conformDialog, new int[]{R.id.t_info,
                R.id.bLater, R.id.bCancel});
        t_info.setText("Are you okay with the following Rider's PickUp time");
        bLater.setText("NO");
        bLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conformDialog.dismiss();
            }
        });
        bCancel.setText("YES");
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conformDialog.dismiss();
                if (cd.isConnectingToInternet()) {
                    new SendRequest().execute();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        });
        conformDialog.show();
    }

    /**
     * Posts the driver's trip together with every selected rider's user id, trip id and estimated
     * time. It then switches screens on success or shows the server error.
     */
    private class SendRequest extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2 = new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            // The non-cancelable dialog blocks further taps until onPostExecute dismisses it.
            pd2.setCancelable(false);
            pd2.setMessage("Sending Request");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both the connection and read timeouts are 8000 ms. A timeout lands in the first
            // catch below.
            int timeoutConnection = 8000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/trip/request/add");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("driverUserId", sp.getString("userId", null));
                jobj.put("driverTripId", sp.getString("driverId", null));
                JSONArray riders = new JSONArray();
                // Iterates by selectedId's size and reads selectedRideId and hEst at the same
                // index, so the three lists must stay the same length and order.
                for (int i = 0; i < selectedId.size(); i++) {
                    JSONObject set = new JSONObject();
                    set.put("riderUserId", selectedId.get(i).get("id"));
                    set.put("riderTripId", selectedRideId.get(i).get("rideId"));
                    set.put("estimatedTime", hEst.get(i).get("est"));
                    riders.put(set);
                }
                jobj.put("riders", riders);
                jobj.put("requestInitiatedBy", "100");
                Log.d("jobj", jobj.toString());
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                // Both values are stored in fields for onPostExecute. If parsing fails before
                // these lines run, the fields keep whatever a previous request left.
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
                if (code2 == 400 && status2.equals("failure")) {
                    error = json.getString("error");
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs off the main thread, so the snackbar and the visibility
                // change are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });

            } catch (IOException e) {
                // Other I/O and JSON failures are only printed. onPostExecute then acts on code2
                // and status2 as they currently stand.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
            pd2.dismiss();

            // On success the fragment is replaced by DriveCurrentDetails. commitAllowingStateLoss
            // lets the swap happen even if the activity has already saved its state.
            if (code2 == 200 && status2.equals("success")) {
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_container,
                                new DriveCurrentDetails()).commitAllowingStateLoss();
            } else if (code2 == 400 && status2.equals("failure")) {
                // The server's error text is shown with " in your car" appended.
                snackBarOnly(error + " in your car");
            }

        }
    }

    /**
     * Fetches page `page` of matches for the driver trip stored under "driverId" and appends each
     * rider to the static lists. The list is then rebuilt on the main thread.
     */
    private class SearchRiders extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the requested page comes back with an empty riders array. It triggers the "No
         * more matches" dialog.
         */
        Boolean noRiders = false;
        String company = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Searching Matches...");
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int timeoutConnection = 8000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1"
                    + "/trip/driver/" + sp.getString("driverId", null)
                    + "/matches/" + page);
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                // Only a 200 success response is parsed. Any other response leaves the lists
                // unchanged, and onPostExecute does nothing.
                if (code == 200 && status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");
                    // A missing count is treated as zero, which yields zero pages, so the footer
                    // is removed.
                    if (data.has("count")) {
                        ridercount = data.getInt("count");
                    } else {
                        ridercount = 0;
                    }
                    // 20 riders per page
                    count = ridercount / 20;
                    // Rounds up. For example, 45 / 20 = 2 with remainder 5 gives 3 pages, 40 gives
                    // exactly 2, and 0 gives 0.
                    if (ridercount % 20 != 0) {
                        count++;
                    }
                    JSONArray riders = data.getJSONArray("riders");
                    if (riders.length() == 0) {
                        noRiders = true;
                    }
                    // Every rider appends one entry to each of the six lists in the same order,
                    // which keeps them parallel.
                    for (int i = 0; i < riders.length(); i++) {
                        JSONObject user = riders.getJSONObject(i);
                        JSONObject userDetails = user.getJSONObject("userId");
                        name = userDetails.getString("fname") + " "
                                + userDetails.getString("lname");
                        source = user.getString("sourceName");
                        dest = user.getString("destinationName");
                        // The label becomes "first last - entityName" when the user has an entity
                        // name, and plain "first last" otherwise.
                        if (userDetails.has("entityName")) {
                            company = userDetails.optString("entityName");
                            test.add(new StringBuilder(name + " - " + company)
                                    .toString());
                        } else {
                            test.add(new StringBuilder(name).toString());
                        }

                        // Takes the clock part after "T" and splits it on ":". If that part is
                        // 18:30:00, then hr is 18 and min is 30, and updateTime gives "6:30 PM".
                        // No time-zone conversion is applied.
                        String t = user.getString("tripStartTime")
                                .split("T")[1];
                        String[] tim = t.split(":");
                        int hr, min;
                        hr = Integer.parseInt(tim[0]);// get hours
                        min = Integer.parseInt(tim[1]);// get minutes

                        test1.add(new StringBuilder("Start time - "
                                + updateTime(hr, min)).toString());
                        rideid.add(user.getString("_id"));
                        id.add(userDetails.getString("_id"));
                        // The unformatted start time is kept, because SendRequest sends it back as
                        // estimatedTime.
                        estimatedTime.add(user.getString("tripStartTime"));
                        // Text shown in the pickup confirmation, for example "first last 6:30 PM".
                        timeAlert.add(name + " " + updateTime(hr, min));
                    }

                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Shown on the UI thread. LL_layout is hidden because no list was loaded.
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
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
            pd.dismiss();
            // On success the layout is shown, the adapter is rebuilt over the now longer lists,
            // and the footer is synced with the remaining pages.
            if (code == 200 && status.equals("success")) {
                LL_layout.setVisibility(View.VISIBLE);

                if (noRiders) {
                    showDialog("No more matches found! Please check later", "match");
                }
                adapter = new ListAdapterWithCheck(getActivity(), test, test1, rideid, id, estimatedTime, timeAlert);
                mListView.setAdapter(adapter);

                if (count <= page) {
                    mListView.removeFooterView(loadMoreView);
                } else if (mListView.getFooterViewsCount() == 0) {
                    mListView.addFooterView(loadMoreView);
                }
                adapter.notifyDataSetChanged();


            }

        }
    }

    /**
     * Resets paging and the six rider lists by assigning new lists, so an existing adapter keeps
     * pointing at the old ones. Selections, max and the accept button are left as they are, unlike
     * clearListforSwipe.
     */
    public void clearList() {
        page = 1;
        count = 1;
        test = new ArrayList<String>();
        test1 = new ArrayList<String>();
        rideid = new ArrayList<String>();
        id = new ArrayList<String>();
        timeAlert = new ArrayList<String>();
        estimatedTime = new ArrayList<String>();
    }


    /**
     * Caches a row's child views in the row tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView tName, tPlace, tProj, tDist;
        ImageView iDefault, iDetail;
        LinearLayout lDetail, lWhole;
        CheckBox checkBox;
    }

    /**
     * Renders rider rows from the lists handed to its constructor and keeps the selection lists in
     * step with the checkboxes. It reads those lists directly, so appends made through the same
     * list objects are visible to it.
     */
    public class ListAdapterWithCheck extends BaseAdapter {

        /**
         * The defaults are replaced in the constructor.
         */
        List<String> name = new ArrayList<String>(), place = new ArrayList<String>(), rideid = new ArrayList<String>(), id = new ArrayList<String>(), est = new ArrayList<String>(), timeAlert = new ArrayList<String>();
        Context context;

        public ListAdapterWithCheck(Context con, List<String> name, List<String> place, List<String> rideid, List<String> id, List<String> est, List<String> timeAlert) {
            context = con;
            this.name = name;
            this.place = place;
            this.rideid = rideid;
            this.id = id;
            this.est = est;
            this.timeAlert = timeAlert;
        }

        @Override
        public int getCount() {
            // The row count follows the name list. The other lists are indexed by the same
            // position and must be at least as long.
            return name.size();
        }

        @Override
        public Object getItem(int position) {
            return name.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Scans the selections for a matching "position" string. This is how a recycled row learns
         * whether its rider is ticked.
         */
        private boolean isSelectedPosition(int position) {
            for (HashMap<String, String> ride : selectedRideId) {
                if (String.valueOf(position).equals(ride.get("position"))) {
                    return true;
                }
            }
            return false;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                holder = new ViewHolder();
                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.lDetail = (LinearLayout) convertView.findViewById(R.id.lDetail);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                holder.lWhole = (LinearLayout) convertView.findViewById(R.id.listItemClick);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The selection state is stored in the tag and applied only after the click listener
            // is set. setChecked does not fire OnClickListener, so restoring the state never adds
            // entries.
            holder.checkBox.setTag(isSelectedPosition(position) ? "true" : "false");
            // The profile image is requested only when storage permission is granted. Otherwise
            // the image the layout supplies stays.
            if (holder.iDefault != null && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String idforurl = "https://api.rideshare.example/api/v1/user/" + id.get(position) + "/profileImage";
                ImageLoader imgLoader = new ImageLoader(getActivity());
                imgLoader.DisplayImage(idforurl, R.drawable.ic_launcher, holder.iDefault);

            }


            holder.checkBox.setVisibility(View.VISIBLE);
            holder.tProj.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already reflects the new state when the click listener runs.
                    if (((CheckBox) v).isChecked()) {
                        // For example, with maxSeat "3" and 2 riders selected there is room, but
                        // with 3 selected the limit is reached. A maxSeat of "0" always counts as
                        // full.
                        if ((selectedRideId.size() < Integer.parseInt(maxSeat))
                                && (Integer.parseInt(maxSeat) > 0)) {
                            max = false;
                        } else {
                            max = true;
                        }
                        if (!max) {

                            bAccept.setVisibility(View.VISIBLE);
                            if ((selectedRideId.size() < Integer.parseInt(maxSeat))) {

                                // Four maps with the same position are appended in the same order,
                                // so the selection lists stay aligned by index.
                                HashMap<String, String> ride = new HashMap<String, String>();
                                ride.put("position", String.valueOf(position));
                                ride.put("rideId", rideid.get(position));

                                selectedRideId.add(ride);
                                HashMap<String, String> ids = new HashMap<String, String>();
                                ids.put("position", String.valueOf(position));
                                ids.put("id", id.get(position));

                                selectedId.add(ids);
                                HashMap<String, String> et = new HashMap<String, String>();
                                et.put("position", String.valueOf(position));
                                et.put("est", est.get(position));

                                hEst.add(et);
                                HashMap<String, String> htme = new HashMap<String, String>();
                                htme.put("position", String.valueOf(position));
                                htme.put("timeAlert", timeAlert.get(position));

                                htm.add(htme);
                                // Recomputed after the add, so max turns true as soon as the last
                                // seat is taken.
                                if ((selectedRideId.size() < Integer.parseInt(maxSeat))) {
                                    max = false;
                                } else {
                                    max = true;
                                }
                            } else {
                                max = true;
                            }

                        } else {
                            // Reverts the tick the user just made, because no seat is left.
                            if (((CheckBox) v).isChecked()) {
                                ((CheckBox) v).setChecked(false);
                            }

                            snackBarOnly("Already seats are filled!!");
                        }

                    } else {

                        // Unticking drops the entries whose position matches this row from each
                        // selection list.
                        for (int i = 0; i < selectedRideId.size(); i++) {
                            String pos = selectedRideId.get(i).get("position");
                            if (pos.equals(String.valueOf(position))) {
                                selectedRideId.remove(i);
                            }
                        }
                        for (int i = 0; i < selectedId.size(); i++) {
                            String pos = selectedId.get(i).get("position");
                            if (pos.equals(String.valueOf(position))) {
                                selectedId.remove(i);
                            }
                        }
                        for (int i = 0; i < hEst.size(); i++) {
                            String pos = hEst.get(i).get("position");
                            if (pos.equals(String.valueOf(position))) {
                                hEst.remove(i);
                            }
                        }
                        for (int i = 0; i < htm.size(); i++) {
                            String pos = htm.get(i).get("position");
                            if (pos.equals(String.valueOf(position))) {
                                htm.remove(i);
                            }
                        }

                        // Recomputed from the remaining selections, so freeing a seat allows a new
                        // tick.
                        max = ((selectedRideId.size() >= Integer
                                .parseInt(maxSeat)));

                        // The accept button is hidden once nothing remains selected.
                        if (selectedRideId.isEmpty()) {
                            bAccept.setVisibility(View.GONE);
                        }
                    }
                }
            });

            holder.iDefault.setVisibility(View.VISIBLE);
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.iDetail.setColorFilter(getResources().getColor(R.color.green),
                    PorterDuff.Mode.SRC_ATOP);
            // Opens DriveRiderFullDetails for this row's user and trip, but not while a refresh is
            // running. The Constants flags mark the screen as opened from the search list.
            holder.lDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        posi = position;
                        Bundle b = new Bundle();
                        b.putString("user_id", id.get(position));
                        b.putString("tripId", rideid.get(position));
                        Constants.fromSearch = true;
                        Constants.fromCurrent = false;
                        Constants.fromDriving = false;
                        DriveRiderFullDetails drfd = new DriveRiderFullDetails();
                        drfd.setArguments(b);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, drfd).commitAllowingStateLoss();
                    }
                }
            });


            // Applies the state recorded in the tag, so a recycled view does not show the tick of
            // the row it last displayed.
            if (holder.checkBox.getTag().equals("true")) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }


            return convertView;
        }
    }

    /**
     * condition decides what the button does: "mobile" opens ProfileActivity, "match" goes back,
     * and any other value, such as "corp", calls clearProfileData on a new ProfileFrag. Case is
     * ignored in the comparison.
     */
    private void showDialog(String information, final String condition) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(
                R.layout.dialog_congrats, null));
        TextView t_info = (TextView) info.findViewById(R.id.t_info);
        t_info.setText(information);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        t_info.setTypeface(containerFont);
        cancel.setTypeface(containerFont);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
                if (condition.equalsIgnoreCase("mobile")) {
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                } else if (condition.equalsIgnoreCase("match")) {
                    getActivity().onBackPressed();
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
        // Records this fragment's class name on da each time it resumes.
        da.namefrag = getClass().getName();
    }

    /**
     * Converts 24-hour values to 12-hour text with minutes padded to two digits and hours left
     * unpadded. For example, 0:05 gives "12:05 AM", 9:00 gives "9:00 AM", 12:30 gives "12:30 PM"
     * and 18:07 gives "6:07 PM". The result is also stored in aTime.
     */
    private String updateTime(int hours, int mins) {

        String timeSet;
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12)
            timeSet = "PM";
        else
            timeSet = "AM";

        String minutes;
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();

        return aTime;
    }

    /**
     * Left empty, because rows handle their own clicks through the checkbox and detail listeners.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    /**
     * A full reset for pull-to-refresh. It restores paging and the rider lists, drops every
     * selection and clears max, and hides the accept button so the new result starts with nothing
     * ticked.
     */
    private void clearListforSwipe() {

        page = 1;
        count = 1;
        test = new ArrayList<String>();
        test1 = new ArrayList<String>();
        rideid = new ArrayList<String>();
        timeAlert = new ArrayList<String>();
        id = new ArrayList<String>();
        estimatedTime = new ArrayList<String>();
        bAccept.setVisibility(View.GONE);
        max = false;
        selectedRideId = new ArrayList<HashMap<String, String>>();
        selectedId = new ArrayList<HashMap<String, String>>();
        hEst = new ArrayList<HashMap<String, String>>();
        htm = new ArrayList<HashMap<String, String>>();
    }

}
