/*
 * Lets a driver set up and publish an offered trip. The driver picks a saved route, or two saved
 * locations joined by a drawn line, plus a start date and time, a seat count from 1 to 7 and an
 * optional message; a repeating trip also needs a scheme with weekday or seven-day date choices.
 * The trip is then POSTed and the screen hands over to DriveSelectRiders. init binds the views and
 * makes this fragment their click listener, so one onClick switch handles the taps, and one
 * onItemClick handler, steered by the flags isNewRoute, optionClicked and costTypeClicked, handles
 * the list-dialog picks. Date state sits in static fields so the static DatePickerFrag can write
 * it, and setDate's change to tdate fires afterTextChanged, which rebuilds the seven-day strip.
 * AsyncTask subclasses fetch routes, locations, schemes and cost types off the UI thread and fill
 * static lists or shared code/status fields that their onPostExecute then reads.
 */
package com.velmenix.drivefrag;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.velmenix.DriveActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.SlabRateActivity;
import com.velmenix.beanclass.Locations;
import com.velmenix.beanclass.Routes;
import com.velmenix.beanclass.SlabRates;
import com.velmenix.profile.ProfileFrag;
import com.velmenix.ridefrag.RideFirstFrag;
import com.velmenix.utilities.MapRouteActivity2;
import com.velmenix.utilities.MapToAddLocation;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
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
 * Fragment for offering a ride. It implements TextWatcher only so it can react to changes of
 * tdate. sp, sp2, cd, mDialog, mListView, containerFont and coordinatorLayout are used here
 * without being declared, so they come from the superclass chain. Tile and chip backgrounds double
 * as selection state throughout: circle_edittext means chosen, circle_grey means not chosen, and
 * circle_orange marks a date removed by a weekday exclusion.
 */
public class DriveNowFrag extends CommonFragment implements TextWatcher {

    TextView troutename, newloc, tOption;
    RelativeLayout rouRL, RLrepeat;
    LinearLayout dest, start, LLdate, LLdays, LLOption, LLexclude, LL_layout, routeAdoh, LLCostScheme, LLCostInfo;
    Button bDriveMode;
    ImageView iDate, iRoute, timePicker, isource, idest, iselroute, iSelCost, iQues;
    EditText message;
    TextView edest, esource, routeoption, time, seats_available, plus, minus, tsource, tdest, tCostInfo, eRoute;
    CheckBox repeat;
    /**
     * Last 12-hour text written into time by updateTime, for example "2:05 PM" for 14:05.
     */
    private String aTime;
    private String routeName;
    /**
     * Static, so the list outlives this fragment instance. "Add New Route" is kept as its last
     * entry, which keeps positions 0..n-1 aligned with routesList for onItemClick and
     * onActivityResult.
     */
    public static ArrayList<String> routeNameList = new ArrayList<>();
    TextView tSunday, tMonday, tTuesday, tWednesday, tThursday, tFriday, tSaturday,
            tdate1, tdate2, tdate3, tdate4, tdate5, tdate6, tdate7,
            tFridayex, tSaturdayex, tSundayex, tMondayex, tTuesdayex, tWednesdayex, tThursdayex, tCostScheme;
    /**
     * Routes sorted by name (case-insensitive) in Getroutes. Index i here and index i in
     * routeNameList describe the same route, which is why clearRoutes always empties both lists
     * together.
     */
    public static ArrayList<Routes> routesList = new ArrayList<>();
    DriveActivity da;
    /**
     * Static coordinates handed to MapRouteActivity2 by the i_route tap. resetValues zeroes them
     * after a trip is created.
     */
    static Double homlat=0.0, homlon=0.0, destlat=0.0, destlon=0.0;
    /**
     * Coordinates of the source and destination picked in the new-route dialog. The dialog's OK
     * button passes them to MapRouteActivity2.
     */
    double latDst, lngDst,latSrc,lngSrc;
    String homarea, desarea,destName,sourceName,locName;
    /**
     * status and error are written on a background thread by SaveRoute, makeRide and Getroutes and
     * read in their onPostExecute. status2 is kept apart for GetSchemes, so a scheme fetch does
     * not disturb a trip or route result.
     */
    private String status = "", error = "",mi="",hr="", status2="";
    /**
     * Code of the chosen repeat scheme. "SCH1" drives the seven-day date strip with weekday
     * exclusions, "SCH2" drives the weekday chips, and null means no scheme has been picked yet.
     */
    String selCode;
    private String dTripId = "";
    /**
     * Numeric "code" fields parsed from server responses. code pairs with status, and code2 pairs
     * with status2.
     */
    Integer code = 0,code2= 0;
    /**
     * i is the seat counter shown in seats_available and is kept between 1 and 7 by the plus and
     * minus taps. posi records the last list position picked.
     */
    int i = 1,posi = 0;
    /**
     * newLocation turns true when the new-location rows are opened, which makes makeRide send
     * names and a drawn line instead of a routeId. setRoute turns true once a returned line has at
     * least two points.
     */
    Boolean have = false, isGPSEnabled = false, newLocation = false, setAdohSource = false,
            setAdohDest = false,setRoute= false;
    /**
     * Route picked from routesList. bDriveMode refuses to submit while it is null.
     */
    Routes selected;

    ProgressDialog pg;
    /**
     * iday counts the chosen weekday chips and starts at 5 to match the Monday–Friday default set
     * in init. iexday counts the excluded weekdays. costSelected is 2 for the slab-rate cost type
     * and 1 otherwise.
     */
    int h, m, iday = 0, iexday = 0,costSelected=1;
    /**
     * Parallel lists filled by GetSchemes, where index i of each describes one scheme. Being
     * static, they are reused by later fragment instances, and no refetch happens while they are
     * non-empty.
     */
    static List<String> schemeCode = new ArrayList<>();
    static List<String> schemeName = new ArrayList<>();
    /**
     * Parallel cost-type lists and slab rates filled by GetCostSchemes. Position i of
     * costSchemeName is the row shown in the list, and costSchemeCode[i] is its numeric code.
     */
    public static List<Integer> costSchemeCode = new ArrayList<>();
    public static List<String> costSchemeName = new ArrayList<>();
    public static ArrayList<SlabRates> slabRate = new ArrayList<>();

    /**
     * Chosen weekdays numbered 0 = Sunday to 6 = Saturday. They are sent as "weekDays" for SCH2.
     */
    ArrayList<Integer> weekDays = new ArrayList<>();
    /**
     * Excluded weekdays, with the same 0 = Sunday numbering. They are sent as "excludeDays" for
     * SCH1 and repainted onto the strip each time the strip is rebuilt.
     */
    ArrayList<Integer> excludeWeekDays = new ArrayList<>();
    /**
     * Seven entries each, one per tile, with index 0 for tdate1. dateJson holds yyyy-MM-dd text,
     * dateUi holds dd/MM text, and dateOddEven holds "odd" or "even" from the day of the month.
     */
    ArrayList<String> dateJson= new ArrayList<>(), dateUi =new ArrayList<>(), dateOddEven = new ArrayList<>();
    /**
     * Calendar.DAY_OF_WEEK of each strip tile, where 1 = Sunday and 7 = Saturday.
     * changeDateAndExclude uses it to find the tile for a weekday.
     */
    ArrayList<Integer> dayList = new ArrayList<>();
    /**
     * dateJson entries of the tiles painted circle_edittext, collected by getSelectedDays and sent
     * as "oddEvenDates".
     */
    ArrayList<String> selectedDays = new ArrayList<>();

    /**
     * Background state of each date tile saved just before an exclusion paints it orange, so that
     * reverting the exclusion can restore grey or selected.
     */
    Drawable.ConstantState td1,td2,td3,td4,td5,td6,td7;
    View viewAtStart, viewAfterDest, viewAfterDays;
    /**
     * Original background of eRoute, put back once a usable route line has been returned.
     */
    Drawable oldbackground;
    SharedPreferences.Editor editor2;
    LocationManager locationManager;

    /**
     * Static so that the static setDate, called from DatePickerFrag, can write the chosen date
     * into it.
     */
    static TextView tdate;
    /**
     * currTime is the "H:m" time captured in onCreateView, without padding (9:05 gives "9:5").
     * selTime has the same form for the chosen time. Both are parsed with "HH:mm", which accepts
     * single digits.
     */
    String currentDate, currTime, selTime;
    /**
     * year, month and cday stay at the day the view was created and serve as the date picker's
     * start and minimum. yr, mon and day are the chosen date, with mon 0-based.
     */
    static int cday, month, year;
    static int yr, mon, day;
    /**
     * Day the view was created. updateTime and validDateTime compare the chosen date against it.
     */
    int in_year, in_month, in_day;
    /**
     * Time at view creation. It is the default of the TimePickerDialog and is not changed by later
     * picks.
     */
    static int hours, minutes;
    /**
     * Chosen date as zero-padded yyyy-MM-dd. makeRide uses it as the prefix of tripStartTime.
     */
    static String date;
    /**
     * lineString is a JSON array of [lng, lat] pairs built in onActivityResult. points is replaced
     * for each pair.
     */
    JSONArray points, lineString;
    /**
     * Flags that tell onItemClick which list a picked position belongs to. Each opener sets them
     * before showing its dialog.
     */
    boolean isSourceClicked=false,optionClicked=false,costTypeClicked=false,isNewRoute=false,isDestClicked=false;

    final String heading = "Drive Happily !";
    final String info = "Its an excellent opportunity for you to earn money, get friends and also save environment ! ";
    final String benefits_h = "Benefits of offering ride";
    final String benefits1 = "* Find new Friends";
    final String benefits2 = "* Earn Money";
    final String benefits3 = "* Reduce Carbon Emissions";
    final String benefits4 = "* Support a Greener Earth";
    final String benefits5 = "";
    final String benefits6 = "";
    /**
     * Set by init just before its synthetic LLOption click, so that the scheme handler selects
     * SCH2 directly instead of showing a list. Cleared once used.
     */
    boolean triggredViaCode = false;
    RideFirstFrag rff = new RideFirstFrag();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_drive_first, container, false);
        da = new DriveActivity();

        // Today's date seeds three sets that start equal. year/month/cday are the picker start,
        // yr/mon/day are the chosen date that DatePickerFrag changes, and in_* is the reference
        // for the validity checks.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        cday = c.get(Calendar.DAY_OF_MONTH);
        yr = year;
        mon = month;
        day = cday;
        in_year = year;
        in_month = month;
        in_day = cday;

        // This one reading of the clock is both the picker default and the "now" that later checks
        // compare against. Nothing refreshes it while the screen stays open.
        Calendar mcurrentTime = Calendar.getInstance();
        hours = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        minutes = mcurrentTime.get(Calendar.MINUTE);
        currTime = hours + ":" + minutes;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        da.tab.setVisibility(View.VISIBLE);
        da.tDriveHistory.setClickable(true);
        editor2 = sp2.edit();

        // The coach dialog shows until its OK button stores coachDriveNow. That button then runs
        // the prerequisite checks, so they run once on either path.
        if (!sp.getBoolean("coachDriveNow", false)) {
            showCoach();
        }
        // Unpadded d/M/yyyy text. tdate must already be bound by init. This setText also fires
        // afterTextChanged, which acts only when repeat is checked and SCH1 is chosen.
        tdate.setText(day+ "/" + (mon+1) +"/"+yr);
        currentDate = tdate.getText().toString();
        String mmm;

        // Zero-pads month and day for the JSON date. A 0-based mon of 2 becomes "03" and a day of
        // 5 becomes "05".
        if(mon+1<10)
            mmm= "0"+(mon+1);
        else
            mmm= String.valueOf((mon+1));
        String ddd;

        if(day<10)
            ddd= "0"+day;
        else
            ddd= String.valueOf(day);
        date=yr+"-"+mmm+"-"+ddd;
        int m = minutes;
        int h = hours;

        // hr and mi are the zero-padded pieces of tripStartTime, so 9:05 becomes "09" and "05".
        if(m<10)
            mi="0"+m;
        else
            mi=String.valueOf(m);

        if(h<10)
            hr="0"+h;
        else
            hr=String.valueOf(h);

        // Writes the initial time text, or clears it when the clock check fails.
        updateTime(hours, minutes);
        // Route lists passed as arguments replace the static ones. Without arguments the cached
        // static lists stay in use.
        Bundle b = getArguments();

        if (b != null){
            routesList = (ArrayList<Routes>) b.getSerializable("routeList");
            routeNameList = b.getStringArrayList("routeNameList");
        }
        // The contains check keeps a reused static list from collecting a second sentinel when the
        // fragment is created again.
        if(routeNameList!=null && !routeNameList.contains("Add New Route")){
            routeNameList.add("Add New Route");
        }
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // When the coach has already been seen, the flags are checked in the order carInfo,
        // location, route, homeLocation, and only the first missing one is acted on. A missing
        // home location opens the blocking dialog (home = true), while missing routes only raise a
        // snackbar.
        if(sp.getBoolean("coachDriveNow",false)){
            if(sp.getBoolean("carInfo",false)){
                if(sp.getBoolean("location",false)){
                    if(sp.getBoolean("route",false)){
                        if(!sp.getBoolean("homeLocation",false))
                            showDialog("We recommend to save your home location", true);
                    }else {
                        snackBarOnly("Routes not added,So please use dynamic selection of routes");
                    }
                }else {
                    // Constants.fromDrive is set on this path only; the coach's OK path does not
                    // set it.
                    Constants.fromDrive=true;
                    snackBarOnly("Locations not added");
                    showDialog("We recommend to save all your favourite locations", false);

                }
            }else {
                snackBarOnly("Car info  not updated");
                showDialog("Please provide your car details in order to offer ride", false);


            }
        }
    }

    /**
     * Shows a translucent full-screen coach dialog with fixed texts. Its OK button runs the same
     * prerequisite chain as onViewCreated, with one difference: a missing home location opens the
     * cancelable dialog variant.
     */
    private void showCoach() {

        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_dashboard, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        TextView heading_t= (TextView) hintDialog.findViewById(R.id.t_heading);
        ImageView infoImage = (ImageView) hintDialog.findViewById(R.id.i_main);
        TextView info_t = (TextView) hintDialog.findViewById(R.id.t_info);

        TextView h_benefit= (TextView) hintDialog.findViewById(R.id.t_benefit_heading);
        TextView benefit1_t = (TextView) hintDialog.findViewById(R.id.t_beneift1);
        TextView benefit2_t = (TextView) hintDialog.findViewById(R.id.t_beneift2);
        TextView benefit3_t = (TextView) hintDialog.findViewById(R.id.t_beneift3);
        TextView benefit4_t = (TextView) hintDialog.findViewById(R.id.t_beneift4);
        TextView benefit5_t = (TextView) hintDialog.findViewById(R.id.t_beneift5);
        TextView benefit6_t = (TextView) hintDialog.findViewById(R.id.t_beneift6);

        setGothicFont(hintDialog, new int[]{R.id.t_heading, R.id.t_info, R.id.t_benefit_heading, R.id.t_beneift1,
                R.id.t_beneift2, R.id.t_beneift3, R.id.t_beneift4, R.id.t_beneift5, R.id.t_beneift6, R.id.b_ok});

        Button ok = (Button) hintDialog.findViewById(R.id.b_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("coachDriveNow", true);
                editor.commit();
                hintDialog.dismiss();

                if(sp.getBoolean("carInfo",false)){
                    if(sp.getBoolean("location",false)){
                        if(sp.getBoolean("route",false)){
                            if(!sp.getBoolean("homeLocation",false))
                                showDialog("We recommend to save your home location", false);
                        }else {
                            snackBarOnly("Routes not added,So please use dynamic selection of routes");
                        }
                    }else {
                        snackBarOnly("Locations not added");
                        showDialog("We recommend to save all your favourite locations", false);
                    }
                }else {
                    snackBarOnly("Car info  not updated");
                    showDialog("Please provide your car details to offer ride", false);
                }
            }
        });

        heading_t.setText(heading);
        infoImage.setImageResource(R.drawable.drive);
        info_t.setText(info);

        h_benefit.setText(benefits_h);
        benefit1_t.setText(benefits1);
        benefit2_t.setText(benefits2);
        benefit3_t.setText(benefits3);
        benefit4_t.setText(benefits4);
        benefit5_t.setText(benefits5);
        benefit6_t.setText(benefits6);
        // benefits5 and benefits6 are empty strings, so their rows are hidden rather than shown
        // blank.
        benefit5_t.setVisibility(View.GONE);
        benefit6_t.setVisibility(View.GONE);

        hintDialog.show();
    }

    /**
     * Empties both route lists together so their index alignment holds. Callers then either
     * refetch or leave the screen.
     */
    public void clearRoutes() {
        routeNameList.clear();
        routesList.clear();
    }

    /**
     * With home true, the dialog cannot be cancelled and has a single button relabelled CONTINUE.
     * Otherwise there is an Update button and a Cancel button that only closes the dialog, adding
     * a hint when car info exists. Both buttons that lead to ProfileActivity also finish the host
     * activity, so Back does not come back here.
     */
    private void showDialog(String information, Boolean home) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        if (home) {
            info.setCancelable(false);
            info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update, null));
            Button cancel = (Button) info.findViewById(R.id.bCancel);
            cancel.setText("CONTINUE");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.dismiss();
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                    getActivity().finish();
                }
            });
        } else {
            info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
            Button update = (Button) info.findViewById(R.id.bUpdate);
            update.setTypeface(containerFont);
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.dismiss();
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                    getActivity().finish();
                }
            });
            Button cancel = (Button) info.findViewById(R.id.bCancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.dismiss();
                    if (sp.getBoolean("carInfo", false)) {
                        snackBarOnly("Select new location and give details about trip.");
                    }
                }
            });
        }
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        setGothicFont(info, new int[]{R.id.t_info, R.id.bCancel});
        info.show();
    }

    @Override
    public void init(View v) {
        // Binds every view of frag_drive_first. The remaining code of init registers this fragment
        // as click listener and sets up the saved-route layout.
        bDriveMode = (Button) v.findViewById(R.id.bDriveMode);
        routeoption = (TextView) v.findViewById(R.id.route_option);
        time = (TextView) v.findViewById(R.id.dFirstTime);
        seats_available = (TextView) v.findViewById(R.id.dFirstSeats);
        plus = (TextView) v.findViewById(R.id.plus);
        minus = (TextView) v.findViewById(R.id.minus);
        troutename = (TextView) v.findViewById(R.id.d_route);
        newloc = (TextView) v.findViewById(R.id.newLoc);
        tdate = (TextView) v.findViewById(R.id.t_date);
        tCostScheme = (TextView) v.findViewById(R.id.tPayment);

        timePicker = (ImageView) v.findViewById(R.id.iclock);
        iDate = (ImageView) v.findViewById(R.id.i_date);
        iSelCost = (ImageView) v.findViewById(R.id.iPayment);
        iRoute = (ImageView) v.findViewById(R.id.i_route);
        start = (LinearLayout) v.findViewById(R.id.LL_source);
        dest = (LinearLayout) v.findViewById(R.id.LL_dest);
        LLdays = (LinearLayout) v.findViewById(R.id.LL_Days);
        LLdate = (LinearLayout) v.findViewById(R.id.LL_Date);
        LLexclude = (LinearLayout) v.findViewById(R.id.LL_exclude);
        LLOption = (LinearLayout) v.findViewById(R.id.LL_Option);
        LLCostScheme = (LinearLayout) v.findViewById(R.id.ll_payment_option);

        routeAdoh = (LinearLayout) v.findViewById(R.id.LL_RouteAdoh);
        isource = (ImageView) v.findViewById(R.id.i_source);
        idest = (ImageView) v.findViewById(R.id.i_dest);
        iselroute = (ImageView) v.findViewById(R.id.i_sel_route);
        tsource = (TextView) v.findViewById(R.id.t_sourceadoh);
        tdest = (TextView) v.findViewById(R.id.t_destadoh);
        tOption = (TextView) v.findViewById(R.id.tOption);
        viewAtStart = v.findViewById(R.id.atStart);
        viewAfterDest = v.findViewById(R.id.afterDest);
        viewAfterDays = v.findViewById(R.id.viewAfterDays);

        repeat = (CheckBox) v.findViewById(R.id.ch_repeat);
        message = (EditText) v.findViewById(R.id.dFirstMessage);
        eRoute = (EditText) v.findViewById(R.id.e_route);
        tSunday = (TextView) v.findViewById(R.id.tSunday);
        tMonday = (TextView) v.findViewById(R.id.tMonday);
        tTuesday = (TextView) v.findViewById(R.id.tTuesday);
        tWednesday = (TextView) v.findViewById(R.id.tWednesday);
        tThursday = (TextView) v.findViewById(R.id.tThursday);
        tFriday = (TextView) v.findViewById(R.id.tFriday);
        tSaturday = (TextView) v.findViewById(R.id.tSaturday);
        tSundayex = (TextView) v.findViewById(R.id.tSundayex);
        tMondayex = (TextView) v.findViewById(R.id.tMondayex);
        tTuesdayex = (TextView) v.findViewById(R.id.tTuesdayex);
        tWednesdayex = (TextView) v.findViewById(R.id.tWednesdayex);
        tThursdayex = (TextView) v.findViewById(R.id.tThursdayex);
        tFridayex = (TextView) v.findViewById(R.id.tFridayex);
        tSaturdayex = (TextView) v.findViewById(R.id.tSaturdayex);
        tdate1 = (TextView) v.findViewById(R.id.tdate1);
        tdate2 = (TextView) v.findViewById(R.id.tdate2);
        tdate3 = (TextView) v.findViewById(R.id.tdate3);
        tdate4 = (TextView) v.findViewById(R.id.tdate4);
        tdate5 = (TextView) v.findViewById(R.id.tdate5);
        tdate6 = (TextView) v.findViewById(R.id.tdate6);
        tdate7 = (TextView) v.findViewById(R.id.tdate7);

        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) v.findViewById(R.id.LL_layout);
        tCostInfo = (TextView) v.findViewById(R.id.tCostInfo);
        iQues = (ImageView) v.findViewById(R.id.i_ques);
        LLCostInfo = (LinearLayout) v.findViewById(R.id.ll_CostInfo);

        // Saved before any change so that onActivityResult can put eRoute's background back.
        oldbackground = eRoute.getBackground();
        rouRL = (RelativeLayout) v.findViewById(R.id.RL_route_option);
        RLrepeat = (RelativeLayout) v.findViewById(R.id.RL_repeat);
        routeoption.setOnClickListener(this);

        tSunday.setOnClickListener(this);
        tMonday.setOnClickListener(this);
        tTuesday.setOnClickListener(this);
        tWednesday.setOnClickListener(this);
        tThursday.setOnClickListener(this);
        tFriday.setOnClickListener(this);
        tSaturday.setOnClickListener(this);
        tSundayex.setOnClickListener(this);
        tMondayex.setOnClickListener(this);
        tTuesdayex.setOnClickListener(this);
        tWednesdayex.setOnClickListener(this);
        tThursdayex.setOnClickListener(this);
        tFridayex.setOnClickListener(this);
        tSaturdayex.setOnClickListener(this);
        tdate.setOnClickListener(this);
        tdate1.setOnClickListener(this);
        tdate2.setOnClickListener(this);
        tdate3.setOnClickListener(this);
        tdate4.setOnClickListener(this);
        tdate5.setOnClickListener(this);
        tdate6.setOnClickListener(this);
        tdate7.setOnClickListener(this);
        isource.setOnClickListener(this);
        idest.setOnClickListener(this);
        iDate.setOnClickListener(this);
        troutename.setOnClickListener(this);
        iselroute.setOnClickListener(this);
        iRoute.setOnClickListener(this);
        iSelCost.setOnClickListener(this);
        tCostScheme.setOnClickListener(this);
        time.setOnClickListener(this);
        tCostInfo.setOnClickListener(this);
        iQues.setOnClickListener(this);

        newloc.setOnClickListener(this);
        plus.setOnClickListener(this);
        timePicker.setOnClickListener(this);
        // eRoute is display-only: it is neither focusable nor clickable.
        eRoute.setFocusable(false);
        eRoute.setClickable(false);
        minus.setOnClickListener(this);
        tOption.setOnClickListener(this);


        // The display starts at "1" to match the seat counter i = 1.
        seats_available.setText("1");
        newLocation = false;
        // Starts in saved-route mode: the route and repeat rows are shown, while the
        // source/destination rows and all repeat detail rows stay hidden until a tap reveals them.
        start.setVisibility(View.GONE);

        dest.setVisibility(View.GONE);
        viewAtStart.setVisibility(View.GONE);
        viewAfterDest.setVisibility(View.GONE);
        rouRL.setVisibility(View.VISIBLE);
        RLrepeat.setVisibility(View.VISIBLE);
        viewAfterDays.setVisibility(View.VISIBLE);

        newloc.setVisibility(View.GONE);
        LLdays.setVisibility(View.GONE);
        LLdate.setVisibility(View.GONE);
        LLOption.setVisibility(View.GONE);
        LLexclude.setVisibility(View.GONE);
        routeoption.setVisibility(View.GONE);
        routeAdoh.setVisibility(View.GONE);

        bDriveMode.setOnClickListener(this);
        repeat.setOnClickListener(this);
        // From here on, every change to tdate's text, including the ones made by setDate, reaches
        // afterTextChanged.
        tdate.addTextChangedListener(this);

        // Both settings of Constants.enableCostType hide the cost rows at start. LLCostInfo is
        // made visible only after a cost type is picked in onItemClick.
        if(Constants.enableCostType){
            LLCostScheme.setVisibility(View.GONE);
            LLCostInfo.setVisibility(View.GONE);
        }else {
            LLCostScheme.setVisibility(View.GONE);
            LLCostInfo.setVisibility(View.GONE);
        }

        // Monday to Friday (indices 1–5) start selected. iday = 5 matches the five entries, and
        // the circle_edittext backgrounds mark the chips as chosen.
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

        setGothicFont(v, new int[]{R.id.dFirstStartTime, R.id.dFirstTime, R.id.dFirstSeatsAvail, R.id.dFirstSeats,
                R.id.dFirstMessageH, R.id.dFirstMessage, R.id.ch_repeat, R.id.bDriveMode, R.id.tselect_route, R.id.route_option,
                R.id.d_route, R.id.newLoc, R.id.trepeat, R.id.textView5, R.id.tOption, R.id.tSunday, R.id.tMonday, R.id.tTuesday, R.id.tWednesday,
                R.id.tThursday, R.id.tFriday, R.id.tSaturday, R.id.dFirstDate,R.id.t_date, R.id.t_sourceadoh,
                R.id.t_destadoh, R.id.rFirstPickup, R.id.rFirstDrop, R.id.e_route, R.id.tSundayex, R.id.tMondayex, R.id.tTuesdayex,
                R.id.tWednesdayex, R.id.tThursdayex, R.id.tFridayex, R.id.tSaturdayex, R.id.tdate1, R.id.tdate2, R.id.tdate3,
                R.id.tdate4, R.id.tdate5, R.id.tdate6, R.id.tdate7,R.id.rOptionScheme,R.id.rOptionPayment,R.id.tPayment, R.id.tCostInfo});

        tsource.setOnClickListener(this);
        tdest.setOnClickListener(this);
        LLOption.setOnClickListener(this);


        // With saved routes present, repeat.performClick toggles the checkbox on and runs the
        // ch_repeat case. triggredViaCode must be set before LLOption.performClick so that the
        // option handler picks SCH2 automatically, whether the schemes are cached or fetched by
        // GetSchemes.
        if(sp.getBoolean("route",false)){
            repeat.performClick();
            triggredViaCode = true;
            LLOption.performClick();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        da.namefrag =getClass().getName();
        // Either the GPS or the network provider counts as location being on. The permission
        // result checks this flag before opening MapToAddLocation.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled)
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }

    @Override
    public void onClick(View view) {

        // Each case is keyed by the id of a view registered in init. Taps on unlisted ids fall
        // through and do nothing.
        switch (view.getId()) {

            case R.id.i_sel_route:
                // All three flags are cleared so that onItemClick reads the picked position as an
                // index into routeNameList.
                optionClicked= false;
                costTypeClicked=false;
                isNewRoute=false;
                showDialogWithLV(getActivity(), routeNameList);
                break;

            case R.id.bDriveMode:
                // Checks run in a fixed order: car info, a non-zero seat count, a date and time
                // not in the past, a selected route, then the repeat rules. Only the first failure
                // is reported.
                if (sp.getBoolean("carInfo", false)) {
                    if (!(seats_available.getText().equals("0"))) {
                        if (validDateTime()) {
                            if (selected != null && !selected.equals("")) {
                                // The two enableCostType blocks have complementary conditions, so
                                // exactly one of them runs, and both apply the same repeat rules.
                                if(Constants.enableCostType){
                                    if (!repeat.isChecked()) {
                                        if (cd.isConnectingToInternet()) {
                                            new makeRide().execute();
                                        } else
                                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                                    } else {
                                        // A repeating trip needs a scheme. For SCH1,
                                        // getSelectedDays must run first to rebuild selectedDays
                                        // from the tile backgrounds, and at least one date has to
                                        // remain selected. Other schemes submit without that
                                        // check.
                                        if (selCode != null) {
                                            if (selCode.equalsIgnoreCase("SCH1")) {
                                                getSelectedDays();

                                                if (selectedDays.size() > 0) {
                                                    if (cd.isConnectingToInternet()) {
                                                        new makeRide().execute();
                                                    } else
                                                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                } else
                                                    snackBarOnly("Select any one date");
                                            } else {
                                                if (cd.isConnectingToInternet()) {
                                                    new makeRide().execute();
                                                } else
                                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                            }
                                        } else {
                                            snackBarOnly("Please select scheme");
                                        }
                                    }
                                }
                                if(!Constants.enableCostType){
                                    if (!repeat.isChecked()) {
                                        if (cd.isConnectingToInternet()) {
                                            new makeRide().execute();
                                        } else
                                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                                    } else {
                                        if (selCode != null) {
                                            if (selCode.equalsIgnoreCase("SCH1")) {
                                                getSelectedDays();

                                                if (selectedDays.size() > 0) {
                                                    if (cd.isConnectingToInternet()) {
                                                        new makeRide().execute();
                                                    } else
                                                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                } else
                                                    snackBarOnly("Select any one date");
                                            } else {
                                                if (cd.isConnectingToInternet()) {
                                                    new makeRide().execute();
                                                } else
                                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                            }
                                        } else {
                                            snackBarOnly("Please select scheme");
                                        }
                                    }
                                }

                            } else {
                                snackBarOnly("Please select route");
                            }
                        } else
                            snackBarOnly("Select Valid Time and Date");
                    } else {
                        snackBarOnly("Please select seats");

                    }

                } else {
                    snackBarOnly("Car info  not updated");
                    showDialog("Please provide your car details to offer ride", false);
                }
                break;

            case R.id.d_route:
                optionClicked= false;
                costTypeClicked=false;
                isNewRoute=false;
                showDialogWithLV(getActivity(), routeNameList);
                break;

            case R.id.i_route:

                // The home and destination coordinates go to the route map. Its result comes back
                // as request code 3, where the line is parsed into lineString.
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

            case R.id.dFirstTime:
                // A tap on the time text forwards to the clock icon, so both open the same picker.
                timePicker.performClick();
                break;

            case R.id.ch_repeat:
                // Toggling repeat clears the shown scheme name and hides all detail rows, so a
                // scheme has to be picked again to reveal them. selCode itself keeps its value.
                tOption.setText("");
                if (repeat.isChecked()) {
                    LLOption.setVisibility(View.VISIBLE);
                    LLdate.setVisibility(View.GONE);
                    LLdays.setVisibility(View.GONE);
                    LLexclude.setVisibility(View.GONE);

                } else {
                    LLdays.setVisibility(View.GONE);
                    LLdate.setVisibility(View.GONE);
                    LLOption.setVisibility(View.GONE);
                    LLexclude.setVisibility(View.GONE);

                }
                break;

            case R.id.LL_Option:
                optionClicked= true;
                costTypeClicked=false;
                isNewRoute=false;

                // Schemes are fetched only while the static list is empty. With more than one
                // scheme, a list is shown, or SCH2 is taken when the click came from init. With
                // exactly one, position 0 is taken and the user is told.
                if(schemeName.size()<=0){
                    if (cd.isConnectingToInternet()) {
                        new GetSchemes().execute();

                    } else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");

                }else {

                    if(schemeName.size()>1) {

                        if (triggredViaCode){
                            setSchemeElement(true);
                            triggredViaCode = false;
                        }
                        else
                            dialogLV(this.getActivity(), schemeName);
                    }
                    else {
                        setSchemeElement(false);
                        snackBarOnly("Only one scheme is available now");
                    }
                }

                break;

            case R.id.tOption:
                optionClicked= true;
                costTypeClicked=false;
                isNewRoute=false;

                if(schemeName.size()<=0){
                    if (cd.isConnectingToInternet()) {
                        new GetSchemes().execute();

                    } else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");

                }else {

                    if(schemeName.size()>1) {

                        if (triggredViaCode){
                            setSchemeElement(true);
                            triggredViaCode = false;
                        }
                        else
                            dialogLV(this.getActivity(), schemeName);
                    }
                    else {
                        setSchemeElement(false);
                        snackBarOnly("Only one scheme is available now");
                    }
                }
                break;
            case R.id.tdate1:
                // The tile index 0–6 is passed so that checkToWarn can look up the tile's parity
                // in dateOddEven.
                checkToWarn(tdate1,0);

                break;

            case R.id.tdate2:
                checkToWarn(tdate2,1);
                break;

            case R.id.tdate3:
                checkToWarn(tdate3,2);
                break;

            case R.id.tdate4:
                checkToWarn(tdate4,3);
                break;

            case R.id.tdate5:
                checkToWarn(tdate5,4);
                break;

            case R.id.tdate6:
                checkToWarn(tdate6,5);
                break;

            case R.id.tdate7:
                checkToWarn(tdate7,6);
                break;

            case R.id.tSundayex:
                // A grey exclude chip means the weekday is still allowed. Tapping it adds weekday
                // 0 to excludeWeekDays and paints the chip and the matching strip tile orange.
                // Tapping it again removes the exclusion, but only while iexday is above zero,
                // which keeps the counter from going negative.
                if(tSundayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iexday++;
                    excludeWeekDays.add(0);
                    excludeDay(tSundayex,0,false);

                }else {

                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(0);
                        if (position >= 0)
                            excludeWeekDays.remove(position);

                        excludeDay(tSundayex,0,true);
                    }
                }
                break;

            case R.id.tMondayex:
                if(tMondayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iexday++;
                    excludeWeekDays.add(1);
                    excludeDay(tMondayex,1,false);
                }
                else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(1);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tMondayex,1,true);
                    }
                }
                break;

            case R.id.tTuesdayex:

                if(tTuesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(2);
                    excludeDay(tTuesdayex,2,false);
                }
                else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(2);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tTuesdayex,2,true);
                    }
                }
                break;

            case R.id.tWednesdayex:

                if(tWednesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iexday++;
                    excludeWeekDays.add(3);
                    excludeDay(tWednesdayex,3,false);
                }
                else {
                    if(iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(3);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tWednesdayex,3,true);
                    }
                }
                break;

            case R.id.tThursdayex:

                if (tThursdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iexday++;
                    excludeWeekDays.add(4);
                    excludeDay(tThursdayex,4,false);
                } else {
                    if(iexday !=0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(4);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tThursdayex,4,true);
                    }
                }
                break;

            case R.id.tFridayex:

                if (tFridayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iexday++;
                    excludeWeekDays.add(5);
                    excludeDay(tFridayex,5,false);
                } else {
                    if(iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(5);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tFridayex,5,true);
                    }
                }
                break;

            case R.id.tSaturdayex:

                if (tSaturdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iexday++;
                    excludeWeekDays.add(6);
                    excludeDay(tSaturdayex,6,false);
                } else {
                    if(iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(6);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tSaturdayex,6,true);
                    }
                }
                break;

            case R.id.tSunday:

                // Weekday chips toggle between grey and circle_edittext. The last chosen chip
                // cannot be cleared, which keeps iday at least 1 and weekDays non-empty for SCH2.
                if (tSunday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iday++;
                    weekDays.add(0);
                    tSunday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if(iday !=1) {
                        iday--;
                        int position = weekDays.indexOf(0);
                        if (position >= 0)
                            weekDays.remove(position);
                        tSunday.setBackgroundResource(R.drawable.circle_grey);
                    }else {
                        // Reached when the chip is the only one still chosen (iday == 1).
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;

            case R.id.tMonday:
                if (tMonday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iday++;
                    weekDays.add(1);
                    tMonday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if(iday !=1) {
                        iday--;
                        int position = weekDays.indexOf(1);
                        if (position >= 0)
                            weekDays.remove(position);
                        tMonday.setBackgroundResource(R.drawable.circle_grey);
                    }else {
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;

            case R.id.tTuesday:

                if (tTuesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iday++;
                    weekDays.add(2);
                    tTuesday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if(iday !=1) {
                        iday--;
                        int position = weekDays.indexOf(2);
                        if (position >= 0)
                            weekDays.remove(position);
                        tTuesday.setBackgroundResource(R.drawable.circle_grey);
                    }else {
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;

            case R.id.tWednesday:

                if (tWednesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iday++;
                    weekDays.add(3);
                    tWednesday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if(iday !=1) {
                        iday--;
                        int position = weekDays.indexOf(3);
                        if (position >= 0)
                            weekDays.remove(position);
                        tWednesday.setBackgroundResource(R.drawable.circle_grey);
                    }else {
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;

            case R.id.tThursday:

                if (tThursday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iday++;
                    weekDays.add(4);
                    tThursday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if(iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(4);
                        if (position >= 0)
                            weekDays.remove(position);
                        tThursday.setBackgroundResource(R.drawable.circle_grey);
                    }else {
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;

            case R.id.tFriday:

                if (tFriday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iday++;
                    weekDays.add(5);
                    tFriday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if(iday !=1) {
                        iday--;
                        int position = weekDays.indexOf(5);
                        if (position >= 0)
                            weekDays.remove(position);
                        tFriday.setBackgroundResource(R.drawable.circle_grey);
                    }else {
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;

            case R.id.tSaturday:

                if (tSaturday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
                    iday++;
                    weekDays.add(6);
                    tSaturday.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    if(iday != 1) {
                        iday--;
                        int position = weekDays.indexOf(6);
                        if (position >= 0)
                            weekDays.remove(position);
                        tSaturday.setBackgroundResource(R.drawable.circle_grey);
                    }else {
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;
            case R.id.tPayment:
                // The cost-type flag is set so that onItemClick reads the pick as a cost scheme.
                // The list is fetched when empty and shown straight away otherwise.
                optionClicked= false;
                costTypeClicked=true;
                isNewRoute=false;

                if(costSchemeName.size()<=0){
                    if (cd.isConnectingToInternet()) {
                        new GetCostSchemes().execute();

                    } else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");

                }else {
                    dialogLV(this.getActivity(), costSchemeName);
                }
                break;
            case R.id.iPayment:
                optionClicked= false;
                costTypeClicked=true;
                isNewRoute=false;

                if(costSchemeName.size()<=0){
                    if (cd.isConnectingToInternet()) {
                        new GetCostSchemes().execute();

                    } else
                        snackBarWithButton("No internet connection!", "TRY AGAIN");

                }else {
                    dialogLV(this.getActivity(), costSchemeName);

                }
                break;

            case R.id.route_option:
                // Switches back from new-location mode to saved-route mode, which is allowed only
                // when the "route" flag is stored. With repeat checked, the detail rows follow
                // selCode: SCH1 shows the date strip and exclusions, SCH2 shows the weekday chips,
                // and no scheme clears the shown name.
                if(sp.getBoolean("route",false)){
                    newLocation = false;
                    start.setVisibility(View.GONE);
                    dest.setVisibility(View.GONE);
                    viewAtStart.setVisibility(View.GONE);
                    viewAfterDest.setVisibility(View.GONE);
                    rouRL.setVisibility(View.VISIBLE);
                    newloc.setVisibility(View.VISIBLE);
                    RLrepeat.setVisibility(View.VISIBLE);

                    routeoption.setVisibility(View.INVISIBLE);
                    routeAdoh.setVisibility(View.GONE);

                    if (repeat.isChecked()) {
                        LLOption.setVisibility(View.VISIBLE);
                        if(selCode!=null && selCode.equalsIgnoreCase("SCH1")){
                            LLdate.setVisibility(View.VISIBLE);
                            LLexclude.setVisibility(View.VISIBLE);
                            LLdays.setVisibility(View.GONE);
                        }else if(selCode!=null && selCode.equalsIgnoreCase("SCH2")){
                            LLdate.setVisibility(View.GONE);
                            LLexclude.setVisibility(View.GONE);
                            LLdays.setVisibility(View.VISIBLE);
                        }else {
                            tOption.setText("");
                            LLdate.setVisibility(View.GONE);
                            LLexclude.setVisibility(View.GONE);
                            LLdays.setVisibility(View.GONE);

                        }
                    }else {
                        LLdays.setVisibility(View.GONE);
                        LLdate.setVisibility(View.GONE);
                        LLOption.setVisibility(View.GONE);
                        LLexclude.setVisibility(View.GONE);
                    }
                }else {
                    snackBarOnly("Please add routes in profile.");
                }

                break;

            case R.id.iclock:
                TimePickerDialog mTimePicker;
                // Opens in 12-hour mode (the false argument) at the time captured in onCreateView,
                // not at the last chosen time.
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Pads hr and mi for tripStartTime, while updateTime gets the raw values.
                        // For example, 7 and 3 become "07" and "03".
                        int m = selectedMinute;
                        int h = selectedHour;
                        if(m<10)
                            mi="0"+m;
                        else
                            mi=String.valueOf(m);

                        if(h<10)
                            hr="0"+h;
                        else
                            hr=String.valueOf(h);
                        updateTime(selectedHour, selectedMinute);
                    }
                }, hours, minutes, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

                break;

            case R.id.newLoc:
                // New-location mode shows the source/destination rows and hides the repeat rows.
                // makeRide then sends names and the drawn line, and sends no repeat settings.
                newLocation = true;
                start.setVisibility(View.VISIBLE);
                dest.setVisibility(View.VISIBLE);
                viewAtStart.setVisibility(View.VISIBLE);
                viewAfterDest.setVisibility(View.VISIBLE);
                newloc.setVisibility(View.INVISIBLE);
                routeoption.setVisibility(View.VISIBLE);
                RLrepeat.setVisibility(View.GONE);
                LLdays.setVisibility(View.GONE);
                LLOption.setVisibility(View.GONE);
                LLexclude.setVisibility(View.GONE);
                LLdate.setVisibility(View.GONE);
                rouRL.setVisibility(View.GONE);

                // The picked route row appears only when both source and destination texts are
                // filled.
                if (tdest.getText().toString().isEmpty() || tsource.getText().toString().isEmpty())
                    routeAdoh.setVisibility(View.GONE);
                else
                    routeAdoh.setVisibility(View.VISIBLE);
                break;

            case R.id.plus:
                // The counter stays within 1..7: at 7 a plus tap only shows the limit, and at 1 a
                // minus tap only shows the minimum.
                if (i != 7) {
                    i++;
                    seats_available.setText("" + i);
                } else
                    snackBarOnly("Maximum seat is 7");
                break;

            case R.id.minus:

                if (i == 0 || i == 1)
                    snackBarOnly("Minimum seat is 1");
                else {
                    i--;
                    seats_available.setText("" + i);
                }
                break;

            case R.id.tCostInfo:
                // Car details are required first. The slab-rate screen opens only when the slab
                // cost type (costSelected == 2) is chosen and receives the static slabRate list as
                // the "list" extra.
                if (sp.getBoolean("carInfo", false)) {
                    if(costSelected==2){
                        Intent i = new Intent(getActivity(),SlabRateActivity.class);
                        i.putExtra("list",slabRate);
                        startActivity(i);
                    }
                } else {
                    showDialog("Please provide your car details to offer ride", false);
                }
                break;
            case R.id.i_ques:
                if (sp.getBoolean("carInfo", false)) {
                    if(costSelected==2){
                        Intent i = new Intent(getActivity(),SlabRateActivity.class);
                        i.putExtra("list",slabRate);
                        startActivity(i);
                    }
                } else {
                    showDialog("Please provide your car details to offer ride", false);
                }
                break;
        }
    }

    /**
     * Converts the 0-based weekday (0 = Sunday) to Calendar.DAY_OF_WEEK (1 = Sunday) before
     * repainting. For example, Wednesday 3 becomes 4.
     */
    private void excludeDay(TextView t,int position,Boolean revert) {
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
     * The strip covers seven consecutive days, so each DAY_OF_WEEK value occurs once in dayList,
     * and indexOf gives the tile. A strip starting on Thursday has dayList [5,6,7,1,2,3,4], so
     * excluding Sunday (1) hits index 3, which is tdate4. If the strip was never built, indexOf
     * returns -1 and only the chip changes.
     */
    private void changeDateAndExclude(Boolean revert, TextView t,int day) {
        if(!revert){
            if(dayList.indexOf(day)==0){
                // The tile's state is saved before it is painted orange, so that the revert branch
                // knows whether to restore grey or selected.
                td1 = tdate1.getBackground().getConstantState();
                tdate1.setBackgroundResource(R.drawable.circle_orange);
            }else if(dayList.indexOf(day)==1){
                td2 = tdate2.getBackground().getConstantState();
                tdate2.setBackgroundResource(R.drawable.circle_orange);
            }else if(dayList.indexOf(day)==2){
                td3 = tdate3.getBackground().getConstantState();
                tdate3.setBackgroundResource(R.drawable.circle_orange);
            }else if(dayList.indexOf(day)==3){
                td4 = tdate4.getBackground().getConstantState();
                tdate4.setBackgroundResource(R.drawable.circle_orange);
            }else if(dayList.indexOf(day)==4){
                td5 = tdate5.getBackground().getConstantState();
                tdate5.setBackgroundResource(R.drawable.circle_orange);
            }else if(dayList.indexOf(day)==5){
                td6 = tdate6.getBackground().getConstantState();
                tdate6.setBackgroundResource(R.drawable.circle_orange);
            }else if(dayList.indexOf(day)==6){
                td7 = tdate7.getBackground().getConstantState();
                tdate7.setBackgroundResource(R.drawable.circle_orange);
            }
            t.setBackgroundResource(R.drawable.circle_orange);

        }
        else {
            // Revert restores each tile from its saved state and puts the chip back to grey.
            if(dayList.indexOf(day)==0){
                if(td1.equals(getDrawable(R.drawable.circle_grey))){
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                }else {
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
                }
            }else if(dayList.indexOf(day)==1){
                if(td2.equals(getDrawable(R.drawable.circle_grey))){
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                }else {
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
                }
            }else if(dayList.indexOf(day)==2){
                if(td3.equals(getDrawable(R.drawable.circle_grey))){
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                }else {
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
                }
            }else if(dayList.indexOf(day)==3){
                if(td4.equals(getDrawable(R.drawable.circle_grey))){
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                }else {
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
                }
            }else if(dayList.indexOf(day)==4){
                if(td5.equals(getDrawable(R.drawable.circle_grey))){
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                }else {
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
                }
            }else if(dayList.indexOf(day)==5){
                if(td6.equals(getDrawable(R.drawable.circle_grey))){
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                }else {
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
                }
            }else if (dayList.indexOf(day)==6){
                if(td7.equals(getDrawable(R.drawable.circle_grey))){
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                }else {
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
                }
            }
            t.setBackgroundResource(R.drawable.circle_grey);

        }
    }

    /**
     * When the tile's parity matches the car registration parity stored under carReg, selectDate
     * handles the tap. On a mismatch, a grey tile asks for confirmation, a selected tile goes back
     * to grey, and an orange tile is left alone because exclusions are changed through the weekday
     * chips. A carReg that is neither "odd" nor "even" makes the tap do nothing.
     */
    private void checkToWarn(TextView t,int position) {
        if(sp.getString("carReg","").equalsIgnoreCase("odd")) {
            if(dateOddEven.get(position).equalsIgnoreCase("odd")){
                selectDate(t);
            } else {

                if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    showDialogForDate("Your car registration number is odd." +
                            " Are you sure to add this date for drive?",t);
                }
                else if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
                    t.setBackgroundResource(R.drawable.circle_grey);
                }
                else {
                    snackBarOnly("Change it in day exclude");
                }
            }


        } else if(sp.getString("carReg","").equalsIgnoreCase("even")) {
            if(dateOddEven.get(position).equalsIgnoreCase("even")){
               selectDate(t);
            } else {
                if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    showDialogForDate("Your car registration number is even." +
                            " Are you sure to add this date for drive?",t);
                }
                else if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
                    t.setBackgroundResource(R.drawable.circle_grey);
                }
                else {
                    snackBarOnly("Change it in day exclude");
                }
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only a repeating SCH1 trip has a strip to rebuild. After changeDateSelected repaints all
        // seven tiles for the new start date, the stored exclusions are painted again so they are
        // not lost.
        if (!tdate.getText().toString().isEmpty() && repeat.isChecked() && selCode != null
                && selCode.equalsIgnoreCase("SCH1")) {
            changeDateSelected();

            for(int i = 0 ; i < excludeWeekDays.size() ; i++) {

                int p = excludeWeekDays.get(i);
                if (p == 0) {
                    excludeDay(tSundayex, 0, false);

                } else if (p == 1) {
                    excludeDay(tMondayex, 1, false);

                } else if (p == 2) {
                    excludeDay(tTuesdayex, 2, false);

                } else if(p==3) {
                    excludeDay(tWednesdayex, 3, false);

                }else if(p==4) {
                    excludeDay(tThursdayex, 4, false);

                }else if(p==5) {
                    excludeDay(tFridayex, 5, false);

                }
                else if(p==6) {
                    excludeDay(tSaturdayex, 6, false);

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the new-route map started from the location dialog, which returns "name".
        // Request 3 is the line picked from the i_route map. Results other than RESULT_OK are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    String name = data.getStringExtra("name");
                    if (name != null) {
                        // With no cached routes, Getroutes reloads them and selects the one named
                        // name in its onPostExecute. Otherwise the name is looked up directly, and
                        // a name that cannot be found clears the caches and leaves the screen.
                        if (routesList.size() <= 0) {
                            if (cd.isConnectingToInternet()) {
                                new Getroutes(name).execute();
                            } else {
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                                getActivity().onBackPressed();
                            }
                        } else if (routeNameList.contains(name)) {
                            // The index from routeNameList also indexes routesList because both
                            // lists are kept aligned.
                            int position = routeNameList.indexOf(name);
                            if (position != -1) {
                                updateText(position, troutename, routeNameList);
                                selected = routesList.get(position);
                            } else {
                                clearRoutes();
                                getActivity().onBackPressed();
                            }
                        } else {
                            clearRoutes();
                            getActivity().onBackPressed();
                        }
                    } else {
                        snackBarOnly("Error");
                        clearRoutes();
                        getActivity().onBackPressed();
                    }
                    break;
                }

                case 3:
                    try {
                        // each entry is "[lng,lat]"
                        String[] route = data.getStringArrayExtra("lines");
                        // Brackets are stripped before the split. "[10.5,20.25]" becomes
                        // "10.5,20.25", giving lng 10.5 and lat 20.25, which are then put back
                        // together as the JSON pair [10.5,20.25].
                        ArrayList<String> point = new ArrayList<>();
                        for (int j = 0; j < route.length; j++) {
                            point.add(route[j].replaceAll("\\[", "").replaceAll("\\]", ""));
                        }
                        double[] lng = new double[point.size()];
                        double[] lat = new double[point.size()];
                        for (int n = 0; n < point.size(); n++) {
                            String[] lngLat = point.get(n).split(",");
                            lng[n] = Double.parseDouble(lngLat[0]);
                            lat[n] = Double.parseDouble(lngLat[1]);
                        }
                        lineString = new JSONArray();
                        for (int x = 0; x < lat.length; x++) {
                            points = new JSONArray();
                            points.put(lng[x]);
                            points.put(lat[x]);
                            lineString.put(points);
                        }
                        // A line needs at least two points; one point means the route covers no
                        // distance. An accepted line sets setRoute, shows the map preview icon and
                        // restores eRoute's background.
                        if (lineString.length() > 1) {
                            setRoute = true;
                            iRoute.setImageResource(R.mipmap.mappreview);
                            eRoute.setBackgroundDrawable(oldbackground);
                        } else {
                            snackBarOnly("Selected route distance is 0 km. Select different route");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * The positive button opens the system location-source settings screen; Cancel only closes the
     * alert.
     */
    public void showSettingsAlert() {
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        posi = position;
        // Provider state is read again here as well as in onResume, so the flag is current when a
        // location flow starts.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled)
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The flags decide which list position refers to. isNewRoute means location pickers, where
        // the positions match RideFirstFrag.locList because the sentinel was removed from the name
        // list. No flag means routes, optionClicked means schemes, and costTypeClicked means cost
        // types.
        if(isNewRoute){
            if(isSourceClicked){
                lngSrc = RideFirstFrag.locList.get(position).getLongitude();
                latSrc = RideFirstFrag.locList.get(position).getLatitude();
                updateText(position, esource, RideFirstFrag.locNameList);
            }else if(isDestClicked){
                lngDst = RideFirstFrag.locList.get(position).getLongitude();
                latDst = RideFirstFrag.locList.get(position).getLatitude();
                updateText(position, edest, RideFirstFrag.locNameList);
            }
        } else {
            if(!optionClicked && !costTypeClicked) {
                // The sentinel starts the new-route flow. Locations are fetched when none are
                // cached, and at least two are needed to make a route.
                if (routeNameList.get(position).equalsIgnoreCase("Add New Route")) {
                    if (RideFirstFrag.locList.size() == 0) {
                        if (cd.isConnectingToInternet()) {
                            new GetLocations().execute();
                        } else
                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                    } else {
                        if (RideFirstFrag.locList.size() > 1) {
                            showDialogwithLoc(RideFirstFrag.locNameList);
                        } else {
                            snackBarOnly("Please add minimum two locations");
                        }
                    }
                } else {

                    updateText(position, troutename, routeNameList);
                    selected = routesList.get(position);
                }
            }else {
                if(optionClicked && !costTypeClicked){
                    tOption.setText(schemeName.get(position));
                    tOption.setTextColor(getResources().getColor(R.color.green));
                    selCode = schemeCode.get(position);
                    // SCH1 shows the exclusion chips and builds the strip, then repaints the
                    // stored exclusions onto it. SCH2 shows the weekday chips. Any other code only
                    // shows a message, but selCode still holds that code.
                    if(selCode.equalsIgnoreCase("SCH1")){
                        LLdays.setVisibility(View.GONE);
                        LLexclude.setVisibility(View.VISIBLE);
                        changeDateSelected();

                        for(int i = 0 ; i < excludeWeekDays.size() ; i++) {

                            int p = excludeWeekDays.get(i);
                            if (p == 0) {
                                excludeDay(tSundayex, 0, false);

                            } else if (p == 1) {
                                excludeDay(tMondayex, 1, false);

                            } else if (p == 2) {
                                excludeDay(tTuesdayex, 2, false);

                            } else if(p==3) {
                                excludeDay(tWednesdayex, 3, false);

                            }else if(p==4) {
                                excludeDay(tThursdayex, 4, false);

                            }else if(p==5) {
                                excludeDay(tFridayex, 5, false);

                            }
                            else if(p==6) {
                                excludeDay(tSaturdayex, 6, false);

                            }
                        }
                    }else if(selCode.equalsIgnoreCase("SCH2")){
                        LLdays.setVisibility(View.VISIBLE);
                        LLexclude.setVisibility(View.GONE);
                        LLdate.setVisibility(View.GONE);
                    }
                    else {
                        snackBarOnly("Will be available in next update.");
                    }

                }else {
                    tCostScheme.setText(costSchemeName.get(position));
                    tCostScheme.setTextColor(getResources().getColor(R.color.green));
                    // Cost code 2 selects slab rates and shows the help icon that opens
                    // SlabRateActivity. Any other code sets costSelected to 1.
                    if(costSchemeCode.get(position)==2){
                        costSelected=2;
                        tCostInfo.setHint("Slab rates will be applied for each riders in the car");
                        iQues.setVisibility(View.VISIBLE);

                    }else {
                        costSelected=1;
                        tCostInfo.setHint("Trip Cost will be calculated according to your car mileage and other factors.");
                        iQues.setVisibility(View.GONE);

                    }
                    LLCostInfo.setVisibility(View.VISIBLE);
                }
            }
        }
        // Closes whichever list dialog was stored in mDialog last.
        mDialog.dismiss();
    }

    private void showDialogwithLoc(ArrayList<String> locList) {
        // From here on, list picks fill the source and destination until OK starts the map, or
        // until a route-list opener clears the flag.
        isNewRoute= true;
        final Dialog info = new Dialog(getActivity());
        // loclis is the same object as the list passed in, so the removal edits
        // RideFirstFrag.locNameList itself. Since "Add New Location" was appended after the sorted
        // names, removing it lines the names up with RideFirstFrag.locList.
        ArrayList<String> loclis = locList;
        if(loclis.contains("Add New Location")){
            int position = loclis.indexOf("Add New Location");
            if(position!=-1)
                loclis.remove(position);
        }
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(true);
        info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_route_add, null));
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);

        // The esource and edest fields are pointed at this dialog's views so that onItemClick
        // writes the picked names into them.
        esource = (TextView) info.findViewById(R.id.e_source);
        edest = (TextView) info.findViewById(R.id.e_dest);
        ImageView source = (ImageView) info.findViewById(R.id.i_sel_route);
        ImageView dest = (ImageView) info.findViewById(R.id.i_to);

        tInfo.setText("Select Locations");

        setGothicFont(info,new int[]{R.id.t_info,R.id.bCancel,R.id.e_dest,R.id.e_source,R.id.rFirstDrop});

        esource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isSourceClicked = true;
                isDestClicked=false;
                showDialogWithLV(getActivity(), loclis);
            }
        });

        edest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isSourceClicked = false;
                isDestClicked = true;

                showDialogWithLV(getActivity(), loclis);
            }
        });

        source.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSourceClicked = true;
                isDestClicked=false;

                showDialogWithLV(getActivity(), loclis);
            }
        });

        dest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSourceClicked = false;
                isDestClicked = true;

                showDialogWithLV(getActivity(), loclis);
            }
        });


        Button ok = (Button) info.findViewById(R.id.bCancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK needs both locations, different names (ignoring case), and a "Source To Dest"
                // name not already in routesList. Two locations called "Home" and "Office" give
                // "Home To Office". On success the map opens with request code 1 and fromDrive
                // set.
                Boolean flag = true;

                    String source = esource.getText().toString().trim();
                    String dest = edest.getText().toString().trim();

                    if(!source.isEmpty()){
                        if(!dest.isEmpty()){
                            if(!source.equalsIgnoreCase(dest)){
                                String routenam = source+" To "+dest;
                                for(Routes route : routesList){
                                    if(route.getName().equalsIgnoreCase(routenam)){
                                        flag = false;
                                    }
                                }
                                if(flag){
                                    isNewRoute= false;
                                    Bundle d = new Bundle();
                                    d.putString("name", routenam);
                                    d.putDouble("homelat", latSrc);
                                    d.putDouble("homelon", lngSrc);
                                    d.putDouble("destlat", latDst);
                                    d.putDouble("destlng", lngDst);
                                    d.putBoolean("fromDrive",true);

                                    Intent r = new Intent(getActivity(), MapRouteActivity2.class);
                                    r.putExtras(d);
                                    startActivityForResult(r, 1);
                                    info.dismiss();
                                }else {

                                    snackBarOnly("Route already available. Please select different locations");
                                }
                            }else {
                                snackBarOnly("Please select different locations");
                            }

                        }else {
                            snackBarOnly("Please select location");
                        }
                    }else {
                        snackBarOnly("Please select location");
                    }
            }
        });
        info.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1) {

            // While the permission is still missing, a denial that needs a rationale is recorded
            // in sp2 and explained. Without a rationale, the permission is requested again unless
            // a denial was recorded, in which case the user is pointed to app settings.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    editor2.putBoolean("locationPermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialog("Location Permission Denied", this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1,
                            "Without this permission the app is unable to add new location. Are you sure you want to deny this permission?");
                } else {
                    if (!sp2.getBoolean("locationPermDenied", false))
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                1);
                    else
                        showDialogForDeniedPerm(getActivity(), "To add new location, turn on location permissions in app settings.");
                }
            } else {
                // We now have permission to use the location
                if (isGPSEnabled) {
                    // With permission granted and a location provider on, the add-location map
                    // opens with zero coordinates and the current location names. Request code 4
                    // is used.
                    Intent in = new Intent(getActivity(), MapToAddLocation.class);
                    Bundle b = new Bundle();
                    b.putDouble("latitude", 0);
                    b.putDouble("longitude", 0);
                    b.putStringArrayList("locs", RideFirstFrag.locNameList);
                    b.putBoolean("view", false);
                    b.putBoolean("return",true);
                    in.putExtras(b);
                    mDialog.dismiss();
                    startActivityForResult(in, 4);
                } else {
                    showSettingsAlert();
                }
            }
        }
    }
    /**
     * Builds seven consecutive days starting at tdate's date and paints each tile by comparing its
     * parity with carReg. Parity comes from the day of the month, not from the position in the
     * strip: starting on the 30th of a 31-day month gives even, odd (31), odd (1), even (2).
     */
    private void changeDateSelected() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM", Locale.US);
        Date convertedDate ;

        try {
            dateUi.clear();dateJson.clear();
            dateOddEven.clear();dayList.clear();

            Calendar c = Calendar.getInstance();
            // "dd/MM/yyyy" also parses setDate's unpadded "d/M/yyyy" text, because numeric fields
            // accept fewer digits.
            convertedDate = sdf1.parse(tdate.getText().toString());
            String d = sdf.format(convertedDate);
            c.setTime(convertedDate);
            Date yourDate = new Date();
            for(int i=  0;i<7;i++){
                Date d1= c.getTime();
                dateUi.add(sdf2.format(d1));
                dateJson.add(sdf.format(d1));
                // Records the Calendar weekday of each tile so that exclusions can find their tile
                // later.
                dayList.add(c.get(Calendar.DAY_OF_WEEK));
                if(c.get(Calendar.DAY_OF_MONTH)%2==0)
                    dateOddEven.add("even");
                else
                    dateOddEven.add("odd");
                // Calendar.add carries over into the next month or year, so the strip crosses
                // month ends correctly.
                c.add(Calendar.DATE,1);
            }

            tdate1.setText(dateUi.get(0));
            tdate2.setText(dateUi.get(1));
            tdate3.setText(dateUi.get(2));
            tdate4.setText(dateUi.get(3));
            tdate5.setText(dateUi.get(4));
            tdate6.setText(dateUi.get(5));
            tdate7.setText(dateUi.get(6));

            // An odd carReg selects the odd days and greys the even ones; an even carReg does the
            // reverse. Any other value leaves the backgrounds unchanged and asks the user to check
            // the registration.
            if(sp.getString("carReg","").equalsIgnoreCase("odd")){
                if(dateOddEven.get(0).equalsIgnoreCase("odd")){
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
                }else{
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                }
                if(dateOddEven.get(1).equalsIgnoreCase("odd")){
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
                }else{
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                }
                if(dateOddEven.get(2).equalsIgnoreCase("odd")){
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
                }else{
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                }
                if(dateOddEven.get(3).equalsIgnoreCase("odd")){
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
                }else{
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                }
                if(dateOddEven.get(4).equalsIgnoreCase("odd")){
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
                }else{
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                }
                if(dateOddEven.get(5).equalsIgnoreCase("odd")){
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
                }else{
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                }
                if(dateOddEven.get(6).equalsIgnoreCase("odd")){
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
                }else{
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                }

            }else if(sp.getString("carReg","").equalsIgnoreCase("even")){
                if(dateOddEven.get(0).equalsIgnoreCase("odd")){
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                }else{
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
                }
                if(dateOddEven.get(1).equalsIgnoreCase("odd")){
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                }else{
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
                }
                if(dateOddEven.get(2).equalsIgnoreCase("odd")){
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                }else{
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
                }
                if(dateOddEven.get(3).equalsIgnoreCase("odd")){
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                }else{
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
                }
                if(dateOddEven.get(4).equalsIgnoreCase("odd")){
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                }else{
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
                }
                if(dateOddEven.get(5).equalsIgnoreCase("odd")){
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                }else{
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
                }
                if(dateOddEven.get(6).equalsIgnoreCase("odd")){
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                }else{
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
                }
            }else {
                snackBarOnly("Please check your car Registration number.");
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The strip row is shown even when parsing failed, in which case it keeps its previous
        // texts.
        LLdate.setVisibility(View.VISIBLE);

    }

    /**
     * Stores the raw time in h, m and selTime, then builds 12-hour text. 14:05 gives "2:05 PM",
     * 0:30 gives "12:30 AM", and 12:00 gives "12:00 PM".
     */
    private void updateTime(int hours, int minutes) {
        h = hours;
        m = minutes;
        selTime = h+":"+m;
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

        String min = "";
        if (minutes < 10)
            min = "0" + minutes;
        else
            min = String.valueOf(minutes);

        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date currentDate1 = dateFormat.parse(date);
            // The unpadded in_* text parses the same way as the padded date, so equal days compare
            // equal.
            Date currentDate = dateFormat.parse(in_year+"-"+(in_month+1)+"-"+in_day);

            // On today's date, a time earlier than currTime clears the text and warns, while the
            // same or a later time is shown. A later date accepts any time. An earlier date leaves
            // the time text as it was.
            if (currentDate1.equals(currentDate)) {
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm");
                Date selTime1 = dateFormat1.parse(selTime);
                Date currTim = dateFormat1.parse(currTime);

                if (selTime1.before(currTim)) {
                    time.setText("");
                    snackBarOnly("Please set Valid Time");
                }

                if (selTime1.after(currTim) || selTime1.equals(currTim)) {
                    aTime = hours + ":" + min + " " + timeSet;
                    time.setText(aTime);
                }
            }

            if (currentDate1.after(currentDate)) {
                aTime = hours + ":" + min + " " + timeSet;
                time.setText(aTime);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static nested picker. It reads the static year, month and cday for its start, and onDateSet
     * passes the pick back only through the static fields and setDate.
     */
    public static class DatePickerFrag extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatePickerDialog datepick = new DatePickerDialog(getActivity(), this, year, month, cday);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                // The minimum is set one second before the present moment (the year is set to the
                // current year, which changes nothing), so earlier days cannot be picked while
                // today stays selectable.
                datepick.getDatePicker().setMinDate(cal.getTimeInMillis() - 1000);
            }
            return datepick;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Stores the pick with a 0-based month, then lets setDate update the text, which fires
            // afterTextChanged.
            yr = year;
            mon = monthOfYear;
            day = dayOfMonth;
            setDate();
        }

        public void getText() {

        }


    }

    private void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerFrag();
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }
    /**
     * Writes the unpadded display text and the padded JSON date. A day of 5 with mon 2 shows
     * "5/3/…" and stores "…-03-05".
     */
    private static void setDate() {
        tdate.setText( day + "/" + (mon+1)+"/"+yr);

        String mmm;

        if(mon+1<10)
            mmm= "0"+(mon+1);
        else
            mmm= String.valueOf((mon+1));
        String ddd;

        if(day<10)
            ddd= "0"+day;
        else
            ddd= String.valueOf(day);
        date=yr+"-"+mmm+"-"+ddd;
    }

    private void dialogLV(Context con, List<String> list) {
        // Stores the dialog in mDialog so that onItemClick can dismiss it, and routes the row
        // picks to onItemClick through this fragment.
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
                // Every row is drawn in green with containerFont.
                text.setTextColor(getResources().getColor(R.color.green));
                text.setTypeface(containerFont);
                return view;
            }
        };

        mListView.setAdapter(aa);
        mDialog.show();
    }

    /**
     * Tile n maps to dateJson[n], so selectedDays keeps the strip order. This needs the strip to
     * have been built by changeDateSelected.
     */
    private void getSelectedDays() {
        selectedDays.clear();

        if(tdate1.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(0));

        if(tdate2.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(1));

        if(tdate3.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(2));

        if(tdate4.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(3));

        if(tdate5.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(4));

        if(tdate6.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(5));

        if(tdate7.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            selectedDays.add(dateJson.get(6));
    }

    /**
     * Applies the same rules as updateTime but only returns the verdict. The chosen date must be
     * today with a time at or after currTime, or any later day. A parse failure leaves the result
     * false.
     */
    private boolean validDateTime() {
        Boolean valid = false;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date sdate = dateFormat.parse(date);
            Date cdate = dateFormat.parse(in_year+"-"+(in_month+1)+"-"+in_day);

            if (sdate.equals(cdate)) {
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("HH:mm");
                Date sTime = dateFormat1.parse(selTime);
                Date cTime = dateFormat1.parse(currTime);
                if (sTime.after(cTime) || sTime.equals(cTime))
                    valid = true;
            } else if (sdate.after(cdate))
                valid = true;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Blocking notice with a single OKAY button that only closes it.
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
     * Zeroes the static map coordinates so the next trip starts without them.
     */
    private void resetValues(){
        homlat = 0.0;
        homlon = 0.0;
        destlat = 0.0;
        destlon = 0.0;
    }

    /**
     * With true, SCH2 is chosen when the list contains it; otherwise selCode and the shown text
     * stay as they were. With false, the first scheme is taken. The detail rows are then laid out
     * for the resulting selCode, as in onItemClick.
     */
    private void setSchemeElement(Boolean triggredViaCode) {
        int position=0;
        if(triggredViaCode) {
            position = schemeCode.indexOf("SCH2");
            if(position!=-1){
                tOption.setText(schemeName.get(position));
                selCode = schemeCode.get(position);

            }
        }
        else {
            tOption.setText(schemeName.get(position));
            selCode = schemeCode.get(position);

        }
        tOption.setTextColor(getResources().getColor(R.color.green));
        if(selCode!=null){
            if(selCode.equalsIgnoreCase("SCH1")){
                LLdays.setVisibility(View.GONE);
                LLexclude.setVisibility(View.VISIBLE);
                changeDateSelected();

                for(int i = 0 ; i < excludeWeekDays.size() ; i++) {

                    int p = excludeWeekDays.get(i);
                    if (p == 0) {
                        excludeDay(tSundayex, 0, false);

                    } else if (p == 1) {
                        excludeDay(tMondayex, 1, false);

                    } else if (p == 2) {
                        excludeDay(tTuesdayex, 2, false);

                    } else if(p==3) {
                        excludeDay(tWednesdayex, 3, false);

                    }else if(p==4) {
                        excludeDay(tThursdayex, 4, false);

                    }else if(p==5) {
                        excludeDay(tFridayex, 5, false);

                    }
                    else if(p==6) {
                        excludeDay(tSaturdayex, 6, false);

                    }
                }
            }else if(selCode.equalsIgnoreCase("SCH2")){
                LLdays.setVisibility(View.VISIBLE);
                LLexclude.setVisibility(View.GONE);
                LLdate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves a drawn route to the user's route list. Success clears the cached routes and profile
     * data, and sets the "route" flag so later screens treat routes as present.
     */
    private class SaveRoute extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Connect and read timeouts are 8000 ms each; a timeout is reported through
            // runOnUiThread.
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/routes");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            try {
                JSONObject jobj = new JSONObject();
                JSONObject dat = new JSONObject();

                // Sends one route with the source and destination names and lineString as its
                // "userRoute" points.
                dat.put("name", routeName);
                dat.put("type", "preference");
                dat.put("primary", true);
                dat.put("local", false);
                dat.put("sourceName", sourceName );
                dat.put("destinationName", destName);
                dat.put("userRoute",lineString);

                JSONArray route = new JSONArray();
                route.put(dat);
                jobj.put("routes", route);

                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resp = response.getEntity();
                String respon = EntityUtils.toString(resp);

                JSONObject json = new JSONObject(respon);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));

                // The server error text is kept only when neither the code nor the status reports
                // success.
                if (code != 200 && !status.equalsIgnoreCase("success")) {
                    error = json.getString("error");
                }
            } catch (final ConnectTimeoutException | SocketTimeoutException ee) {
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

            if (code == 200 && status.equals("success")) {
                clearRoutes();
                ProfileFrag pf = new ProfileFrag();
                pf.clearProfileData();
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("route", true);
                editor.commit();
            } else {
                snackBarOnly(error);
            }
        }
    }

    /**
     * Creates the trip. onPreExecute blocks the screen with pg, doInBackground POSTs the JSON, and
     * onPostExecute reads the shared code and status.
     */
    private class makeRide extends AsyncTask<Void, Void, Void> {
        String alert = "";
        String error = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pg = new ProgressDialog(getActivity());
            pg.setIndeterminate(false);
            pg.setMessage("Please wait...");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.rideshare.example/api/v1/trip/driver");
            // Clearing code and status first keeps an earlier task's 200 from being read as this
            // trip's success when the request fails.
            code = 0;
            status = "";
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            try {
                JSONObject jobj = new JSONObject();

                jobj.put("userId", sp.getString("userId", null));

                // New-location trips send names, the drawn line and the eRoute text, with
                // "changed" true. Saved-route trips send routeId and the route's fields, plus the
                // repeat settings when repeat is checked.
                if (newLocation) {
                    jobj.put("sourceName", sourceName);
                    jobj.put("destinationName", destName);
                    jobj.put("route",lineString);

                    jobj.put("tripName",eRoute.getText().toString());
                    jobj.put("changed",true);
                } else {
                   jobj.put("routeId",selected.getId());
                    jobj.put("sourceName", selected.getSource());
                    jobj.put("destinationName", selected.getDestination());
                    jobj.put("tripName",selected.getName());
                    jobj.put("changed",false);
                        if (repeat.isChecked()) {
                            jobj.put("repeatFlag", true);
                            // SCH1 sends the excluded weekdays and the selected strip dates. SCH2
                            // sends the chosen weekdays. Both send the scheme code.
                            if (selCode.equalsIgnoreCase("SCH1")) {

                                JSONArray exweekDay = new JSONArray();
                                JSONArray oddevendays = new JSONArray();

                                for (int i = 0; i < excludeWeekDays.size(); i++) {
                                    exweekDay.put(excludeWeekDays.get(i));
                                }
                                jobj.put("excludeDays", exweekDay);


                                for (int i = 0; i < selectedDays.size(); i++) {
                                    oddevendays.put(selectedDays.get(i));
                                }

                                jobj.put("oddEvenDates", oddevendays);
                                jobj.put("scheme", selCode);

                            } else if(selCode.equalsIgnoreCase("SCH2")){

                                JSONArray weekDay = new JSONArray();

                                for (int i = 0; i < weekDays.size(); i++) {
                                    weekDay.put(weekDays.get(i));
                                }
                                jobj.put("weekDays", weekDay);
                                jobj.put("scheme", selCode);
                            }
                        } else {
                            jobj.put("repeatFlag", false);
                        }
                }
                // Both values of Constants.enableCostType send cost code 2.
                if(Constants.enableCostType)
                    jobj.put("costCalcCode", 2);
                else
                    jobj.put("costCalcCode", 2);
                jobj.put("seats", seats_available.getText().toString());
                // Joins the padded date and time, for example "…-03-05" with "09" and "05" gives
                // "…-03-05T09:05".
                jobj.put("tripStartTime", date + "T" + hr +":"+mi);

                if (!message.getText().toString().isEmpty())
                    jobj.put("message", message.getText().toString());


                Log.d("jobj",jobj.toString());
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resp = response.getEntity();
                String respon = EntityUtils.toString(resp);

                JSONObject json = new JSONObject(respon);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));

                // On success, the new tripId and an optional server message are kept for
                // onPostExecute.
                if (code == 200 && status.equalsIgnoreCase("success")) {
                    JSONObject data = json.getJSONObject("data");
                    dTripId = data.getString("tripId");
                    if(data.has("message")){
                        alert = data.getString("message");
                    }
                }

                if (code == 400 && status.equalsIgnoreCase("failure")) {
                    error = json.getString("error");
                }

            } catch (final ConnectTimeoutException | SocketTimeoutException ee) {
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
            pg.dismiss();

            // On success, the trip id is stored under "driverId", the coordinates are reset, and
            // DriveSelectRiders replaces this fragment with the seat count as "maxSeat".
            // commitAllowingStateLoss lets the replace go through even if state was already saved.
            if (code == 200 && status.equals("success")) {

                if(!alert.isEmpty())
                    snackBarOnly(alert);
                Bundle d = new Bundle();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("driverId", dTripId);
                editor.commit();

                resetValues();
                d.putString("maxSeat", String.valueOf(seats_available.getText()));
                DriveSelectRiders dsr = new DriveSelectRiders();
                dsr.setArguments(d);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        dsr).commitAllowingStateLoss();

            }  else if(code == 400 && status.equalsIgnoreCase("failure")) {
            // A 400 failure is reported as a duplicate trip on the same route; any other outcome
            // gives a generic snackbar.
            showDialogAlert("You cannot create another trip with same route before finishing or deleting the similar trip.");

            }else
                snackBarOnly("Could not create your trip");
        }
    }

    private class Getroutes extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String name="";

        /**
         * name is the route to select once the list has loaded; an empty name makes onPostExecute
         * leave the screen.
         */
        public Getroutes(String name) {
            this.name=name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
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
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/routeList");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resp = response.getEntity();
                String respon = EntityUtils.toString(resp);

                JSONObject details = new JSONObject(respon);
                status = details.getString("status");
                code = Integer.parseInt(details.getString("code"));

                // Rebuilds both static lists: clear, parse, sort routes by name ignoring case,
                // then copy the names in the same order and append the sentinel, which keeps the
                // indexes aligned.
                if (code == 200 && status.equals("success")) {
                    JSONArray data = details.getJSONArray("data");
                   clearRoutes();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jobj = data.getJSONObject(i);
                        String id = jobj.getString("_id");
                        String name = jobj.getString("name");
                        String sour = jobj.getString("sourceName");
                        String des = jobj.getString("destinationName");

                        Routes routes = new Routes(id, name, sour, des);
                        routesList.add(routes);
                    }

                    Collections.sort(routesList, new Comparator<Routes>() {
                        @Override
                        public int compare(Routes lhs, Routes rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });

                    for (int i = 0; i < routesList.size(); i++)
                        routeNameList.add(routesList.get(i).getName());
                    if( !routeNameList.contains("Add New Route"))
                        routeNameList.add("Add New Route");
                }
            } catch (final ConnectTimeoutException| SocketTimeoutException eee) {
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
            if(pd.isShowing())
                pd.dismiss();
            if (code == 200 && status.equals("success")) {
                // Selects the freshly saved route by name. An empty name or a failed request
                // clears the caches and goes back.
                if(!name.isEmpty()) {
                    if (routeNameList.contains(name)) {
                        int position = routeNameList.indexOf(name);
                        if (position != -1) {
                            updateText(position, troutename, routeNameList);
                            selected = routesList.get(position);
                        } else {
                            clearRoutes();
                            getActivity().onBackPressed();
                        }
                    }
                }else {
                    clearRoutes();
                    getActivity().onBackPressed();
                }
            }
            else {
                snackBarOnly("Error");
                clearRoutes();
                getActivity().onBackPressed();
            }
        }
    }

    private class GetLocations extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;
        String status1 = "";
        Integer code1 = 0;
        /**
         * Locations and names are collected locally and published to RideFirstFrag only after a
         * successful parse, so a failure leaves the old lists in place.
         */
        ArrayList<Locations> locs = new ArrayList<>();
        JSONObject myLoc;
        ArrayList<String> locNameList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Please Wait");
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
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/user/" + sp.getString("userId", null) + "/getLocations");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resp = response.getEntity();
                String respon = EntityUtils.toString(resp);

                JSONObject json = new JSONObject(respon);
                status1 = json.getString("status");
                code1 = Integer.parseInt(json.getString("code"));

                if (code1 == 200 && status1.equals("success")) {
                    JSONObject data = json.getJSONObject("data");

                    // Both the home entry "myLoc" and the favourites array are optional; missing
                    // ones are skipped.
                    myLoc = data.optJSONObject("myLoc");
                    JSONArray myFavLocArr = data.optJSONArray("myFavLoc");

                    Locations location ;
                    if(myLoc!=null) {
                        location = new Locations(myLoc.getString("myLocName"), myLoc.getString("areaName"), myLoc.getDouble("latitude"),
                                myLoc.getDouble("longitude"));
                        locs.add(location);
                    }

                    if(myFavLocArr!=null) {
                        for (int i = 0; i < myFavLocArr.length(); i++) {
                            JSONObject set = myFavLocArr.getJSONObject(i);
                            Locations locations = new Locations(set.getString("myFavLocName"), set.getString("areaName"), set.getDouble("latitude"),
                                    set.getDouble("longitude"));
                            locs.add(locations);
                        }
                    }

                    // Sorting by name ignoring case, and appending the sentinel last, keeps the
                    // names index-aligned with the locations once the sentinel is removed.
                    Collections.sort(locs, new Comparator<Locations>() {
                        @Override
                        public int compare(Locations lhs, Locations rhs) {
                            return lhs.getName().compareToIgnoreCase(rhs.getName());
                        }
                    });

                    for(int i=0;i<locs.size();i++){
                        locNameList.add(locs.get(i).getName());
                    }
                    if(!locNameList.contains("Add New Location")){
                        locNameList.add("Add New Location");
                    }

                    RideFirstFrag.locList = locs;
                    RideFirstFrag.locNameList = locNameList;

                }

            } catch (final ConnectTimeoutException |SocketTimeoutException ee) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            } catch (ClientProtocolException e) {
                e.printStackTrace();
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

            if (code1 == 200 && status1.equals("success")) {

                // A route needs two distinct points, so fewer than two locations stops the flow
                // with a message.
                if(locs.size()>1) {
                    showDialogwithLoc(RideFirstFrag.locNameList);
                }
                else {
                    snackBarOnly("Please add minimum two locations");
                }

            }
        }
    }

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
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/getRepeatSchemes");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resp = response.getEntity();
                String respon = EntityUtils.toString(resp);

                JSONObject details = new JSONObject(respon);
                status2 = details.getString("status");
                code2 = Integer.parseInt(details.getString("code"));

                // The static scheme lists are replaced only on success, so a failed fetch keeps
                // the lists from before.
                if (code2 == 200 && status2.equalsIgnoreCase("success")) {
                    schemeCode.clear();
                    schemeName.clear();
                    JSONArray data = details.getJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject set = data.getJSONObject(i);

                        schemeCode.add(set.getString("schemeCode"));
                        schemeName.add(set.getString("schemeName"));
                    }
                }
            } catch (final ConnectTimeoutException | SocketTimeoutException ee) {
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
            if (code2 == 200 & status2.equalsIgnoreCase("success")) {

                // More than one scheme shows the list, or takes SCH2 when init triggered the
                // click. Exactly one is taken with a notice. An empty list does nothing.
                if(schemeName.size()>1) {

                    if (triggredViaCode) {
                        setSchemeElement(true);
                        triggredViaCode = false;
                    } else
                        dialogLV(getActivity(), schemeName);
                }
                else if(schemeName.size()>0){
                    setSchemeElement(false);
                    snackBarOnly("Only one scheme is available now");

                }

            }
        }
    }
    
    /**
     * Fetches the cost types and slab rates into the static lists, then shows the cost-type list.
     * Its code3 and status3 belong to this task alone.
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
        protected Void doInBackground(Void... params) {

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.rideshare.example/api/v1/costCalculationSchema");

            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity resp = response.getEntity();
                String respon = EntityUtils.toString(resp);

                JSONObject details = new JSONObject(respon);
                status3 = details.getString("status");
                code3 = Integer.parseInt(details.getString("code"));

                if (code3 == 200 && status3.equalsIgnoreCase("success")) {
                    JSONObject data = details.getJSONObject("data");
                    JSONArray costTypes = data.optJSONArray("costTypes");
                    JSONArray slabRates = data.optJSONArray("slabRates");
                    // The opt readers fill in defaults for missing fields: 0 for a code, "" for a
                    // name, NaN for a cost or distance. An entry that is not an object is skipped.
                    if(costTypes!=null){
                        costSchemeCode.clear();
                        costSchemeName.clear();

                        for (int i = 0; i < costTypes.length(); i++) {
                            JSONObject ct = costTypes.optJSONObject(i);
                            if (ct != null) {
                                costSchemeCode.add(ct.optInt("costTypeCode"));
                                costSchemeName.add(ct.optString("costTypeName"));
                            }
                        }
                    }

                    if(slabRates!=null){
                        slabRate.clear();

                        for (int i = 0; i < slabRates.length(); i++) {
                            JSONObject rates = slabRates.optJSONObject(i);
                            if (rates != null) {
                                SlabRates sr = new SlabRates();
                                sr.setCost(rates.optDouble("cost"));
                                sr.setKmsEnd(rates.optDouble("end"));
                                sr.setKmsStart(rates.optDouble("start"));
                                slabRate.add(sr);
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

            // After a successful fetch the list opens straight away, so the tap that started the
            // fetch does not have to be repeated.
            if (code3 == 200 & status3.equalsIgnoreCase("success")) {

                    dialogLV(getActivity(), costSchemeName);
            }
        }
    }

}
