/*
 * Drives the Dashboard end to end against the backend. Each test signs up users through
 * AppTest.signUp and builds a completed trip with direct HTTP calls in completedTrip. It then
 * opens the Dashboard the way SignUpActivity hands off to it and checks the figures, the entry
 * buttons, the detail screens and the feedback flow. signUp leaves only the last user's token in
 * the shared preferences, so each user's token must be read right after that user's signUp.
 * MoneySaved.clearPersonalDashboard runs before each test.
 */
package com.velmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.velmenix.dashboardicons.MoneySaved;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The Dashboard as the start opens it for a signed-in user: the figures of the completed trips, their detail screens and pending feedback
public class DashboardTest extends AppTest {

    /**
     * Paths are appended directly after the trailing slash, so they must not start with one.
     */
    static final String API = "https://api.rideshare.example/api/v1/";

    /**
     * Sends the request with the token, mobile and JSON content-type headers and parses the
     * response body as one JSON object, so a body that is not a JSON object throws JSONException.
     */
    static JSONObject call(HttpRequestBase request, String token, JSONObject body) throws Exception {
        request.setHeader("token", token);
        request.setHeader("mobile", "true");
        request.setHeader("Content-type", "application/json");
        // The cast means a body may be passed only with POST or PUT; an HttpGet with a body would
        // throw ClassCastException.
        if (body != null)
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body.toString()));
        // Only the body is read and the status code plays no part, so a failed call surfaces in
        // the caller as a missing JSON key.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity()));
    }

    /**
     * This is the same preferences file that AppTest.signUp writes, so the values read from it
     * belong to the user signed up last.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0);
    }

    /**
     * Null before any signUp in this test; after two signUp calls it is the second user's token.
     */
    static String token() {
        return prefs().getString("tokenId", null);
    }

    // a drive of the driver that the rider rode, made and completed as the drive and ride screens do it; answers {driveId, rideId}
    static String[] completedTrip(String driver, String driverToken, String rider, String riderToken) throws Exception {
        // Trip times are today's date in yyyy-MM-dd form plus a fixed clock time; Locale.US keeps
        // the digits ASCII.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The route name carries System.nanoTime, so two calls never post the same name. The
        // coordinates are [longitude, latitude] pairs, as a GeoJSON LineString requires.
        JSONObject route = new JSONObject().put("name", "Office " + System.nanoTime()).put("type", "preference").put("primary", true)
                .put("local", false).put("sourceName", "MG Road").put("destinationName", "Indiranagar")
                .put("userRoute", new JSONObject().put("type", "LineString").put("coordinates", new JSONArray("[[77.5946,12.9716],[77.6408,12.9784]]")));
        // The driver's route must exist first: the _id of the first element of data is the routeId
        // the drive is created on.
        String routeId = call(new HttpPost(API + "user/" + driver + "/routes"), driverToken, new JSONObject().put("routes", new JSONArray().put(route)))
                .getJSONArray("data").getJSONObject(0).getString("_id");
        // Creates a two-seat drive on that route for 09:30; its tripId is the drive id that every
        // later step uses.
        String driveId = call(new HttpPost(API + "trip/driver"), driverToken, new JSONObject().put("userId", driver).put("routeId", routeId)
                .put("sourceName", "MG Road").put("destinationName", "Indiranagar").put("tripName", "Office").put("changed", false)
                .put("repeatFlag", false).put("costCalcCode", 2).put("seats", "2").put("tripStartTime", day + "T09:30"))
                .getJSONObject("data").getString("tripId");
        // The rider's trip is set near the same points for 09:40 and yields the riderTripId.
        String rideId = call(new HttpPost(API + "trip/rider"), riderToken, new JSONObject().put("userId", rider)
                .put("source", new JSONArray("[77.5950,12.9720]")).put("destination", new JSONArray("[77.6400,12.9780]"))
                .put("sourceName", "MG Road").put("destinationName", "Indiranagar").put("repeatFlag", false).put("tripStartTime", day + "T09:40"))
                .getJSONObject("data").getString("riderTripId");
        // From here on the calls follow a fixed order. The rider asks to join, the driver
        // approves, both trips start, the driver closes the rider's trip, and only then is the
        // drive itself closed.
        call(new HttpPost(API + "trip/request/add"), riderToken, new JSONObject().put("driverUserId", driver).put("driverTripId", driveId)
                .put("riderUserId", rider).put("riderTripId", rideId).put("estimatedTime", day + "T09:40").put("requestInitiatedBy", "101"));
        // The same one-element riders list names the rider both for approval and for closing the
        // rider trip.
        JSONArray riders = new JSONArray().put(new JSONObject().put("riderUserId", rider).put("riderTripId", rideId));
        call(new HttpPost(API + "trip/request/approve"), driverToken, new JSONObject().put("driverUserId", driver).put("driverTripId", driveId).put("riders", riders));
        call(new HttpPut(API + "trip/driver/" + driveId + "/start"), driverToken, new JSONObject());
        call(new HttpPut(API + "trip/rider/" + rideId + "/start"), riderToken, new JSONObject().put("startPoint", new JSONArray("[77.5950,12.9720]")));
        call(new HttpPut(API + "trip/driver/" + driveId + "/closeRiderTrip"), driverToken,
                new JSONObject().put("endPoint", new JSONArray("[77.6400,12.9780]")).put("riders", riders));
        call(new HttpPut(API + "trip/driver/" + driveId + "/close"), driverToken, new JSONObject());
        // The ride id is at index 1 and the drive id at index 0, as the tests read them.
        return new String[]{driveId, rideId};
    }

    // the Dashboard the start opens for the signed-in user
    static ActivityController<Dashboard> dashboard() {
        // SignUpActivity decides where a signed-in user goes, and its next started intent is
        // reused, so the Dashboard receives exactly the intent the start gives it.
        SignUpActivity start = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        return Robolectric.buildActivity(Dashboard.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    // the screen the activity opened last, in its HostActivity
    static HostActivity opened(Activity from) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call
        // consumes one started intent.
        return Robolectric.buildActivity(HostActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Only visible, non-empty texts count, collected by AppTest.texts from the decor view down.
     */
    static List<String> shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Before
    public void noTripsKept() {
        // Runs before each test, and detailScreens calls it again before each tap, so MoneySaved's
        // state does not carry over.
        MoneySaved.clearPersonalDashboard();
    }

    @Test
    public void figuresOfTheCompletedTripsAndTheEntries() throws Exception {
        // driverToken must be read here, because the next signUp overwrites tokenId.
        String driver = signUp("Dora", true), driverToken = token();
        String rider = signUp("Rita", false);
        // token() is now Rita's, and she stays signed in, so the Dashboard shows the rider's side
        // of the trip.
        String rideId = completedTrip(driver, driverToken, rider, token())[1];
        // The stored ride supplies co2Saved, fuelSaved and moneySaved, so the assertions follow
        // whatever amounts the backend computes.
        JSONObject ride = call(new HttpGet(API + "trip/rider/" + rideId), token(), null).getJSONObject("data");

        final Dashboard dashboard = dashboard().get();
        // Waiting for this text lets the asynchronous load finish before the other figures are
        // checked.
        waitFor(() -> shown(dashboard).contains("Friends: 1"));
        assertTrue(shown(dashboard).containsAll(List.of("CO2 reduced: " + ride.getString("co2Saved") + " kg",
                "Fuel saved: " + ride.getString("fuelSaved") + " l", "Money saved: Rs " + ride.getString("moneySaved"))));

        // Entries and sections are paired by index. Each click's intent is consumed on the spot,
        // so each iteration sees only its own start.
        int[] entries = {R.id.bDrive, R.id.bRide, R.id.bProfile};
        Class<?>[] sections = {DriveActivity.class, RideActivity.class, ProfileActivity.class};
        for (int i = 0; i < entries.length; i++) {
            dashboard.findViewById(entries[i]).performClick();
            assertEquals(sections[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void figuresAreFetchedAgainOnlyWhenAsked() throws Exception {
        // Both tokens are kept because completedTrip runs twice in this test.
        String driver = signUp("Dora", true), driverToken = token();
        String rider = signUp("Rita", false), riderToken = token();
        completedTrip(driver, driverToken, rider, riderToken);
        ActivityController<Dashboard> controller = dashboard();
        final Dashboard dashboard = controller.get();
        // One such trip gives 50 here, so after a second trip the total doubles to 100.
        waitFor(() -> shown(dashboard).contains("Money saved: Rs 50"));

        completedTrip(driver, driverToken, rider, riderToken);
        // Without the flag, a pause and resume must not fetch again. After a second of waiting and
        // draining the looper, the old Rs 50 still shows although the second trip exists.
        controller.pause().resume();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(dashboard).contains("Money saved: Rs 50"));

        // With Constants.doDashboardCall set, the next resume fetches again and shows both trips.
        Constants.doDashboardCall = true;
        controller.pause().resume();
        waitFor(() -> shown(dashboard).contains("Money saved: Rs 100"));
    }

    @Test
    public void detailScreensListTheCompletedTripsAndCloseOnBack() throws Exception {
        String driver = signUp("Dora", true), driverToken = token();
        String rider = signUp("Rita", false);
        String rideId = completedTrip(driver, driverToken, rider, token())[1];
        JSONObject ride = call(new HttpGet(API + "trip/rider/" + rideId), token(), null).getJSONObject("data");
        final Dashboard dashboard = dashboard().get();
        waitFor(() -> shown(dashboard).contains("Friends: 1"));

        // Figures and values are paired by index. The detail screens write units differently from
        // the Dashboard: kg becomes KGS, l becomes Litres and Rs becomes the rupee sign.
        int[] figures = {R.id.tCo2, R.id.tFuel, R.id.tMoney, R.id.tFriends};
        String[] values = {ride.getString("co2Saved") + " KGS", ride.getString("fuelSaved") + " Litres",
                "₹ " + ride.getString("moneySaved"), "1 Friends"};
        for (int i = 0; i < figures.length; i++) {
            MoneySaved.clearPersonalDashboard();
            dashboard.findViewById(figures[i]).performClick();
            final HostActivity screen = opened(dashboard);
            // The route label is built from the source and destination names completedTrip gave,
            // and it shows once the list has loaded.
            waitFor(() -> shown(screen).contains("MG Road to Indiranagar"));
            assertEquals(values[i], 2, Collections.frequency(shown(screen), values[i])); // the figure and the trip's own
            // Only ACTION_DOWN is sent; that alone must finish the screen.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void noCompletedTripsOrNoNetwork() throws Exception {
        signUp("Nina", false);
        final Dashboard dashboard = dashboard().get();
        // A user with no trips still gets Friends: 0, which marks the load as done.
        waitFor(() -> shown(dashboard).contains("Friends: 0"));
        dashboard.findViewById(R.id.tCo2).performClick();
        HostActivity screen = opened(dashboard);
        final ListView list = (ListView) screen.findViewById(R.id.listView_co2Redu);
        // The adapter is captured before the answer arrives, so a replaced adapter with zero rows
        // proves that an empty list came back, not that nothing came yet.
        final Object none = list.getAdapter();
        waitFor(() -> list.getAdapter() != none); // the list of what the backend answered
        assertEquals(0, list.getAdapter().getCount());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the screens read as offline, and it stays set for the rest
        // of this test.
        shadowOf(cm).setActiveNetworkInfo(null);
        Dashboard offline = dashboard().get();
        // snackbar also removes the bar and empties the queue, so the detail screen's own snackbar
        // can show right after.
        assertEquals("No internet connection!", snackbar(offline.findViewById(R.id.coordinatorLayout)));
        offline.findViewById(R.id.tMoney).performClick();
        screen = opened(offline);
        assertEquals("No internet connection!", snackbar(screen.findViewById(R.id.coordinatorLayout)));
    }

    @Test
    public void pendingDriveFeedbackIsSentAndRemoved() throws Exception {
        // The rider signs up first and the driver last, so the driver is the signed-in user when
        // the Dashboard opens.
        String rider = signUp("Rita", false), riderToken = token();
        String driver = signUp("Dora", true);
        String[] trip = completedTrip(driver, token(), rider, riderToken);
        // as DrivingFrag keeps it when the drive ends: riderTripId_riderUserId_name_driverTripId
        prefs().edit().putStringSet("feedback_drive", Collections.singleton(trip[1] + "_" + rider + "_Rita Tester_" + trip[0])).commit();

        // A pending feedback_drive entry makes the Dashboard set Constants.driveFeedback and start
        // the feedback screen, which opened() then builds.
        Dashboard dashboard = dashboard().get();
        assertTrue(Constants.driveFeedback);
        final HostActivity feedback = opened(dashboard);
        assertTrue(shown(feedback).contains("Rita Tester"));
        View submit = feedback.findViewById(R.id.bComplete);
        submit.performClick();
        // With no rating the submit is refused with this snackbar.
        assertEquals("Please give stars", snackbar(submit));

        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) feedback.findViewById(R.id.eFeedback)).setText("On time");
        // With four stars and a text the feedback goes out. The screen finishes and the entry is
        // removed, leaving an empty set, not null.
        submit.performClick();
        waitFor(feedback::isFinishing);
        assertTrue(prefs().getStringSet("feedback_drive", null).isEmpty());
        // Reads the drive back to check the rating on the backend: the first accepted rider's user
        // record must carry 4.
        JSONObject drive = call(new HttpGet(API + "trip/driver/" + trip[0]), token(), null).getJSONObject("data");
        assertEquals(4, drive.getJSONArray("acceptedList").getJSONObject(0).getJSONObject("acceptedTripId").getJSONObject("userId").getInt("rating"));
    }
}
