/*
 * Shows the rider's settled trips in two lists: trips that dateCompare marks as today's, and older
 * ones. On view creation it either reuses the static lists already filled by an earlier instance,
 * or starts GetHistory. GetHistory downloads the trip list over HTTP, keeps only trips with status
 * RIDE_AND_SETTLED, and splits them into parallel "today" and "old" lists by index. ListAdapter
 * then binds the lists to the two ListViews, and tapping a row opens RideSummary with that trip's
 * values. The two tab labels switch between this fragment and AllRideTrips, and the static
 * fromFirst flag decides whose tab bar is visible.
 */
package com.velmenix.ridefrag;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.RideActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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

public class RideMyRides extends CommonFragment {

    TextView tToday, tHistory, tRideNow, tRideHistory;
    ImageView inow, ihistory;
    RideActivity ra;
    ProgressDialog pd;
    String status = "";
    LinearLayout linearL;
    Integer code = 0;
    /**
     * Per-fetch working lists that GetHistory fills in step, so index i of source, destination and
     * timelist (or of the old variants and dateold) all describe the same trip; they are later
     * merged into the display strings of the static lists.
     */
    List<String> lName = new ArrayList<>(), lPlace = new ArrayList<>(), sourceold = new ArrayList<>(), destination = new ArrayList<>(), destinationold = new ArrayList<>(), timelist = new ArrayList<>(), timelistold = new ArrayList<>(), dateold = new ArrayList<>(), source = new ArrayList<>();
    /**
     * Static, so these outlive any one fragment instance and let a new RideMyRides skip the
     * network call; the plain names hold today's rows and the "old" names hold earlier ones. For
     * each group, entries at the same index belong to one trip, which ListAdapter relies on.
     */
    public static List<String> driverTripId2 = new ArrayList<>(), driverTripIdold2 = new ArrayList<>(), distance2 = new ArrayList<>(), amount2 = new ArrayList<>(), distanceold2 = new ArrayList<>(), amountold2 = new ArrayList<>(), llname2 = new ArrayList<>(), llplace2 = new ArrayList<>(), llplaceold2 = new ArrayList<>(), llnameold2 = new ArrayList<>();
    ListView listToday, listHistory;
    ViewHolder holder;
    int day, month, year;
    /**
     * Today's date as yyyy-MM-dd 00:00:00 passed through dateFormatChange; every row in the today
     * list shows this same value as its place text.
     */
    public static String currentdateHistory2;
    /**
     * Static tri-state flag: true or false when the fragment arrived with arguments, and null if
     * it never did. Because it is static, a later instance without arguments keeps the previous
     * value.
     */
    public static Boolean fromFirst;
    /**
     * True while AllRideTrips has been added over this fragment, so repeated taps on the same tab
     * do not stack or replace fragments again.
     */
    boolean isFirstTab = false;
    String date, aTime, time;
    View tab;

    /**
     * Row views looked up once per inflated row and stored in the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView tName, tPlace, tProj, tDist;
        ImageView iDefault, iDetail;
        CheckBox checkBox;
        LinearLayout whole;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_drive_history, null);

        // Only reads the flag when arguments exist; otherwise fromFirst keeps whatever a previous
        // instance stored.
        Bundle d = getArguments();
        if (d != null) {
            fromFirst = d.getBoolean("fromFirst");
        }

        ra = new RideActivity();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fromFirst true shows this fragment's own tab bar and hides the activity's, false does
        // the reverse, and null hides both. tab, like the lists and headers used below, is
        // assigned in init.
        if (fromFirst != null) {
            if (fromFirst) {
                ra.tab.setVisibility(View.GONE);
                tab.setVisibility(View.VISIBLE);
            } else {
                tab.setVisibility(View.GONE);
                ra.tab.setVisibility(View.VISIBLE);
            }
        } else {
            tab.setVisibility(View.GONE);
            ra.tab.setVisibility(View.GONE);
        }

        // Reuse the cached lists if they were already loaded, otherwise fetch them
        if (llname2.size() > 0 || llnameold2.size() > 0) {
            // A header is hidden when its group is empty, so an empty today group leaves only the
            // history section visible.
            if (llname2.size() >= 1) {
                ListAdapter adapter = new ListAdapter(getActivity(), llname2, llplace2, driverTripId2, distance2, amount2);
                listToday.setAdapter(adapter);
            } else {
                tToday.setVisibility(View.GONE);
            }
            if (llnameold2.size() >= 1) {
                ListAdapter adapter = new ListAdapter(getActivity(), llnameold2, llplaceold2, driverTripIdold2, distanceold2, amountold2);
                listHistory.setAdapter(adapter);
            } else {
                tHistory.setVisibility(View.GONE);
            }
        } else {
            // With no connection and no cache, nothing is loaded; only the retry snackbar is
            // shown.
            if (cd.isConnectingToInternet()) {
                new RideMyRides.GetHistory().execute();
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        }
    }

    /**
     * Builds a full-screen translucent hint dialog with a fixed message line added under the given
     * header; only header is used for text.
     */
    private void showCoach(String header, String inform) {

        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_facebook, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final LinearLayout infoLayout = (LinearLayout) hintDialog.findViewById(R.id.LL_info);
        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        ImageView view = (ImageView) hintDialog.findViewById(R.id.i_info_image);
        setGothicFont(hintDialog, new int[]{R.id.header, R.id.info, R.id.okButton});
        final Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing coachRideHistory as true records that the hint was acknowledged; commit
                // writes synchronously before the dialog closes.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("coachRideHistory", true);
                editor.commit();
                hintDialog.dismiss();
            }
        });
        heading.setText(header);

        TextView tv1 = new TextView(getActivity());
        tv1.setText("Here you can see Your previous Ride Details");
        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(15);
        tv1.setGravity(Gravity.START);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);

        infoLayout.addView(tv1);
        hintDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishes this fragment's class name through a static field on RideActivity each time it
        // becomes visible again.
        RideActivity.nameRidefrag = getClass().getName();
    }

    /**
     * Binds every view field used later by onViewCreated, onClick and the adapters, labels the two
     * tabs and registers this fragment as their click listener.
     */
    @Override
    public void init(View view) {

        tToday = (TextView) view.findViewById(R.id.tToday);
        tHistory = (TextView) view.findViewById(R.id.tHistory);
        listToday = (ListView) view.findViewById(R.id.listView_today);
        listHistory = (ListView) view.findViewById(R.id.listView_history);

        tRideNow = (TextView) view.findViewById(R.id.firstTab);
        tRideHistory = (TextView) view.findViewById(R.id.secondTab);
        inow = (ImageView) view.findViewById(R.id.i_now);
        ihistory = (ImageView) view.findViewById(R.id.i_history);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        linearL = (LinearLayout) view.findViewById(R.id.linearL);
        tRideNow.setText("RIDE TRIPS");
        tRideHistory.setText("RIDE HISTORY");

        tRideNow.setOnClickListener(this);
        tRideHistory.setOnClickListener(this);

        tab = view.findViewById(R.id.tab);
        setGothicFont(view, new int[]{R.id.firstTab, R.id.secondTab});

        // Starts with the history tab highlighted, since this fragment is the history view.
        setArrow();

        tToday.setText("Today's Ride ");
        tHistory.setText("Ride History");

        tToday.setTypeface(containerFont);
        tHistory.setTypeface(containerFont);
    }

    /**
     * Marks the history tab as selected: green text and a visible indicator under it, with the
     * other tab white and its indicator hidden.
     */
    private void setArrow() {
        tRideNow.setTextColor(getResources().getColor(R.color.white));
        tRideHistory.setTextColor(getResources().getColor(R.color.green));
        inow.setVisibility(View.INVISIBLE);
        ihistory.setVisibility(View.VISIBLE);
    }

    /**
     * Empties all ten static caches, so the next onViewCreated finds them empty and fetches again
     * instead of reusing stale rows.
     */
    public void clearHistory() {
        llname2.clear();
        llplace2.clear();
        distance2.clear();
        distanceold2.clear();
        driverTripId2.clear();
        driverTripIdold2.clear();
        amount2.clear();
        amountold2.clear();
        llnameold2.clear();
        llplaceold2.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.firstTab:
                tRideNow.setTextColor(getResources().getColor(R.color.green));
                tRideHistory.setTextColor(getResources().getColor(R.color.white));
                inow.setVisibility(View.VISIBLE);
                ihistory.setVisibility(View.INVISIBLE);
                // add, not replace, puts AllRideTrips on top of this fragment under the tag "RIDE
                // NOW"; the isFirstTab guard keeps a second tap from adding another copy.
                if (!isFirstTab) {
                    if (cd.isConnectingToInternet()) {
                        // commitAllowingStateLoss lets the transaction run even after the activity
                        // has saved its state, at the cost that it may not be restored afterwards.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new AllRideTrips(), "RIDE NOW").commitAllowingStateLoss();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                isFirstTab = true;
                break;

            case R.id.secondTab:
                tRideNow.setTextColor(getResources().getColor(R.color.white));
                tRideHistory.setTextColor(getResources().getColor(R.color.green));
                inow.setVisibility(View.INVISIBLE);
                ihistory.setVisibility(View.VISIBLE);
                // Coming back from the first tab swaps the container for a fresh RideMyRides,
                // which reuses the static lists if they are filled.
                if (isFirstTab) {
                    if (cd.isConnectingToInternet()) {
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RideMyRides()).commitAllowingStateLoss();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                isFirstTab = false;
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Converts a 24-hour time to 12-hour text and also stores it in aTime. For example, (0,5)
     * gives "12:05 AM", (12,30) gives "12:30 PM", (15,7) gives "3:07 PM" and (9,45) gives "9:45
     * AM"; minutes below 10 get a leading zero.
     */
    public String updateTime(int hours, int mins) {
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

        aTime = hours + ":" + minutes + " " + timeSet;
        return aTime;
    }

    /**
     * Fetches and sorts the trip list. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground off it, which is why its timeout branch posts its UI work through
     * runOnUiThread.
     */
    private class GetHistory extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            // Not cancelable, so the user waits until onPostExecute dismisses it after success,
            // failure or timeout.
            pd.setCancelable(false);
            pd.setMessage("Loading ride history");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both the connect and the read timeouts are 8 seconds; exceeding either lands in the
            // timeout catch below.
            final int timeoutConnection = 8000;
            final int timeoutSocket = 8000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The path is built from the stored userId, and the stored tokenId goes in the token
            // header; neither is checked for presence before the request.
            HttpGet httpGet = new HttpGet("https://rides.example/api/v1/rider/" + sp.getString("userId", null) + "/tripList");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
                JSONObject json = new JSONObject(resp);
                // status and code are fields, not locals, so onPostExecute can check them; if
                // anything throws before here, they keep their earlier values ("" and 0 on a new
                // instance), and nothing is shown.
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);

                    String mmm, ddd;
                    // Calendar months start at 0, hence the +1; month index 2 becomes "03", and
                    // day 5 becomes "05" through the zero padding.
                    if ((month + 1) < 10) mmm = "0" + (month + 1);
                    else mmm = String.valueOf(month + 1);

                    if (day < 10) ddd = "0" + day;
                    else ddd = String.valueOf(day);
                    currentdateHistory2 = "" + year + "-" + mmm + "-" + ddd + " 00:00:00";
                    currentdateHistory2 = dateFormatChange(currentdateHistory2);

                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject trip = data.getJSONObject(i);

                        // Only trips with status RIDE_AND_SETTLED appear in either list; all other
                        // statuses are skipped.
                        if ((trip.getString("status").equals("RIDE_AND_SETTLED"))) {

                            // tripStartTime holds the date and the time separated by 'T'
                            time = trip.getString("tripStartTime");
                            // For a value ending "T14:05:00", arr1[1] is "14:05:00", so hr becomes
                            // 14 and min 5, and updateTime later turns them into "2:05 PM".
                            String arr1[] = time.split("T");
                            String t = arr1[1];
                            String arrtime[] = t.split(":");
                            int hr = Integer.parseInt(arrtime[0]);
                            int min = Integer.parseInt(arrtime[1]);
                            String d = arr1[0];
                            String arrdate[] = d.split("-");
                            String s = arrdate[0];
                            String s1 = arrdate[1];
                            String s2 = arrdate[2];
                            date = dateFormatChange(time);

                            // When dateCompare returns true, the trip goes into the lists shown
                            // under the Today's Ride header; otherwise it goes into the history
                            // lists, which also keep its own formatted date.
                            if (dateCompare(time)) {
                                timelist.add(updateTime(hr, min));
                                source.add(trip.getString("sourceName"));
                                destination.add(trip.getString("destinationName"));
                                driverTripId2.add(trip.getString("requestTripId"));
                                distance2.add(trip.getString("baseDistance"));
                                amount2.add(trip.getString("totalCost"));
                            } else {

                                dateold.add(date);
                                timelistold.add(updateTime(hr, min));
                                sourceold.add(trip.getString("sourceName"));
                                destinationold.add(trip.getString("destinationName"));
                                driverTripIdold2.add(trip.getString("requestTripId"));
                                distanceold2.add(trip.getString("baseDistance"));
                                amountold2.add(trip.getString("totalCost"));
                            }
                        }
                    }
                    // Builds each row title as "source to destination-time". Every today row gets
                    // the same currentdateHistory2 as its place, while older rows take their own
                    // date from dateold at the same index.
                    for (int i = 0; i < source.size(); i++) {
                        llname2.add(source.get(i) + " to " + destination.get(i) + "-" + timelist.get(i));
                        llplace2.add(currentdateHistory2);
                    }

                    for (int i = 0; i < sourceold.size(); i++) {
                        llnameold2.add(sourceold.get(i) + " to " + destinationold.get(i) + "-" + timelistold.get(i));
                        llplaceold2.add(dateold.get(i));
                    }
                }
            } catch (final ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        linearL.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed on every outcome, before any results are checked.
            pd.dismiss();
            if (code == 200 && status.equals("success")) {
                if (llname2.size() >= 1) {
                    ListAdapter adapter = new ListAdapter(getActivity(), llname2, llplace2, driverTripId2, distance2, amount2);
                    listToday.setAdapter(adapter);
                } else {
                    tToday.setVisibility(View.GONE);
                }
                if (llnameold2.size() >= 1) {
                    ListAdapter adapter = new ListAdapter(getActivity(), llnameold2, llplaceold2, driverTripIdold2, distanceold2, amountold2);
                    listHistory.setAdapter(adapter);
                } else {
                    tHistory.setVisibility(View.GONE);
                }
                // The "no rides" snackbar appears only after a successful response in which both
                // groups came back empty.
                if (llname2.size() <= 0 && llnameold2.size() <= 0)
                    snackBarOnly("Not yet completed any rides");
            }
        }
    }


    /**
     * Adapts five parallel lists to rows. It keeps the passed lists themselves rather than copies,
     * so changes to the static lists show up here. getCount follows name, so the other four lists
     * must be at least as long for each position to resolve.
     */
    public class ListAdapter extends BaseAdapter {

        Context context;
        List<String> name = new ArrayList<>(), place = new ArrayList<>(), tripId = new ArrayList<>(), distance = new ArrayList<>(), amount = new ArrayList<>();

        public ListAdapter(Context con, List<String> name, List<String> place, List<String> tripId, List<String> distance, List<String> amount) {

            context = con;
            this.name = name;
            this.place = place;
            this.tripId = tripId;
            this.distance = distance;
            this.amount = amount;
        }

        @Override
        public int getCount() {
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // comes back from the tag. holder is a fragment field, overwritten on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                holder = new ViewHolder();
                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.whole = (LinearLayout) convertView.findViewById(R.id.lNamePlace);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Visibility is set on every call because a recycled row must not keep another
            // adapter's settings; here the checkbox, default image, cost and distance are always
            // hidden.
            holder.checkBox.setVisibility(View.GONE);
            holder.iDefault.setVisibility(View.GONE);
            holder.iDetail.setVisibility(View.VISIBLE);
            holder.tProj.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            // Tapping the whole row and tapping the detail icon do the same thing: open
            // RideSummary for this position with its place, title, trip id, distance, amount and
            // the fromFirst flag.
            holder.whole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RideSummary rs = new RideSummary();
                    Bundle b = new Bundle();
                    b.putString("place", place.get(position));
                    b.putString("sourcedest", name.get(position));
                    b.putString("tripid", tripId.get(position));
                    // Boolean.TRUE.equals treats a null fromFirst as false, so the bundle always
                    // carries a plain boolean.
                    if (Boolean.TRUE.equals(fromFirst))
                        b.putBoolean("fromFirst", true);
                    else b.putBoolean("fromFirst", false);
                    b.putString("distance", distance.get(position));
                    b.putString("amount", amount.get(position));
                    rs.setArguments(b);
                    // replace removes this fragment from the container; coming back rebuilds it,
                    // and it then reuses the static lists.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, rs).commitAllowingStateLoss();
                }
            });
            holder.iDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RideSummary rs = new RideSummary();
                    Bundle b = new Bundle();
                    b.putString("place", place.get(position));
                    b.putString("sourcedest", name.get(position));
                    b.putString("tripid", tripId.get(position));
                    if (Boolean.TRUE.equals(fromFirst))
                        b.putBoolean("fromFirst", true);
                    else b.putBoolean("fromFirst", false);
                    b.putString("distance", distance.get(position));
                    b.putString("amount", amount.get(position));
                    rs.setArguments(b);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, rs).commitAllowingStateLoss();
                }
            });
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));

            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);

            // SRC_ATOP tints the detail icon's visible pixels green and leaves its transparent
            // areas unchanged.
            holder.iDetail.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

            return convertView;
        }
    }
}
