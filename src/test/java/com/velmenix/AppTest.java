package com.velmenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.velmenix.jsonresponse.ServiceHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

// What the tests share: they run the app's own screens against the backend stand-in, which .ci/run starts.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    // lets the main looper run until the condition holds (the backend answers on AsyncTask threads)
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after twenty seconds. The condition is checked after each idle, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // The pause gives the AsyncTask threads time to post their results to the looper.
            Thread.sleep(20);
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only text views that are shown and not empty are kept. Children of a hidden group are
        // still walked, but they fail isShown.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    // the texts of the rows of the list in the newest dialog
    public static List<String> dialogList(int listId) {
        // Reads only the latest dialog. If there is no dialog or no such list, the call fails with
        // a NullPointerException.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(listId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    public static void pickInDialog(int listId, String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                // The row view is made fresh by the adapter, and its position is passed as the id.
                // The idle then runs what the click posted.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(item + " is not in the list");
    }

    // the snackbar queue is the app process's: a snackbar a former test left showing would hold the next ones back
    @Before
    public void newSnackbarQueue() {
        emptySnackbarQueue();
    }

    static void emptySnackbarQueue() {
        // Clearing the manager's static instance drops its queue along with any snackbar still
        // held in it.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppTest.class.getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    // the text of the snackbar shown in the view's window; it is read and swiped away, so the next one shows at once
    public static String snackbar(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) root.getRootView().findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is shown in that window.
        if (text == null)
            return null;
        // The view two levels above the text is taken as the bar. Removing it takes it off the
        // screen without waiting for its timeout.
        View bar = (View) text.getParent().getParent();
        ((ViewGroup) bar.getParent()).removeView(bar);
        emptySnackbarQueue();
        return text.getText().toString();
    }

    public static JSONObject backendData() throws Exception {
        // The path is relative to the working directory of the test run.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), "UTF-8"));
    }

    // registers a new user with the backend as CommonFragment.userSignUp() does, and signs in as SecondPage stores it;
    // answers the new user's id
    public static String signUp(String firstName, boolean carOwner) throws Exception {
        ServiceHandler sh = new ServiceHandler();
        // nanoTime makes each email new, so a test can sign up the same first name more than once.
        String email = firstName.toLowerCase() + System.nanoTime() + "@mail.example";
        sh.setParameters(new String[]{"firstName", "lastName", "email", "mobile", "dob", "gender", "isCarOwner", "myLocations"},
                new String[]{firstName, "Tester", email, "9876543210", "1990", "Female", String.valueOf(carOwner),
                        "[{\"myLocName\":\"Home\",\"latitude\":12.9716,\"longitude\":77.5946,\"areaName\":\"MG Road\",\"city\":\"Bengaluru\",\"state\":\"Karnataka\"}]"});
        // "data" must hold userId, token and isCarOwner, since getString throws a JSONException
        // when a key is absent.
        JSONObject data = new JSONObject(sh.serviceCallWithFile("https://api.rideshare.example/api/v1/userSignUp", "", null)).getJSONObject("data");
        // commit writes before returning, so screens built right after see the user as signed in.
        // Each call replaces the user signed in before.
        RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).edit()
                .putString("userId", data.getString("userId")).putString("tokenId", data.getString("token"))
                .putString("isCarOwner", data.getString("isCarOwner")).putBoolean("loggedIn", true)
                .putBoolean("location", true).commit();
        return data.getString("userId");
    }
}
