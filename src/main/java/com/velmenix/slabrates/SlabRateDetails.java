/*
 * Shows each distance slab with its cost in a list. A list passed under "list" in the arguments is
 * shown directly. An empty list starts GetCostSchemes, which fetches the cost schema over HTTP on
 * a background thread, rebuilds the slabRate list held by a new DriveNowFrag and binds it once the
 * call succeeds. When no list is passed, nothing is shown or fetched. SlabListAdapter shows each
 * slab as a kilometre range and a rupee cost, with the last row as a per-km rate.
 */
package com.velmenix.slabrates;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.beanclass.SlabRates;
import com.velmenix.drivefrag.DriveNowFrag;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlabRateDetails extends CommonFragment {
     /**
      * Read from the arguments in onCreateView; null when none were given, which onViewCreated
      * treats as nothing to show.
      */
     ArrayList<SlabRates> rates;
    ListView lv;
    TextView tv;
    /**
     * One holder field shared by every getView call; each call sets it before use.
     */
    ViewHolder holder;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_slabrates, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            rates = (ArrayList<SlabRates>) bundle.getSerializable("list");
        }
        return v;
    }

    @Override
    public void init(View view) {
        lv = (ListView)view.findViewById(R.id.listView1);
        tv = (TextView)view.findViewById(R.id.tSlabInfo);
        tv.setTypeface(containerFont);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(rates != null){
            if(rates.size()>0){
                SlabRateDetails.SlabListAdapter sla = new SlabRateDetails.SlabListAdapter(getContext(),rates);
                lv.setAdapter(sla);
            }else{
                // The fetch starts only when cd reports a connection; otherwise a snackbar with a
                // TRY AGAIN button is shown and the list stays empty.
                if(cd.isConnectingToInternet()){
                    new GetCostSchemes().execute();
                }else{
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }

        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    private class SlabListAdapter extends BaseAdapter {
        ArrayList<SlabRates> rates = new ArrayList<>();
        Context context;
        public SlabListAdapter(Context context, ArrayList<SlabRates> rates) {
            this.context = context;
            this.rates = rates;
        }
        @Override
        public int getCount() {
            return rates.size();
        }

        @Override
        public Object getItem(int i) {
            return rates.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_slab, null);
                holder = new SlabRateDetails.ViewHolder();
                holder.tDistance = (TextView) convertView.findViewById(R.id.lvDistance);
                holder.tRupees = (TextView) convertView.findViewById(R.id.lvRupees);
                convertView.setTag(holder);
            } else {
                holder = (SlabRateDetails.ViewHolder) convertView.getTag();
            }
            // Shows the range from the boxed values' toString, so start 0.0 and end 5.0 read "0.0
            // - 5.0 kms".
            holder.tDistance.setText(rates.get(position).getKmsStart().toString() + " - " + rates.get(position).getKmsEnd().toString()+" kms");
            // Only the last slab gets the "per km" suffix. With three slabs, positions 0 and 1
            // show just "₹ " and the cost, and position 2 shows, for cost 12.0, "₹ 12.0 per km".
            holder.tRupees.setText(position == getCount()-1 ? "₹ " + rates.get(position).getCost().toString()+" per km" : "₹ " + rates.get(position).getCost().toString());
            holder.tDistance.setTypeface(containerFont);
            holder.tRupees.setTypeface(containerFont);
            holder.tRupees.setTextColor(getContext().getResources().getColor(R.color.green));
            holder.tDistance.setTextColor(getContext().getResources().getColor(R.color.grey_text));
            return convertView;
        }
    }
    static class ViewHolder {
        TextView tDistance,tRupees;
    }
    private class GetCostSchemes extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        /**
         * The parsed slabs are collected in dnf.slabRate, which onPostExecute hands to a new
         * adapter.
         */
        DriveNowFrag dnf = new DriveNowFrag();
        /**
         * Stay "" and 0 when the request or parsing fails, so onPostExecute then binds nothing.
         */
        String status3 = "";
        Integer code3 = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(SlabRateDetails.this.getActivity());
            pd.setIndeterminate(false);
            // The dialog cannot be cancelled and blocks input until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connection and socket read timeouts are both 8000 ms.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/costCalculationSchema");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                String resp = EntityUtils.toString(httpEntity);
                JSONObject json = new JSONObject(resp);
                status3 = json.getString("status");
                // code arrives as a JSON string and is parsed to an int before comparison.
                code3 = Integer.parseInt(json.getString("code"));
                if (code3 == 200 && status3.equalsIgnoreCase("success")) {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray slabRates = data.optJSONArray("slabRates");
                    if (slabRates != null) {
                        // The old list is cleared only when the response carries a slabRates
                        // array. Entries that are not objects are skipped, and a missing key
                        // yields NaN through optDouble.
                        dnf.slabRate.clear();
                        for (int i = 0; i < slabRates.length(); i++) {
                            JSONObject rates = slabRates.optJSONObject(i);
                            if (rates != null) {
                                SlabRates sr = new SlabRates();
                                sr.setCost(rates.optDouble("cost"));
                                sr.setKmsEnd(rates.optDouble("end"));
                                sr.setKmsStart(rates.optDouble("start"));
                                dnf.slabRate.add(sr);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // On a network or JSON error the trace is printed and status3 and code3 keep
                // whatever they held.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed first on every outcome, before the success check.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (code3 == 200 && status3.equalsIgnoreCase("success")) {
                SlabRateDetails.SlabListAdapter sla = new SlabRateDetails.SlabListAdapter(SlabRateDetails.this.getContext(),dnf.slabRate);
                lv.setAdapter(sla);
            }
        }
    }
}
