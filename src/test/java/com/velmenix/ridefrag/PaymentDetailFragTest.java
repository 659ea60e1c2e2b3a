/*
 * Drives the rider's payment summary for an ended ride under Robolectric against the live API,
 * checking feedback, the driver's rating, the dashboard's later feedback path and the moving of
 * money between wallets. Each test first builds an ended ride with endedRide, which keeps the
 * driver's user and trip ids in drive and the rider trip id in rideId for later API reads. In the
 * flow shown, the first OK on the summary leads to Feedback, completing feedback returns to the
 * summary, and a second OK settles the ride and finishes the activity.
 */
package com.velmenix.ridefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RatingBar;

import com.velmenix.Dashboard;
import com.velmenix.HostActivity;
import com.velmenix.R;
import com.velmenix.RideActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentDetailFragTest extends RideTestBase {
    String[] drive;
    String rideId;

    /**
     * The first two ids from the inherited helper are the driver's user and trip ids, the third
     * the rider's trip id; money becomes the rider's starting wallet, as the third test's 130 -
     * cost check shows (30 at start plus 100 loaded).
     */
    void endedRide(int money) throws Exception {
        String[] ended = endedRide("Dana", "Rhea", money);
        drive = new String[]{ended[0], ended[1]};
        rideId = ended[2];
    }

    // from the ride trips through the ride to its payment summary and on to the feedback
    static RideActivity openPaymentAndGoOn(double cost) throws Exception {
        final RideActivity ride = openRide();
        openTrip(ride, "Lake To Hill");
        // Waiting on both the fragment and the bill text makes sure the server's totalCost has
        // loaded before OK is pressed; the text is matched against String.valueOf of a double, so
        // a cost of 50 must read "50.0".
        waitFor(() -> top(ride) instanceof PaymentDetailFrag && text(ride, R.id.etotalBill).equals(String.valueOf(cost)));
        click(ride, R.id.okButton);
        waitFor(() -> top(ride) instanceof Feedback);
        return ride;
    }

    static double balance(String userId) throws Exception {
        // The balance is nested twice in the response, under balance and then balance again.
        return data("GET", "/" + userId + "/greenMoneyBalance", null).getJSONObject("balance").getDouble("balance");
    }

    @Test
    public void theEndedRideIsShownRatedAndPaidInOnePass() throws Exception {
        endedRide(1000);
        JSONObject ended = data("GET", "/trip/rider/" + rideId, null);
        // Confirms the trip is in the state the helper leaves it in (statusCode 4) before the
        // screen is opened.
        assertEquals(4, ended.getInt("statusCode"));

        final RideActivity ride = openPaymentAndGoOn(ended.getDouble("totalCost"));
        assertEquals("Dana Tester", text(ride, R.id.lvName));
        ((RatingBar) view(ride, R.id.ratingBar)).setRating(4);
        ((EditText) view(ride, R.id.eFeedback)).setText("Smooth ride");
        // Completing feedback sends the four-star rating and the text, then the next wait checks
        // that the summary is back with the same bill.
        click(ride, R.id.bComplete);
        waitFor(() -> top(ride) instanceof PaymentDetailFrag && text(ride, R.id.etotalBill).equals(String.valueOf(ended.getDouble("totalCost"))));
        // A zero delta means the driver's stored rating must be exactly the one given here.
        assertEquals(4, data("GET", "/user/" + drive[0], null).getDouble("rating"), 0);
        // getStringSet with a null default would make isEmpty throw, so the set must have been
        // written and then emptied.
        assertTrue(prefs().getStringSet("rideFeedbackDriver", null).isEmpty());
        click(ride, R.id.okButton);
        // The second OK settles the ride; the activity finishing is the sign that this step is
        // done.
        waitFor(ride::isFinishing);
        assertEquals("RIDE_AND_SETTLED", data("GET", "/trip/rider/" + rideId, null).getString("status"));
    }

    @Test
    public void aRiderWhoLeavesTheEndedRideUnratedRatesItsDriverFromTheDashboard() throws Exception {
        endedRide(1000);
        final RideActivity ride = openRide();
        openTrip(ride, "Lake To Hill");
        // Waiting only for the source field, then finishing, leaves the summary before OK is
        // pressed, so no feedback is given inside the ride activity.
        waitFor(() -> top(ride) instanceof PaymentDetailFrag && text(ride, R.id.esource).equals("Lake"));
        ride.finish();

        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The dashboard started the next activity itself; that intent is run as a HostActivity,
        // whose views show the feedback screen.
        final HostActivity feedback = Robolectric.buildActivity(HostActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Both the driver's name and the short route "Lake-Hill" must appear among the texts of
        // the whole window.
        assertTrue(texts(feedback.getWindow().getDecorView()).containsAll(List.of("Dana Tester", "Lake-Hill")));
        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(5);
        feedback.findViewById(R.id.bComplete).performClick();
        waitFor(feedback::isFinishing);
        assertTrue(prefs().getStringSet("rideFeedbackDriver", null).isEmpty());
        assertEquals(5, data("GET", "/user/" + drive[0], null).getDouble("rating"), 0);
    }

    @Test
    public void theRatedRideIsPaidOnlyFromEnoughMoney() throws Exception {
        endedRide(30);
        prefs().edit().putString("feedback_ride", "true").commit(); // rated before, as Feedback stores it
        double cost = data("GET", "/trip/rider/" + rideId, null).getDouble("totalCost");

        final RideActivity ride = openPaymentAndGoOn(cost);
        ((RatingBar) view(ride, R.id.ratingBar)).setRating(5);
        click(ride, R.id.bComplete);
        waitFor(() -> top(ride) instanceof PaymentDetailFrag && text(ride, R.id.etotalBill).equals(String.valueOf(cost)));
        click(ride, R.id.okButton);
        // Paying from a wallet started at 30 must fail here, and the snackbar on OK shows the
        // error while the trip stays RIDE_COMPLETED.
        waitFor(() -> "Error! Try again.".equals(snackbar(view(ride, R.id.okButton))));
        assertEquals("RIDE_COMPLETED", data("GET", "/trip/rider/" + rideId, null).getString("status"));

        // Money is loaded through the API with a nanoTime-based orderId so each load carries its
        // own order id; the same summary is then retried without reopening it.
        data("POST", "/" + prefs().getString("userId", null) + "/loadMoney", new JSONObject().put("amount", 100).put("orderId", "ORDER" + System.nanoTime()));
        click(ride, R.id.okButton);
        waitFor(ride::isFinishing);
        assertEquals("RIDE_AND_SETTLED", data("GET", "/trip/rider/" + rideId, null).getString("status"));
        // Worked: the rider had 30, 100 was loaded, so 130 - cost must remain; the driver's wallet
        // must hold exactly the cost, within 0.001 for double rounding.
        assertEquals(130 - cost, balance(prefs().getString("userId", null)), 0.001);
        assertEquals(cost, balance(drive[0]), 0.001);
        // After settling, riderId is kept as an empty string, unlike cancelling, where the key is
        // gone and reads as null.
        assertEquals("", prefs().getString("riderId", null));
    }
}
