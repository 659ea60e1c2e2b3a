/*
 * Shows a list of the user's recently completed trips with a friends count on each row, and a
 * header with the total friends count passed in as an argument. After the views are bound,
 * populateList either reuses the trips already held in MoneySaved.personal or starts
 * FriendsDetails to fetch them. FriendsDetails calls the driver or rider endpoint depending on the
 * isCarOwner setting and appends each completed trip to that shared list. For a car owner it then
 * chains FriendsDetails2 to append ridden trips as well, and the list appears with a circular
 * reveal. serverCall always holds the latest task, so onStop can cancel whichever request is in
 * flight.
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

import org.apache.http.HttpEntity;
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

public class Friends extends CommonFragment {

    TextView totsave, friends1, friends2;
    ListView lv;
    /**
     * status and code are written by FriendsDetails and read in both onPostExecute methods;
     * status2 and code2 are written only by FriendsDetails2.
     */
    String status2 = "", status = "";
    Integer code = 0, code2 = 0;
    /**
     * Scratch values written on the background threads while parsing each trip; aTime also keeps
     * the last string built by updateTime.
     */
    String time, date, aTime;
    int centerX, centerY, startRadius, endRadius, len;
    LinearLayout LL_layout;
    ProgressBar pb;
    ScrollView sv;
    AsyncTask<Void, Void, Void> serverCall;
    Handler handler;
    /**
     * Starts as an empty list so the ListView has an adapter before any trip data exists.
     */
    List<PersonalAchievements> empty = new ArrayList<>();
    ListAdapter list;
    ViewHolder holder;
    /**
     * Total friends count taken from the "value" argument and shown in the header text.
     */
    String friends;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_friends_got, null);
        Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle; getArguments returns null
        // otherwise, and this call would then throw.
        friends= bundle.getString("value");
        return view;
    }

    /**
     * Binds the header texts, the list, the layouts and the progress bar, and gives the three
     * header texts the shared containerFont.
     */
    @Override
    public void init(View view) {
        totsave = (TextView) view.findViewById(R.id.total_fm);
        friends1 = (TextView) view.findViewById(R.id.frnds_1);
        friends2 = (TextView) view.findViewById(R.id.frnds_2);
        lv = (ListView) view.findViewById(R.id.listView_friendsGot);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        sv = (ScrollView) view.findViewById(R.id.scrollView);
        pb = (ProgressBar) view.findViewById(R.id.progressBar);

        totsave.setTypeface(containerFont);
        friends1.setTypeface(containerFont);
        friends2.setTypeface(containerFont);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For a value of "12" the header reads "12 Friends".
        totsave.setText(friends+" Friends");
        list = new ListAdapter(getActivity(), empty);
        lv.setAdapter(list);
        // On Lollipop and later, loading waits for the shared-element enter transition to finish
        // if the window has one, so the reveal does not run during the entry animation; otherwise
        // the list is loaded at once.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = getActivity().getWindow().getSharedElementEnterTransition();
            if (transition != null) {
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
        }
        else{
            populateList();
        }
    }

    /**
     * A non-empty MoneySaved.personal is reused as is, with no new request. An empty one starts a
     * fetch only when cd.isConnectingToInternet() is true; otherwise a snackbar with a retry label
     * is shown and nothing is loaded.
     */
    private void populateList() {
        //list view data on the list view
        if (MoneySaved.personal.size() <= 0) {
            if (cd.isConnectingToInternet()) {
                RecentActivityCall();
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        }
         else {
            // The adapter keeps a reference to the shared list itself rather than a copy of its
            // items.
            list = new ListAdapter(getActivity(), MoneySaved.personal);
            lv.setAdapter(list);
            list.notifyDataSetChanged();
            revealAnim();
        }
    }

    /**
     * Runs only on Lollipop and later, and only while the fragment is visible; on older devices
     * the list just appears without animation.
     */
    private void revealAnim() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && isVisible()) {
            //circular reveal animation
            lv.setVisibility(View.GONE);
            // The centre is the midpoint of the list's bounds, and the radius is its larger side.
            // For example, left 0, right 400, top 0 and bottom 800 give a centre of (200, 400) and
            // an end radius of 800.
            centerX = (lv.getLeft() + lv.getRight()) / 2;
            centerY = (lv.getTop() + lv.getBottom()) / 2;
            startRadius = 0;
            endRadius = Math.max(lv.getWidth(), lv.getHeight());
            // The animator is built only while the fragment is still attached, because the list
            // view belongs to this fragment's layout.
            if(!isDetached()){
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(lv, centerX, centerY, startRadius, endRadius);
                lv.setVisibility(View.VISIBLE);
                anim.start();
            }
        }
    }

    private void reverseRevealAnim() {
        // Closes the activity after playing its return shared-element transition instead of
        // closing it at once.
        getActivity().supportFinishAfterTransition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // would never receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed here by returning true. On Lollipop and later the activity
                // finishes with its return transition; on older versions it simply finishes.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                        reverseRevealAnim();
                    else
                        getActivity().finish();
                    return true;
                }
                return false;
            }
        });
    }
    @Override
    public void onClick(View v) {

    }

    /**
     * Fetches the rider endpoint's completed trips and appends them to MoneySaved.personal. It
     * runs only as the second step for a car owner, after FriendsDetails has added the driven
     * trips.
     */
    private class FriendsDetails2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... params) {

            // Both the connection timeout and the socket read timeout are 8000 ms, so a stalled
            // request fails after about eight seconds.
            final HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // The rider endpoint is used even for a car owner, so the trips this user took as a
            // passenger are added as well. The userId and tokenId values are read from sp, and
            // tokenId is sent as the token header.
            HttpGet del1 = new HttpGet("https://in.carpool.example/api/v1/rider/" + sp.getString("userId", null)+"/lastTenCompletedTrip");
            del1.setHeader("token", sp.getString("tokenId", null));
            del1.setHeader("mobile", "true");
            try {
                HttpResponse response1 = httpclient.execute(del1);
                HttpEntity entity = response1.getEntity();
                String resp = EntityUtils.toString(entity);
                JSONObject obj = new JSONObject(resp);
                status2 = obj.getString("status");
                // The code field arrives as a string and is parsed into an int; a non-numeric
                // value would throw a NumberFormatException, which none of the catches below
                // handles.
                code2 = Integer.parseInt(obj.getString("code"));
                if (code2 == 200 && status2.equals("success")) {
                    JSONArray jArr = obj.getJSONArray("data");
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);
                        // Only the three completed statuses become rows; any other status is
                        // skipped.
                        if (jObj.getString("status").equals("TRIP_COMPLETED") || jObj.getString("status").equals("RIDE_AND_SETTLED") || jObj.getString("status").equals("RIDE_COMPLETED")) {
                            time = jObj.getString("tripStartTime");
                            // tripStartTime is split at "T": the part before it, in yyyy-MM-dd
                            // form, is rebuilt as dd/MM/yyyy, and the hours and minutes after it
                            // go to updateTime. For example, a time part of "14:05:00" gives hh 14
                            // and mm 5, shown as "2:05 PM".
                            String[] parts = time.split("T");
                            String timeOnly = parts[1];
                            String[] timeParts = timeOnly.split(":");
                            int hh = Integer.parseInt(timeParts[0]);
                            int mm = Integer.parseInt(timeParts[1]);
                            String[] yyMMdd = parts[0].split("-");
                            String yyyy = yyMMdd[0];
                            String MM = yyMMdd[1];
                            String dd = yyMMdd[2];
                            date = dd + "/" + MM + "/" + yyyy;
                            // The fifth constructor argument is the date with " - (On Ride)"
                            // appended, which marks these rows apart from the driven trips.
                            // optString returns an empty string for any missing field.
                            PersonalAchievements pa = new PersonalAchievements(updateTime(hh, mm), date, jObj.optString("co2Saved"), jObj.optString("moneySaved"), date + " - (On Ride)", jObj.optString("sourceName") + " to " + jObj.optString("destinationName"), jObj.optString("fuelSaved"), jObj.optString("friends"));
                            MoneySaved.personal.add(pa);
                        }
                    }
                }
            } catch (ConnectTimeoutException e) {
                MoneySaved.clearPersonalDashboard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (SocketTimeoutException e) {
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
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            } catch (IOException e) {
                e.printStackTrace();
                MoneySaved.clearPersonalDashboard();
            }
            return null;
        }

        /**
         * On cancellation, onPostExecute is skipped, so the list is never shown, and the shared
         * dashboard data is cleared.
         */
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
            // Shows the list when the code and status fields hold 200 and "success". These are the
            // fields FriendsDetails fills, not code2 and status2.
            if (code == 200 && status.equals("success")) {
                //list view data
                list = new ListAdapter(getActivity(), MoneySaved.personal);
                lv.setAdapter(list);
                list.notifyDataSetChanged();
                revealAnim();
            }
        }
    }

    /**
     * Converts a 24-hour time to a 12-hour time with a two-digit minute. For example, (13, 5)
     * becomes "1:05 PM", (0, 7) becomes "12:07 AM", (12, 30) becomes "12:30 PM" and (9, 45)
     * becomes "9:45 AM".
     */
    public String updateTime(int hours, int minutes) {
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

        String minutes2 = "";
        if (minutes < 10)
            minutes2 = "0" + minutes;
        else
            minutes2 = String.valueOf(minutes);

        aTime = new StringBuilder().append(hours).append(':')
                .append(minutes2 ).append(" ").append(timeSet).toString();
        return aTime;
    }

    /**
     * The task is stored in serverCall before it runs, so onStop can cancel it.
     */
    private void RecentActivityCall() {
        serverCall = new FriendsDetails();
        serverCall.execute();
    }

    /**
     * The first request: it picks the driver or rider endpoint from the isCarOwner setting, keeps
     * only completed trips, and appends them to MoneySaved.personal. For a car owner,
     * onPostExecute hands off to FriendsDetails2.
     */
    private class FriendsDetails extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pb.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... params) {

            final HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
           HttpGet del;
            // isCarOwner is stored as a string, and only the exact value "true" selects the driver
            // endpoint; a missing value defaults to "false", which selects the rider endpoint.
            if(sp.getString("isCarOwner","false").equals("true")) {
            del = new HttpGet("https://in.carpool.example/api/v1/driver/" + sp.getString("userId", null) + "/lastTenCompletedTrip");
            }
            else{
                del = new HttpGet("https://in.carpool.example/api/v1/rider/" + sp.getString("userId", null) + "/lastTenCompletedTrip");

            }
            del.setHeader("token", sp.getString("tokenId", null));
            del.setHeader("mobile", "true");
            try {
                HttpResponse response1 = httpclient.execute(del);
                HttpEntity entity = response1.getEntity();
                String resp = EntityUtils.toString(entity);
                // A body that is not JSON, or that lacks a status, code or data field, throws a
                // JSONException, which is handled below by clearing the dashboard.
                JSONObject obj = new JSONObject(resp);
                status = obj.getString("status");
                code = Integer.parseInt(obj.getString("code"));
                if (code == 200 && status.equals("success")) {
                    JSONArray jArr = obj.getJSONArray("data");
                    // The owner flag is read once before the loop so that every row in this
                    // response gets the same label.
                    Boolean isCarOwner=sp.getString("isCarOwner","false").equals("true");
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);
                        if (jObj.getString("status").equals("TRIP_COMPLETED") ||jObj.getString("status").equals("RIDE_AND_SETTLED") || jObj.getString("status").equals("RIDE_COMPLETED")) {
                            time = jObj.getString("tripStartTime");
                            String[] parts = time.split("T");
                            String timeOnly = parts[1];
                            String[] timeParts = timeOnly.split(":");
                            int hh = Integer.parseInt(timeParts[0]);
                            int mm = Integer.parseInt(timeParts[1]);
                            String[] yyMMdd = parts[0].split("-");
                            String yyyy = yyMMdd[0];
                            String MM = yyMMdd[1];
                            String dd = yyMMdd[2];
                            date = dd + "/" + MM + "/" + yyyy;
                            PersonalAchievements pa;
                            // Driven trips get " - (On Drive)" after the date in the fifth
                            // argument; a non-owner's rows carry the bare date.
                            if(isCarOwner) {
                                pa = new PersonalAchievements(updateTime(hh, mm), date, jObj.optString("co2Saved"), jObj.optString("moneySaved"), date + " - (On Drive)", jObj.optString("sourceName") + " to " + jObj.optString("destinationName"), jObj.optString("fuelSaved"), jObj.optString("friends"));
                            }
                            else{
                                pa = new PersonalAchievements(updateTime(hh, mm), date, jObj.optString("co2Saved"), jObj.optString("moneySaved"), date, jObj.optString("sourceName") + " to " + jObj.optString("destinationName"), jObj.optString("fuelSaved"), jObj.optString("friends"));
                            }
                            MoneySaved.personal.add(pa);
                        }
                    }
                }
            } catch (ConnectTimeoutException e) {
                MoneySaved.clearPersonalDashboard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (SocketTimeoutException e) {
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
            Log.d("driver Call", "cancelled");
            MoneySaved.clearPersonalDashboard();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pb.setVisibility(View.GONE);
            // On success, a car owner's rows are not shown yet, because the ridden trips still
            // have to be fetched. The chained task replaces serverCall, so onStop cancels it and
            // no longer the finished one.
            if (code == 200 && status.equals("success")) {
                if(sp.getString("isCarOwner","false").equals("true")) {
                    // Without a connection, the second fetch is skipped and the driven trips
                    // already added are not shown until populateList runs again.
                    if (cd.isConnectingToInternet()) {
                        //call rider class to add data
                        FriendsDetails2 w = new FriendsDetails2();
                        serverCall = w;
                        w.execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                else {
                    // For a non-owner, the rows from this one response are complete, so the list
                    // is shown at once.
                    list = new ListAdapter(getActivity(), MoneySaved.personal);
                    lv.setAdapter(list);
                    list.notifyDataSetChanged();
                    revealAnim();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a pending or running task is cancelled; cancel(true) may interrupt the worker
        // thread. Its onCancelled then runs instead of onPostExecute.
        if (serverCall != null && (serverCall.getStatus() == AsyncTask.Status.RUNNING || serverCall.getStatus() == AsyncTask.Status.PENDING)) {
            serverCall.cancel(true);
        }
    }

    /**
     * Adapts a list of PersonalAchievements to rows of the lv_frnds_made layout. Its size and
     * positions are read straight from the list it was given.
     */
    public class ListAdapter extends BaseAdapter {
        Context context;
        List<PersonalAchievements> personal = new ArrayList<>();

        public ListAdapter(Context con, List<PersonalAchievements> personal) {
            this.context = con;
            // Replaces the initial ArrayList with the caller's list, so later additions to that
            // list show up after notifyDataSetChanged.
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
            // Rows have no stable ids, so the position itself serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no view to recycle; its child views are
            // cached in a ViewHolder stored as the tag, so recycled rows skip the findViewById
            // lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_frnds_made, null);
                holder = new ViewHolder();
                holder.tDate = (TextView) convertView.findViewById(R.id.lvDate);
                holder.tFromTo = (TextView) convertView.findViewById(R.id.lvFromTo);
                holder.tTime = (TextView) convertView.findViewById(R.id.lvTime);
                holder.tfrnds = (TextView) convertView.findViewById(R.id.lvFriends);
                holder.whole = (LinearLayout) convertView.findViewById(R.id.LL_whole);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // getName fills the from-to text, getPlace the date text, getTime the time text, and
            // getFriends the friends text with " Friends" appended.
            holder.tFromTo.setText(personal.get(position).getName());
            holder.tDate.setText(personal.get(position).getPlace());
            holder.tTime.setText(personal.get(position).getTime());
            holder.tfrnds.setText(personal.get(position).getFriends() + " Friends");

            // The font is set on every bind, so recycled rows also show containerFont.
            holder.tFromTo.setTypeface(containerFont);
            holder.tDate.setTypeface(containerFont);
            holder.tTime.setTypeface(containerFont);
            holder.tfrnds.setTypeface(containerFont);

            holder.whole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    //view holder class
    static class ViewHolder {
        TextView tDate, tFromTo, tTime, tfrnds;
        LinearLayout whole;
    }
}
