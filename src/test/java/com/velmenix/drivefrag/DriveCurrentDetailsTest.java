/*
 * Exercises the current-drive screen opened from a trip card in the drive list. The tests cover
 * editing the seats and cancelling, answering riders' seat requests, viewing a rider's details and
 * taking the rider off, and refusing to start while a request is open. Each test first sets up the
 * car owner, the drive and the riders through the backend. It then works the screen by clicks and
 * checks the outcome both on screen and in the backend's copy of the trips.
 */
package com.velmenix.drivefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenix.DriveActivity;
import com.velmenix.R;

import org.junit.Test;

public class DriveCurrentDetailsTest extends DriveTestBase {

    @Test
    public void theCurrentDriveChangesItsSeatsAndIsCancelled() throws Exception {
        carOwner("Esha");
        final String driveId = offered(1);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        assertEquals("Anna Nagar", ((TextView) view(activity, R.id.dRiderLocation)).getText().toString());
        assertEquals("Adyar", ((TextView) view(activity, R.id.dRiderDest)).getText().toString());

        // Edit followed by plus raises the seat count from the one offered to 2. The update
        // reaches the backend asynchronously, so the test polls the drive until it shows 2.
        click(activity, R.id.iEdit);
        click(activity, R.id.plus);
        click(activity, R.id.bUpdate);
        waitFor(() -> drive(driveId).getInt("seats") == 2);

        click(activity, R.id.iDelete);
        dialogButton(R.id.bUpdate);
        // After the cancel is confirmed, the screen falls back to the new-drive screen, whose
        // route picker still lists the route.
        waitFor(() -> top(activity) instanceof DriveNowFrag);
        assertEquals("TRIP_CANCELLED", drive(driveId).getString("status"));
        // a new drive can be offered on the user's routes
        click(activity, R.id.d_route);
        assertTrue(dialogList(R.id.ad_listView).contains("Office To Gym"));
    }

    @Test
    public void theRidersRequestsAreApprovedOrRejected() throws Exception {
        carOwner("Farah");
        String driveId = offered(2);
        String ravi = rider("Ravi"), raviRide = ride(ravi), sita = rider("Sita"), sitaRide = ride(sita);
        // Both riders ask for a seat on the two-seat drive, so two requests are open when the
        // details screen opens.
        ask(ravi, raviRide, driver, driveId);
        ask(sita, sitaRide, driver, driveId);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");

        click(activity, R.id.bDriveMode);
        waitFor(() -> top(activity) instanceof ViewRiderRequest);
        // Ticking one request and pressing bCancel takes it out of the request list, which then
        // holds one entry. That ride's status is OPENED, as checked at the end.
        row((ListView) view(activity, R.id.listView1), "Sita Rider").findViewById(R.id.checkbox1).performClick();
        click(activity, R.id.bCancel);
        waitFor(() -> top(activity) instanceof DriveCurrentDetails && shown(activity, R.id.dRiderLocation));

        click(activity, R.id.bDriveMode);
        waitFor(() -> top(activity) instanceof ViewRiderRequest);
        ListView requests = (ListView) view(activity, R.id.listView1);
        assertEquals(1, requests.getAdapter().getCount());
        row(requests, "Ravi Rider").findViewById(R.id.checkbox1).performClick();
        // A dialog follows the accept, and its bCancel button is pressed before the screen returns
        // to the details.
        click(activity, R.id.bAccept);
        dialogButton(R.id.bCancel);
        waitFor(() -> top(activity) instanceof DriveCurrentDetails && shown(activity, R.id.dRiderLocation));

        // row throws if the text is absent, so this checks that the accepted rider now appears in
        // the details' rider list.
        row((ListView) view(activity, R.id.listView1), "Ravi Rider");
        assertEquals("ACCEPTED", rideOf(raviRide).getString("requestStatus"));
        assertEquals("OPENED", rideOf(sitaRide).getString("requestStatus"));
    }

    @Test
    public void aRidersDetailsShowTheirPictureAndTheRiderCanBeTakenOff() throws Exception {
        carOwner("Gita");
        String driveId = offered(1);
        String ravi = rider("Ravi"), raviRide = ride(ravi);
        approved(ravi, raviRide, driveId);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");

        row((ListView) view(activity, R.id.listView1), "Ravi Rider").findViewById(R.id.lDetail).performClick();
        waitFor(() -> top(activity) instanceof DriveRiderFullDetails && shown(activity, R.id.dRiderName));
        assertEquals("Ravi Rider, Male", ((TextView) view(activity, R.id.dRiderName)).getText().toString());
        final ImageView picture = (ImageView) view(activity, R.id.iProimg);
        // The picture loads asynchronously. The rider signed up with an image 4 pixels wide, so a
        // bitmap of width 4 shows that this image, and no other drawable, is displayed.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 4);

        // Taking the only rider off hides the rider list, returns the ride to OPENED and gives the
        // seat back, so the one-seat drive again has 1 available.
        click(activity, R.id.bCancelReq);
        waitFor(() -> top(activity) instanceof DriveCurrentDetails && shown(activity, R.id.dRiderLocation));
        assertEquals(View.GONE, view(activity, R.id.LL_list_for_driver).getVisibility());
        assertEquals("OPENED", rideOf(raviRide).getString("requestStatus"));
        assertEquals(1, drive(driveId).getInt("availableSeats"));
    }

    @Test
    public void theTripDoesNotStartWhileARequestIsOpen() throws Exception {
        carOwner("Hema");
        String driveId = offered(2);
        String sita = rider("Sita"), sitaRide = ride(sita);
        ask(sita, sitaRide, driver, driveId);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        // With a request still open, the start is refused with a snackbar, and the trip keeps the
        // TRIP_INITIATED status it was offered with.
        click(activity, R.id.bStart);
        assertEquals("Please accept or reject rider's request", snackbar(activity.getWindow().getDecorView()));
        assertEquals("TRIP_INITIATED", drive(driveId).getString("status"));
    }
}
