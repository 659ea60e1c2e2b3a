/*
 * Shows the rider's current trip and lets the rider change its start time, delete it, look at
 * matches or the other user's offer, or start the ride. GetInfo fetches the trip and stores it in
 * fields such as times, places, the matched request and the other user's profile. Its
 * onPostExecute then chooses which buttons and cards to show from requestInitiatedBy and
 * requestStatus. Editing goes from the time picker through updateTimeForEdit to UpdateTrip, which
 * calls GetInfo again on success. Starting goes through a location permission check, a provider
 * check, an optional balance check and the last known network location before StartRide sends the
 * start point. The background tasks pass results back to the UI only through instance and static
 * fields, each task using its own code/status pair.
 */
package com.velmenix.ridefrag;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.utilities.ImageLoader;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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
 * Fragment for the rider's current trip. It uses sp, sp2, cd, coordinatorLayout, containerFont and
 * the snack bar and permission dialog helpers, none of which are declared here, so they come from
 * CommonFragment.
 */
public class RideCurrentDetails extends CommonFragment {
	TextView startTime, destLoc, startLoc, startDate, hcurrent, tName, tPlace, tProj, friendsInCar, tDist, tRequestSent;
	/**
	 * Each server call has its own result pair: status/code for GetInfo, status2/code2 for
	 * CancelTrip, status3/code3 for StartRide and status4/code4 for UpdateTrip. The Integer codes
	 * start at 0, so a call that fails before parsing leaves its code at 0 and takes the failure
	 * path.
	 */
	String status2 = "", cost = "", status = "", status3 = "", status4 = "", date,
			companyName = "";
	/**
	 * pd is the progress dialog for GetInfo and UpdateTrip, pd2 for StartRide and CancelTrip, and
	 * pds for the short wait inside the start dialog.
	 */
	ProgressDialog pd, pd2, pds, pDialog;
	Button viewMatches, bUpdate, bCancel, start;
	ImageView iDetail, iEdit, idelete,ipanic;
	Button viewReq;
	/**
	 * trip_time is the 12-hour start time shown by GetInfo; bCancelReq puts it back after an edit
	 * is abandoned. hr and mi are the two-digit hour and minute that UpdateTrip sends.
	 */
	String trip_time, time, dateEdit, dest, mi = "", hr = "", mobilenum,
			facebookUrl, validatedId;
	/**
	 * Static start coordinates. The START handler in showDialogStart writes them from the last
	 * known location, and StartRide reads them for the request body.
	 */
	static double startrideLatitude = 0, startrideLongitude = 0;
	Bundle b;
	RelativeLayout seats;
	View viewAfterSeat;
	static int set = 0;
	/**
	 * Static copies of today's date, filled in onCreateView; month is the zero-based Calendar
	 * month.
	 */
	static int year, month, cday, day, mon, yr;
	Boolean isCorp = false, fromFacebook = false;
	Integer code2 = 0, code = 0, statusCode = 0, code3 = 0, code4 = 0,
			rating = 0, maxTrust = 0, trust = 0;
	/**
	 * Clock time when the time picker was opened; it is the lower bound a same-day edit is checked
	 * against.
	 */
	static int hours, minutes;
	/**
	 * Hour and minute last chosen in the time picker, in 24-hour form.
	 */
	int h, m;
	/**
	 * selTime and currTime are unpadded "H:m" strings, for example "9:5", compared in
	 * updateTimeForEdit. tripDate is the date part of the server start time, reused by UpdateTrip.
	 */
	String selTime, currTime, tripDate, aTime;
	int in_year, in_month, in_day;
	ImageView timePicker, iDefault;
	LinearLayout listLayout, requestList, listClick, lDetail, LLCostInfo, message,
			lWhole, LL_layout;
	/**
	 * Details of the matched request and of the other user. GetInfo assigns them only when
	 * requestStatus is REQUESTED or ACCEPTED, the initiator is "100" or "101", and both nested
	 * objects are present. They feed the info card and the bundles passed to ViewDriverOffer.
	 */
	String requesteReceivedId = "", requestUserId = "", requestStatus = "",
			req_startLoc = "", req_time2 = "", projCost = "", estimatedDistance = "",
			req_time = "", req_desttLoc = "", driverfName = "", driverlName = "",
			carmake = "", homeareaS = "", ageGroups = "", carmodel = "",
			driverGender = "", seatsAvail = "", requestfrom = "";
	/**
	 * Static and reset to null before each GetInfo run, so a non-null value after the run means
	 * the response reached sourceName; onPostExecute uses it as the success test.
	 */
	static String source;
	SwipeRefreshLayout swipeRefreshLayout;
	JSONObject data, obj, home;
	JSONArray fav;
	/**
	 * rr is used only to call clearList before this screen changes or reloads.
	 */
	RideResult rr;
	RideActivity ra;
	ScrollView scrollView;
	protected LocationManager locationManager;
	/**
	 * Editor for sp2, created in onViewCreated; it records locationPermDenied when the user has
	 * refused location access.
	 */
	SharedPreferences.Editor editor2;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the layout and records today's date in the static fields and in the yr/mon/day
		// and in_* copies that the date padding and the edit check use.
		View view = inflater.inflate(R.layout.frag_drive_current, null);
		ra = new RideActivity();
		// Shows the tab bar and enables the ride-history tab while this screen is active; the
		// swipe refresh turns the tab off for the duration of a reload.
		ra.tab.setVisibility(View.VISIBLE);
		ra.tRideHistory.setClickable(true);
		rr = new RideResult();
		Calendar c = Calendar.getInstance();
		RideCurrentDetails.year = c.get(Calendar.YEAR);
		RideCurrentDetails.month = c.get(Calendar.MONTH);
		RideCurrentDetails.cday = c.get(Calendar.DAY_OF_MONTH);
		yr = RideCurrentDetails.year;
		mon = RideCurrentDetails.month;
		day = RideCurrentDetails.cday;
		in_year = RideCurrentDetails.year;
		in_month = RideCurrentDetails.month;
		in_day = RideCurrentDetails.cday;
		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// editor2 has to exist before the START button or the permission result can write
		// locationPermDenied.
		editor2=sp2.edit();
		String mmm, ddd;
		// Calendar months are zero-based, so 1 is added before padding to two digits. For example,
		// month index 2 becomes "03" and day 7 becomes "07", giving yyyy-MM-dd.
		if ((mon + 1) < 10)
			mmm = "0" + (mon + 1);
		else
			mmm = String.valueOf(mon + 1);
		if (day < 10)
			ddd = "0" + day;
		else
			ddd = String.valueOf(day);
		dateEdit = yr + "-" + mmm + "-" + ddd;
		// The first load runs only when online; otherwise the screen keeps the defaults set in
		// init, with only View Matches visible.
		if (cd.isConnectingToInternet()) {
			new GetInfo().execute();
		}
		else
			snackBarWithButton("No internet connection!","TRY AGAIN");
	}
	
	
	@Override
	public void init(View view) {
		idelete = (ImageView) view.findViewById(R.id.iDelete);
		ipanic = (ImageView) view.findViewById(R.id.iPanic);
		iEdit = (ImageView) view.findViewById(R.id.iEdit);
		startTime = (TextView) view.findViewById(R.id.dRiderStarting);
		startDate = (TextView) view.findViewById(R.id.dRiderDate);
		startLoc = (TextView) view.findViewById(R.id.dRiderLocation);
		destLoc = (TextView) view.findViewById(R.id.dRiderDest);
		tName = (TextView) view.findViewById(R.id.lvName);
		tPlace = (TextView) view.findViewById(R.id.lvPlace);
		timePicker = (ImageView) view.findViewById(R.id.iclock);
		tProj = (TextView) view.findViewById(R.id.lvProjCost);
		tRequestSent=(TextView)view.findViewById(R.id.t_requestSent);
		tDist = (TextView) view.findViewById(R.id.lvDist);
		iDefault = (ImageView) view.findViewById(R.id.lvDefaultImage);
		lDetail = (LinearLayout) view.findViewById(R.id.lDetail);
		bUpdate = (Button) view.findViewById(R.id.bUpdate);
		iDetail = (ImageView) view.findViewById(R.id.iDetail);
		friendsInCar = (TextView) view.findViewById(R.id.t_friends_in_car);
		hcurrent = (TextView) view.findViewById(R.id.dCurrentDrive);
		seats = (RelativeLayout) view.findViewById(R.id.RRseats);
		listLayout = (LinearLayout) view.findViewById(R.id.LL_list_for_driver);
		requestList = (LinearLayout) view.findViewById(R.id.LL_list_for_Request_byDriver);
		listClick = (LinearLayout) view.findViewById(R.id.listItemClick);
		message = (LinearLayout) view.findViewById(R.id.LL_message);
		viewReq = (Button) view.findViewById(R.id.bDriveMode);
		start = (Button) view.findViewById(R.id.bStart);
		viewMatches = (Button) view.findViewById(R.id.bMatches);
		bCancel = (Button) view.findViewById(R.id.bCancelReq);
		viewAfterSeat = (View) view.findViewById(R.id.viewafterseat);
		coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
		LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
		LLCostInfo = (LinearLayout) view.findViewById(R.id.ll_CostInfo);
		// Initial state before any data: the time is read-only and right-aligned, and every
		// request card and action button is hidden except viewMatches. GetInfo's onPostExecute
		// decides the final layout.
		startTime.setClickable(false);
		start.setText("START MY TRIP");
		hcurrent.setText("Current Ride");
		startTime.setGravity(Gravity.RIGHT);
		seats.setVisibility(View.GONE);
		ipanic.setVisibility(View.GONE);
		message.setVisibility(View.GONE);
		tRequestSent.setVisibility(View.GONE);
		requestList.setVisibility(View.GONE);
		friendsInCar.setVisibility(View.GONE);
		listClick.setVisibility(View.GONE);
		viewReq.setVisibility(View.GONE);
		bCancel.setVisibility(View.GONE);
		bUpdate.setVisibility(View.GONE);
		timePicker.setVisibility(View.GONE);
		iEdit.setVisibility(View.INVISIBLE);
		iEdit.setOnClickListener(this);
		bCancel.setVisibility(View.GONE);
		start.setVisibility(View.GONE);
		viewAfterSeat.setVisibility(View.GONE);
		listLayout.setVisibility(View.GONE);
		LLCostInfo.setVisibility(View.GONE);
		viewMatches.setVisibility(View.VISIBLE);
		iEdit.setVisibility(View.INVISIBLE);
		idelete.setOnClickListener(this);
		bUpdate.setOnClickListener(this);
		viewReq.setOnClickListener(this);
		viewMatches.setOnClickListener(this);
		bCancel.setOnClickListener(this);
		iDetail.setOnClickListener(this);
		// Tints the detail icon green with SRC_ATOP so only its opaque pixels change color.
		iDetail.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
		start.setOnClickListener(this);
		setGothicFont(view,new int[]{R.id.dCurrentDrive,R.id.dRiderStartingH,R.id.dRiderStarting,R.id.dRiderDestH
				,R.id.dRiderDest,R.id.dRiderLocationH,R.id.dRiderLocation,R.id.dFirstSeatsAvail,R.id.dFirstSeats
				,R.id.dFirstMessageH,R.id.dFirstMessage,R.id.bDriveMode,R.id.bUpdate,R.id.bMatches,R.id.t_friends_in_car
				,R.id.bCancelConfirmed,R.id.lvName,R.id.lvPlace,R.id.lvProjCost,R.id.lvDist,R.id.bCancelReq,R.id.bStart
				,R.id.dRiderDateH,R.id.dRiderDate});
		scrollView=(ScrollView)view.findViewById(R.id.scrollView);
		swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe);
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.green));
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull to refresh disables the history tab and waits 500 ms before reloading; the
				// tab is re-enabled and the spinner stopped in every branch.
				swipeRefreshLayout.setRefreshing(true);
				ra.tRideHistory.setClickable(false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(cd.isConnectingToInternet()){
							// isVisible guards against starting GetInfo after the fragment has
							// been replaced during the delay, since GetInfo touches this
							// fragment's views.
							if( isVisible()){
								new GetInfo().execute();
							}
						}
						else
							snackBarWithButton("No internet connection!","TRY AGAIN");
						ra.tRideHistory.setClickable(true);
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 500);
			}
		});
		LL_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swipe to refresh is allowed only when the scroll view is at its top, so an
				// upward scroll is not taken as a refresh. Returning false leaves the touch for
				// the views underneath.
				if(scrollView.getScrollY()==0)
					swipeRefreshLayout.setEnabled(true);
				else
					swipeRefreshLayout.setEnabled(false);
				return false;
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bUpdate:
				// An empty start time blocks the update. updateTimeForEdit clears the field when a
				// past time is chosen for today, which stops hr and mi from that rejected choice
				// from being sent.
				if (!(startTime.getText().toString().isEmpty())) {
					if(cd.isConnectingToInternet()){
						new UpdateTrip().execute();
					}
					else
						snackBarWithButton("No internet connection!","TRY AGAIN");
				} else
					snackBarOnly("Please select valid time");
				break;
			case R.id.iDelete:
				showDialogDelete("Do You really want to Delete your Ride");
				break;
			// Enters edit mode. The time text and clock icon become tappable, matches are hidden,
			// and Cancel and Update appear; bCancelReq reverses all of this.
			case R.id.iEdit:
				timePicker.setOnClickListener(this);
				startTime.setOnClickListener(this);
				startTime.setGravity(Gravity.CENTER);
				viewMatches.setVisibility(View.GONE);
				timePicker.setVisibility(View.VISIBLE);
				bCancel.setVisibility(View.VISIBLE);
				bUpdate.setVisibility(View.VISIBLE);
				break;
			case R.id.dRiderStarting:
				// Tapping the time text behaves the same as tapping the clock icon.
				timePicker.performClick();
				break;
			
			case R.id.iclock:
				// The picker opens at the current time in 12-hour mode (last argument false).
				// currTime keeps that moment for the same-day check.
				final Calendar mcurrentTime = Calendar.getInstance();
				hours = mcurrentTime.get(Calendar.HOUR_OF_DAY);
				minutes = mcurrentTime.get(Calendar.MINUTE);
				currTime = hours + ":" + minutes;
				TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(),
															new TimePickerDialog.OnTimeSetListener() {
																@Override
																public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
																	// The chosen time is stored and padded before
																	// validation. For example, 9 and 5 become hr "09"
																	// and mi "05", which UpdateTrip later sends.
																	m = selectedMinute;
																	h = selectedHour;
																	if (m < 10)
																		mi = "0" + m;
																	else
																		mi = String.valueOf(m);
																	if (h < 10)
																		hr = "0" + h;
																	else
																		hr = String.valueOf(h);
																	updateTimeForEdit(selectedHour, selectedMinute);
																	
																}
															}, hours, minutes, false);
				mTimePicker.setTitle("Select Time");
				mTimePicker.show();
				break;
			
			case R.id.iDetail:
				// Ignored while a refresh is running, because GetInfo may still be rewriting the
				// request fields this bundle is built from.
				if (!swipeRefreshLayout.isRefreshing()) {
					b = new Bundle();
					b.putBoolean("from_detail", true);
					b.putString("tripId", requesteReceivedId);
					b.putString("user_id", requestUserId);
					b.putString("driverfname", driverfName);
					b.putString("driverlname", driverlName);
					b.putString("seatsAvail", seatsAvail);
					b.putString("driverGender", driverGender);
					b.putString("req_start", req_startLoc);
					b.putString("req_dest", req_desttLoc);
					b.putString("homeArea", homeareaS);
					b.putString("ageGroup", ageGroups);
					b.putString("cost", cost);
					b.putString("mobile", mobilenum);
					b.putInt("rating", rating);
					b.putInt("maxTrust", maxTrust);
					b.putInt("trust", trust);
					b.putString("time", req_time2);
					b.putString("carMake", carmake);
					b.putString("carModel", carmodel);
					// "Request Sent" is the card text GetInfo sets for a pending request that was
					// not initiated by "100", so the offer screen is opened in riderReq mode for
					// it and in rider mode otherwise.
					if (friendsInCar.getText().toString().equalsIgnoreCase("Request Sent")) {
						b.putString("from", "riderReq");
					} else {
						b.putString("from", "rider");
					}
					b.putBoolean("fromFacebook", fromFacebook);
					if(fromFacebook){
						b.putString("validatedId",validatedId);
						b.putString("facebookUrl",facebookUrl);
					}
					b.putBoolean("isCorp",isCorp);
					if(isCorp)
						b.putString("companyName",companyName);
					ViewDriverOffer vdo1 = new ViewDriverOffer();
					vdo1.setArguments(b);
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, vdo1).commitAllowingStateLoss();
				}
				break;
			
			case R.id.bDriveMode:
				// Reuses the bundle b built by GetInfo. viewReq is made visible only in the branch
				// that builds b, so b is set when this button can be tapped. Only from_detail is
				// switched to false.
				b.putBoolean("from_detail", false);
				ViewDriverOffer vdo = new ViewDriverOffer();
				vdo.setArguments(b);
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, vdo).commitAllowingStateLoss();
				break;
			
			case R.id.bMatches:
				// Clears the result list and adds RideResult on top of this fragment instead of
				// replacing it.
				rr.clearList();
				getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new RideResult()).commitAllowingStateLoss();
				break;
			
			case R.id.bStart:
				// Starting is allowed only when no drive trip id is stored and rideStart still has
				// its default "fail". StartRide stores "success", so any started ride blocks a
				// second start.
				String rideStart=sp.getString("rideStart","fail");
				String driveStartId=sp.getString("driveStartId",null);
				if(driveStartId==null) {
					if(rideStart.equalsIgnoreCase("fail")) {
						rr.clearList();
						// If fine location is not granted and Android suggests a rationale, the
						// refusal is recorded in sp2 and an explanation dialog offers to ask again
						// with request code 1.
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
								editor2.putBoolean("locationPermDenied",true);
								editor2.commit();
								showPermissionDetailsDialog("Location Permission Denied",this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
															1,
															"Without this permission the app is unable to calculate the trip distance and cost. Are you sure you want to deny this permission?");
							}
							else {
								// Without a rationale, a first-time refusal is answered with a
								// system permission request. Once locationPermDenied is set, the
								// user is sent to app settings instead, because the system prompt
								// may no longer appear.
								if(!sp2.getBoolean("locationPermDenied", false)) {
									requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
								}
								else
									showDialogForDeniedPerm(getActivity(),"To start your ride trip, turn on location permissions in app settings.");
							}
						}
						else {
							// The network provider is checked because showDialogStart reads its
							// last known location; if the provider is off, the location settings
							// prompt is shown instead of the start dialog.
							locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
							if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
								showDialogStart("Are you sure to start your trip");
							} else {
								showSettingsAlert();
							}
						}
					}
					else{
						snackBarOnly("Already a trip is started. Please End that trip.");
					}
				}
				else
					snackBarOnly("Already a Drive trip is started. Please finish your Drive Trip.");
				break;
			
			case R.id.bCancelReq:
				viewMatches.setVisibility(View.VISIBLE);
				start.setText("START MY TRIP");
				startTime.setClickable(false);
				startTime.setGravity(Gravity.RIGHT);
				timePicker.setVisibility(View.GONE);
				startTime.setText(trip_time);
				bCancel.setVisibility(View.GONE);
				bUpdate.setVisibility(View.GONE);
				break;
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the one used by the START button and the explanation dialog. The
		// branches repeat the START checks: a refusal with rationale is recorded and explained,
		// any other refusal points to settings, and a grant continues to the provider check.
		if (requestCode == 1) {
			if(ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					editor2.putBoolean("locationPermDenied",true);
					editor2.commit();
					showPermissionDetailsDialog("Location Permission Denied",this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
												1,
												"Without this permission the app is unable to calculate the trip distance and cost. Are you sure you want to deny this permission?");
				} else
					showDialogForDeniedPerm(getActivity(),"To start your ride trip, turn on location permissions in app settings.");
			}
			else {
				locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					showDialogStart("Are you sure to start your trip");
				} else {
					showSettingsAlert();
				}
			}
		}
	}
	/**
	 * Confirmation dialog for starting the ride, built on the shared dialog_info layout, whose
	 * second button is relabelled START.
	 */
	private void showDialogStart(String information){
		final Dialog info = new Dialog(getActivity());
		info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		info.setCanceledOnTouchOutside(false);
		info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
		TextView tInfo = (TextView) info.findViewById(R.id.t_info);
		tInfo.setText(information);
		final Button cancel = (Button) info.findViewById(R.id.bCancel);
		final Button update = (Button) info.findViewById(R.id.bUpdate);
		update.setText("START");
		update.setTypeface(containerFont);
		cancel.setTypeface(containerFont);
		tInfo.setTypeface(containerFont);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both permission branches clear locationManager, so START can only be reached
				// again through the START button or the permission result, which set it again.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
					locationManager=null;
				}
				else
					locationManager=null;
				info.dismiss();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the payment flag on, the trip needs a known estimated cost and a stored
				// greenMoney balance at least that large. For example, a balance of 50 allows a
				// cost of "42.5", while a cost of "60" opens the low-balance dialog.
				if(Constants.enablePaytm) {
					if (!(cost.isEmpty())) {
						if (sp.getInt("greenMoney", 0) >= Double.parseDouble(cost)) {
							set = 0;
							info.dismiss();
							pds = new ProgressDialog(getActivity());
							pds.setMessage("Please wait...");
							pds.setCancelable(false);
							pds.setIndeterminate(false);
							pds.show();
							// The location comes from the network provider's last fix. If there is
							// none, no request is sent and "can't get location" is shown; the
							// coordinates written here are what StartRide sends.
							if (locationManager != null) {
								if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED ||
										ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
									
								} else {
									Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
									if (location != null) {
										startrideLatitude = location.getLatitude();
										startrideLongitude = location.getLongitude();
										Log.d("StartRide lat,lng ", startrideLatitude + ", " + startrideLongitude);
										if(cd.isConnectingToInternet()){
											new StartRide().execute();
										}
										else 
											snackBarWithButton("No internet connection!","TRY AGAIN");
									}
									else
										snackBarOnly("can't get location");
								}
							} else
								snackBarOnly("can't get location");
							// pds closes right after StartRide is queued or the location check
							// fails; StartRide shows its own pd2 while it runs.
							pds.dismiss();
						} else {
							showDialogForLowBalance(getActivity(), cost);
						}
					} else {
						snackBarOnly("Can't able to predict trip cost");
					}
				}
				else
				{
					// Same start path without the balance check when the payment flag is off.
					set=0;
					info.dismiss();
					pds=new ProgressDialog(getActivity());
					pds.setMessage("Please wait...");
					pds.setCancelable(false);
					pds.setIndeterminate(false);
					pds.show();
					if (locationManager != null) {
						if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED ||
								ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
							
						}
						else
						{
							Location location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if(location!=null)
							{
								startrideLatitude=location.getLatitude();
								startrideLongitude=location.getLongitude();
								Log.d("StartRide lat,lng ",startrideLatitude+", "+startrideLongitude);
								if(cd.isConnectingToInternet()) {new StartRide().execute();}
								else
									snackBarWithButton("No internet connection!", "TRY AGAIN");
							}
							else
								snackBarOnly("can't get location");
						}
					} else
						snackBarOnly("can't get location");
					pds.dismiss();
				}
			}
		});
		info.show();
	}
	/**
	 * Delete confirmation that reuses the same dialog layout with the button relabelled DELETE.
	 */
	private void showDialogDelete(String information){
		final Dialog info = new Dialog(getActivity());
		info.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		info.setCanceledOnTouchOutside(false);
		info.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null));
		TextView tInfo = (TextView) info.findViewById(R.id.t_info);
		tInfo.setText(information);
		final Button cancel = (Button) info.findViewById(R.id.bCancel);
		final Button update = (Button) info.findViewById(R.id.bUpdate);
		update.setText("DELETE");
		update.setTypeface(containerFont);
		cancel.setTypeface(containerFont);
		tInfo.setTypeface(containerFont);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				info.dismiss();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline, the dialog stays open after the snack bar so the user can retry without
				// reopening it.
				if(cd.isConnectingToInternet()){
					new CancelTrip().execute();
					info.dismiss();
				}
				else
					snackBarWithButton("No internet connection!","TRY AGAIN");
				
			}
		});
		info.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Records this fragment's class name in the activity so the activity can tell which ride
		// screen is current.
		ra.nameRidefrag = this.getClass().getName();
	}
	
	
	/**
	 * Opens the system location-source settings. When the user returns, START has to be pressed
	 * again, because nothing here retries the check.
	 */
	private void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("GPS");
		alertDialog.setMessage("Turn on GPS Location");
		alertDialog.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	
	
	/**
	 * Loads the rider's current trip. doInBackground fills the shared fields, and onPostExecute
	 * arranges the screen from statusCode, requestfrom and requestStatus.
	 */
	private class GetInfo extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(getContext());
			pd.setIndeterminate(false);
			pd.setMessage("Getting Trip info");
			// source is cleared before each run, so stale data from a previous load cannot make a
			// failed load look successful.
			source = null;
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Connection and read timeouts are both 8000 ms; running past either one ends in the
			// timeout catch below.
			int timeoutConnection = 8000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			// The trip is addressed by the stored riderId and authorised by the stored token
			// header.
			HttpGet httpGet = new HttpGet("https://api.ridehub.example/api/v1/trip/rider/" + sp.getString("riderId", null));
			httpGet.setHeader("token", sp.getString("tokenId", null));
			httpGet.setHeader("mobile", "true");
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-type", "application/json");
			try {
				HttpResponse response = httpClient.execute(httpGet);
				String resp = EntityUtils.toString(response.getEntity());
				Log.d("Resp", resp);
				JSONObject json = new JSONObject(resp);
				status = json.getString("status");
				code = Integer.parseInt(json.getString("code"));
				// Fields are parsed only when the body reports both code 200 and status "success";
				// otherwise source stays null and onPostExecute shows the connection snack bar.
				if (code == 200 && status.equals("success")) {
					data = json.getJSONObject("data");
					time = data.getString("tripStartTime");
					statusCode = data.getInt("statusCode");
					source = data.getString("sourceName");
					dest = data.getString("destinationName");
					cost = data.optString("estimatedCost");
					// tripStartTime is split at "T" and then at ":". For example, a time part
					// "14:05:00" gives hrs 14 and mins 5, hr "14", mi "05", and trip_time "2:05
					// PM".
					String[] datetime = time.split("T");
					String t = datetime[1];
					String[] tim = t.split(":");
					int hrs = Integer.parseInt(tim[0]);
					int mins = Integer.parseInt(tim[1]);
					String d1 = datetime[0];
					hr = tim[0];
					mi = tim[1];
					tripDate = datetime[0];
					trip_time = updateTime(hrs, mins);
					// The yyyy-mm-dd date part is reordered into the dd/mm/yyyy label that
					// updateTimeForEdit later splits back apart.
					String[] dat = d1.split("-");
					String yy = dat[0];
					String mm = dat[1];
					String dd = dat[2];
					date = dd + "/" + mm + "/" + yy;
					
					requestStatus = data.getString("requestStatus");
					// Request details are read only for a REQUESTED or ACCEPTED request initiated
					// by "100" or "101". optJSONObject returns null for a missing object, and the
					// null check then skips all detail fields.
					if ((requestStatus.equals("REQUESTED")) || (requestStatus.equals("ACCEPTED"))) {
						requestfrom = data.getString("requestInitiatedBy");
						if ((data.getString("requestInitiatedBy").equals("100")) ||
								(data.getString("requestInitiatedBy").equals("101"))) {
							JSONObject requestTrip = data.optJSONObject("requestTripId");
							JSONObject requestUser = data.optJSONObject("requestUserId");
							
							if( requestTrip!=null && requestUser!=null) {
								requesteReceivedId = requestTrip.getString("_id");
								requestUserId = requestUser.getString("_id");
								req_startLoc = requestTrip.getString("sourceName");
								req_desttLoc = requestTrip.getString("destinationName");
								req_time = requestTrip.getString("tripStartTime");
								
								String[] req_datetime = req_time.split("T");
								String req_t = req_datetime[1];
								String[] req_tim = req_t.split(":");
								int req_hr = Integer.parseInt(req_tim[0]);
								int req_min = Integer.parseInt(req_tim[1]);
								String s = req_datetime[0];
								req_time2 = updateTime(req_hr, req_min);
								if (requestTrip.getInt("availableSeats") == 0) {
									seatsAvail = String.valueOf(requestTrip.getInt("availableSeats") + 1);
								}
								else {
									seatsAvail = String.valueOf(requestTrip.getInt("availableSeats"));
								}
								driverfName = requestUser.getString("fname");
								driverlName = requestUser.getString("lname");
								driverGender = requestUser.getString("gender");
								carmake = requestUser.getString("carMake");
								carmodel = requestUser.getString("carModel");
								// getJSONObject and the getString/getInt calls throw JSONException
								// if a key is missing. That ends parsing here, but source is
								// already set, so onPostExecute still lays out the screen with
								// what was read.
								JSONObject Loc = requestUser.getJSONObject("myLoc");
								homeareaS = Loc.getString("areaName");
								ageGroups = requestUser.optString("ageGroup");
								mobilenum = requestUser.getString("mobileNumber");
								rating = requestUser.getInt("rating");
								isCorp = requestUser.getBoolean("isCorpUser");
								maxTrust = requestUser.getInt("trustMeter");
								trust = requestUser.getInt("trustScore");
								if(isCorp)
									companyName=requestUser.optString("entityName");
								// The facebookUrl and validatedId values are passed on only when
								// the user object has both keys; fromFacebook records which case
								// applied.
								if(requestUser.has("facebookUrl") && requestUser.has("validatedId")) {
									fromFacebook = true;
									facebookUrl = requestUser.getString("facebookUrl");
									validatedId = requestUser.getString("validatedId");
								}
								else
									fromFacebook = false;
							}
						}
					}
				}
			
			} catch (ConnectTimeoutException|SocketTimeoutException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						snackBarWithButton("Connection Timeout !","OOPS !");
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
			// The layout is applied only when the trip loaded, and rr's list is cleared so matches
			// are fetched again.
			if (source != null) {
				rr.clearList();
				friendsInCar.setVisibility(View.GONE);
				listClick.setVisibility(View.GONE);
				// Any statusCode other than 4 shows the trip; 4 takes the else branch below, which
				// drops the stored riderId and restarts RideActivity.
				if(statusCode!=4) {
					startTime.setGravity(Gravity.RIGHT);
					timePicker.setVisibility(View.GONE);
					bCancel.setVisibility(View.GONE);
					bUpdate.setVisibility(View.GONE);
					
					// Requests initiated by "100": REQUESTED shows View Request, OPENED allows
					// editing and matches, and any other status shows the confirmed card with
					// START.
					if (requestfrom.equals("100")) {
						iEdit.setVisibility(View.INVISIBLE);
						if (requestStatus.equals("REQUESTED")) {
							
							// This bundle is what bDriveMode passes to ViewDriverOffer; it is
							// built only in this branch, the only one that shows viewReq.
							b = new Bundle();
							b.putString("tripId", requesteReceivedId);
							b.putString("user_id", requestUserId);
							b.putString("driverfname", driverfName);
							b.putString("driverlname", driverlName);
							b.putString("seatsAvail", seatsAvail);
							b.putString("driverGender", driverGender);
							b.putString("req_start", req_startLoc);
							b.putString("req_dest", req_desttLoc);
							b.putString("mobile", mobilenum);
							b.putString("cost", cost);
							b.putString("homeArea", homeareaS);
							b.putString("ageGroup", ageGroups);
							b.putInt("rating", rating);
							b.putInt("maxTrust", maxTrust);
							b.putInt("trust", trust);
							b.putString("time", req_time2);
							b.putString("carMake", carmake);
							b.putString("carModel", carmodel);
							b.putBoolean("fromFacebook", fromFacebook);
							if(fromFacebook){
								b.putString("validatedId",validatedId);
								b.putString("facebookUrl",facebookUrl);
							}
							b.putBoolean("isCorp",isCorp);
							if(isCorp)
								b.putString("companyName",companyName);
							iEdit.setVisibility(View.INVISIBLE);
							viewReq.setVisibility(View.VISIBLE);
							start.setVisibility(View.GONE);
							bCancel.setVisibility(View.GONE);
							viewMatches.setVisibility(View.GONE);
							
						}
						else if(requestStatus.equals("OPENED")){
							iEdit.setVisibility(View.VISIBLE);
							start.setVisibility(View.GONE);
							viewReq.setVisibility(View.GONE);
							bCancel.setVisibility(View.GONE);
							viewMatches.setVisibility(View.VISIBLE);
						}
						else {
							iEdit.setVisibility(View.INVISIBLE);
							start.setVisibility(View.VISIBLE);
							viewReq.setVisibility(View.GONE);
							viewMatches.setVisibility(View.GONE);
							bCancel.setVisibility(View.GONE);
							friendsInCar.setText("Confirmed Trip");
							tName.setText(req_startLoc + " - " + req_desttLoc);
							tPlace.setText("Start time - " + req_time2);
							
							tDist.setVisibility(View.GONE);
							tProj.setVisibility(View.GONE);
							// The other user's photo is fetched by user id, and only when
							// external-storage write permission is granted; otherwise iDefault
							// keeps its layout image.
							String idforurl="https://api.ridehub.example/api/v1/user/"+requestUserId+"/profileImage";
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
								ImageLoader imgLoader = new ImageLoader(getActivity());
								imgLoader.DisplayImage(idforurl, R.drawable.ic_launcher, iDefault);
							}
							friendsInCar.setVisibility(View.VISIBLE);
							listClick.setVisibility(View.VISIBLE);
							
						}
					}
					else {
						if (requestStatus.equals("REQUESTED")) {
							iEdit.setVisibility(View.INVISIBLE);
							viewReq.setVisibility(View.GONE);
							viewMatches.setVisibility(View.GONE);
							start.setVisibility(View.GONE);
							bCancel.setVisibility(View.GONE);
							friendsInCar.setText("Request Sent");
							tName.setText(req_startLoc + " - " + req_desttLoc);
							tPlace.setText("Start time - " + req_time2);
							
							tDist.setVisibility(View.GONE);
							tProj.setVisibility(View.GONE);
							String idforurl="https://api.ridehub.example/api/v1/user/"+requestUserId+"/profileImage";
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
								ImageLoader imgLoader = new ImageLoader(getActivity());
								imgLoader.DisplayImage(idforurl, R.drawable.ic_launcher, iDefault);
							}
							friendsInCar.setVisibility(View.VISIBLE);
							listClick.setVisibility(View.VISIBLE);
							iEdit.setVisibility(View.INVISIBLE);
							start.setVisibility(View.GONE);
							viewReq.setVisibility(View.GONE);
							viewMatches.setVisibility(View.GONE);
							bCancel.setVisibility(View.GONE);
						}
						else if (requestStatus.equals("ACCEPTED")) {
							iEdit.setVisibility(View.INVISIBLE);
							friendsInCar.setText("Confirmed Trip");
							tName.setText(req_startLoc + " - " + req_desttLoc);
							tPlace.setText("Start time - " + req_time2);
							iEdit.setVisibility(View.INVISIBLE);
							tDist.setVisibility(View.GONE);
							tProj.setVisibility(View.GONE);
							String idforurl="https://api.ridehub.example/api/v1/user/"+requestUserId+"/profileImage";
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
								ImageLoader imgLoader = new ImageLoader(getActivity());
								imgLoader.DisplayImage(idforurl, R.drawable.ic_launcher, iDefault);
							}
							friendsInCar.setVisibility(View.VISIBLE);
							listClick.setVisibility(View.VISIBLE);
							start.setVisibility(View.VISIBLE);
							viewReq.setVisibility(View.GONE);
							viewMatches.setVisibility(View.GONE);
							bCancel.setVisibility(View.GONE);
						}
						else {
							iEdit.setVisibility(View.VISIBLE);
							start.setVisibility(View.GONE);
							viewReq.setVisibility(View.GONE);
							viewMatches.setVisibility(View.VISIBLE);
							bCancel.setVisibility(View.GONE);
							friendsInCar.setVisibility(View.GONE);
							listClick.setVisibility(View.GONE);
						}
					}
					
					// The trip header is filled last, the same way in every non-4 branch.
					destLoc.setText(dest);
					startLoc.setText(source);
					startTime.setText(trip_time);
					startDate.setText(date);
					
				}
				else{
					// riderId is set to "" so the restarted RideActivity no longer finds this
					// trip; finish runs before the new activity starts.
					Editor editor=sp.edit();
					editor.putString("riderId","");
					editor.commit();
					getActivity().finish();
					startActivity(new Intent(getActivity(), RideActivity.class));
					
				}
			}
			else
				snackBarWithButton("No internet connection!","TRY AGAIN");
			// The loading dialog closes in every case, including a failed load.
			pd.dismiss();
		}
	}
	
	/**
	 * Tells the server the ride has started, then switches the container to RidingFrag on success.
	 */
	private class StartRide extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd2 = new ProgressDialog(getActivity());
			pd2.setIndeterminate(true);
			pd2.setCancelable(false);
			pd2.setMessage("Starting your trip");
			pd2.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			int timeoutConnection = 8000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPut httpPut = new HttpPut("https://api.ridehub.example/api/v1/trip/rider/" + sp.getString("riderId", null) + "/start");
			httpPut.setHeader("token", sp.getString("tokenId", null));
			httpPut.setHeader("mobile", "true");
			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json");
			try {
				// The body is {"startPoint":[longitude, latitude]}, longitude first, taken from
				// the static coordinates showDialogStart wrote.
				JSONObject jobj = new JSONObject();
				JSONArray startpoint = new JSONArray();
				startpoint.put(startrideLongitude);
				startpoint.put(startrideLatitude);
				jobj.put("startPoint", startpoint);
				Log.d("lat&lng", startrideLatitude + ", " + startrideLongitude + "");
				StringEntity se = new StringEntity(jobj.toString());
				httpPut.setEntity(se);
				HttpResponse response = httpClient.execute(httpPut);
				String resp = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(resp);
				status3 = json.getString("status");
				code3 = Integer.parseInt(json.getString("code"));
			} catch (ConnectTimeoutException|SocketTimeoutException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						snackBarWithButton("Connection Timeout !","OOPS !");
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
			// Success stores rideStart "success", which blocks another START, and resets
			// feedback_ride to "false" before RidingFrag replaces this screen.
			if (code3 == 200 && status3.equals("success")) {
				Editor editor=sp.edit();
				editor.putString("rideStart","success");
				editor.putString("feedback_ride","false");
				editor.apply();
				ra.ridingFrag=true;
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RidingFrag()).commitAllowingStateLoss();
			} else if (code3 == 400) {
				snackBarOnly("Drive trip not yet started");
			} else {
				snackBarOnly("Can't start your trip");
			}
		}
	}
	
	/**
	 * Cancels the rider's trip on the server, then clears local state and restarts RideActivity.
	 */
	private class CancelTrip extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd2 = new ProgressDialog(getActivity());
			pd2.setIndeterminate(false);
			pd2.setCancelable(false);
			pd2.setMessage("Canceling Trip");
			pd2.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			int timeoutConnection = 8000;
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			// Unlike the other calls, a missing riderId falls back to "" here.
			HttpPut httpPut = new HttpPut("https://api.ridehub.example/api/v1/trip/rider/" + sp.getString("riderId", "") + "/cancel");
			httpPut.setHeader("token", sp.getString("tokenId", null));
			httpPut.setHeader("mobile", "true");
			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json");
			try {
				HttpResponse response = httpClient.execute(httpPut);
				String resp = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(resp);
				status2 = json.getString("status");
				code2 = Integer.parseInt(json.getString("code"));
				// riderId is removed with a synchronous commit while still in the background, so
				// it is gone before onPostExecute restarts RideActivity.
				if (code2 == 200 && status2.equals("success")) {
					Editor editor = sp.edit();
					editor.putString("riderId", null);
					editor.commit();
				}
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
			pd2.dismiss();
			// On failure only the progress dialog closes; the trip screen stays as it was.
			if (code2 == 200 && status2.equals("success")) {
				RideMyRides rmr=new RideMyRides();
				// Clears the cached history and match lists so the restarted activity loads fresh
				// data.
				rmr.clearHistory();
				rr.clearList();
				snackBarOnly("Trip Cancelled.");
				startActivity(new Intent(getActivity(), RideActivity.class));
				getActivity().finish();
			}
		}
	}
	
	/**
	 * Checks the time chosen in the picker against the trip date shown on screen and, if it is
	 * allowed, writes it in 12-hour form to startTime. A past time today clears the field; a past
	 * date leaves it unchanged, since neither date branch matches.
	 */
	private void updateTimeForEdit(int hours, int mins) {
		// h and m were set by onTimeSet just before this call, so selTime matches the arguments.
		selTime = h + ":" + m;
		String timeSet = "";
		// Converts to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, and 13 to 23 drop by 12 and
		// get PM.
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
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			// The date comes from the dd/mm/yyyy label GetInfo wrote and is reordered to
			// yyyy-MM-dd for parsing.
			String selected_date = startDate.getText().toString();
			String[] date = selected_date.split("\\/");
			String selected_days = date[0];
			String selected_month = date[1];
			String selected_year = date[2];
			String selDate = selected_year + "-" + selected_month + "-"
					+ selected_days;
			Date selectedDate = dateFormat.parse(selDate);
			// Today's date is built from the values stored in onCreateView; the zero-based month
			// gets 1 added, matching the label's calendar month.
			Date currentDate = dateFormat.parse(in_year + "-" + (in_month + 1)
					+ "-" + in_day);
			if (selectedDate.equals(currentDate)) {
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				Date selectedTime = timeFormat.parse(selTime);
				Date currentTime = timeFormat.parse(currTime);
				// Same-day times are compared as H:m. For example, choosing 9:05 when the picker
				// opened at 10:00 clears the field, while 10:00 or later is shown as a time such
				// as "10:30 AM".
				if (selectedTime.before(currentTime)) {
					startTime.setText("");
					snackBarOnly("Please set Valid Time");
				}
				if (selectedTime.after(currentTime)
						|| selectedTime.equals(currentTime)) {
					aTime = String.valueOf(hours) + ":" + minutes + " "
							+ timeSet;
					startTime.setText(aTime);
				}
			}
			// For a later date any time is accepted.
			if (selectedDate.after(currentDate)) {
				aTime = hours + ":" + minutes + " " + timeSet;
				startTime.setText(aTime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats a 24-hour time as 12-hour text with padded minutes: (14, 5) gives "2:05 PM", (0, 30)
	 * gives "12:30 AM" and (12, 0) gives "12:00 PM". It also leaves the result in aTime.
	 */
	private String updateTime(int hours, int mins) {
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
	 * Sends the edited start time to the server and reloads the trip when the server accepts it.
	 */
	private class UpdateTrip extends AsyncTask<Void, Void, Void>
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
			int timeoutConnection=8000;
			HttpParams httpParameters=new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
			int timeoutSocket=8000;
			HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPut httpPut=new HttpPut("https://api.ridehub.example/api/v1/trip/rider/"+sp.getString("riderId", null));
			httpPut.setHeader("token",sp.getString("tokenId", null));
			httpPut.setHeader("mobile","true");
			httpPut.setHeader("Accept", "application/json");
			httpPut.setHeader("Content-type", "application/json");
			try {
				JSONObject jobj = new JSONObject();
				// The new start time is the trip's original date joined to the picker's padded
				// hour and minute, for example tripDate + "T09:05".
				jobj.put("tripStartTime", tripDate+"T"+hr+":"+mi);
				StringEntity se = new StringEntity(jobj.toString());
				httpPut.setEntity(se);
				HttpResponse response = httpClient.execute(httpPut);
				String resp=EntityUtils.toString(response.getEntity());
				JSONObject json=new JSONObject(resp);
				status4=json.getString("status");
				code4=Integer.parseInt(json.getString("code"));
			}
			catch(ConnectTimeoutException|SocketTimeoutException e){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						snackBarWithButton("Connection Timeout !","OOPS !");
						LL_layout.setVisibility(View.INVISIBLE);
					}
				});
			}
			catch (IOException e) {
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
			// After success GetInfo runs again; its onPostExecute resets startTime from the server
			// and hides the edit controls. Failure leaves edit mode open so the user can try
			// again.
			if(code4==200&&status4.equalsIgnoreCase("success")) {
				snackBarOnly("Trip Updated");
				if (cd.isConnectingToInternet()) {
					new GetInfo().execute();
				} else
					snackBarWithButton("No internet connection!", "TRY AGAIN");
			}
			else
				snackBarOnly("Error! Try again.");
		}
	}
	
}
