/*
 * Collects a ride request (pickup and drop, date, time and an optional repeat pattern), checks it,
 * and posts it to the trip API, first saving newly mapped places as favourite locations when the
 * user asks. onCreateView snapshots today's date and clock. init binds the views and defaults the
 * repeat weekdays to Monday to Friday. onViewCreated fills in the date and time and walks the
 * profile prompts. Later input arrives through onClick, onItemClick for the shared list dialog,
 * onActivityResult for map screens and afterTextChanged for date edits; each writes fields that
 * the bFindRide branch finally validates. Static fields are shared with the nested DatePickerFrag
 * and between instances, and four AsyncTasks report back through code, status, code2 and status2.
 */
package com.velmenix.ridefrag;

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
import com.velmenix.MapActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.beanclass.Locations;
import com.velmenix.profile.ProfileFrag;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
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

/**
 * Registered as a TextWatcher on tdate in init, so every change to the date text runs
 * afterTextChanged, including the change made from DatePickerFrag. That rebuilds the seven-day
 * strip when an owner's SCH1 repeat is active. The same instance is also the click listener for
 * its views and the item listener for the list dialog opened by dialogLV.
 */
public class RideFirstFrag extends CommonFragment implements TextWatcher {
    /**
     * Today's date, captured in onCreateView. These are static so the static nested DatePickerFrag
     * can read them as the picker's starting date and as the year for its minimum date.
     */
    static int year;
    static int month;
    static int cday;
    /**
     * Selected date as zero-padded yyyy-MM-dd; for example, mon 0 and day 5 give year-01-05.
     * updateTime and validDateTime parse it, and tripStart joins it with hr and mi into
     * tripStartTime, so it must be set before any of them runs.
     */
    static String date;
    /**
     * Parts of the selected date, written by DatePickerFrag.onDateSet. mon is zero-based like
     * Calendar.MONTH, so every displayed or formatted value adds one.
     */
    static Integer day, mon, yr;
    /**
     * Area names returned by the map screen for request codes 1 and 2. tripStart sends them as
     * sourceName and destinationName in new-location mode, and SaveLocation sends them as
     * areaName.
     */
    static String homarea, desarea;
    TextView edest, esource;
    /**
     * Base number for the favouritePlace_ labels sent by SaveLocation. bFindRide sets it to
     * locList.size() - 1 before the save dialog, and SaveLocation increments it after labelling
     * the source.
     */
    public int favNumber = 0;
    /**
     * True after the newloca click switches to map-picked places, false after loc_option returns
     * to saved places. It decides which validation path bFindRide takes and whether tripStart
     * sends the homlat/destlat coordinates or the latSrc/latDst ones.
     */
    Boolean newLocation = false;
    /**
     * iday counts highlighted weekday cells. It starts at 5 to match the default weekDays, and the
     * toggles refuse to drop it below 1. iexday counts excluded weekdays and guards the un-exclude
     * branch so it never goes negative.
     */
    int iday = 0, iexday = 0;
    /**
     * Set only by init before it clicks LLOption on behalf of a car owner. It makes the scheme
     * step pick SCH2 silently instead of opening the list. It is cleared once used, but only on
     * the path where more than one scheme exists.
     */
    Boolean triggredViaCode = false;
    Button bFindRide;
    ImageView isource, idest, isource1, idest1, iDate, clock;
    LinearLayout lsource, rsource, rdest, ldest, LLdays, LLexclude, LLOption, LLdate, LL_layout;
    TextView tdate1, tdate2, tdate3, tdate4, tdate5, tdate6, tdate7;
    /**
     * Static so the static setDate can write it from DatePickerFrag. Its text is unpadded
     * day/month/year, for example 5/1/year, and changeDateSelected parses it with dd/MM/yyyy.
     */
    static TextView tdate;
    TextView time, tsource, tdest, tOption;
    TextView prefloc, newloc;
    ProgressDialog pDialog, pg;
    View viewafter, viewafter2;
    JSONObject home, obj, ofce;
    JSONArray fav;
    /**
     * Snapshot of today's date that the date picker never changes. updateTime and validDateTime
     * use it as the baseline for deciding whether the selected date is today or later.
     */
    int in_year, in_month, in_day;
    /**
     * Names typed in the save-location dialog; SaveLocation sends them as myFavLocName.
     */
    static String destName, sourceName;
    /**
     * Set when a typed name matches an existing location, or the name Home in the dialog without a
     * list. SaveLocation then leaves that entry out of the request. The dialogs refuse to continue
     * when both are true.
     */
    static Boolean haveSource = false, haveDest = false;
    /**
     * Code of the chosen repeat scheme, or null until one is chosen. SCH1 shows the exclude-day
     * panel and the seven-date strip; SCH2 shows the weekday picker. tripStart builds a different
     * payload for each.
     */
    String selCode;
    /**
     * Coordinates of the saved locations picked from the list. onItemClick or GetSavedLocation
     * fill them, and tripStart reads them only when newLocation is false.
     */
    double latSrc, lngSrc, latDst, lngDst;
    String currentDate;
    private String areaSrc, areaDest;
    RelativeLayout rl_sel_loc;
    CheckBox repeat;
    TextView tSunday, tMonday, tTuesday, tWednesday, tThursday, tFriday, tSaturday;
    TextView tSundayex, tMondayex, tTuesdayex, tWednesdayex, tThursdayex, tFridayex, tSaturdayex;
    /**
     * Two-digit 24-hour minute and hour used only in tripStartTime. For example, 9:05 gives hr 09
     * and mi 05. The callers set them before updateTime, so they keep the value even when
     * updateTime rejects the time.
     */
    String mi = "",
            hr = "";
    /**
     * Reply status, shared with code. tripStart, SaveLocation and GetSavedLocation all write
     * these. GetSchemes writes status2 and code2 instead, so a scheme fetch cannot overwrite a
     * trip result.
     */
    private String status = "", status2 = "";
    /**
     * Background state each date cell had just before an exclusion painted it orange. Reverting an
     * exclusion reads it back to restore either the grey or the selected look.
     */
    Drawable.ConstantState td1, td2, td3, td4, td5, td6, td7;
    /**
     * riderTripId from a successful trip post, stored as riderId before moving on to RideResult.
     */
    private String rTripId = "";
    Boolean isGPSEnabled = false;
    LocationManager locationManager;
    /**
     * isSourceClicked and isDestClicked tell onItemClick and GetSavedLocation which field receives
     * a chosen location. optionClicked tells onItemClick that the open list holds schemes rather
     * than locations. setAdohSource and setAdohDest become true once the map screen returns a
     * pickup or a drop.
     */
    Boolean isSourceClicked = false, optionClicked = false, isDestClicked = false, setAdohSource = false, setAdohDest = false;
    /**
     * Unpadded H:m clock captured in onCreateView; for example, 9:05 is stored as 9:5, which the
     * HH:mm parse still accepts. It serves as now for the same-day checks, so a time later than
     * fragment creation but already past still passes.
     */
    String currTime = "";
    /**
     * Place name returned by the add-location screen. After the refresh, GetSavedLocation looks it
     * up case-insensitively to fill the source or destination.
     */
    String locName;
    private String aTime;
    /**
     * Selected time as unpadded H:m, written by updateTime and compared against currTime.
     */
    String selTime = "";
    /**
     * Clock at onCreateView, used as the starting value of the time picker. updateTime takes
     * parameters with the same names, which hide these inside it.
     */
    static int hours;
    static int minutes;
    /**
     * Hour and minute of the most recent updateTime call, kept even when the time was rejected.
     */
    int h, m;
    /**
     * Editor on sp2, used only to record locationPermDenied.
     */
    SharedPreferences.Editor editor2;
    RideResult rr;
    /**
     * Static location lists shared across instances. Index i of locNameList names entry i of
     * locList, because GetSavedLocation fills both in one sorted order. Add New Location is
     * appended after the last name, so its index lies one past the end of locList.
     */
    public static ArrayList<Locations> locList = new ArrayList<>();
    public static ArrayList<String> locNameList = new ArrayList<>();
    /**
     * Map-picked coordinates, zero until the map returns. They are passed back to the map as its
     * starting point and are zeroed by resetValues after a trip is created.
     */
    static Double homlat = 0.0, homlon = 0.0;
    static Double destlat = 0.0, destlon = 0.0;
    /**
     * Static parallel lists filled by GetSchemes, so index i in both refers to the same scheme. A
     * non-empty schemeName makes the scheme click reuse them instead of fetching again.
     */
    static List<String> schemeCode = new ArrayList<>();
    static List<String> schemeName = new ArrayList<>();
    RideActivity ra;
    /**
     * Numeric reply code. tripStart resets code to 0 before each post, so a request that throws
     * leaves it at 0 and onPostExecute reports that the trip could not be created.
     */
    Integer code = 0, code2 = 0;
    /**
     * Texts shown by showCoach; benefits5 is assigned but its view is hidden.
     */
    final String heading = "Ride Safely !";
    final String info = "RideMate gives you an excellent opportunity to make friends / build network, ride to your office, back home or to any other long distance location with your colleagues, peers chosen based on your preferences and \" enjoy the most economical & safe ride\".";
    final String benefits_h = "Benefits of Riding through RideMate";
    final String benefits1 = "* Save Money";
    final String benefits2 = "* Find new Friends";
    final String benefits3 = "* Save Earth by reducing Carbon Foot-print";
    final String benefits4 = "* Ride at unbelievably low cost";
    final String benefits5 = "* Select cars of your ";
    final String benefits6 = "* Pay as you go";

    /**
     * Repeat weekdays numbered 0 for Sunday through 6 for Saturday, kept in the order they were
     * switched on. They default to 1 to 5 and are sent as weekDays for SCH2 and for non-owners.
     */
    ArrayList<Integer> weekDays = new ArrayList<>();
    /**
     * Excluded weekdays with the same 0 to 6 numbering. They are sent as excludeDays for SCH1 and
     * re-applied to the date strip every time it is rebuilt, because a rebuild repaints every date
     * cell.
     */
    ArrayList<Integer> excludeWeekDays = new ArrayList<>();

    /**
     * One map per scheme holding schemeCode and schemeName; GetSchemes then copies it into
     * schemeCode and schemeName.
     */
    ArrayList<HashMap<String, String>> schemeMap = new ArrayList<>();
    /**
     * Seven yyyy-MM-dd dates starting at the selected date, where index i belongs to cell
     * tdate(i+1). getSelectedDays picks the entries whose cell is selected.
     */
    ArrayList<String> dateJson = new ArrayList<>();
    /**
     * Same seven dates as dd/MM labels for the cells.
     */
    ArrayList<String> dateUi = new ArrayList<>();
    /**
     * odd or even for each of the seven dates, taken from the day of the month.
     */
    ArrayList<String> dateOddEven = new ArrayList<>();
    /**
     * Calendar.DAY_OF_WEEK for each of the seven cells, from 1 for Sunday to 7 for Saturday. This
     * is one higher than the numbering in weekDays and excludeWeekDays, which excludeDay converts.
     */
    ArrayList<Integer> dayList = new ArrayList<>();
    /**
     * dateJson entries whose cells are currently selected. getSelectedDays rebuilds it right
     * before submitting, and tripStart sends it as oddEvenDates.
     */
    ArrayList<String> selectedDays = new ArrayList<>();

    /**
     * Inflates the layout without a parent and records the date and clock at creation. Those
     * values serve as the initial picker values and as the fixed now for later past-time checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root means the layout's own root layout parameters are not applied against
        // container.
        View view = inflater.inflate(R.layout.frag_ride_first, null);
        Calendar c = Calendar.getInstance();
        // Static copies let the static DatePickerFrag start at today and use this year for its
        // minimum date.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        cday = c.get(Calendar.DAY_OF_MONTH);
        // The selected date starts as today; the picker and setDate replace it later.
        yr = year;
        mon = month;
        day = cday;
        // in_year, in_month and in_day keep today's value even after the user picks another date.
        in_year = year;
        in_month = month;
        in_day = cday;
        Calendar mcurrentTime = Calendar.getInstance();
        hours = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        minutes = mcurrentTime.get(Calendar.MINUTE);
        // Unpadded, for example 14:7, which the HH:mm parse in validDateTime still accepts.
        currTime = hours + ":" + minutes;
        return view;
    }

    /**
     * Fills in the date and time defaults, loads the location lists from the arguments, and then
     * either shows the coach screen on first use or runs the prompt chain that sends the user to
     * the profile when car details or locations are missing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A RideActivity instance is created here only to reach tab and tRideHistory;
        // ra.nameRidefrag is set again in onResume.
        ra = new RideActivity();
        ra.tab.setVisibility(View.VISIBLE);
        ra.tRideHistory.setClickable(true);
        rr = new RideResult();
        editor2 = sp2.edit();
        // The coach screen and the prompt chain below are alternatives. When coachRideNow is still
        // false only the coach appears, and its OK button runs the same chain.
        if(!sp.getBoolean("coachRideNow", false)) {
            showCoach();
        }
        // tdate is bound in init, so init must already have run before this line. The unpadded
        // text, for example 5/1/year, also becomes currentDate.
        tdate.setText(day + "/" + (mon + 1) + "/" + yr);
        //get string type date
        currentDate = tdate.getText().toString();
        String mmm = (mon + 1) < 10 ? "0" + (mon + 1) : String.valueOf(mon + 1);
        String ddd = day < 10 ? "0" + day : String.valueOf(day);
        // date must be built before updateTime, which parses it to decide whether the chosen time
        // lies in the past.
        date = yr + "-" + mmm + "-" + ddd;

        //get time for api calling hh:mm
        int m = minutes;
        int h = hours;
        // Two-digit forms for tripStartTime; for example, minute 7 becomes 07.
        mi = m < 10 ? "0" + m : String.valueOf(m);
        hr = h < 10 ? "0" + h : String.valueOf(h);
        // Shows the current time in 12-hour form and seeds h, m and selTime, so a request
        // submitted without touching the clock uses the creation time.
        updateTime(hours, minutes);

        //get arguments locList and locNameList
        Bundle b = getArguments();
        // On any failure while reading the arguments, clearLoc empties the shared lists rather
        // than leaving a partial state. A missing locNameList leaves the field null, which the
        // check below handles.
        if (b != null) {
            try {
                locList = (ArrayList<Locations>) b.getSerializable("locList");
                locNameList = (b.getStringArrayList("locNameList"));
            } catch (Exception e) {
                clearLoc();
            }
        }
        //add option in array list of locations
        if (locNameList != null) {
            // The contains check stops a second Add New Location entry when the view is created
            // again with the same static list.
            if (!locNameList.contains("Add New Location")) {
                locNameList.add("Add New Location");
            }
        }
        //get location manager
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        //get status of coach--first time
        //get car information and saved locations information
        if (sp.getBoolean("coachRideNow", false)) {
            if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
                if (sp.getBoolean("carInfo", false)) {
                    if (sp.getBoolean("location", false)) {
                        if (!sp.getBoolean("homeLocation", false)) {
                            //show location dialog
                            showDialog("We recommend to save your home location", true);
                        }
                    } else {
                        snackBarOnly("Locations not added");
                        //show location dialog
                        showDialog("We recommend to save all your favourite locations", false);
                    }
                } else {
                    snackBarOnly("Car info  not updated");
                    showDialog("Please provide your car details to offer ride", false);
                }
            } else {
                if (!sp.getBoolean("location", false)) {
                    snackBarOnly("Locations not added");
                    //show location dialog
                    showDialog("To make your Trip easier, Please save your favourite locations", false);
                } else {
                    if (!sp.getBoolean("homeLocation", false)) {
                        //show location dialog
                        showDialog("We recommend to save your home location", true);
                    }
                }
            }
        }
    }

    //clear locations
    public void clearLoc() {
        locList.clear();
        locNameList.clear();
    }

    //coach mark
    private void showCoach() {
        // A translucent theme lets the coach layout cover the screen over the fragment.
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        hintDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.coach_dashboard, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        //initialize text items
        TextView heading_t = (TextView) hintDialog.findViewById(R.id.t_heading);
        ImageView infoImage = (ImageView) hintDialog.findViewById(R.id.i_main);
        TextView info_t = (TextView) hintDialog.findViewById(R.id.t_info);
        TextView h_benefit = (TextView) hintDialog.findViewById(R.id.t_benefit_heading);
        TextView benefit1_t = (TextView) hintDialog.findViewById(R.id.t_beneift1);
        TextView benefit2_t = (TextView) hintDialog.findViewById(R.id.t_beneift2);
        TextView benefit3_t = (TextView) hintDialog.findViewById(R.id.t_beneift3);
        TextView benefit4_t = (TextView) hintDialog.findViewById(R.id.t_beneift4);
        TextView benefit5_t = (TextView) hintDialog.findViewById(R.id.t_beneift5);
        TextView benefit6_t = (TextView) hintDialog.findViewById(R.id.t_beneift6);
        setGothicFont(hintDialog, new int[]{
                R.id.t_heading, R.id.t_info,
                R.id.t_benefit_heading, R.id.t_beneift1, R.id.t_beneift2, R.id.t_beneift3, R.id.t_beneift4, R.id.t_beneift5, R.id.t_beneift6,
                R.id.b_ok
        });

        //initialize button
        Button ok = (Button) hintDialog.findViewById(R.id.b_ok);
        // Stores coachRideNow and then runs the same profile prompt chain that onViewCreated
        // skipped, because that chain only runs once the flag is already true.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("coachRideNow", true);
                editor.commit();
                hintDialog.dismiss();
                if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
                    if (sp.getBoolean("carInfo", false)) {
                        if (sp.getBoolean("location", false)) {
                            if (!sp.getBoolean("homeLocation", false)) {
                                //show location dialog
                                showDialog("We recommend to save your home location", true);
                            }
                        } else {
                            snackBarOnly("Locations not added");
                            //show location dialog
                            showDialog("We recommend to save all your favourite locations", false);
                        }
                    } else {
                        snackBarOnly("Car info  not updated");
                        showDialog("Please provide your car details", false);
                    }
                } else {
                    if (!sp.getBoolean("location", false)) {
                        snackBarOnly("Locations not added");
                        //show location dialog
                        showDialog("To make your Trip easier, Please save your favourite locations", false);
                    } else {
                        if (!sp.getBoolean("homeLocation", false)) {
                            //show location dialog
                            showDialog("We recommend to save your home location", true);
                        }
                    }
                }
            }
        });

        //show the info to coach
        heading_t.setText(heading);
        infoImage.setImageResource(R.drawable.ride);
        info_t.setText(info);
        h_benefit.setText(benefits_h);
        benefit1_t.setText(benefits1);
        benefit2_t.setText(benefits2);
        benefit3_t.setText(benefits3);
        benefit4_t.setText(benefits4);
        benefit5_t.setText(benefits5);
        benefit6_t.setText(benefits6);
        // The fifth benefit line is filled in but hidden.
        benefit5_t.setVisibility(View.GONE);
        hintDialog.show();
    }

    // show info dialog when location or carInfo is not saved/updated
    private void showDialog(String information, Boolean home) {
        final Dialog info = new Dialog(getActivity());
        info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        info.setCanceledOnTouchOutside(false);
        // getWindow().requestFeature must come before setContentView, or the window rejects the
        // feature request.
        if (home) {
            info.setCancelable(false);
            info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_update, null));
            Button cancel = (Button) info.findViewById(R.id.bCancel);
            cancel.setText("CONTINUE");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    info.dismiss();
                    // The host activity is finished, so the profile screen replaces this flow
                    // instead of stacking on top of it.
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
                    // After cancelling, car owners who already have carInfo are pointed at picking
                    // a location.
                    if (sp.getBoolean("carInfo", false)) {
                        snackBarOnly("Select new location and give details about trip.");
                    }
                }
            });
        }
        TextView tInfo = (TextView) info.findViewById(R.id.t_info);
        tInfo.setText(information);
        setGothicFont(info, new int[]{
                R.id.t_info, R.id.bCancel
        });
        info.show();
    }

    /**
     * Binds every view, makes this fragment the click listener for each, sets the initial
     * visibility for saved-location mode and the default repeat weekdays, and then clicks the
     * repeat checkbox and, for owners, the scheme row, so their handlers run once at start.
     */
    @Override
    public void init(View view) {
        //initialize all buttons and layouts
        bFindRide = (Button) view.findViewById(R.id.bFindRide);
        ldest = (LinearLayout) view.findViewById(R.id.LL_dest);
        lsource = (LinearLayout) view.findViewById(R.id.LL_source);
        newloc = (TextView) view.findViewById(R.id.newloca);
        prefloc = (TextView) view.findViewById(R.id.loc_option);
        rsource = (LinearLayout) view.findViewById(R.id.RL_loc_option);
        rdest = (LinearLayout) view.findViewById(R.id.RL_loc2_option);

        viewafter = view.findViewById(R.id.viewafterpickup);
        viewafter2 = view.findViewById(R.id.viewafterdest);

        clock = (ImageView) view.findViewById(R.id.clock);
        iDate = (ImageView) view.findViewById(R.id.i_date);
        isource1 = (ImageView) view.findViewById(R.id.i_sel_route);
        idest1 = (ImageView) view.findViewById(R.id.i_to);
        isource = (ImageView) view.findViewById(R.id.i_source);
        idest = (ImageView) view.findViewById(R.id.i_dest);
        time = (TextView) view.findViewById(R.id.t_time);
        tdate = (TextView) view.findViewById(R.id.t_date);
        tsource = (TextView) view.findViewById(R.id.t_sourceadoh);
        tdest = (TextView) view.findViewById(R.id.t_destadoh);
        esource = (TextView) view.findViewById(R.id.e_source);
        edest = (TextView) view.findViewById(R.id.e_dest);
        LLdays = (LinearLayout) view.findViewById(R.id.LL_Days);
        LLdate = (LinearLayout) view.findViewById(R.id.LL_Date);
        LLexclude = (LinearLayout) view.findViewById(R.id.LL_exclude);
        LLOption = (LinearLayout) view.findViewById(R.id.LL_Option);
        tOption = (TextView) view.findViewById(R.id.tOption);
        repeat = (CheckBox) view.findViewById(R.id.ch_repeat);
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

        // coordinatorLayout is an inherited field bound here.
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);

        //set Listener for all
        repeat.setOnClickListener(this);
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
        tOption.setOnClickListener(this);
        bFindRide.setOnClickListener(this);
        ldest.setOnClickListener(this);
        lsource.setOnClickListener(this);
        newloc.setOnClickListener(this);
        prefloc.setOnClickListener(this);
        time.setOnClickListener(this);
        clock.setOnClickListener(this);
        tdate.setOnClickListener(this);
        iDate.setOnClickListener(this);


        isource.setOnClickListener(this);
        isource1.setOnClickListener(this);
        idest.setOnClickListener(this);
        idest1.setOnClickListener(this);
        esource.setOnClickListener(this);
        edest.setOnClickListener(this);

        // Starts in saved-location mode: the list rows rsource and rdest are shown and the map
        // rows lsource and ldest are hidden, matching newLocation false.
        ldest.setVisibility(View.GONE);
        lsource.setVisibility(View.GONE);
        prefloc.setVisibility(View.INVISIBLE);
        viewafter.setVisibility(View.INVISIBLE);
        viewafter2.setVisibility(View.INVISIBLE);
        ldest.setVisibility(View.GONE);
        LLdays.setVisibility(View.GONE);
        LLdate.setVisibility(View.GONE);
        LLOption.setVisibility(View.GONE);
        LLexclude.setVisibility(View.GONE);
        lsource.setVisibility(View.GONE);
        rsource.setVisibility(View.VISIBLE);
        rdest.setVisibility(View.VISIBLE);
        newloc.setVisibility(View.VISIBLE);
        prefloc.setVisibility(View.INVISIBLE);
        viewafter.setVisibility(View.GONE);
        viewafter2.setVisibility(View.GONE);

        // Added after tdate is bound, so afterTextChanged fires for later date changes.
        tdate.addTextChangedListener(this);
        // iday must equal the number of defaults added to weekDays; the toggles rely on that count
        // to stop the last day being removed.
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

        //setting gothic font
        setGothicFont(view, new int[]{
                R.id.rFirstHeading, R.id.rFirstPickup, R.id.textView5, R.id.tOption, R.id.rFirstDrop, R.id.tSunday, R.id.trepeat,
                R.id.tMonday, R.id.tTuesday, R.id.tWednesday, R.id.tThursday, R.id.tFriday, R.id.tSaturday, R.id.rFirstTime,
                R.id.bFindRide, R.id.t_dest, R.id.t_source, R.id.loc_option, R.id.newloca, R.id.t_time, R.id.t_date, R.id.dFirstDate,
                R.id.t_sourceadoh, R.id.t_destadoh, R.id.e_source, R.id.e_dest, R.id.tSundayex, R.id.tMondayex, R.id.tTuesdayex,
                R.id.tWednesdayex, R.id.tThursdayex, R.id.tFridayex, R.id.tSaturdayex, R.id.tdate1, R.id.tdate2, R.id.tdate3,
                R.id.tdate4, R.id.tdate5, R.id.tdate6, R.id.tdate7, R.id.rOptionScheme

        });
        rl_sel_loc = (RelativeLayout) view.findViewById(R.id.RL_sel_loc);
        rl_sel_loc.setVisibility(View.GONE);
        LLOption.setOnClickListener(this);
        // performClick toggles the checkbox and runs the ch_repeat branch of onClick, so the
        // repeat panels match the new checked state.
        repeat.performClick();
        // For owners, clicking the scheme row with triggredViaCode set loads the schemes and
        // selects SCH2 without showing the list.
        if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
            triggredViaCode = true;
            LLOption.performClick();
        }
    }

    /**
     * Records this fragment's class name in ra and rereads the GPS state on every resume, so
     * returning from the location settings screen takes effect at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        ra.nameRidefrag = getClass().getName();
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Dispatches every click in the form by view id. Each branch either opens a picker or dialog,
     * toggles a day or date cell, switches between saved and map-picked locations, or validates
     * and submits the request under bFindRide.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The text field and the icon for each end open the same location list. The flags
            // record which end is being chosen and that the list is not the scheme list.
            case R.id.e_source:
                optionClicked = false;
                isSourceClicked = true;
                isDestClicked = false;
                showDialogWithLV(getActivity(), locNameList);
                break;
            case R.id.i_sel_route:
                optionClicked = false;
                isSourceClicked = true;
                isDestClicked = false;
                showDialogWithLV(getActivity(), locNameList);
                break;
            case R.id.e_dest:
                optionClicked = false;
                isSourceClicked = false;
                isDestClicked = true;
                showDialogWithLV(getActivity(), locNameList);
                break;
            case R.id.i_to:
                optionClicked = false;
                isSourceClicked = false;
                isDestClicked = true;
                showDialogWithLV(getActivity(), locNameList);
                break;
            // The map opens only while GPS is on; otherwise the settings prompt appears and
            // nothing else happens.
            case R.id.i_source:
                if (isGPSEnabled) {
                    startActivity(1);
                } else {
                    showSettingsAlert();
                }
                break;
            case R.id.i_dest:
                if (isGPSEnabled) {
                    startActivity(2);
                } else {
                    showSettingsAlert();
                }
                break;
            case R.id.t_date:
                showDatePickerDialog();
                break;
            case R.id.i_date:
                showDatePickerDialog();
                break;

            // The scheme text is cleared on every toggle, but selCode keeps its old value. A
            // checked repeat shows the scheme row to car owners and the weekday picker to others;
            // unchecking hides every repeat panel.
            case R.id.ch_repeat:
                tOption.setText("");
                if (repeat.isChecked()) {
                    if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {

                        LLOption.setVisibility(View.VISIBLE);
                        LLdate.setVisibility(View.GONE);
                        LLdays.setVisibility(View.GONE);
                        LLexclude.setVisibility(View.GONE);
                    } else {
                        LLdays.setVisibility(View.VISIBLE);
                        LLdate.setVisibility(View.GONE);
                        LLOption.setVisibility(View.GONE);
                        LLexclude.setVisibility(View.GONE);
                    }
                } else {
                    LLdays.setVisibility(View.GONE);
                    LLdate.setVisibility(View.GONE);
                    LLOption.setVisibility(View.GONE);
                    LLexclude.setVisibility(View.GONE);
                }
                break;

            // With no schemes loaded, this branch fetches them and GetSchemes.onPostExecute
            // repeats the choice below. With several schemes, a code-triggered click picks SCH2
            // silently and a user click opens the list. With exactly one, it is selected directly.
            case R.id.LL_Option:
                optionClicked = true;
                if (schemeName.size() <= 0) {
                    if (cd.isConnectingToInternet()) {
                        new GetSchemes().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                } else {
                    if (schemeName.size() > 1) {
                        if (triggredViaCode) {
                            setSchemeElement(true);
                            triggredViaCode = false;
                        } else {
                            dialogLV(getActivity(), schemeName);
                        }
                    } else {
                        setSchemeElement(false);
                        snackBarOnly("Only one scheme is available now");
                    }
                }
                break;

            case R.id.tOption:
                optionClicked = true;
                if (schemeName.size() <= 0) {
                    if (cd.isConnectingToInternet()) {
                        new GetSchemes().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                } else {
                    if (schemeName.size() > 1) {
                        if (triggredViaCode) {
                            setSchemeElement(true);
                            triggredViaCode = false;
                        } else {
                            dialogLV(getActivity(), schemeName);
                        }
                    } else {
                        setSchemeElement(false);
                        snackBarOnly("Only one scheme is available now");
                    }
                }
                break;

            // Each date cell passes its index in the strip, so checkToWarn can read that date's
            // parity from dateOddEven.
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

            // A grey cell means not excluded. Clicking it adds 0, Sunday, to excludeWeekDays and
            // paints the matching date cell orange. Clicking it again removes the entry and
            // restores that date cell. The other six exclude cases follow the same pattern with
            // numbers 1 to 6.
            case R.id.tSundayex:
                if (tSundayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(0);
                    excludeDay(tSundayex, 0, false);
                } else {
                    // Skipping the revert when iexday is 0 keeps the counter from going negative.
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(0);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tSundayex, 0, true);
                    }
                }
                break;

            case R.id.tMondayex:

                if (tMondayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(1);
                    excludeDay(tMondayex, 1, false);
                } else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(1);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tMondayex, 1, true);
                    }
                }
                break;

            case R.id.tTuesdayex:

                if (tTuesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(2);
                    excludeDay(tTuesdayex, 2, false);
                } else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(2);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tTuesdayex, 2, true);
                    }
                }
                break;

            case R.id.tWednesdayex:

                if (tWednesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(3);
                    excludeDay(tWednesdayex, 3, false);
                } else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(3);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tWednesdayex, 3, true);
                    }
                }
                break;

            case R.id.tThursdayex:

                if (tThursdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(4);
                    excludeDay(tThursdayex, 4, false);
                } else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(4);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tThursdayex, 4, true);
                    }
                }
                break;

            case R.id.tFridayex:

                if (tFridayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(5);
                    excludeDay(tFridayex, 5, false);
                } else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(5);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tFridayex, 5, true);
                    }
                }
                break;

            case R.id.tSaturdayex:

                if (tSaturdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    iexday++;
                    excludeWeekDays.add(6);
                    excludeDay(tSaturdayex, 6, false);
                } else {
                    if (iexday != 0) {
                        iexday--;
                        int position = excludeWeekDays.indexOf(6);
                        if (position >= 0)
                            excludeWeekDays.remove(position);
                        excludeDay(tSaturdayex, 6, true);
                    }
                }
                break;

            // A grey weekday cell is added to weekDays and highlighted. A highlighted one is
            // removed unless it is the last selected day; for example, with only Sunday left, iday
            // is 1 and the click is refused with a message.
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
                    } else {
                        snackBarOnly("Atleast select One day");
                    }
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
                    } else {
                        snackBarOnly("Atleast select One day");
                    }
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
                    } else {
                        snackBarOnly("Atleast select One day");
                    }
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
                    } else {
                        snackBarOnly("Atleast select One day");
                    }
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
                    } else {
                        snackBarOnly("Atleast select One day");
                    }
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
                    } else {
                        snackBarOnly("Atleast select One day");
                    }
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
                    } else {
                        snackBarOnly("Atleast select One day");
                    }
                }
                break;

            // The picker starts at the creation clock and shows a 12-hour dial. The callback
            // stores two-digit hr and mi for the request and lets updateTime validate and display
            // the time.
            case R.id.clock:
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        int m = selectedMinute;
                        int h = selectedHour;
                        mi = m < 10 ? "0" + m : String.valueOf(m);
                        hr = h < 10 ? "0" + h : String.valueOf(h);
                        updateTime(selectedHour, selectedMinute);
                    }
                }, hours, minutes, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
                break;
            case R.id.t_time:
                clock.performClick();
                break;

            // Switches back to saved-location mode. The map-picked values stay in the static
            // fields but are ignored while newLocation is false.
            case R.id.loc_option:
                newLocation = false;
                ldest.setVisibility(View.GONE);
                lsource.setVisibility(View.GONE);
                rsource.setVisibility(View.VISIBLE);
                rdest.setVisibility(View.VISIBLE);
                newloc.setVisibility(View.VISIBLE);
                prefloc.setVisibility(View.INVISIBLE);
                viewafter.setVisibility(View.GONE);
                viewafter2.setVisibility(View.GONE);
                break;

            // Switches to map-picked mode: the list rows hide and the rows with map icons appear.
            case R.id.newloca:
                newLocation = true;
                rsource.setVisibility(View.GONE);
                rdest.setVisibility(View.GONE);
                prefloc.setVisibility(View.VISIBLE);
                ldest.setVisibility(View.VISIBLE);
                viewafter.setVisibility(View.VISIBLE);
                viewafter2.setVisibility(View.VISIBLE);
                lsource.setVisibility(View.VISIBLE);
                newloc.setVisibility(View.INVISIBLE);
                break;

            case R.id.bFindRide:
                // No trip can be created until a home location exists; without one, the blocking
                // profile prompt appears.
                if (sp.getBoolean("homeLocation", false)) {
                    if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
                        if (sp.getBoolean("carInfo", false)) {
                            // New-location path for owners. It needs a valid date and time and
                            // both map results, then, for SCH1 repeats, at least one selected
                            // date. After that it always goes through the save dialog, which
                            // starts tripStart itself.
                            if (newLocation) {
                                if (validDateTime()) {
                                    if (setAdohSource) {
                                        if (setAdohDest) {
                                            // selectedDays is refreshed from the cell colours only
                                            // when SCH1 applies, just before it is counted.
                                            if (repeat.isChecked() && selCode != null && selCode.equalsIgnoreCase("SCH1")) {
                                                getSelectedDays();
                                            }
                                            // The first branch rejects a checked repeat with no
                                            // scheme, so the next branch calls equalsIgnoreCase on
                                            // selCode only when it is non-null.
                                            if (repeat.isChecked() && selCode == null) {
                                                snackBarOnly("Please select scheme");
                                            } else if (repeat.isChecked() && selCode.equalsIgnoreCase("SCH1") && selectedDays.size() <= 0) {
                                                snackBarOnly("Select any one date");
                                            } else if (sp.getBoolean("location", false)) {
                                                // Labels continue after the existing entries; for
                                                // example, four saved locations give favNumber 3 and
                                                // the next saved label favouritePlace_4.
                                                favNumber = locList.size() - 1;
                                                showDialogForSave(locList);
                                            } else {
                                                showDialogForSave();
                                            }
                                        } else {
                                            snackBarOnly("Please select To Location");
                                        }
                                    } else {
                                        snackBarOnly("Please select From Location");
                                    }
                                } else {
                                    snackBarOnly("Select Valid Time and Date");
                                }

                            } else {
                                //for old location
                                if (!esource.getText().toString().isEmpty()) {
                                    if (!edest.getText().toString().isEmpty()) {
                                        // The names are compared as shown, so the same saved place
                                        // chosen for both ends is refused.
                                        if (!(esource.getText().toString().equals(edest.getText().toString()))) {
                                            if (validDateTime()) {
                                                // For car owners a repeat needs a scheme, and SCH1
                                                // also needs at least one selected date. Without
                                                // repeat, or for a scheme other than SCH1, the trip
                                                // is posted directly.
                                                if (repeat.isChecked()) {
                                                    if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
                                                        if (selCode != null) {
                                                            if (selCode.equalsIgnoreCase("SCH1")) {
                                                                getSelectedDays();
                                                                if (selectedDays.size() > 0) {
                                                                    if (cd.isConnectingToInternet()) {
                                                                        new tripStart().execute();
                                                                    } else {
                                                                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                                    }
                                                                } else {
                                                                    snackBarOnly("Select any one date");
                                                                }
                                                            } else {
                                                                if (cd.isConnectingToInternet()) {
                                                                    new tripStart().execute();
                                                                } else {
                                                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                                }
                                                            }
                                                        } else {
                                                            snackBarOnly("Please select scheme");
                                                        }
                                                    } else {
                                                        if (cd.isConnectingToInternet()) {
                                                            new tripStart().execute();
                                                        } else {
                                                            snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                        }
                                                    }
                                                } else {
                                                    if (cd.isConnectingToInternet()) {
                                                        new tripStart().execute();
                                                    } else {
                                                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                    }
                                                }

                                            } else {
                                                snackBarOnly("Select Valid Time and Date");
                                            }

                                        } else {
                                            snackBarOnly("Please select different destination");
                                        }
                                    } else {
                                        snackBarOnly("Please select drop location");
                                    }
                                } else {
                                    snackBarOnly("Please select pickup location");
                                }
                                //end of old location
                            }
                        } else {
                            // Car owners without carInfo get the non-blocking prompt to add car
                            // details.
                            showDialog("Please provide your car details", false);
                        }
                    } else {
                        //all other user except car owner
                        if (newLocation) {
                            // Non-owners with map-picked places go through the same save dialog,
                            // without any scheme checks.
                            if (validDateTime()) {
                                if (setAdohSource) {
                                    if (setAdohDest) {
                                        if (sp.getBoolean("location", false)) {
                                            favNumber = locList.size() - 1;
                                            showDialogForSave(locList);
                                        } else {
                                            showDialogForSave();
                                        }
                                    } else {
                                        snackBarOnly("Please select To Location");
                                    }
                                } else {
                                    snackBarOnly("Please select From Location");
                                }
                            } else {
                                snackBarOnly("Select Valid Time and Date");
                            }

                        } else {
                            //for old location
                            if (!esource.getText().toString().isEmpty()) {
                                // Saved-location path for non-owners. tripStart sends them
                                // weekDays with SCH2 whenever repeat is checked.
                                if (!edest.getText().toString().isEmpty()) {
                                    if (!(esource.getText().toString().equals(edest.getText().toString()))) {
                                        if (validDateTime()) {
                                            if (repeat.isChecked()) {
                                                if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
                                                    if (selCode != null) {
                                                        if (selCode.equalsIgnoreCase("SCH1")) {
                                                            getSelectedDays();
                                                            if (selectedDays.size() > 0) {
                                                                if (cd.isConnectingToInternet()) {
                                                                    new tripStart().execute();
                                                                } else {
                                                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                                }
                                                            } else {
                                                                snackBarOnly("Select any one date");
                                                            }
                                                        } else {
                                                            if (cd.isConnectingToInternet()) {
                                                                new tripStart().execute();
                                                            } else {
                                                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                            }
                                                        }
                                                    } else {
                                                        snackBarOnly("Please select scheme");
                                                    }
                                                } else {
                                                    if (cd.isConnectingToInternet()) {
                                                        new tripStart().execute();
                                                    } else {
                                                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                    }
                                                }
                                            } else {
                                                if (cd.isConnectingToInternet()) {
                                                    new tripStart().execute();
                                                } else {
                                                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                                                }
                                            }

                                        } else {
                                            snackBarOnly("Select Valid Time and Date");
                                        }

                                    } else {
                                        snackBarOnly("Please select different destination");
                                    }
                                } else {
                                    snackBarOnly("Please select drop location");
                                }
                            } else {
                                snackBarOnly("Please select pickup location");
                            }
                            //end of old location
                        }
                    }
                } else {
                    //show dialog set location
                    showDialog("We recommend to save your home location", true);
                }

                break;
        }
    }

    //called when user select a scheme by default
    private void setSchemeElement(Boolean triggredViaCode) {
        int position = 0;
        if (triggredViaCode) {
            // When SCH2 is missing, the position stays -1, so the text and selCode are left
            // unchanged; only the colour changes.
            position = schemeCode.indexOf("SCH2");
            if (position != -1) {
                tOption.setText(schemeName.get(position));
                selCode = schemeCode.get(position);
            }
        } else {
            // Index 0 is the first scheme in the order the server returned them.
            tOption.setText(schemeName.get(position));
            selCode = schemeCode.get(position);
        }
        tOption.setTextColor(getResources().getColor(R.color.green));
        if (selCode != null) {
            // For SCH1 the weekday picker hides and the strip is rebuilt. Because the rebuild
            // repaints every date cell, each stored exclusion is applied again afterwards.
            if (selCode.equalsIgnoreCase("SCH1")) {
                LLdays.setVisibility(View.GONE);
                LLexclude.setVisibility(View.VISIBLE);
                changeDateSelected();
                for (int i = 0; i < excludeWeekDays.size(); i++) {
                    int p = excludeWeekDays.get(i);
                    if (p == 0) {
                        excludeDay(tSundayex, 0, false);
                    } else if (p == 1) {
                        excludeDay(tMondayex, 1, false);
                    } else if (p == 2) {
                        excludeDay(tTuesdayex, 2, false);
                    } else if (p == 3) {
                        excludeDay(tWednesdayex, 3, false);
                    } else if (p == 4) {
                        excludeDay(tThursdayex, 4, false);
                    } else if (p == 5) {
                        excludeDay(tFridayex, 5, false);
                    } else if (p == 6) {
                        excludeDay(tSaturdayex, 6, false);
                    }
                }
            } else if (selCode.equalsIgnoreCase("SCH2")) {
                LLdays.setVisibility(View.VISIBLE);
                LLexclude.setVisibility(View.GONE);
                LLdate.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Converts the 0 to 6 weekday numbering (0 for Sunday) into Calendar.DAY_OF_WEEK (1 for
     * Sunday) before marking or unmarking that weekday in the date strip. For example, position 1,
     * Monday, becomes day 2.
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
     * Finds the cell in the seven-date strip that falls on Calendar weekday day, using dayList.
     * Excluding saves that cell's current background into its td slot and paints both it and the
     * exclude cell t orange. Reverting restores the saved grey or selected look and turns t grey.
     */
    private void changeDateAndExclude(Boolean revert, TextView t, int day) {
        if (!revert) {
            // Example: if the strip starts on a Wednesday, dayList is 4,5,6,7,1,2,3, so Monday
            // (day 2) sits at index 5 and tdate6 is marked.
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
            // When dayList does not contain the day, for example after a parse failure, only the
            // exclude cell changes.
            t.setBackgroundResource(R.drawable.circle_orange);

        } else {
            // Reverting relies on the td value saved by an earlier exclusion of the same cell.
            if (dayList.indexOf(day) == 0) {
                if (td1.equals(getDrawable(R.drawable.circle_grey))) {
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
                }
            } else if (dayList.indexOf(day) == 1) {
                if (td2.equals(getDrawable(R.drawable.circle_grey))) {
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
                }
            } else if (dayList.indexOf(day) == 2) {
                if (td3.equals(getDrawable(R.drawable.circle_grey))) {
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
                }
            } else if (dayList.indexOf(day) == 3) {
                if (td4.equals(getDrawable(R.drawable.circle_grey))) {
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
                }
            } else if (dayList.indexOf(day) == 4) {
                if (td5.equals(getDrawable(R.drawable.circle_grey))) {
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
                }
            } else if (dayList.indexOf(day) == 5) {
                if (td6.equals(getDrawable(R.drawable.circle_grey))) {
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
                }
            } else if (dayList.indexOf(day) == 6) {
                if (td7.equals(getDrawable(R.drawable.circle_grey))) {
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
                }
            }
            t.setBackgroundResource(R.drawable.circle_grey);
        }
    }

    //called when date with odd/even is clicked
    private void checkToWarn(TextView t, int position) {
        if (sp.getString("carReg", "").equalsIgnoreCase("odd")) {
            if (dateOddEven.get(position).equalsIgnoreCase("odd")) {
                // Orange, the remaining case, means the date's weekday is excluded; it can only
                // change from the exclude row.
                if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    showDialogForDate("Your car registration number is odd. You can RideMate at this date. Are you sure to add this date for ride?", t);
                } else if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                    t.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    snackBarOnly("Change it in day exclude");
                }
            } else {
                selectDate(t);
            }
        } else if (sp.getString("carReg", "").equalsIgnoreCase("even")) {
            if (dateOddEven.get(position).equalsIgnoreCase("even")) {
                if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
                    showDialogForDate("Your car registration number is even. You can RideMate at this date. Are you sure to add this date for ride?", t);
                } else if (t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
                    t.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    snackBarOnly("Change it in day exclude");
                }
            } else {
                selectDate(t);
            }
        }
    }

    //get selected dates by the user
    private void getSelectedDays() {
        selectedDays.clear();
        if (tdate1.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
            selectedDays.add(dateJson.get(0));
        }
        if (tdate2.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
            selectedDays.add(dateJson.get(1));
        }
        if (tdate3.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
            selectedDays.add(dateJson.get(2));
        }
        if (tdate4.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
            selectedDays.add(dateJson.get(3));
        }
        if (tdate5.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
            selectedDays.add(dateJson.get(4));
        }
        if (tdate6.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
            selectedDays.add(dateJson.get(5));
        }
        if (tdate7.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
            selectedDays.add(dateJson.get(6));
        }
    }

    //dialog with a list of options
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

    //to check time is validate or not
    private boolean validTimeDate() {
        if (tdate.getText().toString().equals(currentDate)) {
            if (hours <= h) {
                if (hours == h) {
                    if (minutes <= m) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


    //dialog to save the new locations when no favourite location is saved yet
    private void showDialogForSave() {
        // A one-element array lets the anonymous listener change the step flag, which must be
        // effectively final.
        final Boolean[] yes = {false};
        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setCanceledOnTouchOutside(true);
        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_save_location, null));
        final LinearLayout l = (LinearLayout) saveDialog.findViewById(R.id.LL_source);
        final LinearLayout d = (LinearLayout) saveDialog.findViewById(R.id.LL_dest);
        l.setVisibility(View.GONE);
        d.setVisibility(View.GONE);
        setGothicFont(saveDialog, new int[]{
                R.id.t_sourceadoh, R.id.t_destadoh, R.id.t_info, R.id.rFirstDrop, R.id.rFirstpick,
                R.id.bUpdate, R.id.bCancel
        });
        Button ok = (Button) saveDialog.findViewById(R.id.bUpdate);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText tsource = (EditText) saveDialog.findViewById(R.id.t_sourceadoh);
                EditText tdest = (EditText) saveDialog.findViewById(R.id.t_destadoh);
                if (yes[0]) {
                    // Both names are required, and each is trimmed before it is compared or sent.
                    if (!tsource.getText().toString().isEmpty() && !tdest.getText().toString().isEmpty()) {
                        haveSource = false;
                        haveDest = false;
                        sourceName = tsource.getText().toString().trim();
                        destName = tdest.getText().toString().trim();
                        if (sourceName.equalsIgnoreCase("Home")) {
                            haveSource = true;
                            snackBarOnly("From location is already saved. So it will not be saved.");
                        }
                        if (destName.equalsIgnoreCase("Home")) {
                            haveDest = true;
                            snackBarOnly("To location is already saved. So it will not be saved.");
                        }
                        if (haveSource && haveDest) {
                            snackBarOnly("Already these locations are saved.Please give different Location names");
                        } else {
                            // The two tasks run in parallel and both write code and status.
                            if (cd.isConnectingToInternet()) {
                                new tripStart().execute();
                                new SaveLocation().execute();
                                saveDialog.dismiss();
                            } else {
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                            }
                        }
                    } else {
                        snackBarOnly("Please give different Location names");
                    }
                } else {
                    l.setVisibility(View.VISIBLE);
                    d.setVisibility(View.VISIBLE);
                    yes[0] = true;
                }
            }

        });
        Button cancel = (Button) saveDialog.findViewById(R.id.bCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet()) {
                    new tripStart().execute();
                    saveDialog.dismiss();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        });
        saveDialog.show();
    }

    //dialog to save the new locations, checking names against the saved locations
    private void showDialogForSave(final ArrayList<Locations> list) {
        final Boolean[] yes = {false};
        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setCanceledOnTouchOutside(true);
        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_save_location, null));
        final LinearLayout l = (LinearLayout) saveDialog.findViewById(R.id.LL_source);
        final LinearLayout d = (LinearLayout) saveDialog.findViewById(R.id.LL_dest);
        l.setVisibility(View.GONE);
        d.setVisibility(View.GONE);
        setGothicFont(saveDialog, new int[]{
                R.id.t_sourceadoh, R.id.t_destadoh, R.id.t_info, R.id.rFirstDrop, R.id.rFirstpick,
                R.id.bUpdate, R.id.bCancel
        });
        Button ok = (Button) saveDialog.findViewById(R.id.bUpdate);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText tsource = (EditText) saveDialog.findViewById(R.id.t_sourceadoh);
                EditText tdest = (EditText) saveDialog.findViewById(R.id.t_destadoh);
                if (yes[0]) {
                    if (!tsource.getText().toString().isEmpty() && !tdest.getText().toString().isEmpty()) {
                        haveSource = false;
                        haveDest = false;
                        sourceName = tsource.getText().toString().trim();
                        destName = tdest.getText().toString().trim();
                        // The loop does not stop at the first match; a name found again only
                        // repeats the message.
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getName().equalsIgnoreCase(sourceName)) {
                                haveSource = true;
                                snackBarOnly("From location is already saved. So it will not be saved.");
                            }
                            if (list.get(i).getName().equalsIgnoreCase(destName)) {
                                haveDest = true;
                                snackBarOnly("To location is already saved. So it will not be saved.");
                            }
                        }
                        if (haveSource && haveDest) {
                            snackBarOnly("Please give different Location names");
                        } else {
                            if (cd.isConnectingToInternet()) {
                                new tripStart().execute();
                                new SaveLocation().execute();
                                saveDialog.dismiss();
                            } else {
                                snackBarWithButton("No internet connection!", "TRY AGAIN");
                            }
                        }
                    } else {
                        snackBarOnly("Please give reference name for places");
                    }
                } else {
                    l.setVisibility(View.VISIBLE);
                    d.setVisibility(View.VISIBLE);
                    yes[0] = true;
                }
            }

        });
        Button cancel = (Button) saveDialog.findViewById(R.id.bCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cd.isConnectingToInternet()) {
                    new tripStart().execute();
                    saveDialog.dismiss();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        });
        saveDialog.show();
    }


    //open the map to pick the requested location
    private void startActivity(int requestCode) {
        if (requestCode < 3) {
            switch (requestCode) {
                case 1:
                    Intent in = new Intent(getActivity(), MapActivity.class);
                    Bundle b = new Bundle();
                    b.putDouble("latitude", homlat);
                    b.putDouble("longitude", homlon);
                    in.putExtras(b);
                    startActivityForResult(in, requestCode);
                    break;
                case 2:
                    Intent in2 = new Intent(getActivity(), MapActivity.class);
                    Bundle b2 = new Bundle();
                    b2.putDouble("latitude", destlat);
                    b2.putDouble("longitude", destlon);
                    in2.putExtras(b2);
                    startActivityForResult(in2, requestCode);
                    break;
            }
        }
    }

    //activity result for request
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    isource.setImageResource(R.mipmap.mappreview);
                    // A missing extra gives 0, which is then treated as a real coordinate.
                    homlat = data.getDoubleExtra("latitude", 0);
                    homlon = data.getDoubleExtra("longitude", 0);
                    homarea = data.getStringExtra("areaName");
                    tsource.setText(homarea);
                    setAdohSource = true;
                    break;
                case 2:
                    idest.setImageResource(R.mipmap.mappreview);
                    destlat = data.getDoubleExtra("latitude", 0);
                    destlon = data.getDoubleExtra("longitude", 0);
                    desarea = data.getStringExtra("areaName");
                    tdest.setText(desarea);
                    setAdohDest = true;
                    break;
                case 3:
                    locName = data.getStringExtra("locationName");
                    if (cd.isConnectingToInternet()) {
                        new GetSavedLocation().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");
                    }
                    break;
            }

        }
    }

    //watch the date text to refresh the repeat dates
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Runs after every date text change. Only for an owner's repeat with SCH1 does it rebuild the
     * strip for the new start date and re-mark the excluded weekdays, since the rebuild repaints
     * every cell.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!tdate.getText().toString().isEmpty()) {
            if (repeat.isChecked()) {
                if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
                    if (selCode != null) {
                        if (selCode.equalsIgnoreCase("SCH1")) {
                            changeDateSelected();
                            for (int i = 0; i < excludeWeekDays.size(); i++) {
                                int p = excludeWeekDays.get(i);
                                if (p == 0) {
                                    excludeDay(tSundayex, 0, false);
                                } else if (p == 1) {
                                    excludeDay(tMondayex, 1, false);
                                } else if (p == 2) {
                                    excludeDay(tTuesdayex, 2, false);
                                } else if (p == 3) {
                                    excludeDay(tWednesdayex, 3, false);
                                } else if (p == 4) {
                                    excludeDay(tThursdayex, 4, false);
                                } else if (p == 5) {
                                    excludeDay(tFridayex, 5, false);
                                } else if (p == 6) {
                                    excludeDay(tSaturdayex, 6, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the seven-day strip from the date in tdate: labels, request dates, weekdays and
     * parities. It then colours each cell by carReg. For odd, even dates start selected and odd
     * ones grey; for even, the reverse. The strip panel is shown even when the parse fails.
     */
    private void changeDateSelected() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM", Locale.US);
        try {
            // All four lists are cleared together, so their indices always describe the same seven
            // cells.
            dateUi.clear();
            dateJson.clear();
            dateOddEven.clear();
            dayList.clear();
            Calendar c = Calendar.getInstance();
            // tdate holds an unpadded date such as 5/1/year, which the dd/MM/yyyy parse accepts.
            Date convertedDate = dateFormat1.parse(tdate.getText().toString());
            String json = dateFormat.format(convertedDate);
            c.setTime(convertedDate);
            Date today = new Date();

            // Seven consecutive days starting at the selected date; the Calendar rolls over month
            // and year ends.
            for (int i = 0; i < 7; i++) {
                Date d = c.getTime();
                dateUi.add(dateFormat2.format(d));
                dateJson.add(dateFormat.format(d));
                dayList.add(c.get(Calendar.DAY_OF_WEEK));
                // Parity comes from the day of the month, so month ends break the alternation. For
                // example, days 30, 31 and 1 give even, odd, odd.
                if (c.get(Calendar.DATE) % 2 == 0) {
                    dateOddEven.add("even");
                } else {
                    dateOddEven.add("odd");
                }
                c.add(Calendar.DATE, 1);

            }
            tdate1.setText(dateUi.get(0));
            tdate2.setText(dateUi.get(1));
            tdate3.setText(dateUi.get(2));
            tdate4.setText(dateUi.get(3));
            tdate5.setText(dateUi.get(4));
            tdate6.setText(dateUi.get(5));
            tdate7.setText(dateUi.get(6));

            if (sp.getString("carReg", "").equalsIgnoreCase("odd")) {
                //odd even
                if (dateOddEven.get(0).equalsIgnoreCase("even")) {
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                }
                if (dateOddEven.get(1).equalsIgnoreCase("even")) {
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                }
                if (dateOddEven.get(2).equalsIgnoreCase("even")) {
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                }
                if (dateOddEven.get(3).equalsIgnoreCase("even")) {
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                }
                if (dateOddEven.get(4).equalsIgnoreCase("even")) {
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                }
                if (dateOddEven.get(5).equalsIgnoreCase("even")) {
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                }
                if (dateOddEven.get(6).equalsIgnoreCase("even")) {
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
                } else {
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                }
            } else if (sp.getString("carReg", "").equalsIgnoreCase("even")) {
                if (dateOddEven.get(0).equalsIgnoreCase("even")) {
                    tdate1.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate1.setBackgroundResource(R.drawable.circle_edittext);
                }
                if (dateOddEven.get(1).equalsIgnoreCase("even")) {
                    tdate2.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate2.setBackgroundResource(R.drawable.circle_edittext);
                }
                if (dateOddEven.get(2).equalsIgnoreCase("even")) {
                    tdate3.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate3.setBackgroundResource(R.drawable.circle_edittext);
                }
                if (dateOddEven.get(3).equalsIgnoreCase("even")) {
                    tdate4.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate4.setBackgroundResource(R.drawable.circle_edittext);
                }
                if (dateOddEven.get(4).equalsIgnoreCase("even")) {
                    tdate5.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate5.setBackgroundResource(R.drawable.circle_edittext);
                }
                if (dateOddEven.get(5).equalsIgnoreCase("even")) {
                    tdate6.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate6.setBackgroundResource(R.drawable.circle_edittext);
                }
                if (dateOddEven.get(6).equalsIgnoreCase("even")) {
                    tdate7.setBackgroundResource(R.drawable.circle_grey);
                } else {
                    tdate7.setBackgroundResource(R.drawable.circle_edittext);
                }
            } else {
                // With no usable carReg, the cells keep their previous colours and labels change
                // to the new dates.
                snackBarOnly("Please check your car Registration number.");
            }
        } catch (ParseException e) {
            // After a parse failure the lists stay empty, and later index reads on them throw.
            e.printStackTrace();
        }
        LLdate.setVisibility(View.VISIBLE);
    }

    //turn on GPS from settings
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("GPS");
        alertDialog.setMessage("Turn on GPS Location");
        alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // Showing Alert Message
        alertDialog.show();

    }

    //setting formatted time
    private void updateTime(int hours, int minutes) {
        h = hours;
        m = minutes;
        selTime = h + ":" + m;
        int hou = hours;
        String timeSet;
        // Examples: 0:07 shows 12:07 AM, 12:30 shows 12:30 PM, 15:05 shows 3:05 PM.
        if (hou > 12) {
            hou -= 12;
            timeSet = "PM";
        } else if (hou == 0) {
            hou += 12;
            timeSet = "AM";
        } else if (hou == 12) {
            timeSet = "PM";
        } else {
            timeSet = "AM";
        }
        String minute;
        if (minutes < 10) {
            minute = "0" + minutes;
        } else {
            minute = String.valueOf(minutes);
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date selectedDate = dateFormat.parse(date);
            // Today's date is built unpadded, for example year-1-5, which the yyyy-MM-dd parse
            // still reads as the same day.
            Date currentDate = dateFormat.parse(in_year + "-" + (in_month + 1) + "-" + in_day);
            if (selectedDate.equals(currentDate)) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                Date selectedTime = timeFormat.parse(selTime);
                Date currentTime = timeFormat.parse(currTime);
                // A past time clears the label, yet h, m and selTime keep it; validDateTime
                // rejects it again at submit.
                if (selectedTime.before(currentTime)) {
                    time.setText("");
                    snackBarOnly("Please Set Valid Time");
                }
                if (selectedTime.after(currentTime) || selectedTime.equals(currentTime)) {
                    aTime = hou + ":" + minute + " " + timeSet;
                    time.setText(aTime);
                }
            }
            if (selectedDate.after(currentDate)) {
                aTime = hou + ":" + minute + " " + timeSet;
                time.setText(aTime);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    //called when option or location is clicked on
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (optionClicked) {
            tOption.setText(schemeName.get(position));
            tOption.setTextColor(getResources().getColor(R.color.green));
            selCode = schemeCode.get(position);
            // Same panel setup as setSchemeElement, including re-marking the excluded weekdays
            // after the strip rebuild.
            if (selCode.equalsIgnoreCase("SCH1")) {
                LLdays.setVisibility(View.GONE);
                LLexclude.setVisibility(View.VISIBLE);
                changeDateSelected();
                for (int i = 0; i < excludeWeekDays.size(); i++) {
                    int p = excludeWeekDays.get(i);
                    if (p == 0) {
                        excludeDay(tSundayex, 0, false);
                    } else if (p == 1) {
                        excludeDay(tMondayex, 1, false);
                    } else if (p == 2) {
                        excludeDay(tTuesdayex, 2, false);
                    } else if (p == 3) {
                        excludeDay(tWednesdayex, 3, false);
                    } else if (p == 4) {
                        excludeDay(tThursdayex, 4, false);
                    } else if (p == 5) {
                        excludeDay(tFridayex, 5, false);
                    } else if (p == 6) {
                        excludeDay(tSaturdayex, 6, false);
                    }
                }

            } else if (selCode.equalsIgnoreCase("SCH2")) {
                LLdays.setVisibility(View.VISIBLE);
                LLexclude.setVisibility(View.GONE);
                LLdate.setVisibility(View.GONE);
            } else {
                // A code other than SCH1 or SCH2 is still stored in selCode, but no panel changes.
                snackBarOnly("Will be available in next update.");
            }
        } else {
            if (locNameList.get(position).equals("Add New Location")) {
                if (sp.getBoolean("homeLocation", false)) {
                    // When the permission is missing and the system would show a rationale,
                    // locationPermDenied is recorded and the details dialog appears. Without a
                    // rationale, a first attempt asks for the permission and later attempts point
                    // to app settings.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            editor2.putBoolean("locationPermDenied", true);
                            editor2.commit();
                            showPermissionDetailsDialog("Location Permission Denied", this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    1, "Without this permission the app is unable to add new location. Are you sure you want to deny this permission?");
                        } else {
                            if (!sp2.getBoolean("locationPermDenied", false)) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                            } else {
                                showDialogForDeniedPerm(getActivity(), "To add new location, turn on location permissions in app settings.");
                            }
                        }
                    } else {
                        if (isGPSEnabled) {
                            Intent in = new Intent(getActivity(), MapToAddLocation.class);
                            Bundle b = new Bundle();
                            // Zero coordinates and return set to true open the add-location map.
                            // Its result arrives as request code 3 with locationName.
                            b.putDouble("latitude", 0.0);
                            b.putDouble("longitude", 0.0);
                            b.putStringArrayList("locs", locNameList);
                            b.putBoolean("view", false);
                            b.putBoolean("return", true);
                            in.putExtras(b);
                            mDialog.dismiss();
                            startActivityForResult(in, 3);
                        } else {
                            showSettingsAlert();
                        }
                    }
                } else {
                    showDialog("We recommend to save your home location", true);
                }
            } else {
                if (isSourceClicked) {
                    // Depends on the shared invariant that locNameList and locList hold the same
                    // locations at the same indices.
                    lngSrc = locList.get(position).getLongitude();
                    latSrc = locList.get(position).getLatitude();
                    areaSrc = locList.get(position).getArea();
                    updateText(position, esource, locNameList);
                } else if (isDestClicked) {
                    lngDst = locList.get(position).getLongitude();
                    latDst = locList.get(position).getLatitude();
                    areaDest = locList.get(position).getArea();
                    updateText(position, edest, locNameList);
                }
            }

        }
        // Closes the list dialog after every path, including the ones that only showed a message.
        mDialog.dismiss();
    }

    //request permission result----location permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    editor2.putBoolean("locationPermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialog("Location Permission Denied", this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            1, "Without this permission the app is unable to add new location. Are you sure you want to deny this permission?");
                } else {
                    showDialogForDeniedPerm(getActivity(), "To add new location, turn on location permissions in app settings.");
                }
            } else {
                //open the map to add a new location
                if (isGPSEnabled) {
                    Intent in = new Intent(getActivity(), MapToAddLocation.class);
                    Bundle b = new Bundle();
                    b.putDouble("latitude", 0.0);
                    b.putDouble("longitude", 0.0);
                    b.putStringArrayList("locs", locNameList);
                    b.putBoolean("view", false);
                    b.putBoolean("return", true);
                    in.putExtras(b);
                    mDialog.dismiss();
                    startActivityForResult(in, 3);
                } else {
                    showSettingsAlert();
                }

            }
        }
    }

    //called when datepicker is clicked
    private void showDatePickerDialog() {
        DialogFragment dFrag = new DatePickerFrag();
        dFrag.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Static so DatePickerFrag can call it. It writes the unpadded label, which triggers
     * afterTextChanged, and the padded date for the request.
     */
    private static void setDate() {
        tdate.setText(day + "/" + (mon + 1) + "/" + yr);
        String mmm = (mon + 1) < 10 ? "0" + (mon + 1) : String.valueOf(mon + 1);
        String ddd = day < 10 ? "0" + day : String.valueOf(day);
        date = yr + "-" + mmm + "-" + ddd;
    }

    /**
     * Shows a blocking message whose only button, OKAY, closes it; tripStart uses it for a
     * rejected duplicate trip.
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

    //reset all values
    private void resetValues() {
        homlat = 0.0;
        homlon = 0.0;
        destlat = 0.0;
        destlon = 0.0;
    }

    //check that the selected date and time are not in the past
    private boolean validDateTime() {
        boolean valid = false;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date selectedDate = dateFormat.parse(date);
            int month = in_month + 1;
            // The unpadded form, for example year-1-5, parses to the same day as the padded date.
            Date currentDate = dateFormat.parse(String.valueOf(in_year) + "-" + String.valueOf(month) + "-" + String.valueOf(in_day));
            if (selectedDate.equals(currentDate)) {
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                Date selectedTime = timeFormat.parse(selTime);
                Date currentTime = timeFormat.parse(currTime);
                if (selectedTime.after(currentTime) || selectedTime.equals(currentTime)) {
                    valid = true;
                }
            } else if (selectedDate.after(currentDate)) {
                valid = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return valid;
    }

    //creates the trip on the server
    private class tripStart extends AsyncTask<Void, Void, Void> {
        String error = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resetting code here means an exception in doInBackground leaves code 0, which falls
            // to the generic failure message.
            code = 0;
            pg = new ProgressDialog(getActivity());
            pg.setIndeterminate(false);
            pg.setMessage("Please wait...");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            // 8000 ms limits for both connecting and waiting on the socket; either limit ends in
            // the timeout message.
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost("https://api.ridemate.example/api/v1/trip/rider");
            httpPost.setHeader("token", sp.getString("tokenId", null));
            httpPost.setHeader("mobile", "true");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("userId", sp.getString("userId", null));
                JSONArray source = new JSONArray();
                JSONArray destination = new JSONArray();
                // Coordinates go longitude first, then latitude.
                if (newLocation) {
                    //for new location
                    source.put(homlon);
                    source.put(homlat);
                    destination.put(destlon);
                    destination.put(destlat);
                    jobj.put("sourceName", homarea);
                    jobj.put("destinationName", desarea);
                } else {
                    //for old location
                    source.put(lngSrc);
                    source.put(latSrc);
                    destination.put(lngDst);
                    destination.put(latDst);
                    jobj.put("sourceName", areaSrc);
                    jobj.put("destinationName", areaDest);
                }
                // Owners with SCH1 send the excluded weekdays and the selected dates. Owners with
                // SCH2 send weekDays. Non-owners always send weekDays under SCH2.
                if (repeat.isChecked()) {
                    jobj.put("repeatFlag", true);
                    if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
                        if ("SCH1".equalsIgnoreCase(selCode)) {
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
                        } else if ("SCH2".equalsIgnoreCase(selCode)) {
                            JSONArray weekDay = new JSONArray();
                            for (int i = 0; i < weekDays.size(); i++) {
                                weekDay.put(weekDays.get(i));
                            }
                            jobj.put("weekDays", weekDay);
                            jobj.put("scheme", selCode);
                        }
                    } else {
                        JSONArray weekDay = new JSONArray();
                        for (int i = 0; i < weekDays.size(); i++) {
                            weekDay.put(weekDays.get(i));
                        }
                        jobj.put("weekDays", weekDay);
                        jobj.put("scheme", "SCH2");
                    }
                } else {
                    jobj.put("repeatFlag", false);
                }

                jobj.put("source", source);
                jobj.put("destination", destination);
                // The trip name always comes from the saved-location text fields, in both modes.
                jobj.put("tripName", esource.getText().toString() + " To " + edest.getText().toString());
                // Example: a date of year-01-05 with hr 09 and mi 05 gives year-01-05T09:05.
                jobj.put("tripStartTime", date + "T" + hr + ":" + mi);
                Log.d("jobj", jobj.toString());
                StringEntity se = new StringEntity(jobj.toString());
                httpPost.setEntity(se);
                HttpResponse response = httpClient.execute(httpPost);

                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);

                // The riderTripId is read only for 200 success, and the error text only for 400
                // failure.
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equalsIgnoreCase("success")) {
                    JSONObject data = json.getJSONObject("data");
                    rTripId = data.getString("riderTripId");
                }
                if (code == 400 && status.equalsIgnoreCase("failure")) {
                    error = json.getString("error");
                }

            } catch (ConnectTimeoutException | SocketTimeoutException e) {
                // The timeout types are subclasses of IOException, so their catch must come first.
                // The message goes through runOnUiThread because doInBackground runs off the UI
                // thread.
                runOnUiThread(new Runnable() {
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
            // commitAllowingStateLoss lets the replacement run even if the activity state has
            // already been saved by the time the post returns.
            if (code == 200 && status.equals("success")) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("riderId", rTripId);
                editor.commit();
                resetValues();
                rr.clearList();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RideResult()).commitAllowingStateLoss();
            } else if (code == 400 && status.equalsIgnoreCase("failure")) {
                // A 400 failure is shown as the blocking alert about a similar trip that already
                // exists.
                showDialogAlert("You cannot create another trip for same source and destination before finishing or deleting the similar trip.");
            } else {
                snackBarOnly("Could not create your trip");
            }
        }

    }

    //dialogfragment for datepicker
    public static class DatePickerFrag extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public DatePickerFrag() {
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // year, month and cday here are RideFirstFrag's static fields from onCreateView.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, cday);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, RideFirstFrag.year);
                // The minimum is one second before the present instant, so today stays selectable
                // and earlier days are blocked.
                dialog.getDatePicker().setMinDate(cal.getTimeInMillis() - 1000);
            }
            return dialog;
        }

        public void getText() {
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            day = dayOfMonth;
            setDate();
        }
    }

    //save locations
    private class SaveLocation extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            String userId = sp.getString("userId", null);
            HttpPut httpPut = new HttpPut("https://api.ridemate.example/api/v1/user/" + userId + "/favouriteLocations");
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");
            httpPut.setHeader("Accept", "application/json");
            httpPut.setHeader("Content-Type", "application/json");
            try {
                JSONObject jobj = new JSONObject();
                JSONArray myFavLoc = new JSONArray();

                // A skipped source does not advance favNumber, so the destination then takes the
                // next free label.
                if (!haveSource) {
                    JSONObject fav5Loc = new JSONObject();
                    fav5Loc.put("label", "favouritePlace_" + (favNumber + 1));
                    fav5Loc.put("myFavLocName", sourceName);
                    fav5Loc.put("latitude", homlat);
                    fav5Loc.put("longitude", homlon);
                    fav5Loc.put("areaName", homarea);
                    myFavLoc.put(fav5Loc);
                    // Example: favNumber 3 labels the source favouritePlace_4 and the destination
                    // favouritePlace_5.
                    favNumber++;
                }
                if (!haveDest) {
                    JSONObject fav5Loc = new JSONObject();
                    fav5Loc.put("label", "favouritePlace_" + (favNumber + 1));
                    fav5Loc.put("myFavLocName", destName);
                    fav5Loc.put("latitude", destlat);
                    fav5Loc.put("longitude", destlon);
                    fav5Loc.put("areaName", desarea);
                    myFavLoc.put(fav5Loc);
                }
                jobj.put("myFavLoc", myFavLoc);
                StringEntity se = new StringEntity(jobj.toString());
                httpPut.setEntity(se);
                HttpResponse response = httpClient.execute(httpPut);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                // code and status are the same fields tripStart writes, so whichever task finishes
                // later sets the values both tasks' onPostExecute read.
                code = Integer.parseInt(json.getString("code"));
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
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
            if (code == 200 && status.equals("success")) {
                clearLoc();
                ProfileFrag pf = new ProfileFrag();
                pf.clearProfileData();
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("location", true);
                editor.commit();
            } else {
                snackBarOnly("Location not saved.");
            }
        }
    }

    //get saved locations and save
    public class GetSavedLocation extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setIndeterminate(false);
            pd.setMessage("Getting Locations...");
            pd.setCanceledOnTouchOutside(false);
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
            HttpGet httpGet = new HttpGet("https://api.ridemate.example/api/v1/user/" + sp.getString("userId", null) + "/getLocations");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            try {
                HttpResponse response = httpClient.execute(httpGet);
                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                status = json.getString("status");
                code = Integer.parseInt(json.getString("code"));
                if (code == 200 && status.equals("success")) {
                    // The lists are cleared only after a 200 success, so a failed reload leaves
                    // the earlier entries in place.
                    clearLoc();
                    obj = json.getJSONObject("data");
                    home = obj.optJSONObject("myLoc");
                    fav = obj.optJSONArray("myFavLoc");
                    if (home != null) {
                        Locations location = new Locations(home.getString("myLocName"), home.getString("areaName"), home.getDouble("latitude"), home.getDouble("longitude"));
                        locList.add(location);
                    }
                    if (fav != null) {
                        for (int i = 0; i < fav.length(); i++) {
                            JSONObject set = fav.getJSONObject(i);
                            Locations locations = new Locations(set.getString("myFavLocName"), set.getString("areaName"), set.getDouble("latitude"), set.getDouble("longitude"));
                            locList.add(locations);
                        }
                    }
                    // Sorting by name, ignoring case, sets the order, and locNameList is built
                    // from the sorted list, which keeps the two lists index-aligned.
                    Collections.sort(locList, new Comparator<Locations>() {
                        @Override
                        public int compare(Locations locations, Locations t1) {
                            return locations.getName().compareToIgnoreCase(t1.getName());
                        }
                    });
                    for (int i = 0; i < locList.size(); i++) {
                        locNameList.add(locList.get(i).getName());
                    }
                    // Add New Location goes after the sorted names, one past the last locList
                    // index.
                    if (!locNameList.contains("Add New Location")) {
                        locNameList.add("Add New Location");
                    }
                }
            } catch (ConnectTimeoutException | SocketTimeoutException e) {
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
            pd.dismiss();
            if (code == 200 && status.equals("success")) {
                if (isSourceClicked) {
                    int locNamePosition = -1;
                    for (int i = 0; i < locList.size(); i++) {
                        // No match leaves the field unchanged and shows Location Not Added.
                        if (locList.get(i).getName().equalsIgnoreCase(locName)) {
                            locNamePosition = i;
                            break;
                        }
                    }
                    if (locNamePosition >= 0) {
                        esource.setText(locList.get(locNamePosition).getName());
                        //set the values for source
                        lngSrc = locList.get(locNamePosition).getLongitude();
                        latSrc = locList.get(locNamePosition).getLatitude();
                        areaSrc = locList.get(locNamePosition).getArea();
                    } else {
                        snackBarOnly("Location Not Added");
                    }
                }
                if (isDestClicked) {
                    int locNamePosition = -1;
                    for (int i = 0; i < locList.size(); i++) {
                        if (locList.get(i).getName().equalsIgnoreCase(locName)) {
                            locNamePosition = i;
                            break;
                        }
                    }
                    if (locNamePosition >= 0) {
                        edest.setText(locList.get(locNamePosition).getName());
                        //set the values for destination
                        lngDst = locList.get(locNamePosition).getLongitude();
                        latDst = locList.get(locNamePosition).getLatitude();
                        areaDest = locList.get(locNamePosition).getArea();
                    } else {
                        snackBarOnly("Location Not Added");
                    }
                }

            }
        }
    }

    //get schemes for its option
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
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet("https://api.ridemate.example/api/v1/getRepeatSchemes");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            try {
                HttpResponse response = httpClient.execute(httpGet);

                String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                // status2 and code2 keep the scheme reply apart from the trip and location tasks.
                status2 = json.getString("status");
                code2 = Integer.parseInt(json.getString("code"));
                if (code2 == 200 && status2.equalsIgnoreCase("success")) {
                    // All three lists are cleared only on success, so a failed fetch keeps any
                    // previous schemes.
                    schemeMap.clear();
                    schemeCode.clear();
                    schemeName.clear();
                    JSONArray schemes = json.getJSONArray("data");
                    for (int i = 0; i < schemes.length(); i++) {

                        JSONObject set = schemes.getJSONObject(i);
                        HashMap<String, String> schemeList = new HashMap<>();

                        schemeList.put("schemeCode", set.getString("schemeCode"));
                        schemeList.put("schemeName", set.getString("schemeName"));

                        //add the HashMap in an ArrayList
                        schemeMap.add(schemeList);
                    }
                    // Filling the code and name lists from the same map keeps their indices
                    // aligned.
                    for (int i = 0; i < schemeMap.size(); i++) {
                        schemeCode.add(schemeMap.get(i).get("schemeCode"));
                        schemeName.add(schemeMap.get(i).get("schemeName"));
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
            // With the & operator both sides are evaluated, so a null status2 would throw here.
            if (code2 == 200 & status2.equalsIgnoreCase("success")) {
                if (schemeName.size() > 1) {
                    if (triggredViaCode) {
                        setSchemeElement(true);
                        triggredViaCode = false;
                    } else {
                        dialogLV(getActivity(), schemeName);
                    }

                } else {
                    // An empty scheme list changes nothing, and the next click fetches again.
                    if (schemeName.size() > 0) {
                        setSchemeElement(false);
                        snackBarOnly("Only one scheme is available now");
                    }
                }
            }
        }
    }

}
