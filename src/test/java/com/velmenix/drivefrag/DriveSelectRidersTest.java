/*
 * Tests the screen where the car owner picks riders whose rides match a drive and invites them.
 * Riders and rides are made through the backend. The screen is reached either by offering a drive
 * on a saved route or by the current drive's matches button. Ticking a row's checkbox and pressing
 * accept sends the invitations. The tests check the invited ride's status, the paging of twenty
 * riders with a footer that loads more, and that ticks and invitations stop at the drive's free
 * seats.
 */
package com.velmenix.drivefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.velmenix.DriveActivity;
import com.velmenix.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DriveSelectRidersTest extends DriveTestBase {

    /**
     * The matches arrive asynchronously, so this waits until the selection screen is on top with
     * its adapter set before returning the list.
     */
    static ListView riders(final DriveActivity activity) throws Exception {
        waitFor(() -> top(activity) instanceof DriveSelectRiders
                && ((ListView) view(activity, R.id.listView1)).getAdapter() != null);
        return (ListView) view(activity, R.id.listView1);
    }

    /**
     * Accept opens a dialog whose bCancel button is pressed to go on; after this, the ticked rides
     * show as REQUESTED.
     */
    static void invite(DriveActivity activity) {
        click(activity, R.id.bAccept);
        ShadowDialog.getLatestDialog().findViewById(R.id.bCancel).performClick();
    }

    @Test
    public void theRidersOnTheRouteAreShownAndTheChosenOneIsAsked() throws Exception {
        carOwner("Chitra");
        String rideId = ride(rider("Ravi"));
        savedRoute();
        final DriveActivity activity = openDrive();
        click(activity, R.id.bAddTrip);
        // with routes saved, the drive repeats on the days of the week the backend's schemes offer
        waitFor(() -> top(activity) instanceof DriveNowFrag && shown(activity, R.id.tOption));
        click(activity, R.id.d_route);
        pickInDialog(R.id.ad_listView, "Office To Gym");
        click(activity, R.id.bDriveMode);

        row(riders(activity), "Ravi Rider").findViewById(R.id.checkbox1).performClick();
        invite(activity);
        waitFor(() -> top(activity) instanceof DriveCurrentDetails && shown(activity, R.id.dRiderLocation));
        // The rider's row in the details joins the name and both area names into one text.
        // requestInitiatedBy reads "100" here, unlike the "101" that ask() sends.
        assertTrue(screen(activity).contains("Ravi Rider Anna Nagar-Adyar"));
        JSONObject ride = rideOf(rideId);
        assertEquals("REQUESTED", ride.getString("requestStatus"));
        assertEquals("100", ride.getString("requestInitiatedBy"));
    }

    @Test
    public void theRidersComeTwentyAPage() throws Exception {
        carOwner("Ela");
        // Twenty-one riders each get a ride on the route, one more than a page holds.
        for (int i = 0; i < 21; i++)
            ride(rider("Rider" + i));
        offered(1);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        click(activity, R.id.bMatches);
        final ListView list = riders(activity);
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());

        // Position 20 is the footer that follows the twenty rows. Clicking it loads the rest,
        // after which 21 rows show and the footer is gone.
        list.getAdapter().getView(20, null, list).performClick();
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 21);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void noMoreRidersAreAskedThanTheCarHasFreeSeats() throws Exception {
        carOwner("Deepa");
        String raviRide = ride(rider("Ravi")), sitaRide = ride(rider("Sita"));
        offered(1);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        click(activity, R.id.bMatches);

        ListView list = riders(activity);
        row(list, "Ravi Rider").findViewById(R.id.checkbox1).performClick();
        CheckBox sita = (CheckBox) row(list, "Sita Rider").findViewById(R.id.checkbox1);
        // With one free seat and one rider already ticked, the second tick is undone and a
        // snackbar explains why.
        sita.performClick();
        assertFalse(sita.isChecked());
        assertEquals("Already seats are filled!!", snackbar(list));
        invite(activity);
        waitFor(() -> top(activity) instanceof DriveCurrentDetails && shown(activity, R.id.dRiderLocation));

        // Ravi is asked for the one seat: it is not free for Sita
        click(activity, R.id.bMatches);
        // The tick is accepted this time, but the invitation is refused when sent, so the second
        // ride stays OPENED while the first stays REQUESTED.
        row(riders(activity), "Sita Rider").findViewById(R.id.checkbox1).performClick();
        invite(activity);
        waitFor(() -> "No seat left in your car".equals(snackbar(activity.getWindow().getDecorView())));
        assertEquals("OPENED", rideOf(sitaRide).getString("requestStatus"));
        assertEquals("REQUESTED", rideOf(raviRide).getString("requestStatus"));
    }
}
