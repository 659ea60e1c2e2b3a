/*
 * Collects the details of a repeating drive schedule and posts them to the server as JSON through
 * AddSchedule: a saved route, a start date and time, a seat count and a repeat scheme. On success
 * it returns to the previous screen. Repeat schemes and cost types are fetched on first use by
 * GetSchemes and GetCostSchemes into static lists, so later instances reuse them without a new
 * request. Under SCH1, changeDateSelected lays out seven consecutive dates from the start date and
 * preselects those whose day-of-month parity matches the car registration preference; excluded
 * weekdays paint their date orange. Under SCH2, the chosen weekday codes are sent instead.
 * Selection state lives in the circle backgrounds themselves, and getSelectedDays reads it back
 * just before saving.
 */
package com.velmenix.schedulefrag;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.ScheduleActivity;
import com.velmenix.SlabRateActivity;
import com.velmenix.beanclass.Routes;
import com.velmenix.beanclass.SlabRates;
import com.velmenix.drivefrag.DriveNowFrag;
import com.velmenix.ridefrag.RideFirstFrag;
import com.velmenix.utilities.MapRouteActivity2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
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
 * Serves as the click listener for every control and the item listener of the shared list dialog;
 * it watches the date label as a TextWatcher so that a new start date rebuilds the SCH1 date row.
 */
public class AddNewDriveSchedule extends CommonFragment implements TextWatcher {
    ScheduleActivity sa;
    Button bDriveMode;
    /**
     * Static so that the static DatePickerFrag can reach the label through setDate. The field
     * holds the view bound by whichever instance ran init last.
     */
    static TextView tdate;
    TextView tdest, tsource, routeoption, time, seats_available, plus,
            minus, troutename, newloc, tCostScheme, tCostInfo, eRoute;
    ImageView timePicker, iDate, iRoute, isource, idest, iselroute, iQues, iSelCost;
    LinearLayout start, dest, LLdays, LLdate, LLexclude, routeAdoh,LLOption,LLCostScheme,LLCostInfo;
    CheckBox repeat;
    EditText message;
    RelativeLayout rouRL, RLrepeat, RL_adhoc;
    LocationManager locationManager;
    Routes selected;

    /**
     * Coordinates handed to MapRouteActivity2 when the route icon is tapped. They are static, so
     * they outlive this fragment until resetValues zeroes them after a successful save.
     */
    static Double homlat = 0.0, homlon = 0.0, destlat = 0.0, destlon = 0.0;
    private String error = "", status = "", status2 = "", dTripId = "", mi = "", hr = "";
    /**
     * cday, month and year hold the earliest allowed start date computed in onCreateView and seed
     * the date picker. day, mon and yr hold the start date currently chosen. hours and minutes
     * hold the clock time captured at creation. Month values are zero-based, as Calendar returns
     * them.
     */
    static int cday, day, mon, month, year, hours, minutes,yr;
    Integer code = 0, code2 = 0;
    /**
     * i is the seat count shown in seats_available, kept within 1 to 7 by the plus and minus
     * handlers. costSelected is the cost calculation code: 1 by default, 2 once a slab-rate cost
     * type is picked.
     */
    int i = 1,costSelected=1;
    static String date;
    Drawable oldbackground;
    static List<String> schemeCode = new ArrayList<>();
    static List<String> schemeName = new ArrayList<>();
    public static ArrayList<Routes> routesList = new ArrayList<>();
    public static ArrayList<String> routeNameList = new ArrayList<>();

    /**
     * triggredViaCode marks the scheme-row click that init fires itself, so the scheme is chosen
     * automatically instead of opening the picker. It is cleared once a multi-scheme list has
     * consumed it.
     */
    Boolean have = false, isGPSEnabled = false, newLocation = false, triggredViaCode = false,
            setAdohSource = false, setAdohDest = false, setRoute = false;

    private String routeName,aTime;
    String locName,selCode,selTime;

    String sourceName, destName;
    int h,m;
    ProgressDialog pg;

    TextView tSunday, tMonday, tTuesday, tWednesday, tThursday, tFriday, tSaturday;
    LinearLayout LL_layout;
    /**
     * Number of weekdays selected for SCH2. It starts at 5 for Monday to Friday, and the weekday
     * handlers never let it drop below 1.
     */
    int iday = 0;
    View viewAtStart, viewAfterDest, viewAfterDays;

    // Exclude days
    TextView tSundayex, tMondayex, tTuesdayex, tWednesdayex, tThursdayex, tFridayex, tSaturdayex,
            tOption;
    /**
     * Number of weekdays excluded under SCH1. excludeWeekDays holds their codes, 0 for Sunday
     * through 6 for Saturday, and is sent as excludeDays.
     */
    int iexday = 0;
    ArrayList<Integer> excludeWeekDays = new ArrayList<>();
    ArrayList<HashMap<String, String>> schemeMap = new ArrayList<>();
    /**
     * Parallel lists rebuilt by changeDateSelected, with index 0 to 6 matching tdate1 to tdate7.
     * dateJson holds yyyy-MM-dd text for the request, dateUi holds dd/MM text for the circles, and
     * dateOddEven records whether each day of month is odd or even.
     */
    ArrayList<String> dateJson = new ArrayList<>(), dateUi = new ArrayList<>(), dateOddEven = new ArrayList<>();
    /**
     * Calendar DAY_OF_WEEK of each of the seven dates (1 = Sunday through 7 = Saturday).
     * changeDateAndExclude searches it to find which circle a weekday exclusion lands on.
     */
    ArrayList<Integer> dayList = new ArrayList<>();
    /**
     * Dates gathered by getSelectedDays just before saving; AddSchedule sends them as
     * oddEvenDates.
     */
    ArrayList<String> selectedDays = new ArrayList<>();

    /**
     * Background state of each date circle, saved just before an exclusion paints it orange.
     * Undoing the exclusion can then restore either grey or selected.
     */
    Drawable.ConstantState td1, td2, td3, td4, td5, td6, td7;
    TextView tdate1, tdate2, tdate3, tdate4, tdate5, tdate6, tdate7;

    /**
     * optionClicked and costTypeClicked tell onItemClick which list the shared dialog shows: both
     * false means routes, optionClicked means repeat schemes, costTypeClicked means cost types.
     * Every opener sets both flags before showing a list.
     */
    boolean isSourceClicked = false, costTypeClicked=false, optionClicked = false, isDestClicked = false;
    String currTime, currentDate;
    RideFirstFrag rff = new RideFirstFrag();

    /**
     * Copies of the earliest allowed start date, taken once in onCreateView.
     */
    int in_day, in_month, in_year;
    ArrayList<String> costTypes=new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_drive_first, container, false);
        // A newly constructed ScheduleActivity object, not the activity hosting this fragment;
        // onResume only writes its namefrag field.
        sa=new ScheduleActivity();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.ENGLISH);
        // The weekday is read one second before now, so during the first second after midnight the
        // previous day's name is used.
        String weekDay = dayFormat.format(c.getTimeInMillis() - 1000);
        int addDay = 0;
        // addDay always moves forward to a Sunday, at least one day ahead. Wednesday gives 4
        // (Wednesday plus 4 is Sunday), Saturday gives 1, and Sunday itself gives 7, a full week
        // on.
        if (weekDay.equalsIgnoreCase("Sun"))
            addDay = 7;
        else if (weekDay.equalsIgnoreCase("Mon"))
            addDay = 6;
        else if (weekDay.equalsIgnoreCase("Tue"))
            addDay = 5;
        else if (weekDay.equalsIgnoreCase("Wed"))
            addDay = 4;
        else if (weekDay.equalsIgnoreCase("Thu"))
            addDay = 3;
        else if (weekDay.equalsIgnoreCase("Fri"))
            addDay = 2;
        else if (weekDay.equalsIgnoreCase("Sat"))
            addDay = 1;
        c.add(Calendar.DAY_OF_YEAR, addDay);

        // The computed Sunday is used twice: as the minimum the date picker allows and as the
        // initial chosen start date.
        cday = c.get(Calendar.DAY_OF_MONTH);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        yr=year;
        mon=month;
        day=cday;
        in_year = year;
        in_month = month;
        in_day = cday;
        final Calendar mcurrentTime = Calendar.getInstance();
        // The start time defaults to the current hour and minute. currTime is not zero-padded, so
        // 9:05 is stored as 9:5.
        hours = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        minutes = mcurrentTime.get(Calendar.MINUTE);
        currTime=hours+":"+minutes;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The label shows d/M/yyyy without padding; day 7 with mon 2 gives 7/3/ followed by the
        // year. changeDateSelected later parses this text with a dd/MM/yyyy pattern, which accepts
        // single digits when parsing.
        tdate.setText(new StringBuilder().append(day).append("/").append(mon + 1).append("/").append(yr));
        currentDate = tdate.getText().toString();

        // date is the padded yyyy-MM-dd form that AddSchedule uses as the prefix of startDate.
        // Because mon is zero-based, mon 2 becomes 03.
        String mmm, ddd;
        if ((mon + 1) < 10)
            mmm = "0" + (mon + 1);
        else
            mmm = String.valueOf(mon + 1);

        if (day < 10)
            ddd = "0" + day;
        else
            ddd = String.valueOf(day);

        date = yr + "-" + mmm + "-" + ddd;


        // hr and mi are the zero-padded 24-hour parts sent as tripTime; 9 and 5 become 09 and 05.
        int m = minutes;
        int h = hours;
        if (m < 10)
            mi = "0" + m;
        else
            mi = String.valueOf(m);

        if (h < 10)
            hr = "0" + h;
        else
            hr = String.valueOf(h);

        // Only the visible 12-hour label is built here; the request uses the hr and mi strings set
        // just above.
        updateTime(hours, minutes);

        // Routes can arrive as fragment arguments. Without arguments, the static lists keep
        // whatever an earlier instance left in them.
        Bundle b = getArguments();
        if (b != null) {
            routesList = (ArrayList<Routes>) b.getSerializable("routeList");
            routeNameList = b.getStringArrayList("routeNameList");
        }
        // The Add New Route entry is removed so the route picker offers only saved routes.
        // onItemClick reads routeNameList and routesList with the same position.
        if (routeNameList != null) {
            if (routeNameList.contains("Add New Route")) {
                int position = routeNameList.indexOf("Add New Route");
                if (position != -1) {
                    routeNameList.remove(position);
                }
            }
        }

        // Kept so that onResume can re-check whether the GPS provider is on.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Shown when car details are missing. The cancel button is hidden, so the only way out is
     * update, which opens ProfileActivity and finishes the current activity.
     */
    private void showDialog(String information) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        setGothicFont(info, new int[]{R.id.t_info, R.id.bCancel, R.id.bUpdate});
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        Button update = (Button) info.findViewById(R.id.bUpdate);
        cancel.setVisibility(View.GONE);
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
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                getActivity().finish();
            }
        });
        info.show();
    }

    /**
     * Binds every view, registers this fragment as the click listener on each control and sets the
     * starting state: repeat checked, one seat, the ad hoc source and destination rows hidden, and
     * Monday to Friday selected.
     */
    @Override
    public void init(View view) {
        bDriveMode = (Button) view.findViewById(R.id.bDriveMode);
        routeoption = (TextView) view.findViewById(R.id.route_option);
        time = (TextView) view.findViewById(R.id.dFirstTime);
        seats_available = (TextView) view.findViewById(R.id.dFirstSeats);
        plus = (TextView) view.findViewById(R.id.plus);
        minus = (TextView) view.findViewById(R.id.minus);
        troutename = (TextView) view.findViewById(R.id.d_route);
        newloc = (TextView) view.findViewById(R.id.newLoc);
        tdate = (TextView) view.findViewById(R.id.t_date);
        timePicker = (ImageView) view.findViewById(R.id.iclock);
        iDate = (ImageView) view.findViewById(R.id.i_date);
        iRoute = (ImageView) view.findViewById(R.id.i_route);
        start = (LinearLayout) view.findViewById(R.id.LL_source);
        dest = (LinearLayout) view.findViewById(R.id.LL_dest);
        LLdays = (LinearLayout) view.findViewById(R.id.LL_Days);
        LLdate = (LinearLayout) view.findViewById(R.id.LL_Date);
        LLexclude = (LinearLayout) view.findViewById(R.id.LL_exclude);
        LLOption = (LinearLayout) view.findViewById(R.id.LL_Option);
        tOption = (TextView) view.findViewById(R.id.tOption);
        routeAdoh = (LinearLayout) view.findViewById(R.id.LL_RouteAdoh);
        isource = (ImageView) view.findViewById(R.id.i_source);
        idest = (ImageView) view.findViewById(R.id.i_dest);
        iselroute = (ImageView) view.findViewById(R.id.i_sel_route);
        tsource = (TextView) view.findViewById(R.id.t_sourceadoh);
        tdest = (TextView) view.findViewById(R.id.t_destadoh);
        viewAtStart = view.findViewById(R.id.atStart);
        viewAfterDest = view.findViewById(R.id.afterDest);
        viewAfterDays = view.findViewById(R.id.viewAfterDays);
        repeat = (CheckBox) view.findViewById(R.id.ch_repeat);
        message = (EditText) view.findViewById(R.id.dFirstMessage);
        eRoute = (EditText) view.findViewById(R.id.e_route);
        tSunday = (TextView) view.findViewById(R.id.tSunday);
        tMonday = (TextView) view.findViewById(R.id.tMonday);
        tTuesday = (TextView) view.findViewById(R.id.tTuesday);
        tWednesday = (TextView) view.findViewById(R.id.tWednesday);
        tThursday = (TextView) view.findViewById(R.id.tThursday);
        tFriday = (TextView) view.findViewById(R.id.tFriday);
        tSaturday = (TextView) view.findViewById(R.id.tSaturday);
        tSundayex = (TextView) view.findViewById(R.id.tSundayex);
        tMondayex = (TextView) view.findViewById(R.id.tMondayex);
        tTuesdayex = (TextView) view.findViewById(R.id.tTuesdayex);
        tWednesdayex = (TextView) view.findViewById(R.id.tWednesdayex);
        tThursdayex = (TextView) view.findViewById(R.id.tThursdayex);
        tFridayex = (TextView) view.findViewById(R.id.tFridayex);
        tSaturdayex = (TextView) view.findViewById(R.id.tSaturdayex);
        tdate1 = (TextView) view.findViewById(R.id.tdate1);
        tdate2 = (TextView) view.findViewById(R.id.tdate2);
        tdate3 = (TextView) view.findViewById(R.id.tdate3);
        tdate4 = (TextView) view.findViewById(R.id.tdate4);
        tdate5 = (TextView) view.findViewById(R.id.tdate5);
        tdate6 = (TextView) view.findViewById(R.id.tdate6);
        tdate7 = (TextView) view.findViewById(R.id.tdate7);
        oldbackground = eRoute.getBackground();
        rouRL = (RelativeLayout) view.findViewById(R.id.RL_route_option);
        RLrepeat = (RelativeLayout) view.findViewById(R.id.RL_repeat);
        RL_adhoc = (RelativeLayout) view.findViewById(R.id.RL_adhocSelection);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        tCostScheme=(TextView)view.findViewById(R.id.tPayment);
        iSelCost=(ImageView)view.findViewById(R.id.iPayment);

        // The repeat box starts checked and is not clickable, so every schedule created here
        // repeats. The ch_repeat click case also re-checks it.
        repeat.setChecked(true);
        repeat.setClickable(false);

        routeoption.setOnClickListener(this);
        repeat.setOnClickListener(this);
        tSunday.setOnClickListener(this);
        tMonday.setOnClickListener(this);
        tTuesday.setOnClickListener(this);
        tWednesday.setOnClickListener(this);
        tThursday.setOnClickListener(this);
        tFriday.setOnClickListener(this);
        tSaturday.setOnClickListener(this);
        tdate.setOnClickListener(this);
        tSundayex.setOnClickListener(this);
        tMondayex.setOnClickListener(this);
        tTuesdayex.setOnClickListener(this);
        tWednesdayex.setOnClickListener(this);
        tThursdayex.setOnClickListener(this);
        tFridayex.setOnClickListener(this);
        tSaturdayex.setOnClickListener(this);
        tdate1.setOnClickListener(this);
        tdate2.setOnClickListener(this);
        tdate3.setOnClickListener(this);
        tdate4.setOnClickListener(this);
        tdate5.setOnClickListener(this);
        tdate6.setOnClickListener(this);
        tdate7.setOnClickListener(this);
        tOption.setOnClickListener(this);
        isource.setOnClickListener(this);
        idest.setOnClickListener(this);
        iDate.setOnClickListener(this);
        troutename.setOnClickListener(this);
        iselroute.setOnClickListener(this);
        iRoute.setOnClickListener(this);
        time.setOnClickListener(this);
        newloc.setOnClickListener(this);
        plus.setOnClickListener(this);
        timePicker.setOnClickListener(this);
        // The route field only displays the chosen route name; it takes neither focus nor clicks.
        eRoute.setFocusable(false);
        eRoute.setClickable(false);
        minus.setOnClickListener(this);

        seats_available.setText("1");
        newLocation = false;
        start.setVisibility(View.GONE);
        dest.setVisibility(View.GONE);
        RL_adhoc.setVisibility(View.GONE);
        viewAtStart.setVisibility(View.GONE);
        viewAfterDest.setVisibility(View.GONE);
        rouRL.setVisibility(View.VISIBLE);
        RLrepeat.setVisibility(View.VISIBLE);
        viewAfterDays.setVisibility(View.VISIBLE);
        LLdays.setVisibility(View.GONE);
        LLdate.setVisibility(View.GONE);
        LLOption.setVisibility(View.VISIBLE);
        LLexclude.setVisibility(View.GONE);
        routeoption.setVisibility(View.GONE);
        newloc.setVisibility(View.GONE);
        routeAdoh.setVisibility(View.GONE);
        // Monday to Friday start selected. iday and weekDays must agree with the circles, because
        // onClick reads the circle_edittext background as the selected state.
        iday = 5;

        weekDays.add(1);
        weekDays.add(2);
        weekDays.add(3);
        weekDays.add(4);
        weekDays.add(5);

        tMonday.setBackgroundResource(R.drawable.circle_edittext);
        tTuesday.setBackgroundResource(R.drawable.circle_edittext);
        tWednesday.setBackgroundResource(R.drawable.circle_edittext);
        tThursday.setBackgroundResource(R.drawable.circle_edittext);
        tFriday.setBackgroundResource(R.drawable.circle_edittext);


        LLCostScheme=(LinearLayout) view.findViewById(R.id.ll_payment_option);
        tCostInfo=(TextView) view.findViewById(R.id.tCostInfo);
        iQues=(ImageView)view.findViewById(R.id.i_ques);
        LLCostInfo=(LinearLayout) view.findViewById(R.id.ll_CostInfo);

        // Both branches hide the cost scheme and cost info rows. LLCostInfo is shown later only
        // when a cost type is picked in onItemClick.
        if (Constants.enableCostType) {
            LLCostInfo.setVisibility(View.GONE);
            LLCostScheme.setVisibility(View.GONE);
        }
        else {
            LLCostScheme.setVisibility(View.GONE);
            LLCostInfo.setVisibility(View.GONE);
        }


        tCostScheme.setOnClickListener(this);
        iSelCost.setOnClickListener(this);
        iQues.setOnClickListener(this);
        tCostInfo.setOnClickListener(this);

        // From here on, every change of the date label rebuilds the date row through
        // afterTextChanged.
        tdate.addTextChangedListener(this);
        bDriveMode.setOnClickListener(this);

        setGothicFont(view, new int[]{R.id.dFirstStartTime, R.id.dFirstTime, R.id.dFirstSeatsAvail,
                R.id.dFirstSeats, R.id.dFirstMessageH, R.id.dFirstMessage, R.id.ch_repeat,
                R.id.bDriveMode, R.id.tselect_route, R.id.route_option, R.id.d_route, R.id.newLoc,
                R.id.trepeat, R.id.textView5, R.id.tOption, R.id.tSunday, R.id.tMonday,
                R.id.tTuesday, R.id.tWednesday, R.id.tThursday, R.id.tFriday, R.id.tSaturday,
                R.id.dFirstDate, R.id.t_date, R.id.t_sourceadoh, R.id.t_destadoh,
                R.id.rFirstPickup, R.id.rFirstDrop, R.id.e_route, R.id.tSundayex,
                R.id.tMondayex, R.id.tTuesdayex, R.id.tWednesdayex, R.id.tThursdayex, R.id.tFridayex,
                R.id.tSaturdayex, R.id.tdate1, R.id.tdate2, R.id.tdate3, R.id.tdate4, R.id.tdate5,
                R.id.tdate6, R.id.tdate7,R.id.rOptionScheme,R.id.rOptionPayment,R.id.tPayment,R.id.tCostInfo});
        tsource.setOnClickListener(this);
        tdest.setOnClickListener(this);
        LLOption.setOnClickListener(this);

        bDriveMode.setText("CREATE DRIVE SCHEDULE");

        // Clicking the repeat box only checks it again. triggredViaCode is set before the scheme
        // row is clicked, so that click loads the schemes when none are cached and then selects
        // SCH2 instead of opening the picker. With a single scheme, or no connection, the flag
        // stays set.
        repeat.performClick();
        triggredViaCode = true;
        LLOption.performClick();
    }

    /**
     * Records the fragment class name on the ScheduleActivity object and re-reads GPS availability
     * on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        sa.namefrag = this.getClass().getName();
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Dispatches each tap by view id. Opening a list dialog first sets the optionClicked and
     * costTypeClicked flags that onItemClick relies on.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Opens the route picker. Both flags are cleared so that onItemClick treats the chosen
            // position as a route.
            case R.id.i_sel_route:
                optionClicked=false;
                costTypeClicked=false;
                showDialogWithLV(getActivity(), routeNameList);
                break;
            case R.id.iclock:
                // Opens a 12-hour time picker seeded with the hours and minutes captured in
                // onCreateView, not with the last chosen time. The listener stores padded hr and
                // mi for the request, then updateTime refreshes the label.
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        int m=selectedMinute;
                        int h=selectedHour;
                        if (m < 10)
                            mi = "0" + m;
                        else
                            mi = String.valueOf(m);

                        if (h < 10)
                            hr = "0" + h;
                        else
                            hr = String.valueOf(h);
                        updateTime(selectedHour, selectedMinute);
                    }
                }, hours, minutes, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

                break;
            // The seat count stays within 1 to 7: plus stops at 7, and minus refuses to go below
            // 1, even though it also tests for 0.
            case R.id.plus:
                if (i != 7) {
                    i++;
                    seats_available.setText("" + i);
                } else
                    snackBarOnly("Maximum seat is 7");
                break;
            case R.id.minus:
                if (i != 0 && i != 1) {
                    i--;
                    seats_available.setText("" + i);
                } else
                    snackBarOnly("Minimum seat is 1");
                break;

            // The slab rate table opens only while the slab cost type (code 2) is chosen. Its data
            // is DriveNowFrag.slabRate, filled by GetCostSchemes.
            case R.id.tCostInfo:
                if (costSelected==2) {
                    Intent i = new Intent(getActivity(), SlabRateActivity.class);
                    i.putExtra("list", DriveNowFrag.slabRate);
                    startActivity(i);
                }
                break;

            case R.id.i_ques:
                if (costSelected==2) {
                    Intent i = new Intent(getActivity(), SlabRateActivity.class);
                    i.putExtra("list", DriveNowFrag.slabRate);
                    startActivity(i);
                }
                break;

            // The checks run in order: car info saved, seats not 0, route chosen, scheme chosen.
            // Under SCH1 at least one date circle must also be selected. Only then, and only with
            // a connection, does AddSchedule run. Either value of Constants.enableCostType leads
            // through the same checks.
            case R.id.bDriveMode:
                if (sp.getBoolean("carInfo", false)) {
                    if (!seats_available.getText().equals("0")) {
                        if (selected != null && !selected.equals("")) {
                            if (selCode != null) {
                                if (Constants.enableCostType){
                                    if (selCode.equalsIgnoreCase("SCH1")) {
                                        // getSelectedDays must run right before AddSchedule,
                                        // because the task sends selectedDays as oddEvenDates and
                                        // does not rebuild the list itself.
                                        getSelectedDays();
                                        if (selectedDays.size() > 0) {
                                            if (cd.isConnectingToInternet())
                                                new AddSchedule().execute();
                                            else
                                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                                        } else
                                            snackBarOnly("Select any one date");
                                    } else {
                                        if (cd.isConnectingToInternet())
                                            new AddSchedule().execute();
                                        else
                                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                                    }
                                } else {
                                    if (selCode.equalsIgnoreCase("SCH1")) {
                                        getSelectedDays();
                                        if (selectedDays.size() > 0) {
                                            if (cd.isConnectingToInternet())
                                                new AddSchedule().execute();
                                            else
                                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                                        } else
                                            snackBarOnly("Select any one date");
                                    } else {
                                        if (cd.isConnectingToInternet())
                                            new AddSchedule().execute();
                                        else
                                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                                    }
                                }
                            } else
                                snackBarOnly("Please select scheme");
                        }
                        else
                            snackBarOnly("Please select route");
                    } else
                        snackBarOnly("Please select seats");
                } else {
                    // Without car details the schedule cannot be created; the dialog sends the
                    // user to the profile screen.
                    snackBarOnly("Car info  not updated");
                    showDialog("Please provide your car details to offer ride");
                }
                break;

            case R.id.d_route:
                optionClicked=false;
                costTypeClicked=false;
                showDialogWithLV(getActivity(), routeNameList);
                break;
            // Opens the route map with the current coordinates. Request code 3 tags the result of
            // that activity.
            case R.id.i_route:
                Bundle d = new Bundle();
                d.putDouble("homelat", homlat);
                d.putDouble("homelon", homlon);
                d.putDouble("destlat", destlat);
                d.putDouble("destlng", destlon);
                Intent r = new Intent(getActivity(), MapRouteActivity2.class);
                r.putExtras(d);
                startActivityForResult(r, 3);
                break;

            case R.id.t_date:
                showDatePickerDialog();
                break;
            case R.id.i_date:
                showDatePickerDialog();
                break;
            // Tapping the time label behaves exactly like tapping the clock icon.
            case R.id.dFirstTime:
                timePicker.performClick();
                break;

            // The repeat box cannot be unchecked; any click just checks it again.
            case R.id.ch_repeat:
                repeat.setChecked(true);
                break;
            // The first use fetches the schemes. Once they are loaded, several schemes open the
            // picker, or select SCH2 for the click fired by init; a single scheme is applied
            // directly with a hint.
            case R.id.LL_Option:
                optionClicked = true;
                costTypeClicked=false;
                if (schemeName.size() <= 0) {
                    if (cd.isConnectingToInternet())
                        new GetSchemes().execute();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                } else {
                    if (schemeName.size() > 1) {
                        if (triggredViaCode) {
                            setSchemeElement(true);
                            triggredViaCode = false;
                        } else
                            dialogLV(getActivity(), schemeName);
                    } else {
                        setSchemeElement(false);
                        snackBarOnly("Only one scheme is available now");
                    }
                }
                break;
            // The scheme label is handled the same way as the LL_Option row around it.
            case R.id.tOption:
                optionClicked = true;
                costTypeClicked=false;
                if (schemeName.size() <= 0) {
                    if (cd.isConnectingToInternet())
                        new GetSchemes().execute();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                } else {
                    if (schemeName.size() > 1) {
                        if (triggredViaCode) {
                            setSchemeElement(true);
                            triggredViaCode = false;
                        } else
                            dialogLV(getActivity(), schemeName);
                    } else {
                        setSchemeElement(false);
                        snackBarOnly("Only one scheme is available now");
                    }
                }
                break;
            // Date circles 1 to 7 map to indexes 0 to 6 of dateOddEven and dateJson. checkToWarn
            // decides whether a tap selects the date, deselects it or asks first.
            case R.id.tdate1:
                checkToWarn(tdate1, 0);
                break;
            case R.id.tdate2:
                checkToWarn(tdate2, 1);
                break;
            case R.id.tdate3:
                checkToWarn(tdate3, 2);
                break;
            case R.id.tdate4:
                checkToWarn(tdate4, 3);
                break;
            case R.id.tdate5:
                checkToWarn(tdate5, 4);
                break;
            case R.id.tdate6:
                checkToWarn(tdate6, 5);
                break;
            case R.id.tdate7:
                checkToWarn(tdate7, 6);
                break;
            // An exclude circle toggles on its background. Grey means Sunday is not yet excluded,
            // so code 0 is recorded and its date is painted orange. Otherwise the code is removed
            // and the saved date state is restored, provided some exclusion is counted. The six
            // cases after this one differ only in the code and view.
            case R.id.tSundayex:
                if (tSundayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(0);
                    excludeDay(tSundayex, 0, false);
                } else if (iexday != 0) {
                    iexday--;
                    int position = excludeWeekDays.indexOf(0);
                    if (position >= 0)
                        excludeWeekDays.remove(position);
                    excludeDay(tSundayex, 0, true);
                }
                break;
            case R.id.tMondayex:
                if (tMondayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(1);
                    excludeDay(tMondayex, 1, false);
                } else if (iexday != 0) {
                    iexday--;
                    int position = excludeWeekDays.indexOf(1);
                    if (position >= 0)
                        excludeWeekDays.remove(position);
                    excludeDay(tMondayex, 1, true);
                }
                break;
            case R.id.tTuesdayex:
                if (tTuesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(2);
                    excludeDay(tTuesdayex, 2, false);
                } else if (iexday != 0) {
                    iexday--;
                    int position = excludeWeekDays.indexOf(2);
                    if (position >= 0)
                        excludeWeekDays.remove(position);
                    excludeDay(tTuesdayex, 2, true);
                }
                break;
            case R.id.tWednesdayex:
                if (tWednesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(3);
                    excludeDay(tWednesdayex, 3, false);
                } else if (iexday != 0) {
                    iexday--;
                    int position = excludeWeekDays.indexOf(3);
                    if (position >= 0)
                        excludeWeekDays.remove(position);
                    excludeDay(tWednesdayex, 3, true);
                }
                break;
            case R.id.tThursdayex:
                if (tThursdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(4);
                    excludeDay(tThursdayex, 4, false);
                } else if (iexday != 0) {
                    iexday--;
                    int position = excludeWeekDays.indexOf(4);
                    if (position >= 0)
                        excludeWeekDays.remove(position);
                    excludeDay(tThursdayex, 4, true);
                }
                break;
            case R.id.tFridayex:
                if (tFridayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(5);
                    excludeDay(tFridayex, 5, false);
                } else if (iexday != 0) {
                    iexday--;
                    int position = excludeWeekDays.indexOf(5);
                    if (position >= 0)
                        excludeWeekDays.remove(position);
                    excludeDay(tFridayex, 5, true);
                }
                break;
            case R.id.tSaturdayex:
                if (tSaturdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(6);
                    excludeDay(tSaturdayex, 6, false);
                } else if (iexday != 0) {
                    iexday--;
                    int position = excludeWeekDays.indexOf(6);
                    if (position >= 0)
                        excludeWeekDays.remove(position);
                    excludeDay(tSaturdayex, 6, true);
                }
                break;
            // A grey weekday circle is added to weekDays and marked selected. A selected circle is
            // removed and greyed unless it is the last one, since at least one weekday must
            // remain. Codes run from 0 for Sunday to 6 for Saturday; the following cases differ
            // only in code and view.
            case R.id.tSunday:
                if (tSunday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iday++;
                    weekDays.add(0);
                    tSunday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if (iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(0);
                        if (position >= 0)
                            weekDays.remove(position);
                        tSunday.setBackgroundResource(R.drawable.circle_grey);
                    } else
                        snackBarOnly("Atleast select One day");
                }
                break;
            case R.id.tMonday:
                if (tMonday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iday++;
                    weekDays.add(1);
                    tMonday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if (iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(1);
                        if (position >= 0)
                            weekDays.remove(position);
                        tMonday.setBackgroundResource(R.drawable.circle_grey);
                    } else
                        snackBarOnly("Atleast select One day");
                }
                break;
            case R.id.tTuesday:
                if (tTuesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iday++;
                    weekDays.add(2);
                    tTuesday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if (iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(2);
                        if (position >= 0)
                            weekDays.remove(position);
                        tTuesday.setBackgroundResource(R.drawable.circle_grey);
                    } else
                        snackBarOnly("Atleast select One day");
                }
                break;
            case R.id.tWednesday:
                if (tWednesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iday++;
                    weekDays.add(3);
                    tWednesday.setBackgroundResource(R.drawable.circle_edittext);

                } else {
                    if (iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(3);
                        if (position >= 0)
                            weekDays.remove(position);
                        tWednesday.setBackgroundResource(R.drawable.circle_grey);
                    } else
                        snackBarOnly("Atleast select One day");
                }
                break;
            case R.id.tThursday:
                if (tThursday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iday++;
                    weekDays.add(4);
                    tThursday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if (iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(4);
                        if (position >= 0)
                            weekDays.remove(position);
                        tThursday.setBackgroundResource(R.drawable.circle_grey);
                    } else
                        snackBarOnly("Atleast select One day");
                }
                break;
            case R.id.tFriday:
                if (tFriday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iday++;
                    weekDays.add(5);
                    tFriday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if (iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(5);
                        if (position >= 0)
                            weekDays.remove(position);
                        tFriday.setBackgroundResource(R.drawable.circle_grey);
                    } else
                        snackBarOnly("Atleast select One day");
                }
                break;
            case R.id.tSaturday:
                if (tSaturday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iday++;
                    weekDays.add(6);
                    tSaturday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if (iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(6);
                        if (position >= 0)
                            weekDays.remove(position);
                        tSaturday.setBackgroundResource(R.drawable.circle_grey);
                    } else
                        snackBarOnly("Atleast select One day");
                }
                break;

            // Cost types are fetched once into DriveNowFrag's static lists; later taps open the
            // picker directly. costTypeClicked routes the chosen item to the cost branch of
            // onItemClick.
            case R.id.tPayment:
                optionClicked=false;
                costTypeClicked=true;
                if (DriveNowFrag.costSchemeName.size()<=0) {
                    if (cd.isConnectingToInternet())
                        new GetCostSchemes().execute();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                else {
                    dialogLV(getActivity(), DriveNowFrag.costSchemeName);
                }
                break;
            // The cost icon behaves like the cost label next to it.
            case R.id.iPayment:
                optionClicked=false;
                costTypeClicked=true;
                if (DriveNowFrag.costSchemeName.size()<=0) {
                    if (cd.isConnectingToInternet())
                        new GetCostSchemes().execute();
                    else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
                else {
                    dialogLV(getActivity(), DriveNowFrag.costSchemeName);
                }
                break;
        }
    }

    /**
     * Collects the dateJson entries whose circle has the circle_edittext background, the selected
     * state. Grey dates and orange excluded dates are left out; selecting circles 1 and 3, for
     * example, gives two dates. changeDateSelected must already have filled dateJson with its
     * seven entries.
     */
    private void getSelectedDays() {
        selectedDays.clear();
        if (tdate1.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(0));

        if (tdate2.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(1));

        if (tdate3.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(2));

        if (tdate4.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(3));

        if (tdate5.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(4));

        if (tdate6.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(5));

        if (tdate7.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(6));
    }

    /**
     * Settles a tap on date circle t using the carReg preference and that date's parity. A date of
     * matching parity goes to selectDate. For a mismatching date, grey asks for confirmation,
     * selected turns grey, and anything else (an orange excluded date) only shows a hint. If
     * carReg is neither odd nor even, the tap does nothing.
     */
    private void checkToWarn(TextView t, int position) {
        if (sp.getString("carReg", "").equalsIgnoreCase("odd")) {
            if (dateOddEven.get(position).equalsIgnoreCase("odd"))
                selectDate(t);
            else {
                if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey)))
                    showDialogForDate("Your car registration number is odd. Are you sure to add this date for drive?", t);
                else if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
                    t.setBackgroundResource(R.drawable.circle_grey);
                else
                    snackBarOnly("Change it in day exclude");
            }
        } else if (sp.getString("carReg", "").equalsIgnoreCase("even")) {
            if (dateOddEven.get(position).equalsIgnoreCase("even"))
                selectDate(t);
            else {
                if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey)))
                    showDialogForDate("Your car registration number is even. Are you sure to add this date for drive?", t);
                else if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
                    t.setBackgroundResource(R.drawable.circle_grey);
                else
                    snackBarOnly("Change it in day exclude");
            }
        }
    }

    /**
     * Converts weekday codes 0 to 6 (Sunday first) into Calendar DAY_OF_WEEK values 1 to 7, the
     * form dayList stores; Tuesday, code 2, becomes 3.
     */
    private void excludeDay(TextView t, int position, Boolean revert) {
        switch (position) {
            case 0:
                changeDateAndExclude(revert, t, 1);
                break;
            case 1:
                changeDateAndExclude(revert, t, 2);
                break;
            case 2:
                changeDateAndExclude(revert, t, 3);
                break;
            case 3:
                changeDateAndExclude(revert, t, 4);
                break;
            case 4:
                changeDateAndExclude(revert, t, 5);
                break;
            case 5:
                changeDateAndExclude(revert, t, 6);
                break;
            case 6:
                changeDateAndExclude(revert, t, 7);
                break;
        }
    }

    /**
     * The seven dates are consecutive, so each weekday appears exactly once in dayList, and
     * indexOf finds the single circle to change. Excluding saves that circle's current state in
     * the matching td field and paints it orange. Reverting restores grey if the saved state was
     * grey, and selected otherwise. The exclude button t turns orange or back to grey. If dayList
     * is empty, only t changes.
     */
    private void changeDateAndExclude(Boolean revert, TextView t, int day) {
        if (!revert) {
            if (dayList.indexOf(day) == 0) {
                td1 = tdate1.getBackground().getConstantState();
                tdate1.setBackgroundResource(R.drawable.circle_orange);
            } else if (dayList.indexOf(day) == 1) {
                td2 = tdate2.getBackground().getConstantState();
                tdate2.setBackgroundResource(R.drawable.circle_orange);
            } else if (dayList.indexOf(day) == 2) {
                td3 = tdate3.getBackground().getConstantState();
                tdate3.setBackgroundResource(R.drawable.circle_orange);
            } else if (dayList.indexOf(day) == 3) {
                td4 = tdate4.getBackground().getConstantState();
                tdate4.setBackgroundResource(R.drawable.circle_orange);
            } else if (dayList.indexOf(day) == 4) {
                td5 = tdate5.getBackground().getConstantState();
                tdate5.setBackgroundResource(R.drawable.circle_orange);
            } else if (dayList.indexOf(day) == 5) {
                td6 = tdate6.getBackground().getConstantState();
                tdate6.setBackgroundResource(R.drawable.circle_orange);
            } else if (dayList.indexOf(day) == 6) {
                td7 = tdate7.getBackground().getConstantState();
                tdate7.setBackgroundResource(R.drawable.circle_orange);

            }
            t.setBackgroundResource(R.drawable.circle_orange);
        } else {
            if (dayList.indexOf(day) == 0) {
                if (td1.equals(getDrawable(R.drawable.circle_grey)))
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
            } else if (dayList.indexOf(day) == 1) {
                if (td2.equals(getDrawable(R.drawable.circle_grey)))
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
            } else if (dayList.indexOf(day) == 2) {
                if (td3.equals(getDrawable(R.drawable.circle_grey)))
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
            } else if (dayList.indexOf(day) == 3) {
                if (td4.equals(getDrawable(R.drawable.circle_grey)))
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
            } else if (dayList.indexOf(day) == 4) {
                if (td5.equals(getDrawable(R.drawable.circle_grey)))
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
            } else if (dayList.indexOf(day) == 5) {
                if (td6.equals(getDrawable(R.drawable.circle_grey)))
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
            } else if (dayList.indexOf(day) == 6) {
                if (td7.equals(getDrawable(R.drawable.circle_grey)))
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
            }

            t.setBackgroundResource(R.drawable.circle_grey);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * A new start date under SCH1 rebuilds the seven circles, and that rebuild resets their
     * backgrounds, so every stored exclusion is painted again afterwards. Under SCH2, or before a
     * scheme is chosen, the text change is ignored.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!tdate.getText().toString().isEmpty() && repeat.isChecked() && selCode != null && selCode.equalsIgnoreCase("SCH1")) {
            changeDateSelected();
            for (int i = 0; i < excludeWeekDays.size(); i++) {
                int p = excludeWeekDays.get(i);
                if (p == 0)
                    excludeDay(tSundayex, 0, false);
                else if (p == 1)
                    excludeDay(tMondayex, 1, false);
                else if (p == 2)
                    excludeDay(tTuesdayex, 2, false);
                else if (p == 3)
                    excludeDay(tWednesdayex, 3, false);
                else if (p == 4)
                    excludeDay(tThursdayex, 4, false);
                else if (p == 5)
                    excludeDay(tFridayex, 5, false);
                else if (p == 6)
                    excludeDay(tSaturdayex, 6, false);
            }
        }
    }

    /**
     * Weekday codes selected for SCH2, from 0 = Sunday to 6 = Saturday, sent as weekDays. init
     * seeds it with 1 to 5.
     */
    ArrayList<Integer> weekDays = new ArrayList<>();

    /**
     * Rebuilds the seven-date row starting at the date in the tdate label. Parity follows the day
     * of month, not simple alternation: starting on the 30th of a 31-day month gives even, odd,
     * odd, even, because the 31st and the 1st are both odd.
     */
    private void changeDateSelected() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM", Locale.US);
        Date convertedDate;
        try {
            // All four lists are cleared together so that their indexes keep matching the seven
            // circles.
            dateUi.clear();
            dateJson.clear();
            dateOddEven.clear();
            dayList.clear();
            Calendar c = Calendar.getInstance();
            // Parsing the unpadded d/M/yyyy label with dd/MM/yyyy works because numeric field
            // widths are ignored when parsing, except where adjacent fields need separating.
            convertedDate = dateFormat1.parse(tdate.getText().toString());
            dateFormat.format(convertedDate);
            c.setTime(convertedDate);
            Date d = new Date();
            for (int i = 0; i < 7; i++) {
                d = c.getTime();
                dateUi.add(dateFormat2.format(d));
                dateJson.add(dateFormat.format(d));
                // Stored as Calendar DAY_OF_WEEK, 1 for Sunday, to match the values produced by
                // excludeDay.
                dayList.add(c.get(Calendar.DAY_OF_WEEK));

                if (c.get(Calendar.DAY_OF_MONTH) % 2 == 0)
                    dateOddEven.add("even");
                else
                    dateOddEven.add("odd");
                c.add(Calendar.DAY_OF_MONTH, 1);
            }

            tdate1.setText(dateUi.get(0));
            tdate2.setText(dateUi.get(1));
            tdate3.setText(dateUi.get(2));
            tdate4.setText(dateUi.get(3));
            tdate5.setText(dateUi.get(4));
            tdate6.setText(dateUi.get(5));
            tdate7.setText(dateUi.get(6));

            // Dates whose parity matches the registration start selected and the others grey; the
            // even branch mirrors the odd one. An unrecognised carReg leaves the backgrounds
            // untouched and shows a hint instead.
            if (sp.getString("carReg", "").equalsIgnoreCase("odd")) {
                if (dateOddEven.get(0).equalsIgnoreCase("odd"))
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
                else
                    tdate1.setBackgroundResource(R.drawable.circle_grey);

                if (dateOddEven.get(1).equalsIgnoreCase("odd"))
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
                else
                    tdate2.setBackgroundResource(R.drawable.circle_grey);

                if (dateOddEven.get(2).equalsIgnoreCase("odd"))
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
                else
                    tdate3.setBackgroundResource(R.drawable.circle_grey);

                if (dateOddEven.get(3).equalsIgnoreCase("odd"))
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
                else
                    tdate4.setBackgroundResource(R.drawable.circle_grey);

                if (dateOddEven.get(4).equalsIgnoreCase("odd"))
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
                else
                    tdate5.setBackgroundResource(R.drawable.circle_grey);

                if (dateOddEven.get(5).equalsIgnoreCase("odd"))
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
                else
                    tdate6.setBackgroundResource(R.drawable.circle_grey);

                if (dateOddEven.get(6).equalsIgnoreCase("odd"))
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
                else
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
            } else if (sp.getString("carReg", "").equalsIgnoreCase("even")) {
                if (dateOddEven.get(0).equalsIgnoreCase("odd"))
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);

                if (dateOddEven.get(1).equalsIgnoreCase("odd"))
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);

                if (dateOddEven.get(2).equalsIgnoreCase("odd"))
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);

                if (dateOddEven.get(3).equalsIgnoreCase("odd"))
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);

                if (dateOddEven.get(4).equalsIgnoreCase("odd"))
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);

                if (dateOddEven.get(5).equalsIgnoreCase("odd"))
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);

                if (dateOddEven.get(6).equalsIgnoreCase("odd"))
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                else
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
            } else
                snackBarOnly("Please check your car Registration number.");

        } catch (ParseException e) {
            // After a parse failure the four lists stay empty. The date row below is made visible
            // regardless.
            e.printStackTrace();
        }
        LLdate.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a scheme without the picker. With triggredViaCode it takes SCH2 when that code
     * exists; otherwise the previous selCode and label stay. Without the flag it takes the first
     * scheme. SCH1 then shows the exclude row, builds the dates and repaints the exclusions; SCH2
     * shows the weekday row and hides the date rows.
     */
    private void setSchemeElement(Boolean triggredViaCode) {
        int position = 0;
        if (triggredViaCode) {
            position = schemeCode.indexOf("SCH2");
            if (position != -1) {
                tOption.setText(schemeName.get(position));
                selCode = schemeCode.get(position);
            }
        } else {
            tOption.setText(schemeName.get(position));
            selCode = schemeCode.get(position);
        }
        tOption.setTextColor(getResources().getColor(R.color.green));
        if (selCode != null) {
            if (selCode.equalsIgnoreCase("SCH1")) {
                LLdays.setVisibility(View.GONE);
                LLexclude.setVisibility(View.VISIBLE);
                changeDateSelected();
                for (int i = 0; i < excludeWeekDays.size(); i++) {
                    int p = excludeWeekDays.get(i);
                    if (p == 0)
                        excludeDay(tSundayex, 0, false);
                    else if (p == 1)
                        excludeDay(tMondayex, 1, false);
                    else if (p == 2)
                        excludeDay(tTuesdayex, 2, false);
                    else if (p == 3)
                        excludeDay(tWednesdayex, 3, false);
                    else if (p == 4)
                        excludeDay(tThursdayex, 4, false);
                    else if (p == 5)
                        excludeDay(tFridayex, 5, false);
                    else if (p == 6)
                        excludeDay(tSaturdayex, 6, false);
                }
            } else if (selCode.equalsIgnoreCase("SCH2")) {
                LLdays.setVisibility(View.VISIBLE);
                LLexclude.setVisibility(View.GONE);
                LLdate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows list in the shared dialog, with items drawn in green using containerFont. The chosen
     * item reaches onItemClick, which tells the list type from optionClicked and costTypeClicked.
     * mDialog is replaced on every call, so onItemClick dismisses the latest dialog.
     */
    private void dialogLV(Context con, List<String> list) {
        mDialog = new Dialog(con);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.alert_dialog_lv_option);
        mDialog.setCanceledOnTouchOutside(true);
        mListView = (ListView) mDialog.findViewById(R.id.ad_listView);
        mListView.setOnItemClickListener(this);

        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(getResources().getColor(R.color.green));
                text.setTypeface(containerFont);
                return view;
            }
        };
        mListView.setAdapter(aa);
        mDialog.show();
    }

    /**
     * Offers to open the system location settings; the cancel button only closes the alert.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("GPS");
        alertDialog.setMessage("Turn on GPS Location");
        alertDialog.setPositiveButton("Go to settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }


    /**
     * Turns 24-hour values into a 12-hour label: 13:05 gives 1:05 PM, 0:30 gives 12:30 AM and
     * 12:00 gives 12:00 PM. selTime keeps the unpadded 24-hour form, so 13:05 becomes 13:5. hr and
     * mi are set by the callers, not here.
     */
    private void updateTime(int hours, int minutes) {
        h = hours;
        m = minutes;
        selTime = h + ":" + m;
        String timeSet = "";
        int hou = hours;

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

        String minute = "";
        if (minutes < 10)
            minute = "0" + minutes;
        else
            minute = String.valueOf(minutes);

        // Append in a StringBuilder
        aTime = new StringBuilder().append(hou).append(':')
                .append(minute).append(" ").append(timeSet).toString();
        time.setText(aTime);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Route pick: position indexes routeNameList for the label and routesList for the Routes
        // object sent in the request.
        if (!optionClicked && !costTypeClicked) {
            updateText(position, troutename, routeNameList);
            selected = routesList.get(position);
        } else if (optionClicked && !costTypeClicked){
            tOption.setText(schemeName.get(position));
            tOption.setTextColor(getResources().getColor(R.color.green));
            selCode = schemeCode.get(position);
            if (selCode.equalsIgnoreCase("SCH1")) {
                LLdays.setVisibility(View.GONE);
                LLexclude.setVisibility(View.VISIBLE);
                changeDateSelected();
                for (int i = 0; i < excludeWeekDays.size(); i++) {
                    int p = excludeWeekDays.get(i);
                    if (p == 0)
                        excludeDay(tSundayex, 0, false);
                    else if (p == 1)
                        excludeDay(tMondayex, 1, false);
                    else if (p == 2)
                        excludeDay(tTuesdayex, 2, false);
                    else if (p == 3)
                        excludeDay(tWednesdayex, 3, false);
                    else if (p == 4)
                        excludeDay(tThursdayex, 4, false);
                    else if (p == 5)
                        excludeDay(tFridayex, 5, false);
                    else if (p == 6)
                        excludeDay(tSaturdayex, 6, false);
                }
            } else if (selCode.equalsIgnoreCase("SCH2")) {
                LLdays.setVisibility(View.VISIBLE);
                LLexclude.setVisibility(View.GONE);
                LLdate.setVisibility(View.GONE);
            } else
                snackBarOnly("Will be available in next update.");
        }
        else {
            tCostScheme.setText(DriveNowFrag.costSchemeName.get(position));
            tCostScheme.setTextColor(getResources().getColor(R.color.green));
            if (DriveNowFrag.costSchemeCode.get(position) == 2) {
                costSelected=2;
                tCostInfo.setHint("Slab rates will be applied for each riders in the car");
                iQues.setVisibility(View.VISIBLE);
            } else {
                costSelected=1;
                tCostInfo.setHint("Trip Cost will be calculated according to your car mileage and other factors.");
                iQues.setVisibility(View.GONE);
            }
            LLCostInfo.setVisibility(View.VISIBLE);
        }
        mDialog.dismiss();
    }

    /**
     * Shown through the activity's support fragment manager; the chosen date returns through
     * DatePickerFrag.onDateSet.
     */
    private void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerFrag();
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Static so DatePickerFrag can call it. It writes the same d/M/yyyy label and padded date as
     * onViewCreated, and the label change then fires afterTextChanged.
     */
    private static void setDate() {
        tdate.setText(new StringBuilder().append(day).append("/").append(mon + 1).append("/").append(yr));

        String mmm, ddd;

        if ((mon + 1) < 10)
            mmm = "0" + (mon + 1);
        else
            mmm = String.valueOf(mon + 1);

        if (day < 10)
            ddd = "0" + day;
        else
            ddd = String.valueOf(day);

        date = yr + "-" + mmm + "-" + ddd;
    }

    /**
     * Zeroes the static route coordinates so the next schedule does not start from this one's
     * points.
     */
    private void resetValues() {
        homlat = 0.0;
        homlon = 0.0;
        destlat = 0.0;
        destlon = 0.0;
    }

    /**
     * Non-cancelable message with a single OKAY button that only closes it.
     */
    private void showDialogAlert(String information) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCancelable(false);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        tInfo.setTypeface(containerFont);
        Button cancel = (Button) info.findViewById(R.id.bCancel);
        cancel.setText("OKAY");
        cancel.setTypeface(containerFont);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                info.dismiss();
            }
        });
        info.show();
    }

    /**
     * Sends the schedule on a background thread, then, back on the UI thread, either leaves the
     * screen or reports the failure. Results travel through the fragment fields code and status,
     * plus the task's own alert text.
     */
    private class AddSchedule extends AsyncTask<Void, Void, Void> {
        String alert = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog keeps the form from being used until onPostExecute
            // dismisses it.
            pg = new ProgressDialog(getActivity());
            pg.setIndeterminate(false);
            pg.setMessage("Please wait...");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Making HTTP request
            HttpParams httpParameters = new BasicHttpParams();
            // Connecting and reading each give up after 8 seconds, which lands in the timeout
            // catch below.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.carshare.example/api/v1/tripScheduler");
            // The session token from preferences authenticates the request.
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("userId", sp.getString("userId", null));
                jobj.put("tripType", "DriverTrip");
                // Route id, names and trip name come from the selected Routes object, which the
                // checks in onClick require before the task starts.
                jobj.put("routeId", selected.getId());
                jobj.put("sourceName", selected.getSource());
                jobj.put("destinationName", selected.getDestination());
                jobj.put("tripName", selected.getName());

                // SCH1 sends the excluded weekday codes and the chosen dates; SCH2 sends the
                // chosen weekday codes. Because the repeat box stays checked, one of these is
                // added whenever selCode is SCH1 or SCH2.
                if (repeat.isChecked()) {
                    if (selCode.equalsIgnoreCase("SCH1")) {
                        JSONArray exweekDay = new JSONArray(), oddevendays = new JSONArray();
                        for (int i = 0; i < excludeWeekDays.size(); i++)
                            exweekDay.put(excludeWeekDays.get(i));
                        jobj.put("excludeDays", exweekDay);
                        for (int i = 0; i < selectedDays.size(); i++)
                            oddevendays.put(selectedDays.get(i));
                        jobj.put("oddEvenDates", oddevendays);
                        jobj.put("scheme", selCode);
                    } else if (selCode.equalsIgnoreCase("SCH2")) {
                        JSONArray weekDay = new JSONArray();
                        for (int i = 0; i < weekDays.size(); i++)
                            weekDay.put(weekDays.get(i));
                        jobj.put("weekDays", weekDay);
                        jobj.put("scheme", selCode);
                    }
                }

                // With the cost-type flag on, code 2 is always sent; otherwise the code picked in
                // onItemClick is sent, 1 by default.
                if (Constants.enableCostType)
                    jobj.put("costCalcCode", 2);
                else
                    jobj.put("costCalcCode", costSelected);

                jobj.put("seats", seats_available.getText().toString());
                // tripTime is the padded 24-hour time, such as 09:05. startDate joins it to date,
                // giving the form yyyy-MM-ddT09:05.
                jobj.put("tripTime", hr+":"+mi);
                jobj.put("startDate", date + "T" + hr + ":" + mi);
                // The message field is sent only when the driver typed something.
                if (!message.getText().toString().isEmpty())
                    jobj.put("message", message.getText().toString());

                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                String resp = EntityUtils.toString(response.getEntity());
                // The reply must carry status, a numeric code as a string and a data object. A
                // missing key throws JSONException, which is only logged, and the message from
                // data is optional.
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                JSONObject data = json.getJSONObject("data");
                if (data.has("message"))
                    alert = data.getString("message");
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // doInBackground cannot touch views, so the timeout notice is posted to the UI
                // thread. LL_layout hidden here is shown again in onPostExecute.
                runOnUiThread(new Runnable() {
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
            pg.dismiss();
            LL_layout.setVisibility(View.VISIBLE);
            // 200 with success shows the optional server message, clears the coordinates and goes
            // back. 400 with failure is reported as a duplicate schedule on the same route.
            // Anything else gives a generic failure message.
            if (code == 200 && status.equals("success")) {
                if (!alert.isEmpty())
                    snackBarOnly(alert);
                resetValues();
                getActivity().onBackPressed();
            } else if (code == 400 && status.equalsIgnoreCase("failure"))
                showDialogAlert("You cannot create another schedule with same route before deleting the similar schedule.");
            else
                snackBarOnly("Could not create schedule");

        }
    }

    /**
     * A static nested DialogFragment, so it reads and writes only the outer class's static date
     * fields and the static label.
     */
    public static class DatePickerFrag extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The initial selection is the earliest allowed date computed in onCreateView.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, cday);
            // On API 11 and above the minimum date is set to the next Sunday, computed as in
            // onCreateView but from the current time with only the year replaced by the static
            // year. The minimum is one second before that moment.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.ENGLISH);
                String weekDay = dayFormat.format(cal.getTimeInMillis() - 1000);
                int addDay = 0;
                if (weekDay.equalsIgnoreCase("Sun"))
                    addDay = 7;
                else if (weekDay.equalsIgnoreCase("Mon"))
                    addDay = 6;
                else if (weekDay.equalsIgnoreCase("Tue"))
                    addDay = 5;
                else if (weekDay.equalsIgnoreCase("Wed"))
                    addDay = 4;
                else if (weekDay.equalsIgnoreCase("Thu"))
                    addDay = 3;
                else if (weekDay.equalsIgnoreCase("Fri"))
                    addDay = 2;
                else if (weekDay.equalsIgnoreCase("Sat"))
                    addDay = 1;
                cal.add(Calendar.DAY_OF_YEAR, addDay);
                dialog.getDatePicker().setMinDate(cal.getTimeInMillis() - 1000);
            }
            return dialog;
        }

        /**
         * Stores the choice in yr, mon (zero-based, as the picker gives it) and day, then setDate
         * refreshes the label and the padded date.
         */
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            day = dayOfMonth;
            setDate();
        }

        public void getText() {

        }
    }

    /**
     * Loads cost types and slab rates into DriveNowFrag's static lists, which are shared with that
     * class. It uses its own status3 and code3 fields, separate from the other tasks.
     */
    private class GetCostSchemes extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String status3="";
        Integer code3=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet=new HttpGet("https://api.carshare.example/api/v1/costCalculationSchema");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");

            try {
                HttpResponse response = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status3 = json.getString("status");
                code3 = Integer.parseInt(json.getString("code"));
                // The lists are replaced only after a 200 success reply, and only for the arrays
                // present in data. Entries that are not objects are skipped, and missing fields
                // fall back to the optInt, optString and optDouble defaults.
                if (code3==200&&status3.equalsIgnoreCase("success")) {
                    JSONObject data=json.getJSONObject("data");
                    JSONArray costTypes=data.optJSONArray("costTypes");
                    JSONArray slabRates=data.optJSONArray("slabRates");
                    if (costTypes!=null) {
                        DriveNowFrag.costSchemeCode.clear();
                        DriveNowFrag.costSchemeName.clear();
                        for (int i = 0; i < costTypes.length(); i++) {
                            JSONObject ct=costTypes.optJSONObject(i);
                            if (ct!=null) {
                                // costSchemeCode and costSchemeName stay index-aligned because
                                // each object adds to both lists.
                                DriveNowFrag.costSchemeCode.add(ct.optInt("costTypeCode"));
                                DriveNowFrag.costSchemeName.add(ct.optString("costTypeName"));
                            }
                        }
                    }
                    if (slabRates!=null) {
                        DriveNowFrag.slabRate.clear();
                        for (int i = 0; i < slabRates.length(); i++) {
                            JSONObject rates=slabRates.optJSONObject(i);
                            if (rates!=null) {
                                SlabRates sr=new SlabRates();
                                sr.setCost(rates.optDouble("cost"));
                                sr.setKmsEnd(rates.optDouble("end"));
                                sr.setKmsStart(rates.optDouble("start"));
                                DriveNowFrag.slabRate.add(sr);
                            }
                        }
                    }
                }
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
            // On success the cost picker opens; costTypeClicked was already set by the tap that
            // started the task.
            if (code3==200&status3.equalsIgnoreCase("success"))
                dialogLV(getActivity(),DriveNowFrag.costSchemeName);
        }
    }

    /**
     * Loads repeat schemes into the static schemeCode and schemeName lists, which stay
     * index-aligned for onItemClick and setSchemeElement.
     */
    private class GetSchemes extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.carshare.example/api/v1/getRepeatSchemes");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");

            try {
                HttpResponse response = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
                // The lists are cleared only after a successful reply, so a failed request keeps
                // any schemes loaded earlier.
                if (code2 == 200 && status2.equalsIgnoreCase("success")) {
                    schemeMap.clear();
                    schemeCode.clear();
                    schemeName.clear();
                    // Each entry needs schemeCode and schemeName strings. If one is missing, the
                    // JSONException is logged and the copy loop never runs, so the just-cleared
                    // lists stay empty.
                    JSONArray schemes = json.getJSONArray("data");
                    for (int i = 0; i < schemes.length(); i++) {
                        JSONObject set = schemes.getJSONObject(i);
                        HashMap<String, String> schemeList = new HashMap<>();
                        schemeList.put("schemeCode", set.getString("schemeCode"));
                        schemeList.put("schemeName", set.getString("schemeName"));
                        schemeMap.add(schemeList);
                    }
                    for (int j = 0; j < schemeMap.size(); j++) {
                        schemeCode.add(schemeMap.get(j).get("schemeCode"));
                        schemeName.add(schemeMap.get(j).get("schemeName"));
                    }
                }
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
            // Makes the same choice as the LL_Option click. Several schemes open the picker, or
            // select SCH2 for the click fired by init; exactly one scheme is applied with a hint;
            // none does nothing.
            if (code2 == 200 & status2.equalsIgnoreCase("success")) {
                if (schemeName.size() > 1) {
                    if (triggredViaCode) {
                        setSchemeElement(true);
                        triggredViaCode = false;
                    } else
                        dialogLV(getActivity(), schemeName);
                } else if (schemeName.size() > 0) {
                    setSchemeElement(false);
                    snackBarOnly("Only one scheme is available now");
                }
            }
        }
    }

}
