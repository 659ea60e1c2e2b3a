/*
 * Shows one completed drive: trip values passed in the fragment arguments are split apart and
 * written into the summary views, while a background task fetches the riders of that trip and
 * fills a list. onCreateView reads the arguments, init binds the views and tab listeners, and
 * onViewCreated sets tab visibility, starts the fetch and writes the summary text, so it needs
 * both earlier steps done. The fetch fills six parallel string lists on a worker thread, and
 * onPostExecute hands them to ListAdapter on success. Two tab labels switch the fragment container
 * between the all-trips screen and the history list.
 */
package com.velmenix.drivefrag;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.DriveActivity;
import com.velmenix.R;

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

public class DriveHistoryDetail extends CommonFragment {
    /**
     * Six parallel lists filled by DetailsAboutTrip: index i of each holds the same rider's name,
     * route, distance, base sum, total cost and toll. They are only appended to, and ListAdapter
     * keeps references to these same list objects.
     */
    List<String> name = new ArrayList<>();
    List<String> sum = new ArrayList<>();
    List<String> kms = new ArrayList<>();
    List<String> place = new ArrayList<>();
    List<String> tot = new ArrayList<>();
    List<String> tol = new ArrayList<>();
    /**
     * True once the first tab was tapped; onClick uses it so each tab changes the container only
     * when switching away from the other tab.
     */
    boolean isFirstTab = false;
    /**
     * Trip values from the arguments; source, destination and time are cut out of sourcedest, and
     * id goes into the request path.
     */
    String sourcedest, date, amount, time, distance, source, destination, toll, id;
    ViewHolder holder;
    TextView tripdate1, kms1, tripdate2, kms2, from1, from2, to1, to2, tripTime;
    TextView totamt1, totamt2, tDriveNow, tDriveHistory, driverTitle, riderTitle;
    ListView lv;
    LinearLayout LL_layout;
    ImageView inow, ihistory;
    DriveActivity da;
    /**
     * Boxed so it has three states: it stays null when no arguments were given, which makes
     * onViewCreated hide both tab bars.
     */
    Boolean fromFirst;
    View tab;
    ProgressDialog pd;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //No use here

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_summary_driver, null);
        da = new DriveActivity();
        Bundle b;
        b = getArguments();
        if (b != null) {
            fromFirst = b.getBoolean("fromFirst");
            sourcedest = b.getString("sourcedest");
            date = b.getString("place");
            toll = b.getString("toll");
            distance = b.getString("distance");
            amount = b.getString("amount");
            id = b.getString("id");
            // sourcedest is expected as "source to destination-time": for "Pune to Mumbai-10:30",
            // splitting on "-" gives "Pune to Mumbai" and "10:30", and splitting the first part on
            // " to " gives Pune and Mumbai. A value lacking either separator throws
            // ArrayIndexOutOfBoundsException, and a hyphen inside a place name cuts the text at
            // that hyphen.
            String[] parts = sourcedest.split("-");
            String sourceAnddest = parts[0];
            time = parts[1];
            String[] part = sourceAnddest.split(" to ");
            source = part[0];
            destination = part[1];
        }
        return view;
    }

    /**
     * Caches a row's child views so getView looks them up only when the row is first inflated.
     */
    static class ViewHolder {
        LinearLayout tollLayout;
        TextView tName;
        TextView tPlace;
        TextView tKms;
        TextView tKms1;
        TextView tTot;
        TextView tTot1;
        TextView tTol;
        TextView tTol1;
        TextView tTrip;
        TextView tTrip1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With fromFirst true the tab bar in this layout is shown and the one held by da is
        // hidden, false does the reverse, and null hides both.
        if (fromFirst != null) {
            if (fromFirst) {
                da.tab.setVisibility(View.GONE);
                tab.setVisibility(View.VISIBLE);
            } else {
                tab.setVisibility(View.GONE);
                da.tab.setVisibility(View.VISIBLE);
            }
        } else {
            tab.setVisibility(View.GONE);
            da.tab.setVisibility(View.GONE);
        }
        // The rider fetch starts only with a connection; the summary text below is set either way,
        // from the values parsed in onCreateView.
        if (cd.isConnectingToInternet()) {
            new DetailsAboutTrip().execute();
        } else {
            snackBarWithButton("No internet connection!", "TRY AGAIN");
        }
        from2.setText(source);
        to2.setText(destination);
        tripdate2.setText(date);
        tripTime.setText(time);
        // Units are appended by string concatenation, so a missing amount argument shows as "null
        // Rs".
        totamt2.setText(amount + " Rs");
        kms2.setText(distance + " kms");

    }

    /**
     * Binds every view field that onViewCreated and onClick use, marks the history tab as selected
     * through setArrow, and applies fonts; those fields stay null until it runs.
     */
    @Override
    public void init(View view) {
        driverTitle = (TextView) view.findViewById(R.id.tdrive_summary);
        tripdate1 = (TextView) view.findViewById(R.id.t1_tripdate);
        tripdate2 = (TextView) view.findViewById(R.id.t2_tripdate);
        from1 = (TextView) view.findViewById(R.id.t1_from);
        from2 = (TextView) view.findViewById(R.id.t2_from);
        to1 = (TextView) view.findViewById(R.id.t1_to);
        to2 = (TextView) view.findViewById(R.id.t2_to);
        kms1 = (TextView) view.findViewById(R.id.t1_kms);
        kms2 = (TextView) view.findViewById(R.id.t2_kms);
        totamt1 = (TextView) view.findViewById(R.id.t1_tot_amt);
        totamt2 = (TextView) view.findViewById(R.id.t2_tot_amt);
        riderTitle = (TextView) view.findViewById(R.id.t_rider);
        tripTime = (TextView) view.findViewById(R.id.t2_triptime);
        lv = (ListView) view.findViewById(R.id.listView_riders);
        tDriveNow = (TextView) view.findViewById(R.id.firstTab);
        tDriveHistory = (TextView) view.findViewById(R.id.secondTab);
        inow = (ImageView) view.findViewById(R.id.i_now);
        ihistory = (ImageView) view.findViewById(R.id.i_history);
        tab = view.findViewById(R.id.tab);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        tDriveNow.setText("DRIVE TRIPS");
        setArrow();
        tDriveNow.setOnClickListener(this);
        tDriveHistory.setOnClickListener(this);

        driverTitle.setTypeface(containerFont);
        tripdate1.setTypeface(containerFont);
        tripdate2.setTypeface(containerFont);
        from1.setTypeface(containerFont);
        from2.setTypeface(containerFont);
        to1.setTypeface(containerFont);
        to2.setTypeface(containerFont);
        kms1.setTypeface(containerFont);
        kms2.setTypeface(containerFont);
        totamt1.setTypeface(containerFont);
        totamt2.setTypeface(containerFont);
        riderTitle.setTypeface(containerFont);
        setGothicFont(view, new int[]{R.id.t1_triptime, R.id.t2_triptime, R.id.firstTab, R.id.secondTab});
    }

    /**
     * Fetches the riders accepted on trip id. status and code stay "" and 0 unless a reply is
     * parsed, so onPostExecute fills the list only after a reply with code 200 and status success.
     */
    private class DetailsAboutTrip extends AsyncTask<Void, Void, Void> {
        String status = "";
        int code = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Getting riders Detail");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connection and read timeouts are both 8000 ms; exceeding either ends in the timeout
            // catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/trip/driver/" + id + "/completed");
            // The value stored under tokenId in shared preferences is sent as the token header.
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                HttpResponse execute = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(execute.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // code arrives as a string and is parsed here; a non-numeric value throws
                // NumberFormatException, which none of the catches below handle.
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray acceptedList = data.getJSONArray("acceptedList");
                    // Each accepted entry adds one element to all six lists, keeping them aligned.
                    // A missing key throws JSONException and stops the loop, but code and status
                    // are already set, so the rows added before it are still shown.
                    for (int i = 0; i < acceptedList.length(); i++) {
                        JSONObject rider = acceptedList.getJSONObject(i);
                        JSONObject acceptedtrip = rider.getJSONObject("acceptedTripId");
                        JSONObject detail = acceptedtrip.getJSONObject("userId");
                        String fname = detail.getString("fname");
                        String lname = detail.getString("lname");
                        String source = acceptedtrip.getString("sourceName");
                        String dest = acceptedtrip.getString("destinationName");
                        name.add(fname + " " + lname);
                        // Route is stored as "source - destination", for example "Pune - Mumbai".
                        place.add(source + " - " + dest);
                        kms.add(acceptedtrip.getString("baseDistance"));
                        sum.add(acceptedtrip.getString("baseSum"));
                        tot.add(acceptedtrip.getString("totalCost"));
                        tol.add(acceptedtrip.getString("baseToll"));
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // Views must not be touched from this worker thread, so the timeout message and
                // hiding LL_layout are handed to runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (JSONException e) {
                // These failures are only logged; when they happen before code is parsed,
                // onPostExecute just dismisses the dialog and sets no adapter.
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
            // Once the fragment is detached all view work is skipped, including dismissing the
            // dialog.
            if (getActivity() == null)
                return;
            pd.dismiss();
            if (code == 200 && status.equals("success")) {
                ListAdapter list = new ListAdapter(getActivity(), name, place, kms, sum, tot, tol);
                lv.setAdapter(list);
            }

        }
    }

    /**
     * Marks the history tab as selected: white text on the first tab, green on the second, and
     * only the history arrow visible.
     */
    public void setArrow() {
        tDriveNow.setTextColor(getResources().getColor(R.color.white));
        tDriveHistory.setTextColor(getResources().getColor(R.color.green));

        inow.setVisibility(View.INVISIBLE);
        ihistory.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name in namefrag on da each time it resumes.
        da.namefrag = getClass().getName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first tab adds AllDriveTrips on top of the container under the tag DRIVE NOW,
            // only when isFirstTab was false. isFirstTab is set even when offline, so after a
            // no-connection message a second tap on this tab adds nothing.
            case R.id.firstTab:
                tDriveNow.setTextColor(getResources().getColor(R.color.green));
                tDriveHistory.setTextColor(getResources().getColor(R.color.white));
                inow.setVisibility(View.VISIBLE);
                ihistory.setVisibility(View.INVISIBLE);
                if (!isFirstTab) {
                    if (cd.isConnectingToInternet()) {
                        getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_container, new AllDriveTrips(), "DRIVE NOW")
                                .commitAllowingStateLoss();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                isFirstTab = true;
                break;
            // The container is replaced by DriveHistoryFrag only if the first tab was last active;
            // on first display isFirstTab is false, so tapping this already selected tab only
            // recolors it.
            case R.id.secondTab:
                tDriveNow.setTextColor(getResources().getColor(R.color.white));
                tDriveHistory.setTextColor(getResources().getColor(R.color.green));
                inow.setVisibility(View.INVISIBLE);
                ihistory.setVisibility(View.VISIBLE);
                if (isFirstTab) {
                    if (cd.isConnectingToInternet()) {
                        getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container, new DriveHistoryFrag())
                                .commitAllowingStateLoss();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
                isFirstTab = false;
                break;
        }

    }

    /**
     * Binds the parallel lists to rows; getCount uses name, so every other list must be at least
     * as long as name.
     */
    private class ListAdapter extends BaseAdapter {
        Context context;
        List<String> name = new ArrayList<>();
        List<String> place = new ArrayList<>();
        List<String> kms = new ArrayList<>();
        List<String> sum = new ArrayList<>();
        List<String> tot = new ArrayList<>();
        List<String> tol = new ArrayList<>();
        int loader = R.drawable.ic_launcher;

        public ListAdapter(Context con, List<String> name, List<String> place, List<String> kms, List<String> sum, List<String> tot, List<String> tol) {
            this.context = con;
            this.name = name;
            this.place = place;
            this.kms = kms;
            this.sum = sum;
            this.tot = tot;
            this.tol = tol;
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
            // The row position doubles as its id, since rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are inflated and looked up only for a new row; recycled rows reuse the holder
            // kept in their tag. Either way the holder is stored in the fragment's shared holder
            // field.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_history_detail, null);
                holder = new ViewHolder();
                holder.tollLayout = (LinearLayout) convertView.findViewById(R.id.lToll);
                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvRoute);
                holder.tKms = (TextView) convertView.findViewById(R.id.lvKms_2);
                holder.tKms1 = (TextView) convertView.findViewById(R.id.lvKms_1);
                holder.tTol = (TextView) convertView.findViewById(R.id.lvToll_2);
                holder.tTol1 = (TextView) convertView.findViewById(R.id.lvToll_1);
                holder.tTot = (TextView) convertView.findViewById(R.id.lvTotal_2);
                holder.tTot1 = (TextView) convertView.findViewById(R.id.lvTotal_1);
                holder.tTrip = (TextView) convertView.findViewById(R.id.lvTrip_2);
                holder.tTrip1 = (TextView) convertView.findViewById(R.id.lvTrip_1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            holder.tKms.setText(kms.get(position));
            holder.tTot.setText(tot.get(position));
            holder.tTol.setText(tol.get(position));
            // tTrip shows the base sum, and the toll row is hidden on every row even though its
            // text is set above.
            holder.tTrip.setText(sum.get(position));
            holder.tollLayout.setVisibility(View.GONE);

            // Typefaces are applied on every bind, for new and recycled rows alike.
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.tKms.setTypeface(containerFont);
            holder.tTot.setTypeface(containerFont);
            holder.tTol.setTypeface(containerFont);
            holder.tTrip.setTypeface(containerFont);
            holder.tKms1.setTypeface(containerFont);
            holder.tTot1.setTypeface(containerFont);
            holder.tTol1.setTypeface(containerFont);
            holder.tTrip1.setTypeface(containerFont);
            return convertView;

        }
    }
}
