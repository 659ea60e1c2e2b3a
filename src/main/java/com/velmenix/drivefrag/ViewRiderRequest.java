/*
 * Shows a driver the rider requests passed in as fragment arguments, lets the driver tick any of
 * them, and sends the ticked set to the server as an approval or a rejection. The argument arrays
 * are held in static fields and fed, index by index, into ListAdapter. Each tick adds
 * position-keyed entries to three shared selection lists, and each untick removes them. Accepting
 * first passes profile checks read from shared preferences and a confirmation dialog listing the
 * chosen trip times, while rejecting posts at once. AcceptRequest and CancelRequest build the same
 * JSON body from the selection lists and, on a success reply, replace this fragment with
 * DriveCurrentDetails.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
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
import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.profile.ProfileFrag;
import com.velmenix.utilities.ImageLoader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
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

/**
 * Uses sp (shared preferences), cd (connectivity check), containerFont, coordinatorLayout and
 * snackBarWithButton from CommonFragment rather than declaring them here.
 */
public class ViewRiderRequest extends CommonFragment {
    Button bAccept,bCancel;
    TextView title;
    /**
     * These static arrays come from the fragment arguments and are read by position in
     * ListAdapter, so all five must have the same length; the list's row count comes from test
     * alone.
     */
    static String[] reqTripIdRider;
    static String[] reqUserIdRider;
    ListView mListView;
    static String[] test;
    static String[] test1;
    static String[] test2;
    DriveActivity da;
    String[] source;
    String[] dest;
    LinearLayout LL_layout;
    ProgressDialog pd,pd2;
    /**
     * code2 and status2 hold the last reply of AcceptRequest or CancelRequest and decide in
     * onPostExecute whether to navigate away; they start as 0 and empty so that a failed call
     * leaves the screen in place.
     */
    Integer code=0,code2=0;
    String status="",status2="";
    String [] rideid,id;
    ViewHolder holder;
    /**
     * Parallel selection lists, one entry per ticked row, each map carrying the row index under
     * "position". They are appended together in the same order on tick, so index i in selectedId
     * and in selectedRideId describe the same rider when the request body is built.
     */
    ArrayList<HashMap<String, String>> selectedRideId=new ArrayList<>();
    ArrayList<HashMap<String, String>> selectedId=new ArrayList<>();
    /**
     * Trip-time text of each ticked row, shown line by line in the confirmation dialog before
     * accepting.
     */
    ArrayList<HashMap<String, String>> hTripTime=new ArrayList<>();
    ArrayList<HashMap<String, String>> estH=new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_drive_select_riders, null);
        da=new DriveActivity();
        // Keys map to fields as follows: "test2" holds the display names, "test3" the place text,
        // "test4" the trip times, and "riderTripId" and "riderUserId" the ids sent to the server.
        // Without arguments the static fields keep whatever an earlier instance stored.
        Bundle d = getArguments();
        if(d!=null) {
            reqTripIdRider = d.getStringArray("riderTripId");
            reqUserIdRider=d.getStringArray("riderUserId");
            test=d.getStringArray("test2");
            test1=d.getStringArray("test3");
            test2=d.getStringArray("test4");
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Argument order matters: the adapter reads its constructor parameters as name, place,
        // rideid, id, tripTime. It therefore receives test as names, test1 as places and test2 as
        // trip times. mListView must already be bound by init.
        ListAdapter adapter=new ListAdapter(getActivity(),Arrays.asList(test),Arrays.asList(test1),Arrays.asList(reqTripIdRider),Arrays.asList(reqUserIdRider),Arrays.asList(test2));
        mListView.setAdapter(adapter);
    }

    @Override
    public void init(View view) {
        // Binds the views that the click handlers and the adapter use later; LL_layout is the view
        // hidden when a network call times out.
        mListView= (ListView) view.findViewById(R.id.listView1);
        bAccept= (Button) view.findViewById(R.id.bAccept);
        bCancel = (Button) view.findViewById(R.id.bCancel);
        title = (TextView) view.findViewById(R.id.dSearchResult);
        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
        title.setText("Reply to Rider's Requests");
        bAccept.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        bAccept.setText("ACCEPT REQUEST");
        // Both action buttons stay hidden until at least one row is ticked; the checkbox listener
        // in getView shows them and hides them again when selectedRideId empties.
        bAccept.setVisibility(View.GONE);
        bCancel.setVisibility(View.GONE);
        setGothicFont(view, R.id.dSearchResult, R.id.bAccept,R.id.bCancel);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onClick(View v) {
        // Rejecting needs only a connection, while accepting must pass the profile checks below
        // before the confirmation dialog appears.
        switch(v.getId()){
            case R.id.bCancel:
                if(cd.isConnectingToInternet())
                    new CancelRequest().execute();
                else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                break;
            case R.id.bAccept:
                // Truncates dates to whole days: a value is written with this day-only pattern and
                // parsed back, so its time of day becomes midnight.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c=Calendar.getInstance();
                // Non-corporate users need only a validated mobile number; corporate users (the
                // else branch) also need a validated company or institute email, which is checked
                // first.
                if (!sp.getBoolean("corpUser", false)) {
                    if (sp.getBoolean("mobileStatus", false)) {
                        Date currentDate = null, createdDate = null;
                        try {
                            // The current time is sent through Date.toString and read back with
                            // the matching US-locale pattern, then cut to a day, giving today at
                            // midnight as currentDate.
                            DateFormat readFormat = new SimpleDateFormat( "E MMM dd HH:mm:ss Z yyyy", Locale.US );
                            Date date = readFormat.parse( c.getTime().toString() );
                            String current = dateFormat.format( date );
                            currentDate = dateFormat.parse( current );
                            // createdAt is parsed with the day-only pattern, so any time after the
                            // date is ignored; when the preference is absent, the default string
                            // stands in. One day is then added to get the end of the grace period.
                            createdDate=dateFormat.parse(sp.getString("createdAt","2015-05-01 00:00"));
                            c.setTime(createdDate);
                            // Example: created on day D at any hour gives a threshold of D+1 at
                            // midnight. On day D+1, compareTo returns 0 and the dialog opens
                            // directly; from D+2 on, regStatus must be true. A ParseException
                            // anywhere here shows nothing and only logs.
                            c.add(Calendar.DATE,1);
                            Date date1 =  readFormat.parse( c.getTime().toString()  );
                            String created = dateFormat.format(date1);
                            createdDate=dateFormat.parse(created);

                            // accounts older than one day must be authorized first
                            if (currentDate.compareTo(createdDate) > 0) {
                                if(sp.getBoolean("regStatus",false))
                                    tripConformationDialog(hTripTime);
                                else
                                    showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.", "corp");
                            }
                            else
                                tripConformationDialog(hTripTime);


                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else
                        showDialog("Please validate your mobile number in Profile to continue RideShare", "mobile");
                } else {
                    // The email check comes before the mobile check, so a corporate user missing
                    // both sees only the email message.
                    if (!sp.getBoolean("corpEmailStatus", false))
                        showDialog("Please validate your company email id or educational institute mail id by clicking the link sent to you", "corp");
                    else if (sp.getBoolean("mobileStatus", false)) {
                        Date currentDate = null, createdDate = null;
                        try {
                            DateFormat readFormat = new SimpleDateFormat( "E MMM dd HH:mm:ss Z yyyy", Locale.US );
                            Date date = readFormat.parse( c.getTime().toString() );
                            String current = dateFormat.format( date );
                            currentDate = dateFormat.parse( current );
                            createdDate=dateFormat.parse(sp.getString("createdAt","2015-05-01 00:00"));
                            c.setTime(createdDate);
                            c.add(Calendar.DATE,1);
                            Date date1 =  readFormat.parse( c.getTime().toString()  );
                            String created = dateFormat.format(date1);
                            createdDate=dateFormat.parse(created);

                            // Same one-day grace rule as the non-corporate branch: after the day
                            // following account creation, regStatus is required before accepting.
                            if (currentDate.compareTo(createdDate) > 0) {
                                if(sp.getBoolean("regStatus",false))
                                    tripConformationDialog(hTripTime);
                                else
                                    showDialog("Your account has not been authorized yet(usually it takes 24hrs). For any issues, click help icon in top right corner and raise a ticket.", "corp");
                            }
                            else
                                tripConformationDialog(hTripTime);


                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        showDialog("Please validate your mobile number in Profile to continue RideShare", "mobile");
                }
                break;
        }
    }

    /**
     * Builds and shows the accept confirmation. It lists each entry's "hTime" text as a centered
     * green line, and only the OK button starts AcceptRequest, after a connectivity check. CANCEL
     * just closes the dialog, and the selection is kept.
     */
    void tripConformationDialog(ArrayList<HashMap<String, String>> htime){
        final Dialog conformDialog=new Dialog(getActivity());
        conformDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        conformDialog.setCanceledOnTouchOutside(false);
        conformDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update_cancel, null));

        final TextView textView= (TextView) conformDialog.findViewById(R.id.t_info);
        Button no= (Button) conformDialog.findViewById(R.id.bLater);
        Button yes= (Button) conformDialog.findViewById(R.id.bCancel);
        LinearLayout container= (LinearLayout) conformDialog.findViewById(R.id.container);
        // The layout's container is emptied first so that only the lines added below appear, one
        // per entry of htime, in tick order.
        container.removeAllViews();
        for (int i=0;i<htime.size();i++){
            TextView nameAndTime=new TextView(conformDialog.getContext());
            nameAndTime.setText(htime.get(i).get("hTime"));
            nameAndTime.setTextSize(18);
            nameAndTime.setTextColor(getResources().getColor(R.color.green));
            nameAndTime.setGravity(Gravity.CENTER);
            nameAndTime.setTypeface(containerFont);
            container.addView(nameAndTime);
        }


        setGothicFont(conformDialog, R.id.t_info, R.id.bLater, R.id.bCancel);
        textView.setText("Are you okay with the following Rider's requested trip time?");
        no.setText("CANCEL");
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conformDialog.dismiss();
            }
        });
        yes.setText("OK");
        // The dialog is dismissed before the network call starts, so only AcceptRequest's progress
        // dialog is on screen while it runs.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conformDialog.dismiss();
                if(cd.isConnectingToInternet())
                    new AcceptRequest().execute();
                else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        });
        conformDialog.show();
    }

    /**
     * Shows a single-button message dialog. On dismissal, the condition picks the follow-up:
     * "mobile" opens ProfileActivity, and any other value, such as "corp", calls clearProfileData
     * on a new ProfileFrag.
     */
    private void showDialog(String information,final String condition){
        final Dialog info=new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_congrats, null));

        TextView tInfo= (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        Button cancel= (Button) info.findViewById(R.id.bCancel);
        tInfo.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
                if(condition.equals("mobile"))
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                else{
                    ProfileFrag pf=new ProfileFrag();
                    pf.clearProfileData();
                }
            }
        });
        info.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name in the static DriveActivity.namefrag each time it
        // comes to the foreground.
        DriveActivity.namefrag = this.getClass().getName();
    }

    /**
     * Adapter over five parallel lists indexed by row position. Row views are recycled through
     * ViewHolder, and each tick writes into the fragment's selection lists rather than into
     * adapter state.
     */
    public class ListAdapter extends BaseAdapter {

        List<String> name=new ArrayList<>();
        List<String> place=new ArrayList<>();
        List<String> rideid=new ArrayList<>();
        List<String> id=new ArrayList<>();
        List<String> tripTime=new ArrayList<>();

        Context context;
        /**
         * Placeholder drawable that ImageLoader shows until a rider's profile image arrives.
         */
        int loader = R.drawable.ic_launcher;

        public ListAdapter(Context con,List<String> name, List<String> place,
                           List<String> rideid,List<String> id,List<String> tripTime) {
            this.context=con;
            this.name = name;
            this.place = place;
            this.rideid = rideid;
            this.tripTime=tripTime;
            this.id=id;
        }

        @Override
        public int getCount() {
            // Row count follows the name list; the other four lists are indexed with the same
            // position, so shorter lists would throw when rows are drawn.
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
        public View getView(final int position, View view, ViewGroup parent) {
            // A freshly inflated row gets its checkbox tag from the checkbox's own state. A
            // recycled row instead takes the tag from isSelected, so a reused view shows the tick
            // of the row it now displays and not the one it showed before.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.lv_drive_ride, null);
                holder = new ViewHolder();
                holder.tName = (TextView) view.findViewById(R.id.lvName);
                holder.tPlace = (TextView) view.findViewById(R.id.lvPlace);
                holder.iDefault = (ImageView) view.findViewById(R.id.lvDefaultImage);
                holder.lDetail = (LinearLayout) view.findViewById(R.id.lDetail);
                holder.lNamePlace = (LinearLayout) view.findViewById(R.id.lNamePlace);
                holder.iDetail = (ImageView) view.findViewById(R.id.iDetail);

                holder.tProj = (TextView) view.findViewById(R.id.lvProjCost);
                holder.tDist = (TextView) view.findViewById(R.id.lvDist);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true" : "false");
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
                // holder is a fragment field, so it always refers to the row bound most recently;
                // the listeners below capture position, not holder.
                holder.checkBox.setTag(isSelected(position)?"true":"false");
            }
            // Profile images are fetched only once write-external-storage permission is granted,
            // since ImageLoader is given the storage-backed loader; otherwise the row keeps its
            // layout default.
            if (holder.iDefault != null
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                // The image address is built from the rider's user id at this position.
                String idforurl = "https://api.rideshare.example/api/v1/user/" + id.get(position) + "/profileImage";
                ImageLoader imgLoader = new ImageLoader(getActivity());
                imgLoader.DisplayImage(idforurl, loader, holder.iDefault);
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind so that it captures the current position.
            // OnClickListener fires only on user taps, so the setChecked call at the end of
            // getView never adds or removes selection entries.
            holder.checkBox.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    CheckBox cbv= (CheckBox) v;
                    // A tick adds one entry to each of the three selection lists, all tagged with
                    // this position, and reveals both buttons.
                    if(cbv.isChecked()){
                        bAccept.setVisibility(View.VISIBLE);
                        bCancel.setVisibility(View.VISIBLE);
                        HashMap<String,String> ride=new HashMap<>();
                        ride.put("position",String.valueOf(position));
                        ride.put("rideId",rideid.get(position));
                        selectedRideId.add(ride);
                        HashMap<String,String> ids=new HashMap<>();
                        ids.put("position",String.valueOf(position));
                        ids.put("id",id.get(position));
                        selectedId.add(ids);
                        HashMap<String,String> hTime=new HashMap<>();
                        hTime.put("position",String.valueOf(position));
                        hTime.put("hTime",tripTime.get(position));
                        hTripTime.add(hTime);

                    }
                    else{
                        // Unticking removes the entries whose "position" matches this row from
                        // each list, working through the three lists in turn.
                        for(int i=0;i<selectedRideId.size();i++){
                            String pos=selectedRideId.get(i).get("position");
                            if(pos.equals(String.valueOf(position)))
                                selectedRideId.remove(i);
                        }
                        for(int i=0;i<selectedId.size();i++){
                            String pos=selectedId.get(i).get("position");
                            if(pos.equals(String.valueOf(position)))
                                selectedId.remove(i);
                        }
                        for(int i=0;i<hTripTime.size();i++){
                            String pos=hTripTime.get(i).get("position");
                            if(pos.equals(String.valueOf(position)))
                                hTripTime.remove(i);
                        }
                        // Once nothing is selected, the buttons are hidden again, so Accept and
                        // Reject can only be pressed with a non-empty rider list.
                        if(selectedRideId.isEmpty()) {
                            bAccept.setVisibility(View.GONE);
                            bCancel.setVisibility(View.GONE);
                        }
                    }
                }
            });

            holder.iDefault.setVisibility( View.VISIBLE );
            holder.tProj.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            holder.iDetail.setColorFilter( getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP );
            // The detail strip opens DriveRiderFullDetails for this rider, passing the user id,
            // trip id and a "requestReceived" origin. It first clears the three static origin
            // flags in Constants so that the details screen sees none of them set.
            holder.lDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b=new Bundle();
                    b.putString("user_id",id.get(position));
                    b.putString("tripId",rideid.get(position));
                    b.putString("from", "requestReceived");
                    Constants.fromSearch=false;
                    Constants.fromCurrent=false;
                    Constants.fromDriving=false;
                    DriveRiderFullDetails drfd=new DriveRiderFullDetails();
                    drfd.setArguments(b);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, drfd).commitAllowingStateLoss();
                }
            });

            // Applies the tag worked out above, so the checkbox shows the stored selection for
            // this position.
            if(holder.checkBox.getTag().equals("true"))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
            return view;
        }
    }

    private class GetDetailAboutTripId extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd=new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Retriving Requests");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection1 =8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection1);
            int timeoutSocket1 =8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket1);
            DefaultHttpClient httpClient;
            httpClient = new DefaultHttpClient(httpParameters);

            source=new String[reqTripIdRider.length];
            dest=new String[reqTripIdRider.length];
            test=new String[reqTripIdRider.length];
            test1=new String[reqTripIdRider.length];

            for(int i=0;i<reqTripIdRider.length;i++) {
                HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/trip/rider/"+reqTripIdRider[i]);
                httpGet.setHeader("token", sp.getString("tokenId", null));
                httpGet.setHeader("mobile", "true");
                httpGet.setHeader("Accept", "application/json");
                httpGet.setHeader("Content-type", "application/json");
                try {
                    String resp;

                    HttpResponse response = httpClient.execute(httpGet);
                    resp = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(resp);
                    status = json.getString("status");
                    code = Integer.parseInt(json.getString("code"));
                    if (code == 200 && status.equals("success")) {
                        JSONObject data = json.getJSONObject("data");
                        source[i] = data.getString("sourceName");
                        dest[i] = data.getString("destinationName");
                        JSONObject user=data.getJSONObject("userId");

                        String fname=user.getString("fname");
                        String lname=user.getString("lname");
                        test[i]=fname + " " +lname +  " " + source[i] + "-"+ dest[i];

                        String estimatedTime=data.getString("estimatedTime");
                        String t=estimatedTime.split("T")[1];
                        String[] tim=t.split(":");
                        int hr=Integer.parseInt(tim[0]);
                        int min=Integer.parseInt(tim[1]);
                        String time=updateTime(hr,min);
                        test1[i]="ET to pick up"+time;
                    }
                } catch (ConnectTimeoutException|SocketTimeoutException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snackBarWithButton("Connection Timeout !", "OOPS !");
                            LL_layout.setVisibility(View.INVISIBLE);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pd.dismiss();

            if(code==200&&status.equals("success")){
            }
        }
    }

    /**
     * Posts the current selection to the reject endpoint with a progress dialog up and, on a
     * success reply, moves to DriveCurrentDetails. Any other outcome leaves this screen, and the
     * selection lists, unchanged.
     */
    private class CancelRequest extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2=new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("Rejecting Request");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection1 =8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection1);
            int timeoutSocket1 =8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket1);
            DefaultHttpClient httpClient;
            httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/trip/request/reject");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            // The body names the driver by the userId and driverId preferences and lists one rider
            // object per selected row. It pairs selectedId and selectedRideId by index, which
            // relies on both lists being added to and removed from together.
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("driverUserId", sp.getString("userId", null));
                jobj.put("driverTripId", sp.getString("driverId", null));
                JSONArray riders = new JSONArray();

                for(int i=0;i<selectedId.size();i++) {
                    JSONObject set=new JSONObject();
                    set.put("riderUserId", selectedId.get(i).get("id"));
                    set.put("riderTripId", selectedRideId.get(i).get("rideId"));
                    riders.put(set);
                }

                jobj.put("riders", riders);
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                String resp;

                HttpResponse response = httpClient.execute(httpPost);
                resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException|SocketTimeoutException e) {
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
            pd2.dismiss();
            // Success needs both the numeric code 200 and the status text "success" from the JSON
            // reply; the HTTP status line itself is not checked. The transaction uses
            // commitAllowingStateLoss so that it does not throw if the activity has already saved
            // its state.
            if(code2==200&&status2.equals("success")){
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new DriveCurrentDetails()).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Same request shape and flow as CancelRequest, but sent to the approve endpoint; it is
     * started only from the confirmation dialog's OK button. It shares pd2, code2 and status2 with
     * CancelRequest.
     */
    private class AcceptRequest extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2=new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("Accepting Request");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection1 =8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection1);
            int timeoutSocket1 =8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket1);
            DefaultHttpClient httpClient;
            httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/trip/request/approve");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("driverUserId", sp.getString("userId", null));
                jobj.put("driverTripId", sp.getString("driverId", null));
                JSONArray riders = new JSONArray();

                for(int i=0;i<selectedId.size();i++) {
                    JSONObject set=new JSONObject();
                    set.put("riderUserId", selectedId.get(i).get("id"));
                    set.put("riderTripId", selectedRideId.get(i).get("rideId"));
                    riders.put(set);
                }

                jobj.put("riders", riders);
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                String resp;

                HttpResponse response = httpClient.execute(httpPost);
                resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException|SocketTimeoutException e) {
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
            pd2.dismiss();
            // On an approved reply, the screen is replaced with DriveCurrentDetails; on any
            // failure, only the progress dialog closes.
            if(code2==200&&status2.equals("success")){
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new DriveCurrentDetails()).commitAllowingStateLoss();
            }
        }
    }

    /**
     * A row counts as selected when selectedRideId holds an entry whose "position" equals this
     * index as text. getView uses this to restore checkbox state on recycled rows.
     */
    private boolean isSelected(int position) {
        for (HashMap<String, String> m : selectedRideId)
            if (String.valueOf(position).equals(m.get("position")))
                return true;
        return false;
    }

    /**
     * Converts a 24-hour hour and minute to 12-hour text with an AM/PM suffix.
     */
    private String updateTime(int hours, int mins) {
        String timeSet,aTime;
        // Examples: 13 and 5 give "1:05 PM", 0 and 30 give "12:30 AM", 12 and 0 give "12:00 PM",
        // and 9 and 45 give "9:45 AM".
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
        // Minutes below ten get a leading zero so that 7 shows as "07"; hours are never padded.
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        aTime = hours + ":" + minutes + " " + timeSet;
        return aTime;
    }

    /**
     * Caches the row's child views in the view's tag, so recycled rows skip repeated findViewById
     * lookups; tProj and tDist are always hidden in this list.
     */
    static class ViewHolder {
        TextView tName,tPlace,tProj,tDist;
        ImageView iDefault,iDetail;
        LinearLayout lDetail,lNamePlace;
        CheckBox checkBox;
    }
}
