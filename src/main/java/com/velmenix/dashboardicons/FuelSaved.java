/*
 * Fragment that shows a total fuel-saved figure passed in its arguments, above a list of recent
 * trips with the fuel each one saved. onViewCreated calls populateList, either when the
 * shared-element enter transition ends or right away. populateList reuses the static
 * MoneySaved.personal list when it has entries, and otherwise starts FuelSavedDetails. For car
 * owners that task chains FuelSavedDetails2, and both tasks append to the same static list before
 * a new adapter is built and a circular reveal plays. The back key finishes the activity through
 * its return transition, and onStop cancels whichever task serverCall holds at that moment.
 */
package com.velmenix.dashboardicons;

import android.animation.Animator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import org.apache.http.client.HttpClient;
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

/**
 * Uses the inherited members sp, cd, containerFont, coordinatorLayout, snackBarWithButton and
 * runOnUiThread. onViewCreated dereferences totsave and lv, so init must have bound the views
 * before it runs.
 */
public class FuelSaved extends CommonFragment{

    ListView lv;
    /**
     * Holds the task currently in flight. FuelSavedDetails replaces it with FuelSavedDetails2 when
     * it chains, so onStop cancels the latest request rather than the finished one.
     */
    AsyncTask<Void, Void, Void> serverCall;
    TextView totsave, fuel1, fuel2;
    /**
     * status and code are written by FuelSavedDetails on its worker thread and read in its
     * onPostExecute. They start as "" and 0, so the success check fails when the request breaks
     * before they are assigned.
     */
    String fuelSaved, time, date, status = "",aTime;
    Integer code = 0;
    ProgressBar pb;
    int len;
    ScrollView sv;
    LinearLayout LL_layout;
    /**
     * Geometry for the circular reveal, recomputed from the list's current bounds on each
     * revealAnim call.
     */
    int startRadius,endRadius, centerX,centerY;

    ListAdapter list;
    Handler handler;
    /**
     * Backs the first adapter so the ListView has an adapter that shows no rows before trip data
     * arrives.
     */
    List<PersonalAchievements> empty = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_fuel_saved, null);
        // The fragment must be created with an arguments Bundle. The "value" string is shown
        // unchanged with " Litres" appended, so "12.5" becomes "12.5 Litres".
        fuelSaved = getArguments().getString("value");
        return view;
    }

    @Override
    public void init(View view) {
        totsave = (TextView) view.findViewById(R.id.total_fs);
        fuel1 = (TextView) view.findViewById(R.id.fuel_1);
        fuel2 = (TextView) view.findViewById(R.id.fuel_2);
        lv = (ListView) view.findViewById(R.id.listView_fuelSaved);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        sv = (ScrollView) view.findViewById(R.id.scrollView);
        pb = (ProgressBar) view.findViewById(R.id.progressBar);

        totsave.setTypeface(containerFont);
        fuel1.setTypeface(containerFont);
        fuel2.setTypeface(containerFont);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        totsave.setText(fuelSaved+" Litres");
        list = new ListAdapter(getActivity(),empty);
        lv.setAdapter(list);

        // Only perform the circular reveal for devices running
        // API LEVEL 21 and above. For older versions just show the
        // ListView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Loading is deferred until the shared-element enter transition ends, so the fetch and
            // the reveal start after the transition. With no transition the list is populated at
            // once.
            Transition transition = getActivity().getWindow().getSharedElementEnterTransition();
            if(transition != null){
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {

                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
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
        }else{
            populateList();
        }
    }
    private void populateList(){
        // A non-empty MoneySaved.personal means trips were already loaded, so no request is made.
        // The new adapter wraps that same list object.
        if (MoneySaved.personal.size() > 0){
            list = new ListAdapter(getActivity(), MoneySaved.personal);
            lv.setAdapter(list);
            list.notifyDataSetChanged();
            revealAnim();

        } else {
            // When offline no task starts and only the snackbar is shown. The list keeps the empty
            // adapter set in onViewCreated.
            if (cd.isConnectingToInternet()) {

                serverCall = new FuelSavedDetails();
                serverCall.execute();
            }else{
                snackBarWithButton("No internet connection!","TRY AGAIN");
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused for the OnKeyListener below to receive the
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Returning true consumes back so the activity does not also run its default back
                // handling. Any other key returns false and is handled normally.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reverseRevealAnim();
                    }else{
                        getActivity().finish();
                    }
                        return true;
                }
                return false;
            }
        } );
    }

    /**
     * Does nothing when the fragment is not visible. Below API 21 it also does nothing, and the
     * list simply stays as already shown.
     */
    private void revealAnim(){
        // Only perform the circular reveal for devices running
        // API LEVEL 21 and above. For older versions just show the
        // ListView
        if(isVisible()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Hide the view initially
                lv.setVisibility(View.GONE);

                // Get the center for the clipping circle
                centerX = (lv.getLeft() + lv.getRight()) / 2;
                // Example: a list with top 200 and bottom 1400 gives centerY (200 + 1400) / 2 =
                // 800.
                centerY = (lv.getTop() + lv.getBottom()) / 2;

                // Get the final radius for the clipping circle
                startRadius = 0;
                // The larger side always exceeds half the diagonal, so the circle covers the whole
                // list by the end. For 1080 by 1200, endRadius is 1200 while half the diagonal is
                // about 807.
                endRadius = Math.max(lv.getWidth(), lv.getHeight());
                // No animator is created once the fragment is detached from its activity.
                if (!isDetached()) {
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(lv, centerX, centerY, startRadius, endRadius);
                    // The list is made visible just before start; the animator clips it to a
                    // circle that grows from radius 0.
                    lv.setVisibility(View.VISIBLE);
                    anim.start();
                }
            }
        }
    }
    private void reverseRevealAnim(){

        // Finishes the host activity, letting it run its shared-element return transition where
        // the platform supports one.
        getActivity().supportFinishAfterTransition();
    }
    @Override
    public void onClick(View v) {

    }

    /**
     * First request. It loads the last completed trips from the driver or rider path, chosen by
     * the isCarOwner preference, and keeps those with status RIDE_AND_SETTLED or RIDE_COMPLETED.
     * Matching trips are appended to MoneySaved.personal. For car owners onPostExecute then starts
     * FuelSavedDetails2, so the list ends up holding driver trips followed by rider trips.
     */
    private class FuelSavedDetails extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the progress bar is
            // visible for the whole request.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Create a new HttpClient and Get request
            HttpParams httpParameters = new BasicHttpParams();
            // Connect and read timeouts are both 8000 ms. When either expires, execution lands in
            // the timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet;

            if (sp.getString("isCarOwner","false").equals("true")) {
                httpGet = new HttpGet("https://api.service.example/api/v1/driver/"+sp.getString("userId",null)+"/lastTenCompletedTrip");
            }else {
                httpGet = new HttpGet("https://api.service.example/api/v1/rider/"+sp.getString("userId",null)+"/lastTenCompletedTrip");
            }
            // The token header comes from the tokenId preference; "mobile" is always sent as
            // "true".
            httpGet.setHeader("token", sp.getString("tokenId",null));
            httpGet.setHeader("mobile", "true");
            // Execute HTTP Get Request
            try {
                HttpResponse response = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The response carries code as a JSON string, which is parsed to an int here.
                code = Integer.parseInt(json.getString("code"));

                // Trips are read only when code is 200 and status is "success". Any other response
                // adds nothing, and onPostExecute then only hides the progress bar.
                if (code == 200 && status.equals("success")) {

                    JSONArray data = json.getJSONArray("data");

                    Boolean carOwner = false;
                    if (sp.getString("isCarOwner","false").equals("true")) {
                        carOwner = true;
                    }
                    PersonalAchievements personalAchievements;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject trip = data.getJSONObject(i);
                        // RIDE_AND_SETTLED must match exactly, while RIDE_COMPLETED is compared
                        // ignoring case. Trips with any other status are skipped.
                        if (trip.getString("status").equals("RIDE_AND_SETTLED")|| trip.getString("status").equalsIgnoreCase("RIDE_COMPLETED")) {

                            // tripStartTime is expected as YYYY-MM-DDTHH:MM..., split at "T". A
                            // time part starting "14:05" gives hr 14 and min 5 for updateTime, and
                            // the date part is reordered into DD/MM/YYYY.
                            time = trip.getString("tripStartTime");
                            String[] datetime = time.split("T");
                            String t = datetime[1];
                            String[] tim = t.split(":");
                            int hr = Integer.parseInt(tim[0]);
                            int min = Integer.parseInt(tim[1]);
                            String[] dat = datetime[0].split("-");
                            String yy = dat[0];
                            String mm = dat[1];
                            String dd = dat[2];
                            date = dd + "/" + mm + "/" + yy;


                            // Both branches build the same record, except that the car owner's
                            // fifth argument carries the " - (On Drive)" suffix.
                            if (carOwner) {
                                personalAchievements = new PersonalAchievements(updateTime(hr,min), date, trip.optString("co2Saved"), trip.optString("moneySaved"), date+" - (On Drive)", trip.optString("sourceName")+" to " + trip.optString("destinationName"),trip.optString("fuelSaved"),trip.optString("friends"));
                            } else {
                                personalAchievements = new PersonalAchievements(updateTime(hr,min), date, trip.optString("co2Saved"), trip.optString("moneySaved"), date, trip.optString("sourceName")+" to "+ trip.optString("destinationName"),trip.optString("fuelSaved"),trip.optString("friends"));
                            }
                            // The record is appended to the shared static list. populateList
                            // starts this task only when that list is empty.
                            MoneySaved.personal.add(personalAchievements);
                        }
                    }
                }
            }catch (ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs on a worker thread, so the snackbar is posted through
                // runOnUiThread instead of being shown directly.
                MoneySaved.clearPersonalDashboard();
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (JSONException e) {
                // If the failure happens after status and code were already set to success values,
                // for example on a malformed trip, onPostExecute still treats the request as
                // successful.
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            } catch (IOException e) {
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After cancel(true) from onStop, this runs instead of onPostExecute, and the cached
            // trips are cleared through MoneySaved.
            Log.d("driver Call", "cancelled");
            MoneySaved.clearPersonalDashboard();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress bar is hidden whatever the outcome.
            pb.setVisibility(View.GONE);

            // For car owners the list is not shown yet. A second request appends rider trips, and
            // serverCall is reassigned to it so onStop can still cancel it. Other users see their
            // trips at once.
            if (code == 200 && status.equals("success")) {
                if (sp.getString("isCarOwner","false").equals("true")) {
                    if (cd.isConnectingToInternet()) {
                        serverCall = new FuelSavedDetails2();
                        serverCall.execute();
                    }else{
                        snackBarWithButton("No internet connection!","TRY AGAIN");
                    }
                }else {
                    list = new ListAdapter(getActivity(), MoneySaved.personal);
                    lv.setAdapter(list);
                    list.notifyDataSetChanged();
                    revealAnim();
                }
            }
        }
    }
    /**
     * Second request, used only after a successful FuelSavedDetails for car owners. It always uses
     * the rider path and also accepts TRIP_COMPLETED, with all three statuses matched exactly. It
     * labels its trips " - (On Ride)" and keeps its own result fields.
     */
    private class FuelSavedDetails2 extends AsyncTask<Void, Void, Void> {

        /**
         * Separate result fields leave the first task's status and code untouched. Their initial
         * "" and 0 make onPostExecute skip the list when the request fails early.
         */
        String status2 = "";
        int code2 = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Create a new HttpClient and Get request
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet;

            httpGet = new HttpGet("https://api.service.example/api/v1/rider/"+sp.getString("userId",null)+"/lastTenCompletedTrip");

            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            // Execute HTTP Get Request
            try {
                HttpResponse response = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));

                if (code2 == 200 && status2.equals("success")) {

                    JSONArray data = json.getJSONArray("data");
                    PersonalAchievements personalAchievements;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject trip = data.getJSONObject(i);
                        if (trip.getString("status").equals("TRIP_COMPLETED")|| trip.getString("status").equals("RIDE_AND_SETTLED")||trip.getString("status").equals("RIDE_COMPLETED")) {
                            // Same timestamp parsing as the first task. It also overwrites the
                            // fragment's time and date fields.
                            time = trip.getString("tripStartTime");
                            String[] datetime = time.split("T");
                            String t = datetime[1];
                            String[] tim = t.split(":");
                            int hr = Integer.parseInt(tim[0]);
                            int min = Integer.parseInt(tim[1]);
                            String[] dat = datetime[0].split("-");
                            String yy = dat[0];
                            String mm = dat[1];
                            String dd = dat[2];
                            date = dd + "/" + mm + "/" + yy;
                            personalAchievements = new PersonalAchievements(updateTime(hr,min), date, trip.optString("co2Saved"), trip.optString("moneySaved"), date+" - (On Ride)", trip.optString("sourceName")+" to " + trip.optString("destinationName"),trip.optString("fuelSaved"),trip.optString("friends"));
                            MoneySaved.personal.add(personalAchievements);
                        }
                    }
                }
            }catch (ConnectTimeoutException | SocketTimeoutException e) {
                MoneySaved.clearPersonalDashboard();
                runOnUiThread(new Runnable() {
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            } catch (IOException e) {
                e.printStackTrace();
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

            // Only on success is the adapter rebuilt over the shared list, which now holds the
            // first task's driver trips followed by these rider trips, and the reveal played.
            if (code2 == 200 && status2.equals("success")) {
                list = new ListAdapter(getActivity(), MoneySaved.personal);
                lv.setAdapter(list);
                list.notifyDataSetChanged();
                revealAnim();
            }
        }
    }

    /**
     * Converts a 24-hour time to a 12-hour string, also stored in aTime. For example, (0, 5) gives
     * "12:05 AM", (9, 45) gives "9:45 AM", (12, 30) gives "12:30 PM" and (14, 5) gives "2:05 PM".
     * Hours are never zero-padded.
     */
    public String updateTime (int hours, int mins){

        String timeSet = "AM";
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
        } else if (hours == 12) {
            timeSet = "PM";
        }

        String minutes = "";
        // Minutes below 10 get a leading zero, so 5 becomes "05".
        if (mins < 10) {
            minutes = "0" + mins;
        } else {
            minutes = String.valueOf(mins);
        }
        aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();
        return aTime;
    }

    /**
     * Caches a row's four TextViews and is stored as the row view's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView tDate, tFromTo, tTime, tfuelSaved;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    /**
     * Shared by every getView call and reassigned at the start of each bind, so it only holds the
     * row being bound.
     */
    ViewHolder holder;

    /**
     * Wraps the list it is given without copying it, so entries added to MoneySaved.personal
     * appear once notifyDataSetChanged runs. The initial ArrayList is replaced in the constructor.
     */
    public class ListAdapter extends BaseAdapter {

        Context context;
        List<PersonalAchievements> personal = new ArrayList<PersonalAchievements>();

        public ListAdapter(Context con, List<PersonalAchievements> personal) {

            this.context = con;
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
            // Row ids are the positions themselves, so they are not stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A null convertView means no row is available for reuse: the layout is inflated and
            // its views cached in a new holder. Otherwise the holder is read back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);

                convertView = inflater.inflate(R.layout.lv_fuel_saved, null);

                holder = new ViewHolder();
                holder.tDate = (TextView) convertView.findViewById(R.id.lvDate);
                holder.tFromTo = (TextView) convertView.findViewById(R.id.lvFromTo);
                holder.tTime = (TextView) convertView.findViewById(R.id.lvTime);

                holder.tfuelSaved = (TextView) convertView.findViewById(R.id.lvLitres);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tFromTo.setText(personal.get(position).getName());
            holder.tDate.setText(personal.get(position).getPlace());
            holder.tTime.setText(personal.get(position).getTime());
            // Fuel gets " Litres" appended, so "0.8" becomes "0.8 Litres". A trip without
            // fuelSaved was stored through optString as "", which shows " Litres".
            holder.tfuelSaved.setText(personal.get(position).getFuel()+" Litres");
            // Typefaces are set on every bind, for recycled rows as well as new ones.
            holder.tFromTo.setTypeface(containerFont);
            holder.tDate.setTypeface(containerFont);
            holder.tTime.setTypeface(containerFont);
            holder.tfuelSaved.setTypeface(containerFont);

            return convertView;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only a pending or running task is cancelled; a finished one is left as is. cancel(true)
        // may interrupt the request thread, and onCancelled then runs instead of onPostExecute.
        if(serverCall != null && (serverCall.getStatus() == AsyncTask.Status.RUNNING ||
                serverCall.getStatus() == AsyncTask.Status.PENDING)){
            serverCall.cancel(true);
        }
    }
}
