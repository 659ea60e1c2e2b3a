package com.velmenix.drivefrag;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velmenix.AppTest;
import com.velmenix.Constants;
import com.velmenix.Dashboard;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.jsonresponse.ServiceHandler;
import com.velmenix.ridefrag.RideFirstFrag;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// What the drive tests share: a car owner signed in with a complete profile, riders and their rides made through
// the backend stand-in as the ride screens make them, and the drive section opened from the Dashboard.
public abstract class DriveTestBase extends AppTest {
    /**
     * The count is static, so it keeps growing across every test run in the same JVM and gives
     * each test its own route.
     */
    static int tests = 0;
    // the places of this test's route, about 5 km apart ([longitude, latitude] as the app sends them), each test's
    // away from the others' so that their drives and rides do not meet
    double[] from, to;
    String driver, routeId;

    @Before
    public void freshApp() {
        // Each test moves 0.1 degree east: test 0 drives from (80.20, 13.08) to (80.23, 13.04),
        // test 1 from (80.30, 13.08) to (80.33, 13.04).
        from = new double[]{80.20 + 0.1 * tests, 13.08};
        // The post-increment sits here so that from and to use the same count.
        to = new double[]{80.23 + 0.1 * tests++, 13.04};
        // a new process: the screens' statics as they start
        new DriveNowFrag().clearRoutes();
        RideFirstFrag.locList = new ArrayList<>();
        RideFirstFrag.locNameList = new ArrayList<>();
        new DriveHistoryFrag().clearHistory();
        DriveNowFrag.schemeCode.clear();
        DriveNowFrag.schemeName.clear();
        DriveNowFrag.costSchemeCode.clear();
        DriveNowFrag.costSchemeName.clear();
        DriveNowFrag.slabRate.clear();
    }

    @After
    public void defaults() {
        Constants.enableCostType = true; // as the app ships it; TollFragTest turns it off
    }

    // a car owner whose profile is complete (car, mobile, home, places) as the profile screens store it
    String carOwner(String name) throws Exception {
        driver = signUp(name, true);
        RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).edit().putBoolean("carInfo", true)
                .putBoolean("mobileStatus", true).putBoolean("regStatus", true).putBoolean("homeLocation", true)
                .putBoolean("location", true).putBoolean("coachDriveNow", true).commit();
        // The permissions are granted up front so the location and storage steps find them already
        // given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return driver;
    }

    // the device is at this place ([longitude, latitude])
    static void deviceAt(double[] place) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(place[0]);
        location.setLatitude(place[1]);
        location.setTime(System.currentTimeMillis());
        // With high-accuracy mode, an enabled provider, a last known fix and a simulated update,
        // both cached reads and listeners get this place.
        android.provider.Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        shadowOf(lm).simulateLocation(location);
    }

    static String now() {
        // Minutes only, with no seconds or zone, in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date());
    }

    static String tomorrow() {
        // Exactly 24 h ahead (86,400,000 ms, which fits in an int), so across a clock change the
        // wall time can differ by an hour.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000));
    }

    // the backend stand-in's answer to a call as the app makes it (JSON body, token and mobile headers)
    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        String url = "https://api.rideshare.example/api/v1" + path;
        // Any method other than GET and PUT is sent as POST.
        HttpRequestBase request = method.equals("GET") ? new HttpGet(url) : method.equals("PUT") ? new HttpPut(url) : new HttpPost(url);
        request.setHeader("token", RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).getString("tokenId", null));
        request.setHeader("mobile", "true");
        request.setHeader("Content-type", "application/json");
        if (body != null)
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body.toString()));
        // Each call uses a new client, and the answer must be a JSON object.
        return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity()));
    }

    static JSONObject data(String method, String path, JSONObject body) throws Exception {
        JSONObject answer = call(method, path, body);
        // Any status other than "success" fails the test, naming the path and the answer.
        if (!answer.getString("status").equals("success"))
            throw new AssertionError(path + ": " + answer);
        // Null when the answer has no object under "data".
        return answer.optJSONObject("data");
    }

    // another user who signs up with a profile picture of 4 x 3 pixels (the one signed in on this device stays)
    static String rider(String name) throws Exception {
        // Each call writes the picture to a new temporary file.
        File picture = File.createTempFile("rider", ".png");
        Files.write(picture.toPath(), android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGNQaHCAIwacHADLZwqBi/CadAAAAABJRU5ErkJggg==", 0));
        ServiceHandler sh = new ServiceHandler();
        // nanoTime makes the email unique, so the same name can sign up any number of times.
        sh.setParameters(new String[]{"firstName", "lastName", "email", "mobile", "dob", "gender", "isCarOwner", "myLocations", "profileImg"},
                new String[]{name, "Rider", name.toLowerCase() + System.nanoTime() + "@mail.example", "9876500000", "1995", "Male", "false",
                        "[{\"myLocName\":\"Home\",\"latitude\":12.97,\"longitude\":77.59,\"areaName\":\"MG Road\",\"city\":\"Bengaluru\",\"state\":\"Karnataka\"}]",
                        picture.getPath()});
        return new JSONObject(sh.serviceCallWithFile("https://api.rideshare.example/api/v1/userSignUp", "", null))
                .getJSONObject("data").getString("userId");
    }

    // a ride along this test's route asked for now, as RideFirstFrag asks for it; answers its id
    String ride(String riderId) throws Exception {
        // Source and destination are sent as [longitude, latitude], like the drive's route.
        JSONObject body = new JSONObject().put("userId", riderId).put("sourceName", "Anna Nagar").put("destinationName", "Adyar")
                .put("source", new JSONArray().put(from[0]).put(from[1])).put("destination", new JSONArray().put(to[0]).put(to[1]))
                .put("repeatFlag", false).put("tripName", "Home To Office").put("tripStartTime", now());
        return data("POST", "/trip/rider", body).getString("riderTripId");
    }

    // the rider asks the drive for a seat, as RideDetails asks
    static void ask(String riderId, String rideId, String driverId, String driveId) throws Exception {
        data("POST", "/trip/request/add", new JSONObject().put("driverUserId", driverId).put("driverTripId", driveId)
                .put("riderUserId", riderId).put("riderTripId", rideId).put("estimatedTime", now()).put("requestInitiatedBy", "101"));
    }

    static void dialogButton(int id) {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    // the rider asked and the car owner agreed
    void approved(String riderId, String rideId, String driveId) throws Exception {
        ask(riderId, rideId, driver, driveId);
        // Approval takes a list of rider trips; here it holds one.
        data("POST", "/trip/request/approve", new JSONObject().put("driverTripId", driveId)
                .put("riders", new JSONArray().put(new JSONObject().put("riderTripId", rideId))));
    }

    // eleven points from the route's start to its end, as the route page draws them
    static String[] routePoints(double[] from, double[] to) {
        // Eleven points, i = 0..10 inclusive: i = 0 is the start, i = 10 the end, and test 0's i =
        // 5 is about [80.215, 13.06].
        String[] points = new String[11];
        for (int i = 0; i <= 10; i++)
            points[i] = "[" + (from[0] + (to[0] - from[0]) * i / 10) + "," + (from[1] + (to[1] - from[1]) * i / 10) + "]";
        return points;
    }

    // the driver's saved route, as the route screen saves it
    String savedRoute() throws Exception {
        // The route is made once per test, since JUnit creates a new instance, with routeId null,
        // for each test.
        if (routeId != null)
            return routeId;
        JSONArray points = new JSONArray();
        for (String point : routePoints(from, to))
            points.put(new JSONArray(point));
        JSONObject route = new JSONObject().put("name", "Office To Gym").put("type", "preference").put("primary", true)
                .put("local", false).put("sourceName", "Anna Nagar").put("destinationName", "Adyar").put("userRoute", points);
        // Uses call rather than data because this answer's data is an array, which data would turn
        // into null; its status is not checked.
        JSONArray saved = call("POST", "/user/" + driver + "/routes", new JSONObject().put("routes", new JSONArray().put(route)))
                .getJSONArray("data");
        // Marks the profile as having a saved route.
        RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).edit().putBoolean("route", true).commit();
        return routeId = saved.getJSONObject(0).getString("_id");
    }

    // a drive on the saved route offered now, as DriveNowFrag offers it; answers its id
    String offered(int seats) throws Exception {
        return offered(seats, now());
    }

    String offered(int seats, String time) throws Exception {
        // Seats are sent as a string.
        return data("POST", "/trip/driver", new JSONObject().put("userId", driver).put("routeId", savedRoute())
                .put("sourceName", "Anna Nagar").put("destinationName", "Adyar").put("tripName", "Office To Gym")
                .put("changed", false).put("repeatFlag", false).put("costCalcCode", 2).put("seats", String.valueOf(seats))
                .put("tripStartTime", time)).getString("tripId");
    }

    static JSONObject drive(String id) throws Exception {
        return data("GET", "/trip/driver/" + id, null);
    }

    static JSONObject rideOf(String id) throws Exception {
        return data("GET", "/trip/rider/" + id, null);
    }

    // the drive section as the Dashboard's Drive button opens it, its trips loaded
    static DriveActivity openDrive() throws Exception {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.bDrive).performClick();
        Intent intent;
        // Skips the other screens the Dashboard starts; if it never starts DriveActivity, the loop
        // ends in a NullPointerException.
        do
            intent = shadowOf(dashboard).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(DriveActivity.class.getName()));
        final DriveActivity activity = Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
        // The progress bar going away marks the trips as loaded.
        waitFor(() -> top(activity) instanceof AllDriveTrips && view(activity, R.id.progressBar2).getVisibility() == View.GONE);
        return activity;
    }

    // the car owner starts the current drive, and drives
    static void start(final DriveActivity activity) throws Exception {
        click(activity, R.id.bStart);
        // Confirms the start in the dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bUpdate).performClick();
        waitFor(() -> top(activity) instanceof DrivingFrag && shown(activity, R.id.dRiderLocation));
    }

    // the rider boards at the start of the route, as RideCurrentDetails starts the ride
    void board(String rideId) throws Exception {
        data("PUT", "/trip/rider/" + rideId + "/start", new JSONObject().put("startPoint", new JSONArray().put(from[0]).put(from[1])));
    }

    // the drive under way as the drive trips open it again
    static void openDriving(final DriveActivity activity) throws Exception {
        // tFirst goes back to the trips tab, where the running drive's card opens the driving
        // screen.
        activity.findViewById(R.id.tFirst).performClick();
        waitFor(() -> top(activity) instanceof AllDriveTrips && view(activity, R.id.progressBar2).getVisibility() == View.GONE);
        row((ViewGroup) view(activity, R.id.container), "Office To Gym").findViewById(R.id.LL_card).performClick();
        waitFor(() -> top(activity) instanceof DrivingFrag && shown(activity, R.id.dRiderLocation));
    }

    // the trip's card in the drive trips opens the current drive, its details loaded
    static void openTrip(final DriveActivity activity, String name) throws Exception {
        row((ViewGroup) view(activity, R.id.container), name).findViewById(R.id.LL_card).performClick();
        waitFor(() -> top(activity) instanceof DriveCurrentDetails && shown(activity, R.id.dRiderLocation));
    }

    // the screen on top (the drive screens add one over the other): the one whose view is the container's last
    static Fragment top(FragmentActivity activity) {
        // Null when no screen has been added, or when no fragment owns the last view.
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
        if (container.getChildCount() == 0)
            return null;
        View last = container.getChildAt(container.getChildCount() - 1);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment != null && fragment.getView() == last)
                return fragment;
        return null;
    }

    static View view(FragmentActivity activity, int id) {
        // Throws NullPointerException when there is no screen on top.
        return top(activity).getView().findViewById(id);
    }

    // whether the view of the screen on top shows a text
    static boolean shown(FragmentActivity activity, int id) {
        // The id must name a TextView, or the cast throws.
        return ((android.widget.TextView) view(activity, id)).getText().length() > 0;
    }

    static void click(FragmentActivity activity, int id) {
        view(activity, id).performClick();
    }

    static List<String> screen(FragmentActivity activity) {
        return texts(top(activity).getView());
    }

    // the row of the list that shows the text
    static View row(ViewGroup list, String text) {
        // The rows on screen are searched first, then the adapter's items by their string form; a
        // row found that way is built fresh and not attached, but clicks on its children still run
        // their listeners.
        for (int i = 0; i < list.getChildCount(); i++)
            for (String t : texts(list.getChildAt(i)))
                if (t.contains(text))
                    return list.getChildAt(i);
        if (list instanceof ListView) {
            ListView lv = (ListView) list;
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (String.valueOf(lv.getAdapter().getItem(i)).contains(text))
                    return lv.getAdapter().getView(i, null, lv);
        }
        throw new AssertionError(text + " is not in the list");
    }

    static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        do
            intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        // Null when no started screen matches, which differs from openDrive's loop.
        return intent;
    }
}
