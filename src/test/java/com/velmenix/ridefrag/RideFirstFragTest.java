/*
 * Tests the screen where a rider creates a ride: choosing source and destination from saved
 * places, from a newly added place or on the map, finding drivers, and the refusals for a past
 * date, equal source and destination and a repeated trip. askRideFromHomeTo opens the new-trip
 * screen, dismisses the coach dialog, picks Home as source and adds a new place as destination
 * through MapToAddLocation, whose result intent is handed back to the ride activity by hand;
 * pickOnMap does the same with MapActivity. After Find Ride the tests read the stored trip back
 * from the API through the riderId kept in preferences, and the saved places through getLocations.
 */
package com.velmenix.ridefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.velmenix.MapActivity;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.utilities.MapToAddLocation;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RideFirstFragTest extends RideTestBase {

    // from the ride trips to a new ride: the home as source, a place added on the way as destination
    static RideActivity askRideFromHomeTo(String placeName, double[] place) throws Exception {
        final RideActivity ride = openRide();
        click(ride, R.id.bAddTrip);
        // Waiting for isResumed too means the coach dialog and clicks meet a live fragment.
        waitFor(() -> top(ride) instanceof RideFirstFrag && top(ride).isResumed());
        clickInDialog(R.id.b_ok); // the coach
        click(ride, R.id.e_source);
        pickInDialog(R.id.ad_listView, "Home");
        click(ride, R.id.e_dest);
        pickInDialog(R.id.ad_listView, "Add New Location");

        // The same intent the ride activity launched for a result must be passed to receiveResult
        // so the activity matches the result to its request.
        Intent addLocation = shadowOf(ride).getNextStartedActivityForResult().intent;
        final MapToAddLocation map = Robolectric.buildActivity(MapToAddLocation.class, addLocation).setup().get();
        ((EditText) map.findViewById(R.id.eAddLocName)).setText(placeName);
        ((EditText) map.findViewById(R.id.eAddLocArea)).setText(placeName + " area");
        ((EditText) map.findViewById(R.id.eAddLocLatitude)).setText(String.valueOf(place[1]));
        ((EditText) map.findViewById(R.id.eAddLocLongitude)).setText(String.valueOf(place[0]));
        // The fields above take place[1] as latitude and place[0] as longitude, the same
        // [longitude, latitude] order the stored trip's source array has in the second test.
        map.findViewById(R.id.bAddLocSave).performClick();
        waitFor(map::isFinishing);
        shadowOf(ride).receiveResult(addLocation, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        // The destination field showing the new name means the result was handled.
        waitFor(() -> text(ride, R.id.e_dest).equals(placeName));
        return ride;
    }

    @Test
    public void askForARideFromSavedAndNewPlaces() throws Exception {
        // Math.random is in [0, 1), so each offset lies between 0.3 and just under 1.3 from home.
        double[] office = near(HOME, 0.3 + Math.random(), 0.3 + Math.random());
        // The drive runs from home to a point 0.01 off the office in each coordinate and starts
        // now.
        offerDrive("Dora", HOME, near(office, 0.01, 0.01), LocalDateTime.now());
        String userId = rider("Rita", true, 0);
        prefs().edit().putBoolean("carInfo", true).commit();
        locationOn(HOME);

        final RideActivity ride = askRideFromHomeTo("Office", office);
        waitFor(() -> text(ride, R.id.tOption).length() > 0);
        assertEquals("Days of the week", text(ride, R.id.tOption));
        click(ride, R.id.bFindRide);
        waitFor(() -> top(ride) instanceof RideResult && texts(top(ride).getView()).contains("Dora Tester"));

        JSONObject stored = data("GET", "/trip/rider/" + prefs().getString("riderId", null), null);
        assertEquals(userId, stored.getJSONObject("userId").getString("_id"));
        // The source is stored as "MG Road" though Home was picked, and the destination under the
        // typed area "Office area", not the place name.
        assertEquals("MG Road", stored.getString("sourceName"));
        assertEquals("Office area", stored.getString("destinationName"));
        assertEquals("SCH2", stored.getString("scheme"));
        // Weekdays one to five are stored as the ride's days.
        assertEquals("[1,2,3,4,5]", stored.getJSONArray("weekDays").toString());
        assertTrue(data("GET", "/user/" + userId + "/getLocations", null).getJSONArray("myFavLoc").toString().contains("Office"));
    }

    static void pickOnMap(RideActivity ride, int button, String area, double[] at) {
        click(ride, button);
        Intent pick = shadowOf(ride).getNextStartedActivityForResult().intent;
        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        ((EditText) map.findViewById(R.id.eAreaName)).setText(area);
        ((EditText) map.findViewById(R.id.eLatitude)).setText(String.valueOf(at[1]));
        ((EditText) map.findViewById(R.id.eLongitude)).setText(String.valueOf(at[0]));
        map.findViewById(R.id.bDone).performClick();
        shadowOf(ride).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        // Running the main looper lets the result be handled before the next pick.
        idle();
    }

    @Test
    public void askForARideBetweenPlacesPickedOnTheMapAndSaveThem() throws Exception {
        String userId = rider("Rani", false, 0);
        locationOn(HOME);
        double[] lake = place(), hill = near(lake, 0.05, 0.05);
        final RideActivity ride = openRide();
        click(ride, R.id.bAddTrip);
        waitFor(() -> top(ride) instanceof RideFirstFrag && top(ride).isResumed());
        clickInDialog(R.id.b_ok);
        // newloca switches the screen to picking both ends on the map.
        click(ride, R.id.newloca);
        pickOnMap(ride, R.id.i_source, "Lake side", lake);
        pickOnMap(ride, R.id.i_dest, "Hill top", hill);
        click(ride, R.id.bFindRide);
        clickInDialog(R.id.bUpdate);
        ((EditText) dialog().findViewById(R.id.t_sourceadoh)).setText("Lake");
        ((EditText) dialog().findViewById(R.id.t_destadoh)).setText("Hill");
        // The first bUpdate opens a dialog asking names for the two map points; the second saves
        // them as "Lake" and "Hill".
        clickInDialog(R.id.bUpdate);
        waitFor(() -> top(ride) instanceof RideResult);

        JSONObject stored = data("GET", "/trip/rider/" + prefs().getString("riderId", null), null);
        assertEquals("Lake side", stored.getString("sourceName"));
        assertEquals("Hill top", stored.getString("destinationName"));
        assertEquals(lake[0], stored.getJSONArray("source").getDouble(0), 1e-9);
        assertEquals(hill[1], stored.getJSONArray("destination").getDouble(1), 1e-9);
        // The two places are saved after the trip, so the test waits until both are listed.
        waitFor(() -> data("GET", "/user/" + userId + "/getLocations", null).getJSONArray("myFavLoc").length() == 2);
        JSONArray saved = data("GET", "/user/" + userId + "/getLocations", null).getJSONArray("myFavLoc");
        assertEquals("Lake", saved.getJSONObject(0).getString("myFavLocName"));
        assertEquals(lake[1], saved.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals("Hill", saved.getJSONObject(1).getString("myFavLocName"));
        // Each saved place must get its own label.
        assertNotEquals(saved.getJSONObject(0).getString("label"), saved.getJSONObject(1).getString("label"));
    }

    @Test
    public void samePlacesPastDatesAndRepeatedTripsAreRefusedAndNoDriverIsSaid() throws Exception {
        rider("Rosa", false, 0);
        locationOn(HOME);
        final RideActivity ride = askRideFromHomeTo("Gym", near(HOME, -0.3 - Math.random(), 0.3 + Math.random()));
        RideFirstFrag.DatePickerFrag datePicker = new RideFirstFrag.DatePickerFrag();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The date fragment is made directly and onDateSet called with a null view; the month is
        // passed minus one because the callback counts months from 0.
        datePicker.onDateSet(null, yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        click(ride, R.id.bFindRide);
        assertEquals("Select Valid Time and Date", snackbar(view(ride, R.id.bFindRide)));

        LocalDate today = LocalDate.now();
        datePicker.onDateSet(null, today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        click(ride, R.id.e_dest);
        pickInDialog(R.id.ad_listView, "Home");
        click(ride, R.id.bFindRide);
        // Equal source and destination are refused before anything is stored, so riderId is still
        // absent.
        assertEquals("Please select different destination", snackbar(view(ride, R.id.bFindRide)));
        assertNull(prefs().getString("riderId", null));

        click(ride, R.id.e_dest);
        pickInDialog(R.id.ad_listView, "Gym");
        click(ride, R.id.bFindRide);
        // No drive goes to the Gym, so the no-match dialog shows, and its bCancel finishes the
        // activity.
        waitFor(() -> dialogText().equals("No more matches found! Please check later"));
        clickInDialog(R.id.bCancel);
        assertTrue(ride.isFinishing());

        final RideActivity again = openRide();
        click(again, R.id.bAddTrip);
        waitFor(() -> top(again) instanceof RideFirstFrag && top(again).isResumed());
        click(again, R.id.e_source);
        pickInDialog(R.id.ad_listView, "Home");
        click(again, R.id.e_dest);
        pickInDialog(R.id.ad_listView, "Gym");
        click(again, R.id.bFindRide);
        // A new trip for the same Home to Gym pair as the ride just stored is refused.
        waitFor(() -> dialogText().startsWith("You cannot create another trip for same source and destination"));
    }
}
