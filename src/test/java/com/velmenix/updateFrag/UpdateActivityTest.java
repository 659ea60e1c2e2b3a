/*
 * Robolectric tests of UpdateActivity, the screen the Dashboard's Ride and Drive buttons open for
 * a signed-up user with no saved locations, checking both the messages it refuses with and what it
 * stores on the backend. openFromDashboard reaches the screen the way the app does.
 * pickHomeAndOffice and drawRoute then play the MapActivity and MapRouteActivity2 screens that it
 * starts, and hand their results back through receiveResult. backend reads the stored places and
 * routes back with the signed-in token. Each helper takes the next started intent, so it must run
 * right after the tap that started the screen it plays.
 */
package com.velmenix.updateFrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmenix.AppTest;
import com.velmenix.Dashboard;
import com.velmenix.DriveActivity;
import com.velmenix.MapActivity;
import com.velmenix.R;
import com.velmenix.RideActivity;
import com.velmenix.UpdateActivity;
import com.velmenix.jsonresponse.ServiceHandler;
import com.velmenix.utilities.MapRouteActivity2;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@Config(shadows = UpdateActivityTest.DeviceGeocoder.class)
public class UpdateActivityTest extends AppTest {

    // the device's geocoder, naming the sub-locality of the two places the tests pick (ShadowGeocoder answers only
    // through an instance the test holds, and RouteInfo makes its own Geocoder as the answers come in)
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address place = new Address(Locale.getDefault());
            // The name depends only on longitude, and maxResults is ignored, so every call gives
            // one address: the home at 77.64 is below 77.7 and gets Indiranagar, and the office at
            // 77.75 gets Whitefield. These match the area names that pickHomeAndOffice types in.
            place.setSubLocality(longitude < 77.7 ? "Indiranagar" : "Whitefield");
            return Collections.singletonList(place);
        }
    }

    @Test
    public void riderSavesHomeAndOfficeThenGoesOnToRide() throws Exception {
        String userId = signUp("Lena", false);
        UpdateActivity update = openFromDashboard(R.id.bRide).get();
        Button save = (Button) update.findViewById(R.id.bUpdate);
        assertEquals("SAVE", save.getText().toString());
        pickHomeAndOffice(update);
        save.performClick();

        // The dialog is not there at the moment of the click, so the test waits until congrats()
        // finds it showing.
        waitFor(() -> congrats() != null);
        assertEquals("Congratulations!! You have successfully saved your favourite locations",
                ((TextView) congrats().findViewById(R.id.t_info)).getText().toString());
        // Closing the congratulations dialog with bCancel is what starts RideActivity, checked on
        // the next line.
        congrats().findViewById(R.id.bCancel).performClick();
        assertEquals(RideActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());

        // myLoc holds the home place (Indiranagar at longitude 77.64), and myFavLoc holds the
        // office as a single entry named after the text typed in eOffice.
        JSONObject places = backend("/api/v1/user/" + userId + "/getLocations").getJSONObject("data");
        assertEquals("Indiranagar", places.getJSONObject("myLoc").getString("areaName"));
        assertEquals(77.64, places.getJSONObject("myLoc").getDouble("longitude"), 1e-9);
        JSONArray favourites = places.getJSONArray("myFavLoc");
        assertEquals(1, favourites.length());
        assertEquals("Office", favourites.getJSONObject(0).getString("myFavLocName"));
        assertEquals("Whitefield", favourites.getJSONObject(0).getString("areaName"));
        // saved once, the Dashboard goes straight on to the section
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.bRide).performClick();
        assertEquals(RideActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void officeNotNamedOrNotPickedOrGpsOffIsRefused() throws Exception {
        signUp("Omar", false);
        // setOffice is static, so an office picked by an earlier test in the same process would
        // otherwise still count here.
        LocationInfo.setOffice = false; // as the app starts: no office picked in this process yet
        ActivityController<UpdateActivity> controller = openFromDashboard(R.id.bRide);
        UpdateActivity update = controller.get();
        View save = update.findViewById(R.id.bUpdate);

        // With nothing picked, the first refusal is about the first two fields.
        save.performClick();
        assertEquals("Please fill at least First two fields", snackbar(save));
        // Tapping the office picker while eOffice is empty gives a message instead of opening the
        // map.
        update.findViewById(R.id.iOffice).performClick();
        assertEquals("Enter office name", snackbar(save));
        ((EditText) update.findViewById(R.id.eOffice)).setText("Office");
        // Once the office is named but not picked, saving is refused for the missing map location.
        save.performClick();
        assertEquals("Select location in map", snackbar(save));

        shadowOf((LocationManager) update.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Runs the activity through onPause and onResume after GPS is turned off, before the
        // office tap is tried again.
        controller.pause().resume();
        update.findViewById(R.id.iOffice).performClick();
        assertEquals("Turn on GPS Location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Only the first intent is popped, and it is null, so no activity was started at all:
        // neither the tap without an office name nor the tap with GPS off opened the map.
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void driverSavesRoutesBetweenHomeAndOfficeThenGoesOnToDrive() throws Exception {
        String userId = signUp("Ravi", true);
        UpdateActivity update = openFromDashboard(R.id.bDrive).get();
        pickHomeAndOffice(update);
        update.findViewById(R.id.bUpdate).performClick();
        // For a driver, saving leads on to the routes page, marked by nextPage6, instead of
        // straight to the dialog; the return route's name is already filled in.
        waitFor(() -> update.findViewById(R.id.nextPage6) != null);
        assertEquals("Office to Home", ((EditText) update.findViewById(R.id.e_route2)).getText().toString());

        // Each route icon starts MapRouteActivity2, and drawRoute must follow its tap, because it
        // takes the next started intent.
        update.findViewById(R.id.i_route).performClick();
        drawRoute(update);
        update.findViewById(R.id.i_route2).performClick();
        drawRoute(update);
        update.findViewById(R.id.nextPage6).performClick();

        waitFor(() -> congrats() != null);
        assertEquals("Congratulations!! You have successfully submitted your favourite routes",
                ((TextView) congrats().findViewById(R.id.t_info)).getText().toString());
        congrats().findViewById(R.id.bCancel).performClick();
        assertEquals(DriveActivity.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());

        // The routes come back in the order they were drawn: the outward route first, then the
        // return.
        JSONArray routes = backend("/api/v1/user/" + userId + "/routeList").getJSONArray("data");
        assertEquals(2, routes.length());
        JSONObject there = routes.getJSONObject(0), back = routes.getJSONObject(1);
        assertEquals("Home to Office", there.getString("name"));
        assertEquals("Indiranagar", there.getString("sourceName"));
        assertEquals("Whitefield", there.getString("destinationName"));
        // drawRoute sends 11 points as [longitude, latitude], so the first point's first number is
        // the home longitude 77.64, and the return route starts at the office's 77.75.
        assertEquals(11, there.getJSONObject("userRoute").getJSONArray("coordinates").length());
        assertEquals(77.64, there.getJSONObject("userRoute").getJSONArray("coordinates").getJSONArray(0).getDouble(0), 1e-9);
        assertEquals("Office to Home", back.getString("name"));
        assertEquals("Whitefield", back.getString("sourceName"));
        assertEquals(77.75, back.getJSONObject("userRoute").getJSONArray("coordinates").getJSONArray(0).getDouble(0), 1e-9);
        JSONObject places = backend("/api/v1/user/" + userId + "/getLocations").getJSONObject("data");
        // The driver's save also stores the office as a favourite, as on the rider path.
        assertEquals("Whitefield", places.getJSONArray("myFavLoc").getJSONObject(0).getString("areaName"));
    }

    @Test
    public void routesNotBothDrawnOrNamedAlreadyAreNotSaved() throws Exception {
        String userId = signUp("Mira", true);
        // A "Home to Office" route is posted for this user before the screen opens, so the route
        // list already holds one route of that name.
        HttpPost post = new HttpPost("https://api.rideshare.example/api/v1/user/" + userId + "/routes");
        post.setEntity(new StringEntity("{\"routes\":[{\"name\":\"Home to Office\",\"userRoute\":[[77.6,12.9],[77.7,12.9]]}]}"));
        new DefaultHttpClient().execute(post).getEntity().consumeContent();
        UpdateActivity update = openFromDashboard(R.id.bDrive).get();
        pickHomeAndOffice(update);
        update.findViewById(R.id.bUpdate).performClick();
        waitFor(() -> update.findViewById(R.id.nextPage6) != null);
        View next = update.findViewById(R.id.nextPage6);

        // With neither route drawn, going on is refused.
        next.performClick();
        assertEquals("Please select the routes", snackbar(next));
        // the way back drawn first
        update.findViewById(R.id.i_route2).performClick();
        drawRoute(update);
        // Only the return route is drawn, so going on is still refused.
        next.performClick();
        assertEquals("Please select the routes", snackbar(next));
        update.findViewById(R.id.i_route).performClick();
        drawRoute(update);
        // Both routes are now drawn, but the name clash with the route posted earlier ends in
        // "Please resubmit your route.", and the list still holds only the one route posted at the
        // start.
        next.performClick();
        waitFor(() -> "Please resubmit your route.".equals(snackbar(next)));
        assertEquals(1, backend("/api/v1/user/" + userId + "/routeList").getJSONArray("data").length());
    }

    // signs in on the Dashboard and taps Drive or Ride: a user who has saved no locations here
    // (as after signing in again on a new phone) gets UpdateActivity
    private static ActivityController<UpdateActivity> openFromDashboard(int button) {
        // Removes the saved-locations marker, so the Dashboard treats the user as having none and
        // opens UpdateActivity. commit writes before it returns, so the Dashboard built next sees
        // the change.
        RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).edit().remove("location").commit();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so later calls see only screens
        // started after this one.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // UpdateActivity is built from the Dashboard's own intent, so its extras match a real tap.
        return Robolectric.buildActivity(UpdateActivity.class, next).setup();
    }

    private static void pickHomeAndOffice(UpdateActivity update) {
        // The office name is typed before iOffice is tapped, since an empty eOffice refuses the
        // tap with "Enter office name".
        update.findViewById(R.id.iHome).performClick();
        pickPlace(update, "Indiranagar", 12.97, 77.64);
        ((EditText) update.findViewById(R.id.eOffice)).setText("Office");
        update.findViewById(R.id.iOffice).performClick();
        pickPlace(update, "Whitefield", 12.96, 77.75);
    }

    // the place picker the screen started: the place is entered there and handed back
    private static void pickPlace(Activity host, String area, double lat, double lng) {
        Intent asked = shadowOf(host).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, asked).setup().get();
        ((EditText) map.findViewById(R.id.eAreaName)).setText(area);
        ((EditText) map.findViewById(R.id.eLatitude)).setText(String.valueOf(lat));
        ((EditText) map.findViewById(R.id.eLongitude)).setText(String.valueOf(lng));
        map.findViewById(R.id.bDone).performClick();
        // Delivers MapActivity's result code and intent to the host's onActivityResult, as if the
        // picker had finished.
        shadowOf(host).receiveResult(asked, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    // the route screen the screen started: does what map2.html's script does through the activity's
    // JavaScriptInterface (the page's JavaScript does not run here)
    private static void drawRoute(Activity host) throws Exception {
        Intent asked = shadowOf(host).getNextStartedActivity();
        MapRouteActivity2 map = Robolectric.buildActivity(MapRouteActivity2.class, asked).setup().get();
        // The page's interface object is taken as registered under the name "Android" on the
        // WebView.
        MapRouteActivity2.JavaScriptInterface page = (MapRouteActivity2.JavaScriptInterface)
                shadowOf((WebView) map.findViewById(R.id.myWebview)).getJavascriptInterface("Android");
        double sLat = Double.parseDouble(page.getSourceLat()), sLng = Double.parseDouble(page.getSourceLng());
        double dLat = Double.parseDouble(page.getDestinationLat()), dLng = Double.parseDouble(page.getDestinationLng());
        // Interpolates 11 points from source (i = 0) to destination (i = 10). For example, for
        // home to office, i = 5 gives about [77.695, 12.965]: 77.64 + 0.11 × 5/10 and 12.97 − 0.01
        // × 5/10.
        String[] coords = new String[11];
        for (int i = 0; i <= 10; i++)
            coords[i] = "[" + (sLng + (dLng - sLng) * i / 10) + "," + (sLat + (dLat - sLat) * i / 10) + "]";
        page.setRouteCoords(coords);
        shadowOf(host).receiveResult(asked, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    // the congratulations dialog, once it shows
    private static Dialog congrats() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing and has t_info. This gives null for other
        // dialogs, such as the GPS alert, and for the congratulations dialog once it is closed.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.t_info) != null ? dialog : null;
    }

    private static JSONObject backend(String path) throws Exception {
        // The token saved under "tokenId" at sign-up goes with the GET. The call goes through the
        // app's own ServiceHandler, and its JSON answer is parsed as the result.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).getString("tokenId", null);
        return new JSONObject(new ServiceHandler().serviceCall("https://api.rideshare.example" + path, ServiceHandler.GET, token, null));
    }
}
