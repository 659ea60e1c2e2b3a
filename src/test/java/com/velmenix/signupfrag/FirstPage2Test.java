/*
 * Tests the corporate branch of the first sign-up screen under Robolectric. That branch has the
 * segment dialog opened from tOption, the company dialog opened from tCorpList, and the cloudUser
 * button, which either moves on to SecondPage or shows a snackbar refusal. The corporate helper
 * takes a fresh activity from SignUpTest.start through picking "Corporates" and, when given, an
 * entity, so the other tests start from that state. Expected values come from the
 * corporateEntities array in backendData and from the static fields of CommonFragment and
 * Constants, where the screen keeps what it accepted.
 */
package com.velmenix.signupfrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.velmenix.AppTest;
import com.velmenix.CommonFragment;
import com.velmenix.Constants;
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
        // The options shown under tOption come from the static FirstPage2.mainList. The test waits
        // for it to have entries before the click, so the dialog is not opened empty.
        waitFor(() -> !FirstPage2.mainList.isEmpty());
        activity.findViewById(R.id.tOption).performClick();
        // The dialog's list view is read only once it has rows, because it is filled from the same
        // loaded data.
        waitFor(() -> dialogList(R.id.ad_listView).size() > 0);

        JSONArray entities = backendData().getJSONArray("corporateEntities");
        // segments gets each distinct segmentName in order of first appearance. companies gets
        // each distinct entityName, but only for entries in "Corporates". For example, two rows
        // for one entity under Corporates add one name, and a row under another segment adds none.
        List<String> segments = new ArrayList<>(), companies = new ArrayList<>();
        for (int i = 0; i < entities.length(); i++) {
            String segment = entities.getJSONObject(i).getString("segmentName");
            if (!segments.contains(segment))
                segments.add(segment);
            if (segment.equals("Corporates") && !companies.contains(entities.getJSONObject(i).getString("entityName")))
                companies.add(entities.getJSONObject(i).getString("entityName"));
        }
        // containsAll only checks that every backend segment is offered, so extra rows in the
        // dialog do not fail the test.
        assertTrue(dialogList(R.id.ad_listView).containsAll(segments));

        pickInDialog(R.id.ad_listView, "Corporates");
        // The company dialog is opened only after a segment is picked, so the list it shows is for
        // "Corporates".
        activity.findViewById(R.id.tCorpList).performClick();
        assertTrue(dialogList(R.id.ad_listView).containsAll(companies));
    }

    /**
     * Returns an activity with "Corporates" picked. A null entity leaves the company unchosen, and
     * corporateChoicesLeftOpenAreRefused relies on that to get "Please Select Your Company".
     */
    static SignUpActivity corporate(String entity) throws Exception {
        SignUpActivity activity = SignUpTest.start();
        activity.findViewById(R.id.tOption).performClick();
        pickInDialog(R.id.ad_listView, "Corporates");
        if (entity != null) {
            activity.findViewById(R.id.tCorpList).performClick();
            pickInDialog(R.id.ad_listView, entity);
        }
        return activity;
    }

    @Test
    public void corporateUserGoesOnWithTheEntityOfHisMailOrEmployeeId() throws Exception {
        SignUpActivity activity = corporate("Initech");
        ((EditText) activity.findViewById(R.id.eCorpEmailID)).setText("peter");
        activity.findViewById(R.id.cloudUser).performClick();
        assertTrue(SignUpTest.screen(activity) instanceof SecondPage);
        assertEquals("CORP04 Initech peter@initech.example", CommonFragment.companyName + " " + CommonFragment.entityName + " " + CommonFragment.corpEmailID);
        assertTrue(Constants.isCorporateUser);

        activity = corporate("Globex Systems");
        activity.findViewById(R.id.tCorpDomain).performClick();
        // Choosing "Employee ID" under tCorpDomain turns eCorpEmailID into an employee-ID field.
        // The expectation shows corpEmpID filled and corpEmailID left empty, which is why the
        // string ends with a space.
        pickInDialog(R.id.ad_listView, "Employee ID");
        ((EditText) activity.findViewById(R.id.eCorpEmailID)).setText("GX-4411");
        activity.findViewById(R.id.cloudUser).performClick();
        assertTrue(SignUpTest.screen(activity) instanceof SecondPage);
        assertEquals("CORP03 GX-4411 ", CommonFragment.companyName + " " + CommonFragment.corpEmpID + " " + CommonFragment.corpEmailID);
    }

    @Test
    public void corporateChoicesLeftOpenAreRefused() throws Exception {
        SignUpActivity activity = SignUpTest.start();
        View next = activity.findViewById(R.id.cloudUser);
        next.performClick();
        // With no segment picked at all, the refusal points non-corporate users to "Others".
        assertEquals("If you are not a corporate employee please select 'Others'", SignUpTest.message(next));

        activity = corporate(null);
        next = activity.findViewById(R.id.cloudUser);
        next.performClick();
        assertEquals("Please Select Your Company", SignUpTest.message(next));

        activity = corporate("Acme Software"); // two mail suffixes: one must be picked
        next = activity.findViewById(R.id.cloudUser);
        ((EditText) activity.findViewById(R.id.eCorpEmailID)).setText("wile");
        next.performClick();
        assertEquals("Please select email suffix", SignUpTest.message(next));

        activity = corporate("Globex Systems");
        next = activity.findViewById(R.id.cloudUser);
        activity.findViewById(R.id.tCorpDomain).performClick();
        pickInDialog(R.id.ad_listView, "Employee ID");
        // Employee ID is chosen but the field is left empty, so it is the ID that gets refused.
        next.performClick();
        assertEquals("Please enter employee id", SignUpTest.message(next));

        activity = corporate("Initech");
        next = activity.findViewById(R.id.cloudUser);
        ((EditText) activity.findViewById(R.id.eCorpEmailID)).setText("");
        next.performClick();
        assertEquals("Please enter prefix of mail id", SignUpTest.message(next));
        assertTrue(SignUpTest.screen(activity) instanceof FirstPage2);
    }
}
