/*
 * Shows a driver the payment breakdown for a chosen set of rider trips. The ride ids come in
 * through the fragment arguments, and once the view exists GetRiderDetails posts them as JSON. It
 * parses each returned rider's name, costs and distance into five parallel lists, and after the
 * background work ends it hands those lists to ListAdapter, which builds one row per rider. Errors
 * raised on the background thread reach the screen as snackbars through runOnUiThread. The OK
 * button stacks RatingFrag on top and passes it the same arguments bundle.
 */
package com.velmenix.drivefrag;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class RiderPaymentDetails extends CommonFragment
{
    TextView t_heading;
    ListView lv;
    Button b_ok;
    Bundle arguments;
    /**
     * Ride ids sent in the request body; replaced only when arguments exist, and being static it
     * is shared by every instance of this fragment.
     */
    private static ArrayList<String> selectedRideId = new ArrayList<>();
    LinearLayout LL_layout;
    JSONArray jsonArray;
    ProgressDialog progressDialog;
    /**
     * Both are written by doInBackground and read by onPostExecute; together they decide whether
     * the list gets bound.
     */
    Integer code = 0;
    String status = "";
    ProgressDialog pg;
    Handler newHandler = new Handler();

    String name;

    /**
     * One holder field shared by the adapter; getView reassigns it on every call before using it,
     * so it never carries state between rows.
     */
    ViewHolder viewHolder;

    DriveActivity da;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rider_paymet_for_driver, null);

        // The bundle is kept as a field because onClick forwards the same bundle to RatingFrag.
        arguments = getArguments();
        if(arguments != null)
            selectedRideId = arguments.getStringArrayList("selectedRideId");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        da.tDriveHistory.setClickable(false);

        // The fetch starts only when a connection is reported; otherwise a snackbar with a retry
        // label is shown and nothing is requested.
        if(cd.isConnectingToInternet())
            new GetRiderDetails().execute();
        else
            snackBarWithButton("No internet connection!", "TRY AGAIN");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        da.namefrag = this.getClass().getName();
    }

    @Override
    public void init(View view)
    {
        t_heading = (TextView) view.findViewById(R.id.t_heading);
        lv = (ListView) view.findViewById(R.id.list_detail_rider);
        b_ok = (Button) view.findViewById(R.id.b_ok);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        // containerFont comes from the base fragment and is applied here and to every list row.
        t_heading.setTypeface(containerFont);
        b_ok.setTypeface(containerFont);

        b_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.b_ok:
                RatingFrag rf = new RatingFrag();
                rf.setArguments(arguments);
                // add stacks RatingFrag over this fragment in fragment_container instead of
                // replacing it, and commitAllowingStateLoss lets the transaction run even after
                // the activity state was saved.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, rf).commitAllowingStateLoss();
                break;
        }
    }


    /**
     * Runs in three steps: onPreExecute blocks the screen with a dialog, doInBackground posts and
     * parses off the UI thread, and onPostExecute dismisses the dialog and binds the rows.
     */
    private class GetRiderDetails extends AsyncTask<Void, Void, Void>
    {
        /**
         * Parallel lists: index n in each belongs to the n-th element of the response data array,
         * so they must always grow together.
         */
        List<String> nameList = new ArrayList<>();
        List<String> tripCost = new ArrayList<>();
        List<String> tollCost = new ArrayList<>();
        List<String> totalCost = new ArrayList<>();
        List<String> distance = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot get past the dialog until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Getting Rider Payment Details");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Connect and read timeouts are both 8000 ms; a stall beyond either raises one of the
            // timeout exceptions caught below.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // The request path carries the stored driverId value, and the token header carries the
            // stored tokenId value.
            HttpPost httpPost = new HttpPost("https://in.rideshare.example/api/v1/trip/driver/" + sp.getString("driverId", null) + "/riderTripCost");

            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            try
            {
                // Builds the body, e.g. ids a and b give
                // {"riders":[{"riderTripId":"a"},{"riderTripId":"b"}]}; an empty id list sends
                // {"riders":[]}.
                jsonArray = new JSONArray();
                for (int i=0; i<selectedRideId.size(); i++)
                {
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("riderTripId", selectedRideId.get(i));
                    jsonArray.put(jsonObject2);
                }

                JSONObject riders = new JSONObject();
                riders.put("riders", jsonArray);

                StringEntity se = new StringEntity(riders.toString());

                httpPost.setEntity(se);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                String resp = EntityUtils.toString(httpResponse.getEntity());

                JSONObject res = new JSONObject(resp);

                status = res.getString("status");
                // The reply carries code as a string, so it is parsed into the Integer field
                // compared below.
                code = Integer.parseInt(res.getString("code"));

                // Rows are parsed only when code is 200 and status is success; any other reply
                // leaves the lists empty and onPostExecute skips binding.
                if(code==200 && status.equals("success"))
                {
                    JSONArray datas = res.getJSONArray("data");

                    for (int n = 0; n < datas.length(); n++)
                    {
                        JSONObject data = datas.getJSONObject(n);

                        // Each data entry nests the rider in a userId object; the display name
                        // joins fname and lname with one space.
                        JSONObject userID = data.getJSONObject("userId");

                        String fname = userID.getString("fname");
                        String lname = userID.getString("lname");

                        String name = fname + " " + lname;

                        nameList.add(name); // this is rider/user name
                        totalCost.add(data.getString("totalCost"));
                        // baseSum fills the trip amount, baseToll the toll and baseDistance the
                        // distance; all stay strings because they are only displayed.
                        tripCost.add(data.getString("baseSum"));
                        tollCost.add(data.getString("baseToll"));
                        distance.add(data.getString("baseDistance"));
                    }
                }
            }
            catch (ConnectTimeoutException | SocketTimeoutException e)
            {
                // Views may only be touched on the UI thread, so the timeout message and the
                // hidden layout are posted there from the background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            }
            catch (JSONException e) {
                e.printStackTrace();
                // Resetting code to 0 stops onPostExecute from binding lists that a parse failure
                // left half filled, e.g. an error on the third rider after two were added.
                code = 0;
                showDetailsError();
            }
            catch (IOException e) {
                e.printStackTrace();
                code = 0;
                showDetailsError();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Dismissed on every outcome, since doInBackground catches its errors and always
            // returns normally.
            progressDialog.dismiss();

            if(code==200 && status.equals("success"))
            {
                ListAdapter listAdapter = new ListAdapter(getActivity(), nameList, tollCost, tripCost, totalCost, distance);
                lv.setAdapter(listAdapter);
            }
        }
    }

    /**
     * Builds rows from the five parallel lists; the count follows the name list, so every other
     * list must be at least as long.
     */
    public class ListAdapter extends BaseAdapter
    {
        Context context;
        List<String> name = new ArrayList<>();
        List<String> tollAmount = new ArrayList<>();
        List<String> tripAmount = new ArrayList<>();
        List<String> totalAmount = new ArrayList<>();
        List<String> distance = new ArrayList<>();

        public ListAdapter(Context con, List<String> name, List<String> tollAmount, List<String> tripAmount, List<String> totalAmount, List<String> distance)
        {
            this.context = con;
            this.name = name;
            this.tollAmount = tollAmount;
            this.tripAmount = tripAmount;
            this.totalAmount = totalAmount;
            this.distance = distance;
        }

        @Override
        public int getCount() {
            return name.size();
        }

        @Override
        public Object getItem(int position) {
            // The item is only the rider name; the id is just the position.
            return name.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A row is inflated once and its view lookups cached in the tag; recycled rows reuse
            // the cached holder instead of calling findViewById again.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_rider_payment_to_driver, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.t_rider_Name);
                viewHolder.tollLayout = (LinearLayout) convertView.findViewById(R.id.tollLayout);
                viewHolder.kms = (TextView) convertView.findViewById(R.id.t_kms);
                viewHolder.tollAmount = (TextView) convertView.findViewById(R.id.t_toll_amt);
                viewHolder.tripAmount = (TextView) convertView.findViewById(R.id.t_trip_amt);
                viewHolder.totalAmount = (TextView) convertView.findViewById(R.id.t_total_amt);
                viewHolder.tollAmountT = (TextView) convertView.findViewById(R.id.t_toll);
                viewHolder.tripAmountT = (TextView) convertView.findViewById(R.id.t_trip);
                viewHolder.totalAmountT = (TextView) convertView.findViewById(R.id.t_total);

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(name.get(position));
            // Distance gets a " kms" suffix and each amount a "₹ " prefix, e.g. 12.5 becomes "12.5
            // kms" and 80 becomes "₹ 80".
            viewHolder.kms.setText(distance.get(position) + " kms");
            viewHolder.tripAmount.setText("₹ " + tripAmount.get(position));
            viewHolder.tollAmount.setText("₹ " + tollAmount.get(position));
            viewHolder.totalAmount.setText("₹ " + totalAmount.get(position));

            // The toll section is hidden for every row, even though its amount text is still set
            // above.
            viewHolder.tollLayout.setVisibility(View.GONE);

            // Fonts are set again on every bind because recycled rows also go through this path.
            viewHolder.name.setTypeface(containerFont);
            viewHolder.kms.setTypeface(containerFont);
            viewHolder.tripAmount.setTypeface(containerFont);
            viewHolder.tollAmount.setTypeface(containerFont);
            viewHolder.totalAmount.setTypeface(containerFont);
            viewHolder.totalAmountT.setTypeface(containerFont);
            viewHolder.tollAmountT.setTypeface(containerFont);
            viewHolder.tripAmountT.setTypeface(containerFont);

            return convertView;
        }
    }

    /**
     * Static, so a holder keeps no reference to the fragment; it only caches one row's views.
     */
    static class ViewHolder
    {
        TextView name;
        LinearLayout tollLayout;
        TextView kms;
        TextView tripAmount;
        TextView tollAmount;
        TextView totalAmount;
        TextView totalAmountT;
        TextView tripAmountT;
        TextView tollAmountT;
    }

    /**
     * Safe to call from doInBackground because the snackbar is posted to the UI thread.
     */
    private void showDetailsError()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackBarWithButton("Unable to get rider payment details!", "TRY AGAIN");
            }
        });
    }

    /**
     * List taps do nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){}
}
