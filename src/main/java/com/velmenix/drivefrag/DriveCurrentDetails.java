/*
 * Shows the driver's current scheduled trip and carries it from editing through start or
 * completion against the trip service. GetInfo fetches the trip and fills shared fields and
 * parallel string arrays, and its onPostExecute decides which buttons, lists and rider cards are
 * visible. Clicks then edit time and seats (UpdateTrip), delete the trip (CancelTrip, then
 * Getroutes), start it (makeStartCall, the location permission steps, showDialogStart, StartDrive)
 * or, for cost type 2 with rider settling enabled, complete it after ratings (doServerCallToEnd,
 * EndDrive, one RiderRating per rider). The tasks share the status and code fields and the static
 * start coordinates, and sp values such as driverId, driveStartId, driveStart and feedback_drive
 * carry trip state between these steps.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.SlabRateActivity;
import com.velmenix.beanclass.FeedBack;
import com.velmenix.beanclass.Routes;
import com.velmenix.dashboardicons.MoneySaved;
import com.velmenix.utilities.ImageLoader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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

public class DriveCurrentDetails extends CommonFragment{
    ImageView iEdit,ipanic,timePicker,idelete,iQues;
    /**
     * Each status and code pair belongs to particular tasks: status and code to GetInfo and
     * Getroutes, status2 and code2 to CancelTrip, status3 and code3 to StartDrive, EndDrive and
     * RiderRating, and status4 and code4 to UpdateTrip. hr holds the two-digit hour that
     * UpdateTrip sends, and tripDate holds the yyyy-mm-dd part of the trip start.
     */
    String status4="",status2="",status="",status3="",hr="",tripDate;
    /**
     * reqQueueLength counts queue entries whose requestInitiatedBy is "101", and reqQueueLength2
     * counts every other entry. GetInfo adds to both without zeroing them, so beforeRefresh has to
     * run before a repeat fetch.
     */
    Integer code2=0,code=0,code3=0,code4=0,reqQueueLength2=0,reqQueueLength=0,acceptedListLength=0;
    TextView startTime,seatText,startDate,friendsInCar,plus,minus,startLoc,destLoc,seats,tRequestSent,tCostInfo;
    String time,source,dest,date,timeBeforEdit,seatAllowed;
    /**
     * seat holds availableSeats exactly as the server sent it. Because it is static, every
     * instance shares it, and it feeds both the seats-filled arithmetic and the maxSeat argument
     * for DriveSelectRiders.
     */
    static String seat;
    /**
     * iseat is the seat count that the plus and minus handlers edit and keep within 1 to 7. Each
     * successful GetInfo resets it to the trip's total seats.
     */
    int iseat=1;
    RelativeLayout rDate,rStart,rDest;
    View vDate,vStart,vDest;
    LinearLayout listClick,listLayout,riderLayout,requestList,LLmessage,LL_layout,LLCostInfo;
    Button viewMatches,start,viewReq,bCancel,bUpdate;
    Integer costType;
    /**
     * Parallel arrays built by GetInfo. The accep arrays, source3, dest3, test and test1 describe
     * accepted riders. reqTripIDRider, reqUserIdRider, source4, dest4, test2, test3 and test4
     * describe "101" requests, and the arrays ending in _2 describe "100" requests. Within one
     * group, equal indexes refer to the same queue entry.
     */
    String[] accepTripId,accepUserId,reqTripIDRider,reqUserIdRider,reqTripIDRider2,reqUserIdRider_2,test,test_2,test1,test2,test3,test3_2,test4;
    String[] source3,source4,source4_2,dest3,dest4,dest4_2; int statusCode;
    ProgressDialog pd,pd2,pd3,pds;
    ListView mListView,mListView2;
    View viewForRide;
    ViewHolder holder;
    LayoutInflater layoutInflater;
    SwipeRefreshLayout swipeRefreshLayout;
    ScrollView scrollView;
    DriveActivity da;
    /**
     * aTime is the last 12-hour time string produced. updateTime overwrites it on every call,
     * including the calls made for rider times, which is why GetInfo formats the trip's own time
     * last.
     */
    static String aTime;
    String selTime;
    String dateEdit;
    /**
     * Today's date as captured in onCreateView. yr, mon and day build dateEdit, and mon is
     * zero-based because Calendar.MONTH returns it that way.
     */
    static int set=0,yr,mon,day,cday;
    static int hours,minutes,year,month;
    int h,m;
    /**
     * The last known network-provider location, written just before StartDrive or EndDrive runs.
     * Both tasks send it as a single [longitude, latitude] point, and because the fields are
     * static they keep their values across instances.
     */
    static double startLatitude=0,startLongitude=0;

    String mi="";
    String currTime;
    int in_year, in_month, in_day;

   /**
    * The number of accepted riders that the seat checks in GetInfo's onPostExecute count. For
    * non-slab trips it is every accepted entry; when costType is 2 it is only the TRIP_INITIATED
    * and RIDE_STARTED entries.
    */
   int acceptListLength;
    /**
     * Write positions into the request arrays during GetInfo's second queue pass. iteration1
     * indexes the "101" arrays and iteration2 indexes the "100" arrays.
     */
    Integer iteration1=0,iteration2=0;

    List<String> selectedRideId=new ArrayList<>();
    List<String> selectedId=new ArrayList<>();
    /**
     * settledLength counts riders in RIDE_COMPLETED or RIDE_AND_SETTLED. It is zeroed and
     * recounted only when costType is 2.
     */
    int check=0,settledLength=0;

    /**
     * Route data filled by Getroutes, with one route per index across all four lists, in the order
     * the server returned them.
     */
    ArrayList<String> routename=new ArrayList<>();
    ArrayList<String> routeId=new ArrayList<>();
    ArrayList<String> source2=new ArrayList<>();
    ArrayList<String> dest2=new ArrayList<>();

    /**
     * Holds requestInitiatedBy of the queue entry currently being read. GetInfo's second pass
     * compares it to route the entry into the "100" arrays or the "101" arrays.
     */
    String reqInitiatedBy="";

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * createRiderLayouts fills rateList and feedback together for each rider card it adds. Index i
     * of one therefore pairs with index i of the other when bStart copies star ratings into the
     * FeedBack objects.
     */
    ArrayList<RatingBar> rateList=new ArrayList<>();
    ArrayList<FeedBack> feedback=new ArrayList<>();
    SharedPreferences.Editor editor2;
    /**
     * Both are set by createRiderLayouts. initiated becomes true if any accepted rider is
     * TRIP_INITIATED, and settled becomes false if any is RIDE_STARTED. bStart reads both to
     * decide whether the trip may be completed.
     */
    Boolean initiated,settled;

    /**
     * Inflates the layout and records today's year, month and day, both in the static date fields
     * and in in_year, in_month and in_day. updateTimeForEdit later treats in_year, in_month and
     * in_day as today when it rejects times already past.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_drive_current, null);

        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        cday=c.get(Calendar.DAY_OF_MONTH);
        yr=year;
        mon=month;
        day=cday;

        in_year = year;
        in_month = month;
        in_day=cday;
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

       // da is a newly created DriveActivity object. The fragment reaches tab, tDriveHistory,
       // namefrag and drivingFlag through it.
       da = new DriveActivity();

        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       da.tab.setVisibility(View.VISIBLE);

        // editor2 records the locationPermDenied flag in the location-permission branches of
        // makeStartCall, doServerCallToEnd and onRequestPermissionsResult.
        editor2=sp2.edit();
    String mmm;
        // Zero-pads the one-based month and the day so that dateEdit takes the yyyy-MM-dd shape.
        // For example, month index 2 becomes "03" and day 5 becomes "05".
        if ((mon + 1)<10)
            mmm="0"+(mon+1);
        else
            mmm=String.valueOf((mon+1));

        String ddd;
        if (day<10)
            ddd="0"+day;
        else
            ddd=String.valueOf(day);

        dateEdit = yr + "-" + mmm + "-" +ddd;
        // The first trip fetch starts here. With no connection no fetch starts, and the trip views
        // stay as they were laid out until the user pulls to refresh.
        if (cd.isConnectingToInternet())
            new GetInfo().execute();
        else
            snackBarWithButton("No internet connection!", "TRY AGAIN");
    }

    /**
     * Binds the views, hides every control that depends on trip state, and wires the click,
     * refresh and touch handling. GetInfo's onPostExecute later reveals only the controls that fit
     * the fetched trip.
     */
    @Override
    public void init(View view) {

        idelete= (ImageView) view.findViewById(R.id.iDelete);
        ipanic= (ImageView) view.findViewById(R.id.iPanic);
        iEdit= (ImageView) view.findViewById(R.id.iEdit);
        timePicker= (ImageView) view.findViewById(R.id.iclock);
        startTime= (TextView) view.findViewById(R.id.dRiderStarting);
        seatText= (TextView) view.findViewById(R.id.dFirstSeatsAvail);
        startDate= (TextView) view.findViewById(R.id.dRiderDate);
        friendsInCar= (TextView) view.findViewById(R.id.t_friends_in_car);
        plus= (TextView) view.findViewById(R.id.plus);
        minus= (TextView) view.findViewById(R.id.minus);
        startLoc= (TextView) view.findViewById(R.id.dRiderLocation);
        mListView= (ListView) view.findViewById(R.id.listView1);
        mListView2= (ListView) view.findViewById(R.id.listView);
        destLoc= (TextView) view.findViewById(R.id.dRiderDest);
        seats= (TextView) view.findViewById(R.id.dFirstSeats);
        tRequestSent= (TextView) view.findViewById(R.id.t_requestSent);
        start= (Button) view.findViewById(R.id.bStart);
        viewReq= (Button) view.findViewById(R.id.bDriveMode);
        bCancel= (Button) view.findViewById(R.id.bCancelReq);
        bUpdate= (Button) view.findViewById(R.id.bUpdate);
        LLmessage= (LinearLayout) view.findViewById(R.id.LL_message);
        listClick= (LinearLayout) view.findViewById(R.id.listItemClick);
        viewMatches= (Button) view.findViewById(R.id.bMatches);
        listLayout= (LinearLayout) view.findViewById(R.id.LL_list_for_driver);
        riderLayout= (LinearLayout) view.findViewById(R.id.riderWithFeedback);
        requestList= (LinearLayout) view.findViewById(R.id.LL_list_for_Request_byDriver);
        rStart= (RelativeLayout) view.findViewById(R.id.R_Start);
        rDate= (RelativeLayout) view.findViewById(R.id.R_Date);
        rDest= (RelativeLayout) view.findViewById(R.id.R_Dest);
        vDest=  view.findViewById(R.id.V_Dest);
        vStart= view.findViewById(R.id.V_Start);
        vDate=  view.findViewById(R.id.V_Date);
        coordinatorLayout= (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout= (LinearLayout) view.findViewById(R.id.LL_layout);
        tCostInfo= (TextView) view.findViewById(R.id.tCostInfo);
        iQues= (ImageView) view.findViewById(R.id.i_ques);
        LLCostInfo= (LinearLayout) view.findViewById(R.id.ll_CostInfo);
        // The cost-info row only reacts to taps when Constants.enableCostType is set. Either way
        // it is hidden right after, and GetInfo keeps it hidden.
        if (Constants.enableCostType)
        LLCostInfo.setOnClickListener(this);

        LLCostInfo.setVisibility(View.GONE);

        // startTime gets no click listener until edit mode attaches one. Right alignment is the
        // read-only look that bCancelReq and GetInfo restore.
        startTime.setClickable(false);
        startTime.setGravity(Gravity.RIGHT);
        seats.setGravity(Gravity.RIGHT);

        start.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        listClick.setVisibility(View.GONE);
        ipanic.setVisibility(View.GONE);
        tRequestSent.setVisibility(View.GONE);
        requestList.setVisibility(View.GONE);
        friendsInCar.setVisibility(View.GONE);
        viewReq.setVisibility(View.GONE);
        bCancel.setVisibility(View.GONE);
        bUpdate.setVisibility(View.GONE);
        riderLayout.setVisibility(View.GONE);
        viewMatches.setVisibility(View.GONE);
        LLmessage.setVisibility(View.GONE);
        plus.setVisibility(View.GONE);
        rDest.setVisibility(View.GONE);
        rStart.setVisibility(View.GONE);
        rDate.setVisibility(View.GONE);
        vDate.setVisibility(View.GONE);
        vDest.setVisibility(View.GONE);
        vStart.setVisibility(View.GONE);
        minus.setVisibility(View.GONE);
        timePicker.setVisibility(View.GONE);
        // iEdit is INVISIBLE rather than GONE, so it keeps its place in the header until GetInfo
        // decides whether editing is allowed.
        iEdit.setVisibility(View.INVISIBLE);


        idelete.setOnClickListener(this);
        iEdit.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        bUpdate.setOnClickListener(this);
        viewMatches.setOnClickListener(this);
        start.setOnClickListener(this);
        viewReq.setOnClickListener(this);
        plus.setOnClickListener(this);
        minus.setOnClickListener(this);

        setGothicFont(view,new int[]{R.id.dCurrentDrive,R.id.dRiderStartingH,R.id.dRiderStarting,R.id.dRiderDestH,
        R.id.dRiderDest,R.id.dRiderLocationH,R.id.bUpdate,R.id.dRiderLocation,R.id.dFirstSeatsAvail,
        R.id.dFirstSeats,R.id.dFirstMessageH,R.id.dFirstMessage,R.id.bDriveMode,R.id.bStart,R.id.t_requestSent,R.id.bMatches
        ,R.id.tCostInfo,R.id.bCancelReq,R.id.t_friends_in_car,R.id.dRiderDateH,R.id.dRiderDate});


        scrollView= (ScrollView) view.findViewById(R.id.scrollView);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.green));
        // A pull waits 500 ms, then zeroes the request counters and refetches the trip.
        // tDriveHistory stays unclickable during that window, and the fetch is skipped if the
        // fragment is no longer visible by then.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                da.tDriveHistory.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cd.isConnectingToInternet()) {
                          // beforeRefresh has to run before GetInfo, because GetInfo adds to the
                          // queue counters and array write positions instead of starting them from
                          // zero.
                          beforeRefresh();
                            if (isVisible()) {
                               new GetInfo().execute();
                            }
                        } else {
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }
                        da.tDriveHistory.setClickable(true);
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }, 500); // Delay in millis

            }
        });
        // Pull-to-refresh is enabled only while the ScrollView sits at its top, so dragging inside
        // scrolled content scrolls it instead of refreshing. Returning false leaves the touch
        // event unconsumed for the views below.
        LL_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scrollView.getScrollY() == 0){
                    swipeRefreshLayout.setEnabled(true);
                }
                else {
                    swipeRefreshLayout.setEnabled(false);
                }
                return false;
            }
        });

    }

    /**
     * Zeroes the counters that GetInfo accumulates into. The two queue lengths size the request
     * arrays and the two iteration values are write positions into them, so values left from a
     * previous fetch would size and index the arrays from stale counts.
     */
    private void beforeRefresh(){
        reqQueueLength=0;
        reqQueueLength2=0;
        iteration1=0;
        iteration2=0;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores this fragment's class name in da.namefrag each time the fragment resumes.
        da.namefrag=this.getClass().getName();
    }

    /**
     * Dispatches on the clicked view's id. iEdit, bUpdate and bCancelReq form one edit cycle,
     * while bStart routes either to trip completion (slab cost with rider settling) or to
     * makeStartCall.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.bUpdate:
                // An empty startTime means updateTimeForEdit rejected a time that was already past
                // on the trip day. In that case nothing is sent until a valid time is picked.
                if (!startTime.getText().toString().isEmpty())
                {
                   if (cd.isConnectingToInternet())
                     new UpdateTrip().execute();
                   else
                       snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                else
                    snackBarOnly("Please select valid time");

                break;
            case R.id.iDelete:
                showDialogDelete("Are you sure to Delete your Trip");
                break;

            // Edit mode attaches listeners to the time and seat controls and shows them. seats
            // switches from the seats-filled figure to the total seat count held in iseat, which
            // plus and minus then change.
            case R.id.iEdit:
                timePicker.setOnClickListener(this);
                plus.setOnClickListener(this);
                minus.setOnClickListener(this);
                startTime.setOnClickListener(this);

                seats.setText(String.valueOf(iseat));
                startTime.setGravity(Gravity.CENTER);
                seats.setGravity(Gravity.CENTER);
                seatText.setText("Seats");

                viewMatches.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                plus.setVisibility(View.VISIBLE);
                minus.setVisibility(View.VISIBLE);
                bCancel.setVisibility(View.VISIBLE);
                bUpdate.setVisibility(View.VISIBLE);

                break;
            case R.id.dRiderStarting:
                timePicker.performClick();
                break;

            case R.id.iclock:
                // The current time goes into the static hours and minutes, which also preset the
                // picker. It also goes into currTime without zero padding, for example 9:5, and
                // updateTimeForEdit compares the picked time against that.
                Calendar mcurrentTime = Calendar.getInstance();
                hours = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minutes = mcurrentTime.get(Calendar.MINUTE);
                currTime=hours+":"+minutes;
                // Passing false opens the picker in 12-hour mode. onTimeSet stores the zero-padded
                // hour and minute in hr and mi for UpdateTrip (9 and 5 become "09" and "05"), then
                // hands the raw values to updateTimeForEdit for checking and display.
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int m=selectedMinute;
                        int h=selectedHour;
                        if (m < 10)
                            mi = "0" + m;
                        else
                            mi = String.valueOf(m);

                        if (h<10)
                            hr=0+""+h;
                        else
                            hr=String.valueOf(h);


                        updateTimeForEdit(selectedHour, selectedMinute);

                    }
                }, hours, minutes, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
                break;

            case R.id.plus:
                // The seat count is bounded to 1 through 7. At 7, plus only shows a message; at 1
                // (or 0), minus only shows a message.
                if(iseat==7)
                    snackBarOnly("Maximum seat is 7");

                else {
                    iseat++;
                    seats.setText(String.valueOf(iseat));

                }
                break;

            case R.id.minus:
                if(iseat==0|| iseat==1)
                    snackBarOnly("Minimum seat is 1");
                else {
                    iseat--;
                    seats.setText(String.valueOf(iseat));
                }
                break;


            case R.id.ll_CostInfo:
                // costType is null until GetInfo parses costCalcCode, hence the null check. Only
                // cost type 2 opens SlabRateActivity, passing DriveNowFrag.slabRate as the list
                // extra.
                if (costType!=null&&costType==2) {
                    Intent i = new Intent(getActivity(), SlabRateActivity.class);
                    i.putExtra("list", DriveNowFrag.slabRate);
                    startActivity(i);
                }

                break;

            case R.id.bDriveMode:

                // Hands ViewRiderRequest the "101" request arrays from the latest GetInfo. They
                // are sized by reqQueueLength, so they are empty when there are no such requests.
                Bundle b=new Bundle();
                b.putStringArray("riderTripId",reqTripIDRider);
                b.putStringArray("riderUserId",reqUserIdRider);
                b.putStringArray("test2",test2);
                b.putStringArray("test3",test3);
                b.putStringArray("test4",test4);

                ViewRiderRequest vrr=new ViewRiderRequest();
                vrr.setArguments(b);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, vrr).commitAllowingStateLoss();

                break;
            case R.id.bMatches:

                // maxSeat carries the static seat value, which is the availableSeats string from
                // the last successful fetch.
                DriveSelectRiders dsr=new DriveSelectRiders();
                Bundle b2=new Bundle();
                b2.putString("maxSeat",seat);
                dsr.setArguments(b2);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, dsr).commitAllowingStateLoss();

                break;

            case R.id.bStart:
                // With Constants.enableRiderSettle on and cost type 2, this button is the COMPLETE
                // TRIP action. Every other combination starts the trip through makeStartCall.
                if (Constants.enableRiderSettle)
                {
                    if (costType==2) {
                        // Pending requests in either direction block completion. "101" requests
                        // are reported ahead of "100" ones.
                        if (reqQueueLength > 0 || reqQueueLength2 > 0) {
                            if (reqQueueLength > 0) {
                                snackBarOnly("Please accept or reject rider's request");
                            } else if (reqQueueLength2 > 0) {
                                snackBarOnly("Please cancel your request or wait for rider to accept your offer");
                            }
                        }

                        else {
                            // rated stays true only if every RatingBar in rateList has a non-zero
                            // rating. Only RIDE_STARTED, RIDE_COMPLETED and RIDE_AND_SETTLED
                            // riders have a bar in that list.
                            Boolean rated=true;
                            int i;
                            for (i=0;i<rateList.size();i++)
                            {
                                if (rateList.get(i).getRating()==0)
                                {
                                    rated=false;
                                }
                            }
                            // A TRIP_INITIATED rider stops completion first. Otherwise settled
                            // must still be true, meaning no rider is RIDE_STARTED, before the
                            // ratings are checked.
                            if (initiated) {
                                showDialog("Still a confirmed rider hasn't started the trip. If he/she had travelled with you without starting rider trip, ask him/her to start and finish the trip. If not, please remove the rider from your trip");
                                return;
                            }
                            else if (settled) {
                                if (rated) {
                                    // For each rider, adds the key
                                    // riderTripId_riderUserId_place_driverId to the feedback_drive
                                    // set, merged with any earlier entries, and copies that
                                    // rider's star value into its FeedBack so EndDrive's
                                    // RiderRating calls can send it. RiderRating removes a key
                                    // after the server accepts that rating.
                                    SharedPreferences.Editor editor = sp.edit();
                                    Set<String> oldFeedback = sp.getStringSet("feedback_drive", null);
                                    Set<String> feed = new HashSet<>();
                                    if (oldFeedback != null && oldFeedback.size() > 0) {
                                        feed.addAll(oldFeedback);
                                    }

                                    for (i = 0; i < feedback.size(); i++) {
                                        feed.add(feedback.get(i).getRiderTripId() + "_" +
                                                feedback.get(i).getRiderUserId() + "_" +
                                                feedback.get(i).getPlace() + "_" + sp.getString("driverId", ""));
                                        feedback.get(i).setRate(rateList.get(i).getRating());
                                    }
                                    editor.putStringSet("feedback_drive", feed);
                                    editor.apply();
                                    doServerCallToEnd();
                                }

                                else
                                    snackBarOnly("Please provide stars to riders");
                                return;
                            } else {
                                showDialog("Still a confirmed rider hasn't settled the trip. Ask him/her to settle the trip.");
                                return;
                            }
                        }
                    }
                    else
                    {
                        makeStartCall();
                    }

                }
                else {
                    makeStartCall();
                }

                break;

            case R.id.bCancelReq:

                viewMatches.setVisibility(View.VISIBLE);
                // Seats filled is the absolute difference between the total seats and the
                // available seats plus pending "101" requests. With seatAllowed 4, seat 2 and
                // reqQueueLength 1, the result is max(3,4) minus min(3,4), which is 1.
                seats.setText(String.valueOf((Math.max((Integer.parseInt(seat)+reqQueueLength),Integer.parseInt(seatAllowed))-  Math.min(((Integer.parseInt(seat)+reqQueueLength)),Integer.parseInt(seatAllowed)))));
                // Reapplies the start-button label rule from GetInfo's onPostExecute: COMPLETE
                // TRIP for cost type 2 with rider settling, START MY TRIP otherwise.
                if (Constants.enableRiderSettle)
                {
                    if (costType==2)
                        start.setText("COMPLETE TRIP");
                    else
                        start.setText("START MY TRIP");
                }
                else
                    start.setText("START MY TRIP");

                seatText.setText("Seats Filled");
                startTime.setClickable(false);
                seats.setGravity(Gravity.RIGHT);
                startTime.setGravity(Gravity.RIGHT);
                // timeBeforEdit was captured when GetInfo last displayed the trip, so cancelling
                // puts back the time shown before any time was picked in edit mode.
                startTime.setText(timeBeforEdit);

                timePicker.setVisibility(View.GONE);
                plus.setVisibility(View.GONE);
                minus.setVisibility(View.GONE);
                bCancel.setVisibility(View.GONE);
                bUpdate.setVisibility(View.GONE);
                break;
        }

    }
    /**
     * Checks, in order, that rideStart is "fail" or absent, that driveStartId is unset, that no
     * requests are pending, and that fine location is granted. It then shows the start
     * confirmation if the network provider is enabled, or the location-mode prompt if it is not.
     */
    private void makeStartCall(){
        String startId=sp.getString("driveStartId",null);
        String current=sp.getString("rideStart","fail");
        if (current.equalsIgnoreCase("fail")){
            if (startId==null)
            {
                if (!(reqQueueLength > 0) && !(reqQueueLength2 > 0))
                {
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
                    {
                        // The rationale check is true once the user has refused the permission
                        // before. locationPermDenied is recorded, and request code 1 is passed on,
                        // which is the code onRequestPermissionsResult treats as the start path.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                        {
                            editor2.putBoolean("locationPermDenied",true);
                            editor2.commit();
                            showPermissionDetailsDialog("Location Permission Denied",DriveCurrentDetails.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},1,"Without this permission the app is unable to calculate the" +
                                    " trip distance and cost. Are you sure you want to deny this permission?");
                        }
                        else
                        {
                            // Once locationPermDenied is set, the fragment stops requesting the
                            // permission and points the user to app settings through
                            // showDialogForDeniedPerm.
                            if (!sp2.getBoolean("locationPermDenied",false)) {
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                            }
                            else
                            {
                                showDialogForDeniedPerm(getActivity(),"To start your drive trip, turn on location permissions in app settings.");
                            }
                        }
                    }
                    else
                    {
                        // locationManager is kept in the field because showDialogStart reads it
                        // when START is tapped.
                        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        // If Location is enabled
                        if (isGPSEnabled==true)
                            showDialogStart("Are you sure to start your trip");
                        else
                            showSettingsAlert2();
                    }
                }
                else
                {
                    if (reqQueueLength > 0)
                        snackBarOnly("Please accept or reject rider's request");
                    else if (reqQueueLength2 > 0)
                        snackBarOnly("Please cancel your request or wait for rider to accept your offer");

                }
            }
            else
                snackBarOnly("Already a drive trip is started. Please complete that trip.");

        }
        else
            snackBarOnly("Already a Ride trip is started. Please finish your Ride Trip.");
    }
    /**
     * Runs the same permission branches as makeStartCall, but with request code 2. When permission
     * is granted and the network provider is enabled, it takes the last known network location as
     * the end point, sets Constants.slabRates from costType if cost types are enabled, and runs
     * EndDrive. If there is no last known location, nothing further happens and no message is
     * shown.
     */
    private void doServerCallToEnd(){
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                editor2.putBoolean("locationPermDenied",true);
                editor2.commit();
                showPermissionDetailsDialog("Location Permission Denied",DriveCurrentDetails.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},2,"Without this permission the app is unable to end the" +
                        " trip. Are you sure you want to deny this permission?");
            }
            else
            {
                if (!sp2.getBoolean("locationPermDenied",false)) {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                }
                else
                {
                    showDialogForDeniedPerm(getActivity(),"To complete your drive trip, turn on location permissions in app settings.");
                }
            }
        }
        else {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled == true) {
                // The fine and coarse permissions are both checked again here, so EndDrive runs
                // only when the last known location can be read.
                if (locationManager != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        startLatitude = location.getLatitude();
                        startLongitude = location.getLongitude();
                        Log.d("StartDrive lat,lng", startLatitude + ", "+startLongitude);
                        if (cd.isConnectingToInternet())
                        {
                            if (Constants.enableCostType)
                            {
                                if (costType!=null&&costType==2)
                                    Constants.slabRates=true;
                                else
                                    Constants.slabRates=false;
                            }

                            new EndDrive(false).execute();
                        }
                        else
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                }
            } else
                showSettingsAlert2();
        }
    }
    /**
     * Shows a single-button alert that cannot be cancelled, using the confirm-withdraw layout. Its
     * cancel button is INVISIBLE, so it keeps its space while the OK button only dismisses.
     */
    private void showDialog(String s){
        final Dialog info = new Dialog(getContext());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCancelable(false);
        info.setCanceledOnTouchOutside(false);

        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_withdraw, null));
        TextView tInfo = (TextView) info.findViewById(R.id.info);
        TextView title = (TextView) info.findViewById(R.id.title);
        title.setText("Alert");
        tInfo.setText(s);
        tInfo.setTypeface(containerFont);
        title.setTypeface(containerFont);
        Button cancel = (Button) info.findViewById(R.id.b_cancel);
        Button agree = (Button) info.findViewById(R.id.b_submit);
        agree.setText("OK");
        cancel.setVisibility(View.INVISIBLE);
        cancel.setTypeface(containerFont);
        agree.setTypeface(containerFont);

        agree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();

            }
        });

        info.show();
    }


    /**
     * Handles the results for code 1 (start) and code 2 (end) by checking the permission again
     * instead of reading grantResults. The branches mirror makeStartCall and doServerCallToEnd, so
     * any change to those methods needs the same change here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        if (requestCode == 1) {
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    editor2.putBoolean("locationPermDenied",true);
                    editor2.commit();
                    showPermissionDetailsDialog("Location Permission Denied",DriveCurrentDetails.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},1,"Without this permission the app is unable to calculate the" +
                            " trip distance and cost. Are you sure you want to deny this permission?");
                }
                else
                {
                    if (!sp2.getBoolean("locationPermDenied",false)) {
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                    else
                    {
                        showDialogForDeniedPerm(getActivity(),"To start your drive trip, turn on location permissions in app settings.");
                    }
                }
            }
            else
            {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // If Location is enabled
                if (isGPSEnabled==true)
                    showDialogStart("Are you sure to start your trip");
                else
                    showSettingsAlert2();
            }
        }
        else  if (requestCode == 2) {
            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    editor2.putBoolean("locationPermDenied",true);
                    editor2.commit();
                    showPermissionDetailsDialog("Location Permission Denied",DriveCurrentDetails.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},2,"Without this permission the app is unable to end the" +
                            " trip. Are you sure you want to deny this permission?");
                }
                else
                {
                    if (!sp2.getBoolean("locationPermDenied",false)) {
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                    }
                    else
                    {
                        showDialogForDeniedPerm(getActivity(),"To complete your drive trip, turn on location permissions in app settings.");
                    }
                }
            }
            else {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGPSEnabled == true) {
                    if (locationManager != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            startLatitude = location.getLatitude();
                            startLongitude = location.getLongitude();
                            Log.d("StartDrive lat,lng", startLatitude + ", " + startLongitude);
                            if (cd.isConnectingToInternet())
                            {
                                if (Constants.enableCostType)
                                {
                                    if (costType!=null&&costType==2)
                                        Constants.slabRates=true;
                                    else
                                        Constants.slabRates=false;
                                }

                                new EndDrive(false).execute();
                            }
                            else
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }
                    }
                } else
                    showSettingsAlert2();
            }
        }

    }

    /**
     * Confirms deletion of the trip. DELETE runs CancelTrip and closes the dialog only when
     * connected; otherwise the dialog stays open and only a snackbar appears.
     */
    private void showDialogDelete(String s){
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);


        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(s);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        update.setText("DELETE");
        update.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        tInfo.setTypeface(containerFont);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                info.dismiss();

            }
        });

        update.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet())
                {
                    new CancelTrip().execute();
                    info .dismiss();
                }
                else
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        });

        info.show();
    }





    /**
     * PUTs the edited start time and seat count to the trip endpoint for driverId. On code 200
     * with status success, it refetches the trip so every view reflects the server's state.
     */
    private class UpdateTrip extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd=new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Updating...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // Connection and socket timeouts are 8000 ms each. A timeout is reported by the catch
            // block below instead of by onPostExecute.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPut httpPut = new HttpPut("https://in.carshare.example/api/v1/trip/driver/"+sp.getString("driverId",null));
            httpPut.setHeader("token", sp.getString("tokenId",null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                // code4 and status4 are reset first, so a failed request cannot leave an earlier
                // success for onPostExecute to report.
                code4=0;
                status4="";
                JSONObject jobj=new JSONObject();
                // tripStartTime is tripDate, then "T", then hr and mi, so hr "09" and mi "05" give
                // the date followed by T09:05. seats is taken straight from the seats TextView,
                // which edit mode set from iseat.
                jobj.put("tripStartTime",tripDate +"T"+hr+":"+mi);
                jobj.put("seats",seats.getText().toString());

                Log.d("jobj",jobj.toString());
                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);

                HttpResponse httpResponse = httpClient.execute(httpPut);
                // Integer.parseInt over getString accepts code whether the JSON carries it as a
                // number or as a numeric string, since getString renders numbers as text.
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status4=json.getString("status");
                code4=Integer.parseInt(json.getString("code"));

            }catch(ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground runs off the main thread, so the snackbar and the LL_layout
                // change are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);

                    }
                });
            } catch (IOException e) {
                // IO and JSON failures are only logged. code4 stays 0, so onPostExecute shows
                // "Error! Try again."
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
            if (code4==200&&status4.equalsIgnoreCase("success")){
                snackBarOnly("Trip Updated");
               if (cd.isConnectingToInternet())
                  new GetInfo().execute();
               else
                   snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
            else
                snackBarOnly("Error! Try again.");
        }
    }


    /**
     * PUTs the starting point to the /start endpoint. On success it records the running drive in
     * driveStart and driveStartId, sets da.drivingFlag, and replaces this screen with DrivingFrag.
     */
    private class StartDrive extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2=new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("Starting your trip");
            pd2.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPut httpPut = new HttpPut("https://in.carshare.example/api/v1/trip/driver/"+sp.getString("driverId",null)+"/start");
            httpPut.setHeader("token", sp.getString("tokenId",null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {

                JSONObject jobj=new JSONObject();
                // trackRoute is an array of points, each a [longitude, latitude] array. A start
                // sends exactly one point built from the static start coordinates.
                JSONArray startpoint=new JSONArray();
                startpoint.put(startLongitude);
                startpoint.put(startLatitude);
                JSONArray trackRoute=new JSONArray();
                trackRoute.put(startpoint);
                jobj.put("trackRoute",trackRoute);

                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);

                HttpResponse httpResponse = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status3=json.getString("status");
                code3=Integer.parseInt(json.getString("code"));

            }catch(ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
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
            if (code3==200&&status3.equals("success")){
                if (costType!=null&&costType==2)
                    Constants.slabRates=true;
                else
                    Constants.slabRates=false;

                // makeStartCall refuses a second start while driveStartId is set, and EndDrive
                // sets it back to null.
                SharedPreferences.Editor editor=sp.edit();
                editor.putString("driveStart","success");
                editor.putString("driveStartId",sp.getString("driverId",null));
                editor.putBoolean("locationService",false);
                editor.commit();
                da.drivingFlag=true;

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,new DrivingFrag()).commitAllowingStateLoss();

            }else if (code3==400&&status3.equals("failure")){

                // Code 400 with status failure is reported as an already completed drive. Any
                // other result shows "Can't start your trip".
                snackBarOnly("Drive already completed");
            }
            else {
                snackBarOnly("Can't start your trip");
            }
        }
    }



    /**
     * PUTs to the /cancel endpoint. On success it clears driverId and sets driveStart to "fail",
     * then either opens DriveNowFrag directly or first loads the user's routes with Getroutes.
     */
    private class CancelTrip extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd2=new ProgressDialog(getActivity());
            pd2.setIndeterminate(false);
            pd2.setCancelable(false);
            pd2.setMessage("Canceling Trip");
            pd2.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPut httpPut = new HttpPut("https://in.carshare.example/api/v1/trip/driver/"+sp.getString("driverId","")+"/cancel");
            httpPut.setHeader("token", sp.getString("tokenId",null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {

                HttpResponse httpResponse = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status2=json.getString("status");
                code2=Integer.parseInt(json.getString("code"));
                // The success bookkeeping is written in the background step, before onPostExecute
                // runs. Clearing driverId means later driverId-based requests no longer name the
                // cancelled trip.
                if (code2 == 200 && status2.equals("success")) {
                    SharedPreferences.Editor editor=sp.edit();
                    editor.putString("driverId",null);
                    editor.putString("driveStart","fail");
                    editor.commit();
              }
            }catch(ConnectTimeoutException | SocketTimeoutException e) {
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

            if (code2==200&&status2.equals("success")){

                snackBarOnly("Trip Cancelled.");

                DriveHistoryFrag dhf=new DriveHistoryFrag();
                dhf.clearHistory();
                DriveNowFrag df=new DriveNowFrag();
                // When DriveNowFrag's routesList is empty, the routes are fetched first so that
                // DriveNowFrag receives them as arguments. Otherwise DriveNowFrag is added
                // directly under the tag "DRIVE NOW".
                if (df.routesList.size()<=0)
                {
                    if (cd.isConnectingToInternet())
                        new Getroutes().execute();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                else
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,new DriveNowFrag(),"DRIVE NOW").commitAllowingStateLoss();

            }
        }
    }

    private class EndDrive extends AsyncTask<Boolean,Void,Void>
    {
        /**
         * showRiderPayment is stored from the constructor. The only call site in this class passes
         * false.
         */
        Boolean showRiderPayment;
        public EndDrive(boolean showRiderPayment){
            this.showRiderPayment=showRiderPayment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd=new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Closing Trip...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPut httpPut = new HttpPut("https://in.carshare.example/api/v1/trip/driver/"+sp.getString("driverId",null)+"/close");
            httpPut.setHeader("token", sp.getString("tokenId",null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj=new JSONObject();
                JSONArray endPoint=new JSONArray();
                // The end point uses the same [longitude, latitude] order as StartDrive.
                endPoint.put(startLongitude);
                endPoint.put(startLatitude);
                JSONArray trackRoute=new JSONArray();
                trackRoute.put(endPoint);
                jobj.put("trackRoute",trackRoute);

                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status3=json.getString("status");
                code3=Integer.parseInt(json.getString("code"));

            }catch(ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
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
            if (code3==200&&status3.equals("success")){
                // One RiderRating starts per FeedBack, but only while connected. A rating that is
                // never sent keeps its key in feedback_drive, because only a RiderRating success
                // removes it.
                for (int i=0;i<feedback.size();i++)
                {
                    if (cd.isConnectingToInternet())
                    new RiderRating(feedback.get(i)).execute();
                }

                Constants.doDashboardCall=true;
                DriveHistoryFrag dhf=new DriveHistoryFrag();
                dhf.clearHistory();
                MoneySaved ms=new MoneySaved();
                ms.clearPersonalDashboard();
                // Resetting driveStart to "fail" and driveStartId to null lets makeStartCall
                // accept the next trip. acceptedList, completedRider, endDrive and locationService
                // are reset as well.
                SharedPreferences.Editor editor=sp.edit();
                editor.putString("driveStart","fail");
                editor.putBoolean("locationService",false);
                editor.putString("driveStartId",null);
                editor.putInt("acceptedList",0);
                editor.putBoolean("completedRider",false);
                editor.putBoolean("endDrive",false);
                editor.apply();


                // Whatever showRiderPayment holds, driverId is cleared and the hosting activity
                // finishes.
                if (showRiderPayment)
                {

                    editor.putString("driverId", null);
                    editor.apply();

                    getActivity().finish();
                }
                else {
                    editor.putString("driverId", null);
                    editor.apply();

                    getActivity().finish();
                }

            }
        }
    }

    /**
     * Confirms the start. CANCEL drops locationManager, so the next attempt has to go through
     * makeStartCall again. START reads the last known network location into the static start
     * coordinates and runs StartDrive when connected.
     */
    private void showDialogStart(String s){
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);


        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(s);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        update.setText("START");
        update.setTypeface(containerFont);
        cancel.setTypeface(containerFont);
        tInfo.setTypeface(containerFont);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)
                {
                    locationManager=null;

                }
                else {
                    locationManager=null;
                }
                info.dismiss();

            }
        });

        update.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               set=0;
                info .dismiss();

                // From KitKat on, the start requires LOCATION_MODE_HIGH_ACCURACY. Any other mode,
                // including the 0 that getLocationMode returns when the setting cannot be read,
                // leads to the settings prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (getLocationMode()==Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                    {
                        pds=new ProgressDialog(getActivity());
                        pds.setMessage("Getting exact Location");
                        pds.setCancelable(false);
                        pds.show();
                        if (locationManager != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // Only the network provider's cached location is used. When none
                            // exists, the user is asked to retry instead of starting with zero
                            // coordinates.
                            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                startLatitude = location.getLatitude();
                                startLongitude = location.getLongitude();
                                Log.d("StartDrive lat,lng", startLatitude + ", " + startLongitude);
                                if (cd.isConnectingToInternet())
                                {
                                    if (Constants.enableCostType)
                                    {
                                        if (costType!=null&&costType==2)
                                            Constants.slabRates=true;
                                        else
                                            Constants.slabRates=false;
                                    }

                                    new StartDrive().execute();
                                }
                                else
                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                            }
                            else
                                snackBarOnly("Unable to get your location. Please try again.");
                        }
                        pds.dismiss();
                    }
                    else
                        showSettingsAlert2();
                }
                else
                {
                    // Below KitKat no location mode is checked, and the rest mirrors the branch
                    // above.
                    pds=new ProgressDialog(getActivity());
                    pds.setMessage("Getting exact Location");
                    pds.setCancelable(false);
                    pds.show();
                    if (locationManager != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            startLatitude = location.getLatitude();
                            startLongitude = location.getLongitude();
                            Log.d("StartDrive lat,lng", startLatitude + ", " + startLongitude);
                            if (cd.isConnectingToInternet())
                            {
                                if (Constants.enableCostType)
                                {
                                    if (costType!=null&&costType==2)
                                        Constants.slabRates=true;
                                    else
                                        Constants.slabRates=false;
                                }

                                new StartDrive().execute();
                            }
                            else
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                        }
                        else
                            snackBarOnly("Unable to get your location. Please try again.");
                    }
                    pds.dismiss();
                }
            }
        });

        info.show();
    }

    /**
     * Reads Settings.Secure.LOCATION_MODE. It returns 0, the same value as LOCATION_MODE_OFF, when
     * the setting is missing.
     */
    public int getLocationMode() {
        int i;
        try {
            i = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            i = 0;
        }
        return i;
    }

    /**
     * Shows a GPS alert whose positive button opens the system location source settings and whose
     * negative button cancels the dialog.
     */
    private void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("GPS");
        alertDialog.setMessage("Turn on GPS Location");
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown whenever the network provider is disabled or the location mode is not high accuracy.
     * Go to settings opens the system location source settings.
     */
    private void showSettingsAlert2(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Location Mode");
        alertDialog.setMessage("Enable High Accuracy Mode");
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Row taps are handled by listeners that ListAdapterForCurrentDrive sets inside each row, so
     * this override has no body.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Caches a row's child views in the convertView tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder{
        TextView tName,tPlace,tProj,tDist;
        ImageView iDefault,iDetail;
        LinearLayout lDetail,lWhole;
        CheckBox checkBox;

    }

    /**
     * Turns four parallel lists (display text, secondary line, trip id, user id) into rider rows.
     * from is passed through to DriveRiderFullDetails: "request" for the "100" list and
     * "confirmed" for accepted riders. getCount follows name, so place, rideid and id must be at
     * least as long, because getView indexes all four by position.
     */
    public class ListAdapterForCurrentDrive extends BaseAdapter{

        /**
         * loader is the drawable ImageLoader receives alongside the profile image URL.
         */
        int loader = R.drawable.ic_launcher;
        Context context;
        List<String> name=new ArrayList<>(),place=new ArrayList<>(),
                rideid=new ArrayList<>(),id=new ArrayList<>();


        String from;
        public ListAdapterForCurrentDrive(Context con, List<String> name, List<String> place, List<String> rideid, List<String> id, String from){
            context=con;
            this.name=name;
            this.place=place;
            this.rideid=rideid;
            this.id=id;
            this.from=from;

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

            // A row is inflated only when there is no view to recycle. The profile image is
            // requested only at that point, and only when WRITE_EXTERNAL_STORAGE is granted.
            if (convertView==null)
            {
                convertView= LayoutInflater.from(context).inflate(R.layout.lv_drive_ride,null);
                // holder is the fragment's field, so after getView returns it points at the row
                // bound last.
                holder=new ViewHolder();
                holder.tName= (TextView) convertView.findViewById(R.id.lvName);
                holder.tPlace= (TextView) convertView.findViewById(R.id.lvPlace);
                holder.iDefault= (ImageView) convertView.findViewById(R.id.lvDefaultImage);
                holder.lDetail= (LinearLayout) convertView.findViewById(R.id.lDetail);
                holder.lWhole= (LinearLayout) convertView.findViewById(R.id.listItemClick);
                holder.iDetail= (ImageView) convertView.findViewById(R.id.iDetail);
                holder.tProj= (TextView) convertView.findViewById(R.id.lvProjCost);
                holder.tDist= (TextView) convertView.findViewById(R.id.lvDist);

                if (holder.iDefault!=null) {
                    String idforurl="https://in.carshare.example/api/v1/user/" + id.get(position) + "/profileImage";
                    if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                        ImageLoader imgLoader = new ImageLoader(getActivity());
                        imgLoader.DisplayImage(idforurl, loader, holder.iDefault);
                    }

                }
                holder.checkBox= (CheckBox) convertView.findViewById(R.id.checkbox1);
                // The checkbox state is saved into its tag here and applied back from the tag at
                // the end of getView, which leaves the checked state as it was. The checkbox
                // itself is kept INVISIBLE in these rows.
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true":"false");
                convertView.setTag(holder);
            }
            else
            {
                holder= (ViewHolder) convertView.getTag();
                holder.checkBox.setTag(holder.checkBox.isChecked() ? "true":"false");
            }

            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.iDefault.setVisibility(View.VISIBLE);
            holder.tProj.setVisibility(View.GONE);
            holder.tDist.setVisibility(View.GONE);
            holder.tName.setText(name.get(position));
            holder.tPlace.setText(place.get(position));
            holder.tName.setTypeface(containerFont);
            holder.tPlace.setTypeface(containerFont);
            // b is built per call, so each row's click listeners open the details for that row's
            // own user, trip and from values.
            final Bundle b=new Bundle();
            b.putString("user_id",id.get(position));
            b.putString("tripId",rideid.get(position));
            b.putString("from",from);

            holder.lWhole.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while a refresh is running. Otherwise Constants.fromCurrent
                    // is set, fromSearch and fromDriving are cleared, and DriveRiderFullDetails
                    // replaces this fragment.
                    if (!swipeRefreshLayout.isRefreshing()) {
                        DriveRiderFullDetails drfd = new DriveRiderFullDetails();
                        drfd.setArguments(b);
                        Constants.fromSearch=false;
                        Constants.fromCurrent=true;
                        Constants.fromDriving=false;
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, drfd).commitAllowingStateLoss();
                    }
                }
            });
            holder.iDetail.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
            holder.lDetail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        DriveRiderFullDetails drfd = new DriveRiderFullDetails();
                        drfd.setArguments(b);
                        Constants.fromSearch=false;
                        Constants.fromCurrent=true;
                        Constants.fromDriving=false;
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, drfd).commitAllowingStateLoss();
                    }
                }
            });


            if (holder.checkBox.getTag().equals("true"))
              holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);

            return convertView;
        }
    }

    /**
     * GETs the trip for driverId. On code 200 with success, it fills the trip fields, counts and
     * per-rider arrays in the background, and onPostExecute then picks the visible controls from
     * statusCode, the seat totals, and the queue and accepted counts.
     */
    private class GetInfo extends AsyncTask<Void,Void,Void>
    {
        JSONArray accepList;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd3=new ProgressDialog(getActivity());
            pd3.setIndeterminate(false);
            pd3.setMessage("Getting Trip Info");
            pd3.setCancelable(false);
            pd3.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // The trip is addressed by the driverId value from sp, the same id that UpdateTrip,
            // StartDrive, CancelTrip and EndDrive use in their paths.
            HttpGet httpGet = new HttpGet("https://in.carshare.example/api/v1/trip/driver/"+sp.getString("driverId",null));
            httpGet.setHeader("token", sp.getString("tokenId",null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {

                HttpResponse httpResponse = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status=json.getString("status");
                code=Integer.parseInt(json.getString("code"));
                if (code==200&&status.equals("success")) {

                    JSONObject data=json.getJSONObject("data");
                    Log.d("data",data.toString());

                    time=data.getString("tripStartTime");
                    statusCode=data.getInt("statusCode");
                    // availableSeats and seats stay strings, and the seat arithmetic parses them
                    // at each use. iseat is reset to the total so edit mode starts from it.
                    seat=data.getString("availableSeats");
                    seatAllowed=data.getString("seats");
                    iseat=Integer.parseInt(seatAllowed);
                    source=data.getString("sourceName");
                    dest=data.getString("destinationName");
                    // optInt returns 0 when costCalcCode is absent, so costType is non-null after
                    // a successful fetch. Code 2 selects the slab branches: Constants.slabRates,
                    // SlabRateActivity, and COMPLETE TRIP with rating cards.
                    costType=data.optInt("costCalcCode");
                    Boolean slab=costType==2;


                    JSONArray reqQueue=data.getJSONArray("requestQueue");
                    accepList=data.getJSONArray("acceptedList");

                    // For cost type 2, only active riders count toward acceptListLength and
                    // finished riders go to settledLength. For example, accepted statuses
                    // TRIP_INITIATED, RIDE_COMPLETED and RIDE_STARTED leave 2 and 1 after the loop
                    // below.
                    if (slab)
                    {
                        acceptListLength=0;
                        settledLength=0;
                    }
                    else
                        acceptListLength=accepList.length();

                  accepTripId=new String[accepList.length()];
                  accepUserId=new String[accepList.length()];
                 source3=new String[accepList.length()];
                  dest3=new String[accepList.length()];
                  test=new String[accepList.length()];
                  test1=new String[accepList.length()];
                    for (int j=0;j<accepList.length();j++)
                    {
                        // Each accepted entry nests the rider's trip under acceptedTripId and the
                        // rider under that trip's userId. test[j] becomes "first last
                        // source-destination", and test1[j] the rider's requested time.
                        JSONObject set= accepList.getJSONObject(j);
                        JSONObject tripobj= set.getJSONObject("acceptedTripId");
                        accepTripId[j]= tripobj.getString("_id");
                        JSONObject userobj=tripobj.getJSONObject("userId");
                        accepUserId[j]=userobj.getString("_id");
                        source3[j]=tripobj.getString("sourceName");
                        dest3[j]=tripobj.getString("destinationName");

                        if (slab)
                        {
                            if (tripobj.getString("status").equalsIgnoreCase("TRIP_INITIATED")||tripobj.getString("status").equalsIgnoreCase("RIDE_STARTED"))
                            {
                                acceptListLength++;
                            }
                            else if(tripobj.getString("status").equalsIgnoreCase("RIDE_COMPLETED")||tripobj.getString("status").equalsIgnoreCase("RIDE_AND_SETTLED"))
                            {
                                settledLength++;
                            }
                        }

                        String fname=userobj.getString("fname");
                        String lname=userobj.getString("lname");
                        test[j]= fname+" "+lname+" "+ source3[j]+"-"+dest3[j];

                        String est_time=tripobj.optString("tripStartTime");
                        // tripStartTime must contain "T" followed by HH:mm. A value ending in
                        // T14:30:00 gives hour 14 and minute 30, and updateTime returns "2:30 PM".
                        String req_t2 = est_time.split("T")[1];
                        String[] req_tim2 = req_t2.split(":");
                        int req_hr2 = Integer.parseInt(req_tim2[0]);
                        int req_min2 = Integer.parseInt(req_tim2[1]);
                        String est_time2 = updateTime(req_hr2, req_min2);
                        test1[j]="Req trip time - "+est_time2;

                    }

                // The first pass only counts, so the arrays below can be sized: "101" entries go
                // to reqQueueLength, and any other value to reqQueueLength2.
                for (int i=0;i<reqQueue.length();i++)
                {
                    JSONObject set= reqQueue.getJSONObject(i);
                    reqInitiatedBy=set.getString("requestInitiatedBy");

                    if(set.getString("requestInitiatedBy").equals("101"))
                        reqQueueLength++;
                    else
                        reqQueueLength2++;
                }

                reqTripIDRider=new String[reqQueueLength];
                reqUserIdRider=new String[reqQueueLength];
                source4=new String[reqQueueLength];
                dest4=new String[reqQueueLength];
                test2=new String[reqQueueLength];
                test3=new String[reqQueueLength];
                test4=new String[reqQueueLength];


                reqTripIDRider2=new String[reqQueueLength2];
                reqUserIdRider_2=new String[reqQueueLength2];
                source4_2=new String[reqQueueLength2];
                dest4_2=new String[reqQueueLength2];
                test_2=new String[reqQueueLength2];
                test3_2=new String[reqQueueLength2];


                for (int i=0;i<reqQueue.length();i++)
                {
                    JSONObject set= reqQueue.getJSONObject(i);
                    reqInitiatedBy=set.getString("requestInitiatedBy");

                    // The second pass fills the arrays. "100" entries go to the _2 arrays at
                    // iteration2 and are listed under tRequestSent; "101" entries go to the rider
                    // arrays at iteration1, which bDriveMode hands to ViewRiderRequest.
                    if(set.getString("requestInitiatedBy").equals("101")|| set.getString("requestInitiatedBy").equals("100"))
                    {
                        JSONObject tripobj=set.getJSONObject("requestTripId");

                        String trip_time=tripobj.optString("tripStartTime");
                        String trip_t2 = trip_time.split("T")[1];
                        String[] trip_tim2 = trip_t2.split(":");
                        int trip_hr2 = Integer.parseInt(trip_tim2[0]);
                        int trip_min2 = Integer.parseInt(trip_tim2[1]);
                        String trip_time2 = updateTime(trip_hr2, trip_min2);

                        JSONObject user=tripobj.getJSONObject("userId");
                        String fname=user.getString("fname");
                        String lname=user.getString("lname");
                        if (reqInitiatedBy.equals("100")) {
                            reqTripIDRider2[iteration2] = tripobj.getString("_id");
                            test3_2[iteration2]="Req trip time - "+trip_time2;
                            source4_2[iteration2] = tripobj.getString("sourceName");
                            dest4_2[iteration2] = tripobj.getString("destinationName");
                            test_2[iteration2] = fname + " " + lname + " " + source4_2[iteration2] + "-" + dest4_2[iteration2];
                            reqUserIdRider_2[iteration2] = set.getString("requestUserId");
                            iteration2++;
                        }
                        else {
                            reqTripIDRider[iteration1]=tripobj.getString("_id");
                            test3[iteration1]="Req trip time - "+trip_time2;
                            // test4 combines the rider's name and requested time without the
                            // places, for example "first last-2:30 PM".
                            test4[iteration1]=fname+" "+lname+"-"+trip_time2;
                            source4[iteration1] = tripobj.getString("sourceName");
                            dest4[iteration1] = tripobj.getString("destinationName");
                            test2[iteration1] = fname + " " + lname + " " + source4[iteration1] + "-" + dest4[iteration1];
                            reqUserIdRider[iteration1]=set.getString("requestUserId");
                            iteration1++;
                        }
                    }
                }

                    // The trip's own time is parsed after all rider times, so aTime ends up
                    // holding it. hr and mi keep the server's hour and minute text for UpdateTrip,
                    // and tripDate keeps the date part, which is reordered to dd/mm/yyyy for
                    // display.
                    String[] datetime=time.split("T");
                    String t=datetime[1];
                    String[] tim=t.split(":");
                    int hrs=Integer.parseInt(tim[0]);
                    int min=Integer.parseInt(tim[1]);
                    hr = tim[0];
                    mi = tim[1];
                    tripDate = datetime[0];
                    DriveCurrentDetails.this.aTime= updateTime(hrs, min);

                    String[] dat=tripDate.split("-");
                    String yy = dat[0];
                    String mm = dat[1];
                    String dd = dat[2];
                    date = dd + "/" + mm + "/" + yy;
                }

            }catch(ConnectTimeoutException | SocketTimeoutException e) {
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

        /**
         * If the background step failed, the fields below keep their earlier values or stay null,
         * and the TextViews show them as they are.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            destLoc.setText(dest);
            startLoc.setText(source);
            startTime.setText(aTime);
            timeBeforEdit=startTime.getText().toString();
            startDate.setText(date);

            // The start button reads COMPLETE TRIP only for cost type 2 with rider settling
            // enabled. The cost-info row is hidden in every branch.
            if (Constants.enableCostType)
            {
                if (costType!=null&&costType==2) {
                    if (Constants.enableRiderSettle) {
                        start.setText("COMPLETE TRIP");
                    }
                    else
                        start.setText("START MY TRIP");
                    LLCostInfo.setVisibility(View.GONE);
                }
                else {
                    start.setText("START MY TRIP");
                    LLCostInfo.setVisibility(View.GONE);
                }

            }
            else
            {
                start.setText("START MY TRIP");
                LLCostInfo.setVisibility(View.GONE);
            }

            // seatAllowed is assigned only inside the success branch of doInBackground. A null
            // value is therefore treated as a load that never succeeded, and a connectivity
            // message is shown.
            if (seatAllowed!=null) {
                    LL_layout.setVisibility(View.VISIBLE);
                // statusCode 5 hides every action button and list. Any other status builds the
                // screen from the counts.
                if (statusCode != 5) {

                    // Editing is offered only when there are no requests in either direction and
                    // no counted accepted riders.
                    if (reqQueueLength > 0 || reqQueueLength2 > 0 || acceptListLength > 0) {
                        iEdit.setVisibility(View.INVISIBLE);
                        seatText.setText("Seats Filled");
                        seats.setGravity(Gravity.RIGHT);
                        startTime.setGravity(Gravity.RIGHT);

                        timePicker.setVisibility(View.GONE);
                        plus.setVisibility(View.GONE);
                        minus.setVisibility(View.GONE);

                    }
                    else
                    {
                        iEdit.setVisibility(View.VISIBLE);
                        seatText.setText("Seats Filled");
                        seats.setGravity(Gravity.RIGHT);
                        startTime.setGravity(Gravity.RIGHT);

                        timePicker.setVisibility(View.GONE);
                        plus.setVisibility(View.GONE);
                        minus.setVisibility(View.GONE);
                    }



                    // "100" requests are listed under tRequestSent, with from set to "request".
                    if(reqQueueLength2>0)
                    {
                        tRequestSent.setVisibility(View.VISIBLE);
                        ListAdapterForCurrentDrive adapter=new ListAdapterForCurrentDrive(getActivity(), Arrays.asList( test_2),Arrays.asList(test3_2),Arrays.asList(reqTripIDRider2),Arrays.asList(reqUserIdRider_2),"request");
                        mListView2.setAdapter(adapter);
                        requestList.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tRequestSent.setVisibility(View.GONE);
                        requestList.setVisibility(View.GONE);
                    }

                    // Seats filled is the absolute value of seat plus reqQueueLength minus
                    // seatAllowed. With 4 total seats, 1 available and no "101" requests, it shows
                    // 3.
                    seats.setText(String.valueOf((Math.max((Integer.parseInt(seat)+reqQueueLength),Integer.parseInt(seatAllowed))-  Math.min(((Integer.parseInt(seat)+reqQueueLength)),Integer.parseInt(seatAllowed)))));

                    // Three layouts follow. First, all seats are taken by counted accepted riders.
                    // Second, accepted riders plus "101" requests exactly fill the seats. Third,
                    // seats are still open, which is the only case that shows viewMatches. For
                    // example, 4 seats with 2 accepted and 2 requests falls into the second case.
                    if (acceptListLength==Integer.parseInt(seatAllowed)) {
                        viewMatches.setVisibility(View.GONE);
                        viewReq.setVisibility(View.GONE);
                        bCancel.setVisibility(View.GONE);
                        bUpdate.setVisibility(View.GONE);
                        listLayout.setVisibility(View.VISIBLE);
                        friendsInCar.setVisibility(View.VISIBLE);
                        if (Constants.enableRiderSettle) {
                            // With cost type 2 and rider settling enabled, accepted riders appear
                            // as rating cards built by createRiderLayouts instead of the plain
                            // confirmed list.
                            if (costType==2) {
                                listLayout.setVisibility(View.GONE);
                                createRiderLayouts(accepList);
                            } else {
                                listLayout.setVisibility(View.VISIBLE);
                                riderLayout.setVisibility(View.GONE);
                                ListAdapterForCurrentDrive adapter1 = new ListAdapterForCurrentDrive(getActivity(), Arrays.asList(test), Arrays.asList(test1), Arrays.asList(accepTripId), Arrays.asList(accepUserId), "confirmed");
                                mListView.setAdapter(adapter1);
                            }
                        } else {
                            listLayout.setVisibility(View.VISIBLE);
                            riderLayout.setVisibility(View.GONE);
                            ListAdapterForCurrentDrive adapter1 = new ListAdapterForCurrentDrive(getActivity(), Arrays.asList(test), Arrays.asList(test1), Arrays.asList(accepTripId), Arrays.asList(accepUserId), "confirmed");
                            mListView.setAdapter(adapter1);
                        }
                        start.setVisibility(View.VISIBLE);
                    }
                    else if(reqQueueLength+acceptListLength==Integer.parseInt(seatAllowed)){


                        if (acceptListLength>0){
                            if (Constants.enableRiderSettle)
                            {
                                if (costType==2)
                                {

                                    listLayout.setVisibility(View.GONE);
                                    friendsInCar.setVisibility(View.VISIBLE);
                                    start.setVisibility(View.VISIBLE);
                                    createRiderLayouts(accepList);
                                }
                                else
                                {
                                    riderLayout.setVisibility(View.GONE);
                                    listLayout.setVisibility(View.VISIBLE);
                                    friendsInCar.setVisibility(View.VISIBLE);
                                    start.setVisibility(View.VISIBLE);
                                    ListAdapterForCurrentDrive adapter1=new ListAdapterForCurrentDrive(getActivity(), Arrays.asList( test),Arrays.asList(test1),Arrays.asList(accepTripId),Arrays.asList(accepUserId),"confirmed");
                                    mListView.setAdapter(adapter1);
                                }
                            }
                            else
                            {
                                riderLayout.setVisibility(View.GONE);
                                listLayout.setVisibility(View.VISIBLE);
                                friendsInCar.setVisibility(View.VISIBLE);
                                start.setVisibility(View.VISIBLE);
                                ListAdapterForCurrentDrive adapter1=new ListAdapterForCurrentDrive(getActivity(), Arrays.asList( test),Arrays.asList(test1),Arrays.asList(accepTripId),Arrays.asList(accepUserId),"confirmed");
                                mListView.setAdapter(adapter1);
                            }
                        }

                        else {

                            listLayout.setVisibility(View.GONE);
                            riderLayout.setVisibility(View.GONE);
                            friendsInCar.setVisibility(View.GONE);
                            start.setVisibility(View.GONE);
                        }
                        // View requests appears only when there are "101" requests waiting for the
                        // driver's answer.
                        if (reqQueueLength>0){
                            viewReq.setVisibility(View.VISIBLE);
                        }else {
                            viewReq.setVisibility(View.GONE);
                        }
                        viewMatches.setVisibility(View.GONE);
                        bCancel.setVisibility(View.GONE);
                        bUpdate.setVisibility(View.GONE);

                        // When riders have completed or settled under cost type 2, edit and delete
                        // are hidden and the start button stays visible, even if no active rider
                        // is counted.
                        if (settledLength>0&&Constants.enableRiderSettle)
                        {
                            if (costType==2)
                            {

                                start.setVisibility(View.VISIBLE);
                                iEdit.setVisibility(View.INVISIBLE);
                                idelete.setVisibility(View.INVISIBLE);
                                listLayout.setVisibility(View.GONE);
                                createRiderLayouts(accepList);
                            }
                            else
                            {
                                riderLayout.setVisibility(View.GONE);
                                listLayout.setVisibility(View.VISIBLE);
                                ListAdapterForCurrentDrive adapter1 = new ListAdapterForCurrentDrive(getActivity(), Arrays.asList(test), Arrays.asList(test1), Arrays.asList(accepTripId), Arrays.asList(accepUserId), "confirmed");
                                mListView.setAdapter(adapter1);
                            }
                        }


                    }
                    else {

                        if (acceptListLength>0) {
                            friendsInCar.setVisibility(View.VISIBLE);
                            if (Constants.enableRiderSettle)
                            {
                                if (costType==2)
                                {
                                    listLayout.setVisibility(View.GONE);
                                    createRiderLayouts(accepList);
                                }
                                else
                                {
                                    riderLayout.setVisibility(View.GONE);
                                    listLayout.setVisibility(View.VISIBLE);
                                    ListAdapterForCurrentDrive adapter1 = new ListAdapterForCurrentDrive(getActivity(), Arrays.asList(test), Arrays.asList(test1), Arrays.asList(accepTripId), Arrays.asList(accepUserId), "confirmed");
                                    mListView.setAdapter(adapter1);
                                }
                            }
                            else
                            {
                                riderLayout.setVisibility(View.GONE);
                                listLayout.setVisibility(View.VISIBLE);
                                ListAdapterForCurrentDrive adapter1 = new ListAdapterForCurrentDrive(getActivity(), Arrays.asList(test), Arrays.asList(test1), Arrays.asList(accepTripId), Arrays.asList(accepUserId), "confirmed");
                                mListView.setAdapter(adapter1);
                            }

                            start.setVisibility(View.VISIBLE);
                        }
                        else {
                            riderLayout.setVisibility(View.GONE);
                            listLayout.setVisibility(View.GONE);
                            friendsInCar.setVisibility(View.GONE);
                            start.setVisibility(View.GONE);
                        }

                        // viewMatches is shown only in this branch, where seats are still open.
                        viewMatches.setVisibility(View.VISIBLE);
                        bCancel.setVisibility(View.GONE);
                        bUpdate.setVisibility(View.GONE);

                        if(reqQueueLength!=0) {
                            viewReq.setVisibility(View.VISIBLE);
                        }
                        else
                            viewReq.setVisibility(View.GONE);

                        if (settledLength>0&&Constants.enableRiderSettle)
                        {
                            if (costType==2)
                            {

                                start.setVisibility(View.VISIBLE);
                                iEdit.setVisibility(View.INVISIBLE);
                                idelete.setVisibility(View.INVISIBLE);
                                listLayout.setVisibility(View.GONE);
                                createRiderLayouts(accepList);
                            }
                            else
                            {
                                riderLayout.setVisibility(View.GONE);
                                listLayout.setVisibility(View.VISIBLE);
                                ListAdapterForCurrentDrive adapter1 = new ListAdapterForCurrentDrive(getActivity(), Arrays.asList(test), Arrays.asList(test1), Arrays.asList(accepTripId), Arrays.asList(accepUserId), "confirmed");
                                mListView.setAdapter(adapter1);
                            }
                        }
                    }
                }
                else
                {
                    start.setVisibility(View.GONE);
                    viewMatches.setVisibility(View.GONE);
                    listLayout.setVisibility(View.GONE);
                    friendsInCar.setVisibility(View.GONE);
                    bCancel.setVisibility(View.GONE);
                    bUpdate.setVisibility(View.GONE);
                    riderLayout.setVisibility(View.GONE);
                }
                }
             else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");

            }
        // pd3 is dismissed only when it is showing and the fragment is visible.
        if (pd3.isShowing()&&isVisible())
            pd3.dismiss();
        }
    }

    /**
     * Checks the picked time against today and shows it in 12-hour form. The trip date comes from
     * the startDate text (dd/mm/yyyy) and today from in_year, in_month and in_day. On the trip
     * day, a time before currTime clears startTime and warns, while an equal or later time is
     * shown. A later date accepts any time, and an earlier date leaves startTime unchanged.
     */
    private void updateTimeForEdit(int hours, int minutes) {
        h = hours;
        m = minutes;
        selTime = h + ":" + m;
        int hou = hours;
        String timeSet;
        // Converts to 12-hour time: 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 drop 12 and
        // become PM. For example, 18 and 7 give "6:07 PM".
        if (hou > 12) {
            hou -= 12;
            timeSet = "PM";
        } else if (hou == 0) {
            hou += 12;
            timeSet = "AM";
        } else if (hou == 12)
            timeSet = "PM";
        else
            timeSet = "AM";

        String minute;
        if (minutes < 10)
            minute = "0" + minutes;
        else
            minute = String.valueOf(minutes);

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String selected_date = startDate.getText().toString();
            String[] date = selected_date.split("\\/");
            String selected_days = date[0];
            String selected_month = date[1];
            String selected_year = date[2];
            String selDate = selected_year + "-" + selected_month + "-" + selected_days;
            Date selectedDate = dateFormat.parse(selDate);
            // in_month is zero-based, so 1 is added. The month and day are not zero-padded here,
            // unlike the selected date string built above.
            int month = in_month + 1;
            Date currentDate = dateFormat.parse(in_year + "-" + month + "-" + in_day);

            // On the trip day, a time earlier than now is rejected
            if (selectedDate.equals(currentDate)) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                Date selectedTime = timeFormat.parse(selTime);
                Date currentTime = timeFormat.parse(currTime);
                if (selectedTime.before(currentTime)) {
                    startTime.setText("");
                    snackBarOnly("Please set Valid Time");
                }
                if (selectedTime.after(currentTime) || selectedTime.equals(currentTime)) {
                    aTime = String.valueOf(hou) + ":" + minute + " " + timeSet;
                    startTime.setText(aTime);
                }
            }
            // A trip date after today accepts any picked time without comparing against currTime.
            if (selectedDate.after(currentDate)) {
                aTime = hou + ":" + minute + " " + timeSet;
                startTime.setText(aTime);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a 24-hour hour and minute as h:mm AM/PM and also stores the result in the static
     * aTime. For example, 0 and 5 give "12:05 AM", and 12 and 40 give "12:40 PM".
     */
    public static String updateTime(int hours, int mins) {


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
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        aTime = hours + ":" + minutes + " " + timeSet;
        return aTime;
    }

    /**
     * Rebuilds riderLayout with one card per accepted rider whose status is TRIP_INITIATED,
     * RIDE_STARTED, RIDE_COMPLETED or RIDE_AND_SETTLED, and skips every other status. settled,
     * initiated, rateList, feedback and the old cards are reset first, so each call from
     * onPostExecute starts over instead of adding to earlier cards.
     */
    private void createRiderLayouts(JSONArray accepList){
        Log.d("accepted List",accepList.toString());
        Log.d("called", "riderlayout");
        settled=true;
        initiated=false;
        String userId = null;
        riderLayout.removeAllViews();
        riderLayout.setVisibility(View.VISIBLE);
        friendsInCar.setVisibility(View.VISIBLE);
        rateList.clear();
        feedback.clear();
        SharedPreferences.Editor editor = sp.edit();

        for (int i=0;i<accepList.length();i++) {
            Boolean add=true;
            View addView = layoutInflater.inflate(R.layout.user_details_with_feedback, null);
            CardView card =(CardView)addView.findViewById(R.id.card);
            ImageView profileImage =(ImageView)  card.findViewById(R.id.lvDefaultImage);
            final FrameLayout stampLayout= (FrameLayout) card.findViewById(R.id.stampLayout);
            LinearLayout rateLayout= (LinearLayout) card.findViewById(R.id.linearLayout3);
            ImageView detail =(ImageView)  card.findViewById(R.id.iDetail);
            RatingBar rate=(RatingBar)card.findViewById(R.id.ratingBar);
            TextView rateH= (TextView) card.findViewById(R.id.rateH);
            TextView lName =(TextView) card.findViewById(R.id.lvName);
            TextView lPlace = (TextView)card.findViewById(R.id.lvPlace);
            TextView lCost = (TextView)card.findViewById(R.id.lvProjCost);
            TextView lDistance = (TextView)card.findViewById(R.id.lvDist);
            rateH.setTypeface(containerFont);
            lName.setTypeface(containerFont);
            lPlace.setTypeface(containerFont);
            lCost.setTypeface(containerFont);
            lDistance.setTypeface(containerFont);

            try {
                detail.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                JSONObject set=accepList.getJSONObject(i);
                JSONObject tripobj=set.getJSONObject("acceptedTripId");
                String tripId=tripobj.getString("_id");
                JSONObject userobj= tripobj.getJSONObject("userId");
                String tripDistance=tripobj.optString("distance");
                userId= userobj.getString("_id");
                final String finalUserId = userId;
                final String finalTripId = tripId;

                String tripName = tripobj.getString("sourceName")+"-"+tripobj.getString("destinationName");
                String userName= userobj.getString("fname")+" "+userobj.getString("lname");

                    String est_time=tripobj.optString("tripStartTime");
                    String req_t2 = est_time.split("T")[1];
                    String[] req_tim2 = req_t2.split(":");
                    int req_hr2 = Integer.parseInt(req_tim2[0]);
                    int req_min2 = Integer.parseInt(req_tim2[1]);
                    String est_time2 = DriveCurrentDetails.updateTime(req_hr2, req_min2);
                    String tripTime="Req trip time - "+est_time2;

                // A FeedBack with rating 0 is created for every entry, but it is kept only if the
                // status adds a card. Its place text reads "name-source to destination".
                FeedBack feed=new FeedBack(userId,sp.getString("driverId",""),tripId,0,userName+"-"+ tripobj.getString("sourceName")+" to "+tripobj.getString("destinationName"));

                detail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b=new Bundle();
                        b.putString("user_id", finalUserId);
                        b.putString("tripId", finalTripId);
                        b.putString("from", "confirmed");


                    // Taps during a refresh are ignored. Otherwise DriveRiderFullDetails opens
                    // with from set to "confirmed".
                    if (!swipeRefreshLayout.isRefreshing()) {
                        DriveRiderFullDetails drfd = new DriveRiderFullDetails();
                        drfd.setArguments(b);
                        Constants.fromSearch=false;
                        Constants.fromCurrent=true;
                        Constants.fromDriving=false;
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, drfd).commitAllowingStateLoss();
                    }
                    }
                });
                lName.setText(userName);
                lPlace.setText(tripName);
                String tripCost=tripobj.optString("estimatedCost");
                // For cost type 2 the cost is shown as is, and other types get an "(Approx)"
                // suffix. estimatedCost is shown first and is replaced by totalCost for completed
                // riders.
                lCost.setText(costType==2?"₹ "+tripCost:"₹ "+tripCost+"(Approx)");


                // TRIP_INITIATED riders cannot be rated: the bar is disabled and hidden, the
                // requested time takes the distance slot, and initiated blocks completion in
                // bStart.
                if (tripobj.getString("status").equalsIgnoreCase("TRIP_INITIATED"))
                {
                    rate.setEnabled(false);
                    rate.setClickable(false);
                    initiated=true;
                    rateLayout.setVisibility(View.GONE);
                    lDistance.setText(tripTime);
                }
                else if (tripobj.getString("status").equalsIgnoreCase("RIDE_STARTED"))
                {
                    // A started rider means the drive is under way, so driveStartId and driveStart
                    // are written the same way StartDrive writes them. Delete is hidden, and
                    // settled turns false, which makes bStart ask for settlement.
                    editor.putString("driveStartId",sp.getString("driverId",null));
                    editor.putString("driveStart","success");
                    editor.apply();
                    lDistance.setText(tripDistance+" kms");
                    detail.setVisibility(View.GONE);
                    idelete.setVisibility(View.INVISIBLE);
                    settled=false;
                    rate.setEnabled(true);
                    rate.setClickable(true);
                    rateLayout.setVisibility(View.VISIBLE);
                }
                else if (tripobj.getString("status").equalsIgnoreCase("RIDE_COMPLETED")||tripobj.getString("status").equalsIgnoreCase("RIDE_AND_SETTLED"))
                {
                    // Completed or settled riders show distance and totalCost, become ratable, and
                    // play the zoom-out stamp animation, whose start makes stampLayout visible.
                    lDistance.setText(tripDistance+" kms");

                    editor.putString("driveStartId",sp.getString("driverId",null));
                    editor.putString("driveStart","success");
                    editor.apply();
                    rate.setEnabled(true);
                    rate.setClickable(true);
                    String tripCost1=tripobj.optString("totalCost");
                    lCost.setText(costType==2?"₹ "+tripCost1:"₹ "+tripCost1+"(Approx)");

                    detail.setVisibility(View.GONE);
                    rateLayout.setVisibility(View.VISIBLE);
                    // The animation is loaded per card, so each completed rider's stamp animates
                    // on its own.
                    final Animation zoomOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out);
                    final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
                    zoomOutAnimation.setInterpolator(accelerateInterpolator);
                    zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            stampLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    stampLayout.startAnimation(zoomOutAnimation);

                }
                else
                    add=false;

                // Other statuses leave add false, so that rider gets no card and no entry in
                // rateList or feedback.
                if(add)
                    feedback.add(feed);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (add) {
                rateList.add(rate);
                // The profile image loads only when WRITE_EXTERNAL_STORAGE is granted. Otherwise
                // the card keeps the image from its layout.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    String idforurl = "https://in.carshare.example/api/v1/user/" + userId + "/profileImage";
                    ImageLoader imgLoader = new ImageLoader(getActivity());
                    imgLoader.DisplayImage(idforurl, R.drawable.ic_launcher, profileImage);
                }
                riderLayout.addView(addView);
            }
        }
    }

    /**
     * GETs the user's saved routes into the four route lists. On success it passes them to a new
     * DriveNowFrag as a Serializable list of Routes plus the route names; otherwise it shows
     * "Can't drive".
     */
    private class Getroutes extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd=new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setMessage("Getting your Routes");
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

            HttpGet httpGet = new HttpGet("https://in.carshare.example/api/v1/user/"+sp.getString("userId",null)+"/routeList");
            httpGet.setHeader("token", sp.getString("tokenId",null));
            httpGet.setHeader("mobile", "true");

            try {


                HttpResponse httpResponse = null;
                httpResponse = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status=json.getString("status");
                code=Integer.parseInt(json.getString("code"));
                if (code==200&&status.equals("success")){
                    JSONArray data=json.getJSONArray("data");
                    for (int i=0;i<data.length();i++)
                    {
                        JSONObject jobj=data.getJSONObject(i);
                        String id=jobj.getString("_id");
                        String name=jobj.getString("name");
                        String sour=jobj.getString("sourceName");
                        String des=jobj.getString("destinationName");
                        routeId.add(id);
                        routename.add(name);
                        source2.add(sour);
                        dest2.add(des);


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
            pd.dismiss();
            if (code==200&&status.equals("success"))
            {
                Bundle b=new Bundle();
                ArrayList<Routes> routes=new ArrayList<>();
                // Routes are rebuilt by index from the parallel lists, so all four must have the
                // same length.
                for (int i=0;i<routeId.size();i++)
                    routes.add(new Routes(routeId.get(i),routename.get(i),source2.get(i),dest2.get(i)));
                b.putSerializable("routeList",routes);
                b.putStringArrayList("routeNameList",routename);
                DriveNowFrag df=new DriveNowFrag();
                df.setArguments(b);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,df,"DRIVE NOW").commitAllowingStateLoss();
            }
            else
            {
                snackBarOnly("Can't drive");
            }
        }
    }


    /**
     * POSTs one rider's rating to the feedback endpoint. Its own status and code fields shadow the
     * outer ones, and on code 200 the rider's key is removed from feedback_drive.
     */
    private class RiderRating extends AsyncTask<Void,Void,Void>
    {
        String status="";
        int code=0;
        FeedBack feed;

        public RiderRating(FeedBack feed) {
            this.feed=feed;
        }

        @Override
        protected Void doInBackground(Void... params) {
           // code3 and status3 are the fields EndDrive also writes. They are zeroed here at the
           // start of each rating request.
           code3=0;
            status3="";

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost("https://in.carshare.example/api/v1/trip/feedback");
            httpPost.setHeader("token", sp.getString("tokenId",null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj=new JSONObject();
                jobj.put("driverTripId",feed.getDriverTripId());
                jobj.put("userId",feed.getRiderUserId());
                jobj.put("riderTripId",feed.getRiderTripId());
                // The feedback text is always empty. Only the star value that bStart copied in is
                // sent, with ratedBy set to the userId value from sp.
                jobj.put("feedback","");
                jobj.put("rating",feed.getRate());
                jobj.put("ratedBy",sp.getString("userId",null));
                Log.d("feed Sent",jobj.toString());

                StringEntity se = new StringEntity( jobj.toString());
                httpPost.setEntity(se);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                String resp = EntityUtils.toString(httpResponse.getEntity());
                JSONObject json = new JSONObject(resp);
                status=json.getString("status");
                code=Integer.parseInt(json.getString("code"));

            } catch(ConnectTimeoutException | SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        snackBarWithButton("Connection Timeout !", "OOPS !");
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
            if (code==200){
                SharedPreferences.Editor editor=sp.edit();
                // The stored set is copied into a new HashSet before anything is removed. Nothing
                // is written when no feedback_drive set exists yet.
                Set<String> feedback=sp.getStringSet("feedback_drive", null);
                Set<String> newFeedback=new HashSet<>();
               if (feedback!=null) {
                   newFeedback.addAll(feedback);
                   // The removal matches only when these four parts, joined with underscores,
                   // equal the key that bStart stored for this rider.
                   if (newFeedback.contains(feed.getRiderTripId()+"_"+
                           feed.getRiderUserId()+"_"+
                           feed.getPlace()+"_"+feed.getDriverTripId()))
                   {
                       newFeedback.remove(feed.getRiderTripId()+"_"+
                               feed.getRiderUserId()+"_"+
                               feed.getPlace()+"_"+feed.getDriverTripId());
                   }
                   editor.putStringSet("feedback_drive",newFeedback);
                   editor.apply();
               }
            }
        }
    }
}
