package com.velmenix.signupfrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.velmenix.AppTest;
import com.velmenix.R;
import com.velmenix.SignUpActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstPage2Test extends AppTest {

    @Test
    public void startOffersTheCorporateEntitiesOfTheBackend() throws Exception {
        final SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        waitFor(() -> !FirstPage2.mainList.isEmpty());
        activity.findViewById(R.id.tOption).performClick();
        waitFor(() -> dialogList(R.id.ad_listView).size() > 0);

        JSONArray entities = backendData().getJSONArray("corporateEntities");
        List<String> segments = new ArrayList<>(), companies = new ArrayList<>();
        for (int i = 0; i < entities.length(); i++) {
            String segment = entities.getJSONObject(i).getString("segmentName");
            if (!segments.contains(segment))
                segments.add(segment);
            if (segment.equals("Corporates") && !companies.contains(entities.getJSONObject(i).getString("entityName")))
                companies.add(entities.getJSONObject(i).getString("entityName"));
        }
        assertTrue(dialogList(R.id.ad_listView).containsAll(segments));

        pickInDialog(R.id.ad_listView, "Corporates");
        activity.findViewById(R.id.tCorpList).performClick();
        assertTrue(dialogList(R.id.ad_listView).containsAll(companies));
    }

    @Test
    public void corporateMailLeftEmptyIsRefused() throws Exception {
        final SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        waitFor(() -> !FirstPage2.mainList.isEmpty());
        activity.findViewById(R.id.tOption).performClick();
        pickInDialog(R.id.ad_listView, "Corporates");
        activity.findViewById(R.id.tCorpList).performClick();
        pickInDialog(R.id.ad_listView, "Initech");
        ((EditText) activity.findViewById(R.id.eCorpEmailID)).setText("");
        View next = activity.findViewById(R.id.cloudUser);
        next.performClick();
        assertEquals("Please enter prefix of mail id", snackbar(next));
    }
}
