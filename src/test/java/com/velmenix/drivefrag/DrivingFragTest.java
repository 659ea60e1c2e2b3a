package com.velmenix.drivefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;

import com.velmenix.DriveActivity;
import com.velmenix.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DrivingFragTest extends DriveTestBase {

    static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0);
    }

    /**
     * An entry belongs to the ride when it starts with the ride id and "_", so ride 12 does not
     * match an entry of ride 123. A set never written reads as null and counts as nothing pending.
     */
    static boolean feedbackPending(String rideId) {
        Set<String> pending = sp().getStringSet("feedback_drive", null);
        if (pending != null)
            for (String feedback : pending)
                if (feedback.startsWith(rideId + "_"))
                    return true;
        return false;
    }

    // the rider in the car is dropped, paid for and rated
    static void drop(final DriveActivity activity, String name) throws Exception {
        row((ListView) view(activity, R.id.listView_friends_in_car), name).findViewById(R.id.checkbox1).performClick();
        click(activity, R.id.bFinish);
        waitFor(() -> top(activity) instanceof RiderPaymentDetails
                && ((ListView) view(activity, R.id.list_detail_rider)).getAdapter() != null);
        // The payment screen names the rider without the route suffix.
        assertTrue(screen(activity).contains(name.replace(" Anna Nagar-Adyar", "")));
        click(activity, R.id.b_ok);
        waitFor(() -> top(activity) instanceof RatingFrag);
        ((RatingBar) view(activity, R.id.ratingBar)).setRating(4);
        click(activity, R.id.bComplete);
    }

    @Test
    public void theStartedDriveDropsItsRidersOneByOneAndClosesWithTheLast() throws Exception {
        carOwner("Indu");
        String driveId = offered(2);
        String ravi = rider("Ravi"), raviRide = ride(ravi), sita = rider("Sita"), sitaRide = ride(sita);
        approved(ravi, raviRide, driveId);
        approved(sita, sitaRide, driveId);
        deviceAt(from);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        start(activity);
        assertEquals("TRIP_STARTED", drive(driveId).getString("status"));

        board(raviRide);
        openDriving(activity);
        assertTrue(texts(view(activity, R.id.listView_confirmed_riders)).contains("Sita Rider Anna Nagar-Adyar"));
        deviceAt(to);
        drop(activity, "Ravi Rider Anna Nagar-Adyar");
        // The feedback is queued as soon as the rating is sent and is gone once the driving screen
        // is back, so this check must come before the wait.
        assertTrue(feedbackPending(raviRide));
        waitFor(() -> top(activity) instanceof DrivingFrag && shown(activity, R.id.dRiderLocation));
        assertFalse(feedbackPending(raviRide));
        assertEquals("RIDE_COMPLETED", rideOf(raviRide).getString("status"));
        // With a rider still to drop, the drive stays started.
        assertEquals("TRIP_STARTED", drive(driveId).getString("status"));

        board(sitaRide);
        openDriving(activity);
        drop(activity, "Sita Rider Anna Nagar-Adyar");
        waitFor(activity::isFinishing);
        assertEquals("TRIP_COMPLETED", drive(driveId).getString("status"));
        assertEquals("RIDE_COMPLETED", rideOf(sitaRide).getString("status"));
        assertEquals(4, rideOf(sitaRide).getJSONObject("userId").getInt("rating"));
    }

    @Test
    public void theDriveUnderWaySendsAPanicMessageAndIsCancelledWhenNoRiderIsLeft() throws Exception {
        carOwner("Jaya");
        String driveId = offered(1);
        String ravi = rider("Ravi"), raviRide = ride(ravi);
        approved(ravi, raviRide, driveId);
        deviceAt(from);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        // no drive starts while the user's own ride is under way
        sp().edit().putString("rideStart", "success").commit();
        click(activity, R.id.bStart);
        assertEquals("Already a Ride trip is started. Please finish your Ride Trip.", snackbar(activity.getWindow().getDecorView()));
        // With rideStart at "fail" the start goes ahead.
        sp().edit().putString("rideStart", "fail").commit();
        start(activity);

        click(activity, R.id.iPanic);
        dialogButton(R.id.bUpdate);
        deviceAt(to);
        // Moves the main looper's clock on two seconds, so tasks posted with a delay run before
        // the snackbar is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "Message sent to emergency contact.".equals(snackbar(activity.getWindow().getDecorView())));
        // the backend stand-in's log of the message it passes on to the emergency contact
        boolean sent = false;
        for (String line : Files.readAllLines(Paths.get("target/backend.log")))
            sent |= line.startsWith("Panic message from Jaya Tester") && line.endsWith(": http://maps.google.com?q=" + to[1] + "," + to[0]);
        assertTrue(sent);

        row((ListView) view(activity, R.id.listView_confirmed_riders), "Ravi Rider").findViewById(R.id.lDetail).performClick();
        waitFor(() -> top(activity) instanceof DriveRiderFullDetails && shown(activity, R.id.dRiderName));
        click(activity, R.id.bCancelReq);
        waitFor(() -> top(activity) instanceof DrivingFrag && shown(activity, R.id.dRiderLocation));
        // Cancelling the only rider does not end the drive; the screen asks for the trip to be
        // deleted instead.
        assertEquals("Please delete the trip as there are no riders.", snackbar(activity.getWindow().getDecorView()));
        click(activity, R.id.iDelete);
        dialogButton(R.id.bUpdate);
        waitFor(activity::isFinishing);
        assertEquals("TRIP_CANCELLED", drive(driveId).getString("status"));
        // The cancelled request is opened again, not closed.
        assertEquals("OPENED", rideOf(raviRide).getString("requestStatus"));
    }
}
