/*
 * Builds the screen where a user creates a repeating ride schedule by choosing pickup and drop
 * points, a start date, a time and either weekdays or a scheme, then posting it to the server.
 * onCreateView sets the default start date to the coming Sunday and stores it in static fields
 * that the static date picker and setDate share. init binds every view to the single onClick
 * switch, and any change to the date text rebuilds the seven-day calendar through
 * afterTextChanged. Car owners pick a scheme fetched by GetSchemes: SCH1 shows seven dated cells
 * shaded by the parity of the car registration, with weekday exclusions laid over them, while SCH2
 * and other users get weekday toggles. AddSchedule sends the collected state and goes back when
 * the server accepts it.
 */
package com.velmenix.schedulefrag;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.MapActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.ScheduleActivity;
import com.velmenix.beanclass.Locations;
import com.velmenix.ridefrag.RideResult;
import com.velmenix.utilities.MapToAddLocation;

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
 * Acts as its own click, list-item and text-change listener, so onClick and onItemClick work out
 * what was tapped from view ids and from flags set before a dialog opens.
 */
public class AddNewRideSchedule extends CommonFragment implements TextWatcher{

	public int favNumber=0;
	private String areaDest,areaSrc;
	Boolean newLocation = false;
	TextView newloc,prefloc;
	ImageView idest, isource,clock,iDate,isource1,idest1;
	static Boolean haveSource = false, haveDest = false;
	static String sourceName, destName;
	String currentDate;
	
	Boolean isGPSEnabled = false;
	
	LinearLayout ldest, lsource,rdest,rsource;
	LinearLayout LLdays,LLdate,LLOption,LLexclude,LL_layout;
	/**
	 * Static so the static DatePickerFrag and setDate can read them. cday, year and month hold the
	 * coming Sunday from onCreateView; they set the picker's first date and its lower limit. hours
	 * and minutes hold the time at creation and set where the time picker opens.
	 */
	static int cday,year,month,hours,minutes;
	/**
	 * h and m follow the last time passed to updateTime. in_day, in_month and in_year keep the
	 * default start date that validDateTime compares against.
	 */
	int h,m,in_day,in_month,in_year;
	/**
	 * Coordinates sent by AddSchedule, filled either from a saved location in onItemClick or from
	 * a map pick in onActivityResult, whichever happened last.
	 */
	double latDst,lngDst,latSrc,lngSrc;
	/**
	 * Static so setDate, called from the static date picker, can write the chosen day into it.
	 * That write fires afterTextChanged, which rebuilds the dated cells.
	 */
	static TextView tdate;
	TextView esource, edest,tsource,tdest,time,tSunday,tMonday,tTuesday,tWednesday,tThursday,tFriday,tSaturday,tOption;
	TextView tSundayex,tMondayex,tTuesdayex,tWednesdayex,tThursdayex,tFridayex,tSaturdayex;
	TextView tdate1,tdate2,tdate3,tdate4,tdate5,tdate6,tdate7;
	CheckBox repeat;
	Button bFindRide;
	/**
	 * Background states of the seven dated cells, saved just before an exclusion paints a cell
	 * orange, so undoing the exclusion can restore grey or selected.
	 */
	Drawable.ConstantState td1,td2,td3,td4,td5,td6,td7;
	JSONArray fav;
	String locName;
	JSONObject ofce,home,obj;
	/**
	 * triggredViaCode marks a scheme request made by init rather than by the user; such a request
	 * selects SCH2 instead of opening the list. optionClicked, isSourceClicked and isDestClicked
	 * tell onItemClick which list a tapped position belongs to.
	 */
	Boolean triggredViaCode = false,isSourceClicked = false,optionClicked = false,isDestClicked = false;
	Boolean setAdohSource = false,setAdohDest = false;
	LocationManager locationManager;
	View viewafter,viewafter2;
	RelativeLayout rl_sel_loc;
	
	private String aTime;
	/**
	 * Code of the chosen scheme, null until one is picked. bFindRide refuses to submit for car
	 * owners while it is null.
	 */
	String selCode;
	/**
	 * Static copies of the last map picks. startActivity hands these coordinates to the map screen
	 * as its starting point.
	 */
	static String homarea, desarea,date;
	static Double homlat = 0.0, homlon = 0.0, destlat = 0.0, destlon = 0.0;
	
	ScheduleActivity sa;
	
	RideResult rr;
	
	/**
	 * Chosen start date as year, zero-based month and day, written by the date picker and turned
	 * into text by setDate.
	 */
	static Integer yr,mon,day;
	
	
	/**
	 * Reply status from the last server calls, paired with code and code2. AddSchedule reads
	 * status and code; GetSchemes reads status2 and code2.
	 */
	private String status = "",status2 = "",rTripId = "";
	
	/**
	 * Static, so schemes fetched once survive new instances of this screen and the LL_Option
	 * handler can skip the request. Both lists are filled in the same order, so one index gives
	 * both a scheme's code and its display name.
	 */
	static List<String> schemeCode = new ArrayList<>();
	static List<String> schemeName = new ArrayList<>();
	Integer code = 0,code2 = 0 ;
	
	/**
	 * Selected weekdays, numbered 0 for Sunday to 6 for Saturday. init starts it at Monday to
	 * Friday, and iday counts its entries so the last one can't be removed.
	 */
	ArrayList<Integer> weekDays = new ArrayList<>();
	/**
	 * Weekdays excluded under SCH1, numbered like weekDays; iexday counts them.
	 */
	ArrayList<Integer> excludeWeekDays = new ArrayList<>();
	
	ArrayList<HashMap<String, String>> schemeMap = new ArrayList<>();

	/**
	 * Parallel lists for the seven dated cells, built by changeDateSelected. dateUi holds dd/MM
	 * labels, dateJson the yyyy-MM-dd strings sent to the server, and dateOddEven the parity of
	 * each day of the month.
	 */
	ArrayList<String> dateJson = new ArrayList<>(),dateUi = new ArrayList<>(),dateOddEven = new ArrayList<>();
	/**
	 * Calendar.DAY_OF_WEEK of each dated cell (1 for Sunday to 7 for Saturday), used to find the
	 * cell an excluded weekday falls on.
	 */
	ArrayList<Integer> dayList = new ArrayList<>();
	/**
	 * Dates of the cells still shown as selected when the user submits, gathered by
	 * getSelectedDays.
	 */
	ArrayList<String> selectedDays = new ArrayList<>();

	/**
	 * hr and mi are the zero-padded hour and minute sent to the server. currTime and selTime are
	 * unpadded H:m strings for the creation time and the chosen time.
	 */
	String mi = "",hr = "",currTime = "",selTime = "";
	int iday = 0,iexday = 0;
	
	ProgressDialog pDialog ,pg;
	
	// Location
	
	ArrayList<Locations> locList = new ArrayList<>();
	/**
	 * Display names for locList. Both lists come from the fragment arguments, and onItemClick
	 * reads them by the same position, so their orders must match.
	 */
	ArrayList<String> locNameList = new ArrayList<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_ride_first, null);
		// Current date & time

		Calendar c = Calendar.getInstance();
        // Reads the weekday in English for a moment one second before now, so the comparisons
        // below match fixed three-letter names whatever the device language is.
        SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.ENGLISH);
        String weekDay = dayFormat.format(c.getTime().getTime() - 1000);
		// Counts the days to the next Sunday, treating Sunday itself as a full week away. On a
		// Wednesday addDay is 4, so the default start is the coming Sunday and never today.
		int addDay = 0;
		if (weekDay.equalsIgnoreCase("Sun")) {
			addDay = 7;
		} else if (weekDay.equalsIgnoreCase("Mon")) {
			addDay = 6;
		} else if (weekDay.equalsIgnoreCase("Tue")) {
			addDay = 5;
		} else if (weekDay.equalsIgnoreCase("Wed")) {
			addDay = 4;
		} else if (weekDay.equalsIgnoreCase("Thu")) {
			addDay = 3;
		} else if (weekDay.equalsIgnoreCase("Fri")) {
			addDay = 2;
		} else if (weekDay.equalsIgnoreCase("Sat")) {
			addDay = 1;
		}
			c.add(Calendar.DAY_OF_YEAR, addDay);

			// The date is copied into three sets of fields: the statics that set up the picker,
			// yr/mon/day that the date picker overwrites, and in_* that keep the default for
			// validDateTime.
			cday = c.get(Calendar.DAY_OF_MONTH);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			
			yr = year;
			mon = month;
			day = cday;

			in_year = year;
			in_month = month;
			in_day = cday;

			// The time comes from a fresh Calendar because c has been moved forward. currTime is
			// unpadded, so 9:05 becomes 9:5.
			Calendar mcurrentTime = Calendar.getInstance();
			hours = mcurrentTime.get(Calendar.HOUR_OF_DAY);
			minutes = mcurrentTime.get(Calendar.MINUTE);
			currTime = hours+":"+minutes;
			
		return view;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		sa = new ScheduleActivity();
		rr = new RideResult();
		// Shows the default date as d/M/yyyy without padding, for example 30/1/2022, and keeps the
		// same text in currentDate.
		tdate.setText(day + "/" + (mon + 1) + "/" + yr);
		currentDate = tdate.getText().toString();

		
		// Builds date, the padded yyyy-MM-dd form that AddSchedule sends; for 30 January 2022 it
		// becomes 2022-01-30.
		String mmm;
		if ((mon+1) < 10) {
			mmm = "0" + (mon + 1);
		} else {
			mmm = String.valueOf(mon + 1);
		}

		String ddd;
		if (day < 10) {
			ddd = "0" + day;
		} else {
			ddd = String.valueOf(day);
		}
		date = yr + "-" + mmm + "-" + ddd;
		// hr and mi start at the current time, zero-padded, so a submit without touching the clock
		// sends, for example, 09:05.
		int m = minutes;
		int h = hours;
		if (m < 10) {
			mi = "0" + m;
		} else {
			mi = String.valueOf(m);
		}
		if (h < 10) {
			hr = "0" + h;
		} else {
			hr = String.valueOf(h);
		}
		updateTime(hours,minutes);
		
		// Saved locations arrive through the arguments. Without arguments, the empty lists from
		// the field initialisers stay in place.
		Bundle b = this.getArguments();
		if(b!=null){
			locList = (ArrayList<Locations>)b.getSerializable("locList");
			locNameList = b.getStringArrayList("locNameList");
		}
		
		// Kept so onResume can re-check whether GPS is on each time the screen comes back, for
		// example after the settings screen.
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
	}
	
	
	/**
	 * Empties both location lists together, which keeps their positions aligned.
	 */
	public void clearLoc(){
		locList.clear();
		locNameList.clear();
	}

	/**
	 * Shows an information dialog. Its update button sets Constants.ride, opens ProfileActivity
	 * and finishes the host activity; cancel only dismisses it.
	 */
	private void showDialog(String information) {
		Dialog info = new Dialog(getActivity());
		info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		info.setCanceledOnTouchOutside(false);
		info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
		TextView tInfo = (TextView) info.findViewById(R.id.t_info);
		tInfo.setText(information);
		setGothicFont(info, new int[]{R.id.t_info, R.id.bCancel, R.id.bUpdate});
		Button cancel = (Button) info.findViewById(R.id.bCancel);
		Button update = (Button) info.findViewById(R.id.bUpdate);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				info.dismiss();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Constants.ride = true;
				startActivity(new Intent(getActivity(), ProfileActivity.class));
				info.dismiss();
				getActivity().finish();
			}
		});
		
		info.show();
	}
	
	
	@Override
	public void init(View view) {
		bFindRide = (Button) view.findViewById(R.id.bFindRide);
		ldest = (LinearLayout) view.findViewById(R.id.LL_dest);
		lsource = (LinearLayout) view.findViewById(R.id.LL_source);
		newloc = (TextView) view.findViewById(R.id.newloca);
		prefloc = (TextView) view.findViewById(R.id.loc_option);
		rsource = (LinearLayout) view.findViewById(R.id.RL_loc_option);
		rdest = (LinearLayout) view.findViewById(R.id.RL_loc2_option);
		viewafter = view.findViewById(R.id.viewafterpickup);
		viewafter2 = view.findViewById(R.id.viewafterdest);
		clock = (ImageView)view.findViewById(R.id.clock);
		iDate = (ImageView)view.findViewById(R.id.i_date);
		isource1 = (ImageView) view.findViewById(R.id.i_sel_route);
		idest1 = (ImageView) view.findViewById(R.id.i_to);
		isource = (ImageView) view.findViewById(R.id.i_source);
		idest = (ImageView) view.findViewById(R.id.i_dest);
		time =(TextView)view.findViewById(R.id.t_time);
		tdate = (TextView)view.findViewById(R.id.t_date);
		tsource = (TextView) view.findViewById(R.id.t_sourceadoh);
		tdest = (TextView) view.findViewById(R.id.t_destadoh);
		esource = (TextView) view.findViewById(R.id.e_source);
		edest = (TextView) view.findViewById(R.id.e_dest);
		LLdays=(LinearLayout)view.findViewById(R.id.LL_Days);
		LLdate=(LinearLayout)view.findViewById(R.id.LL_Date);
		LLexclude=(LinearLayout)view.findViewById(R.id.LL_exclude);
		LLOption=(LinearLayout)view.findViewById(R.id.LL_Option);
		tOption = (TextView) view.findViewById(R.id.tOption);
		repeat=(CheckBox)view.findViewById(R.id.ch_repeat);
		tSunday=(TextView)view.findViewById(R.id.tSunday);
		tMonday=(TextView)view.findViewById(R.id.tMonday);
		tTuesday=(TextView)view.findViewById(R.id.tTuesday);
		tWednesday=(TextView)view.findViewById(R.id.tWednesday);
		tThursday=(TextView)view.findViewById(R.id.tThursday);
		tFriday=(TextView)view.findViewById(R.id.tFriday);
		tSaturday=(TextView)view.findViewById(R.id.tSaturday);
		coordinatorLayout=(CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
		LL_layout=(LinearLayout)view.findViewById(R.id.LL_layout);
		// Forces the repeat box on and makes it unclickable; bFindRide still rejects a submit when
		// it is unchecked.
		repeat.setChecked(true);
		repeat.setClickable(false);
		
	
		
		tSunday.setOnClickListener(this);
		repeat.setOnClickListener(this);
		tMonday.setOnClickListener(this);
		tTuesday.setOnClickListener(this);
		tWednesday.setOnClickListener(this);
		tThursday.setOnClickListener(this);
		tFriday.setOnClickListener(this);
		tSaturday.setOnClickListener(this);
		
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

		
		bFindRide.setOnClickListener(this);
		ldest.setOnClickListener(this);
		lsource.setOnClickListener(this);
		newloc.setOnClickListener(this);
		prefloc.setOnClickListener(this);
		time.setOnClickListener(this);
		clock.setOnClickListener(this);
		tdate.setOnClickListener(this);
		iDate.setOnClickListener(this);
		tSundayex.setOnClickListener(this);
		tMondayex.setOnClickListener(this);
		tTuesdayex.setOnClickListener(this);
		tWednesdayex.setOnClickListener(this);
		tThursdayex.setOnClickListener(this);
		tFridayex.setOnClickListener(this);
		tSaturdayex.setOnClickListener(this);
		isource.setOnClickListener(this);
		isource1.setOnClickListener(this);
		idest.setOnClickListener(this);
		idest1.setOnClickListener(this);
		esource.setOnClickListener(this);
		edest.setOnClickListener(this);

		tdate1.setOnClickListener(this);
		tdate2.setOnClickListener(this);
		tdate3.setOnClickListener(this);
		tdate4.setOnClickListener(this);
		tdate5.setOnClickListener(this);
		tdate6.setOnClickListener(this);
		tdate7.setOnClickListener(this);
		tOption.setOnClickListener(this);

		// Starts in saved-location mode: the list rows are shown, and the map-pick rows and the
		// link back are hidden. This is the same state the loc_option click sets.
		ldest.setVisibility(View.GONE);
		lsource.setVisibility(View.GONE);
		prefloc.setVisibility(View.INVISIBLE);
		viewafter.setVisibility(View.INVISIBLE);
		viewafter2.setVisibility(View.INVISIBLE);
		ldest.setVisibility(View.GONE);
		lsource.setVisibility(View.GONE);
		rsource.setVisibility(View.VISIBLE);
		rdest.setVisibility(View.VISIBLE);
		newloc.setVisibility(View.VISIBLE);
		prefloc.setVisibility(View.INVISIBLE);
		viewafter.setVisibility(View.GONE);
		viewafter2.setVisibility(View.GONE);
		// Car owners pick a scheme first, so only the scheme row is shown for them; other users go
		// straight to the weekday toggles.
		if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
			LLdays.setVisibility(View.GONE);
			LLdate.setVisibility(View.GONE);
			LLOption.setVisibility(View.VISIBLE);
			LLexclude.setVisibility(View.GONE);
			
		}else{
			LLdays.setVisibility(View.VISIBLE);
			LLdate.setVisibility(View.GONE);
			LLOption.setVisibility(View.GONE);
			LLexclude.setVisibility(View.GONE);
		}
		// Sets the default weekdays to Monday through Friday. The list, the counter iday and the
		// circle_edittext backgrounds are set together, because clicks read the background to
		// decide whether a day is on.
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
		

		LLOption.setOnClickListener(this);
		// Rebuilds the dated cells whenever the date text changes, for example after a pick in the
		// date picker.
		tdate.addTextChangedListener(this);
		
		setGothicFont(view, new int[]{
				R.id.rFirstHeading, R.id.textView5, R.id.tOption, R.id.rFirstPickup, R.id.trepeat,
				R.id.rFirstDrop, R.id.tSunday, R.id.tMonday,
				R.id.tTuesday, R.id.tWednesday, R.id.tThursday, R.id.tFriday, R.id.tSaturday,
				R.id.rFirstTime, R.id.bFindRide, R.id.t_dest, R.id.t_source,
				R.id.loc_option, R.id.newloca, R.id.t_time, R.id.t_date,
				R.id.dFirstDate, R.id.t_sourceadoh, R.id.t_destadoh, R.id.e_source,
				R.id.e_dest,R.id.tSundayex, R.id.tMondayex,R.id.tTuesdayex, R.id.tWednesdayex, R.id.tThursdayex, R.id.tFridayex, R.id.tSaturdayex, R.id.tdate1,
				R.id.tdate2,R.id.tdate3,R.id.tdate4,R.id.tdate5,R.id.tdate6,R.id.tdate7,R.id.rOptionScheme});
		
		rl_sel_loc = (RelativeLayout) view.findViewById(R.id.RL_sel_loc);
		rl_sel_loc.setVisibility(View.GONE);
		
		bFindRide.setText("CREATE RIDE SCHEDULE");

		// For car owners, clicks the scheme row from code with triggredViaCode set. onClick, or
		// GetSchemes once the schemes arrive, then selects SCH2 without showing the list.
		if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
			triggredViaCode = true;
			LLOption.performClick();
		}

        
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Records this fragment's class name on ScheduleActivity and re-reads the GPS flag that
		// the map buttons and Add New Location check.
		ScheduleActivity.namefrag=getClass().getName();
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	@Override 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.e_source:
			optionClicked = false;
			isSourceClicked = true;
			isDestClicked = false;
			// Removes Add New Location from the list before it is shown for pickup or drop, so
			// only saved locations are offered here.
			if(locNameList.contains("Add New Location")){
				int position = locNameList.indexOf("Add New Location");
				if(position != -1){
					locNameList.remove(position);
				}
			}
			showDialogWithLV(getActivity(),locNameList);
			break;
		case R.id.i_sel_route:
			optionClicked = false;
			isSourceClicked = true;
			isDestClicked = false;
			if(locNameList.contains("Add New Location")){
				int position = locNameList.indexOf("Add New Location");
				if(position != -1){
					locNameList.remove(position);
				}
			}
			showDialogWithLV(getActivity(),locNameList);
			break;
		case R.id.e_dest:
			optionClicked = false;
			isSourceClicked = false;
			isDestClicked = true;
			if(locNameList.contains("Add New Location")){
				int position = locNameList.indexOf("Add New Location");
				if(position != -1){
					locNameList.remove(position);
				}
			}
			showDialogWithLV(getActivity(),locNameList);
			break;
		case R.id.i_to:
			optionClicked = false;
			isSourceClicked = false;
			isDestClicked = true;
			if(locNameList.contains("Add New Location")){
				int position = locNameList.indexOf("Add New Location");
				if(position != -1){
					locNameList.remove(position);
				}
			}
			showDialogWithLV(getActivity(),locNameList);
			break;
		case R.id.i_source:
			// Opening the map needs GPS; when it is off, the settings alert is shown and nothing
			// is picked.
			if(isGPSEnabled){
				startActivity(1);
			}else{
				showSettingsAlert();
			}
			break;
		case R.id.i_dest:
			if(isGPSEnabled){
				startActivity(2);
			}else{
				showSettingsAlert();
			}
			break;
		case R.id.t_date:
			showDatePickerDialog();
			break;
		case R.id.i_date:
			showDatePickerDialog();
			break;
		case R.id.ch_repeat:
			// Re-checks the box on every click, keeping repeat on.
			repeat.setChecked(true);
			break;

		case R.id.LL_Option:
			optionClicked = true;
			// Reuses schemes already in the static lists. With several schemes, a click from code
			// selects SCH2 and a user click opens the list; with exactly one, it is selected at
			// once; with none, they are fetched, and GetSchemes.onPostExecute applies the same
			// rules.
			if(schemeName.size()>0){
				if(schemeName.size()>1){
					if(triggredViaCode){
						setSchemeElement(true);
						triggredViaCode = false;
					}else{
						dialogLV(getActivity(), schemeName);
					}
				}else{
					setSchemeElement(false);
					snackBarOnly("Only one scheme is available now");
				}
			}else{
				if(cd.isConnectingToInternet()){
					new GetSchemes().execute();
				}else{
					snackBarWithButton("No internet connection!", "TRY AGAIN");
				}
			}
			
			break;
		case R.id.tOption:
			optionClicked = true;
			if(schemeName.size()>0){
				if(schemeName.size()>1){
					if(triggredViaCode){
						setSchemeElement(true);
						triggredViaCode = false;
					}else{
						dialogLV(getActivity(), schemeName);
					}
				}else{
					setSchemeElement(false);
					snackBarOnly("Only one scheme is available now");
				}
			}else{
				if(cd.isConnectingToInternet()){
					new GetSchemes().execute();
				}else{
					snackBarWithButton("No internet connection!", "TRY AGAIN");
				}
			}
			
			break;
		// Each dated cell passes its index into dateOddEven, with 0 for the first displayed date.
		case R.id.tdate1:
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
			// In the exclusion toggles circle_grey means not excluded. The numbers 0 to 6 stand
			// for Sunday to Saturday, as in weekDays, and excludeDay converts them to Calendar
			// weekdays to find the matching dated cell.
			if (tSundayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iexday++;
				excludeWeekDays.add(0);
				excludeDay(tSundayex,0, false);
			}else{
				// A day is only restored while the counter is positive; indexOf removes one
				// matching entry.
				if(iexday!=0){
					iexday--;
					int position = excludeWeekDays.indexOf(0);
					if(position>=0){
						excludeWeekDays.remove(position);
					}
					excludeDay(tSundayex,0, true);
					
				}
			}
			break;
		case R.id.tMondayex:
			if (tMondayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iexday++;
				excludeWeekDays.add(1);
				excludeDay(tMondayex,1, false);
			}else{
				if(iexday!=0){
					iexday--;
					int position = excludeWeekDays.indexOf(1);
					if(position>=0){
						excludeWeekDays.remove(position);
					}
					excludeDay(tMondayex,1, true);
				}
			}
			break;
		case R.id.tTuesdayex:
			if (tTuesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iexday++;
				excludeWeekDays.add(2);
				excludeDay(tTuesdayex,2, false);
			}else{
				if(iexday!=0){
					iexday--;
					int position = excludeWeekDays.indexOf(2);
					if(position>=0){
						excludeWeekDays.remove(position);
					}
					excludeDay(tTuesdayex,2, true);
				}
			}
			break;
		case R.id.tWednesdayex:
			if (tWednesdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iexday++;
				excludeWeekDays.add(3);
				excludeDay(tWednesdayex,3, false);
			}else{
				if(iexday!=0){
					iexday--;
					int position = excludeWeekDays.indexOf(3);
					if(position>=0){
						excludeWeekDays.remove(position);
					}
					excludeDay(tWednesdayex,3, true);
				}
			}
			break;
		case R.id.tThursdayex:
			if (tThursdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iexday++;
				excludeWeekDays.add(4);
				excludeDay(tThursdayex,4, false);
			}else{
				if(iexday!=0){
					iexday--;
					int position = excludeWeekDays.indexOf(4);
					if(position>=0){
						excludeWeekDays.remove(position);
					}
					excludeDay(tThursdayex,4, true);
				}
			}
			break;
		case R.id.tFridayex:
			if (tFridayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iexday++;
				excludeWeekDays.add(5);
				excludeDay(tFridayex,5, false);
			}else{
				if(iexday!=0){
					iexday--;
					int position = excludeWeekDays.indexOf(5);
					if(position>=0){
						excludeWeekDays.remove(position);
					}
					excludeDay(tFridayex,5, true);
				}
			}
			break;
		case R.id.tSaturdayex:
			if (tSaturdayex.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iexday++;
				excludeWeekDays.add(6);
				excludeDay(tSaturdayex,6,false);
			}else{
				if(iexday!=0){
					iexday--;
					int position = excludeWeekDays.indexOf(6);
					if(position>=0){
						excludeWeekDays.remove(position);
					}
					excludeDay(tSaturdayex,6, true);
				}
			}
			break;
		case R.id.tSunday:
			// In the weekday toggles grey means off. Turning a day on appends it, so weekDays is
			// in click order rather than weekday order: starting from Monday to Friday, adding
			// Sunday gives [1,2,3,4,5,0]. Turning a day off is refused while iday is 1, so at
			// least one day stays selected.
			if (tSunday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iday++;
				weekDays.add(0);
				tSunday.setBackgroundResource(R.drawable.circle_edittext);
			}else{
				if(iday != 1){
					iday--;
					int position = weekDays.indexOf(0);
					if(position>=0){
						weekDays.remove(position);
					}
					tSunday.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Atleast select One day");
				}
				
			}
			break;
		case R.id.tMonday:
			if (tMonday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iday++;
				weekDays.add(1);
				tMonday.setBackgroundResource(R.drawable.circle_edittext);
			}else{
				if(iday != 1){
					iday--;
					int position = weekDays.indexOf(1);
					if(position>=0){
						weekDays.remove(position);
					}
					tMonday.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Atleast select One day");
				}
				
			}
			break;
		case R.id.tTuesday:
			if (tTuesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iday++;
				weekDays.add(2);
				tTuesday.setBackgroundResource(R.drawable.circle_edittext);
			}else{
				if(iday != 1){
					iday--;
					int position = weekDays.indexOf(2);
					if(position>=0){
						weekDays.remove(position);
					}
					tTuesday.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Atleast select One day");
				}
				
			}
			break;
		case R.id.tWednesday:
			if (tWednesday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iday++;
				weekDays.add(3);
				tWednesday.setBackgroundResource(R.drawable.circle_edittext);
			}else{
				if(iday != 1){
					iday--;
					int position = weekDays.indexOf(3);
					if(position>=0){
						weekDays.remove(position);
					}
					tWednesday.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Atleast select One day");
				}
				
			}
			break;
		case R.id.tThursday:
			if (tThursday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iday++;
				weekDays.add(4);
				tThursday.setBackgroundResource(R.drawable.circle_edittext);
			}else{
				if(iday != 1){
					iday--;
					int position = weekDays.indexOf(4);
					if(position>=0){
						weekDays.remove(position);
					}
					tThursday.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Atleast select One day");
				}
				
			}
			break;
		case R.id.tFriday:
			if (tFriday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iday++;
				weekDays.add(5);
				tFriday.setBackgroundResource(R.drawable.circle_edittext);
			}else{
				if(iday != 1){
					iday--;
					int position = weekDays.indexOf(5);
					if(position>=0){
						weekDays.remove(position);
					}
					tFriday.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Atleast select One day");
				}
				
			}
			break;
		case R.id.tSaturday:
			if (tSaturday.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))) {
				iday++;
				weekDays.add(6);
				tSaturday.setBackgroundResource(R.drawable.circle_edittext);
			}else{
				if(iday != 1){
					iday--;
					int position = weekDays.indexOf(6);
					if(position>=0){
						weekDays.remove(position);
					}
					tSaturday.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Atleast select One day");
				}
				
			}
			break;
		case R.id.clock:
			// Launch Time Picker Dialog
			
			TimePickerDialog mTimePicker;
			// The picker opens at the hours and minutes captured in onCreateView. A pick updates
			// hr, mi, h, m and selTime but not those statics, and the final false gives a 12-hour
			// picker.
			mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
					int m = selectedMinute;
					int h = selectedHour;
					if (m < 10) {
						mi = "0" + m;
					} else {
						mi = String.valueOf(m);
					}
					if (h < 10) {
						hr = "0" + h;
					} else {
						hr = String.valueOf(h);
					}

					updateTime(selectedHour,selectedMinute);
				}
			}, hours, minutes, false);
			mTimePicker.setTitle("Select Time");
			mTimePicker.show();

			break;
		case R.id.t_time:
			// Tapping the time text does the same as tapping the clock icon.
			clock.performClick();
			break;
		case R.id.loc_option:
			// Switches back to saved-location mode, with the same visibility as init sets.
			newLocation=false;
			ldest.setVisibility(View.GONE);
			lsource.setVisibility(View.GONE);
			rsource.setVisibility(View.VISIBLE);
			rdest.setVisibility(View.VISIBLE);
			newloc.setVisibility(View.VISIBLE);
			prefloc.setVisibility(View.INVISIBLE);
			viewafter.setVisibility(View.GONE);
			viewafter2.setVisibility(View.GONE);
			break;
		case R.id.newloca:
			// Switches to map-pick mode: hides the saved-location rows and shows the map rows and
			// the link back.
			newLocation=true;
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
			// Runs the checks in order and stops at the first failure. Pickup and drop are
			// compared by their shown text, so two places with the same name count as the same.
			if (esource.getText().toString().isEmpty()) {
				snackBarOnly("Please select pickup location");
			} else if (edest.getText().toString().isEmpty()) {
				snackBarOnly("Please select drop location");
			} else if (esource.getText().toString().equals(edest.getText().toString())) {
				snackBarOnly("Please select different destination");
			} else if (!repeat.isChecked()) {
				snackBarOnly("Select Valid Time and Date");
			} else {
				if (sp.getString("isCarOwner", "false").equalsIgnoreCase("true")) {
					// Car owners must have a scheme. Under SCH1 at least one dated cell must still
					// be selected; getSelectedDays works this out from the backgrounds just before
					// sending.
					if (selCode != null) {
						if(selCode.equalsIgnoreCase("SCH1")){
							getSelectedDays();
							if(selectedDays.size()>0){
								if(cd.isConnectingToInternet()){
									new AddSchedule().execute();
								}else{
									snackBarWithButton("No internet connection!", "TRY AGAIN");
								}
							}else{
								snackBarOnly("Select any one date");
							}
						}else{
							if(cd.isConnectingToInternet()){
								new AddSchedule().execute();
							}else{
								snackBarWithButton("No internet connection!", "TRY AGAIN");
							}
						}
					} else {
						snackBarOnly("Please select scheme");
					}
				}else{
					// Users who are not car owners submit their weekdays without any scheme check.
					if(cd.isConnectingToInternet()){
						new AddSchedule().execute();
					}else{
						snackBarWithButton("No internet connection!", "TRY AGAIN");
					}
				}
			}

		    break;

		default:
			break;
		}
	}


	/**
	 * Maps exclusion index 0 (Sunday) to 6 (Saturday) onto Calendar.DAY_OF_WEEK 1 to 7, the
	 * numbering stored in dayList; any other position does nothing.
	 */
	private void excludeDay(TextView t, int position, Boolean revert) {
		switch (position){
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
	 * dayList covers seven consecutive days, so each weekday appears at one index only and at most
	 * one dated cell changes. When dayList is empty, indexOf returns -1 and only the toggle t is
	 * repainted.
	 */
	private void changeDateAndExclude(Boolean revert, TextView t, int day) {
		if (!revert) {
			// Saves the cell's current state in the matching td field before painting it orange,
			// so a later revert knows whether the date had been selected.
			if(dayList.indexOf(day) == 0){
				td1 = tdate1.getBackground().getConstantState();
				tdate1.setBackgroundResource(R.drawable.circle_orange);
			}else if(dayList.indexOf(day) == 1){
				td2 = tdate2.getBackground().getConstantState();
				tdate2.setBackgroundResource(R.drawable.circle_orange);
			}else if(dayList.indexOf(day) == 2){
				td3 = tdate3.getBackground().getConstantState();
				tdate3.setBackgroundResource(R.drawable.circle_orange);
			}else if(dayList.indexOf(day) == 3){
				td4 = tdate4.getBackground().getConstantState();
				tdate4.setBackgroundResource(R.drawable.circle_orange);
			}else if(dayList.indexOf(day) == 4){
				td5 = tdate5.getBackground().getConstantState();
				tdate5.setBackgroundResource(R.drawable.circle_orange);
			}else if(dayList.indexOf(day) == 5){
				td6 = tdate6.getBackground().getConstantState();
				tdate6.setBackgroundResource(R.drawable.circle_orange);
			}else if(dayList.indexOf(day) == 6){
				td7 = tdate7.getBackground().getConstantState();
				tdate7.setBackgroundResource(R.drawable.circle_orange);
			}
			t.setBackgroundResource(R.drawable.circle_orange);
		} else {
			// On revert, restores the cell to grey if its saved state was grey and to
			// circle_edittext otherwise, then greys the toggle.
			if(dayList.indexOf(day) == 0){
				if(td1.equals(getDrawable(R.drawable.circle_grey))){
					tdate1.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate1.setBackgroundResource(R.drawable.circle_edittext);
				}
			}else if(dayList.indexOf(day) == 1){
				if(td2.equals(getDrawable(R.drawable.circle_grey))){
					tdate2.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate2.setBackgroundResource(R.drawable.circle_edittext);
				}
			}else if(dayList.indexOf(day) == 2){
				if(td3.equals(getDrawable(R.drawable.circle_grey))){
					tdate3.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate3.setBackgroundResource(R.drawable.circle_edittext);
				}
			}else if(dayList.indexOf(day) == 3){
				if(td4.equals(getDrawable(R.drawable.circle_grey))){
					tdate4.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate4.setBackgroundResource(R.drawable.circle_edittext);
				}
			}else if(dayList.indexOf(day) == 4){
				if(td5.equals(getDrawable(R.drawable.circle_grey))){
					tdate5.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate5.setBackgroundResource(R.drawable.circle_edittext);
				}
			}else if(dayList.indexOf(day) == 5){
				if(td6.equals(getDrawable(R.drawable.circle_grey))){
					tdate6.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate6.setBackgroundResource(R.drawable.circle_edittext);
				}
			}else if(dayList.indexOf(day) == 6){
				if(td7.equals(getDrawable(R.drawable.circle_grey))){
					tdate7.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate7.setBackgroundResource(R.drawable.circle_edittext);
				}
			}
			t.setBackgroundResource(R.drawable.circle_grey);
		}
	}

	/**
	 * Handles a click on the dated cell at position, based on the registration parity stored as
	 * carReg. For dates matching that parity, which changeDateSelected leaves grey, a grey cell
	 * asks for confirmation through showDialogForDate, a selected cell is deselected, and an
	 * orange (excluded) cell only shows a hint. Dates of the other parity go to selectDate. When
	 * carReg is neither odd nor even, the click does nothing.
	 */
	private void checkToWarn(TextView t, int position){
		if (sp.getString("carReg", "").equalsIgnoreCase("odd")) {
			if(dateOddEven.get(position).equalsIgnoreCase("odd")){
				if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
					showDialogForDate("Your car registration number is odd. You can RideShare at this date. Are you sure to add this date for ride?", t);
				}else if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
					t.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Change it in day exclude");
				}
			}else{
				selectDate(t);
			}
		} else if (sp.getString("carReg", "").equalsIgnoreCase("even")) {
			if(dateOddEven.get(position).equalsIgnoreCase("even")){
				if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_grey))){
					showDialogForDate("Your car registration number is even. You can RideShare at this date. Are you sure to add this date for ride?", t);
				}else if(t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))) {
					t.setBackgroundResource(R.drawable.circle_grey);
				}else{
					snackBarOnly("Change it in day exclude");
				}
			}else{
				selectDate(t);
			}
		}
	}
	
	
	/**
	 * When triggered from code, looks up SCH2 and leaves selCode unchanged if it is missing;
	 * otherwise takes the first scheme. Then shows the rows that fit the chosen code.
	 */
	private void setSchemeElement(Boolean triggredViaCode){
		int position = 0;
		if(triggredViaCode){
			position = schemeCode.indexOf("SCH2");
			if(position != -1){
				tOption.setText(schemeName.get(position));
				selCode = schemeCode.get(position);
			}
		}else{
			tOption.setText(schemeName.get(position));
			selCode = schemeCode.get(position);
		}
		tOption.setTextColor(getResources().getColor(R.color.green));
		
		if(selCode != null){
			if(selCode.equalsIgnoreCase("SCH1")){
				LLdays.setVisibility(View.GONE);
				LLexclude.setVisibility(View.VISIBLE);
				// changeDateSelected repaints every dated cell from parity alone, so each stored
				// exclusion is applied again afterwards. This also re-saves the td states from the
				// fresh paint.
				changeDateSelected();
				for(int i=0;i<excludeWeekDays.size();i++){
					int p = excludeWeekDays.get(i);
					if(p==0){
						excludeDay(tSundayex,0, false);
					}else if(p==1){
						excludeDay(tMondayex,1, false);
					}else if(p==2){
						excludeDay(tTuesdayex,2, false);
					}else if(p==3){
						excludeDay(tWednesdayex,3, false);
					}else if(p==4){
						excludeDay(tThursdayex,4, false);
					}else if(p==5){
						excludeDay(tFridayex,5, false);
					}else if(p==6){
						excludeDay(tSaturdayex,6, false);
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
	 * Collects the dateJson entries of cells whose background is circle_edittext, leaving out grey
	 * and orange cells. Example: with an odd registration and dates from 30/1/2022, the 30th, 2nd
	 * and 4th are even and start selected, so unless the user changes them the result is
	 * 2022-01-30, 2022-02-02 and 2022-02-04.
	 */
	private void getSelectedDays(){
		selectedDays.clear();
		if(tdate1.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
			selectedDays.add(dateJson.get(0));
		}
		if(tdate2.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
			selectedDays.add(dateJson.get(1));
		}
		if(tdate3.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
			selectedDays.add(dateJson.get(2));
		}
		if(tdate4.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
			selectedDays.add(dateJson.get(3));
		}
		if(tdate5.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
			selectedDays.add(dateJson.get(4));
		}
		if(tdate6.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
			selectedDays.add(dateJson.get(5));
		}
		if(tdate7.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext))){
			selectedDays.add(dateJson.get(6));
		}
	}

	
	/**
	 * Opens the scheme list in mDialog and sends taps to onItemClick, which reads the position
	 * against schemeName and schemeCode because optionClicked is set.
	 */
	private void dialogLV(Context con, List<String> list){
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
	 * An overload that takes a request code: 1 opens the map for pickup and 2 for drop. Each map
	 * starts at the last coordinates picked for that end, or 0.0 before any pick; codes 3 and
	 * above are ignored here.
	 */
	private void startActivity(int requestCode) {
		if (requestCode < 3) {
			Bundle b;
			switch (requestCode) {
			case 1:
				Intent in = new Intent(getActivity(), MapActivity.class);
				b = new Bundle();
				b.putDouble("latitude", homlat);
				b.putDouble("longitude", homlon);
				in.putExtras(b);
				startActivityForResult(in, requestCode);
				break;
			case 2:
				Intent in2 = new Intent(getActivity(), MapActivity.class);
				b = new Bundle();
				b.putDouble("latitude", destlat);
				b.putDouble("longitude", destlon);
				in2.putExtras(b);
				startActivityForResult(in2, requestCode);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Only accepted results are used, so cancelling the map keeps the previous choice. A pick
		// updates the static copy, the fields AddSchedule sends and both text views, and switches
		// the icon to a map preview.
		if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case 1:
					isource.setImageResource(R.mipmap.mappreview);
	 				homlat = data.getDoubleExtra("latitude", 0.0);
	 				homlon = data.getDoubleExtra("longitude", 0.0);
	 				homarea=data.getStringExtra("areaName");
	 				tsource.setText(homarea);
	 				setAdohSource=true;
	 				latSrc = homlat;
	 				lngSrc = homlon;
	 				areaSrc = homarea;
	 				esource.setText(homarea);
	 				break;
				case 2:
					idest.setImageResource(R.mipmap.mappreview);
	 				destlat = data.getDoubleExtra("latitude", 0.0);
	 				destlon = data.getDoubleExtra("longitude", 0.0);
	 				desarea=data.getStringExtra("areaName");
	 				tdest.setText(desarea);
	 				setAdohDest=true;
	 				latDst = destlat;
	 				lngDst = destlon;
	 				areaDest = desarea;
	 				edest.setText(desarea);
	 				break;

				default:
					break;
				}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
	/**
	 * Runs on every change to tdate, including the one setDate makes after a date pick. Only car
	 * owners on SCH1 need work here: the seven dated cells restart from the new date and the
	 * stored exclusions are painted again.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		if(!tdate.getText().toString().isEmpty()){
			if(repeat.isChecked()){	
				if(sp.getString("isCarOwner", "false").equalsIgnoreCase("true")){
					if(selCode!=null){
						if(selCode.equalsIgnoreCase("SCH1")){
							changeDateSelected();
							for(int i=0;i<excludeWeekDays.size();i++){
								int p = excludeWeekDays.get(i);
								if(p==0){
									excludeDay(tSundayex,0, false);
								}else if(p==1){
									excludeDay(tMondayex,1, false);
								}else if(p==2){
									excludeDay(tTuesdayex,2, false);
								}else if(p==3){
									excludeDay(tWednesdayex,3, false);
								}else if(p==4){
									excludeDay(tThursdayex,4, false);
								}else if(p==5){
									excludeDay(tFridayex,5, false);
								}else if(p==6){
									excludeDay(tSaturdayex,6, false);
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Builds seven consecutive days starting from the date in tdate and fills the four parallel
	 * lists. Example: 30/1/2022 gives labels 30/01 to 05/02, dayList 1 to 7, and parities even,
	 * odd, odd, even, odd, even, odd, because the month change puts the 31st and the 1st side by
	 * side.
	 */
	private void changeDateSelected(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM",Locale.US);
		
		try {
			dateUi.clear();
			dateJson.clear();
			dateOddEven.clear();
			dayList.clear();
			Calendar c = Calendar.getInstance();
			// tdate is shown without padding, such as 30/1/2022; SimpleDateFormat's lenient
			// parsing still reads it with dd/MM/yyyy.
			Date convertedDate = dateFormat1.parse(tdate.getText().toString());
			String ui_date = dateFormat.format(convertedDate);
			c.setTime(convertedDate);
			Date currentTime = new Date();

			for(int i=0;i<7;i++){
				Date d = c.getTime();
				dateUi.add(dateFormat2.format(d));
				dateJson.add(dateFormat.format(d));
				dayList.add(c.get(Calendar.DAY_OF_WEEK));
				if(c.get(Calendar.DAY_OF_MONTH)%2 == 0){
					dateOddEven.add("even");
				}else{
					dateOddEven.add("odd");
				}
				c.add(Calendar.DAY_OF_MONTH,1);
			}
			
			tdate1.setText(dateUi.get(0));
			tdate2.setText(dateUi.get(1));
			tdate3.setText(dateUi.get(2));
			tdate4.setText(dateUi.get(3));
			tdate5.setText(dateUi.get(4));
			tdate6.setText(dateUi.get(5));
			tdate7.setText(dateUi.get(6));
			
			
			// Cells start selected (circle_edittext) on dates whose parity differs from the
			// registration and grey on matching ones. An unknown carReg leaves the backgrounds as
			// they were and shows a warning.
			if(sp.getString("carReg", "").equalsIgnoreCase("odd")){
				if(dateOddEven.get(0).equalsIgnoreCase("even")){
					tdate1.setBackgroundResource(R.drawable.circle_edittext);
				}else{
					tdate1.setBackgroundResource(R.drawable.circle_grey);
				}
				if(dateOddEven.get(1).equalsIgnoreCase("even")){
					tdate2.setBackgroundResource(R.drawable.circle_edittext);
				}else{
					tdate2.setBackgroundResource(R.drawable.circle_grey);
				}
				if(dateOddEven.get(2).equalsIgnoreCase("even")){
					tdate3.setBackgroundResource(R.drawable.circle_edittext);
				}else{
					tdate3.setBackgroundResource(R.drawable.circle_grey);
				}
				if(dateOddEven.get(3).equalsIgnoreCase("even")){
					tdate4.setBackgroundResource(R.drawable.circle_edittext);
				}else{
					tdate4.setBackgroundResource(R.drawable.circle_grey);
				}
				if(dateOddEven.get(4).equalsIgnoreCase("even")){
					tdate5.setBackgroundResource(R.drawable.circle_edittext);
				}else{
					tdate5.setBackgroundResource(R.drawable.circle_grey);
				}
				if(dateOddEven.get(5).equalsIgnoreCase("even")){
					tdate6.setBackgroundResource(R.drawable.circle_edittext);
				}else{
					tdate6.setBackgroundResource(R.drawable.circle_grey);
				}
				if(dateOddEven.get(6).equalsIgnoreCase("even")){
					tdate7.setBackgroundResource(R.drawable.circle_edittext);
				}else{
					tdate7.setBackgroundResource(R.drawable.circle_grey);
				}
			}else if(sp.getString("carReg", "").equalsIgnoreCase("even")){
				if(dateOddEven.get(0).equalsIgnoreCase("even")){
					tdate1.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate1.setBackgroundResource(R.drawable.circle_edittext);
				}
				if(dateOddEven.get(1).equalsIgnoreCase("even")){
					tdate2.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate2.setBackgroundResource(R.drawable.circle_edittext);
				}
				if(dateOddEven.get(2).equalsIgnoreCase("even")){
					tdate3.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate3.setBackgroundResource(R.drawable.circle_edittext);
				}
				if(dateOddEven.get(3).equalsIgnoreCase("even")){
					tdate4.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate4.setBackgroundResource(R.drawable.circle_edittext);
				}
				if(dateOddEven.get(4).equalsIgnoreCase("even")){
					tdate5.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate5.setBackgroundResource(R.drawable.circle_edittext);
				}
				if(dateOddEven.get(5).equalsIgnoreCase("even")){
					tdate6.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate6.setBackgroundResource(R.drawable.circle_edittext);
				}
				if(dateOddEven.get(6).equalsIgnoreCase("even")){
					tdate7.setBackgroundResource(R.drawable.circle_grey);
				}else{
					tdate7.setBackgroundResource(R.drawable.circle_edittext);
				}
			}else{
				snackBarOnly("Please check your car Registration number.");
			}
			
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		LLdate.setVisibility(View.VISIBLE);
		
		
	}

	/**
	 * Offers to open the system location settings; onResume re-reads the GPS flag after the user
	 * returns.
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
	 * Stores the 24-hour time in h, m and selTime (unpadded, so 9:5) and shows it in 12-hour form,
	 * with the hour unpadded and the minutes padded. For example, 0:05 shows 12:05 AM, 12:30 shows
	 * 12:30 PM and 14:30 shows 2:30 PM.
	 */
	private void updateTime(int hours, int minutes){
		h = hours;
		m = minutes;
		selTime = h+":"+m;
		String minute;
		String timeSet = "";
		if (hours > 12) {
			hours -= 12;
			timeSet = "PM";
		} else if (hours == 0) {
			hours += 12;
			timeSet = "AM";
		} else if (hours == 12) {
			timeSet = "PM";
		}else{
			timeSet = "AM";
		}
		
		if (minutes < 10)
			minute = "0" + minutes;
		else
			minute = String.valueOf(minutes);

		aTime = hours + ":" + minute + " " + timeSet;

		time.setText(aTime);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

		// Decides which list was tapped from flags set when it opened: optionClicked for schemes
		// first, then the Add New Location entry, then pickup or drop. A scheme code other than
		// SCH1 or SCH2 is kept in selCode, but only a notice is shown.
		if(optionClicked){
			tOption.setText(schemeName.get(position));
			tOption.setTextColor(getResources().getColor(R.color.green));
			selCode = schemeCode.get(position);
			
			if(selCode.equalsIgnoreCase("SCH1")){
				LLdays.setVisibility(View.GONE);
				LLexclude.setVisibility(View.VISIBLE);
				changeDateSelected();
				for(int i=0;i<excludeWeekDays.size();i++){
					int p = excludeWeekDays.get(i);
					if(p==0){
						excludeDay(tSundayex,0, false);
					}else if(p==1){
						excludeDay(tMondayex,1, false);
					}else if(p==2){
						excludeDay(tTuesdayex,2, false);
					}else if(p==3){
						excludeDay(tWednesdayex,3, false);
					}else if(p==4){
						excludeDay(tThursdayex,4, false);
					}else if(p==5){
						excludeDay(tFridayex,5, false);
					}else if(p==6){
						excludeDay(tSaturdayex,6, false);
					}
				}
			}else if(selCode.equalsIgnoreCase("SCH2")){
				LLdays.setVisibility(View.VISIBLE);
				LLexclude.setVisibility(View.GONE);
				LLdate.setVisibility(View.GONE);
			}else{
				snackBarOnly("Will be available in next update.");
			}

		}
		else if(locNameList.get(position).equals("Add New Location")){
			if(isGPSEnabled){
				Intent in = new Intent(getActivity(), MapToAddLocation.class);
				Bundle b = new Bundle();
				b.putDouble("latitude", 0.0);
				b.putDouble("longitude", 0.0);
				b.putStringArrayList("locs", locNameList);
				b.putBoolean("view", false);
				b.putBoolean("return", true);
				in.putExtras(b);
				mDialog.dismiss();
				startActivityForResult(in,3);
			}else{
				showSettingsAlert();
			}
			
		}
		else if(isSourceClicked){
			// The tapped position indexes locList directly, so it must line up with locNameList,
			// which is handed to updateText together with esource.
			lngSrc = locList.get(position).getLongitude();
			latSrc = locList.get(position).getLatitude();
			areaSrc = locList.get(position).getArea();
			updateText(position,esource, locNameList);
		}

		else if(isDestClicked){
			lngDst = locList.get(position).getLongitude();
			latDst = locList.get(position).getLatitude();
			areaDest = locList.get(position).getArea();
			updateText(position,edest, locNameList);
		}
		mDialog.dismiss();
		
	}
	
	
	
	
	
	
	// Date and time picker
	private void showDatePickerDialog() {
		// Shows DatePickerFrag through the activity's support fragment manager.
		DialogFragment newFragment = new DatePickerFrag();
		newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	/**
	 * A static nested class, so it reaches the screen only through the static date fields and
	 * setDate.
	 */
	public static class DatePickerFrag extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens on the default start date held in year, month and cday.
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, cday);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Sets the minimum date: from now with the year set to year, it takes the same
				// Sunday step as onCreateView and subtracts one second. The coming Sunday stays
				// selectable and earlier days are disabled.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.ENGLISH);
				String weekDay = dayFormat.format(cal.getTime().getTime() - 1000);
				int addDay = 0;
				if (weekDay.equalsIgnoreCase("Sun")) {
					addDay = 7;
				} else if (weekDay.equalsIgnoreCase("Mon")) {
					addDay = 6;
				} else if (weekDay.equalsIgnoreCase("Tue")) {
					addDay = 5;
				} else if (weekDay.equalsIgnoreCase("Wed")) {
					addDay = 4;
				} else if (weekDay.equalsIgnoreCase("Thu")) {
					addDay = 3;
				} else if (weekDay.equalsIgnoreCase("Fri")) {
					addDay = 2;
				} else if (weekDay.equalsIgnoreCase("Sat")) {
					addDay = 1;
				}
				cal.add(Calendar.DAY_OF_YEAR, addDay);
				dialog.getDatePicker().setMinDate(cal.getTimeInMillis() - 1000);
			}
			return dialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Stores the pick and calls setDate, whose text change reaches afterTextChanged.
			yr = year;
			mon = monthOfYear;
			day = dayOfMonth;
			setDate();
		}
		
		public void getText(){

		}
		
	}

	/**
	 * Writes the picked date into tdate as d/M/yyyy and into date as padded yyyy-MM-dd, for
	 * example 5/2/2022 and 2022-02-05. It is static because the picker fragment calls it.
	 */
	private static void setDate() {
		tdate.setText(day + "/" + (mon + 1) + "/" + yr);
		
		String mmm;
		if ((mon+1) < 10) {
			mmm = "0" + (mon + 1);
		} else {
			mmm = String.valueOf(mon + 1);
		}

		String ddd;
		if (day < 10) {
			ddd = "0" + day;
		} else {
			ddd = String.valueOf(day);
		}
		date = yr + "-" + mmm + "-" + ddd;
	}
	// Date and time picker finish
	
	private void resetValues() {
		// Clears the static map coordinates after a successful submit, so the next map pick starts
		// from 0.0 rather than this schedule's points.
		homlat = 0.0;
		homlon = 0.0;
		destlat = 0.0;
		destlon = 0.0;
	}
	
	/**
	 * Shows a message that can't be cancelled, with a single OKAY button; it is used for the
	 * duplicate-route reply.
	 */
	private void showDialogAlert(String information) {
		Dialog info = new Dialog(getActivity());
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
			public void onClick(View view) {
				info.dismiss();
			}
		});
		
		info.show();
	}

	/**
	 * Returns true when date is after the default start date in in_*, or on the same day when
	 * selTime is at or after currTime. Both times are unpadded and HH:mm parses them leniently, so
	 * 9:5 reads as 09:05; the month in the built date is unpadded too. A parse error leaves the
	 * result false.
	 */
	private 	boolean validDateTime() {
		boolean z = false;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date selectedDate = dateFormat.parse(date);
			int month = in_month + 1;
			Date currentDate = dateFormat.parse(String.valueOf(in_year) + "-"
					+ String.valueOf(month) + "-"
					+ String.valueOf(in_day));

			if (selectedDate.equals(currentDate)) {
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				Date selectedTime = timeFormat.parse(selTime);
				Date currentTime = timeFormat.parse(currTime);
				if(selectedTime.after(currentTime)||selectedTime.equals(currentTime)){
					z = true;
				}
			} else if (selectedDate.after(currentDate)) {
				z = true;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return z;
	}
	
	
	/**
	 * Fetches the scheme list using the stored token, behind a progress dialog that can't be
	 * cancelled.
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
		protected Void doInBackground(Void... arg0) {
			HttpParams httpParameters = new BasicHttpParams();
			// Sets 8000 ms limits for connecting and for waiting on the socket.
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);

			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			String strUrl = "https://api.rideshare.example/api/v1/getRepeatSchemes";
			HttpGet httpGet = new HttpGet(strUrl);
			httpGet.setHeader("token", sp.getString("tokenId", null));
			httpGet.setHeader("mobile", "true");
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-type", "application/json");
			try {
				String resp = EntityUtils.toString(httpClient.execute(httpGet).getEntity());
				JSONObject json = new JSONObject(resp);
				status2 = json.getString("status");
				code2 = Integer.parseInt(json.getString("code"));
				// Replaces the cached schemes only on a 200 code with status success. The map is
				// rebuilt first and then split into schemeCode and schemeName in the same order.
				// IO and JSON failures are logged.
				if(code2 == 200 && status2.equalsIgnoreCase("success")){
					schemeMap.clear();
					schemeCode.clear();
					schemeName.clear();
					JSONArray schemes = json.getJSONArray("data");
					for(int i=0;i<schemes.length();i++){
						JSONObject set = schemes.getJSONObject(i);
						HashMap<String,String> schemeList = new HashMap<>();
						schemeList.put("schemeCode",set.getString("schemeCode"));
						schemeList.put("schemeName",set.getString("schemeName"));
						schemeMap.add(schemeList);
					}
					for(int i=0;i<schemeMap.size();i++){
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
			// Applies the same selection rules as the onClick handler once the schemes have
			// arrived. With zero schemes or a rejected request, it only closes the progress
			// dialog.
			if(code2 == 200 & status2.equalsIgnoreCase("success")){
				if(schemeName.size()>1){
					if(triggredViaCode){
						setSchemeElement(true);
						triggredViaCode = false;
					}else{
						dialogLV(getActivity(), schemeName);
					}
				}else if(schemeName.size()>0){
					setSchemeElement(false);
					snackBarOnly("Only one scheme is available now");
				}
			}
		}
	}

	
	/**
	 * Posts the schedule built from the screen state, showing the fragment field pg as its
	 * progress dialog.
	 */
	private class AddSchedule extends AsyncTask<Void, Void, Void> {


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
		protected Void doInBackground(Void... arg0) {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);

			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			String strUrl = "https://api.rideshare.example/api/v1/tripScheduler";
			HttpPost httpPost = new HttpPost(strUrl);
			httpPost.setHeader("token", sp.getString("tokenId", null));
			httpPost.setHeader("mobile", "true");
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("userId", sp.getString("userId", null));
				jobj.put("tripType", "RiderTrip");

				JSONArray source = new JSONArray();
				JSONArray destination = new JSONArray();

				// Sends each point as [longitude, latitude].
				source.put(lngSrc);
				source.put(latSrc);

				destination.put(lngDst);
				destination.put(latDst);

				jobj.put("sourceName", areaSrc);
				jobj.put("destinationName", areaDest);
				jobj.put("tripName", esource.getText().toString()+" To "+edest.getText().toString());
				// The scheme decides the repeat fields. SCH1 sends excludeDays (0 for Sunday) and
				// oddEvenDates from selectedDays, SCH2 sends weekDays, and users who are not car
				// owners send weekDays under SCH2. For car owners selCode is non-null here because
				// bFindRide checks it.
				if (repeat.isChecked()) {
					jobj.put("repeatFlag", true);

					if (sp.getString("isCarOwner", "false")
							.equalsIgnoreCase("true")) {
						if(selCode.equalsIgnoreCase("SCH1")){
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
						}else if(selCode.equalsIgnoreCase("SCH2")){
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
				}
				jobj.put("source", source);
				jobj.put("destination", destination);

				// startDate joins the padded date and time, for example 2022-01-30T09:05, and
				// tripTime repeats the time part.
				jobj.put("startDate", date + "T" + hr + ":" + mi);
				jobj.put("tripTime", hr + ":" + mi);

				StringEntity se = new StringEntity(jobj.toString());
				httpPost.setEntity(se);

				String resp = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
				JSONObject json = new JSONObject(resp);

				status = json.getString("status");
				code = Integer.parseInt(json.getString("code"));

			} catch (ConnectTimeoutException | SocketTimeoutException e) {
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
			pg.dismiss();
			LL_layout.setVisibility(View.VISIBLE);
			// A 200 code with success clears the static coordinates and leaves the screen. A 400
			// with failure means a similar route already has a schedule. Any other reply shows a
			// generic message.
			if(code==200 && status.equals("success")){
				resetValues();
				getActivity().onBackPressed();
			}else if(code==400  && status.equalsIgnoreCase("failure")){
				showDialogAlert("You cannot create another schedule with same route before deleting the similar schedule.");
			}else{
				snackBarOnly("Could not create schedule");
			}
		}
	}
	
	
}
