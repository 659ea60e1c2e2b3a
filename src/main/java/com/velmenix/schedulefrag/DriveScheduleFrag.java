/*
 * Shows the signed-in driver's recurring trip schedules as cards and lets the driver edit, delete
 * or add them. onActivityCreated starts ScheduleList, which fetches the schedules on a background
 * thread into the parallel trip lists; its onPostExecute then builds one card per entry through
 * createLinearLayout. Each card's update and delete actions run UpdateSchedule or DeleteSchedule,
 * and on success both empty the container and the lists and rerun ScheduleList, so the cards match
 * the server again. Adding a schedule first passes a chain of preference checks and then opens
 * AddNewDriveSchedule, running Getroutes first when DriveNowFrag has no routes cached.
 */
package com.velmenix.schedulefrag;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.ScheduleActivity;
import com.velmenix.beanclass.Routes;
import com.velmenix.drivefrag.DriveNowFrag;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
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
 * Members such as cd, sp, coordinatorLayout, containerFont, setGothicFont, runOnUiThread and the
 * snackbar helpers are not declared in this class, so they come from CommonFragment. The
 * background tasks and the card listeners all read and write the fields below, so which task ran
 * last decides their contents.
 */
public class DriveScheduleFrag extends CommonFragment {
    /**
     * Filled by Getroutes, sorted by name and then shared through DriveNowFrag's static fields. It
     * is also passed to AddNewDriveSchedule as the routeList argument.
     */
    ArrayList<Routes> routesList = new ArrayList<>();
    /**
     * Holds route names in the same order as routesList, followed by one trailing "Add New Route"
     * entry. It is handed to AddNewDriveSchedule as routeNameList.
     */
    ArrayList<String> nameList = new ArrayList<>();
    /**
     * code and status hold the result of whichever of Getroutes or ScheduleList wrote them last,
     * and that task's onPostExecute reads them. They start at 0 and empty, so a first request that
     * never sets them fails the success check.
     */
    Integer code = 0;
    String status = "";
    /**
     * Holds the card most recently inflated by createLinearLayout; each call overwrites it before
     * adding it to container.
     */
    View addView;
    /**
     * Taken from the activity's system service in onCreateView and used to inflate every schedule
     * card.
     */
    LayoutInflater layoutInflater;
    LinearLayout container, LL_layout;
    Button b_addSchedule;
    TextView theading;
    /**
     * Used here only to record this fragment's class name in its namefrag field on each resume.
     */
    ScheduleActivity sa;
    /**
     * tripName, tripId, tripScheme, tripTime, tripSeat and tripDays each get one entry per
     * schedule in ScheduleList, so index i in each refers to the same schedule. clearArray empties
     * every one of these lists before a reload.
     */
    ArrayList<String> tripName = new ArrayList<>();
    ArrayList<String> tripId = new ArrayList<>();
    ArrayList<String> tripScheme = new ArrayList<>();
    ArrayList<String> tripTime = new ArrayList<>();
    ArrayList<String> tripDate = new ArrayList<>();
    ArrayList<String> tripSeat = new ArrayList<>();
    /**
     * Per schedule, this holds the excludeDays array for SCH1 and the weekDays array for any other
     * type. The card code maps the entries 0 to 6 to Sunday through Saturday.
     */
    ArrayList<JSONArray> tripDays = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.frag_drive_schedule, null);
        sa = new ScheduleActivity();
        // Kept for createLinearLayout, which inflates one card per schedule long after this method
        // has returned.
        layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Schedules load only when a connection is reported. Otherwise a snackbar with a retry
        // label is shown and the list stays empty.
        if (cd.isConnectingToInternet()) {
            new ScheduleList().execute();
        } else {
            snackBarWithButton("No internet connection!", "TRY AGAIN");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so namefrag names this fragment again whenever it comes back to
        // the front.
        sa.namefrag = getClass().getName();
    }

    @Override
    public void init(View view) {
        // Looks up the views the rest of the fragment needs: container receives the schedule
        // cards, and LL_layout is hidden when a request times out.
        theading = (TextView) view.findViewById(R.id.t_heading);
        container = (LinearLayout) view.findViewById(R.id.container);
        b_addSchedule = (Button) view.findViewById(R.id.bAddSchedule);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        // The fragment itself handles the add button through onClick below.
        b_addSchedule.setOnClickListener(this);
        setGothicFont(view, new int[]{R.id.t_heading, R.id.bAddSchedule});
    }

    @Override
    public void onClick(View v) {
        // Only the add-schedule button is handled here; the card buttons get their own listeners
        // in createLinearLayout.
        switch (v.getId()) {
            case R.id.bAddSchedule:
                // The checks run in a fixed order: car info, locations, routes, then home
                // location. The first flag that is missing or false shows its own prompt, so one
                // tap produces at most one dialog.
                if (sp.getBoolean("carInfo", false)) {
                    if (sp.getBoolean("location", false)) {
                        if (sp.getBoolean("route", false)) {
                            if (sp.getBoolean("homeLocation", false)) {
                                // Reuses routes cached in DriveNowFrag's static lists when that
                                // list is non-empty. Otherwise it fetches them with Getroutes,
                                // whose onPostExecute opens the same AddNewDriveSchedule fragment.
                                if (DriveNowFrag.routesList.size() > 0) {
                                    Bundle b = new Bundle();
                                    // The route list goes in as a Serializable, and the names go
                                    // in as a string list in the same order.
                                    b.putSerializable("routeList", DriveNowFrag.routesList);
                                    b.putStringArrayList("routeNameList", DriveNowFrag.routeNameList);
                                    AddNewDriveSchedule ands = new AddNewDriveSchedule();
                                    ands.setArguments(b);
                                    // commitAllowingStateLoss lets the transaction go ahead even
                                    // after the activity has saved its state, at the cost of
                                    // losing it if the activity is later restored. The fragment is
                                    // added on top of this one with the tag "DRIVE NOW", not
                                    // swapped in for it.
                                    getActivity().getSupportFragmentManager().beginTransaction()
                                            .add(R.id.fragment_container, ands, "DRIVE NOW").commitAllowingStateLoss();
                                } else {
                                    if (cd.isConnectingToInternet()) {
                                        new Getroutes().execute();
                                    } else {
                                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                                    }
                                }
                            } else {
                                showDialog("We recommend to save your Home Location");
                            }
                        } else {
                            showDialog("We recommend to save routes");
                        }
                    } else {
                        showDialog("We recommend to save all your favourite locations");
                    }
                } else {
                    showDialog("Please provide your car details to offer ride");
                }
                break;
        }
    }

    /**
     * Shows a title-less dialog with the given message. Cancel only dismisses it, while the second
     * button dismisses it and also finishes the host activity, which leaves this screen.
     */
    private void showDialog(String information) {
        final Dialog info = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView; Android rejects feature
        // requests made after the content is set.
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // With touches outside ignored, the dialog closes only through one of its two buttons.
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        setGothicFont(info, new int[]{R.id.t_info, R.id.bCancel, R.id.bUpdate});
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
                getActivity().finish();
            }
        });
        info.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Fetches the user's routes, sorts them by name, publishes them to DriveNowFrag's static lists
     * and then opens AddNewDriveSchedule. A non-cancelable progress dialog stays up from
     * onPreExecute until onPostExecute.
     */
    private class Getroutes extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled, so the user waits until onPostExecute
            // dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Getting your Routes");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both the connect timeout and the read timeout are 8000 ms. When either runs out, the
            // request throws one of the timeout exceptions caught below.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The route list is addressed by the stored userId, and the request carries the stored
            // token and a mobile flag as headers.
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/routeList");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                // The whole response body is read as a string and parsed as JSON. status and code
                // go into the fragment fields so onPostExecute can decide what to show.
                String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // The server sends code as a JSON string, so it is parsed into an int here.
                code = Integer.parseInt(json.getString("code"));
                // Success needs both a 200 code and status exactly "success"; this comparison is
                // case-sensitive.
                if (code == 200 && status.equals("success")) {
                    JSONArray data = json.getJSONArray("data");
                    // Emptied first, so the list holds only this response's routes even when the
                    // task runs more than once.
                    routesList.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jobj = data.getJSONObject(i);
                        String id = jobj.getString("_id");
                        String name = jobj.getString("name");
                        String sour = jobj.getString("sourceName");
                        String des = jobj.getString("destinationName");
                        Routes route = new Routes(id, name, sour, des);
                        routesList.add(route);
                    }
                    // The sort ignores case. For example, names "bus", "Alpha" and "city" end up
                    // in the order "Alpha", "bus", "city".
                    Collections.sort(routesList, new Comparator<Routes>() {
                        @Override
                        public int compare(Routes routes, Routes t1) {
                            return routes.getName().compareToIgnoreCase(t1.getName());
                        }
                    });
                    // The names are copied after sorting, so the first routesList.size() entries
                    // of nameList line up with routesList.
                    for (int i = 0; i < routesList.size(); i++) {
                        nameList.add(routesList.get(i).getName());
                    }
                    // The contains check keeps a second "Add New Route" entry from being appended
                    // when nameList already holds one.
                    if (!nameList.contains("Add New Route"))
                        nameList.add("Add New Route");
                    // Publishing the lists to DriveNowFrag lets the next tap on the add button
                    // skip this fetch.
                    DriveNowFrag.routesList = routesList;
                    DriveNowFrag.routeNameList = nameList;
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (JSONException e) {
                // Parse and protocol failures are only logged, and onPostExecute then shows a
                // generic error unless the earlier values still read as success.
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
            if (pd.isShowing())
                pd.dismiss();
            if (code == 200 && status.equals("success")) {
                if (routesList.size() > 0) {
                    Bundle b = new Bundle();
                    b.putSerializable("routeList", routesList);
                    b.putStringArrayList("routeNameList", nameList);
                    AddNewDriveSchedule ands = new AddNewDriveSchedule();
                    ands.setArguments(b);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, ands, "DRIVE NOW").commitAllowingStateLoss();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new AddNewDriveSchedule(), "DRIVE NOW").commitAllowingStateLoss();
                }
            } else {
                // Any non-success outcome shows a plain "Error" snackbar and opens nothing.
                snackBarOnly("Error");
            }
        }
    }

    /**
     * Fetches the driver's schedules and appends one entry per schedule to the parallel trip
     * lists, and onPostExecute then builds a card for each. The task only appends, so
     * UpdateSchedule and DeleteSchedule empty the container and call clearArray before running it
     * again.
     */
    private class ScheduleList extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled and blocks the screen until onPostExecute
            // dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Getting Drive Schedules");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Schedules are listed by the driver's stored userId; the token and the JSON Accept
            // and Content-type headers go with the request.
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/tripScheduler/driver/" + sp.getString("userId", null));
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // As in Getroutes, code arrives as a string; status and code go into the shared
                // fields for onPostExecute.
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject trip = data.getJSONObject(i);
                        // startDate is cut at "T" and its year-month-day parts are reversed. A
                        // value shaped YYYY-MM-DDThh:mm:ss becomes DD/MM/YYYY for the card title.
                        String dat[] = trip.getString("startDate").split("T")[0].split("-");
                        String date = dat[2] + "/" + dat[1] + "/" + dat[0];
                        // optString gives an empty string for a missing key, so a schedule with no
                        // scheduleType is recorded as SCH2. That way tripScheme still gets one
                        // entry for every schedule.
                        if (trip.optString("scheduleType").isEmpty()) {
                            tripScheme.add("SCH2");
                        } else {
                            tripScheme.add(trip.optString("scheduleType"));
                        }
                        // tripTime is kept as sent and later split on ":" by createLinearLayout;
                        // seats is kept as a string and parsed there.
                        tripTime.add(trip.getString("tripTime"));
                        tripSeat.add(trip.getString("seats"));
                        // For SCH1 the title also reflects the carReg preference ("odd" or "even",
                        // in any case) and the excludeDays array is kept. Every other type,
                        // including a missing one, keeps weekDays instead.
                        if (trip.optString("scheduleType").equalsIgnoreCase("SCH1")) {
                            // A missing carReg preference reads as empty and matches neither word,
                            // so the title gets no suffix.
                            if (sp.getString("carReg","").equalsIgnoreCase("odd")) {
                                tripName.add(trip.getString("tripName") + " (From " + date + ") " + "- For odd days");
                            }
                            else if (sp.getString("carReg","").equalsIgnoreCase("even")) {
                                tripName.add(trip.getString("tripName") + " (From " + date + ") " + "- For even days");
                            } else {
                                tripName.add(trip.getString("tripName") + " (From " + date + ")");
                            }
                            tripDays.add(trip.getJSONArray("excludeDays"));
                        } else {
                            tripDays.add(trip.getJSONArray("weekDays"));
                            tripName.add(trip.getString("tripName") + " (From " + date + ")");
                        }
                        // tripId gets exactly one entry per schedule, and its size drives the card
                        // loop in onPostExecute.
                        tripId.add(trip.getString("_id"));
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
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before the result is checked, so it closes on failure as
            // well.
            pd.dismiss();
            // Cards are built only on success. Each call inflates one card and appends it to
            // container, so the cards keep the server's order.
            if (code == 200 && status.equals("success")) {
                for (int i = 0; i < tripId.size(); i++) {
                    createLinearLayout(tripId, tripName, tripScheme, tripDate, tripTime, tripSeat, tripDays, i);
                }
            }
        }
    }

    /**
     * Builds one schedule card for the given index from the parallel lists and appends it to
     * container. The card starts in view mode; edit switches it to edit mode and arms the day
     * toggles, cancel brings back view mode and the saved values, and update reads the edited
     * values back from the views before sending UpdateSchedule. Anonymous listeners can only
     * capture final locals, so any state they change after this method returns is kept in
     * one-element arrays.
     */
    private void createLinearLayout(final ArrayList<String> tripId, final ArrayList<String> tripName,
                                    final ArrayList<String> tripScheme, final ArrayList<String> tripDate,
                                    final ArrayList<String> tripTime, final ArrayList<String> tripSeat,
                                    final ArrayList<JSONArray> tripDays, final int position) {
        addView = layoutInflater.inflate(R.layout.schedule_list_layout_oddeven, null);
        final LinearLayout layout = (LinearLayout) addView.findViewById(R.id.LL_card);
        // hours and minutes are refilled from the device clock each time the time picker opens, so
        // the picker starts at the current time.
        final Integer[] hours = new Integer[1];
        final Integer[] minutes = new Integer[1];
        // Holds the time text shown when the card was built, so cancel can put it back after a
        // picker change.
        final String[] currTime = new String[1];
        // mi and hr hold the minute and hour strings that update sends. They start from the stored
        // tripTime, the time picker replaces them with zero-padded values, and cancel restores the
        // stored parts.
        final String []mi =new String[1]; mi[0]="";
        final String []hr= new String[1]; hr[0]="";
        final LinearLayout LLButton = (LinearLayout) addView.findViewById(R.id.LL_BUTTON);
        RelativeLayout RLExclude = (RelativeLayout) addView.findViewById(R.id.RLexclude);
        final ImageView edit = (ImageView) addView.findViewById(R.id.iEdit);
        final ImageView delete = (ImageView) addView.findViewById(R.id.iDelete);
        final ImageView clock = (ImageView) addView.findViewById(R.id.iclock);
        final Button cancel = (Button) addView.findViewById(R.id.bCancel);
        final Button update = (Button) addView.findViewById(R.id.bUpdate);
        final TextView tTripName = (TextView) addView.findViewById(R.id.tTripName);
        final TextView tEx = (TextView) addView.findViewById(R.id.tExday);
        final TextView tTripTime = (TextView) addView.findViewById(R.id.tTime);
        final TextView tTripSeats = (TextView) addView.findViewById(R.id.tSeats);
        final TextView tPlus = (TextView) addView.findViewById(R.id.plus);
        final TextView tMinus = (TextView) addView.findViewById(R.id.minus);
        tTripName.setTypeface(containerFont);
        tEx.setTypeface(containerFont);
        tTripTime.setTypeface(containerFont);
        tTripSeats.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        update.setTypeface(containerFont);
        final TextView tSunday = (TextView) addView.findViewById(R.id.tSunday);
        final TextView tMonday = (TextView) addView.findViewById(R.id.tMonday);
        final TextView tTuesday = (TextView) addView.findViewById(R.id.tTuesday);
        final TextView tWednesday = (TextView) addView.findViewById(R.id.tWednesday);
        final TextView tThursday = (TextView) addView.findViewById(R.id.tThursday);
        final TextView tFriday = (TextView) addView.findViewById(R.id.tFriday);
        final TextView tSaturday = (TextView) addView.findViewById(R.id.tSaturday);
        tSunday.setTypeface(containerFont);
        tMonday.setTypeface(containerFont);
        tTuesday.setTypeface(containerFont);
        tWednesday.setTypeface(containerFont);
        tThursday.setTypeface(containerFont);
        tFriday.setTypeface(containerFont);
        tSaturday.setTypeface(containerFont);
        // View mode: the update and cancel buttons, the clock and the seat plus and minus are
        // hidden, and the seat label is right-aligned.
        LLButton.setVisibility(View.GONE);
        clock.setVisibility(View.GONE);
        tPlus.setVisibility(View.GONE);
        tMinus.setVisibility(View.GONE);
        tTripSeats.setGravity(Gravity.RIGHT);
        // Only SCH1 cards show the excluded-days row; every other type hides it.
        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
            RLExclude.setVisibility(View.VISIBLE);
            tEx.setText("Excluded Days");
        } else {
            RLExclude.setVisibility(View.GONE);
        }
        tTripName.setText(tripName.get(position));
        // tripTime is split on ":" into hour and minute. For example "07:30" gives hr "07" and mi
        // "30", parseInt turns these into 7 and 30, and the card shows "7:30 AM".
        String[] tim = tripTime.get(position).split(":");
        hr[0] = tim[0];
        mi[0] = tim[1];
        tTripTime.setText(updateTime(Integer.parseInt(hr[0]), Integer.parseInt(mi[0])));
        // Captures the formatted original time for cancel to restore.
        currTime[0] = tTripTime.getText().toString();
        // A count of 1 reads "1 Seat"; any other count, such as 3, reads "3 Seats".
        if (Integer.parseInt(tripSeat.get(position)) == 1) {
            tTripSeats.setText(tripSeat.get(position) + " Seat");
        } else {
            tTripSeats.setText(tripSeat.get(position) + " Seats");
        }
        // Copies the schedule's day array into Integers, so both the first highlight below and the
        // redraw in cancel use the same saved days.
        Integer[] days = new Integer[tripDays.get(position).length()];
        for (int i = 0; i < days.length; i++) {
            try {
                days[i] = tripDays.get(position).getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For SCH1 each listed day is marked orange; for other types each listed day gets
        // circle_edittext. Unlisted days keep the layout's default background, and a number
        // outside 0 to 6 matches no case and changes nothing.
        for (Integer day : days) {
            if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                switch (day) {
                    case 0:
                        tSunday.setBackgroundResource(R.drawable.circle_orange);
                        break;
                    case 1:
                        tMonday.setBackgroundResource(R.drawable.circle_orange);
                        break;
                    case 2:
                        tTuesday.setBackgroundResource(R.drawable.circle_orange);
                        break;
                    case 3:
                        tWednesday.setBackgroundResource(R.drawable.circle_orange);
                        break;
                    case 4:
                        tThursday.setBackgroundResource(R.drawable.circle_orange);
                        break;
                    case 5:
                        tFriday.setBackgroundResource(R.drawable.circle_orange);
                        break;
                    case 6:
                        tSaturday.setBackgroundResource(R.drawable.circle_orange);
                        break;
                }
            } else {
                switch (day) {
                    case 0:
                        tSunday.setBackgroundResource(R.drawable.circle_edittext);
                        break;
                    case 1:
                        tMonday.setBackgroundResource(R.drawable.circle_edittext);
                        break;
                    case 2:
                        tTuesday.setBackgroundResource(R.drawable.circle_edittext);
                        break;
                    case 3:
                        tWednesday.setBackgroundResource(R.drawable.circle_edittext);
                        break;
                    case 4:
                        tThursday.setBackgroundResource(R.drawable.circle_edittext);
                        break;
                    case 5:
                        tFriday.setBackgroundResource(R.drawable.circle_edittext);
                        break;
                    case 6:
                        tSaturday.setBackgroundResource(R.drawable.circle_edittext);
                        break;
                }
            }
        }
        // Tapping edit arms each day circle as a toggle, enables seat plus and minus within 1 to
        // 7, and makes the time text open the clock picker, then switches the card to edit mode.
        // The listeners are set again on every tap of edit.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the row label changes to invite picking days; cancel changes it
                // back.
                tEx.setText("Days to exclude");
                // The seat counter starts from the stored count and lives in a one-element array
                // so the plus and minus listeners share it.
                final int s[] = {Integer.parseInt(tripSeat.get(position))};
                tSunday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            // The circle counts as grey when its background's constant state
                            // equals what getDrawable returns for circle_grey. A grey circle
                            // becomes the selected drawable, orange for SCH1 and circle_edittext
                            // otherwise, and any other background becomes grey. Update later
                            // rebuilds the day list from these same drawables, so the background
                            // is the only record of the selection.
                            if (tSunday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tSunday.setBackgroundResource(R.drawable.circle_orange);
                            } else {
                                tSunday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        } else {
                            if (tSunday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tSunday.setBackgroundResource(R.drawable.circle_edittext);
                            } else {
                                tSunday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        }
                    }
                });
                // Monday through Saturday repeat the Sunday toggle, each on its own circle.
                tMonday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            if (tMonday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tMonday.setBackgroundResource(R.drawable.circle_orange);
                            } else {
                                tMonday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        } else {
                            if (tMonday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tMonday.setBackgroundResource(R.drawable.circle_edittext);
                            } else {
                                tMonday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        }
                    }
                });
                tTuesday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            if (tTuesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tTuesday.setBackgroundResource(R.drawable.circle_orange);
                            } else {
                                tTuesday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        } else {
                            if (tTuesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tTuesday.setBackgroundResource(R.drawable.circle_edittext);
                            } else {
                                tTuesday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        }
                    }
                });
                tWednesday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            if (tWednesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tWednesday.setBackgroundResource(R.drawable.circle_orange);
                            } else {
                                tWednesday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        } else {
                            if (tWednesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tWednesday.setBackgroundResource(R.drawable.circle_edittext);
                            } else {
                                tWednesday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        }
                    }
                });
                tThursday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            if (tThursday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tThursday.setBackgroundResource(R.drawable.circle_orange);
                            } else {
                                tThursday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        } else {
                            if (tThursday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tThursday.setBackgroundResource(R.drawable.circle_edittext);
                            } else {
                                tThursday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        }
                    }
                });
                tFriday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            if (tFriday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tFriday.setBackgroundResource(R.drawable.circle_orange);
                            } else {
                                tFriday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        } else {
                            if (tFriday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tFriday.setBackgroundResource(R.drawable.circle_edittext);
                            } else {
                                tFriday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        }
                    }
                });
                tSaturday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            if (tSaturday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tSaturday.setBackgroundResource(R.drawable.circle_orange);
                            } else {
                                tSaturday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        } else {
                            if (tSaturday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                                tSaturday.setBackgroundResource(R.drawable.circle_edittext);
                            } else {
                                tSaturday.setBackgroundResource(R.drawable.circle_grey);
                            }
                        }
                    }
                });
                // Raises the seat count by one up to 7; at 7 a snackbar states the limit instead.
                // While editing, the label shows only the number, so 3 becomes "4".
                tPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (s[0] != 7) {
                            s[0]++;
                            tTripSeats.setText(s[0] + "");
                        } else {
                            snackBarOnly("Maximum seat is 7");
                        }
                    }
                });
                // Lowers the seat count but never below 1. At 1, or at 0, only the snackbar is
                // shown; for example 2 becomes 1, and a further tap just shows the message.
                tMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (s[0] == 0 || s[0] == 1) {
                            snackBarOnly("Minimum seat is 1");
                        } else {
                            s[0]--;
                            tTripSeats.setText(s[0] + "");
                        }
                    }
                });
                // Tapping the time text runs the clock's listener through performClick, so both
                // open the same picker.
                tTripTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clock.performClick();
                    }
                });
                // Switches to edit mode: edit and delete become invisible but still take up space,
                // while the buttons, clock and seat controls appear.
                edit.setVisibility(View.INVISIBLE);
                delete.setVisibility(View.INVISIBLE);
                LLButton.setVisibility(View.VISIBLE);
                clock.setVisibility(View.VISIBLE);
                tPlus.setVisibility(View.VISIBLE);
                tMinus.setVisibility(View.VISIBLE);
                // The seat label shows the bare stored number because update sends this text as
                // the seat count, so it must hold only digits when update runs.
                tTripSeats.setText(tripSeat.get(position));
                tTripSeats.setGravity(Gravity.CENTER);
            }

        });
        // Returns the card to view mode and discards the edits. The seat label, the displayed time
        // and hr/mi go back to the stored values, every day circle is reset to grey and the
        // originally saved days are redrawn.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tEx.setText("Excluded Days");
                edit.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                LLButton.setVisibility(View.GONE);
                clock.setVisibility(View.GONE);
                tPlus.setVisibility(View.GONE);
                tMinus.setVisibility(View.GONE);
                if (Integer.parseInt(tripSeat.get(position)) == 1) {
                    tTripSeats.setText(tripSeat.get(position) + " Seat");
                } else {
                    tTripSeats.setText(tripSeat.get(position) + " Seats");
                }
                tTripTime.setText(currTime[0]);
                // Restoring hr and mi means a later update, made without picking a new time, sends
                // the stored time again.
                hr[0] = tim[0];
                mi[0] = tim[1];
                tTripSeats.setGravity(Gravity.RIGHT);
                tSunday.setBackgroundResource(R.drawable.circle_grey);
                tMonday.setBackgroundResource(R.drawable.circle_grey);
                tTuesday.setBackgroundResource(R.drawable.circle_grey);
                tWednesday.setBackgroundResource(R.drawable.circle_grey);
                tThursday.setBackgroundResource(R.drawable.circle_grey);
                tFriday.setBackgroundResource(R.drawable.circle_grey);
                tSaturday.setBackgroundResource(R.drawable.circle_grey);
                // Turning clickability off stops the day circles and the time text from reacting
                // in view mode. The next tap on edit sets fresh listeners, and setting a listener
                // makes a view clickable again.
                tSunday.setClickable(false);
                tMonday.setClickable(false);
                tTuesday.setClickable(false);
                tTripTime.setClickable(false);
                tWednesday.setClickable(false);
                tThursday.setClickable(false);
                tFriday.setClickable(false);
                tSaturday.setClickable(false);
                // Redraws the saved days exactly as the first highlight did, over the grey reset
                // above.
                for (Integer day : days) {
                    if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                        switch (day) {
                            case 0:
                                tSunday.setBackgroundResource(R.drawable.circle_orange);
                                break;
                            case 1:
                                tMonday.setBackgroundResource(R.drawable.circle_orange);
                                break;
                            case 2:
                                tTuesday.setBackgroundResource(R.drawable.circle_orange);
                                break;
                            case 3:
                                tWednesday.setBackgroundResource(R.drawable.circle_orange);
                                break;
                            case 4:
                                tThursday.setBackgroundResource(R.drawable.circle_orange);
                                break;
                            case 5:
                                tFriday.setBackgroundResource(R.drawable.circle_orange);
                                break;
                            case 6:
                                tSaturday.setBackgroundResource(R.drawable.circle_orange);
                                break;
                        }
                    } else {
                        switch (day) {
                            case 0:
                                tSunday.setBackgroundResource(R.drawable.circle_edittext);
                                break;
                            case 1:
                                tMonday.setBackgroundResource(R.drawable.circle_edittext);
                                break;
                            case 2:
                                tTuesday.setBackgroundResource(R.drawable.circle_edittext);
                                break;
                            case 3:
                                tWednesday.setBackgroundResource(R.drawable.circle_edittext);
                                break;
                            case 4:
                                tThursday.setBackgroundResource(R.drawable.circle_edittext);
                                break;
                            case 5:
                                tFriday.setBackgroundResource(R.drawable.circle_edittext);
                                break;
                            case 6:
                                tSaturday.setBackgroundResource(R.drawable.circle_edittext);
                                break;
                        }
                    }

                }
            }
        });
        // Opens a 12-hour TimePickerDialog preset to the device's current time, not to the
        // schedule's time. The chosen time updates both the displayed text and the zero-padded hr
        // and mi that update sends.
        clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                hours[0] = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minutes[0] = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Pads to two digits; for example a pick of 9:05 gives hr "09" and mi
                        // "05", while the card shows "9:05 AM".
                        if(selectedMinute<10)
                            mi[0] = "0" + selectedMinute;
                        else
                            mi[0] = String.valueOf(selectedMinute);
                        if(selectedHour<10)
                            hr[0] = "0" + selectedHour;
                        else
                            hr[0] = String.valueOf(selectedHour);
                        String time = updateTime(selectedHour, selectedMinute);
                        tTripTime.setText(time);
                    }
                }, hours[0], minutes[0], false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

            }
        });
        // Asks for confirmation in the shared info dialog, with its second button relabelled
        // UPDATE. Confirming collects the selected days, maps the scheme to a number and sends
        // UpdateSchedule with the card's current values.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog info = new Dialog(getActivity());
                info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                info.setCanceledOnTouchOutside(false);
                info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
                TextView tInfo = (TextView) info.findViewById(R.id.t_info);
                tInfo.setText("Updated schedule will be followed from next week.");
                Button cancel = (Button) info.findViewById(R.id.bCancel);
                Button update = (Button) info.findViewById(R.id.bUpdate);
                update.setText("UPDATE");
                update.setTypeface(containerFont);
                cancel.setTypeface(containerFont);
                tInfo.setTypeface(containerFont);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        info.dismiss();
                    }
                });
                update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For SCH1 a day counts when its circle matches circle_orange; for other
                        // types it counts when it matches circle_edittext. Days are checked from 0
                        // (Sunday) to 6 (Saturday), so the list comes out in ascending order.
                        ArrayList<Integer> weekDays = new ArrayList<Integer>();
                        if (tripScheme.get(position).equalsIgnoreCase("SCH1")) {
                            if (tSunday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_orange))) {
                                weekDays.add(0);
                            }
                            if (tMonday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_orange))) {
                                weekDays.add(1);
                            }
                            if (tTuesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_orange))) {
                                weekDays.add(2);
                            }
                            if (tWednesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_orange))) {
                                weekDays.add(3);
                            }
                            if (tThursday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_orange))) {
                                weekDays.add(4);
                            }
                            if (tFriday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_orange))) {
                                weekDays.add(5);
                            }
                            if (tSaturday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_orange))) {
                                weekDays.add(6);
                            }
                        } else {
                            if (tSunday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                                weekDays.add(0);
                            }
                            if (tMonday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                                weekDays.add(1);
                            }
                            if (tTuesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                                weekDays.add(2);
                            }
                            if (tWednesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                                weekDays.add(3);
                            }
                            if (tThursday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                                weekDays.add(4);
                            }
                            if (tFriday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                                weekDays.add(5);
                            }
                            if (tSaturday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                                weekDays.add(6);
                            }
                        }
                        // The dialog is dismissed only when connected. Offline, it stays open
                        // behind the snackbar so the user can try again.
                        if (cd.isConnectingToInternet()) {
                            // The scheme goes over as 1 for SCH1 and 2 for anything else;
                            // UpdateSchedule turns the number back into a scheme name.
                            int sch = 0;
                            if (tripScheme.get(position).equalsIgnoreCase("SCH1"))
                                sch = 1;
                            else
                                sch = 2;
                            info.dismiss();
                            // The seat count is read from the label, which edit mode keeps as a
                            // bare number.
                            new UpdateSchedule(tripId.get(position), hr[0], mi[0], tTripSeats.getText().toString(), weekDays, sch).execute();
                        } else {
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }
                    }
                });
                info.show();
            }
        });
        // Asks for confirmation in the same info dialog with its second button relabelled DELETE.
        // Confirming dismisses the dialog before the connection check, so an offline confirm
        // closes it and shows the snackbar.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog info = new Dialog(getActivity());
                info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                info.setCanceledOnTouchOutside(false);
                info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
                TextView tInfo = (TextView) info.findViewById(R.id.t_info);
                tInfo.setText("Are you sure to delete this schedule");
                Button cancel = (Button) info.findViewById(R.id.bCancel);
                Button update = (Button) info.findViewById(R.id.bUpdate);
                update.setText("DELETE");
                update.setTypeface(containerFont);
                cancel.setTypeface(containerFont);
                tInfo.setTypeface(containerFont);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        info.dismiss();
                    }
                });
                update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        info.dismiss();
                        if (cd.isConnectingToInternet()) {
                            // Deletes by the schedule's id; the card disappears only when the list
                            // reloads after success.
                            new DeleteSchedule(tripId.get(position)).execute();
                        } else {
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }

                    }
                });
                info.show();
            }
        });
        // Cards are appended in call order, which follows the order of the lists.
        container.addView(addView);
    }

    /**
     * Turns a 24-hour hour and minute into 12-hour text with an AM or PM suffix, padding only the
     * minutes to two digits. For example (0,5) gives "12:05 AM", (12,0) gives "12:00 PM", (13,30)
     * gives "1:30 PM" and (9,7) gives "9:07 AM".
     */
    private String updateTime(int hours, int mins) {
        String timeSet = "";
        // Hours 13 to 23 lose 12 and read PM, midnight becomes 12 AM, noon stays 12 PM, and 1 to
        // 11 read AM.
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
        String aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(" ").append(timeSet).toString();
        return aTime;
    }

    /**
     * Sends the edited time, seats and day list for one schedule as a JSON PUT. The result goes
     * into its own status2 and code2, apart from the fragment's code and status.
     */
    private class UpdateSchedule extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        /**
         * Holds the constructor arguments until doInBackground builds the request body from them.
         */
        String scheduleId = "", hour = "", minute = "", seats = "";
        String status2 = "";
        int code2 = 0, sch = 0;
        ArrayList<Integer> weekDays = new ArrayList<>();

        public UpdateSchedule(String scheduleId, String hour, String minute, String seats, ArrayList<Integer> weekDays, int sch) {
            this.scheduleId = scheduleId;
            this.hour = hour;
            this.minute = minute;
            this.seats = seats;
            this.weekDays = weekDays;
            this.sch = sch;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled and stays up until onPostExecute dismisses
            // it.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Updating...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The schedule is addressed by its id and sent with the same token, mobile and JSON
            // headers as the list request.
            HttpPut httpPut = new HttpPut("https://api.rideshare.example/api/v1/tripScheduler/" + scheduleId);
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                // tripTime is rebuilt as hour:minute from the strings passed in, so "09" and "05"
                // give "09:05". seats is sent as the string read from the card.
                jobj.put("tripTime", hour + ":" + minute);
                jobj.put("seats", seats);
                JSONArray jArr = new JSONArray();
                for (int day : weekDays) {
                    jArr.put(day);
                }
                // sch 1 sends scheme SCH1 with the days under excludeDays; any other value sends
                // SCH2 with the days under weekDays. These are the same keys ScheduleList reads
                // for each type.
                if (sch == 1) {
                    jobj.put("scheme", "SCH1");
                    jobj.put("excludeDays", jArr);
                } else {
                    jobj.put("scheme", "SCH2");
                    jobj.put("weekDays", jArr);
                }
                // The JSON object is sent as the request body.
                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                String resp = EntityUtils.toString(httpClient.execute(httpPut).getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                // As in the other tasks, code arrives as a string and is parsed here.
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
            pd.dismiss();
            if (code2 == 200 && status2.equalsIgnoreCase("success")) {
                snackBarOnly("Schedule Updated");

                if (cd.isConnectingToInternet()) {
                    container.removeAllViews();
                    clearArray();
                    new ScheduleList().execute();
                } else {
                    getActivity().onBackPressed();
                }
            } else {
                // A failed update leaves the card in edit mode, so the user can try again.
                snackBarOnly("Error! Try again.");
            }

        }
    }

    /**
     * Deletes one schedule by id with an HTTP DELETE and no body, keeping its result in its own
     * status2 and code2.
     */
    private class DeleteSchedule extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String scheduleId;
        String status2 = "";
        int code2 = 0;

        public DeleteSchedule(String scheduleId) {
            this.scheduleId = scheduleId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled and stays up until onPostExecute dismisses
            // it.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Deleting...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Uses the same schedule address and headers as UpdateSchedule, with DELETE as the
            // method.
            HttpDelete httpDelete = new HttpDelete("https://api.rideshare.example/api/v1/tripScheduler/" + scheduleId);
            httpDelete.setHeader("token", sp.getString("tokenId", null));
            httpDelete.setHeader("mobile", "true");
            httpDelete.setHeader("Accept", "application/json");
            httpDelete.setHeader("Content-type", "application/json");
            try {
                String resp = EntityUtils.toString(httpClient.execute(httpDelete).getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                // code arrives as a string; a missing or non-JSON body goes to the JSONException
                // branch and leaves code2 at 0.
                code2 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // The timeout message is posted to the main thread because it touches views; code2
                // stays 0, so onPostExecute then reports an error.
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
            // On success it follows the same reload path as UpdateSchedule: clear the views and
            // the lists, then rerun ScheduleList, or go back when offline.
            pd.dismiss();
            if (code2 == 200 && status2.equalsIgnoreCase("success")) {

                snackBarOnly("Schedule Deleted");
                if (cd.isConnectingToInternet()) {
                    container.removeAllViews();
                    clearArray();
                    new ScheduleList().execute();
                } else {
                    getActivity().onBackPressed();
                }
            } else {
                snackBarOnly("Error! Try again.");
            }
        }
    }

    /**
     * Empties all seven parallel lists. It must run before ScheduleList is started again, or the
     * new entries would be appended after the old ones and the cards would repeat.
     */
    private void clearArray() {
        tripName.clear();
        tripId.clear();
        tripScheme.clear();
        tripSeat.clear();
        tripTime.clear();
        tripDate.clear();
        tripDays.clear();
    }
}
