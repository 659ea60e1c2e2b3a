/*
 * Checks the car owner's drive list and history. A finished drive with one rider is set up through
 * the backend, along with one open drive today and one tomorrow. The list shows the open drives
 * split by day, and deleting tomorrow's drive cancels it and hides its card. The history tab then
 * lists only the finished drive, whose detail screen shows the fare and the rider's distance and
 * cost as the backend computed them.
 */
package com.velmenix.drivefrag;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenix.DriveActivity;
import com.velmenix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AllDriveTripsTest extends DriveTestBase {

    /**
     * Turns a [longitude, latitude] place into the two-element JSON array the backend takes for a
     * point, keeping that order.
     */
    static JSONArray point(double[] place) throws Exception {
        return new JSONArray().put(place[0]).put(place[1]);
    }

    /**
     * Reads the text of a TextView inside a row or screen; a cast failure is raised if the id
     * names some other kind of view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theOpenDrivesAreListedByDayAndDeletedAndTheCompletedOnesAreInTheHistory() throws Exception {
        carOwner("Lata");
        // a drive that took Ravi, as the driving screens take it through the stand-in
        String done = offered(1), ravi = rider("Ravi"), raviRide = ride(ravi);
        approved(ravi, raviRide, done);
        // The drive is started, the rider boards, the rider's part is closed with a toll of 10,
        // and then the drive is closed. These are the steps the driving screens take, and they
        // leave this drive finished, so it appears in the history and not in today's list.
        data("PUT", "/trip/driver/" + done + "/start", new JSONObject().put("trackRoute", new JSONArray().put(point(from))));
        board(raviRide);
        data("PUT", "/trip/driver/" + done + "/closeRiderTrip", new JSONObject().put("endPoint", point(to)).put("tollAmount", "10")
                .put("riders", new JSONArray().put(new JSONObject().put("riderTripId", raviRide))));
        data("PUT", "/trip/driver/" + done + "/close", new JSONObject().put("trackRoute", new JSONArray().put(point(to))));
        // These are two more open drives: one now, which is the single card under today, and one
        // tomorrow, which is the single card under upcoming.
        offered(1);
        final String later = offered(1, tomorrow());

        final DriveActivity activity = openDrive();
        ViewGroup todays = (ViewGroup) view(activity, R.id.container), upcoming = (ViewGroup) view(activity, R.id.container2);
        assertEquals(1, todays.getChildCount());
        assertEquals(1, upcoming.getChildCount());
        // Deleting asks for confirmation in a dialog whose bUpdate button confirms it. The backend
        // then records TRIP_CANCELLED, while the card stays in the container and is only hidden.
        row(upcoming, "Office To Gym").findViewById(R.id.iDelete).performClick();
        dialogButton(R.id.bUpdate);
        waitFor(() -> drive(later).getString("status").equals("TRIP_CANCELLED"));
        assertEquals(View.GONE, upcoming.getChildAt(0).getVisibility());

        click(activity, R.id.secondTab);
        // The history loads asynchronously, so the wait covers both the switch to the history
        // screen and its adapter being set.
        waitFor(() -> top(activity) instanceof DriveHistoryFrag && ((ListView) view(activity, R.id.listView_today)).getAdapter() != null);
        ListView history = (ListView) view(activity, R.id.listView_today);
        assertEquals(1, history.getAdapter().getCount());
        row(history, "Anna Nagar to Adyar").findViewById(R.id.lNamePlace).performClick();
        waitFor(() -> top(activity) instanceof DriveHistoryDetail
                && ((ListView) view(activity, R.id.listView_riders)).getAdapter() != null);

        JSONObject drive = drive(done), ride = rideOf(raviRide);
        // The figures are compared with what the backend stored rather than with fixed numbers, so
        // the check holds whatever scheme computed them; the total reads baseSum followed by "
        // Rs".
        assertEquals(drive.getString("baseSum") + " Rs", text(top(activity).getView(), R.id.t2_tot_amt));
        View rider = row((ListView) view(activity, R.id.listView_riders), "Ravi Rider");
        assertEquals(ride.getString("baseDistance"), text(rider, R.id.lvKms_2));
        assertEquals(ride.getString("totalCost"), text(rider, R.id.lvTotal_2));
    }
}
