/*
 * Drives sign-up and sign-in end to end under Robolectric against the backend. start clears the
 * "Green Pool" preferences and opens SignUpActivity, toSecondPage picks "Others", toThirdPage
 * signs in through a social button, and fillThirdPage, fillFourthPage and rank fill the later
 * fragments in turn. Each helper therefore expects the screen the one before it leaves. The
 * signed-in person is read from a properties file named by the velmenix.signin system property,
 * which the After method clears after each test. Results are checked in the shared preferences, in
 * static CommonFragment fields, and in the profile fetched back from the backend with the stored
 * user id and token.
 */
package com.velmenix.signupfrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velmenix.AppTest;
import com.velmenix.CommonFragment;
import com.velmenix.CongratsActivity;
import com.velmenix.Dashboard;
import com.velmenix.MapActivity;
import com.velmenix.R;
import com.velmenix.SignUpActivity;
import com.velmenix.jsonresponse.ServiceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

// Sign-up and sign-in from the start: the social sign-in, the personal and ID details, the preferences and the registration
public class SignUpTest extends AppTest {

    // the sign-in stand-ins answer with this person from now on
    static String signInAs(String email) throws Exception {
        // Each call writes a new temporary file and points the system property at it. The email is
        // returned so that calls can be nested, as in signInAs(freshEmail()).
        File file = File.createTempFile("signin", ".properties");
        // The id comes from System.nanoTime, so it differs on every call even when the email is
        // reused.
        Files.write(file.toPath(), ("firstName=Mira\nlastName=Sandoval\nid=" + System.nanoTime() + "\nemail=" + email
                + "\nlink=https://www.facebook.com/mira\n").getBytes("UTF-8"));
        System.setProperty("velmenix.signin", file.getPath());
        return email;
    }

    @After
    public void signInAsTheDefaultPersonAgain() {
        // Without clearing, the person set by one test would still be the one signed in during the
        // next test.
        System.clearProperty("velmenix.signin");
    }

    static String freshEmail() {
        return "mira" + System.nanoTime() + "@mail.example";
    }

    static SharedPreferences sp() {
        // Mode 0 is Context.MODE_PRIVATE. The name must be the file the app writes, because the
        // tests read userId, tokenId, loggedIn, corpUser, isCarOwner and route from it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0);
    }

    static Fragment screen(SignUpActivity activity) {
        // Idling the main looper first lets pending fragment transactions commit; otherwise
        // findFragmentById could still return the previous page.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // the snackbar's text, once it has gone again
    static String message(View view) {
        // The text is read before idling, because idling five seconds lets the bar time out. That
        // also keeps one message from still showing at the next check.
        String text = snackbar(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }

    // the activity it started last
    static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so calling it again
        // returns a later start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static String dialogText(int id) {
        // Always reads from the most recently shown dialog, so it must be called before any other
        // dialog opens.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static void grant(String... permissions) {
        // Grants at the application level, so permission checks made afterwards see them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    // the device's answer to the permissions the screen asked for last
    static void answerPermissions(Activity activity, boolean allow) {
        // Robolectric sends requestPermissions through an activity started for a result. The
        // prompt intent is taken from that queue and answered with the name and result extras the
        // platform reads back.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granting before the result is delivered means a permission check inside the callback
        // agrees with the reported outcome.
        if (allow)
            grant(asked);
        // One result per asked name, all the same. For example, two names with allow false give
        // {-1, -1}, PERMISSION_DENIED being -1.
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    // the signed-in user's profile as the backend keeps it
    static JSONObject profile() throws Exception {
        // Looks up the user whose userId and tokenId sign-up or sign-in left in the preferences,
        // and returns the "data" object of the response.
        return new JSONObject(new ServiceHandler().serviceCall("https://api.carpool.example/api/v1/user/" + sp().getString("userId", null),
                ServiceHandler.GET, sp().getString("tokenId", null), null)).getJSONObject("data");
    }

    static SignUpActivity start() throws Exception {
        // commit writes synchronously, so the activity built next starts with no logged-in user
        // and no flags left by earlier tests.
        sp().edit().clear().commit();
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        waitFor(() -> !FirstPage2.mainList.isEmpty());
        return activity;
    }

    // a cloud user goes on to the social sign-in
    static SignUpActivity toSecondPage() throws Exception {
        SignUpActivity activity = start();
        activity.findViewById(R.id.tOption).performClick();
        waitFor(() -> dialogList(R.id.ad_listView).size() > 0);
        // "Others" is the non-corporate choice. The assertion below makes a failure show up here
        // rather than in a later step.
        pickInDialog(R.id.ad_listView, "Others");
        activity.findViewById(R.id.cloudUser).performClick();
        assertTrue(screen(activity) instanceof SecondPage);
        return activity;
    }

    // a new user signs in with the service and is asked for the personal details; the phone's number is given
    // only when there is one
    static SignUpActivity toThirdPage(SignUpActivity activity, int service, String phoneNumber) throws Exception {
        activity.findViewById(service).performClick();
        waitFor(() -> screen(activity) instanceof ThirdPage);
        // The line number is set before the permission prompt is answered, so it is in place when
        // the granted result is handled.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number(phoneNumber);
        // The prompt is allowed only when a number is given. With null it is refused, and
        // fillThirdPage then types a number itself.
        answerPermissions(activity, phoneNumber != null);
        return activity;
    }

    static SignUpActivity toThirdPage() throws Exception {
        // LinkedIn and no phone number are the defaults for tests that only need the third page.
        return toThirdPage(toSecondPage(), R.id.linkedInInt, null);
    }

    static void fillThirdPage(SignUpActivity activity) throws Exception {
        activity.findViewById(R.id.eDOB).performClick();
        // The year picked is the current year minus 30, so the age stays the same whenever the
        // test runs.
        pickInDialog(R.id.ad_listView, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 30));
        activity.findViewById(R.id.eGender).performClick();
        pickInDialog(R.id.ad_listView, "Female");
        // The mobile is typed only when empty, so a number read from the device is kept;
        // newUserSignsUpAndReachesTheDashboard checks for 9876543210.
        if (((EditText) activity.findViewById(R.id.emobile)).getText().length() == 0)
            ((EditText) activity.findViewById(R.id.emobile)).setText("9876543210");
        activity.findViewById(R.id.nextPage3).performClick();
        // Idling lets the move to the next page commit before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the picture the camera or the crop screen writes
    static void writeImage(Uri uri) throws Exception {
        // The URI's path is opened as a local file, and a 40 by 30 PNG is written there so the app
        // has a real image to read.
        try (OutputStream out = new FileOutputStream(uri.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // the camera or the gallery gives a picture, the crop screen crops it
    static void answerPicture(SignUpActivity activity, boolean camera) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
            // The camera writes to the URI the app put in EXTRA_OUTPUT, so the result carries no
            // data intent.
            writeImage((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            shadow.receiveResult(asked, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
            // A gallery pick instead answers with a content URI in the intent's data.
            shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/31")));
        }
        // The crop request must follow the picture result. If no crop was started,
        // getNextStartedActivityForResult gives null and this line throws.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(cropped);
        // The cropped file is written before the result is delivered, and its URI is also passed
        // back in EXTRA_OUTPUT.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
    }

    // the device's media store, which scans the file a camera intent names as its output, and its contacts: one
    // person with a phone number
    public static class Device extends ContentProvider {
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are the contacts names for id, phone flag and number. Row id 7 matches
            // the contact picked in fillFourthPage, and "+91 91234 56780" comes back in the
            // profile as emergencyNumber 9123456780.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "has_phone_number", "data1"});
            cursor.addRow(new Object[]{"7", "1", "+91 91234 56780"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not kept: insert gives null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void fillFourthPage(SignUpActivity activity) throws Exception {
        // Granting up front keeps the camera, storage and contacts actions from raising prompts
        // that this helper does not answer.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // Registering these authorities makes media scans and contact lookups reach Device.
        Robolectric.setupContentProvider(Device.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);
        activity.findViewById(R.id.iProfileImg).performClick();
        pickInDialog(R.id.ad_listView, "Take Photo");
        answerPicture(activity, true);
        // The PAN field is typed in only when shown; corporateUserSignsUpWithHisEntityAndNoPan
        // checks that it is hidden for a corporate user.
        if (activity.findViewById(R.id.ePanCard).isShown())
            ((EditText) activity.findViewById(R.id.ePanCard)).setText("ABCPM1234K");
        activity.findViewById(R.id.eEmergencymobile).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The contact picker answers with Device's contact id 7, so the emergency number comes
        // from its query row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // r1 is the choice after which the backend profile reports isCarOwner true.
        activity.findViewById(R.id.r1).performClick();
        activity.findViewById(R.id.bNext).performClick();
        assertTrue(screen(activity) instanceof PreferenceFrag);
    }

    /**
     * The four ranking slots in order; rank uses from + i as the index.
     */
    static final int[] RANKS = {R.id.t_sel_firstBy, R.id.t_sel_followedBy, R.id.t_sel_thenBy, R.id.t_sel_finallyBy};

    // ranks the preferences from the given one on
    static void rank(SignUpActivity activity, int from, String... preferences) {
        // from plus the number of preferences must not exceed four, or the array index goes out of
        // bounds. For example, rank(activity, 1, three names) uses slots 1 to 3.
        for (int i = 0; i < preferences.length; i++) {
            activity.findViewById(RANKS[from + i]).performClick();
            pickInDialog(R.id.ad_listView, preferences[i]);
        }
    }

    @Test
    public void newUserSignsUpAndReachesTheDashboard() throws Exception {
        // A first user is signed up only so that its myCode can be entered below as Mira's
        // referral code.
        signUp("Asha", false);
        String referral = profile().getString("myCode");
        String email = signInAs(freshEmail());
        SignUpActivity activity = toThirdPage(toSecondPage(), R.id.linkedInInt, "+91 98765 43210");
        // The third page comes prefilled from the sign-in person and the device line. "+91 98765
        // 43210" is shown as 9876543210.
        assertEquals("Mira Sandoval " + email + " 9876543210", String.join(" ", ((TextView) activity.findViewById(R.id.eFirstName)).getText(),
                ((TextView) activity.findViewById(R.id.eLastName)).getText(), ((TextView) activity.findViewById(R.id.eEmailID)).getText(),
                ((TextView) activity.findViewById(R.id.emobile)).getText()));
        fillThirdPage(activity);
        assertTrue(screen(activity) instanceof FourthPage);
        fillFourthPage(activity);

        // Ranking gender, location and age leaves company for the last slot, so the profile reads
        // genderPref 1, locationPref 2, agePref 3, companyPref 4.
        rank(activity, 0, "My Gender", "My Location", "My Age Group");
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.i_home).performClick();
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The map picker is built from the very intent the sign-up screen started, so its result
        // can be handed back by hand.
        MapActivity picker = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        ((EditText) picker.findViewById(R.id.eAreaName)).setText("Koramangala");
        ((EditText) picker.findViewById(R.id.eCity)).setText("Bengaluru");
        ((EditText) picker.findViewById(R.id.eState)).setText("Karnataka");
        ((EditText) picker.findViewById(R.id.eLatitude)).setText("");
        picker.findViewById(R.id.bDone).performClick();
        // An empty latitude is refused on the field itself and the picker does not finish.
        assertEquals("Enter a number", ((EditText) picker.findViewById(R.id.eLatitude)).getError().toString());
        ((EditText) picker.findViewById(R.id.eLatitude)).setText("12.93");
        ((EditText) picker.findViewById(R.id.eLongitude)).setText("77.62");
        picker.findViewById(R.id.bDone).performClick();
        // The picker's result code and intent are passed back as the sign-up screen's activity
        // result.
        shadowOf(activity).receiveResult(map, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Koramangala", ((TextView) activity.findViewById(R.id.t_homeName)).getText().toString());

        activity.findViewById(R.id.t_ch_terms).performClick();
        String terms = shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webTerm)).getLastLoadedUrl();
        // The page loaded in the terms dialog's WebView is fetched again through ServiceHandler to
        // check its content.
        assertTrue(new ServiceHandler().serviceCall(terms, ServiceHandler.GET, "", null).contains("Terms and conditions"));
        ShadowDialog.getLatestDialog().findViewById(R.id.termOk).performClick();
        ((CheckBox) activity.findViewById(R.id.ch_terms)).setChecked(true);
        ((EditText) activity.findViewById(R.id.eReferCode)).setText(referral);
        activity.findViewById(R.id.savepref).performClick();
        // Saving finishes the activity only after the backend answers, hence the wait.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CongratsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(sp().getBoolean("loggedIn", false));

        JSONObject user = profile();
        assertEquals(email, user.getString("email"));
        assertEquals("Mira Sandoval Female 9876543210", user.getString("fname") + " " + user.getString("lname") + " "
                + user.getString("gender") + " " + user.getString("mobileNumber"));
        // The PAN was typed in upper case, and the emergency number is Device's contact number
        // with its prefix and spaces removed.
        assertEquals("linkedin ABCPM1234K 9123456780 " + referral, user.getString("provider") + " " + user.getString("panCard")
                + " " + user.getString("emergencyNumber") + " " + user.getString("referredBy"));
        assertEquals("1 2 3 4", user.getString("genderPref") + " " + user.getString("locationPref") + " "
                + user.getString("agePref") + " " + user.getString("companyPref"));
        assertEquals("Koramangala Bengaluru", user.getJSONObject("myLoc").getString("areaName") + " " + user.getJSONObject("myLoc").getString("city"));
        assertTrue(user.getBoolean("profileImageStatus") && user.getBoolean("isCarOwner"));
        // The preferences keep isCarOwner as the string "true", not as a boolean.
        assertEquals("true", sp().getString("isCarOwner", null));

        CongratsActivity congrats = Robolectric.buildActivity(CongratsActivity.class, next).setup().get();
        congrats.findViewById(R.id.bContinue).performClick();
        assertEquals(Dashboard.class.getName(), started(congrats));
    }

    @Test
    public void corporateUserSignsUpWithHisEntityAndNoPan() throws Exception {
        signInAs(freshEmail());
        // Google sign-in follows the corporate pick, so provider is googleplus and the entity
        // fields come from FirstPage2.
        SignUpActivity activity = FirstPage2Test.corporate("Initech");
        ((EditText) activity.findViewById(R.id.eCorpEmailID)).setText("peter");
        activity.findViewById(R.id.cloudUser).performClick();
        assertTrue(screen(activity) instanceof SecondPage);
        toThirdPage(activity, R.id.googleInt, null);
        fillThirdPage(activity);
        assertFalse(activity.findViewById(R.id.ePanCard).isShown());
        fillFourthPage(activity);

        TextView company = (TextView) activity.findViewById(R.id.t_sel_firstBy);
        // A corporate user's first slot is already "My Company".
        assertEquals("My Company", company.getText().toString());
        company.performClick();
        // Clicking that fixed slot only shows a refusal and leaves it unchanged.
        assertEquals("You cannot change this preference since you are a corporate user", message(company));
        // Ranking starts at slot 1 because slot 0 is fixed: company 1, age 2, gender 3, location
        // 4.
        rank(activity, 1, "My Age Group", "My Gender", "My Location");
        ((CheckBox) activity.findViewById(R.id.ch_terms)).setChecked(true);
        activity.findViewById(R.id.savepref).performClick();
        waitFor(activity::isFinishing);
        assertTrue(sp().getBoolean("corpUser", false));

        JSONObject user = profile();
        assertEquals("googleplus CORP04 Initech peter@initech.example", user.getString("provider") + " "
                + user.getString("entityCode") + " " + user.getString("entityName") + " " + user.getString("corpEmailId"));
        assertTrue(user.getBoolean("isCorpUser") && user.getBoolean("corpEmailStatus") && !user.getBoolean("pancardStatus"));
        assertEquals("1 2 3 4", user.getString("companyPref") + " " + user.getString("agePref") + " "
                + user.getString("genderPref") + " " + user.getString("locationPref"));
    }

    @Test
    public void knownUsersSignInThroughEachServiceAndABlockedOneIsTold() throws Exception {
        // The second user is signed up with true, and later only that user is expected to be a car
        // owner. Email, id and token are kept to compare after signing in again.
        String riderId = signUp("Kiran", false), rider = profile().getString("email"), riderToken = sp().getString("tokenId", null);
        String driverId = signUp("Ravi", true), driver = profile().getString("email"), driverToken = sp().getString("tokenId", null);
        int[] services = {R.id.facebookInt, R.id.linkedInInt, R.id.googleInt};
        String[] emails = {rider, driver, rider}, ids = {riderId, driverId, riderId}, tokens = {riderToken, driverToken, riderToken};
        // Each service signs in one of the known people: rider, driver, rider. The loop expects
        // the ids and tokens stored at sign-up.
        for (int i = 0; i < services.length; i++) {
            signInAs(emails[i]);
            SignUpActivity activity = toSecondPage();
            activity.findViewById(services[i]).performClick();
            waitFor(activity::isFinishing);
            assertEquals(Dashboard.class.getName(), started(activity));
            assertEquals(ids[i] + " " + tokens[i], sp().getString("userId", null) + " " + sp().getString("tokenId", null));
            boolean owner = ids[i].equals(driverId);
            assertEquals(String.valueOf(owner), sp().getString("isCarOwner", null));
            // route is expected in the preferences exactly when the user is the car owner.
            assertEquals(owner, sp().contains("route")); // a car owner's routes are loaded
            // The default true for corpUser makes this fail unless the key exists and is false.
            assertTrue(sp().getBoolean("loggedIn", false) && !sp().getBoolean("corpUser", true));
        }

        signInAs("blocked.user@example.com");
        SignUpActivity activity = toSecondPage();
        activity.findViewById(R.id.linkedInInt).performClick();
        // The wait is for a showing dialog that has the t_info view, since other dialogs may
        // appear first.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.t_info) != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(R.id.t_info).contains("has been blocked"));
        // A blocked user stays on the screen and is not marked logged in.
        assertFalse(activity.isFinishing() || sp().getBoolean("loggedIn", false));
    }

    @Test
    public void personalDetailsAreChecked() throws Exception {
        // The address has no "@", so the e-mail check on the third page must refuse it.
        signInAs("mira.at.mail.example");
        SignUpActivity activity = toThirdPage();
        View email = activity.findViewById(R.id.eEmailID);
        // CustomTextWatcher marks the e-mail that is no e-mail
        assertEquals(R.drawable.red_stroke, shadowOf(email.getBackground()).getCreatedFromResId());
        ((EditText) activity.findViewById(R.id.eFirstName)).setText("");
        activity.findViewById(R.id.nextPage3).performClick();
        // The snackbar can be read through any view of the activity, so the e-mail field serves
        // here.
        assertEquals("Please fill all the required fields", message(email));
        // Each empty required field gets the red stroke, not only the one that was cleared.
        for (int id : new int[]{R.id.eFirstName, R.id.eDOB, R.id.eGender, R.id.emobile})
            assertEquals(R.drawable.red_stroke, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
        ((EditText) activity.findViewById(R.id.eFirstName)).setText("Mira");
        fillThirdPage(activity);
        // Once every other field is filled, only the bad e-mail is left to be refused, and the
        // screen stays on ThirdPage.
        assertEquals("Please enter a valid email id", message(email));
        assertTrue(screen(activity) instanceof ThirdPage);
    }

    @Test
    public void idDetailsAreChecked() throws Exception {
        signInAs(freshEmail());
        SignUpActivity activity = toThirdPage();
        fillThirdPage(activity);
        View next = activity.findViewById(R.id.bNext);
        next.performClick();
        assertEquals("Please fill all the required fields", message(next));
        assertEquals(R.drawable.red_stroke, shadowOf(activity.findViewById(R.id.ePanCard).getBackground()).getCreatedFromResId());
        ((EditText) activity.findViewById(R.id.ePanCard)).setText("ABC1234");
        ((TextView) activity.findViewById(R.id.eEmergencymobile)).setText("9123456780");
        next.performClick();
        assertEquals("Please enter a valid PAN", message(next));
        ((EditText) activity.findViewById(R.id.ePanCard)).setText("abcpm1234k");
        next.performClick();
        assertEquals("Please add your profile picture", message(next));

        // the camera permission, once refused, is explained before it is asked again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.iProfileImg).performClick();
        assertEquals("Camera Permission Denied", dialogText(R.id.t_info1));
        // Cancelling the explanation dialog still leads to the camera permission request, as the
        // assertion below checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.bCancel).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Storage is granted beforehand, so allowing the request makes both the camera and storage
        // permissions held.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissions(activity, true);
        pickInDialog(R.id.ad_listView, "Choose from Gallery");
        answerPicture(activity, false);
        // After the crop, ProfileImgPath names a file that exists.
        assertTrue(new File(CommonFragment.ProfileImgPath).isFile());

        next.performClick();
        // The profile picture now passes, so the next refusal is for the unselected option.
        assertEquals("Please select any one option", message(next));
        activity.findViewById(R.id.LL_r3).performClick();
        next.performClick();
        assertTrue(screen(activity) instanceof PreferenceFrag);
        assertEquals("ABCPM1234K", CommonFragment.pancard);
    }

    @Test
    public void preferencesAreCheckedAndARefusedPromoCodeCanBeLeftOut() throws Exception {
        signInAs(freshEmail());
        SignUpActivity activity = toThirdPage();
        fillThirdPage(activity);
        fillFourthPage(activity);
        View save = activity.findViewById(R.id.savepref);
        save.performClick();
        // Saving with nothing ranked is refused, and the first slot is marked in red.
        assertEquals("Please Select Different Rankings !!", message(save));
        assertEquals(R.drawable.red_stroke, shadowOf(activity.findViewById(R.id.t_sel_firstBy).getBackground()).getCreatedFromResId());
        // Location first, age second and gender third give genderPref 3, locationPref 1, agePref
        // 2, as the final assertion expects.
        rank(activity, 0, "My Location", "My Age Group", "My Gender");
        save.performClick();
        assertEquals("Accept terms and conditions", message(save));

        ((CheckBox) activity.findViewById(R.id.ch_terms)).setChecked(true);
        // t_promo is clicked before eReferCode is typed in.
        activity.findViewById(R.id.t_promo).performClick();
        ((EditText) activity.findViewById(R.id.eReferCode)).setText("NOSUCHCODE");
        save.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.b_submit) != null);
        assertEquals("Invalid promo code. Do you want to proceed sign up without promo code?", dialogText(R.id.info));
        // Going on without the code still completes sign-up, and the profile keeps an empty
        // promoCode.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_submit).performClick();
        waitFor(activity::isFinishing);
        assertEquals(CongratsActivity.class.getName(), started(activity));
        JSONObject user = profile();
        assertEquals("", user.getString("promoCode"));
        assertEquals("3 1 2", user.getString("genderPref") + " " + user.getString("locationPref") + " " + user.getString("agePref"));
    }
}
