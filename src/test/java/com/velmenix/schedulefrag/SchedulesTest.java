/*
 * Robolectric tests that drive the schedule screens for car owners and riders. Schedules reach the
 * backend either by direct HTTP posts built from schedule() and sent by post(), or through the add
 * screens. The tests then read the listed texts through rows(), which looks inside whatever
 * fragment currently sits in fragment_container. Because server calls finish asynchronously and
 * show progress dialogs, each UI step that loads is followed by loaded() or waitFor before
 * anything is asserted. driverWithRoute and riderWithOffice first run the map screens to save a
 * route or place, and only then open ScheduleActivity.
 */
package com.velmenix.schedulefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velmenix.AppTest;
import com.velmenix.R;
import com.velmenix.ScheduleActivity;
import com.velmenix.utilities.MapRouteActivity2;
import com.velmenix.utilities.MapToAddLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registers AreaGeocoder so that every Geocoder.getFromLocation call during these tests returns
 * the fixed address instead of reaching a real geocoder.
 */
@Config(shadows = SchedulesTest.AreaGeocoder.class)
public class SchedulesTest extends AppTest {

    @Test
    public void driveSchedulesAreListedChangedAndDeleted() throws Exception {
        // The second argument is true here and in driverWithRoute, the car-owner helper, and false
        // for the riders.
        String userId = signUp("Dora", true);
        // The route is created first because the drive schedule posted below refers to it by the
        // _id of the first entry in the answer's data array.
        JSONObject route = post("http://api.carpool.example/api/v1/user/" + userId + "/routes", new JSONObject()
                .put("routes", new JSONArray().put(new JSONObject().put("name", "Office run")
                        .put("sourceName", "Indiranagar").put("destinationName", "Whitefield")
                        .put("userRoute", new JSONArray("[[77.64,12.97],[77.75,12.96]]")))))
                .getJSONArray("data").getJSONObject(0);
        post("https://api.carshare.example/api/v1/tripScheduler", schedule(userId, "DriverTrip")
                .put("routeId", route.getString("_id")).put("tripName", "Office run").put("seats", "1"));
        ScheduleActivity activity = open();
        // The heading joins the trip name with the start date shown day/month/year, and the
        // "08:05" trip time is listed as "8:05 AM".
        waitFor(() -> rows(activity).contains("Office run (From 06/01/2030)"));
        assertTrue(rows(activity).containsAll(List.of("8:05 AM", "1 Seat")));

        // Edit opens the form, plus raises the seats from the posted 1 to 2, and update asks for
        // confirmation through a dialog whose button must read UPDATE.
        screen(activity).findViewById(R.id.iEdit).performClick();
        screen(activity).findViewById(R.id.plus).performClick();
        screen(activity).findViewById(R.id.bUpdate).performClick();
        answer("UPDATE");
        waitFor(() -> rows(activity).contains("2 Seats"));

        // Deleting also needs the confirmation; an empty list means the only schedule is gone.
        screen(activity).findViewById(R.id.iDelete).performClick();
        answer("DELETE");
        waitFor(() -> rows(activity).isEmpty());
    }

    @Test
    public void addedDriveScheduleIsListed() throws Exception {
        ScheduleActivity activity = driverWithRoute("Office run");
        screen(activity).findViewById(R.id.bAddSchedule).performClick();
        loaded();
        // The scheme is picked before the route and seats; Saturday is marked as excluded and the
        // plus button raises the seats to 2 before saving.
        pickScheme(screen(activity), "Odd / even dates");
        screen(activity).findViewById(R.id.tSaturdayex).performClick();
        screen(activity).findViewById(R.id.d_route).performClick();
        pickInDialog(R.id.ad_listView, "Office run");
        screen(activity).findViewById(R.id.plus).performClick();
        screen(activity).findViewById(R.id.bDriveMode).performClick();

        waitFor(() -> rows(activity).contains("2 Seats"));
        // The start date is chosen by the add screen, so only the shape of the date is matched;
        // the odd-days suffix comes from the odd/even scheme picked above.
        assertTrue(rows(activity).get(0).matches("Office run \\(From ../../....\\) - For odd days"));
        assertTrue(rows(activity).contains("Excluded Days"));
        // Comparing constant states checks that the excluded Saturday is drawn with the orange
        // circle rather than another background.
        assertEquals(activity.getResources().getDrawable(R.drawable.circle_orange).getConstantState(),
                screen(activity).findViewById(R.id.tSaturday).getBackground().getConstantState());
    }

    @Test
    public void driveScheduleNeedsARouteAndAComingDate() throws Exception {
        ScheduleActivity activity = driverWithRoute("School run");
        screen(activity).findViewById(R.id.bAddSchedule).performClick();
        loaded();
        View add = screen(activity).findViewById(R.id.bDriveMode);
        // Saving with no route picked must stop at a snackbar before any request is made.
        add.performClick();
        assertEquals("Please select route", snackbar(add));

        screen(activity).findViewById(R.id.t_date).performClick();
        loaded();
        // the calendar starts at the coming Sunday: no day in the past
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.getDatePicker().getMinDate() > System.currentTimeMillis());
    }

    @Test
    public void driveScheduleOpenedAgainStartsOnTheWeekDaysWithTheSchemeListClosed() throws Exception {
        ScheduleActivity activity = driverWithRoute("Gym run");
        // Two visits prove the add screen is reset on each opening: the scheme field shows "Days
        // of the week" and no scheme list is open until the field is tapped.
        for (int visit = 1; visit <= 2; visit++) {
            screen(activity).findViewById(R.id.bAddSchedule).performClick();
            loaded();
            assertEquals("Days of the week", ((TextView) screen(activity).findViewById(R.id.tOption)).getText().toString());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            screen(activity).findViewById(R.id.tOption).performClick();
            assertEquals(List.of("Odd / even dates", "Days of the week"), dialogList(R.id.ad_listView));
            // The list is dismissed before going back so the next visit starts with no scheme
            // dialog left showing.
            ShadowDialog.getLatestDialog().dismiss();
            activity.onBackPressed();
            loaded();
        }
    }

    @Test
    public void rideSchedulesAreListedChangedAndDeleted() throws Exception {
        String userId = signUp("Rita", false);
        // Rider points are sent longitude first, the same order as the route coordinates.
        post("https://api.rideshare.example/api/v1/tripScheduler", schedule(userId, "RiderTrip")
                .put("tripName", "Home To Office").put("source", new JSONArray("[77.5946,12.9716]"))
                .put("destination", new JSONArray("[77.75,12.96]")));
        ScheduleActivity activity = open();
        loaded();
        // Drive schedules show first, so the second tab must be opened to reach the ride list.
        activity.findViewById(R.id.tSecond).performClick();
        waitFor(() -> rows(activity).contains("Home To Office (From 06/01/2030)"));
        assertTrue(rows(activity).contains("8:05 AM"));

        screen(activity).findViewById(R.id.iEdit).performClick();
        // The clock opens a TimePickerDialog; after its positive button, the main looper is idled
        // so the new time reaches the form before update is pressed.
        screen(activity).findViewById(R.id.iclock).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(9, 30);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen(activity).findViewById(R.id.bUpdate).performClick();
        answer("UPDATE");
        // "9:30 AM" alone could match while a text reading UPDATE is still in the container, so
        // the wait also requires that text to be gone.
        waitFor(() -> rows(activity).contains("9:30 AM") && !rows(activity).contains("UPDATE"));

        screen(activity).findViewById(R.id.iDelete).performClick();
        answer("DELETE");
        waitFor(() -> rows(activity).isEmpty());
    }

    @Test
    public void addedRideScheduleIsListed() throws Exception {
        ScheduleActivity activity = riderWithOffice();
        screen(activity).findViewById(R.id.bAddSchedule).performClick();
        loaded();
        // "Home" comes from the sign-up and "Office" from riderWithOffice, so both appear in the
        // place list.
        screen(activity).findViewById(R.id.e_source).performClick();
        pickInDialog(R.id.ad_listView, "Home");
        screen(activity).findViewById(R.id.e_dest).performClick();
        pickInDialog(R.id.ad_listView, "Office");
        screen(activity).findViewById(R.id.bFindRide).performClick();

        waitFor(() -> !rows(activity).isEmpty());
        // The heading joins the pickup and destination names with "To", followed by the start
        // date.
        assertTrue(rows(activity).get(0).startsWith("Home To Office (From "));
    }

    @Test
    public void rideScheduleNeedsTwoPlaces() throws Exception {
        ScheduleActivity activity = riderWithOffice();
        screen(activity).findViewById(R.id.bAddSchedule).performClick();
        loaded();
        // Checks run in order: a missing pickup is reported first, then a destination equal to the
        // pickup.
        View add = screen(activity).findViewById(R.id.bFindRide);
        add.performClick();
        assertEquals("Please select pickup location", snackbar(add));

        screen(activity).findViewById(R.id.e_source).performClick();
        pickInDialog(R.id.ad_listView, "Home");
        screen(activity).findViewById(R.id.e_dest).performClick();
        pickInDialog(R.id.ad_listView, "Home");
        add.performClick();
        assertEquals("Please select different destination", snackbar(add));
    }

    // a car owner with car details (a number ending odd) and a route saved through the route screen, as RouteEdit starts it;
    // answers the schedules opened on the drive schedules
    private ScheduleActivity driverWithRoute(String name) throws Exception {
        signUp("Dev", true);
        // Flags set before the map opens: car details with an odd registration, plus location and
        // home already known.
        RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).edit().putBoolean("carInfo", true)
                .putString("carReg", "odd").putBoolean("location", true).putBoolean("homeLocation", true).commit();
        // The extras carry the home and destination points as latitude and longitude for the route
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapRouteActivity2.class).putExtra("name", name)
                .putExtra("homelat", 12.97).putExtra("homelon", 77.64).putExtra("destlat", 12.96).putExtra("destlng", 77.75);
        MapRouteActivity2 map = Robolectric.buildActivity(MapRouteActivity2.class, intent).setup().get();
        WebView page = (WebView) map.findViewById(R.id.myWebview);
        ((MapRouteActivity2.JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android"))
                .setRouteCoords(new String[]{"[77.64,12.97]", "[77.70,12.965]", "[77.75,12.96]"});
        // The map activity finishes once the route is saved, so waiting on it ensures the route
        // exists before the schedules open.
        waitFor(map::isFinishing);
        ScheduleActivity activity = open();
        loaded();
        return activity;
    }

    // a rider whose home came with the sign-up and who saved an office as LocationEdit starts MapToAddLocation;
    // answers the schedules opened on the ride schedules
    private ScheduleActivity riderWithOffice() throws Exception {
        signUp("Ravi", false);
        RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).edit().putBoolean("homeLocation", true).commit();
        // "locs" lists the names already saved, here only "Home", and the point given is the
        // office's.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapToAddLocation.class).putExtra("latitude", 12.96)
                .putExtra("longitude", 77.75).putStringArrayListExtra("locs", new ArrayList<>(List.of("Home")))
                .putExtra("view", false).putExtra("fromRide", false);
        MapToAddLocation place = Robolectric.buildActivity(MapToAddLocation.class, intent).setup().get();
        ((EditText) place.findViewById(R.id.eAddLocName)).setText("Office");
        ((EditText) place.findViewById(R.id.eAddLocArea)).setText("Whitefield");
        // Saving finishes the activity; the schedules screen is opened only after that.
        place.findViewById(R.id.bAddLocSave).performClick();
        waitFor(place::isFinishing);
        ScheduleActivity activity = open();
        loaded();
        activity.findViewById(R.id.tSecond).performClick();
        loaded();
        return activity;
    }

    // as ProfileFrag's schedule entry starts it
    private static ScheduleActivity open() {
        return Robolectric.buildActivity(ScheduleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)).setup().get();
    }

    // the view of the screen on top
    private static View screen(ScheduleActivity activity) {
        // The fragment shown in fragment_container changes as the screens switch, so it is looked
        // up anew on every call.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    // the texts of the schedules listed
    private static List<String> rows(ScheduleActivity activity) {
        View screen = screen(activity);
        // A fragment with no view yet or no container gives an empty list instead of failing, so
        // waits simply retry until the list appears.
        View list = screen == null ? null : screen.findViewById(R.id.container);
        return list == null ? Collections.<String>emptyList() : texts(list);
    }

    // waits until no progress dialog shows
    private static void loaded() throws Exception {
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a showing ProgressDialog counts as loading; no dialog, or any other kind,
            // counts as loaded.
            return !(latest instanceof ProgressDialog) || !latest.isShowing();
        });
    }

    // picks the repeat scheme in the list the scheme field opens
    private static void pickScheme(View screen, String scheme) {
        screen.findViewById(R.id.tOption).performClick();
        pickInDialog(R.id.ad_listView, scheme);
    }

    private static void answer(String button) {
        // In the confirmation dialog, the button to press also carries the bUpdate id; its label
        // is checked so that an update or a delete never confirms the wrong dialog.
        TextView yes = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bUpdate);
        assertEquals(button, yes.getText().toString());
        yes.performClick();
    }

    // what the add screens send for a weekday schedule from 6 January 2030 at 8:05
    private static JSONObject schedule(String userId, String tripType) throws Exception {
        // Weekdays 1 to 5 with the given scheme, where tripTime is the clock time and startDate
        // joins the date with the same time.
        return new JSONObject().put("userId", userId).put("tripType", tripType).put("sourceName", "Indiranagar")
                .put("destinationName", "Whitefield").put("weekDays", new JSONArray("[1,2,3,4,5]")).put("scheme", "SCH2")
                .put("tripTime", "08:05").put("startDate", "2030-01-06T08:05");
    }

    private static JSONObject post(String url, JSONObject body) throws Exception {
        // The body is sent as JSON, and the reply is parsed whole and must carry the string code
        // "200".
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-type", "application/json");
        post.setEntity(new StringEntity(body.toString()));
        JSONObject answer = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()));
        assertEquals("200", answer.getString("code"));
        return answer;
    }

    // the device's geocoder: every point lies in Indiranagar
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and always returns one address whose only
            // field set is the sub-locality.
            Address address = new Address(Locale.getDefault());
            address.setSubLocality("Indiranagar");
            return Collections.singletonList(address);
        }
    }
}
