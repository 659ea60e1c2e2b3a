/*
 * Shows a carbon-saving summary: a total passed in through the fragment arguments and a list of
 * recent completed trips, each with its time, a date label, a route and its CO2 figure. The list
 * is filled only after the shared-element enter transition ends (API 21+ with a transition), or at
 * once otherwise. It reuses MoneySaved.personal when that shared static list already holds
 * entries; otherwise it downloads trips with Co2ReduDetails and, for car owners, chains
 * Co2ReduDetails2 for their passenger trips, so both tasks append to the same list. The serverCall
 * field always points at the task currently running, so onStop can cancel it, and every failure or
 * cancellation clears the shared list. Once the data is ready, a circular reveal animates the list
 * in, and the back key ends the activity through the transition.
 */
package com.velmenix.dashboardicons;

import android.animation.Animator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.transition.Transition;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.beanclass.PersonalAchievements;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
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

public class Co2Redu extends CommonFragment {
    TextView co2_1, co2_2;
    TextView totsave;
    ListAdapter list;
    ListView lv;
    ViewHolder holder;
    /**
     * Scratch strings written by the background tasks and by updateTime; co2Redu holds the total
     * read from the arguments in onCreateView.
     */
    String time, date, co2Redu, aTime;
    LinearLayout LL_layout;
    /**
     * Holds whichever download task was started last, first Co2ReduDetails and then
     * Co2ReduDetails2, so that onStop cancels the one still in flight.
     */
    AsyncTask<Void, Void, Void> serverCall;
    ProgressBar pb;
    ScrollView sv;

    /**
     * The empty and zero defaults make the success checks in onPostExecute fail when a request
     * throws before these fields are assigned.
     */
    String status2 = "", status = "";
    Integer code = 0, code2 = 0;
    /**
     * Empty list given to the first adapter, so the ListView has an adapter before any trip data
     * exists.
     */
    List<PersonalAchievements> empty = new ArrayList<>();
    Runnable run = new Runnable() {
        @Override
        public void run() {

        }
    };
    /**
     * Geometry for the circular reveal, recomputed on each revealAnim call; len is not read in
     * this class.
     */
    int centerX, centerY, startRadius, endRadius, len;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_co2_redu, null);
        // Throws if the fragment was created without an arguments bundle; a missing "value" key
        // leaves co2Redu null, which onViewCreated then shows as "null KGS".
        co2Redu = getArguments().getString("value");
        return view;
    }

    @Override
    public void init(View view) {
        // Binds the views and applies containerFont; it has to run before onViewCreated, which
        // writes to totsave straight away.
        totsave = (TextView) view.findViewById(R.id.total_cs);
        co2_1 = (TextView) view.findViewById(R.id.co2_1);
        co2_2 = (TextView) view.findViewById(R.id.co2_2);
        lv = (ListView) view.findViewById(R.id.listView_co2Redu);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        pb = (ProgressBar) view.findViewById(R.id.progressBar);
        sv = (ScrollView) view.findViewById(R.id.scrollView);

        totsave.setTypeface(containerFont);
        co2_1.setTypeface(containerFont);
        co2_2.setTypeface(containerFont);

    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        totsave.setText(co2Redu + " KGS");

        // The empty adapter is replaced by one backed by MoneySaved.personal once data is
        // available.
        list = new ListAdapter(getActivity(), empty);
        lv.setAdapter(list);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Waiting for the shared-element transition to end keeps the reveal animation and list
            // updates from running while the enter animation is still moving views.
            Transition transition = getActivity().getWindow().getSharedElementEnterTransition();
            if (transition != null) {
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {

                        // The list is filled only here when a transition exists, so
                        // onTransitionEnd is the single trigger for populateList in that case.
                        populateList();
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(Transition transition) {

                    }

                    @Override
                    public void onTransitionResume(Transition transition) {

                    }
                });
            } else {
                populateList();
            }
        } else {
            populateList();
        }
    }

    private void populateList() {

        // A non-empty shared list is treated as already loaded and shown without a network call;
        // an empty one forces a download.
        if (MoneySaved.personal.size() <= 0) {
            if (cd.isConnectingToInternet()) {
                serverCall = new Co2ReduDetails();
                serverCall.execute();
            } else {
                // With no connection nothing is fetched, and the list keeps the empty adapter set
                // in onViewCreated.
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        } else {
            // The adapter keeps a reference to MoneySaved.personal rather than a copy, so it shows
            // whatever that list holds when it draws.
            list = new ListAdapter(getActivity(), MoneySaved.personal);
            lv.setAdapter(list);
            list.notifyDataSetChanged();
            revealAnim();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused, or the key listener below never receives
        // the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();

        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = true;
                // Back is consumed here; every other key returns false so normal handling
                // continues.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21+ the activity ends after reversing the shared-element
                        // transition; older versions just finish.
                        reverseRevealAnim();
                    } else {
                        getActivity().finish();
                    }
                } else {
                    handled = false;
                }
                return handled;
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a pending or running task is cancelled; with cancel(true), AsyncTask calls
        // onCancelled instead of onPostExecute, so the list is cleared and never shown.
        if (serverCall != null
                && (serverCall.getStatus() == AsyncTask.Status.RUNNING || serverCall
                .getStatus() == AsyncTask.Status.PENDING)) {
            serverCall.cancel(true);
        }
    }

    /**
     * Downloads the last completed trips for the current user, using the driver endpoint for car
     * owners and the rider endpoint otherwise, and appends the accepted ones to
     * MoneySaved.personal.
     */
    private class Co2ReduDetails extends AsyncTask<Void, Void, Void> {
        /**
         * The isCarOwner preference must equal exactly "true"; a missing preference defaults to
         * "false" and selects the rider path.
         */
        String string = "true";
        Boolean carOwner;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();

            // Both the connect timeout and the socket read timeout are 8000 ms; running past
            // either lands in the timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet;

            if (sp.getString("isCarOwner", "false").equals(string)) {

                // The user id and token are read from preferences on each run, so they reflect the
                // current stored session.
                httpGet = new HttpGet("https://in.carshare.example/api/v1/driver/" + sp.getString("userId", null) + "/lastTenCompletedTrip");
            } else {

                httpGet = new HttpGet("https://in.carshare.example/api/v1/rider/" + sp.getString("userId", null) + "/lastTenCompletedTrip");

            }

            // Both headers go with every request; the token header is set even when the preference
            // is absent.
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String jsonString = EntityUtils.toString(resp.getEntity());
                JSONObject json = new JSONObject(jsonString);
                status = json.getString("status");
                // The code arrives as a JSON string and is parsed to an int; the data array is
                // read only when it is 200 and status is exactly "success".
                code = Integer.parseInt(json.getString("code"));
                if (code == Integer.parseInt("200") && status.equals("success")) {

                    JSONArray data = (JSONArray) json.getJSONArray("data");
                    carOwner = sp.getString("isCarOwner", "false").equals(string);

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);
                        // Only the three listed trip statuses are kept; entries with any other
                        // status are skipped.
                        if (jsonObject.getString("status").equals("TRIP_COMPLETED") || jsonObject.getString("status").equals("RIDE_AND_SETTLED")
                                || jsonObject.getString("status").equals("RIDE_COMPLETED")) {
                            time = jsonObject.getString("tripStartTime");
                            // tripStartTime is split on "T": the part before it is split on "-"
                            // into year, month and day, and the part after on ":", whose first two
                            // pieces are the hour and minute. A time part of "18:45:00" gives hr
                            // 18 and min 45, which updateTime turns into "6:45 PM".
                            String[] values = time.split("T");
                            String t = values[1];
                            String[] tim = t.split(":");
                            int hr = Integer.parseInt(tim[0]);
                            int min = Integer.parseInt(tim[1]);
                            String[] dat = values[0].split("-");
                            String yy = dat[0];
                            String mm = dat[1];
                            String dd = dat[2];
                            // The date is reordered to day/month/year for display.
                            date = dd + "/" + mm + "/" + yy;
                            PersonalAchievements personalAchievements;
                            // Both branches build the same record; only the date label differs,
                            // with " - (On Drive)" added for car owners.
                            if (carOwner) {
                                personalAchievements = new PersonalAchievements(updateTime(hr, min), date, jsonObject.optString("co2Saved"), jsonObject.optString("moneySaved"), date + " - (On Drive)", jsonObject.optString("sourceName") + " to " + jsonObject.optString("destinationName"), jsonObject.optString("fuelSaved"), jsonObject.optString("friends"));
                            } else {
                                personalAchievements = new PersonalAchievements(updateTime(hr, min), date, jsonObject.optString("co2Saved"), jsonObject.optString("moneySaved"), date, jsonObject.optString("sourceName") + " to " + jsonObject.optString("destinationName"), jsonObject.optString("fuelSaved"), jsonObject.optString("friends"));
                            }

                            MoneySaved.personal.add(personalAchievements);
                        }
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                MoneySaved.clearPersonalDashboard();
                // doInBackground runs off the main thread, so the snackbar is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (JSONException e) {
                // JSON errors, such as a missing status, code or tripStartTime field, clear the
                // shared list like the network errors below.
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();

            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            } catch (IOException e1) {
                e1.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("driver Call", "cancelled");
            // Clearing on cancel means the next populateList finds an empty list and downloads
            // again instead of showing a partial one.
            MoneySaved.clearPersonalDashboard();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress bar is hidden whatever the result; on failure the list keeps its
            // current adapter.
            pb.setVisibility(View.GONE);

            if (code == Integer.parseInt("200") && status.equals("success")) {

                // car owners also get their rides as a passenger
                if (sp.getString("isCarOwner", "false").equals(string)) {

                    if (cd.isConnectingToInternet()) {
                        // The next task is stored in serverCall so onStop can still cancel it; its
                        // trips are appended after this task's driver trips.
                        serverCall = new Co2ReduDetails2();
                        serverCall.execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");

                    }
                } else {
                    // Riders need only one request, so the list is shown and revealed here.
                    list = new ListAdapter(getActivity(), MoneySaved.personal);
                    lv.setAdapter(list);
                    list.notifyDataSetChanged();
                    revealAnim();
                }

            }
        }
    }

    /**
     * Downloads the passenger trips of a car owner and appends them to MoneySaved.personal,
     * labelling each date " - (On Ride)".
     */
    private class Co2ReduDetails2 extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();

            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet;

            httpGet = new HttpGet("https://in.carshare.example/api/v1/rider/" + sp.getString("userId", null) + "/lastTenCompletedTrip");

            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String jsonString = EntityUtils.toString(resp.getEntity());
                JSONObject json = new JSONObject(jsonString);
                // Kept apart from status and code so this response does not overwrite the first
                // task's result fields.
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));

                if (code2 == Integer.parseInt("200") && status2.equals("success")) {

                    JSONArray data = (JSONArray) json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);

                        if (jsonObject.getString("status").equals("TRIP_COMPLETED") || jsonObject.getString("status").equals("RIDE_AND_SETTLED")
                                || jsonObject.getString("status").equals("RIDE_COMPLETED")) {
                            time = jsonObject.getString("tripStartTime");
                            String[] values = time.split("T");
                            String t = values[1];
                            String[] tim = t.split(":");
                            int hr = Integer.parseInt(tim[0]);
                            int min = Integer.parseInt(tim[1]);
                            String[] dat = values[0].split("-");
                            String yy = dat[0];
                            String mm = dat[1];
                            String dd = dat[2];
                            date = dd + "/" + mm + "/" + yy;

                            // Unlike Co2ReduDetails, every accepted entry here gets the ride
                            // label, because this task only ever calls the rider endpoint.
                            PersonalAchievements personalAchievements = new PersonalAchievements(updateTime(hr, min), date, jsonObject.optString("co2Saved"), jsonObject.optString("moneySaved"), date + " - (On Ride)", jsonObject.optString("sourceName") + " to " + jsonObject.optString("destinationName"), jsonObject.optString("fuelSaved"), jsonObject.optString("friends"));
                            MoneySaved.personal.add(personalAchievements);

                        }
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                MoneySaved.clearPersonalDashboard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();

            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            } catch (IOException e1) {
                e1.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("rider Call", "cancelled");
            MoneySaved.clearPersonalDashboard();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pb.setVisibility(View.GONE);

            if (code == Integer.parseInt("200") && status.equals("success")) {
                // Builds a new adapter over the shared list, which now holds the driver trips and
                // then the passenger trips.
                ListAdapter list = new ListAdapter(getActivity(), MoneySaved.personal);
                lv.setAdapter(list);
                list.notifyDataSetChanged();
                revealAnim();
            }
        }
    }

    private void revealAnim() {

        // Skipped when the fragment is not visible, for example when a task finishes after the
        // user has left the screen.
        if (isVisible()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // hide the list before revealing it
                lv.setVisibility(View.GONE);

                // get the center for the clipping circle
                centerX = (lv.getLeft() + lv.getRight()) / 2;
                // The centre is the midpoint of the list's left/right and top/bottom bounds.
                centerY = (lv.getTop() + lv.getBottom()) / 2;

                // get the final radius for the clipping circle
                startRadius = 0;
                // The larger side is used as the final radius; a list 1080 wide and 1500 high
                // gives 1500.
                endRadius = Math.max(lv.getWidth(), lv.getHeight());

                // Creating the animator needs an attached view, so a detached fragment leaves the
                // list hidden.
                if (!isDetached()) {
                    // create the animator for this view (the start radius is zero)
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(lv, centerX, centerY, startRadius, endRadius);

                    // make the view visible and start the animation
                    lv.setVisibility(View.VISIBLE);
                    anim.start();
                }
            }
        }
    }

    private void reverseRevealAnim() {
        // Ends the activity by running the shared-element return transition where one exists.
        getActivity().supportFinishAfterTransition();
    }

    /**
     * Converts a 24-hour hour and a minute into 12-hour text. Hour 0 becomes 12 AM, hours 1 to 11
     * stay AM, 12 stays PM, and 13 to 23 lose 12 and become PM; minutes under 10 get a leading
     * zero. For example, 0 and 5 give "12:05 AM", 12 and 0 give "12:00 PM", and 23 and 59 give
     * "11:59 PM".
     */
    public String updateTime(int hours, int mins) {

        String timeSet = "";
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


        String minutes = "";
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        // Append in a StringBuilder
        aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();

        // The result is also left in the aTime field.
        return aTime;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Caches the four row TextViews in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView tDate, tFromTo, tTime, tco2Redu;
    }

    public class ListAdapter extends BaseAdapter {
        Context context;
        List<PersonalAchievements> personal = new ArrayList<>();

        public ListAdapter(Context con, List<PersonalAchievements> personal) {
            context = con;
            // This stores the caller's list reference, so the field's initial empty ArrayList is
            // replaced, and later changes to the passed list show after notifyDataSetChanged.
            this.personal = personal;
        }

        @Override
        public int getCount() {
            return personal.size();
        }

        @Override
        public Object getItem(int position) {
            return personal.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_co2_redu, null);

                // holder is a field of the fragment shared by all rows; it stays valid because it
                // is reassigned at the start of every getView call before use.
                holder = new ViewHolder();
                holder.tDate = (TextView) convertView.findViewById(R.id.lvDate);
                holder.tFromTo = (TextView) convertView.findViewById(R.id.lvFromTo);
                holder.tTime = (TextView) convertView.findViewById(R.id.lvTime);
                holder.tco2Redu = (TextView) convertView.findViewById(R.id.lvCo2);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row reads the PersonalAchievements at its position and adds the " KGS" suffix
            // to the CO2 value.
            holder.tFromTo.setText(personal.get(position).getName());
            holder.tDate.setText(personal.get(position).getPlace());
            holder.tTime.setText(personal.get(position).getTime());
            holder.tco2Redu.setText(personal.get(position).getCo2() + " KGS");

            // The font is set on every bind, for new and recycled rows alike.
            holder.tFromTo.setTypeface(containerFont);
            holder.tDate.setTypeface(containerFont);
            holder.tTime.setTypeface(containerFont);
            holder.tco2Redu.setTypeface(containerFont);

            return convertView;
        }
    }
}
