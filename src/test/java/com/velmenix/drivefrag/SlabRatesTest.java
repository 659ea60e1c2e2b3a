/*
 * Checks that the slab rates screen lists the cost slabs of the backend's data, reached two ways:
 * by choosing the slab scheme while adding a trip, and from the cost info of a drive already
 * offered. slabs builds the expected rows from the backend's costSlabs array, and shown opens
 * SlabRateActivity with the intent the drive activity started, waits for its list adapter and
 * reads each row's distance and rupee text. Each test compares the two lists in order.
 */
package com.velmenix.drivefrag;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velmenix.DriveActivity;
import com.velmenix.R;
import com.velmenix.SlabRateActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SlabRatesTest extends DriveTestBase {

    // the slabs of the backend's data as the slab rates screen shows them
    static List<String> slabs() throws Exception {
        JSONArray slabs = backendData().getJSONArray("costSlabs");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < slabs.length(); i++) {
            JSONObject slab = slabs.getJSONObject(i);
            // Start, end and cost are read as doubles, so a slab from 0 to 5 costing 50 reads "0.0
            // - 5.0 kms ₹ 50.0"; only the last slab gets " per km", as it alone is charged by
            // distance.
            rows.add(slab.getDouble("start") + " - " + slab.getDouble("end") + " kms ₹ " + slab.getDouble("cost")
                    + (i == slabs.length() - 1 ? " per km" : ""));
        }
        return rows;
    }

    // the rows the slab rates screen opened from the activity shows
    static List<String> shown(DriveActivity activity) throws Exception {
        Intent intent = started(activity, SlabRateActivity.class);
        final SlabRateActivity screen = Robolectric.buildActivity(SlabRateActivity.class, intent).setup().get();
        // The adapter is set only once the screen has its data, so the rows are read after this
        // wait; any sooner, getAdapter would still be null.
        waitFor(() -> ((ListView) screen.findViewById(R.id.listView1)).getAdapter() != null);
        ListView list = (ListView) screen.findViewById(R.id.listView1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter builds each row view afresh with no recycled view, and the distance and
            // rupee texts are joined with a space to match the format slabs produces.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.lvDistance)).getText() + " " + ((TextView) row.findViewById(R.id.lvRupees)).getText());
        }
        return rows;
    }

    @Test
    public void theSlabRatesOfTheChosenCostSchemeAreShown() throws Exception {
        carOwner("Maya");
        final DriveActivity activity = openDrive();
        click(activity, R.id.bAddTrip);
        waitFor(() -> top(activity) instanceof DriveNowFrag);
        click(activity, R.id.tPayment);
        // Tapping the payment field opens a dialog, and its list must exist before an entry can be
        // picked from it.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ad_listView) != null);
        pickInDialog(R.id.ad_listView, "Slab rates");
        assertEquals("Slab rates will be applied for each riders in the car", ((TextView) view(activity, R.id.tCostInfo)).getHint());
        click(activity, R.id.i_ques);
        assertEquals(slabs(), shown(activity));
    }

    @Test
    public void theCurrentDrivesSlabRatesAreLoadedWhenNotYetKnown() throws Exception {
        carOwner("Nila");
        // One drive is offered and then opened by its trip name, so its cost info opens the screen
        // without the scheme being chosen in this test.
        offered(1);
        DriveActivity activity = openDrive();
        openTrip(activity, "Office To Gym");
        click(activity, R.id.ll_CostInfo);
        assertEquals(slabs(), shown(activity));
    }
}
