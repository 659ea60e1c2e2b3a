/*
 * Ends one ride through the backend and has its rider close (pay) it, then asks for a second ride
 * two days ahead that stays open. The trips screen must show only the open trip, and confirming
 * its delete must set its backend status to TRIP_CANCELLED and hide its card. The history tab must
 * list the ended ride and open a summary whose distance and cost equal what the close call
 * returned.
 */
package com.velmenix.ridefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velmenix.R;
import com.velmenix.RideActivity;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;

public class RideMyRidesTest extends RideTestBase {

    @Test
    public void openTripsAreListedAndDeletedPaidRidesSummed() throws Exception {
        String rideId = endedRide("Dana", "Rhea", 1000)[2];
        // The close call's data holds the baseDistance and totalCost that the summary is checked
        // against at the end.
        JSONObject paid = data("PUT", "/trip/rider/" + rideId + "/close", null);
        double[] park = place();
        String openId = askRide(prefs().getString("userId", null), park, near(park, 0.1, 0), "Park", "Mall", LocalDateTime.now().plusDays(2));

        final RideActivity ride = openRide();
        final View open = view(ride, R.id.container2).findViewById(R.id.LL_card);
        assertEquals(1, ((ViewGroup) view(ride, R.id.container2)).getChildCount());
        assertEquals("Park To Mall", text(ride, R.id.tTripName));
        click(ride, R.id.iDelete);
        assertEquals("Are you sure to delete this Trip", dialogText());
        clickInDialog(R.id.bUpdate);
        waitFor(() -> "TRIP_CANCELLED".equals(data("GET", "/trip/rider/" + openId, null).getString("status")));
        assertFalse(open.isShown());

        click(ride, R.id.secondTab);
        waitFor(() -> top(ride) instanceof RideMyRides && ((ListView) view(ride, R.id.listView_history)).getCount() == 1);
        ListView history = (ListView) view(ride, R.id.listView_history);
        // endedRide asks for Lake to Hill at 9:00 tomorrow, so the history row reads Lake to
        // Hill-9:00 AM.
        assertEquals("Lake to Hill-9:00 AM", history.getAdapter().getItem(0));
        history.getAdapter().getView(0, null, history).findViewById(R.id.lNamePlace).performClick();
        idle();
        waitFor(() -> top(ride) instanceof RideSummary);
        assertEquals("Lake", text(ride, R.id.t2_from));
        assertEquals("Hill", text(ride, R.id.t2_to));
        assertEquals(paid.getString("baseDistance") + " kms", text(ride, R.id.t2_kms));
        assertEquals(paid.getString("totalCost") + " Rs", text(ride, R.id.t2_tot_amt));
    }
}
