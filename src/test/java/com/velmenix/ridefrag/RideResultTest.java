/*
 * Checks the screen of drives that match a rider's trip. Twenty-one car owners offer drives along
 * the route at nine tomorrow, one more offers a drive three hours later and one drives the
 * opposite way. The list must show twenty drives with a footer, then all twenty-one with no footer
 * once the footer is clicked. After a driver cancels, refreshing through the swipe listener must
 * leave twenty rows without that drive.
 */
package com.velmenix.ridefrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.velmenix.R;
import com.velmenix.RideActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RideResultTest extends RideTestBase {

    /**
     * Footer rows are left out, so the sizes compared below count drives only.
     */
    static List<String> rows(RideActivity ride) {
        ListView list = (ListView) view(ride, R.id.listView1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
            names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    @Test
    public void theDrivesOnTheWayAreFoundPageByPage() throws Exception {
        double[] from = place(), to = near(from, 0.05, 0.05);
        LocalDateTime nineTomorrow = LocalDateTime.now().plusDays(1).withHour(9).withMinute(0);
        List<String[]> drives = new ArrayList<>();
        // Drive i starts i minutes after nine, with both ends 0.005 degrees of longitude off the
        // rider's points.
        for (int i = 1; i <= 21; i++)
            drives.add(offerDrive("Dev" + i, near(from, -0.005, 0), near(to, 0.005, 0), nineTomorrow.plusMinutes(i)));
        offerDrive("Late", from, to, nineTomorrow.plusHours(3));
        offerDrive("Elsewhere", to, from, nineTomorrow);
        String userId = rider("Ruth", false, 0);
        askRide(userId, from, to, "Lake", "Hill", nineTomorrow);

        final RideActivity ride = openRide();
        openTrip(ride, "Lake To Hill");
        waitFor(() -> view(ride, R.id.bMatches) != null && view(ride, R.id.bMatches).isShown());
        click(ride, R.id.bMatches);
        waitFor(() -> top(ride) instanceof RideResult && rows(ride).size() == 20);
        assertEquals(1, ((ListView) view(ride, R.id.listView1)).getFooterViewsCount());

        ((ListView) view(ride, R.id.listView1)).getAdapter().getView(20, null, null).performClick();
        waitFor(() -> rows(ride).size() == 21);
        assertEquals(0, ((ListView) view(ride, R.id.listView1)).getFooterViewsCount());
        for (int i = 1; i <= 21; i++)
            assertTrue(rows(ride).contains("Dev" + i + " Tester"));

        // a driver calls the drive off; pulling the list down shows what is left
        data("PUT", "/trip/driver/" + drives.get(0)[1] + "/cancel", new JSONObject());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(ride, R.id.swipe);
        // The listener is read from the private mListener field so the refresh can be started as a
        // pull-down would start it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Advances the main looper by 500 ms so that work the refresh posts with a delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> rows(ride).size() == 20 && !rows(ride).contains("Dev1 Tester"));
        assertEquals(0, ((ListView) view(ride, R.id.listView1)).getFooterViewsCount());
    }
}
