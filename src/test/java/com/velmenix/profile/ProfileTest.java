/*
 * Drives the profile screens of ProfileActivity, opened from the Dashboard, and checks both what
 * they show and what reaches the backend: photo and home location, car details and pictures, saved
 * places and routes, the mobile number and its code, the referral code, the trust meter,
 * deactivation, and the schedule and slab rate entries. newProcess resets the statics the screens
 * share before each test, and openProfile builds the activity anew each time it is called. click
 * idles the main looper after each tap so fragment changes and posted work finish before the next
 * step. answerPicture plays the camera, gallery and crop screens, and backend reads the stored
 * data to confirm what was saved.
 */
package com.velmenix.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.facebook.login.LoginManager;
import com.velmenix.AppTest;
import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.Dashboard;
import com.velmenix.MapActivity;
import com.velmenix.MapRouteActivity;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.ScheduleActivity;
import com.velmenix.SlabRateActivity;
import com.velmenix.camera.ViewPicture;
import com.velmenix.drivefrag.DriveNowFrag;
import com.velmenix.jsonresponse.ServiceHandler;
import com.velmenix.ridefrag.RideFirstFrag;
import com.velmenix.utilities.MapRouteActivity2;
import com.velmenix.utilities.MapToAddLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The profile jobs, from the Profile button of the Dashboard through the profile screens, against the backend stand-in
public class ProfileTest extends AppTest {
    /**
     * The controller of the open profile is kept so tests can pause and resume it, which makes the
     * listed places and routes load again.
     */
    ActivityController<ProfileActivity> controller;
    ProfileActivity profile;
    /**
     * userId is what signUp returns, used to build the backend paths the asserts read.
     */
    String userId;

    // what the profile screens keep in statics starts empty, as in a new app process
    @Before
    public void newProcess() {
        // Statics live on across tests in the same JVM, so a picture or list left by one test
        // would change what the next one shows unless reset here.
        ProfileFrag.proImg = ProfileFrag.carImg = null;
        Constants.carimg = Constants.licimg = null;
        Constants.fromProfile = Constants.fromProfileFrag = false;
        CommonFragment.edit_profile = "false";
        CommonFragment.update = false;
        CommonFragment.clicked = CommonFragment.provider = "";
        CommonFragment.CarPicturePath = CommonFragment.DrivingLicensePath = CommonFragment.ProfileImgPath = "";
        LocationEdit.locs = new ArrayList<>();
        LocationEdit.locNameList = new ArrayList<>();
        RideFirstFrag.locList = new ArrayList<>();
        RideFirstFrag.locNameList = new ArrayList<>();
        RouteEdit.routes = DriveNowFrag.routesList = new ArrayList<>();
        RouteEdit.routeNameList = DriveNowFrag.routeNameList = new ArrayList<>();
        // The provider is registered under the media store's authority, so calls the app makes to
        // it reach MediaStoreProvider below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The permissions are granted up front so the camera, storage, location and SMS paths run
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS);
    }

    // Dashboard's Profile button opens ProfileActivity, which loads the user
    void openProfile() throws Exception {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.bProfile).performClick();
        // The activity is built from the exact intent the Dashboard started, so it gets whatever
        // extras the button set.
        controller = Robolectric.buildActivity(ProfileActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        profile = controller.get();
        // The phone field fills only once the user has loaded, so every test starts with the
        // profile data present.
        waitFor(() -> ((TextView) profile.findViewById(R.id.tphone)).getText().length() > 0);
    }

    void click(int id) throws Exception {
        profile.findViewById(id).performClick();
        // Idling the main looper runs what the tap posted, such as fragment transactions and
        // dialogs, before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment screen() {
        return profile.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    List<String> screenTexts() {
        return texts(screen().getView());
    }

    JSONObject backend(String path) throws Exception {
        ServiceHandler sh = new ServiceHandler();
        // Parameters are cleared, and the call carries the token saved in the app's preferences,
        // so the answer is what the signed-in user would get; the body is parsed as a JSON object.
        sh.setParameters((String[]) null, null);
        return new JSONObject(sh.serviceCall("https://api.rideshare.example/api/v1/" + path, ServiceHandler.GET,
                RuntimeEnvironment.getApplication().getSharedPreferences("Green Pool", 0).getString("tokenId", null), null));
    }

    /**
     * pictures counts the files made so far in this JVM; each new one is a pixel wider, so no two
     * pictures have the same bytes, which the retake test relies on.
     */
    static int pictures;

    // a picture of its own size, as a camera or the gallery gives it
    static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        // The first picture is 40 by 30, the next 41 by 30, and so on.
        Bitmap bitmap = Bitmap.createBitmap(40 + pictures++, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // the device's media store, which scans the file a camera intent names as its output (and keeps its uri)
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // The path argument is answered as a file uri under EXTRA_STREAM; the method name and
            // extras are not looked at.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * The remaining provider operations do nothing and return null, 0 or true.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // answers the camera or the gallery the screen asked, then the crop, as those screens would
    static void answerPicture(Activity activity) throws Exception {
        // The last activity the screen started is the camera or gallery request; a camera request
        // names its output in EXTRA_OUTPUT, and the picture is written there before an empty OK
        // result returns.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            picture(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent());
        } else {
            // A gallery pick gets a new cache file named by the current nanotime, so picks don't
            // overwrite each other, and its uri returns as the result's data.
            Uri chosen = Uri.fromFile(picture(new File(activity.getCacheDir(), "gallery" + System.nanoTime() + ".png")));
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(chosen));
        }
        // The result makes the screen ask for a crop, which is answered by copying its input
        // unchanged to its output uri; REPLACE_EXISTING lets an earlier file at that path be
        // overwritten.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Paths.get(crop.getData().getPath()), Paths.get(cropped.getPath()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The looper is idled so the screen handles the crop result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // adds a saved place through the profile's locations screen and MapToAddLocation
    MapToAddLocation addPlace(String name) throws Exception {
        // Save is clicked but not awaited: callers either wait for the add screen to finish or
        // check the error it shows.
        click(R.id.t_addLocation);
        MapToAddLocation add = Robolectric.buildActivity(MapToAddLocation.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.eAddLocName)).setText(name);
        ((EditText) add.findViewById(R.id.eAddLocArea)).setText("Koramangala");
        ((EditText) add.findViewById(R.id.eAddLocLatitude)).setText("12.9352");
        ((EditText) add.findViewById(R.id.eAddLocLongitude)).setText("77.6245");
        add.findViewById(R.id.bAddLocSave).performClick();
        return add;
    }

    @Test
    public void profileShowsTheUserAndTheFacebookFriends() throws Exception {
        userId = signUp("Meera", true);
        CommonFragment.provider = "facebook";    // as SecondPage signs in with Facebook
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "user_friends"));
        openProfile();
        // The screen must show the name, the phone given at sign-up, the email the backend holds
        // and the text "0 % " of a new user.
        assertTrue(screenTexts().containsAll(Arrays.asList("Meera Tester", "9876543210", backend("user/" + userId).getJSONObject("data").getString("email"), "0 % ")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.update_icon_car).getVisibility());

        click(R.id.t_friendscount);
        // Once the friends count is tapped it reads 37.
        assertEquals("37", ((TextView) profile.findViewById(R.id.t_friendscount)).getText().toString());
        click(R.id.t_FBfriends);
        assertTrue(screen() instanceof FriendsUsingVelmeNix);
        assertTrue(screenTexts().contains("None of your Facebook friends use VelmeNix yet"));
    }

    // the home location picked on the map screen the profile opens
    void moveHome(String area) throws Exception {
        click(R.id.i_home);
        Intent asked = shadowOf(profile).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, asked).setup().get();
        ((EditText) map.findViewById(R.id.eAreaName)).setText(area);
        ((EditText) map.findViewById(R.id.eCity)).setText("Bengaluru");
        ((EditText) map.findViewById(R.id.eState)).setText("Karnataka");
        ((EditText) map.findViewById(R.id.eLatitude)).setText("12.9121");
        map.findViewById(R.id.bDone).performClick();
        // The map screen's result intent is handed to the profile as the answer to the request it
        // started, just as on returning from the map.
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, shadowOf(map).getResultIntent());
    }

    @Test
    public void photoAndHomeLocationAreChanged() throws Exception {
        userId = signUp("Kiran", false);
        openProfile();
        // The profile picture loads after the screen, so the edit waits for it rather than racing
        // the load.
        waitFor(() -> ProfileFrag.proImg != null);
        click(R.id.iProfileImg);
        Dialog photo = ShadowDialog.getLatestDialog();
        photo.findViewById(R.id.bEdit).performClick();
        pickInDialog(R.id.ad_listView, "Choose from Gallery");
        answerPicture(profile);
        View save = photo.findViewById(R.id.bSave);
        save.performClick();
        // The photo file's bytes are kept as saved, to compare with the picture the profile loads
        // on reopening.
        byte[] sent = Files.readAllBytes(Paths.get(CommonFragment.mCurrentPhotoPath));
        // The save button hides once the upload ends, and only then is the backend read.
        waitFor(() -> save.getVisibility() == View.INVISIBLE);
        assertTrue(backend("user/" + userId).getJSONObject("data").getBoolean("profileImageStatus"));

        moveHome("Indiranagar");
        waitFor(() -> "Home location updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Indiranagar", backend("user/" + userId + "/getLocations").getJSONObject("data").getJSONObject("myLoc").getString("areaName"));

        // Clearing the loaded picture makes the wait after reopening see bytes fetched again, not
        // those left from before.
        ProfileFrag.proImg = null;
        openProfile();
        waitFor(() -> ProfileFrag.proImg != null);
        assertArrayEquals(sent, ProfileFrag.proImg);
        // After the photo and home change the profile shows "25 % " rather than the "0 % " of a
        // new user.
        assertTrue(screenTexts().contains("25 % "));
    }

    // fills the car screen: make, model and fuel from the backend's cars, this year, the numbers and the policy's expiry
    void fillCar() throws Exception {
        // Makes and models come from the backend's car list, so the pickers are used only after it
        // has loaded.
        waitFor(() -> screen() instanceof CarUpdate && ((CarUpdate) screen()).carList.size() > 0);
        click(R.id.eCarMake);
        pickInDialog(R.id.ad_listView, "Hyundai");
        click(R.id.eCarModel);
        // Only the models of the chosen make are offered.
        assertEquals(Arrays.asList("i20", "Creta"), dialogList(R.id.ad_listView));
        pickInDialog(R.id.ad_listView, "i20");
        click(R.id.eCarType);
        pickInDialog(R.id.ad_listView, "Petrol");
        click(R.id.eCarManufactureYear);
        // The year is picked by the current year, so the test holds whenever it runs.
        pickInDialog(R.id.ad_listView, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        ((EditText) profile.findViewById(R.id.eCarRegNo)).setText("KA01AB1234");
        ((EditText) profile.findViewById(R.id.eDrivingLicense)).setText("DL0420110149646");
        ((EditText) profile.findViewById(R.id.eCarPolicy)).setText("POL778");
        click(R.id.ePolicyDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, so month 5 is June and the backend gets 20/6 of next year.
        date.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 5, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // a car owner enters the car, its picture (from the camera or the gallery) and the licence, and saves them
    void saveCar(String name, String carPictureFrom) throws Exception {
        userId = signUp(name, true);
        openProfile();
        click(R.id.RL_CAR);
        fillCar();
        click(R.id.iCarPicture);
        pickInDialog(R.id.ad_listView, carPictureFrom);
        answerPicture(profile);
        click(R.id.iDrivingLicense);
        pickInDialog(R.id.ad_listView, "Choose from Gallery");
        answerPicture(profile);
        click(R.id.nextPage5Owner);
        // Saving the car finishes the profile activity, so isFinishing marks that the save is
        // done.
        waitFor(() -> profile.isFinishing());
    }

    @Test
    public void carDetailsAreSavedWithTheirPictures() throws Exception {
        saveCar("Ravi", "Take Photo");

        JSONObject user = backend("user/" + userId).getJSONObject("data");
        // The expiry is stored as day/month/year without zero padding, here 20/6 of next year.
        assertEquals("Hyundai i20 Petrol KA01AB1234 DL0420110149646 POL778 20/6/" + (Calendar.getInstance().get(Calendar.YEAR) + 1),
                String.join(" ", user.getString("carMake"), user.getString("carModel"), user.getString("carFuelType"),
                        user.getString("carRegNo"), user.getString("dLicense"), user.getString("carPolicyNo"), user.getString("carPolicyExpiry")));
        // The car and licence paths are those the app kept in CommonFragment, and their bytes are
        // what the profile must later load back.
        byte[] car = Files.readAllBytes(Paths.get(CommonFragment.CarPicturePath));
        byte[] licence = Files.readAllBytes(Paths.get(CommonFragment.DrivingLicensePath));

        openProfile();
        assertTrue(screenTexts().contains("Ravi Tester,Hyundai i20"));
        waitFor(() -> ProfileFrag.carImg != null);
        assertArrayEquals(car, ProfileFrag.carImg);
        click(R.id.RL_CAR);
        // Opening the car screen loads both pictures into Constants, and the asserts compare them
        // with the saved files.
        waitFor(() -> Constants.carimg != null && Constants.licimg != null);
        assertArrayEquals(car, Constants.carimg);
        assertArrayEquals(licence, Constants.licimg);
        assertEquals("KA01AB1234", ((EditText) profile.findViewById(R.id.eCarRegNo)).getText().toString());
    }

    @Test
    public void aSavedCarPictureIsViewedAndRetaken() throws Exception {
        saveCar("Arjun", "Choose from Gallery");
        byte[] first = Files.readAllBytes(Paths.get(CommonFragment.CarPicturePath));

        openProfile();
        click(R.id.RL_CAR);
        waitFor(() -> Constants.carimg != null && Constants.licimg != null);
        click(R.id.iCarPicture);
        // A car picture already set is shown in ViewPicture rather than offering camera or gallery
        // again.
        assertTrue(screen() instanceof ViewPicture);
        assertNotNull(((ImageView) profile.findViewById(R.id.iPreviewImage)).getDrawable());
        // Delete goes back to the car screen, where a new picture can then be taken.
        click(R.id.bDelete);
        assertTrue(screen() instanceof CarUpdate);
        click(R.id.iCarPicture);
        pickInDialog(R.id.ad_listView, "Take Photo");
        answerPicture(profile);
        byte[] second = Files.readAllBytes(Paths.get(CommonFragment.CarPicturePath));
        click(R.id.nextPage5Owner);
        waitFor(() -> profile.isFinishing());
        // The retaken picture differs from the first only because each picture made is a pixel
        // wider.
        assertFalse(Arrays.equals(first, second));
        ProfileFrag.carImg = null;
        openProfile();
        waitFor(() -> ProfileFrag.carImg != null);
        assertArrayEquals(second, ProfileFrag.carImg);
    }

    @Test
    public void carDetailsWithAFieldOrPictureMissingAreRefused() throws Exception {
        signUp("Dev", true);
        openProfile();
        click(R.id.RL_CAR);
        fillCar();
        ((EditText) profile.findViewById(R.id.eCarRegNo)).setText("");
        // Checks come in order, fields first, then the car picture, then the licence picture, so
        // each message below appears only after the one before is satisfied.
        click(R.id.nextPage5Owner);
        assertEquals("Please fill all the required fields", snackbar(screen().getView()));
        ((EditText) profile.findViewById(R.id.eCarRegNo)).setText("KA01AB1234");
        click(R.id.nextPage5Owner);
        assertEquals("Please add your car picture", snackbar(screen().getView()));
        click(R.id.iCarPicture);
        pickInDialog(R.id.ad_listView, "Take Photo");
        answerPicture(profile);
        click(R.id.nextPage5Owner);
        assertEquals("Please add your driving licence picture", snackbar(screen().getView()));
        assertFalse(profile.isFinishing());
    }

    List<String> rows() {
        List<String> names = new ArrayList<>();
        // The places screen and the routes screen both list into container, so this helper reads
        // the name field of each row, in order, on either.
        ViewGroup rows = (ViewGroup) profile.findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((EditText) rows.getChildAt(i).findViewById(R.id.t_extra_place)).getText().toString());
        return names;
    }

    @Test
    public void placesAreListedAddedAndViewed() throws Exception {
        userId = signUp("Asha", false);
        openProfile();
        click(R.id.RL_LOC);
        waitFor(() -> rows().equals(Arrays.asList("Home")));
        MapToAddLocation add = addPlace("Office");
        waitFor(add::isFinishing);
        // Pausing and resuming makes the places screen read its list again, picking up the place
        // added in the other activity.
        controller.pause().resume();
        waitFor(() -> rows().equals(Arrays.asList("Home", "Office")));
        // Home is kept apart as myLoc, so the place just added is the first entry of myFavLoc.
        assertEquals("Koramangala", backend("user/" + userId + "/getLocations").getJSONObject("data")
                .getJSONArray("myFavLoc").getJSONObject(0).getString("areaName"));

        ((ViewGroup) profile.findViewById(R.id.container)).getChildAt(1).findViewById(R.id.extra_place).performClick();
        // Tapping a saved row opens MapToAddLocation to view it, showing its heading, latitude and
        // longitude.
        MapToAddLocation shown = Robolectric.buildActivity(MapToAddLocation.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Saved location", "12.9352", "77.6245"), texts(shown.findViewById(R.id.tAddLocHeading).getRootView()));
    }

    @Test
    public void aPlaceWithoutANameOrWithANameInUseIsRefused() throws Exception {
        userId = signUp("Nila", false);
        openProfile();
        click(R.id.RL_LOC);
        waitFor(() -> rows().equals(Arrays.asList("Home")));
        // A name of a single space counts as missing and gets an error on the field.
        MapToAddLocation add = addPlace(" ");
        EditText name = (EditText) add.findViewById(R.id.eAddLocName);
        assertEquals("Enter the location name", name.getError().toString());
        // "home" in lower case clashes with the existing Home, so names clash regardless of case,
        // and the place is neither saved nor is the screen closed.
        name.setText("home");
        add.findViewById(R.id.bAddLocSave).performClick();
        assertEquals("Location name already exists. Please give a different name", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, backend("user/" + userId + "/getLocations").getJSONObject("data").getJSONArray("myFavLoc").length());
    }

    // the device's geocoder: the area of each place the routes start or end at
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            // 12.9716 is the latitude the route view below shows for the source, so that end is
            // named MG Road and every other point Koramangala, the area addPlace sets.
            address.setSubLocality(latitude == 12.9716 ? "MG Road" : "Koramangala");
            return Arrays.asList(address);
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void aRouteIsMadeBetweenTwoPlacesAndViewed() throws Exception {
        userId = signUp("Vikram", true);
        openProfile();
        click(R.id.RL_LOC);
        waitFor(() -> rows().equals(Arrays.asList("Home")));
        // addPlace returns the add screen, and the wait ends once its save has finished it.
        waitFor(addPlace("Office")::isFinishing);
        // Back leaves the places screen for the profile list, where the routes entry is.
        profile.onBackPressed();
        click(R.id.RL_ROU);
        assertTrue(screen() instanceof RouteEdit);
        waitFor(() -> profile.findViewById(R.id.t_addLocation).getVisibility() == View.VISIBLE);
        click(R.id.t_addLocation);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.e_source) != null);
        Dialog places = ShadowDialog.getLatestDialog();
        places.findViewById(R.id.e_source).performClick();
        pickInDialog(R.id.ad_listView, "Home");
        places.findViewById(R.id.e_dest).performClick();
        pickInDialog(R.id.ad_listView, "Office");
        places.findViewById(R.id.bCancel).performClick();

        // the route page's JavaScript, which does not run here: a straight line of eleven points, then save
        MapRouteActivity2 map = Robolectric.buildActivity(MapRouteActivity2.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        MapRouteActivity2.JavaScriptInterface page = (MapRouteActivity2.JavaScriptInterface)
                shadowOf((WebView) map.findViewById(R.id.myWebview)).getJavascriptInterface("Android");
        // The ends are read from the page interface as strings and the route points are built from
        // them.
        double sLat = Double.parseDouble(page.getSourceLat()), sLng = Double.parseDouble(page.getSourceLng());
        double dLat = Double.parseDouble(page.getDestinationLat()), dLng = Double.parseDouble(page.getDestinationLng());
        String[] coords = new String[11];
        // Point i lies i tenths of the way from source to destination, written as
        // [longitude,latitude]: i = 0 is the source, i = 10 the destination, eleven points in all.
        for (int i = 0; i <= 10; i++)
            coords[i] = "[" + (sLng + (dLng - sLng) * i / 10) + "," + (sLat + (dLat - sLat) * i / 10) + "]";
        // Handing the points to the interface saves the route, after which the map screen
        // finishes.
        page.setRouteCoords(coords);
        waitFor(map::isFinishing);
        JSONObject route = backend("user/" + userId + "/routeList").getJSONArray("data").getJSONObject(0);
        // The route's name joins the two place names, its ends carry the areas the geocoder gave,
        // and all eleven points are stored.
        assertEquals("Home To Office MG Road Koramangala 11", String.join(" ", route.getString("name"), route.getString("sourceName"),
                route.getString("destinationName"), String.valueOf(route.getJSONObject("userRoute").getJSONArray("coordinates").length())));

        controller.pause().resume();
        waitFor(() -> rows().equals(Arrays.asList("Home To Office")));
        ((ViewGroup) profile.findViewById(R.id.container)).getChildAt(0).findViewById(R.id.extra_place).performClick();
        MapRouteActivity view = Robolectric.buildActivity(MapRouteActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        List<String> shown = texts(view.findViewById(R.id.tMapRouteName).getRootView());
        // Only the first three texts are checked: the name and both ends as latitude and
        // longitude.
        assertEquals(Arrays.asList("Home To Office", "From: 12.9716, 77.5946", "To: 12.9352, 77.6245"), shown.subList(0, 3));

        // a car owner moving the home is warned that the routes from it go
        profile.onBackPressed();
        moveHome("HSR Layout");
        // The warning dialog's update button confirms the move; after it the backend's route list
        // is empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.bUpdate).performClick();
        waitFor(() -> "Home location updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend("user/" + userId + "/routeList").getJSONArray("data").length());
    }

    // the code the stand-in sent to the number: it tells it in its log, as it sends no SMS
    static String sentCode(String mobile) throws Exception {
        // The whole log is read and the last matching line wins, so a later code for the same
        // number replaces an earlier one; null comes back if none was logged.
        String code = null;
        for (String line : Files.readAllLines(Paths.get("target/backend.log")))
            if (line.startsWith("OTP for " + mobile + ": "))
                code = line.substring(line.lastIndexOf(' ') + 1);
        return code;
    }

    // an SMS-DELIVER from the sender, as the phone hands it in SMS_RECEIVED
    static byte[] sms(String sender, String text) throws Exception {
        // The address is written without its first packed byte while the body is written whole.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender), body = GsmAlphabet.stringToGsm7BitPacked(text);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        // The address length field is twice the bytes written for it, (length - 1) * 2, so a
        // sender packed into 9 bytes is given as 16.
        pdu.write((address.length - 1) * 2);
        pdu.write(0xD0);
        pdu.write(address, 1, address.length - 1);
        pdu.write(new byte[]{0, 0, 0x62, 0x21, 0x01, 0x21, 0x43, 0x05, 0x00}, 0, 9);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    void askCode(String mobile) throws Exception {
        // The mobile screen's edit field takes the new number, bChange requests a code, and the
        // wait ends on the snackbar confirming it.
        click(R.id.RL_Mob);
        click(R.id.iEdit);
        ((EditText) profile.findViewById(R.id.emobile)).setText(mobile);
        click(R.id.bChange);
        waitFor(() -> "You will receive OTP shortly. Please wait".equals(snackbar(screen().getView())));
    }

    @Test
    public void theMobileNumberIsChangedWithTheCodeSentToIt() throws Exception {
        userId = signUp("Sana", false);
        openProfile();
        askCode("9123456780");
        ((EditText) profile.findViewById(R.id.eOtp)).setText(sentCode("9123456780"));
        waitFor(() -> profile.findViewById(R.id.eOtp).getVisibility() == View.GONE);
        JSONObject user = backend("user/" + userId).getJSONObject("data");
        assertEquals("9123456780 true", user.getString("mobileNumber") + " " + user.getBoolean("mobileNumberStatus"));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheCodeOfTheSmsIsTaken() throws Exception {
        userId = signUp("Lata", false);
        openProfile();
        askCode("9988776655");
        String code = sentCode("9988776655");
        EditText otp = (EditText) profile.findViewById(R.id.eOtp);
        // The wrong code is whichever of two six-digit values differs from the one sent, so it is
        // wrong whatever code came.
        otp.setText(code.equals("111111") ? "222222" : "111111");
        // A refused code clears the field and shows "Invalid OTP", and the number in the backend
        // stays the one from sign-up.
        waitFor(() -> otp.getText().length() == 0);
        assertEquals("Invalid OTP", snackbar(otp));
        assertEquals("9876543210", backend("user/" + userId).getJSONObject("data").getString("mobileNumber"));

        // The broadcast carries the PDU under pdus, as the phone's SMS_RECEIVED intent does, with
        // text holding the sent code; the app takes the code from it and the field hides once
        // verified.
        profile.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{sms("VM-CRPOOL", "Your VelmeNix OTP is " + code)}));
        waitFor(() -> otp.getVisibility() == View.GONE);
        assertEquals("9988776655", backend("user/" + userId).getJSONObject("data").getString("mobileNumber"));
    }

    @Test
    public void theReferralCodeIsShownAndShared() throws Exception {
        userId = signUp("Tara", false);
        openProfile();
        click(R.id.RL_Refer);
        String code = backend("user/" + userId).getJSONObject("data").getString("myCode");
        assertEquals(code, ((TextView) profile.findViewById(R.id.refCode)).getText().toString());
        click(R.id.referButton);
        Intent share = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        // The shared text holds the referral code in double quotes.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\"" + code + "\""));
    }

    @Test
    public void trustMeterShowsWhatIsVerified() throws Exception {
        signUp("Uma", true);
        openProfile();
        click(R.id.RLtrust);
        List<String> shown = screenTexts();
        assertTrue(shown.contains("Trust Meter (0%)"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.RL_DL).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.RL_pan).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.RL_corpMail).getVisibility());
        assertEquals("Not Verified", ((TextView) profile.findViewById(R.id.tsocialPlatValidate)).getText().toString());
    }

    @Test
    public void deactivationIsConfirmedThenDone() throws Exception {
        userId = signUp("Zoya", false);
        openProfile();
        click(R.id.RL_deactivate);
        click(R.id.bDeactivate);
        // Cancelling the confirm dialog leaves the user Active; only the dialog's update button
        // deactivates.
        ShadowDialog.getLatestDialog().findViewById(R.id.bCancel).performClick();
        assertEquals("Active", backend("user/" + userId).getJSONObject("data").getString("userStatus"));
        click(R.id.bDeactivate);
        ShadowDialog.getLatestDialog().findViewById(R.id.bUpdate).performClick();
        // Deactivation empties ProfileFrag's data, and the backend is read only after that.
        waitFor(() -> ProfileFrag.data.isEmpty());
        assertEquals("Deactivated", backend("user/" + userId).getJSONObject("data").getString("userStatus"));
    }

    @Test
    public void scheduleAndSlabRateEntriesOpenTheirScreens() throws Exception {
        signUp("Neel", true);
        openProfile();
        click(R.id.RL_Schedule);
        assertEquals(ScheduleActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        click(R.id.RL_Rates);
        Intent rates = shadowOf(profile).getNextStartedActivity();
        assertEquals(SlabRateActivity.class.getName(), rates.getComponent().getClassName());
        assertTrue(rates.hasExtra("list"));
    }
}
