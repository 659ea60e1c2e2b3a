/*
 * Shows a driver's completed trips in two lists, fetched from a remote trip-list service and kept
 * in static lists so later instances of this fragment reuse them without fetching again.
 * onViewCreated either binds the cached lists at once or starts GetHistory, whose background step
 * parses the JSON reply into parallel per-trip lists and whose onPostExecute binds them to
 * listToday and listHistory through ListAdapter. Tapping a row opens DriveHistoryDetail with that
 * trip's values. clearHistory empties the static lists so the next view creation fetches again,
 * and two tab labels switch between this screen and AllDriveTrips.
 */
package com.velmenix.drivefrag;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.DriveActivity;
import com.velmenix.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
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

public class DriveHistoryFrag extends CommonFragment {

    String[] idSet;
    TextView tToday, tHistory, tDriveNow, tDriveHistory;
    ListView listToday, listHistory;
    /**
     * status and code start as "failure" and 0, so onPostExecute binds nothing unless a parsed
     * reply set both to the success values.
     */
    String status = "failure";
    Integer code = 0;
    ViewHolder holder;
    boolean isFirstTab = false;
    ImageView inow, ihistory;
    /**
     * Static, so it outlives this instance; it is only overwritten when arguments are present,
     * otherwise the last value set by any instance stays in force.
     */
    public static Boolean fromFirst;
    /**
     * Static parallel lists: index i in each describes the same trip, and the "old" lists form the
     * second set in the same way. Being static, they survive fragment recreation and act as the
     * cache that onViewCreated checks.
     */
    public static List<String> tollamount = new ArrayList<>(), baseDistance = new ArrayList<>(), baseSum = new ArrayList<>(), tollamountold = new ArrayList<>(), baseDistanceold = new ArrayList<>(), baseSumold = new ArrayList<>(), llname = new ArrayList<>(), llplace = new ArrayList<>(), llplaceold = new ArrayList<>(), llnameold = new ArrayList<>(), tripId = new ArrayList<>(), tripIdOld = new ArrayList<>();
    /**
     * Per-instance working lists filled while parsing; they are combined into the llname and
     * llplace labels once the loop ends.
     */
    List<String> sourceold = new ArrayList<>(), destination = new ArrayList<>(), destinationold = new ArrayList<>(), timelist = new ArrayList<>(), timelistold = new ArrayList<>(), dateold = new ArrayList<>(), source = new ArrayList<>();
    ProgressDialog pd;
    String time, date, aTime;
    int year, month, day;
    /**
     * One formatted date string used as the place label of every row in the first list, unlike the
     * second list whose rows each carry their own date.
     */
    public static String currentdateHistory;
    DriveActivity da;
    View tab;
    ScrollView scv;
    LinearLayout linearL;
    View view1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_drive_history, null);
        Bundle d = getArguments();
        if (d != null) {
            // A bundle without the key yields false here, while having no bundle at all leaves the
            // previous static value.
            fromFirst = d.getBoolean("fromFirst");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        da = new DriveActivity();

        // null hides both tab strips; true shows this fragment's own strip and hides the
        // activity's; false does the reverse.
        if (fromFirst != null) {
            if (fromFirst) {
                DriveActivity.tab.setVisibility(View.GONE);
                tab.setVisibility(View.VISIBLE);
            } else {
                tab.setVisibility(View.GONE);
                DriveActivity.tab.setVisibility(View.VISIBLE);
            }
        } else {
            tab.setVisibility(View.GONE);
            DriveActivity.tab.setVisibility(View.GONE);
        }

        // Data already held in the static lists is bound directly, so no request is made; a list
        // that is empty has its heading hidden instead.
        if (llname.size() > 0 || llnameold.size() > 0) {
            if (llname.size() >= 1) {
                ListAdapter adapter = new ListAdapter(getActivity(), llname, llplace, tollamount, baseDistance, baseSum, tripId);
                listToday.setAdapter(adapter);
            } else
                tToday.setVisibility(View.GONE);
            if (llnameold.size() >= 1) {
                ListAdapter adapter = new ListAdapter(getActivity(), llnameold, llplaceold, tollamountold, baseDistanceold, baseSumold, tripIdOld);
                listHistory.setAdapter(adapter);
            } else
                tHistory.setVisibility(View.GONE);
        } else {
            // Only an empty cache triggers a fetch, and only when a connection is reported;
            // otherwise the user gets a retry snackbar and the lists stay empty.
            if (cd.isConnectingToInternet())
                new GetHistory().execute();
            else
                snackBarWithButton("No internet connection!", "TRY AGAIN");
        }

    }

    /**
     * Empties every static list that feeds the adapters, so that the next onViewCreated sees an
     * empty cache and runs GetHistory again. The per-instance lists are not touched here.
     */
    public void clearHistory() {
        llname.clear();
        llplace.clear();
        tollamount.clear();
        tripId.clear();
        baseDistance.clear();
        baseSum.clear();
        llnameold.clear();
        llplaceold.clear();
        tripIdOld.clear();
        baseDistanceold.clear();
        tollamountold.clear();
        baseSumold.clear();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name in the activity's static field each time it comes to
        // the foreground.
        DriveActivity.namefrag = getClass().getName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds a full-screen translucent hint dialog with the given header and a fixed info line;
     * pressing OK stores a preference flag and closes it.
     */
    private void showCoach(String header, String inform) {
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
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes the flag synchronously, so a later read of "coachDriveHistory"
                // sees true.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("coachDriveHistory", true);
                editor.commit();
                hintDialog.dismiss();
            }
        });
        TextView tv1 = new TextView(getActivity());
        tv1.setText("Here you can see your " + "Previous Trip Details");
        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(15);
        tv1.setGravity(Gravity.START);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        infoLayout.addView(tv1);
        heading.setText(header);
        hintDialog.show();
    }

    /**
     * Looks up every view this fragment uses, applies fonts, marks the history tab as selected and
     * registers this fragment as click listener for both tab labels. onViewCreated and the adapter
     * rely on these fields being set.
     */
    @Override
    public void init(View view) {
        tToday = (TextView) view.findViewById(R.id.tToday);
        tHistory = (TextView) view.findViewById(R.id.tHistory);
        listToday = (ListView) view.findViewById(R.id.listView_today);
        listHistory = (ListView) view.findViewById(R.id.listView_history);
        tDriveNow = (TextView) view.findViewById(R.id.firstTab);
        tDriveHistory = (TextView) view.findViewById(R.id.secondTab);
        inow = (ImageView) view.findViewById(R.id.i_now);
        ihistory = (ImageView) view.findViewById(R.id.i_history);
        tab = view.findViewById(R.id.tab);
        scv = (ScrollView) view.findViewById(R.id.scv);
        linearL = (LinearLayout) view.findViewById(R.id.linearL);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        tDriveNow.setText("DRIVE TRIPS");
        setGothicFont(view, new int[]{R.id.firstTab, R.id.secondTab});
        setArrow();
        view1 = view;
        tToday.setTypeface(containerFont);
        tHistory.setTypeface(containerFont);

        tDriveNow.setOnClickListener(this);
        tDriveHistory.setOnClickListener(this);
    }


    /*
     * Marks the history tab as the selected one.
     */
    public void setArrow() {
        tDriveNow.setTextColor(getResources().getColor(R.color.white));
        tDriveHistory.setTextColor(getResources().getColor(R.color.green));
        inow.setVisibility(View.INVISIBLE);
        ihistory.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.firstTab:
                tDriveNow.setTextColor(getResources().getColor(R.color.green));
                tDriveHistory.setTextColor(getResources().getColor(R.color.white));
                inow.setVisibility(View.VISIBLE);
                ihistory.setVisibility(View.INVISIBLE);
                // isFirstTab stops a second AllDriveTrips being added on top when the first tab is
                // tapped again. add, unlike replace, keeps this fragment underneath in the
                // container.
                if (!isFirstTab) {
                    if (cd.isConnectingToInternet())
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_container, new AllDriveTrips(), "DRIVE NOW").commitAllowingStateLoss();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                // Set even when there was no connection, so a further tap on the first tab does
                // not retry the add.
                isFirstTab = true;
                break;

            case R.id.secondTab:
                tDriveNow.setTextColor(getResources().getColor(R.color.white));
                tDriveHistory.setTextColor(getResources().getColor(R.color.green));
                inow.setVisibility(View.INVISIBLE);
                ihistory.setVisibility(View.VISIBLE);
                // Only when the first tab was active is the container replaced with a fresh
                // DriveHistoryFrag; that new instance finds the static lists filled and shows them
                // without fetching.
                if (isFirstTab) {

                    if (cd.isConnectingToInternet())
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container, new DriveHistoryFrag()).commitAllowingStateLoss();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");

                }
                isFirstTab = false;
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Turns a 24-hour hour and minute into a 12-hour label: 0,5 gives "12:05 AM", 12,0 gives
     * "12:00 PM" and 13,30 gives "1:30 PM". The hour is not padded, the minute is.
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
        // Pads single-digit minutes, so 7 becomes "07".
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        // The result is also kept in the aTime field, which each call overwrites.
        aTime = hours + ":" + minutes + " " + timeSet;

        return aTime;
    }

    static class ViewHolder {
        ImageView iDefault, iDetail;
        TextView tName, tPlace, tProj, tDist;
        LinearLayout whole;
        CheckBox checkBox;
    }


    /**
     * Holds references to the caller's lists, not copies, so the lists must stay the same length
     * and in step: position i reads name, place, toll, distance, sum and id from the same index.
     */
    public class ListAdapter extends BaseAdapter {
        Context context;

        List<String> name = new ArrayList<String>();
        List<String> place = new ArrayList<String>();
        List<String> tolls = new ArrayList<String>();
        List<String> dists = new ArrayList<String>();
        List<String> sums = new ArrayList<String>();
        List<String> id = new ArrayList<String>();


        public ListAdapter(Context con, List<String> name, List<String> place, List<String> toll, List<String> dist, List<String> sum, List<String> id) {
            context = con;
            this.name = name;
            this.place = place;
            this.tolls = toll;
            this.dists = dist;
            this.sums = sum;
            this.id = id;
        }

        @Override
        public int getCount() {
            // The row count comes from name alone, so each other list must hold at least as many
            // entries or getView and the click handlers fail at a high position.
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

            // A recycled row already carries its ViewHolder in its tag, so the views are looked up
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                // holder is a field of the outer fragment, shared by all adapters and replaced on
                // every getView call; it is only meaningful for the row being bound.
                holder = new ViewHolder();

                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);
                holder.whole = (LinearLayout) convertView.findViewById(R.id.lNamePlace);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each row shows only the name, the place and the detail icon; the checkbox, default
            // image, projected cost and distance are hidden every time because recycled rows may
            // be reused.
            holder.checkBox.setVisibility(View.GONE);
            holder.iDefault.setVisibility(View.GONE);
            holder.iDetail.setVisibility(View.VISIBLE);
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.tProj.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            holder.iDetail.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
            // The listener is set again on every bind so that a recycled row opens the trip at its
            // current position, not the one it was first built for.
            holder.whole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DriveHistoryDetail ds = new DriveHistoryDetail();
                    final Bundle b = new Bundle();
                    b.putString("place", place.get(position));
                    b.putString("sourcedest", name.get(position));
                    b.putString("toll", tolls.get(position));
                    b.putString("distance", dists.get(position));
                    b.putString("amount", sums.get(position));
                    // A null fromFirst is passed on as false.
                    if (Boolean.TRUE.equals(fromFirst))
                        b.putBoolean("fromFirst", true);
                    else
                        b.putBoolean("fromFirst", false);
                    b.putString("id", id.get(position));
                    ds.setArguments(b);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, ds).commitAllowingStateLoss();
                }
            });

            // The detail icon opens the same screen with the same bundle keys as a tap on the row
            // body.
            holder.iDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DriveHistoryDetail ds = new DriveHistoryDetail();
                    final Bundle b = new Bundle();
                    b.putString("place", place.get(position));
                    b.putString("sourcedest", name.get(position));
                    if (Boolean.TRUE.equals(fromFirst))
                        b.putBoolean("fromFirst", true);
                    else
                        b.putBoolean("fromFirst", false);
                    b.putString("toll", tolls.get(position));
                    b.putString("distance", dists.get(position));
                    b.putString("amount", sums.get(position));
                    b.putString("id", id.get(position));
                    ds.setArguments(b);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, ds).commitAllowingStateLoss();

                }
            });
            return convertView;
        }


    }


    /**
     * Fetches the trip list off the main thread and fills the static lists; onPreExecute shows a
     * blocking progress dialog and onPostExecute dismisses it and binds the adapters.
     */
    private class GetHistory extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            // Not cancelable, so the user cannot leave the dialog while the request runs; it
            // closes only in onPostExecute.
            pd.setCancelable(false);
            pd.setMessage("Loading drive history");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Making Async call to url and getting a JSONObject back

            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect and the read timeout are 8000 ms; exceeding either lands in the
            // timeout catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The path embeds the stored userId and the stored tokenId goes in a "token" header; a
            // missing preference is read as null.
            HttpGet httpGet = new HttpGet("https://in.rideshare.example/api/v1/driver/" + sp.getString("userId", null) + "/tripList");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.execute(httpGet);
                String resp;
                resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The reply carries code as a string, so it is parsed to an int before comparison.
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {

                    // Builds today's midnight timestamp, which becomes the shared place label for
                    // the first list.
                    Calendar c = Calendar.getInstance();
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                    String mmm, ddd;
                    // Calendar months are zero-based, so month index 2 becomes "03"; day 7
                    // likewise becomes "07".
                    if ((month + 1) < 10)
                        mmm = "0" + (month + 1);
                    else
                        mmm = String.valueOf(month + 1);
                    if ((day) < 10)
                        ddd = "0" + (day);
                    else
                        ddd = String.valueOf(day);
                    currentdateHistory = year + "-" + mmm + "-" + ddd + " 00:00:00";
                    currentdateHistory = dateFormatChange(currentdateHistory);
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject trip = data.getJSONObject(i);
                        // Trips with any other status are skipped and appear in neither list.
                        if (trip.getString("status").equals("TRIP_COMPLETED")) {
                            time = trip.getString("tripStartTime");
                            // tripStartTime is split at "T" and the time part at ":", so a time
                            // part starting "14:05" gives hr 14 and min 5, shown as "2:05 PM".
                            String[] datetime = time.split("T");
                            String t = datetime[1];
                            String tim[] = t.split(":");
                            int hr = Integer.parseInt(tim[0]);
                            int min = Integer.parseInt(tim[1]);
                            String d = datetime[0];
                            String dat[] = d.split("-");
                            String s = dat[0];
                            String s1 = dat[1];
                            String s2 = dat[2];
                            date = dateFormatChange(time);
                            // When dateCompare returns true the trip joins the first list set;
                            // otherwise it joins the "old" set together with its own formatted
                            // date.
                            if (dateCompare(time)) {
                                timelist.add(updateTime(hr, min));
                                source.add(trip.getString("sourceName"));
                                destination.add(trip.getString("destinationName"));
                                tripId.add(trip.getString("_id"));
                                tollamount.add(trip.getString("tollAmount"));
                                baseDistance.add(trip.getString("baseDistance"));
                                baseSum.add(trip.getString("baseSum"));
                            } else {
                                dateold.add(date);
                                timelistold.add(updateTime(hr, min));
                                sourceold.add(trip.getString("sourceName"));
                                destinationold.add(trip.getString("destinationName"));
                                tripIdOld.add(trip.getString("_id"));
                                tollamountold.add(trip.getString("tollAmount"));
                                baseDistanceold.add(trip.getString("baseDistance"));
                                baseSumold.add(trip.getString("baseSum"));
                            }
                        }
                    }

                    // Each row label joins source, destination and start time, for example "A to
                    // B-2:05 PM"; all first-set rows share currentdateHistory as their place.
                    for (int i = 0; i < source.size(); i++) {
                        llname.add(source.get(i) + " to " + destination.get(i) + "-" + timelist.get(i));
                        llplace.add(currentdateHistory);
                    }
                    for (int i = 0; i < sourceold.size(); i++) {
                        llnameold.add(sourceold.get(i) + " to " + destinationold.get(i) + "-" + timelistold.get(i));
                        llplaceold.add(dateold.get(i));
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // A timeout posts to the UI thread, because views may only be touched there, and
                // hides linearL; code and status keep whatever they held.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        linearL.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (JSONException e) {
                // Parse and other I/O failures are only logged, so unless the reply had already
                // set success values, onPostExecute binds nothing and shows no message.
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
            // The dialog is dismissed first so it closes even when the request failed.
            pd.dismiss();
            // Binding repeats the cache path in onViewCreated, hiding the heading of any list that
            // stayed empty.
            if (code == 200 && status.equals("success")) {

                if (llname.size() >= 1) {
                    ListAdapter adapter = new ListAdapter(getActivity(), llname, llplace, tollamount, baseDistance, baseSum, tripId);
                    listToday.setAdapter(adapter);
                } else
                    tToday.setVisibility(View.GONE);
                if (llnameold.size() >= 1) {
                    ListAdapter adapter = new ListAdapter(getActivity(), llnameold, llplaceold, tollamountold, baseDistanceold, baseSumold, tripIdOld);
                    listHistory.setAdapter(adapter);
                } else
                    tHistory.setVisibility(View.GONE);

                // Only when both lists are empty after a successful reply does the user see the
                // "no drives" message.
                if (llname.size() <= 0 && llnameold.size() <= 0)
                    snackBarOnly("Not yet completed any drives");
            }
        }


    }


}
