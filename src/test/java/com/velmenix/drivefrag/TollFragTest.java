/*
 * Runs a car owner's drive with two approved riders from start to finish and checks the money:
 * location tracking while under way, the toll entry, each rider's payment row and the ratings at
 * the end. slabCost gives the expected trip cost of a ride from the backend's cost slabs, and
 * amount reads a number back from a payment row, so each row's trip amount is checked against the
 * slabs and its total against the toll share. rate gives stars on the rating screen and waits
 * until it moves on.
 */
package com.velmenix.drivefrag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velmenix.Constants;
import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.utilities.LocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TollFragTest extends DriveTestBase {

    // the cost of a ride of so many km by the cost slabs of the backend's data: each slab but the last a fixed cost
    // up to its end, the last so much a km
    static double slabCost(double km) throws Exception {
        JSONArray slabs = backendData().getJSONArray("costSlabs");
        // Slabs are searched in order up to the last but one, and the first whose end is at or
        // above the distance gives its cost whole; past all of them the last slab's cost is
        // multiplied by the distance. With slabs ending at 5 and 10 costing 50 and 80 and a last
        // one of 8, 4 km costs 50 and 12 km costs 96.
        for (int i = 0; i < slabs.length() - 1; i++)
            if (km <= slabs.getJSONObject(i).getDouble("end"))
                return slabs.getJSONObject(i).getDouble("cost");
        return slabs.getJSONObject(slabs.length() - 1).getDouble("cost") * km;
    }

    static double amount(View row, int id) {
        // The rupee prefix and the kms suffix the payment rows show are stripped, so "₹ 60.0"
        // parses as 60.0 and "3.5 kms" as 3.5; any other text in the view makes parseDouble throw.
        return Double.parseDouble(((TextView) row.findViewById(id)).getText().toString().replace("₹ ", "").replace(" kms", ""));
    }

    static void rate(final DriveActivity activity, float stars) throws Exception {
        waitFor(() -> top(activity) instanceof RatingFrag);
        // The current rating screen is kept so the wait below can tell when a different screen has
        // replaced it.
        final Fragment rating = top(activity);
        ((RatingBar) view(activity, R.id.ratingBar)).setRating(stars);
        click(activity, R.id.bComplete);
        // the rating is sent before the next rider's comes up
        waitFor(() -> top(activity) != rating || activity.isFinishing());
    }

    @Test
    public void theTollIsSharedByTheRidersDroppedAndEachPaysTheSlabOfTheirRide() throws Exception {
        // costs by the toll paid, not by cost types
        Constants.enableCostType = false;
        carOwner("Kavya");
        final String driveId = offered(2);
        String ravi = rider("Ravi"), raviRide = ride(ravi), sita = rider("Sita"), sitaRide = ride(sita);
        approved(ravi, raviRide, driveId);
        approved(sita, sitaRide, driveId);
        // The device is placed at the start before the drive starts and at the end once the
        // location service runs, so the drive's tracked route ends up with exactly two points.
        deviceAt(from);
        final DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        start(activity);

        // the drive's position goes to its trip while it is under way
        Intent tracking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), tracking.getComponent().getClassName());
        // The service is created and started by hand with the intent the app asked for, because
        // the test runner only records started services and does not run them.
        Robolectric.buildService(LocationService.class, tracking).create().startCommand(0, 1);
        deviceAt(to);
        waitFor(() -> drive(driveId).getJSONArray("trackRoute").length() == 2);

        board(raviRide);
        board(sitaRide);
        openDriving(activity);
        ListView inCar = (ListView) view(activity, R.id.listView_friends_in_car);
        // Both riders are ticked as in the car before the finish, so the toll is split between the
        // two.
        row(inCar, "Ravi Rider").findViewById(R.id.checkbox1).performClick();
        row(inCar, "Sita Rider").findViewById(R.id.checkbox1).performClick();
        click(activity, R.id.bFinish);
        waitFor(() -> top(activity) instanceof TollFrag);
        // Completing with the toll field still empty is refused with this snackbar, and the screen
        // stays on the toll entry.
        click(activity, R.id.bComplete);
        assertEquals("Enter Toll Amount, If you didn't crossed any toll please enter 0 as amount",
                snackbar(activity.getWindow().getDecorView()));
        ((EditText) view(activity, R.id.eToll)).setText("40");
        click(activity, R.id.bComplete);

        waitFor(() -> top(activity) instanceof RiderPaymentDetails
                && ((ListView) view(activity, R.id.list_detail_rider)).getAdapter() != null);
        ListView payments = (ListView) view(activity, R.id.list_detail_rider);
        for (String[] rider : new String[][]{{"Ravi Rider", raviRide}, {"Sita Rider", sitaRide}}) {
            View row = row(payments, rider[0]);
            double trip = amount(row, R.id.t_trip_amt), total = amount(row, R.id.t_total_amt);
            assertEquals(slabCost(amount(row, R.id.t_kms)), trip, 0.001);
            // A toll of 40 split between the two riders adds 20 to each trip amount, and the total
            // shown must also be the ride's totalCost in the backend.
            assertEquals(trip + 20, total, 0.001);
            assertEquals(total, rideOf(rider[1]).getDouble("totalCost"), 0.001);
        }
        click(activity, R.id.b_ok);
        // Ratings come one rider at a time; the asserts at the end show the first screen, given 5
        // stars, is Sita's and the second, given 3, is Ravi's.
        rate(activity, 5);
        rate(activity, 3);
        waitFor(activity::isFinishing);

        JSONObject drive = drive(driveId);
        assertEquals("TRIP_COMPLETED", drive.getString("status"));
        assertEquals(40, drive.getDouble("tollAmount"), 0.001);
        assertEquals(3, rideOf(raviRide).getJSONObject("userId").getInt("rating"));
        assertEquals(5, rideOf(sitaRide).getJSONObject("userId").getInt("rating"));
    }
}
