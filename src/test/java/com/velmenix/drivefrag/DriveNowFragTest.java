/*
 * Tests making a new drive on the new-drive screen. The first test saves two favourite places and
 * builds a new route between them through the places dialog. It then plays the map page's part by
 * handing back eleven route points and delivering the route screen's result, offers a two-seat
 * drive, and checks that a rider's match search finds it. The second test checks the screen's
 * refusals: fewer than one seat, no route, the same place at both ends, and a second drive on a
 * route that already has one. A shadowed Geocoder names areas by latitude, so the stored source
 * and destination names are predictable.
 */
package com.velmenix.drivefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.webkit.WebView;
import android.widget.TextView;

import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.utilities.MapRouteActivity2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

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
 * Installs the geocoder shadow for every test in this class.
 */
@Config(shadows = DriveNowFragTest.AreaGeocoder.class)
public class DriveNowFragTest extends DriveTestBase {

    // the device's geocoder: the area of a point is Anna Nagar in the north of the test's route, else Adyar
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        /**
         * A point north of latitude 13.06 gets the first area name and any other point gets the
         * second. Each test's route runs from latitude 13.08 down to 13.04, so its start and end
         * always fall on different sides. maxResults is ignored and exactly one address is
         * returned.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setSubLocality(latitude > 13.06 ? "Anna Nagar" : "Adyar");
            return Collections.singletonList(address);
        }
    }

    /**
     * Stores the two favourites the places dialog offers, with latitude and longitude split out of
     * the [longitude, latitude] arrays. The first sits at the route's start and the second at its
     * end.
     */
    void savedPlaces() throws Exception {
        JSONArray places = new JSONArray()
                .put(new JSONObject().put("label", "favouritePlace_1").put("myFavLocName", "Office").put("latitude", from[1])
                        .put("longitude", from[0]).put("areaName", "Anna Nagar"))
                .put(new JSONObject().put("label", "favouritePlace_2").put("myFavLocName", "Gym").put("latitude", to[1])
                        .put("longitude", to[0]).put("areaName", "Adyar"));
        data("PUT", "/user/" + driver + "/favouriteLocations", new JSONObject().put("myFavLoc", places));
    }

    @Test
    public void aDriveOfferedOnANewRouteIsFoundByARidersSearch() throws Exception {
        carOwner("Asha");
        savedPlaces();
        final DriveActivity activity = openDrive();
        click(activity, R.id.bAddTrip);
        waitFor(() -> top(activity) instanceof DriveNowFrag);

        click(activity, R.id.d_route);
        // Picking Add New Route opens a second dialog with source and destination fields, and the
        // wait lets it appear before its views are used.
        pickInDialog(R.id.ad_listView, "Add New Route");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.e_source) != null);
        Dialog places = ShadowDialog.getLatestDialog();
        places.findViewById(R.id.e_source).performClick();
        pickInDialog(R.id.ad_listView, "Office");
        places.findViewById(R.id.e_dest).performClick();
        pickInDialog(R.id.ad_listView, "Gym");
        // Pressing bCancel on the places dialog submits the chosen pair, after which the screen
        // starts the route activity that started() finds next.
        places.findViewById(R.id.bCancel).performClick();

        // the route screen's page draws the route between the places it is given and hands it over
        Intent routeScreen = started(activity, MapRouteActivity2.class);
        // The route activity is built from the very intent the screen sent. The JavaScript
        // interface registered as Android is then called directly in place of the page's script.
        final MapRouteActivity2 map = Robolectric.buildActivity(MapRouteActivity2.class, routeScreen).setup().get();
        MapRouteActivity2.JavaScriptInterface page = (MapRouteActivity2.JavaScriptInterface)
                shadowOf((WebView) map.findViewById(R.id.myWebview)).getJavascriptInterface("Android");
        // The source and destination the interface reports are read as longitude then latitude,
        // and they give the two ends of the eleven points passed back.
        page.setRouteCoords(routePoints(
                new double[]{Double.parseDouble(page.getSourceLng()), Double.parseDouble(page.getSourceLat())},
                new double[]{Double.parseDouble(page.getDestinationLng()), Double.parseDouble(page.getDestinationLat())}));
        // Handing over the coordinates makes the route activity finish. Its result is then
        // delivered to the drive activity with receiveResult against the same intent.
        waitFor(map::isFinishing);
        shadowOf(activity).receiveResult(routeScreen, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        waitFor(() -> ((TextView) view(activity, R.id.d_route)).getText().toString().equals("Office To Gym"));

        // plus raises the default one seat to the two that the stored drive is checked for.
        click(activity, R.id.plus);
        click(activity, R.id.bDriveMode);
        waitFor(() -> top(activity) instanceof DriveSelectRiders);

        // The new drive's id is read from the app's shared preferences, where it is kept under
        // driverId.
        String driveId = RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).getString("driverId", null);
        JSONObject drive = drive(driveId);
        assertEquals("Office To Gym", drive.getString("tripName"));
        assertEquals("Anna Nagar", drive.getString("sourceName"));
        assertEquals("Adyar", drive.getString("destinationName"));
        assertEquals(2, drive.getInt("seats"));
        // A fresh rider's ride along the same route is searched for matches on page 1, and the new
        // drive must be among the drivers returned.
        JSONArray found = data("GET", "/trip/rider/" + ride(rider("Ravi")) + "/matches/1", null).getJSONArray("drivers");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < found.length(); i++)
            ids.add(found.getJSONObject(i).getString("_id"));
        assertTrue(ids.contains(driveId));
    }

    @Test
    public void aDriveNeedsASeatARouteBetweenTwoPlacesAndNoOtherTripOnItThatDay() throws Exception {
        carOwner("Bina");
        savedPlaces();
        offered(1);
        final DriveActivity activity = openDrive();
        click(activity, R.id.bAddTrip);
        waitFor(() -> top(activity) instanceof DriveNowFrag && shown(activity, R.id.tOption));

        // Going below one seat is refused with a snackbar, and so is offering with no route
        // chosen.
        click(activity, R.id.minus);
        assertEquals("Minimum seat is 1", snackbar(activity.getWindow().getDecorView()));
        click(activity, R.id.bDriveMode);
        assertEquals("Please select route", snackbar(activity.getWindow().getDecorView()));

        click(activity, R.id.d_route);
        pickInDialog(R.id.ad_listView, "Add New Route");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.e_source) != null);
        Dialog places = ShadowDialog.getLatestDialog();
        places.findViewById(R.id.e_source).performClick();
        pickInDialog(R.id.ad_listView, "Office");
        places.findViewById(R.id.e_dest).performClick();
        // Choosing the same place at both ends is refused with a snackbar, and the test dismisses
        // the places dialog itself before going on.
        pickInDialog(R.id.ad_listView, "Office");
        places.findViewById(R.id.bCancel).performClick();
        assertEquals("Please select different locations", snackbar(activity.getWindow().getDecorView()));
        places.dismiss();

        click(activity, R.id.d_route);
        // This route already carries the drive offered at the start of the test. Offering again is
        // answered by a dialog, and the new-drive screen stays on top.
        pickInDialog(R.id.ad_listView, "Office To Gym");
        click(activity, R.id.bDriveMode);
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("You cannot create another trip with same route before finishing or deleting the similar trip."));
        assertTrue(top(activity) instanceof DriveNowFrag);
    }
}
