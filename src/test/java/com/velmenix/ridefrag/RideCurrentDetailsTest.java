/*
 * Exercises the rider's current-ride screen: taking or turning down a driver's invitation,
 * starting the ride once the drive has begun, changing the start time, deleting the ride and
 * calling off a confirmed one. Each test builds its data through the API, a drive offer, a rider
 * with a wallet and a ride asked for the same from and to points at nine tomorrow, then opens the
 * "Lake To Hill" trip with openCurrentRide. Every change is checked on screen and again by reading
 * the rider trip back from the API.
 */
package com.velmenix.ridefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.velmenix.R;
import com.velmenix.RideActivity;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RideCurrentDetailsTest extends RideTestBase {
    /**
     * Each test instance gets its own from point; to lies 0.05 off it in both coordinates, and the
     * offer and the ride both use this same pair.
     */
    double[] from = place(), to = near(from, 0.05, 0.05);
    /**
     * Nine o'clock tomorrow keeps the start in the future, and the confirm dialogs quote it as
     * "9:00 AM".
     */
    LocalDateTime nineTomorrow = LocalDateTime.now().plusDays(1).withHour(9).withMinute(0);

    // the driver asks the rider along, as DriveSelectRiders does
    static void invite(String[] drive, String riderUserId, String riderTripId) throws Exception {
        // The riders array holds one entry, so each call invites exactly one rider trip; the third
        // test calls it twice for the same pair.
        data("POST", "/trip/request/add", new JSONObject().put("driverUserId", drive[0]).put("driverTripId", drive[1])
                .put("requestInitiatedBy", "100").put("riders", new JSONArray().put(new JSONObject()
                        .put("riderUserId", riderUserId).put("riderTripId", riderTripId))));
    }

    static RideActivity openCurrentRide() throws Exception {
        final RideActivity ride = openRide();
        openTrip(ride, "Lake To Hill");
        // Waiting on the rider location text as well as the fragment type keeps the test from
        // reading the screen before the trip has loaded.
        waitFor(() -> top(ride) instanceof RideCurrentDetails && text(ride, R.id.dRiderLocation).equals("Lake"));
        return ride;
    }

    @Test
    public void aDriversOfferIsTakenAndRidden() throws Exception {
        String[] drive = offerDrive("Dana", from, to, nineTomorrow);
        String userId = rider("Rhea", false, 1000);
        String rideId = askRide(userId, from, to, "Lake", "Hill", nineTomorrow);
        invite(drive, userId, rideId);

        final RideActivity ride = openCurrentRide();
        click(ride, R.id.bDriveMode);
        waitFor(() -> top(ride) instanceof ViewDriverOffer);
        assertEquals("Dana Tester,Female", text(ride, R.id.rDriverName));
        click(ride, R.id.bAccept);
        assertEquals("Drive trip start time is 9:00 AM. Are you sure to join this trip?", dialogText());
        // Pressing bCancel in this dialog goes on with joining, as the ACCEPTED status checked
        // below shows.
        clickInDialog(R.id.bCancel);
        waitFor(() -> top(ride) instanceof RideCurrentDetails && text(ride, R.id.t_friends_in_car).equals("Confirmed Trip"));
        assertEquals("ACCEPTED", data("GET", "/trip/rider/" + rideId, null).getString("requestStatus"));

        // The drive must be started and the device placed at the from point before Start; the
        // third test shows Start refused while the drive has not begun.
        startDrive(drive);
        locationOn(from);
        click(ride, R.id.bStart);
        assertEquals("Are you sure to start your trip", dialogText());
        // Here bUpdate confirms the start, after which the riding screen reports the started
        // status.
        clickInDialog(R.id.bUpdate);
        waitFor(() -> top(ride) instanceof RidingFrag && text(ride, R.id.tRidingStatus).equals("Status: RIDE STARTED"));
        assertEquals("Driver: Dana Tester", text(ride, R.id.tRidingDriver));
        assertEquals("From: Lake", text(ride, R.id.tRidingSource));
    }

    @Test
    public void theCurrentRideIsChangedAndCancelled() throws Exception {
        String userId = rider("Rosa", false, 0);
        String rideId = askRide(userId, from, to, "Lake", "Hill", nineTomorrow);

        final RideActivity ride = openCurrentRide();
        click(ride, R.id.iEdit);
        click(ride, R.id.iclock);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(10, 30);
        // The picker's positive button must be pressed so the time field takes 10:30 before Update
        // sends it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(ride, R.id.bUpdate);
        waitFor(() -> "Trip Updated".equals(snackbar(view(ride, R.id.bUpdate))));
        // Only the time part is checked; the date stays as first asked.
        assertTrue(data("GET", "/trip/rider/" + rideId, null).getString("tripStartTime").endsWith("T10:30"));
        waitFor(() -> text(ride, R.id.dRiderStarting).equals("10:30 AM"));

        click(ride, R.id.iDelete);
        assertEquals("Do You really want to Delete your Ride", dialogText());
        clickInDialog(R.id.bUpdate);
        waitFor(ride::isFinishing);
        assertEquals("TRIP_CANCELLED", data("GET", "/trip/rider/" + rideId, null).getString("status"));
        // Cancelling removes riderId, so the null default comes back.
        assertNull(prefs().getString("riderId", null));
        // The finishing activity started another one; running it shows the empty list heading
        // because the only ride was cancelled.
        RideActivity again = start(shadowOf(ride).getNextStartedActivity());
        assertEquals("No ride trips added", text(again, R.id.rFirstHeading));
    }

    @Test
    public void anOfferRejectedARideStartedTooEarlyAndAConfirmedRideCalledOff() throws Exception {
        String[] drive = offerDrive("Dina", from, to, nineTomorrow);
        String userId = rider("Rina", false, 1000);
        String rideId = askRide(userId, from, to, "Lake", "Hill", nineTomorrow);
        invite(drive, userId, rideId);

        final RideActivity ride = openCurrentRide();
        click(ride, R.id.bDriveMode);
        waitFor(() -> top(ride) instanceof ViewDriverOffer);
        click(ride, R.id.bCancel);
        waitFor(() -> top(ride) instanceof RideCurrentDetails && view(ride, R.id.bMatches).isShown());
        // Turning down the offer leaves requestStatus at OPENED and brings back the Matches
        // button.
        assertEquals("OPENED", data("GET", "/trip/rider/" + rideId, null).getString("requestStatus"));

        invite(drive, userId, rideId);
        // The second invitation is approved through the helper, so the trip is confirmed without
        // using the rider's screen.
        approve(drive, rideId);
        final RideActivity confirmed = openCurrentRide();
        waitFor(() -> view(confirmed, R.id.bStart).isShown());
        locationOn(from);
        click(confirmed, R.id.bStart);
        clickInDialog(R.id.bUpdate);
        // The device is at the from point and the start is confirmed, yet the drive was never
        // started, so the snackbar refuses and the riding screen is not shown.
        waitFor(() -> "Drive trip not yet started".equals(snackbar(view(confirmed, R.id.bStart))));
        assertFalse(top(confirmed) instanceof RidingFrag);

        click(confirmed, R.id.iDetail);
        waitFor(() -> top(confirmed) instanceof ViewDriverOffer);
        click(confirmed, R.id.bCancelConfirmed);
        waitFor(confirmed::isFinishing);
        // Calling off the confirmed ride from the offer details finishes the activity and puts the
        // request back to OPENED.
        assertEquals("OPENED", data("GET", "/trip/rider/" + rideId, null).getString("requestStatus"));
    }
}
