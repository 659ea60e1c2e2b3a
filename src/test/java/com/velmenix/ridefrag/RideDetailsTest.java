/*
 * Checks the screen for one driver found for a ride: the driver's profile fields and pictures,
 * sending a request to that driver, and the wallet check that stops a request. openFirstDriver
 * goes from the ride list to the matches, clicks the first row and waits until the driver's name
 * shows. sendPicture uploads an image for the driver before the rider opens the screen, so the
 * picture views have something to load.
 */
package com.velmenix.ridefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.velmenix.R;
import com.velmenix.RideActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Base64;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;

public class RideDetailsTest extends RideTestBase {
    /**
     * Decoded from base64 and written as the body of each uploaded file.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    // a picture sent as the profile and car screens send it (PUT multipart)
    static void sendPicture(String userId, String path, String part) throws Exception {
        File png = File.createTempFile("picture", ".png");
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        HttpPut put = new HttpPut(API + "/user/" + userId + "/" + path);
        put.setEntity(MultipartEntityBuilder.create().addPart(part, new FileBody(png)).build());
        // Reading the response body consumes the entity, so the upload has finished before the
        // method returns; the text itself is not used.
        EntityUtils.toString(new DefaultHttpClient().execute(put).getEntity());
    }

    // from the ride trips to the details of the first driver found for the ride
    static RideActivity openFirstDriver() throws Exception {
        final RideActivity ride = openRide();
        openTrip(ride, "Lake To Hill");
        // view can return null before the button exists, so it is checked before isShown.
        waitFor(() -> view(ride, R.id.bMatches) != null && view(ride, R.id.bMatches).isShown());
        click(ride, R.id.bMatches);
        waitFor(() -> top(ride) instanceof RideResult && ((ListView) view(ride, R.id.listView1)).getCount() > 0);
        ListView list = (ListView) view(ride, R.id.listView1);
        // The first row is built through the adapter and its listItemClick child clicked, rather
        // than using a child of the ListView.
        list.getAdapter().getView(0, null, list).findViewById(R.id.listItemClick).performClick();
        waitFor(() -> top(ride) instanceof RideDetails && text(ride, R.id.rDriverName).length() > 0);
        return ride;
    }

    @Test
    public void aDriverFoundIsShownAndAsked() throws Exception {
        double[] from = place(), to = near(from, 0.05, 0.05);
        LocalDateTime nineTomorrow = LocalDateTime.now().plusDays(1).withHour(9).withMinute(0);
        String[] drive = offerDrive("Dana", from, to, nineTomorrow);
        sendPicture(drive[0], "changeProfile", "profileImg");
        sendPicture(drive[0], "carDetail", "carImg");
        String userId = rider("Rhea", false, 1000);
        String rideId = askRide(userId, from, to, "Lake", "Hill", nineTomorrow);

        final RideActivity ride = openFirstDriver();
        assertEquals("Dana Tester, Female", text(ride, R.id.rDriverName));
        // The driver's offer is shown with three free seats.
        assertEquals("3", text(ride, R.id.rSeatAvail));
        assertEquals("From Dana", text(ride, R.id.rDriverStarting));
        assertEquals("36-45", text(ride, R.id.dAgeGroup)); // born 1990, as AppTest.signUp registers
        // Both the profile image and the car layout's background must become BitmapDrawables,
        // which shows the pictures uploaded above were loaded.
        waitFor(() -> ((ImageView) view(ride, R.id.iProimg)).getDrawable() instanceof BitmapDrawable
                && view(ride, R.id.llCarPic).getBackground() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) view(ride, R.id.llCarPic).getBackground()).getBitmap());

        click(ride, R.id.bAccept);
        assertEquals("Drive trip Start Time is 9:00 AM. Are you sure to send request?", dialogText());
        // bCancel in this dialog sends the request, and the screen turns to the current ride
        // marked "Request Sent".
        clickInDialog(R.id.bCancel);
        waitFor(() -> top(ride) instanceof RideCurrentDetails && text(ride, R.id.t_friends_in_car).equals("Request Sent"));
        assertEquals("From Dana - To Dana", text(ride, R.id.lvName));
        JSONObject asked = data("GET", "/trip/rider/" + rideId, null);
        assertEquals("REQUESTED", asked.getString("requestStatus"));
        // requestTripId is stored as an object whose _id must be the driver's trip id.
        assertEquals(drive[1], asked.getJSONObject("requestTripId").getString("_id"));
    }

    @Test
    public void aWalletBelowTheCostAsksNothing() throws Exception {
        double[] from = place(), to = near(from, 0.05, 0.05);
        LocalDateTime nineTomorrow = LocalDateTime.now().plusDays(1).withHour(9).withMinute(0);
        offerDrive("Dina", from, to, nineTomorrow);
        // Worked: a wallet of 40 is below the trip cost of 50 named in the dialog, so the check
        // stops the request and the status stays OPENED.
        String userId = rider("Rina", false, 40);
        String rideId = askRide(userId, from, to, "Lake", "Hill", nineTomorrow);

        final RideActivity ride = openFirstDriver();
        click(ride, R.id.bAccept);
        clickInDialog(R.id.bCancel);
        assertTrue(dialogText().startsWith("Your VelmeNix wallet balance is lower than the trip cost of Rs 50"));
        assertEquals("OPENED", data("GET", "/trip/rider/" + rideId, null).getString("requestStatus"));
    }
}
