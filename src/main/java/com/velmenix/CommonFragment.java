/*
 * Base for the app's fragment screens. On attach it opens the two shared preference stores, loads
 * the condensed font and makes a connection checker, and once the view exists it hands that view
 * to the subclass's init. Subclasses then use its helpers for fragment swaps, snackbars, toasts,
 * fonts, input checks, list and info dialogs, and backend calls through ServiceHandler, whose
 * answer lands in the static response before the caller's runnable runs. Static fields carry what
 * the sign-up pages gather from screen to screen until userSignUp posts it in one request. The
 * picture helpers offer a camera or gallery source, shrink the result and file its path by picture
 * code.
 */
package com.velmenix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.velmenix.jsonresponse.ServiceHandler;
import com.velmenix.utilities.ConnectionDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares both listener interfaces without implementing onClick or onItemClick, so every concrete
 * subclass must supply them along with init.
 */
public abstract class CommonFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Static, so every fragment shares the stores last opened in onAttach; sp holds the session
     * keys written at sign-up (userId, tokenId, isCarOwner, corpUser, location, loggedIn), and sp2
     * is a second, separate store.
     */
    public static SharedPreferences sp, sp2;
    /**
     * Shared by all screens and null until the first onAttach has run.
     */
    public static Typeface containerFont;
    public ConnectionDetector cd;
    public CoordinatorLayout coordinatorLayout;
    public Dialog mDialog;
    public ListView mListView;
    /**
     * Static: holds the last answer parseJson received, and the runnable given to parseJson reads
     * it here; the next call overwrites it.
     */
    public static String response;
    /**
     * Per-fragment progress text; parseJson reads it when the request starts, so setLoadingMessage
     * must be called before parseJson.
     */
    String loadingMessage = "Loading...";

    // what the sign-up pages gather for userSignUp()
    public static int viewCoach = 0;
    public static String companyName = "", entityName = "", corpEmailID = "", corpEmpID = "", provider = "", isCarOwner = "false";
    public static String fName, lName, emailID, mobile, dob, gender, validId, linkUri, pancard, emergencyNumber, profileImg;
    public static JSONObject myLoca = new JSONObject();
    /**
     * Nineteen slots filled by the sign-up pages; userSignUp sends only indices 12 to 18, in that
     * order, as genderPref, companyPref, locationPref, agePref, termsAccepted, referralCode,
     * promoCode.
     */
    public static String[] paramValue = new String[19];
    public static final String[] srank = {"1", "2", "3", "4"};
    public static final String[] sranknocorp = {"1", "2", "3"};
    public static final String[] s_prefnocorp = {"My Gender", "My Location", "My Age Group"};
    public static final String[] sGender = {"Male", "Female"};

    // pictures: 1 office id, 2 PAN card, 3 car, 4 driving licence, 5 profile
    public static String OfficeIdPath = "", PancardPath = "", CarPicturePath = "", DrivingLicensePath = "", ProfileImgPath = "";
    /**
     * Camera output target set by cameraListClick; being static, it outlives this fragment
     * instance until clearValues resets it.
     */
    public static Uri fileUri;
    public static String mCurrentPhotoPath;
    public static String clicked = "", edit_profile = "false";
    public static boolean fromGallery = false, update = false, frmProfile = false;
    public static String carMake, carModel, carPictureImage, carPolicyNo, drivingLicense, drivingLicenseImage, policyExpDate;
    /**
     * Picture code (1 to 5, as in setPathName) remembered by onCameraImageClick for the result
     * that follows.
     */
    static int imageCode;

    public static int selectIdLength = 0;

    /**
     * Subclasses find and wire their views here; onViewCreated calls it once the view exists, so
     * getView() already works inside it.
     */
    public abstract void init(View view);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The static stores and font are reassigned on every attach, so they come from the latest
        // context.
        sp = context.getSharedPreferences("Green Pool", Context.MODE_PRIVATE);
        sp2 = context.getSharedPreferences("Green Pool Permissions", Context.MODE_PRIVATE);
        containerFont = Typeface.createFromAsset(context.getAssets(), "fonts/robotocondensedregular.ttf");
        cd = new ConnectionDetector(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    /**
     * replace removes whatever sits in fragment_container first; with addToBackStack, Back
     * restores it. getActivity() is dereferenced, so the fragment must be attached.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * add leaves the current fragment in the container and stacks the new one over it, so both
     * stay alive until Back (when stacked) or another transaction removes one.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment);
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    // runs the action on the screen's activity, unless the screen has left it (a request that ends after the user left)
    public void runOnUiThread(Runnable action) {
        // getActivity() is null once the fragment is detached, and the action is then dropped
        // without running.
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(action);
    }

    public void snackBarOnly(String text) {
        // Falls back to the fragment's root view when a subclass hasn't set coordinatorLayout;
        // Snackbar.make walks up from that view to find a parent to show in.
        View view = coordinatorLayout != null ? coordinatorLayout : getView();
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTypeface(containerFont);
        tv.setTextColor(getResources().getColor(R.color.white));
        snackbar.show();
    }

    public void snackBarWithButton(String text, String actionText) {
        View view = coordinatorLayout != null ? coordinatorLayout : getView();
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                .setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackbar.setActionTextColor(getResources().getColor(R.color.yellow));
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTypeface(containerFont);
        tv.setTextColor(getResources().getColor(R.color.white));
        snackbar.show();
    }

    public void shortToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    public void longToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Ids not found give null, which setFont skips; Buttons and EditTexts count as TextViews here.
     */
    public void setGothicFont(View view, int... ids) {
        for (int id : ids)
            setFont(view.findViewById(id));
    }

    public void setGothicFont(Dialog dialog, int... ids) {
        for (int id : ids)
            setFont(dialog.findViewById(id));
    }

    /**
     * instanceof is false for null, so a missing view is ignored; views of other types are left
     * unchanged.
     */
    private void setFont(View v) {
        if (v instanceof TextView)
            ((TextView) v).setTypeface(containerFont);
        else if (v instanceof TextInputLayout)
            ((TextInputLayout) v).setTypeface(containerFont);
    }

    public boolean isEmpty(String s) {
        // Also treats the literal text "null" as empty: null, " " and "null" give true, "0" gives
        // false.
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    /**
     * parseDouble trims spaces and accepts exponents and NaN, so " 12 ", "1e3" and "NaN" all count
     * as numeric; s must not be null, because the NullPointerException that null raises isn't
     * caught here.
     */
    public boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isReqFieldsFilled(Activity activity, String[] fields) {
        // Stops at the first empty field, so only one snackbar shows; an empty array passes.
        for (String field : fields)
            if (isEmpty(field)) {
                snackBarOnly("Please fill all the required fields");
                return false;
            }
        return true;
    }

    public boolean isValidEmail(Activity activity, String email) {
        // Patterns.EMAIL_ADDRESS must match the whole string; email must not be null.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return true;
        snackBarOnly("Please enter a valid email id");
        return false;
    }

    public boolean isValidPanCard(String pan) {
        // matches() needs the whole string to fit five capitals, four digits and one capital:
        // "ABCDE1234F" passes, while "abcde1234f" or a trailing space fails.
        if (pan.matches("[A-Z]{5}[0-9]{4}[A-Z]"))
            return true;
        snackBarOnly("Please enter a valid PAN");
        return false;
    }

    // marks the empty fields red, the filled ones back to their background
    public void codeRed(int[] ids, Drawable oldBackground) {
        // Every id must name a TextView or subclass inside this fragment's view, or the cast
        // throws.
        for (int id : ids) {
            TextView field = (TextView) getView().findViewById(id);
            if (isEmpty(field.getText().toString()))
                field.setBackgroundResource(R.drawable.red_stroke);
            else
                field.setBackgroundDrawable(oldBackground);
        }
    }

    public void setTextInputLayoutError(TextInputLayout layout, String error, boolean enabled) {
        layout.setErrorEnabled(enabled);
        layout.setError(error);
    }

    /**
     * Returns the ConstantState so backgrounds can be compared with equals, as selectDate does;
     * drawables loaded from one resource share it.
     */
    public Drawable.ConstantState getDrawable(int id) {
        return getResources().getDrawable(id).getConstantState();
    }

    public void showDialogWithLV(Context context, List<String> list) {
        showList(context, list, R.layout.alert_dialog_lv_option);
    }

    public void showDialogLV(Context context, List<String> list) {
        showList(context, list, R.layout.alert_dialog_lv_corp);
    }

    /**
     * Each call replaces mDialog and mListView, so updateText dismisses only the latest list; row
     * clicks reach this fragment's onItemClick with the row position.
     */
    private void showList(Context context, List<String> list, int layout) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(layout);
        mDialog.setCanceledOnTouchOutside(true);
        mListView = (ListView) mDialog.findViewById(R.id.ad_listView);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setTextColor(getResources().getColor(R.color.green));
                text.setTypeface(containerFont);
                return text;
            }
        });
        mDialog.show();
    }

    /**
     * position must be a valid index of list.
     */
    public void updateText(int position, TextView textView, List<String> list) {
        textView.setText(list.get(position));
        if (mDialog != null)
            mDialog.dismiss();
    }

    public void showPermissionDetailsDialog(String title, final Fragment frag, final String[] permissions, final int callbackCode, String info) {
        final Dialog saveDialog = new Dialog(getActivity());
        saveDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside touches don't close it, so the user has to choose one of the two buttons.
        saveDialog.setCanceledOnTouchOutside(false);
        saveDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_permission_denied, null));
        setGothicFont(saveDialog, new int[]{R.id.t_info, R.id.bUpdate, R.id.bCancel, R.id.t_info1});
        ((TextView) saveDialog.findViewById(R.id.t_info1)).setText(title);
        ((TextView) saveDialog.findViewById(R.id.t_info)).setText(info);
        Button ok = (Button) saveDialog.findViewById(R.id.bUpdate);
        ok.setText("I'M SURE");
        Button cancel = (Button) saveDialog.findViewById(R.id.bCancel);
        cancel.setText("RE-TRY");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
                // The answer arrives in frag's onRequestPermissionsResult under callbackCode,
                // where the caller can react to a second denial.
                frag.requestPermissions(permissions, callbackCode);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes, leaving the permission denied.
                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }

    public void showDialogForDeniedPerm(final Activity activity, String info) {
        final Dialog dialog = infoDialog(activity, info);
        Button settings = (Button) dialog.findViewById(R.id.bUpdate);
        settings.setText("SETTINGS");
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The "package:" uri built from this app's package name is the form
                // ACTION_APPLICATION_DETAILS_SETTINGS expects, opening this app's settings page
                // where permissions can be granted.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
            }
        });
        dialog.show();
    }

    public void showDialogForLowBalance(Activity activity, String cost) {
        // cost is inserted as given, e.g. "120" reads "... trip cost of Rs 120. ...".
        final Dialog dialog = infoDialog(activity, "Your VelmeNix wallet balance is lower than the trip cost of Rs " + cost + ". Please load money to your wallet.");
        Button ok = (Button) dialog.findViewById(R.id.bUpdate);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the dialog unshown, with bCancel already closing it; callers set bUpdate's text and
     * action and then call show().
     */
    private Dialog infoDialog(Activity activity, String info) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(activity.getLayoutInflater().inflate(R.layout.dialog_info, null));
        TextView tInfo = (TextView) dialog.findViewById(R.id.t_info);
        tInfo.setText(info);
        setGothicFont(dialog, new int[]{R.id.t_info, R.id.bUpdate, R.id.bCancel});
        dialog.findViewById(R.id.bCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    // marks a day of the repeat scheme selected (circle_edittext) or not (circle_grey)
    public void selectDate(TextView t) {
        // A day drawn with circle_edittext turns circle_grey; anything else (no background or
        // another drawable) turns circle_edittext.
        if (t.getBackground() != null && t.getBackground().getConstantState().equals(getDrawable(R.drawable.circle_edittext)))
            t.setBackgroundResource(R.drawable.circle_grey);
        else
            t.setBackgroundResource(R.drawable.circle_edittext);
    }

    public void showDialogForDate(String info, final TextView t) {
        final Dialog dialog = infoDialog(getActivity(), info);
        Button yes = (Button) dialog.findViewById(R.id.bUpdate);
        yes.setText("YES");
        // YES marks the day selected; the cancel button leaves it as it was.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                t.setBackgroundResource(R.drawable.circle_edittext);
            }
        });
        dialog.show();
    }

    // "2016-05-20T10:30:00.000Z" or "2016-05-20 10:30:00" -> "20 May 2016"
    public String dateFormatChange(String time) {
        try {
            // Only the first ten characters are parsed, so both forms in the example work; time
            // needs at least ten characters, since substring throws otherwise and only a
            // ParseException falls back to returning time unchanged.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(time.substring(0, 10));
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    // whether the time is of today
    public boolean dateCompare(String time) {
        // Today is taken in the device's default time zone, e.g. on 20 May 2016
        // "2016-05-20T10:30:00.000Z" gives true; the given string's own zone is not converted.
        return time.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    public void setLoadingMessage(String message) {
        loadingMessage = message;
    }

    // calls the backend through ServiceHandler and runs the runnable with the answer in response
    public void parseJson(String[] paramName, String[] paramValues, final String url, final Runnable runnable,
                          final int method, final boolean showProgress, final boolean withFile, final String token) {
        final ServiceHandler sh = new ServiceHandler();
        sh.setParameters(paramName, paramValues);
        // onPreExecute may show an uncancelable progress dialog, doInBackground runs the file call
        // (where method is not passed) or the plain call, and onPostExecute on the main thread
        // closes the dialog, stores result and runs the runnable.
        new AsyncTask<Void, Void, String>() {
            ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                if (showProgress) {
                    pd = new ProgressDialog(getActivity());
                    pd.setMessage(loadingMessage);
                    pd.setCancelable(false);
                    pd.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                return withFile ? sh.serviceCallWithFile(url, token, coordinatorLayout)
                        : sh.serviceCall(url, method, token, coordinatorLayout);
            }

            @Override
            protected void onPostExecute(String result) {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                response = result;
                // The runnable is skipped when the fragment has left its activity while waiting,
                // though response is still updated.
                if (isAdded())
                    runnable.run();
            }
        }.execute();
    }

    // clears what the sign-up pages gathered
    public void setEmptyAll() {
        // Resets the sign-up fields and paths; clearValues resets the paths plus car details, so
        // the two overlap only in the five paths.
        companyName = entityName = corpEmailID = corpEmpID = provider = "";
        isCarOwner = "false";
        fName = lName = emailID = mobile = dob = gender = validId = linkUri = pancard = emergencyNumber = profileImg = null;
        OfficeIdPath = PancardPath = CarPicturePath = DrivingLicensePath = ProfileImgPath = "";
        myLoca = new JSONObject();
        // The array itself is kept; every slot becomes null.
        Arrays.fill(paramValue, null);
    }

    // clears the user's pictures and car details kept here
    public void clearValues() {
        OfficeIdPath = PancardPath = CarPicturePath = DrivingLicensePath = ProfileImgPath = "";
        carMake = carModel = carPictureImage = carPolicyNo = drivingLicense = drivingLicenseImage = policyExpDate = null;
        mCurrentPhotoPath = null;
        fileUri = null;
    }

    // sends what the sign-up pages gathered; the backend answers the new user's id and token
    public void userSignUp() {
        // Names pair with values by position: twelve fixed values, seven paramValue slots, six
        // more, then profileImg last.
        final String[] names = {"firstName", "lastName", "email", "mobile", "dob", "gender", "validatedId", "socialLink",
                "provider", "isCarOwner", "isCorpUser", "entityCode", "genderPref", "companyPref", "locationPref", "agePref",
                "termsAccepted", "referralCode", "promoCode", "entityName", "corpEmailId", "corpEmpId", "panCard",
                "emergencyNumber", "myLocations", "profileImg"};
        // isCarOwner and isCorpUser come from Constants, not from this class's isCarOwner field;
        // companyName goes out as entityCode.
        List<String> values = new ArrayList<>(Arrays.asList(fName, lName, emailID, mobile, dob, gender, validId, linkUri,
                provider, String.valueOf(Constants.isCarOwner), String.valueOf(Constants.isCorporateUser), companyName));
        values.addAll(Arrays.asList(paramValue).subList(12, 19));
        values.addAll(Arrays.asList(entityName, corpEmailID, corpEmpID, pancard, emergencyNumber,
                new JSONArray().put(myLoca).toString()));
        List<String> paramNames = new ArrayList<>(Arrays.asList(names));
        // With no existing file, the last name is dropped so both lists stay at 25 entries; with
        // one, profileImg becomes the 26th value.
        if (isEmpty(profileImg) || !new File(profileImg).exists())
            paramNames.remove("profileImg");
        else
            values.add(profileImg);
        final ServiceHandler sh = new ServiceHandler();
        sh.setParameters(paramNames, values);
        new AsyncTask<Void, Void, String>() {
            ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(getActivity());
                pd.setMessage("Signing up...");
                pd.setCancelable(false);
                pd.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The token is empty because the user has none until this call succeeds.
                return sh.serviceCallWithFile("https://api.rideshare.example/api/v1/userSignUp", "", coordinatorLayout);
            }

            @Override
            protected void onPostExecute(String result) {
                pd.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    // Success needs both status "success" and code 200; anything else shows the
                    // backend's error text or a default.
                    if (json.getString("status").equals("success") && json.getInt("code") == 200) {
                        JSONObject data = json.getJSONObject("data");
                        // "location" is true only when myLoca has at least one key; Dashboard
                        // reads it to decide whether home and office must still be saved.
                        sp.edit().putString("userId", data.getString("userId"))
                                .putString("tokenId", data.getString("token"))
                                .putString("isCarOwner", data.getString("isCarOwner"))
                                .putBoolean("corpUser", Constants.isCorporateUser)
                                .putBoolean("location", myLoca.length() > 0)
                                .putBoolean("loggedIn", true).commit();
                        // Finishing the host activity keeps Back on the congrats screen from
                        // returning to the sign-up pages.
                        startActivity(new Intent(getActivity(), CongratsActivity.class));
                        getActivity().finish();
                    } else
                        snackBarOnly(json.optString("error", "Can't sign up"));
                } catch (Exception e) {
                    // Any exception lands here, such as a result that isn't JSON or lacks an
                    // expected key.
                    snackBarOnly("Can't sign up. Try again!");
                }
            }
        }.execute();
    }

    // offers the camera or the gallery for the picture of the given code
    public void onCameraImageClick(String path, int code) {
        // The code is kept for the picture result; the list's row clicks go to this fragment's
        // onItemClick.
        imageCode = code;
        showDialogWithLV(getActivity(), Arrays.asList("Take Photo", "Choose from Gallery"));
    }

    public void cameraListClick(int position) {
        if (mDialog != null)
            mDialog.dismiss();
        if (position == 0) {
            // Each shot gets a new name from the current millis, inside the app's external files
            // directory.
            File image = new File(getActivity().getExternalFilesDir(null), "IMG_" + System.currentTimeMillis() + ".jpg");
            fileUri = Uri.fromFile(image);
            fromGallery = false;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Request code 100 marks the camera result; the photo is written to fileUri, not
            // returned in the result Intent.
            startActivityForResult(intent, 100);
        } else {
            fromGallery = true;
            // Started from this fragment, so the pick comes back to its onActivityResult;
            // fromGallery tells that handler which source was used.
            Crop.pickImage(getActivity(), this);
        }
    }

    // scales the picture at the uri down and saves it as a jpeg; answers the new file's path
    public String compressImage(String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // The longest side is capped at 816 px and never enlarged: 4080x3060 gives scale 0.2
            // and 816x612, while 600x400 gives scale 1 and keeps its size.
            float scale = Math.min(1f, 816f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            // Math.max keeps each side at least 1 px for very thin pictures: 5000x3 scales to
            // 816x0, which becomes 816x1.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            File file = new File(getActivity().getExternalFilesDir(null), "VelmeNix_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // Any IOException or runtime failure, such as a uri that can't be opened or a picture
            // that can't be decoded, returns the input unchanged.
            return uriString;
        }
    }

    public void setPathName(int code, String path) {
        // Codes follow the list above the path fields; any other code changes nothing.
        switch (code) {
            case 1:
                OfficeIdPath = path;
                break;
            case 2:
                PancardPath = path;
                break;
            case 3:
                CarPicturePath = path;
                break;
            case 4:
                DrivingLicensePath = path;
                break;
            case 5:
                ProfileImgPath = path;
                break;
        }
    }

    public boolean isFileExists(String path, String name) {
        if (!isEmpty(path) && new File(path).exists())
            return true;
        // name picks the message: "prof_Pic", "car_Pic", and any other name gets the driving
        // licence message.
        if (name.equals("prof_Pic"))
            snackBarOnly("Please add your profile picture");
        else if (name.equals("car_Pic"))
            snackBarOnly("Please add your car picture");
        else
            snackBarOnly("Please add your driving licence picture");
        return false;
    }

    public void changeImage(String path, byte[] image, ImageView imageView) {
        // A local file wins over the stored bytes; with neither, the image view keeps whatever it
        // showed.
        if (!isEmpty(path) && new File(path).exists())
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        else if (image != null)
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
    }
}
