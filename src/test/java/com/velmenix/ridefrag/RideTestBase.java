package com.velmenix.ridefrag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmenix.AppTest;
import com.velmenix.Dashboard;
import com.velmenix.R;
import com.velmenix.RideActivity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// What the ride tests share: users, drives and rides made through the backend stand-in as the other screens make them,
// and the ride section opened as the program opens it (Dashboard's Ride button).
public abstract class RideTestBase extends AppTest {
    static final String API = "https://api.rideshare.example/api/v1";
    static final double[] HOME = {77.5946, 12.9716}; // AppTest.signUp's home, [lng, lat] as the app sends places

    @Before
    public void clearRideLists() {
        // the ride screens keep these lists in statics; each test starts from its own user
        RideFirstFrag.locList = new ArrayList<>();
        RideFirstFrag.locNameList = new ArrayList<>();
        // These two are emptied in place rather than replaced.
        RideFirstFrag.schemeCode.clear();
        RideFirstFrag.schemeName.clear();
        // These instances are thrown away; only the clearing they do matters.
        new RideResult().clearList();
        new RideMyRides().clearHistory();
    }

    static SharedPreferences prefs() {
        // The same preferences file the app keeps its settings in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", Context.MODE_PRIVATE);
    }

    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        // Only GET and PUT are told apart; any other method name is sent as POST.
        HttpRequestBase request = method.equals("GET") ? new HttpGet(API + path) : method.equals("PUT") ? new HttpPut(API + path) : new HttpPost(API + path);
        // The signed-in user's token, or empty before any sign-in.
        request.setHeader("token", prefs().getString("tokenId", ""));
        request.setHeader("mobile", "true");
        request.setHeader("Content-type", "application/json");
        if (body != null)
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body.toString()));
        // Every answer must parse as a JSON object, whatever the HTTP status.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity()));
    }

    static JSONObject data(String method, String path, JSONObject body) throws Exception {
        JSONObject answer = call(method, path, body);
        // Any status other than "success" fails the test with the whole answer; a missing status
        // throws JSONException.
        if (!answer.getString("status").equals("success"))
            throw new AssertionError(method + " " + path + ": " + answer);
        // Null when "data" is absent or is not an object, such as an array.
        return answer.optJSONObject("data");
    }

    static String at(LocalDateTime time) {
        // To the minute, with no seconds or zone.
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
    }

    // a place of this test's own, far from the others' (the stand-in keeps every test's trips)
    static double[] place() {
        // Longitude 70 to 85 and latitude 10 to 25. A box 15 degrees wide makes two draws rarely
        // fall within the 0.05 degree spans the tests use.
        return new double[]{70 + Math.random() * 15, 10 + Math.random() * 15};
    }

    static double[] near(double[] p, double dLng, double dLat) {
        // Offsets in degrees, longitude first.
        return new double[]{p[0] + dLng, p[1] + dLat};
    }

    // a signed-in rider with what other screens store: a saved location (sign-up, with the home), the home and the
    // registration (ProfileFrag), the mobile number verified (MobileEdit) and the wallet balance (AccFragFirst) after
    // loading money, as Paytm does, with the stand-in
    static String rider(String name, boolean carOwner, int money) throws Exception {
        String id = signUp(name, carOwner);
        prefs().edit().putBoolean("location", true).putBoolean("homeLocation", true).putBoolean("regStatus", true)
                .putBoolean("mobileStatus", true).commit();
        if (money > 0) {
            // System.nanoTime gives each load its own order id.
            JSONObject load = data("POST", "/" + id + "/loadMoney", new JSONObject().put("amount", money).put("orderId", "ORDER" + System.nanoTime()));
            // The balance the server answers with is stored where the app keeps the wallet.
            prefs().edit().putInt("greenMoney", load.getInt("balance")).commit();
        }
        return id;
    }

    // a car owner's drive as DriveNowFrag offers it on a route saved as the drive screens save it: {userId, tripId}
    static String[] offerDrive(String name, double[] from, double[] to, LocalDateTime time) throws Exception {
        String userId = signUp(name, true);
        JSONObject route = new JSONObject().put("name", "Route " + name).put("type", "preference").put("primary", true)
                .put("local", false).put("sourceName", "From " + name).put("destinationName", "To " + name)
                .put("userRoute", new JSONArray().put(new JSONArray().put(from[0]).put(from[1])).put(new JSONArray().put(to[0]).put(to[1])));
        // This uses call, not data, because this answer's "data" is an array, which data() would
        // turn into null.
        JSONArray saved = call("POST", "/user/" + userId + "/routes", new JSONObject().put("routes", new JSONArray().put(route))).getJSONArray("data");
        JSONObject drive = data("POST", "/trip/driver", new JSONObject().put("userId", userId).put("routeId", saved.getJSONObject(0).getString("_id"))
                .put("sourceName", "From " + name).put("destinationName", "To " + name).put("tripName", "Route " + name)
                .put("changed", false).put("repeatFlag", false).put("costCalcCode", 2).put("seats", "3").put("tripStartTime", at(time)));
        return new String[]{userId, drive.getString("tripId")};
    }

    // a ride as RideFirstFrag asks for it; stored as the current ride as RideFirstFrag stores it
    static String askRide(String userId, double[] from, double[] to, String fromName, String toName, LocalDateTime time) throws Exception {
        JSONObject ride = data("POST", "/trip/rider", new JSONObject().put("userId", userId)
                .put("source", new JSONArray().put(from[0]).put(from[1])).put("destination", new JSONArray().put(to[0]).put(to[1]))
                .put("sourceName", fromName).put("destinationName", toName).put("repeatFlag", false)
                .put("tripName", fromName + " To " + toName).put("tripStartTime", at(time)));
        prefs().edit().putString("riderId", ride.getString("riderTripId")).commit();
        return ride.getString("riderTripId");
    }

    // the driver's side through the stand-in, as ViewRiderRequest, DriveCurrentDetails and DrivingFrag make it
    static void approve(String[] drive, String riderTripId) throws Exception {
        // Accepts that rider trip on the given drive; drive is {userId, tripId} from offerDrive.
        data("POST", "/trip/request/approve", new JSONObject().put("driverUserId", drive[0]).put("driverTripId", drive[1])
                .put("riders", new JSONArray().put(new JSONObject().put("riderTripId", riderTripId))));
    }

    static void startDrive(String[] drive) throws Exception {
        data("PUT", "/trip/driver/" + drive[1] + "/start", new JSONObject());
    }

    static void dropRider(String[] drive, String riderTripId) throws Exception {
        // Uses call, so the answer's status is not checked.
        call("PUT", "/trip/driver/" + drive[1] + "/closeRiderTrip", new JSONObject().put("tollAmount", 0)
                .put("riders", new JSONArray().put(new JSONObject().put("riderTripId", riderTripId))));
    }

    // a ride "Lake To Hill" its car owner has ended: asked for, approved, started on both sides (as RideCurrentDetails
    // starts it and stores it) and the rider dropped; {driverUserId, driverTripId, riderTripId}
    static String[] endedRide(String driverName, String riderName, int money) throws Exception {
        double[] from = place(), to = near(from, 0.05, 0.05);
        // Nine o'clock tomorrow, minutes zeroed; the history row reads "9:00 AM" from it.
        LocalDateTime nineTomorrow = LocalDateTime.now().plusDays(1).withHour(9).withMinute(0);
        String[] drive = offerDrive(driverName, from, to, nineTomorrow);
        String userId = rider(riderName, false, money);
        String rideId = askRide(userId, from, to, "Lake", "Hill", nineTomorrow);
        // The rider's request to the drive; approve() then accepts that same rider trip.
        data("POST", "/trip/request/add", new JSONObject().put("driverUserId", drive[0]).put("driverTripId", drive[1])
                .put("riderUserId", userId).put("riderTripId", rideId).put("requestInitiatedBy", "101"));
        approve(drive, rideId);
        startDrive(drive);
        data("PUT", "/trip/rider/" + rideId + "/start", new JSONObject().put("startPoint", new JSONArray().put(from[0]).put(from[1])));
        // What the app stores once a ride has started.
        prefs().edit().putString("rideStart", "success").putString("feedback_ride", "false").commit();
        dropRider(drive, rideId);
        return new String[]{drive[0], drive[1], rideId};
    }

    // the device: location permission granted, GPS and network location on, at the given place
    static void locationOn(double[] at) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A network fix at the given place, index 0 being the longitude.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(at[0]);
        location.setLatitude(at[1]);
        shadowOf(lm).simulateLocation(location);
    }

    // the Dashboard's Ride button opens the ride section on its trips
    static RideActivity openRide() throws Exception {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.bRide).performClick();
        // Dashboard only starts the intent; the ride section is built from it here.
        return start(shadowOf(dashboard).getNextStartedActivity());
    }

    // starts the ride section as the intent asks; as on a device, it is on screen before the backend's first answer
    // arrives (Robolectric runs the main looper between the steps of an activity's start)
    static RideActivity start(Intent intent) throws Exception {
        // A task on AsyncTask's serial executor waits on this latch, so the first backend call,
        // queued behind it, cannot finish inside setup(). If setup() throws, the latch is never
        // counted down and the executor stays blocked.
        CountDownLatch shown = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                shown.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        final RideActivity ride = Robolectric.buildActivity(RideActivity.class, intent).setup().get();
        shown.countDown();
        // The progress bar is gone once the first answer has been shown.
        waitFor(() -> ride.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        return ride;
    }

    // the screen on top of the ride section
    static Fragment top(RideActivity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
        // The container's last child is the view drawn on top. With an empty container this is
        // null, which would match a fragment that has no view.
        View shown = container.getChildAt(container.getChildCount() - 1);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment != null && fragment.getView() == shown)
                return fragment;
        // Null when no fragment owns the top view.
        return null;
    }

    static View view(RideActivity activity, int id) {
        Fragment top = top(activity);
        // Null with no screen on top; click and text then throw NullPointerException.
        return top == null ? null : top.getView().findViewById(id);
    }

    static void click(RideActivity activity, int id) {
        view(activity, id).performClick();
        // Runs what the click posted on the main looper.
        idle();
    }

    static String text(RideActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    // the text of the newest dialog, once it is one of the app's own (not a progress dialog)
    static String dialogText() {
        // Only the app's own dialogs have t_info; a progress dialog gives an empty string.
        TextView info = dialog() == null ? null : (TextView) dialog().findViewById(R.id.t_info);
        return info == null ? "" : info.getText().toString();
    }

    static void clickInDialog(int id) {
        // Acts on the newest dialog, whether or not it still shows.
        dialog().findViewById(id).performClick();
        idle();
    }

    // opens the trip of that name in the list of ride trips
    static void openTrip(RideActivity activity, String tripName) {
        // Searches both trip lists, container first; the first card with exactly that name is
        // opened.
        ViewGroup[] lists = {(ViewGroup) view(activity, R.id.container), (ViewGroup) view(activity, R.id.container2)};
        for (ViewGroup list : lists)
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(R.id.tTripName)).getText().toString().equals(tripName)) {
                    list.getChildAt(i).findViewById(R.id.LL_card).performClick();
                    idle();
                    return;
                }
        throw new AssertionError(tripName + " is not in the ride trips");
    }
}
