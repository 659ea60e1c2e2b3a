/*
 * Fetches pages of driver matches for the stored rider as JSON and shows them in a list, keeping
 * the parsed values in static parallel lists so they outlive any single instance of the fragment.
 * onViewCreated starts a fetch of page 1, or, when matches are already stored, rebuilds the list
 * from those lists without a request. A footer row asks for the next page and appends its matches
 * to the same lists, while pull-to-refresh empties them through clearList and starts again from
 * page 1. Each successful fetch hands copies of the lists to a new ListAdapter, whose rows open a
 * RideDetails fragment for the chosen trip. The static page and count values decide whether the
 * footer is shown.
 */
package com.velmenix.ridefrag;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.utilities.ImageLoader;
import com.velmenix.utilities.NestedListView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

public class RideResult extends CommonFragment {

    /**
     * Total number of matches reported in the response's "count" field, or 0 when that key is
     * absent; it is used only to work out the page count.
     */
    Integer drivercount;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of each fetch.
     */
    ProgressDialog pd;
    //LL_Layout is the layout which contains all the children within it
    LinearLayout LL_layout;
    //ListView for showing the driver details
    NestedListView mListView;
    //ArrayList to store the corresponding value in between the looping's;
    static ArrayList<String> test = new ArrayList<>();
    /**
     * Row subtitles such as "Start time - 2:30 PM", while test holds the row titles: either the
     * full name or "name - company". All these static lists are parallel, so index i in each one
     * describes the same match, and they must grow together.
     */
    static ArrayList<String> test1 = new ArrayList<>();
    /**
     * Trip _id of each match, passed on as tripId; onViewCreated treats this list being empty as
     * "nothing fetched yet".
     */
    static ArrayList<String> driveid = new ArrayList<>();
    /**
     * costCalcCode of each match, 0 when the key is missing because optInt is used; only the value
     * 2 drops the "(Approx)" suffix from distance and cost.
     */
    static ArrayList<Integer> costType = new ArrayList<>();
    /**
     * User _id of each match, used in the profile image request and passed on as user_id.
     */
    static ArrayList<String> id = new ArrayList<>();
    /**
     * Raw tripStartTime strings, unlike test1, which holds the time formatted by updateTime.
     */
    static ArrayList<String> estimatedTime = new ArrayList<>();
    static ArrayList<String> estimatedDistance = new ArrayList<>();
    static ArrayList<String> estimatedCost = new ArrayList<>();
    /**
     * maxEstimatedCost strings, shown as the row cost.
     */
    static ArrayList<String> projCost = new ArrayList<>();
    //Button for accept the request
    Button bAccept, bCancel;
    //ListAdapter class Object
    ListAdapter adapter;
    //Using TextView
    TextView tTitle;
    //String array for source and Destination
    String[] dest;
    String[] source;

    //Status and code of the last search response
    String status = "";
    /**
     * onPostExecute refreshes the list only when code is 200 and status is "success".
     */
    Integer code = 0;
    /**
     * Full name of the match being parsed, overwritten on every pass of the loop.
     */
    String name;

    //viewHolder class
    ViewHolder holder;

    Boolean running = true;
    SwipeRefreshLayout swipeRefreshLayout;
    ScrollView scrollView;
    RideActivity ra;
    /**
     * Number of pages of 20 matches, derived from drivercount; page is the last page requested and
     * posi the last row tapped. Because they are static, they stay with the lists across fragment
     * instances and are reset only by clearList.
     */
    static Integer count = 1;
    static Integer page = 1, posi = 0;

    /**
     * Footer row kept on the list while later pages remain; a click on it requests the next page.
     */
    View loadMoreView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_drive_select_riders,
                null);

        ra = new RideActivity();

        LayoutInflater layoutInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated once per view creation and reused by every later add or remove of the footer.
        loadMoreView = layoutInflater.inflate(R.layout.loadmore_layout, null, false);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request is made only while a later page exists. For example, count 3 and page
                // 2 make page 3, and the matches from that page are appended to the lists already
                // shown.
                if (count > page) {
                    if (cd.isConnectingToInternet()) {
                        page = page + 1;
                        new SearchDrivers().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
            }
        });
        // Relies on init having assigned mListView. Stored matches from an earlier instance are
        // shown again without a new request.
        if (driveid.isEmpty()) {
            if (cd.isConnectingToInternet()) {
                new SearchDrivers().execute();
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        } else {
            // The adapter gets copies, so a later fetch that appends to the static lists does not
            // change the rows it is showing.
            adapter = new ListAdapter(getActivity(), new ArrayList<>(test), new ArrayList<>(test1), new ArrayList<>(driveid), new ArrayList<>(id), new ArrayList<>(estimatedTime), new ArrayList<>(projCost), new ArrayList<>(estimatedDistance), new ArrayList<>(costType));
            mListView.setAdapter(adapter);

            // The footer stays only while pages beyond the current one exist.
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
        mListView = (NestedListView) view.findViewById(R.id.listView1);
        bAccept = (Button) view.findViewById(R.id.bAccept);
        bCancel = (Button) view.findViewById(R.id.bCancel);
        tTitle = (TextView) view.findViewById(R.id.dSearchResult);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        bAccept.setOnClickListener(this);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        bAccept.setVisibility(View.GONE);
        bCancel.setVisibility(View.GONE);
        tTitle.setTypeface(containerFont);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(
                R.color.green));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // This method performs the actual data-refresh operation.
                // The method calls setRefreshing(false) when it's finished.
                swipeRefreshLayout.setRefreshing(true);
                // The history control stays unclickable until the delayed runnable below has run,
                // and is re-enabled whether or not a fetch started.
                ra.tRideHistory.setClickable(false);
                // After 500 ms, a fetch starts only if the fragment is still visible. The spinner
                // is turned off as soon as the task is started, and the progress dialog then
                // covers the request.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isVisible()) {
                            if (cd.isConnectingToInternet()) {
                                // Resetting page to 1 first makes the task request the first page
                                // and rebuild the lists from empty instead of appending to them.
                                clearList();
                                new SearchDrivers().execute();
                            } else
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }
                        ra.tRideHistory.setClickable(true);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 500);
            }
        });

        LL_layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pull-to-refresh is enabled only while the scroll view is at its top, so a
                // downward drag further down scrolls the content instead. Returning false leaves
                // the touch to the other handlers.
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
        // No ids are handled, so clicks on bAccept fall through to default and do nothing.
        switch (v.getId()) {

            default:
                break;
        }

    }

    /**
     * Sets page and count back to 1, so the footer stays hidden until a fetch reports more pages,
     * and gives each parallel list a new empty list. Adapters already built keep their own copies.
     */
    public void clearList() {
        page = 1;
        count = 1;
        test = new ArrayList<>();
        test1 = new ArrayList<>();
        driveid = new ArrayList<>();
        estimatedDistance = new ArrayList<>();
        projCost = new ArrayList<>();
        id = new ArrayList<>();
        estimatedTime = new ArrayList<>();
        costType = new ArrayList<>();
    }


    //Asynctask fetching the matching drivers of the rider from the server
    private class SearchDrivers extends AsyncTask<Void, Void, Void> {

        /**
         * Set when the requested page has no drivers. onPostExecute then shows a dialog whose
         * close button also leaves the screen.
         */
        Boolean noDrivers = false;
        /**
         * Holds the last entityName read; it is used only right after it is set in the loop.
         */
        String company = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Searching Matches...");
            // Cannot be dismissed by the user, so the screen stays blocked until onPostExecute
            // dismisses it.
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Both the connect and the read timeout are 8000 ms; going over either one ends in the
            // timeout catch below.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            //Creating the object for Httpclient
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            //passing the server link
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/trip/rider/"
                    + sp.getString("riderId", null) + "/matches/" + page);
            // The URL carries the value stored under "riderId" and the current page number, and
            // the value stored under "tokenId" goes in the token header.
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                String resp = EntityUtils.toString(httpResponse.getEntity());

                JSONObject json = new JSONObject(resp);
                //Storing the json data's into the local variable
                status = json.getString("status");
                // code arrives as a JSON string and is parsed to an int before it is compared.
                code = Integer.parseInt(json.getString("code"));

                if (code == 200 && status.equals("success")) {
                    JSONObject data = json.getJSONObject("data");

                    JSONArray drivers = data.getJSONArray("drivers");
                    // Sized to this page's drivers and replaced on every fetch, unlike the static
                    // lists, which accumulate.
                    source = new String[drivers.length()];
                    dest = new String[drivers.length()];

                    if(data.has("count")){
                        drivercount = data.getInt("count");
                    } else {
                        drivercount = 0;
                    }

                    // Number of pages of 20 drivers each
                    count = drivercount/20;

                    // Rounds the page count up. For example, 45 matches give 45/20 = 2 with
                    // remainder 5, so count becomes 3; 40 give exactly 2, and 0 give 0.
                    if(drivercount%20 !=0){
                        count++;
                    }

                    if(drivers.length() ==0){
                        noDrivers = true;
                    }

                    // Each match is appended to the static lists, so the rows of page 2 follow
                    // those of page 1 in the next adapter.
                    for (int i = 0; i < drivers.length(); i++) {
                        JSONObject user = drivers.getJSONObject(i);
                        JSONObject userDetails = user.getJSONObject("userId");
                        name = userDetails.getString("fname")+" "+userDetails.getString("lname");
                        source[i] = user.getString("sourceName");
                        dest[i] = user.getString("destinationName");

                        // With a company name the title becomes "name - company"; otherwise it is
                        // the bare name.
                        if(userDetails.has("entityName")){
                            company = userDetails.optString("entityName");

                            test.add(name+" - "+company);
                        } else {
                            test.add(name);
                        }
                        int costtype = user.optInt("costCalcCode");

                        driveid.add(user.getString("_id"));
                        id.add(userDetails.getString("_id"));
                        costType.add(costtype);
                        // Only cost type 2 shows the distance without "(Approx)"; the adapter
                        // applies the same rule to cost.
                        if (costtype == 2)
                            estimatedDistance.add("Kms : " + user.getString("estimatedDistance"));
                        else
                            estimatedDistance.add("Kms : " + user.getString("estimatedDistance") + " (Approx)");
                        projCost.add(user.getString("maxEstimatedCost"));

                        // Takes the part after "T" and its first two colon-separated fields. For
                        // example, "...T14:30:00" gives hr 14 and min 30, which updateTime turns
                        // into "2:30 PM". The hour is used as written, with no time zone
                        // conversion.
                        String t = user.getString("tripStartTime").split("T")[1];
                        String[] tim = t.split(":");

                        int hr = Integer.parseInt(tim[0]);
                        int min = Integer.parseInt(tim[1]);

                        String time = updateTime(hr, min);
                        estimatedTime.add(user.getString("tripStartTime"));
                        test1.add("Start time - " + time);
                    }

                }
            }
            catch (ConnectTimeoutException | SocketTimeoutException exc) {
                // doInBackground runs off the main thread, so the snackbar and the hiding of the
                // layout are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            } catch (IOException e) {
                // Other I/O and JSON failures are only logged. onPostExecute still runs and
                // dismisses the dialog.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        //Post execute for setting and getting the value's
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            pd.dismiss();
            if (code == 200 && status.equals("success")) {
                LL_layout.setVisibility(View.VISIBLE);
                if (noDrivers){
                    showDialog("No more matches found! Please check later");
                }

                // A new adapter over copies of all the lists so far replaces the old one, so
                // appended pages show up in full.
                adapter = new ListAdapter(getActivity(), new ArrayList<>(test), new ArrayList<>(test1), new ArrayList<>(driveid), new ArrayList<>(id), new ArrayList<>(estimatedTime), new ArrayList<>(projCost), new ArrayList<>(estimatedDistance), new ArrayList<>(costType));
                mListView.setAdapter(adapter);

                // The footer is removed once the last page is reached; otherwise it is added only
                // when the list has none, so repeated fetches do not stack copies.
                if (count <= page) {
                    mListView.removeFooterView(loadMoreView);
                } else if (mListView.getFooterViewsCount() == 0) {
                    mListView.addFooterView(loadMoreView);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Binds rows from parallel lists supplied by the caller. The row count comes from name, so
     * every other list must be at least that long.
     */
    public class ListAdapter extends BaseAdapter {
        List<String> name = new ArrayList<>();
        List<String> place = new ArrayList<>();
        List<String> driveid = new ArrayList<>();
        List<String> id = new ArrayList<>();
        List<String> est = new ArrayList<>();
        List<String> proj = new ArrayList<>();
        List<String> dist = new ArrayList<>();
        List<Integer> costType = new ArrayList<>();
        Context context;
        /**
         * Placeholder drawable passed to ImageLoader for the profile picture.
         */
        int loader = R.drawable.ic_launcher;

        public ListAdapter(Context con, List<String> name, List<String> place, List<String> driveid, List<String> id, List<String> est, List<String> proj, List<String> dist, List<Integer> costType) {
            this.context = con;
            this.name = name;
            this.place = place;
            this.driveid = driveid;
            this.id = id;
            this.est = est;
            this.proj = proj;
            this.dist = dist;
            this.costType = costType;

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

            // Only new rows are inflated and searched for their child views; recycled rows reuse
            // the holder stored in their tag. holder is a fragment field, so it always refers to
            // the row bound last.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.lv_drive_ride, null);

                holder = new ViewHolder();
                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.lDetail = (LinearLayout) convertView.findViewById(R.id.lDetail);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                holder.lWhole = (LinearLayout) convertView.findViewById(R.id.listItemClick);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The profile image is requested by the match's user id only when
            // WRITE_EXTERNAL_STORAGE has been granted.
            if (holder.iDefault != null && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                String idforurl = "https://api.rideshare.example/api/v1/user/" + id.get(position) + "/profileImage";
                ImageLoader imgLoader = new ImageLoader(getActivity());
                imgLoader.DisplayImage(idforurl, loader, holder.iDefault);
            }
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.iDefault.setVisibility(View.VISIBLE);
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            // Cost type 2 shows the bare cost; any other type adds "(Approx)", as the distance
            // text already does.
            if (costType.get(position) == 2)
                holder.tProj.setText("Cost : \u20B9" + proj.get(position));
            else
                holder.tProj.setText("Cost : \u20B9" + proj.get(position) + " (Approx)");
            holder.tDist.setText(dist.get(position));

            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.tProj.setTypeface(containerFont);
            holder.tDist.setTypeface(containerFont);

            holder.lWhole.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the refresh spinner is showing. Otherwise the tapped
                    // position is remembered in posi, and the ids, start time and cost go to
                    // RideDetails as arguments.
                    if (!swipeRefreshLayout.isRefreshing()){
                        posi = position;
                        Bundle b = new Bundle();
                        b.putString("user_id", id.get(position));
                        b.putString("tripId", driveid.get(position));
                        b.putString("est", est.get(position));
                        b.putString("cost", projCost.get(position));

                        RideDetails fRideDetails = new RideDetails();

                        fRideDetails.setArguments(b);
                        // commitAllowingStateLoss lets the replace go ahead even after the
                        // activity state has been saved, where commit would throw.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, fRideDetails)
                                .commitAllowingStateLoss();
                    }
                }
            });

            // Tints the detail icon green, drawn over its own pixels with SRC_ATOP.
            holder.iDetail.setColorFilter(getResources().getColor(R.color.green),
                    PorterDuff.Mode.SRC_ATOP);

            return convertView;
        }
    }

    // Holds the views of a list row
    static class ViewHolder {
        TextView tName, tPlace, tProj, tDist;
        CheckBox checkBox;
        ImageView iDefault, iDetail;
        LinearLayout lDetail, lWhole;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name on ra each time it resumes.
        ra.nameRidefrag = this.getClass().getName();
    }

    private void showDialog(String information) {

        final Dialog info = new Dialog(getActivity());

        // Hiding the title of the dialog which we are going to show
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // While touch out side the dialog does not close the dialog
        info.setCanceledOnTouchOutside(false);

        // Inflating the layout for showing the user choosing options
        info.setContentView(getActivity().getLayoutInflater().inflate(
                R.layout.dialog_congrats, null));

        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        Button cancel = (Button) info.findViewById(R.id.bCancel);

        tInfo.setTypeface(containerFont);
        cancel.setTypeface(containerFont);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                info.dismiss();

                // Closing the dialog also goes back, so the empty result screen is left.
                getActivity().onBackPressed();
            }
        });

        info.show();
    }

    private String updateTime(int hours, int mins) {
        String timeSet;

        // Converts a 24-hour hour to 12-hour form: 13 becomes 1 PM, 0 becomes 12 AM, 12 stays 12
        // PM, and 1 to 11 stay AM.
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
        // Only minutes are zero-padded, so hours 9 and minutes 5 give "9:05 AM".
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        String aTime = hours + ":" + minutes + " " + timeSet;
        return aTime;
    }
}
