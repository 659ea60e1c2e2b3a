/*
 * Collects a star rating and optional text for riders on a finished drive, one rider per screen,
 * and posts each to the trip feedback service. The rider lists come from the fragment arguments
 * or, when there are none, from the static lists a previous instance left behind. onCreateView
 * picks the entry at selectIdLength - 1 and lowers the counter. Complete starts the Rating task,
 * which posts the values captured on the UI thread. On success it removes that rider's key from
 * the "feedback_drive" preference set. It then adds a new RatingFrag for the next rider, or leaves
 * once the counter reaches zero.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.utilities.ImageLoader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingFrag extends CommonFragment {

    /**
     * The rider this screen rates, taken from the same index of the three lists, so the lists must
     * stay aligned by position.
     */
    String selectRideId,selectId,selectName;
    /**
     * Static, so the lists outlive this instance; a RatingFrag added without arguments keeps
     * working from what the last instance loaded.
     */
    private static ArrayList<String> selectedRideId = new ArrayList<>(),selectedId = new ArrayList<>(),selectedName = new ArrayList<>();
    ListView lv1 ;
    Button complete;
    ProgressDialog pd;
    /**
     * Shared by every row the adapter builds; getView reassigns it on each call before use.
     */
    RatingFrag.ViewHolder holder;
    LinearLayout LL_layout;
    String data;
    private String feedbackText;
    private float rateValue;
    EditText feedback;
    RatingBar rate;
    Bundle bundle;
    /**
     * Reset at the start of each request; onPostExecute treats anything other than code 200 with
     * status "success" as failure.
     */
    String status3="";
    int code3=0;
    DriveActivity da;

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        LinearLayout lNamePlace,lDetail;
        ImageView iDefault, iDetail;
        TextView tName;
        TextView tPlace, tProj, tDist;
        CheckBox checkBox;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated here, but its widgets are looked up in init and the adapter is
        // attached in onViewCreated.
        View view = inflater.inflate(R.layout.frag_feedback, null);
        da = new DriveActivity();
        Bundle args = getArguments();
        // Without arguments the static lists keep their current contents, which is how a follow-up
        // instance reaches the remaining riders.
        if (args != null) {
            selectedRideId = args.getStringArrayList("selectedRideId");
            selectedId = args.getStringArrayList("selectedId");
            selectedName = args.getStringArrayList("selectedName");
        }
        // take the last not yet rated rider from the selection
        if (selectIdLength!=0){
            // Entries are used from the end: with a counter of 3 and riders [A, B, C], this screen
            // rates C and leaves 2, so the next instances rate B, then A.
            selectId=selectedId.get(selectIdLength-1);
            selectRideId=selectedRideId.get(selectIdLength-1);
            selectName=selectedName.get(selectIdLength-1);

            // Lowered before any rating is sent, so onPostExecute sees 0 only on the screen
            // holding the first-listed rider.
            selectIdLength--;
        }
        // Copies the current list references into a new Bundle under the same keys that are read
        // from the arguments.
        bundle = new Bundle();
        bundle.putStringArrayList("selectedRideId",selectedRideId);
        bundle.putStringArrayList("selectedId",selectedId);
        bundle.putStringArrayList("selectedName",selectedName);
        return view;
    }

    @Override
    public void init (View view) {
        // Binds the widgets and routes Complete's clicks to onClick.
        lv1 = (ListView) view.findViewById(R.id.listView_feed);
        feedback = (EditText) view.findViewById(R.id.eFeedback);
        feedback.setBackgroundResource(R.drawable.green_stroke);
        rate = (RatingBar) view.findViewById(R.id.ratingBar);
        complete = (Button) view.findViewById(R.id.bComplete);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout=(LinearLayout) view.findViewById(R.id.LL_layout);
        complete.setOnClickListener(this);
        setGothicFont(view, new int[]{R.id.t_feed,R.id.tRate,R.id.listView_feed, R.id.bComplete,R.id.eFeedback});
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter gets only the single rider picked in onCreateView, not the whole list.
        ListAdapterString adapter = new ListAdapterString(getActivity(), selectName,selectRideId,selectId);
        lv1.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bComplete:
                // A zero-star rating is rejected before the connectivity check, so an empty rating
                // never reaches the network.
                if (rate.getRating()>0) {
                    if (cd.isConnectingToInternet()) {
                        // Text and stars are read here on the UI thread and stored in fields,
                        // because doInBackground uses those fields and not the views.
                        feedbackText = feedback.getText().toString();
                        rateValue = rate.getRating();
                        new Rating().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                } else {
                    snackBarOnly("Please give stars");
                }
                break;
            default :
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Shows exactly one row: the name and profile picture of the rider being rated.
     */
    private class ListAdapterString extends BaseAdapter {
        Context context;
        String rideid,id;
        String name;


        private ListAdapterString(Context con, String name,String rideid,String id) {
            context = con;
            this.name = name;
            this.rideid=rideid;
            this.id=id;
        }



        @Override
        public int getCount() {
            // Fixed at 1, since each RatingFrag handles a single rider.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return name;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        int loader = R.drawable.ic_launcher;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The child views are looked up and the image load is started only when a row is
            // inflated; a recycled row reuses the holder kept in its tag.
            if(convertView==null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                holder = new ViewHolder();

                holder.tName = (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace = (TextView) convertView.findViewById(R.id.lvPlace);
                holder.iDefault = (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.lDetail = (LinearLayout) convertView.findViewById(R.id.lDetail);
                holder.lNamePlace = (LinearLayout) convertView.findViewById(R.id.lNamePlace);
                holder.iDetail = (ImageView) convertView.findViewById(R.id.iDetail);
                holder.tProj = (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) convertView.findViewById(R.id.lvDist);

                if(holder.iDefault!=null) {
                    // The profile image is requested only when external-storage write permission
                    // is granted; otherwise the row keeps whatever the layout shows.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        String idforurl = "https://in.rideshare.example/api/v1/user/" + id + "/profileImage";
                        ImageLoader imgLoader = new ImageLoader(getActivity());
                        imgLoader.DisplayImage(idforurl, loader, holder.iDefault);
                    }
                }

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true" : "false");

                convertView.setTag(holder);
            } else {
                holder = (RatingFrag.ViewHolder) convertView.getTag();

                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true" : "false");
            }
            // Cost, distance, checkbox and detail icon are hidden on every call, so the shared row
            // layout shows only the picture and name here.
            holder.checkBox.setVisibility(View.GONE);

            holder.tProj.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            holder.iDefault.setVisibility(View.VISIBLE);

            holder.tName.setText(name);
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.iDetail.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Sends one rating, blocking the screen with a dialog that cannot be cancelled until the reply
     * is handled.
     */
    private class Rating extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Rating...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground (Void...arg0){
            // Clears the previous result so that a timeout or parse failure leaves code 0 and
            // takes the error branch.
            code3 = 0;
            status3 = "";
            HttpParams httpParameters = new BasicHttpParams();
            // 8000 ms for both connecting and waiting on the socket; going past either ends in the
            // timeout catch.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost("https://in.rideshare.example/api/v1/trip/feedback");
            // The session token from preference "tokenId" goes in a header; when it is missing,
            // null is passed.
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();

                // The "driverId" preference is sent as the driver trip id, alongside the rider's
                // user and trip ids and the rater's "userId".
                jobj.put("driverTripId",sp.getString("driverId",null));
                jobj.put("userId", selectId);
                jobj.put("riderTripId", selectRideId);
                jobj.put("feedback", feedbackText);
                jobj.put("rating", rateValue);
                jobj.put("ratedBy", sp.getString("userId", null));

                StringEntity se = new StringEntity(jobj.toString(), "UTF-8");
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                String resp = EntityUtils.toString(entity);

                // The reply must be a JSON object whose "status", "code" and "data" are all
                // present, or the JSONException catch runs.
                JSONObject json = new JSONObject(resp);
                status3 = json.getString("status");
                // The code arrives as a string and is parsed to an int for the 200 check.
                code3 = Integer.parseInt(json.getString("code"));
                data = json.getString("data");
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs off the UI thread, so the snackbar is posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (IOException | JSONException e) {
                // Other network and JSON errors are only logged; code3 stays 0, so the user sees
                // the generic error afterwards.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute (Void aVoid){
            super.onPostExecute(aVoid);
            // The dialog is dismissed before either branch, so it never stays up after a reply.
            pd.dismiss();
            SharedPreferences.Editor editor = sp.edit();
            if (code3 == 200 && status3.equals("success")) {

                // A counter of 0 means this was the last rider in the lists.
                if (selectIdLength==0){
                    int acceptedList=sp.getInt("acceptedList",0);
                    // An "acceptedList" of 0, the default when it is missing, ends the drive; any
                    // other value returns to DrivingFrag.
                    if (acceptedList==0) {
                        Set<String> feedback = sp.getStringSet("feedback_drive", null);
                        Set<String> newFeedback = new HashSet<>();
                        if(feedback!=null) {
                            newFeedback.addAll(feedback);

                            // The key joins ride id, user id, name and the stored driver id with
                            // underscores, as rideX_userY_name_driverZ; if any part differs from
                            // how it was stored, nothing is removed.
                            if (newFeedback.contains(selectRideId+"_"+selectId+"_"+selectName+"_"+sp.getString("driverId", ""))) {
                                newFeedback.remove(selectRideId+"_"+selectId+"_"+selectName+"_"+sp.getString("driverId", ""));
                            }

                            editor.putStringSet("feedback_drive", newFeedback);
                            editor.commit();
                        }

                        // Runs after the key removal above, which still needs "driverId" to build
                        // the key.
                        editor.putString("driverId", null);
                        editor.putString("driveStartId", null);
                        editor.putString("driveStart", null);
                        editor.commit();

                        snackBarOnly(data);
                        // The server's "data" text is shown, then the activity closes.
                        getActivity().finish();
                    } else {
                        Set<String> feedback = sp.getStringSet("feedback_drive", null);
                        Set<String> newFeedback = new HashSet<>();
                        if(feedback!=null) {
                            newFeedback.addAll(feedback);

                            if (newFeedback.contains(selectRideId+"_"+selectId+"_"+selectName+"_"+sp.getString("driverId", ""))) {
                                Log.d("feedback set", "user removed");
                                newFeedback.remove(selectRideId+"_"+selectId+"_"+selectName+"_"+sp.getString("driverId", ""));
                            } else {
                                Log.d("feedback set", "didn't have this user");
                            }

                            editor.putStringSet("feedback_drive", newFeedback);
                            editor.commit();
                        }

                        snackBarOnly(data);
                        // Adds DrivingFrag over the current view with commitAllowingStateLoss, so
                        // the add still goes through if state was already saved.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DrivingFrag()).commitAllowingStateLoss();
                    }
                } else {
                    // More riders remain: after the same key removal, the next screen takes over.
                    Set<String> feedback = sp.getStringSet("feedback_drive", null);
                    Set<String> newFeedback = new HashSet<>();
                    if(feedback!=null) {
                        newFeedback.addAll(feedback);

                        if (newFeedback.contains(selectRideId+"_"+selectId+"_"+selectName+"_"+sp.getString("driverId", ""))) {
                            Log.d("feedback set", "user removed");
                            newFeedback.remove(selectRideId+"_"+selectId+"_"+selectName+"_"+sp.getString("driverId", ""));
                        } else {
                            Log.d("feedback set", "didn't have this user");
                        }
                        editor.putStringSet("feedback_drive", newFeedback);
                        editor.commit();
                    }

                    // Added without arguments, so the new instance reads the static lists and
                    // takes the entry below the one just rated.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new RatingFrag()).commitAllowingStateLoss();
                }
            } else {
                // Covers both a rejected reply and any request that failed before a reply was
                // parsed.
                snackBarOnly("Error while sending feedback");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores this fragment's class name in the DriveActivity static field namefrag each time
        // the fragment resumes.
        DriveActivity.namefrag = getClass().getName();
    }
}
