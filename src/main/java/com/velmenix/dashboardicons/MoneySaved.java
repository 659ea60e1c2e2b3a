/*
 * Shows the user's total money saved, passed in as the "value" argument, above a list of their
 * recently completed trips. After the view is created, populateList runs either once the
 * shared-element enter transition ends or at once, and it reuses the static personal list when it
 * already holds entries. When that list is empty, MoneyDetails fetches trips from the driver or
 * rider endpoint; for car owners it then starts MoneyDetails2, which appends the user's rider
 * trips before the list is shown. Both tasks write into the same static list and clear it on
 * failure or cancel. onStop cancels whichever task serverCall points to, and the list appears with
 * a circular reveal.
 */
package com.velmenix.dashboardicons;

import android.animation.Animator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.transition.Transition;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.R;
import com.velmenix.beanclass.PersonalAchievements;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneySaved extends CommonFragment {
	TextView totsave;
	TextView money1;
	TextView money2;
	LinearLayout LL_layout;
	ProgressBar pb;
	/**
	 * Kept empty and handed to the first adapter, so the ListView has an adapter with zero rows
	 * until trips arrive.
	 */
	List<PersonalAchievements> empty = new ArrayList<>();
	String date, aTime, moneySaved, time;
	ScrollView sv;
	/**
	 * Points at the task currently loading. MoneyDetails replaces it with MoneyDetails2 when
	 * chaining, so onStop always cancels the latest request.
	 */
	AsyncTask<Void, Void, Void> serverCall;
	/**
	 * Shared by every getView call and reassigned on each one, so it only holds the row being
	 * bound at that moment.
	 */
	ViewHolder holder;
	int centerX;
	int centerY;
	int startRadius;
	int endRadius;
	/**
	 * Static, so loaded trips outlive this fragment instance and later instances skip the network
	 * while it is non-empty. It is emptied only through clearPersonalDashboard.
	 */
	static List<PersonalAchievements> personal = new ArrayList<>();
	ListView lv;
	ListAdapter list;
	Handler handler;
	String status2 = "", status = "";
	/**
	 * Written on the background thread in doInBackground and read later in onPostExecute on the
	 * main thread. The code values are parsed from strings in the response.
	 */
	Integer code = 0, code2 = 0, len;

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_money_saved, null);
		// getArguments() returns null when no arguments bundle was set, so callers must supply a
		// bundle, and the value is shown as-is after the rupee sign.
		moneySaved = getArguments().getString("value");
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable and hold focus, or the key listener below never receives
		// the back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				// Back is always consumed here. On Lollipop and newer the activity closes after
				// its return transition runs, and on older platforms it simply finishes.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						reverseRevealAnim();
					}
					else{
						getActivity().finish();
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	public void init(View view) {
		totsave = (TextView) view.findViewById(R.id.total_ms);
		money1 = (TextView) view.findViewById(R.id.money_1);
		money2 = (TextView) view.findViewById(R.id.money_2);
		lv = (ListView) view.findViewById(R.id.listView_moneySaved);
		coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
		LL_layout = (LinearLayout) view.findViewById(R.id.LL_layout);
		pb = (ProgressBar) view.findViewById(R.id.progressBar);

		sv = (ScrollView) view.findViewById(R.id.scrollView);
		totsave.setTypeface(containerFont);
		money1.setTypeface(containerFont);
		money2.setTypeface(containerFont);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		totsave.setText("₹ " + moneySaved);
		list = new ListAdapter(getActivity(), empty);
		lv.setAdapter(list);
		// On Lollipop and newer with a shared-element transition, loading waits until that
		// transition ends, so the fetch and the reveal do not overlap it. Without a transition, or
		// on older platforms, loading starts straight away.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Transition transition = getActivity().getWindow().getSharedElementEnterTransition();
			if(transition != null){
				transition.addListener(new Transition.TransitionListener() {
					@Override
					public void onTransitionStart(Transition transition) {

					}

					@Override
					public void onTransitionEnd(Transition transition) {
						populateList();
					}

					@Override
					public void onTransitionCancel(Transition transition) {

					}

					@Override
					public void onTransitionPause(Transition transition) {

					}

					@Override
					public void onTransitionResume(Transition transition) {

					}
				});
			} else {
				populateList();
			}
		}else {
			populateList();
		}
	}

	/**
	 * Emptying the cache makes the next populateList call fetch from the server again.
	 */
	public static void clearPersonalDashboard() {
		personal.clear();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * First request, which loads the last completed trips as driver or as rider depending on the
	 * stored isCarOwner flag.
	 */
	private class MoneyDetails extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect and the read timeout are 8000 ms, and either one expiring lands in
			// the timeout catch below.
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpGet httpGet;
			// The flag is stored as the string "true" or "false", and a missing value selects the
			// rider endpoint.
			if (sp.getString("isCarOwner", "false").equals("true")) {
				httpGet = new HttpGet("https://in.sharedrides.example/api/v1/driver/"
						+ sp.getString("userId", null) + "/lastTenCompletedTrip");
			} else {
				httpGet = new HttpGet("https://in.sharedrides.example/api/v1/rider/"
						+ sp.getString("userId", null) + "/lastTenCompletedTrip");
			}

			httpGet.setHeader("token", sp.getString("tokenId", null));
			httpGet.setHeader("mobile", "true");
			try {
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity);
				JSONObject json = new JSONObject(resp);

				status = json.getString("status");
				code = Integer.parseInt(json.getString("code"));

				// On any other code or status, nothing is added and personal keeps whatever it
				// held before.
				if (code == 200 && status.equals("success")) {
					JSONArray data = json.getJSONArray("data");
					Boolean carOwner = sp.getString("isCarOwner", "false").equals("true");
					for (int i = 0; i < data.length(); i++) {
						JSONObject trip = data.getJSONObject(i);

						// Only these three statuses become list entries, and every other trip in
						// the array is skipped.
						if (trip.getString("status").equals("TRIP_COMPLETED") || trip.getString("status").equals("RIDE_AND_SETTLED") || trip.getString("status").equals("RIDE_COMPLETED")) {

							time = trip.getString("tripStartTime");
							// The start time is split at "T" into its date and time parts. For
							// example, a time part of "14:05:00" gives hr 14 and min 5, and any
							// seconds or suffix after the second colon are ignored.
							String[] datetime = time.split("T");
							String t = datetime[1];
							String[] tim = t.split(":");
							int hr = Integer.parseInt(tim[0]);
							int min = Integer.parseInt(tim[1]);

							String[] dat = datetime[0].split("-");
							String yy = dat[0];
							String mm = dat[1];
							String dd = dat[2];
							// A date part in year-month-day order is rearranged to day/month/year,
							// keeping the original zero padding.
							date = dd + "/" + mm + "/" + yy;
							PersonalAchievements personalAchievements;
							// Car owners' driver trips get an "(On Drive)" suffix in the fifth
							// argument, while MoneyDetails2 uses "(On Ride)", so the combined list
							// tells the two sources apart.
							if (carOwner) {
								personalAchievements = new PersonalAchievements(updateTime(hr, min), date, trip.optString("co2Saved"), trip.optString("moneySaved"), date + " - (On Drive)", trip.optString("sourceName") + " to " + trip.optString("destinationName"), trip.optString("fuelSaved"), trip.optString("friends"));
							} else {
								personalAchievements = new PersonalAchievements(updateTime(hr, min), date, trip.optString("co2Saved"), trip.optString("moneySaved"), date + "", trip.optString("sourceName") + " to " + trip.optString("destinationName"), trip.optString("fuelSaved"), trip.optString("friends"));
							}
							// Entries are appended without clearing first. This relies on
							// populateList only fetching when personal is empty.
							personal.add(personalAchievements);
						}
					}

				}
			}
			catch (ConnectTimeoutException | SocketTimeoutException e) {
				clearPersonalDashboard();
				// doInBackground runs off the main thread, so the snackbar and the layout change
				// are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						snackBarWithButton("Connection Timeout !", "OOPS !");
						LL_layout.setVisibility(View.INVISIBLE);
					}
				});
			}
			catch (JSONException e) {
				// Other failures clear any partly filled list without telling the user, and
				// onPostExecute still runs afterwards.
				e.printStackTrace();
				clearPersonalDashboard();
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
				clearPersonalDashboard();
			}
			catch (IOException e) {
				e.printStackTrace();
				clearPersonalDashboard();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d("driver Call", "cancelled");
			clearPersonalDashboard();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			pb.setVisibility(View.GONE);

			// For car owners the list is not shown yet: MoneyDetails2 appends their rider trips to
			// personal and shows the list once it finishes.
			if (code == 200 && status.equals("success")) {
				// Car owners also get their rides as a rider appended
				if (sp.getString("isCarOwner", "false").equals("true")) {
					if (cd.isConnectingToInternet()) {
						serverCall = new MoneyDetails2();
						serverCall.execute();
					} else {
						snackBarWithButton("No internet connection!", "TRY AGAIN");
					}
				} else {
					list = new ListAdapter(getActivity(), personal);
					lv.setAdapter(list);
					list.notifyDataSetChanged();
					revealAnim();
				}
			}
		}
	}

	/**
	 * Second request for car owners, which always hits the rider endpoint and tracks its response
	 * in code2 and status2.
	 */
	private class MoneyDetails2 extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpGet httpGet;
			httpGet = new HttpGet("https://in.sharedrides.example/api/v1/rider/"
					+ sp.getString("userId", null) + "/lastTenCompletedTrip");


			httpGet.setHeader("token", sp.getString("tokenId", null));
			httpGet.setHeader("mobile", "true");
			try {
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				String resp = EntityUtils.toString(entity);
				JSONObject json = new JSONObject(resp);

				status2 = json.getString("status");
				code2 = Integer.parseInt(json.getString("code"));

				if (code2 == 200 && status2.equals("success")) {
					JSONArray data = json.getJSONArray("data");

					for (int i = 0; i < data.length(); i++) {
						JSONObject trip = data.getJSONObject(i);

						if (trip.getString("status").equals("TRIP_COMPLETED") || trip.getString("status").equals("RIDE_AND_SETTLED") || trip.getString("status").equals("RIDE_COMPLETED")) {

							time = trip.getString("tripStartTime");
							String[] datetime = time.split("T");
							String t = datetime[1];
							String[] tim = t.split(":");
							int hr = Integer.parseInt(tim[0]);
							int min = Integer.parseInt(tim[1]);

							String[] dat = datetime[0].split("-");
							String yy = dat[0];
							String mm = dat[1];
							String dd = dat[2];
							date = dd + "/" + mm + "/" + yy;

							PersonalAchievements personalAchievements = new PersonalAchievements(updateTime(hr, min), date, trip.optString("co2Saved"), trip.optString("moneySaved"), date + " - (On Ride)", trip.optString("sourceName") + " to " + trip.optString("destinationName"), trip.optString("fuelSaved"), trip.optString("friends"));
							personal.add(personalAchievements);
						}
					}
				}
			}
			catch (ConnectTimeoutException | SocketTimeoutException e) {
				clearPersonalDashboard();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						snackBarWithButton("Connection Timeout !", "OOPS !");
					}
				});
			}
			catch (JSONException e) {
				e.printStackTrace();
				clearPersonalDashboard();
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
				clearPersonalDashboard();
			}
			catch (IOException e) {
				e.printStackTrace();
				clearPersonalDashboard();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d("rider Call", "cancelled");
			clearPersonalDashboard();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			pb.setVisibility(View.GONE);

			// code and status still hold the values MoneyDetails set, and this task only starts
			// after they matched, so the list shows whatever personal holds, even if this request
			// failed and cleared it.
			if (code == 200 && status.equals("success")) {
				list = new ListAdapter(getActivity(), personal);
				lv.setAdapter(list);
				list.notifyDataSetChanged();
				revealAnim();
			}
		}
	}

	/**
	 * A non-empty static list is shown at once with no network call. isVisible() stops a fetch
	 * from starting when the fragment is not on screen.
	 */
	private void populateList() {
		if (personal.size() <= 0) {
			if(isVisible()) {
				if (cd.isConnectingToInternet()) {
					serverCall = new MoneyDetails();
					serverCall.execute();
				} else {
					snackBarWithButton("No internet connection!", "TRY AGAIN");
				}
			}
		} else {

			// The new adapter wraps the static list itself, so it sees every entry added before
			// this point.
			list = new ListAdapter(getActivity(), personal);
			lv.setAdapter(list);

			list.notifyDataSetChanged();
			revealAnim();
		}
	}

	/**
	 * Binds each trip to a row of lv_money_saved. Its list field shadows the outer static field
	 * and refers to whichever list the constructor received, not a copy.
	 */
	public class ListAdapter extends BaseAdapter {
		Context context;
		List<PersonalAchievements> personal = new ArrayList<>();

		public ListAdapter(Context con, List<PersonalAchievements> personal) {
			context = con;
			this.personal = personal;
		}

		@Override
		public int getCount() {
			return personal.size();
		}

		@Override
		public Object getItem(int position) {
			return personal.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions, so an id identifies a row only until the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and its views looked up only when no recycled view is passed in.
			// Recycled rows reuse the holder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.lv_money_saved, null);
				holder = new ViewHolder();
				holder.tDate = (TextView) convertView.findViewById(R.id.lvDate);
				holder.tFromTo = (TextView) convertView.findViewById(R.id.lvFromTo);
				holder.tTime = (TextView) convertView.findViewById(R.id.lvTime);
				holder.tMoneySaved = (TextView) convertView.findViewById(R.id.lvRupees);
				convertView.setTag(holder);
			} else holder = (ViewHolder) convertView.getTag();

			// The trip's name goes in the route text, its place in the date text and its base sum
			// after the rupee sign.
			holder.tFromTo.setText(personal.get(position).getName());
			holder.tDate.setText(personal.get(position).getPlace());
			holder.tTime.setText(personal.get(position).getTime());
			holder.tMoneySaved.setText("₹ " + personal.get(position).getBaseSum());

			holder.tFromTo.setTypeface(containerFont);
			holder.tDate.setTypeface(containerFont);
			holder.tTime.setTypeface(containerFont);
			holder.tMoneySaved.setTypeface(containerFont);

			return convertView;
		}
	}

	static class ViewHolder {
		TextView tDate, tFromTo, tTime, tMoneySaved;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	private void revealAnim() {
		if(isVisible()) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				lv.setVisibility(View.GONE);
				// The center uses the list's bounds inside its parent. For example, left 0 and
				// right 1080 give centerX 540, and a width of 1080 with a height of 1600 gives
				// endRadius 1600.
				centerX = (lv.getLeft() + lv.getRight()) / 2;
				centerY = (lv.getTop() + lv.getBottom()) / 2;
				startRadius = 0;
				endRadius = Math.max(lv.getWidth(), lv.getHeight());

				// The list is made visible just before the reveal starts, and a detached fragment
				// skips the animation, leaving the list hidden.
				if(!isDetached()) {
					Animator anim = ViewAnimationUtils.createCircularReveal(lv, centerX, centerY, startRadius, endRadius);
					lv.setVisibility(View.VISIBLE);
					anim.start();
				}
			}
		}
	}

	private void reverseRevealAnim() {
		// Closes the activity after its return shared-element transition, which is why back on
		// newer platforms goes through here.
		getActivity().supportFinishAfterTransition();
	}

	// Formats a 24-hour time as "h:mm AM/PM"
	public String updateTime(int hours, int mins) {

		// The hour is not zero-padded. For example, 0 gives "12:mm AM", 12 gives "12:mm PM", 13
		// gives "1:mm PM", and a minute of 5 becomes "05". The result is also kept in aTime.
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

		aTime = new StringBuilder().append(hours).append(':')
				.append(minutes).append(" ").append(timeSet).toString();
		return aTime;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling a pending or running request triggers its onCancelled, which clears personal.
		// Only onViewCreated calls populateList, so a fresh fetch happens when the view is next
		// created.
		if(serverCall != null && (serverCall.getStatus() == AsyncTask.Status.RUNNING || serverCall.getStatus() == AsyncTask.Status.PENDING)){
			serverCall.cancel(true);
		}
	}
}
