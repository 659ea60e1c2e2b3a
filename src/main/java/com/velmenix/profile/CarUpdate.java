/*
 * Lets a car owner enter or edit car details (make, model, fuel type, year, registration, policy
 * number and expiry, licence number) plus a car photo and a driving-licence photo, then sends them
 * to the server as one multipart PUT. The make/model/fuel lists come from a car catalogue that the
 * car Runnable parses into carList and hcarType, and each picker narrows the next one. Static
 * flags set in onClick tell the shared onItemClick and onActivityResult which field or image a
 * list pick or a cropped photo belongs to. Edit mode fills the form from the fragment arguments
 * and downloads both stored images into Constants byte caches. The permission check runs camera
 * first, then storage, then the image action.
 */
package com.velmenix.profile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.ProfileActivity;
import com.velmenix.R;
import com.velmenix.camera.ViewPicture;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment built on CommonFragment, whose inherited members (sp, sp2, cd, response, edit_profile,
 * clicked, update, the image path fields and the dialog helpers) supply the shared state this
 * class reads and writes.
 */
public class CarUpdate extends CommonFragment {

    private static final int ACTION_TAKE_PHOTO_C = 1;

    Button mNext;
    ImageView iCarMake,iCarModel,iCarType,iCarPicture,iCarYear,iDrivingLicense;
    /**
     * Static so the static setDate and clearDate, which DatePickerFrag calls, can reach it; it is
     * rebound on every init call, so the most recent view wins.
     */
    static ImageView iPolicyDate;
    EditText eCarMake,eCarModel,eCarType,eCarYear,eCarRegNo,eCarPolicy,eCarPicture,eDrivingLicense;
    /**
     * Static for the same reason as iPolicyDate: the nested date picker can only reach static
     * members of the outer class.
     */
    public static EditText ePolicyDate;
    public TextView tInsurance, tEnter;
    String carmake,carmodel,carType,carYear,carRegNo,carpoly,carpolyexp,drivelic;
    Bundle b,bb;
    /**
     * Server status from the last Update call; it starts empty, so onPostExecute does nothing
     * further if the request never produced a parsed reply.
     */
    String status="";
    Drawable oldbackground;
    /**
     * Server code from the last Update call, parsed from the reply's "code" string; it stays at
     * its previous value when the request or parsing fails.
     */
    Integer code=0;
    LinearLayout LL_layout;
    ProfileActivity pa;

    List<String> lType = new ArrayList<>();
    List<String> manYear = new ArrayList<>();
    /**
     * Holds exactly 20 year strings, filled newest first in init and then wrapped by manYear.
     */
    String [] mYear = new String[20];
    /**
     * True only while a car-photo action is running; onItemClick then hands the list pick to
     * cameraListClick instead of a text field.
     */
    boolean isCarImageClicked=false;
    boolean licperm=false;
    /**
     * These static flags select which field onItemClick fills and which image slot
     * onActivityResult uses; onClick resets all of them on every picker tap, so exactly one route
     * is active at a time.
     */
    static boolean isItCarMake=true;
    static boolean isDrivingLicense=false;
    static boolean isItCarType=false;
    static boolean isManufactureClicked=false;

    /**
     * Keys of each car record in the catalogue JSON, reused as keys of the carList and hcarType
     * maps.
     */
    public static final String
            TAG_CAR_MAKE = "carMake",
            TAG_CAR_MODEL = "carModel",
            TAG_CAR_TYPE = "fuel",
            TAG_ID = "_id";
    List<String> lCarMake = new ArrayList<>();
    List<String> lCarModel = new ArrayList<>();
    /**
     * Distinct makes and, for the chosen make, distinct models; onItemClick indexes into these, so
     * the order shown in the dialog must match the order here.
     */
    List<String> carMakeList = new ArrayList<>();
    List<String> carModelList = new ArrayList<>();

    /**
     * One map per catalogue entry holding make, model and id; it is parsed once and is the source
     * for both make and model lists.
     */
    ArrayList<HashMap<String, String>> carList = new ArrayList<>();
    /**
     * Runs parallel to carList, with one model/fuel pair per catalogue entry, and is searched by
     * model name in showFueltype.
     */
    ArrayList<HashMap<String, String>> hcarType = new ArrayList<>();

    /**
     * yr, mon and day hold the last picked expiry date, with mon zero-based as DatePickerDialog
     * reports it; year, month and cday are today's values, overwritten each time the picker opens.
     */
    static int yr, mon, day,year,month,cday,hours, minutes;
    static String date;
    /**
     * pd covers the Update upload; pd1 is shown by GetCarImage and dismissed by GetLicImage, so
     * both tasks share it.
     */
    ProgressDialog pd,pd1;
    SharedPreferences.Editor editor2;

    /*------------ Date Picker -------------*/
    public static class DatePickerFrag extends DialogFragment implements DatePickerDialog.OnDateSetListener{
        /**
         * Dialog fragment for the policy expiry date; it writes the result straight into the outer
         * class's static fields and views.
         */
        DatePickerDialog dialog;
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Today's date becomes the picker's starting selection and is also kept in the outer
            // static fields.
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            cday = c.get(Calendar.DAY_OF_MONTH);
            dialog = new DatePickerDialog(getActivity(), this, year, month, cday);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                // The calendar is set to the year it already has, so it still holds the current
                // moment; the minimum is now minus one second, which keeps today selectable while
                // earlier days are blocked.
                dialog.getDatePicker().setMinDate(cal.getTimeInMillis()-1000);
            }
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr=year;
            mon=monthOfYear;
            day=dayOfMonth;
            setDate();
        }
        /**
         * Empty method, called by nothing shown here.
         */
        public void getText(){

        }
        @Override
        public void onCancel(DialogInterface dialog){
            clearDate();
            dialog.dismiss();
        }
    }

    /**
     * Produces two forms: the visible text is day/month/year without padding, and date is
     * year-month-day with zero padding. For example, day 5 with mon 2 shows "5/3/" followed by the
     * year, and date becomes the year followed by "-03-05".
     */
    private static void setDate(){
        ePolicyDate.setText(new StringBuilder().append(day).append("/").append(mon + 1).append("/").append(yr));
        iPolicyDate.setImageResource(R.mipmap.calendar_selected);
        String mmm,ddd;
        // mon is zero-based, so 1 is added before padding; a month of 10 or more is used as is.
        if (mon+1<10){mmm="0"+(mon+1);}else {mmm=String.valueOf(mon+1);}
        if (day<10){ddd="0"+day;}else {ddd=String.valueOf(day);}
        date=yr+"-"+mmm+"-"+ddd;
    }

    /**
     * Only the text and icon are reset; date keeps its last value.
     */
    private static void clearDate(){
        ePolicyDate.setText("");
        iPolicyDate.setImageResource(R.mipmap.calendar);
    }

    /*-----------Date Picker End------------*/

    /* After fetching, we add them to hashmap and put values to arraylist*/
    Runnable car = new Runnable() {
        // Passed to parseJson as the step that runs once the catalogue reply is in the inherited
        // response field; it does nothing when that reply is empty.
        public void run() {
            if (!isEmpty(response)) {
                // Lists are emptied first so a repeated load replaces the catalogue instead of
                // appending duplicates.
                clear();
                try {
                    JSONObject json = new JSONObject(response);//JSON Object api response
                    // get status
                    String status = json.getString("status");
                    int mCode = Integer.parseInt(json.getString("code"));
                    // Both a numeric code of 200 and the text "success" are needed; otherwise the
                    // lists stay empty after clear().
                    if (mCode == 200 && status.equals("success")) {

                        // Getting Array of Cars
                        JSONArray arr = json.getJSONArray("data");
                        // looping through All Cars
                        for (int i = 0; i < arr.length(); i++) {
                            // getString throws if any key is missing, and the catch below then
                            // ends the loop, so entries parsed before the bad one stay in the
                            // lists.
                            JSONObject c = arr.getJSONObject(i);
                            String id = c.getString(TAG_ID);
                            String make = c.getString(TAG_CAR_MAKE);
                            String model = c.getString(TAG_CAR_MODEL);
                            String carType = c.getString(TAG_CAR_TYPE);
                            // tmp hashmap for single car
                            HashMap<String, String> car = new HashMap<>();
                            // adding each child node to HashMap key => value
                            car.put(TAG_CAR_MAKE, make);
                            // The id is stored but nothing in this class reads it back.
                            car.put(TAG_CAR_MODEL, model);
                            car.put(TAG_ID, id);
                            // adding car to car list
                            carList.add(car);

                            //also getting fuel type here
                            HashMap<String, String> fuel = new HashMap<>();
                            // The fuel record is keyed by model only, so showFueltype cannot tell
                            // apart two makes that share a model name.
                            fuel.put(TAG_CAR_MODEL, model);
                            fuel.put(TAG_CAR_TYPE, carType);
                            hcarType.add(fuel);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so layout params from the container are not
        // applied to the root.
        View rootView = inflater.inflate(R.layout.frag_signup5_owner,null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call comes first so the base fragment can finish its own setup before the
        // views below are used.
        super.onViewCreated(view, savedInstanceState);

        pa=new ProfileActivity();
        editor2 = sp2.edit();

        // The catalogue is fetched only while carList is empty, so returning to this instance with
        // the lists already filled skips the network call.
        if (carList.size()<1) {
            if (cd.isConnectingToInternet()) {
                setLoadingMessage("Loading Car Make and Model...");
                parseJson(null, null, "https://api.carshare.example/api/v1/cars", car, 1, true, false, sp.getString("tokenId", null));
            } else {
                snackBarWithButton("No internet connection!", "TRY AGAIN");
            }
        }

        // Once the stored car image and licence image are both marked deleted,
        // Constants.fromProfile is cleared, which makes onResume skip its image-restore branch.
        if (sp.getBoolean("deleteCar",false)&&sp.getBoolean("deleteLic",false))Constants.fromProfile =false;

        // Edit mode expects the arguments bundle to carry every key read below; the prefilled
        // values come from there, not from the server.
        if(edit_profile.equals("true")) {
            b=getArguments();
            carmake=b.getString("carMake");
            carmodel=b.getString("carModel");
            carType=b.getString("carType");
            carYear=b.getString("carYear");
            drivelic=b.getString("dLicense");
            carRegNo=b.getString("carRegNo");
            carpoly=b.getString("carPolicyNo");
            carpolyexp=b.getString("carPolicyExpiry");
            // A non-empty expiry switches the calendar icon to its selected state, just as picking
            // a date does.
            if (!carpolyexp.equals(""))iPolicyDate.setImageResource(R.mipmap.calendar_selected);

            eCarMake.setText(carmake);
            eCarModel.setText(carmodel);
            eCarType.setText(carType);
            eCarYear.setText(carYear);
            eCarRegNo.setText(carRegNo);
            eCarPolicy.setText(carpoly);
            ePolicyDate.setText(carpolyexp);
            eDrivingLicense.setText(drivelic);

            // Images are downloaded only if at least one cached byte array is missing. GetCarImage
            // must be executed before GetLicImage because GetCarImage creates pd1, which
            // GetLicImage later dismisses.
            if (Constants.carimg==null||Constants.licimg==null){
                //Execute only if there is no image restored from memory
                if (cd.isConnectingToInternet()) {
                    new GetCarImage().execute();
                    new GetLicImage().execute();
                } else {
                    snackBarWithButton("No internet connection!", "TRY AGAIN");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both thumbnails are refreshed on every resume from their stored path or cached bytes,
        // before the fromProfile branch may replace them with fixed icons.
        changeImage(CarPicturePath,Constants.carimg,iCarPicture);
        changeImage(DrivingLicensePath,Constants.licimg,iDrivingLicense);
        // This branch runs after returning from the picture viewer. The clicked value decides
        // which image is handled first, but both images get the same treatment whichever it is.
        if (Constants.fromProfile){
            // When not in edit mode, a thumbnail whose editing flag is set is redrawn from its
            // image; otherwise it shows the preview icon while an image exists and the camera icon
            // once it has been deleted.
            if (edit_profile.equals("false")){
                if (clicked.equals("car")){
                    if (Constants.editingCar){
                        changeImage(CarPicturePath,Constants.carimg,iCarPicture);
                    }
                    else {
                        // deleteCar defaults to false here, so a missing preference shows the
                        // preview icon.
                        if (!sp.getBoolean("deleteCar",false))
                            iCarPicture.setImageResource(R.mipmap.image_preview);
                        else iCarPicture.setImageResource(R.mipmap.camera);
                    }
                    if (Constants.editingLic){
                        changeImage(DrivingLicensePath,Constants.licimg,iDrivingLicense);
                    }
                    else {
                        if (!sp.getBoolean("deleteLic",false))
                            iDrivingLicense.setImageResource(R.mipmap.image_preview);
                        else iDrivingLicense.setImageResource(R.mipmap.camera);
                    }
                }
                else if (clicked.equals("lic")) {
                    if (Constants.editingLic) {
                        changeImage(DrivingLicensePath, Constants.licimg, iDrivingLicense);
                    } else {
                        if (!sp.getBoolean("deleteLic", false))
                            iDrivingLicense.setImageResource(R.mipmap.image_preview);
                        else iDrivingLicense.setImageResource(R.mipmap.camera);
                    }
                    if (Constants.editingCar) {
                        changeImage(CarPicturePath, Constants.carimg, iCarPicture);
                    } else {
                        if (!sp.getBoolean("deleteCar", false))
                            iCarPicture.setImageResource(R.mipmap.image_preview);
                        else iCarPicture.setImageResource(R.mipmap.camera);
                    }
                }
            }
            else {
                // Edit mode always shows the preview icon for both images, whatever their state.
                iCarPicture.setImageResource(R.mipmap.image_preview);
                iDrivingLicense.setImageResource(R.mipmap.image_preview);
            }

        }
        pa.nameProfilefrag = getClass().getName();

    }

    @Override
    public void init(View rootView) {
        // Binds every view the other methods use; it must run before any click, dialog or task
        // touches these fields.
        mNext = (Button)rootView.findViewById(R.id.nextPage5Owner);
        iCarPicture=(ImageView) rootView.findViewById(R.id.iCarPicture);
        iCarMake=(ImageView) rootView.findViewById(R.id.iCarMake);
        iCarModel=(ImageView) rootView.findViewById(R.id.iCarModel);
        iCarType=(ImageView) rootView.findViewById(R.id.iCarType);
        iPolicyDate=(ImageView) rootView.findViewById(R.id.iPolicyDate);
        iCarYear=(ImageView)rootView.findViewById(R.id.iCarYear);

        eCarPicture=(EditText) rootView.findViewById(R.id.eCarPicture);
        eCarYear=(EditText) rootView.findViewById(R.id.eCarManufactureYear);

        eCarRegNo=(EditText) rootView.findViewById(R.id.eCarRegNo);
        eCarType=(EditText) rootView.findViewById(R.id.eCarType);
        eCarMake=(EditText)rootView.findViewById(R.id.eCarMake);
        eCarModel=(EditText)rootView.findViewById(R.id.eCarModel);
        eCarPolicy=(EditText)rootView.findViewById(R.id.eCarPolicy);
        ePolicyDate=(EditText) rootView.findViewById(R.id.ePolicyDate);

        tInsurance=(TextView)rootView.findViewById(R.id.tInsurance);
        tEnter=(TextView)rootView.findViewById(R.id.tKindlyEnter);

        iDrivingLicense=(ImageView) rootView.findViewById(R.id.iDrivingLicense);
        eDrivingLicense=(EditText)rootView.findViewById(R.id.eDrivingLicense);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
        LL_layout= (LinearLayout) rootView.findViewById(R.id.LL_layout);

        // One listener, this fragment, serves all taps, and onClick tells them apart by view id.
        mNext.setOnClickListener(this);

        iCarPicture.setOnClickListener(this);
        iCarMake.setOnClickListener(this);
        iPolicyDate.setOnClickListener(this);
        iCarType.setOnClickListener(this);

        ePolicyDate.setOnClickListener(this);
        iCarModel.setOnClickListener(this);
        eCarModel.setOnClickListener(this);
        eCarType.setOnClickListener(this);
        eCarMake.setOnClickListener(this);
        iCarYear.setOnClickListener(this);
        eCarYear.setOnClickListener(this);
        iDrivingLicense.setOnClickListener(this);

        // These three fields are filled only from pickers; making them non-focusable lets a tap
        // reach onClick instead of opening the keyboard.
        eCarType.setFocusable(false);
        ePolicyDate.setFocusable(false);
        eCarYear.setFocusable(false);

        // Builds the year list from the current year downwards. For a current year X the entries
        // are X, X-1, down to X-19, so the list always holds 20 years.
        int x=Calendar.getInstance().get(Calendar.YEAR);
        for(int i=0;i<20;i++) {
            mYear[i]= String.valueOf(x);
            --x;
        }
        // Arrays.asList returns a fixed-size view backed by mYear, so manYear cannot be cleared or
        // extended.
        manYear= Arrays.asList(mYear);

        //To set custom force font to components
        mNext.setTypeface(containerFont);
        eCarPicture.setTypeface(containerFont);
        eCarMake.setTypeface(containerFont);
        eCarYear.setTypeface(containerFont);
        eCarRegNo.setTypeface(containerFont);
        eCarType.setTypeface(containerFont);
        eCarModel.setTypeface(containerFont);
        eCarPolicy.setTypeface(containerFont);
        ePolicyDate.setTypeface(containerFont);
        tInsurance.setTypeface(containerFont);
        tEnter.setTypeface(containerFont);
        eDrivingLicense.setTypeface(containerFont);
        // The normal field background is saved so isValid can restore it on fields and image views
        // that were highlighted in red.
        oldbackground= eCarRegNo.getBackground();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The static isDrivingLicense flag, set when the image action started, decides whether the
        // result belongs to the car photo (slot 3) or the licence photo (slot 4). Both branches
        // otherwise run the same gallery, camera and crop steps.
        if (!isDrivingLicense){
            // Intent Resulted from Gallery
            if(requestCode == 9162 && resultCode == Activity.RESULT_OK){
                beginCrop(data.getData());
            }
            // Result Received from Camera
            else if(requestCode == 100 && resultCode == Activity.RESULT_OK){
                // The camera result is read from fileUri, set when capture started, not from data;
                // a null fileUri means nothing is cropped.
                if (fileUri!=null) beginCrop(fileUri);
            }

            else if (requestCode == Crop.REQUEST_CROP) {
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped file is compressed, and the compressed file's path, not the crop
                    // output, becomes the stored path for slot 3 and the thumbnail source.
                    String oldPath=Crop.getOutput(data).toString();
                    String newPath=compressImage(oldPath);
                    mCurrentPhotoPath = newPath;
                    setPathName(3, mCurrentPhotoPath);
                    changeImage(mCurrentPhotoPath,null,iCarPicture);
                } else if (resultCode == Crop.RESULT_ERROR) {
                    snackBarOnly(Crop.getError(data).getMessage());
                }
            }
        }else {
            // Intent Resulted from Gallery
            if(requestCode == 9162 && resultCode == Activity.RESULT_OK){
                beginCrop(data.getData());
            }
            // Result Received from Camera
            else if(requestCode == 100 && resultCode == Activity.RESULT_OK){
                if (fileUri!=null) beginCrop(fileUri);
            }

            else if (requestCode == Crop.REQUEST_CROP) {
                if (resultCode == Activity.RESULT_OK) {
                    // Same steps as the car branch, but the compressed path is stored in slot 4
                    // and shown on the licence thumbnail.
                    String oldPath=Crop.getOutput(data).toString();
                    String newPath=compressImage(oldPath);
                    mCurrentPhotoPath = newPath;
                    setPathName(4, mCurrentPhotoPath);
                    changeImage(mCurrentPhotoPath,null,iDrivingLicense);
                } else if (resultCode == Crop.RESULT_ERROR) {
                    snackBarOnly(Crop.getError(data).getMessage());
                }
            }
        }
    }

    private void beginCrop(Uri source) {
        // The timestamp has one-second resolution and gives each crop its own file name in the app
        // cache directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(),"cropped"+timeStamp));
        // Forces a 4:3 crop; the result comes back to this fragment's onActivityResult with
        // Crop.REQUEST_CROP.
        Crop.of(source, destination).withAspect(4,3).start(getContext(),this,Crop.REQUEST_CROP);
    }

    @Override
    public void onClick(View v) {

        // Each picker pair, the text field and its icon, sets the same flags and opens the same
        // dialog, so both taps lead to the same list pick in onItemClick.
        switch (v.getId()){
            case R.id.eCarMake:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=true;
                isItCarType=false;
                isManufactureClicked=false;
                showCarMake();
                break;
            case R.id.iCarMake:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=true;
                isItCarType=false;
                isManufactureClicked=false;
                showCarMake();
                break;

            // For model, every flag is false, which is the fallback route in onItemClick that
            // writes into eCarModel.
            case R.id.eCarModel:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=false;
                isItCarType=false;
                isManufactureClicked=false;
                showCarModel();
                break;
            case R.id.iCarModel:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=false;
                isItCarType=false;
                isManufactureClicked=false;
                showCarModel();
                break;
            // isItCarType routes the later list pick into eCarType from lType.
            case R.id.eCarType:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=false;
                isItCarType=true;
                isManufactureClicked=false;
                showFueltype();
                break;
            case R.id.iCarType:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=false;
                isItCarType=true;
                isManufactureClicked=false;
                showFueltype();
                break;

            // isManufactureClicked routes the later pick into eCarYear from manYear.
            case R.id.eCarManufactureYear:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=false;
                isItCarType=false;
                isManufactureClicked=true;
                showDialogLV(getActivity(),manYear);
                break;
            case R.id.iCarYear:
                isCarImageClicked=false;
                isDrivingLicense=false;
                isItCarMake=false;
                isItCarType=false;
                isManufactureClicked=true;
                showDialogLV(getActivity(),manYear);
                break;

            // Image taps do not set the picker flags here; checkPermission sets them once
            // permissions allow the image action.
            case R.id.iCarPicture:
                checkPermission(false);
                break;
            case R.id.iDrivingLicense:
                checkPermission(true);
                break;
            case R.id.ePolicyDate:
                showDatePickerDialog();
                break;
            case R.id.iPolicyDate:
                showDatePickerDialog();
                break;
            // The upload starts only if isValid passes and a connection is present; isValid also
            // copies the values into the inherited fields.
            case R.id.nextPage5Owner:
                if (isValid()){
                    if (cd.isConnectingToInternet()) {
                        new Update().execute();
                    } else {
                        snackBarWithButton("No internet connection!", "TRY AGAIN");}
                }
                break;
        }

    }

    private void checkPermission(Boolean lic) {
        licperm=lic;
        // Checks permissions in a fixed order: camera, then storage, then the image action.
        // Request codes 1 and 2 are what onRequestPermissionsResult uses to continue the same
        // chain.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            // When the system would show a rationale, the user has refused before. The denial is
            // recorded in sp2, and an explanation dialog offers a retry with request code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)){
                editor2.putBoolean("camPermDenied",true);
                editor2.commit();

                showPermissionDetailsDialog("Camera Permission Denied",this,new String[]{android.Manifest.permission.CAMERA},1,"Without this permission the app is unable to capture image. Are you sure you want to deny this permission?");
            }
            else if(!sp2.getBoolean("camPermDenied",false)) {
                // First-time request; the result arrives in onRequestPermissionsResult with code
                // 1.
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
            }
            else {
                // Reached once a denial is recorded and no rationale is offered; the only
                // remaining route is the app settings screen.
                showDialogForDeniedPerm(getActivity(),"To select or capture image, turn on camera permissions in app settings.");
            }
        }
        else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            // Same three-way choice as for the camera, using the storagePermDenied key and request
            // code 2.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                editor2.putBoolean("storagePermDenied",true);
                editor2.commit();

                showPermissionDetailsDialog("Storage Permission Denied",this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2,"Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
            }
            else if(!sp2.getBoolean("storagePermDenied",false)) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
            else {
                showDialogForDeniedPerm(getActivity(),"To store captured image, turn on storage permissions in app settings.");
            }
        }
        else if (lic){
            // With both permissions held, lic picks the licence action; the same block is repeated
            // in onRequestPermissionsResult, so changes must be made in all three places.
            ProfileActivity.enteredCarDetail=false;
            clicked="lic";
            if(edit_profile.equals("true")) {
                // In edit mode, a missing cached licence image pops the back stack instead of
                // opening the viewer; otherwise ViewPicture gets the bytes and the clicked tag.
                if (Constants.licimg==null) {
                    getActivity().onBackPressed();
                }
                else {
                    bb = new Bundle();
                    bb.putString("clicked", clicked);
                    bb.putByteArray("licImg",Constants.licimg);
                    ViewPicture vp = new ViewPicture();
                    vp.setArguments(bb);
                    addFragment(vp, true);
                }
            }
            else {
                // deleteLic defaults to true here, unlike in onResume, so a missing preference
                // starts a new capture; only an explicit false opens the viewer.
                if (!sp.getBoolean("deleteLic",true)){
                    bb = new Bundle();
                    bb.putString("clicked", clicked);
                    bb.putByteArray("licImg", Constants.licimg);
                    ViewPicture vp = new ViewPicture();
                    vp.setArguments(bb);
                    addFragment(vp, true);
                }
                else{
                    isCarImageClicked=false;
                    isDrivingLicense=true;
                    onCameraImageClick(DrivingLicensePath,4);
                }
            }
        }
        else {
            // Car-photo counterpart of the licence block, using carimg, the deleteCar key, the
            // carImg bundle key and slot 3.
            ProfileActivity.enteredCarDetail=false;
            clicked="car";
            if(edit_profile.equals("true")) {
                if (Constants.carimg==null) {
                    getActivity().onBackPressed();
                }
                else {
                    bb = new Bundle();
                    bb.putString("clicked", clicked);
                    bb.putByteArray("carImg",Constants.carimg);
                    ViewPicture vp = new ViewPicture();
                    vp.setArguments(bb);
                    addFragment(vp, true);
                }
            }
            else {
                // As with the licence, a missing deleteCar preference counts as deleted and leads
                // to capture.
                if (!sp.getBoolean("deleteCar",true)){
                    bb = new Bundle();
                    bb.putString("clicked", clicked);
                    bb.putByteArray("carImg", Constants.carimg);
                    ViewPicture vp = new ViewPicture();
                    vp.setArguments(bb);
                    addFragment(vp, true);
                }
                else{
                    isCarImageClicked=true;
                    isDrivingLicense=false;
                    onCameraImageClick(CarPicturePath,3);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 follows a camera request and code 2 a storage request. Both re-check the actual
        // permission state, not grantResults, before going on with the same chain as
        // checkPermission.
        if(requestCode == 1){
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                // After a camera request no new request is made; a refusal either shows the
                // rationale dialog again or sends the user to settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)){
                    editor2.putBoolean("camPermDenied",true);
                    editor2.commit();

                    showPermissionDetailsDialog("Camera Permission Denied",this,new String[]{android.Manifest.permission.CAMERA},1,"Without this permission the app is unable to capture image. Are you sure you want to deny this permission?");
                }
                else {
                    showDialogForDeniedPerm(getActivity(),"To select or capture image, turn on camera permissions in app settings.");
                }
            }
            else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                // The camera is now granted, so storage is checked next, with the same three
                // outcomes as in checkPermission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    editor2.putBoolean("storagePermDenied",true);
                    editor2.commit();

                    showPermissionDetailsDialog("Storage Permission Denied",this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2,"Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                }
                else if(!sp2.getBoolean("storagePermDenied",false)) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
                else {
                    showDialogForDeniedPerm(getActivity(),"To store captured image, turn on storage permissions in app settings.");
                }
            }
            else if (licperm){
                // Both permissions are held, so the action chosen by licperm, saved when
                // checkPermission ran, is carried out.
                ProfileActivity.enteredCarDetail=false;
                clicked="lic";
                if(edit_profile.equals("true")) {
                    if (Constants.licimg==null) {
                        getActivity().onBackPressed();
                    }
                    else {
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("licImg",Constants.licimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                }
                else {
                    if (!sp.getBoolean("deleteLic",true)){
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("licImg", Constants.licimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                    else{
                        isCarImageClicked=false;
                        isDrivingLicense=true;
                        onCameraImageClick(DrivingLicensePath,4);
                    }
                }
            }
            else {
                ProfileActivity.enteredCarDetail=false;
                clicked="car";
                if(edit_profile.equals("true")) {
                    if (Constants.carimg==null) {
                        getActivity().onBackPressed();
                    }
                    else {
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("carImg",Constants.carimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                }
                else {
                    if (!sp.getBoolean("deleteCar",true)){
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("carImg", Constants.carimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                    else{
                        isCarImageClicked=true;
                        isDrivingLicense=false;
                        onCameraImageClick(CarPicturePath,3);
                    }
                }
            }
        }
        else if (requestCode==2){
            // After a storage request only storage is checked, since the camera was already
            // granted before code 2 could be requested.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    editor2.putBoolean("storagePermDenied",true);
                    editor2.commit();

                    showPermissionDetailsDialog("Storage Permission Denied",this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2,"Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                }
                else {
                    showDialogForDeniedPerm(getActivity(),"To store captured image, turn on storage permissions in app settings.");
                }
            }
            else if (licperm){
                // Repeats the licence action from checkPermission, driven by the saved licperm.
                ProfileActivity.enteredCarDetail=false;
                clicked="lic";
                if(edit_profile.equals("true")) {
                    if (Constants.licimg==null) {
                        getActivity().onBackPressed();
                    }
                    else {
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("licImg",Constants.licimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                }
                else {
                    if (!sp.getBoolean("deleteLic",true)){
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("licImg", Constants.licimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                    else{
                        isCarImageClicked=false;
                        isDrivingLicense=true;
                        onCameraImageClick(DrivingLicensePath,4);
                    }
                }
            }
            else {
                ProfileActivity.enteredCarDetail=false;
                clicked="car";
                if(edit_profile.equals("true")) {
                    if (Constants.carimg==null) {
                        getActivity().onBackPressed();
                    }
                    else {
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("carImg",Constants.carimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                }
                else {
                    if (!sp.getBoolean("deleteCar",true)){
                        bb = new Bundle();
                        bb.putString("clicked", clicked);
                        bb.putByteArray("carImg", Constants.carimg);
                        ViewPicture vp = new ViewPicture();
                        vp.setArguments(bb);
                        addFragment(vp, true);
                    }
                    else{
                        isCarImageClicked=true;
                        isDrivingLicense=false;
                        onCameraImageClick(CarPicturePath,3);
                    }
                }
            }
        }
    }

    /*----------------- For Accepting date --------------------------*/
    private void showDatePickerDialog() {
        // Opens a new DatePickerFrag each time; its result goes to the static setDate, not back
        // through this method.
        DatePickerFrag newFragment = new DatePickerFrag();
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Builds the distinct make list, in first-seen order, from the catalogue and shows it. For
     * entries (A,x), (A,y), (B,z) the list is [A, B].
     */
    private void showCarMake() {
        // Model and fuel depend on the make, so both are cleared when a new make is about to be
        // chosen.
        eCarModel.setText("");
        eCarType.setText("");
        // carMakeList is not cleared here; the contains check keeps repeated calls from adding a
        // make twice, and clear() empties it when the catalogue reloads.
        for(int i = 0; i<carList.size(); i++){
            String mak=carList.get(i).get(TAG_CAR_MAKE);
            if (!carMakeList.contains(mak)) {
                carMakeList.add(mak);
            }
        }
        // Code 0 marks the list as makes, which showDialog turns into isItCarMake and the
        // single-choice dialog.
        showDialog(carMakeList,0);
    }

    /**
     * Lists the distinct models of the make currently in the field. With the entries above and
     * make A, the list is [x, y]; it needs a make to be present first.
     */
    private void showCarModel() {
        eCarType.setText("");
        String carMake=eCarMake.getText().toString().trim();
        if (!isEmpty(carMake)) {
            carModelList.clear();
            for(int i = 0; i<carList.size(); i++){
                String mak=carList.get(i).get(TAG_CAR_MAKE);
                // The make must match exactly, after trimming the field, and repeated models are
                // skipped.
                if (mak.equals(carMake)&&!carModelList.contains(carList.get(i).get(TAG_CAR_MODEL)))
                    carModelList.add(carList.get(i).get(TAG_CAR_MODEL));
            }
            showDialog(carModelList,1);
        } else {
            snackBarOnly("Please choose Car Make first");
        }
    }

    /**
     * Lists the fuel of every catalogue row whose model equals the chosen model, repeats included,
     * and needs a model to be present first.
     */
    private void showFueltype(){
        String carModel=eCarModel.getText().toString().trim();
        if (!isEmpty(carModel)) {
            lType.clear();
            // lType is rebuilt on each call, so its order matches the dialog that onItemClick
            // indexes into.
            for(int i = 0; i < hcarType.size(); i++){
                if (carModel.equals(hcarType.get(i).get(TAG_CAR_MODEL)))
                    lType.add(hcarType.get(i).get(TAG_CAR_TYPE));
            }
            showDialogWithLV(getActivity(),lType);
        } else {
            snackBarOnly("Please choose Car Model first");
        }
    }

    /**
     * An empty list means no catalogue was loaded or nothing matched, so a message replaces the
     * dialog.
     */
    private void showDialog(List<String> lv1, int code) {
        if (lv1.size()==0){
            snackBarOnly("Car Make and Model not added");
        }
        else {
            // Code 0 means makes: isItCarMake is set to match and the single-list dialog is used;
            // any other code uses showDialogWithLV.
            if (code==0) isItCarMake=true;
            else isItCarMake=false;
            if (isItCarMake) {
                showDialogLV(getActivity(), lv1);
            } else {
                showDialogWithLV(getActivity(), lv1);
            }

        }
    }

    /**
     * Returns true only when the six required fields are filled and, for a new entry, both image
     * files exist. Policy number and expiry are optional. On success it also copies the values
     * into the inherited fields through storeValues.
     */
    private boolean isValid() {

        boolean ifValid=false;
        String carmake=eCarMake.getText().toString().trim();
        String carmodel=eCarModel.getText().toString().trim();
        String carType=eCarType.getText().toString().trim();
        String carYear=eCarYear.getText().toString().trim();
        String carRegNo=eCarRegNo.getText().toString().trim();
        String drilic=eDrivingLicense.getText().toString().trim();
        String carpol=eCarPolicy.getText().toString().trim();
        String carplicydate=ePolicyDate.getText().toString().trim();
        // items and ids must stay in the same order, because codeRed works on the ids while
        // isReqFieldsFilled checks the values.
        String [] items={carmake,carmodel,drilic,carType,carYear,carRegNo};
        int[] ids={R.id.eCarMake,R.id.eCarModel,R.id.eDrivingLicense,R.id.eCarType,R.id.eCarManufactureYear,R.id.eCarRegNo};
        if (isReqFieldsFilled(getActivity(),items))
        {

            // codeRed is called in both the filled and unfilled branches with the same ids and
            // saved background.
            codeRed(ids,oldbackground);
            // When not updating, both image files must exist. The car image is checked first, so a
            // missing car image is flagged in red before the licence is looked at.
            if (!update) {
                // The labels "car_Pic" and "dL_Pic" are passed to the inherited isFileExists
                // together with the stored paths.
                if (isFileExists(CarPicturePath, "car_Pic")) {
                    iCarPicture.setBackgroundDrawable(oldbackground);
                    if (isFileExists(DrivingLicensePath, "dL_Pic")) {
                        iDrivingLicense.setBackgroundDrawable(oldbackground);
                        storeValues(carmake,carmodel,drilic,carpol,carplicydate,carType,carYear,carRegNo);
                        ifValid=true;
                    }
                    else {
                        iDrivingLicense.setBackgroundResource(R.drawable.red_stroke);}
                } else {
                    iCarPicture.setBackgroundResource(R.drawable.red_stroke);
                }
            } else {
                // In update mode, images are optional and the values are stored without checking
                // any file.
                storeValues(carmake,carmodel,drilic,carpol,carplicydate,carType,carYear,carRegNo);
                ifValid=true;
            }
        }
        else codeRed(ids,oldbackground);
        return ifValid;
    }

    /**
     * Copies the form values and the two shared image paths into fields inherited from
     * CommonFragment; the image paths come from the paths CommonFragment holds, not from the
     * arguments.
     */
    private void storeValues(String carmake, String carmodel,String drilic, String carpol,String carplicydate, String carType, String carYear, String carRegNo) {
        this.carMake=carmake;
        this.carModel=carmodel;
        this.carPictureImage= CarPicturePath;
        this.drivingLicense=drilic;
        this.drivingLicenseImage= DrivingLicensePath;
        this.carPolicyNo=carpol;
        this.policyExpDate=carplicydate;
        this.carYear=carYear;
        this.carType=carType;
        this.carRegNo=carRegNo;
    }

    /**
     * Handles every list pick on this screen, using the flags set before the dialog opened to
     * choose the target.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //This is for list inside dialogue
        if (!isCarImageClicked) {
            // Priority order: licence image, make, fuel type, year, and otherwise model. The index
            // is used on the list that filled the dialog, so that list must not change while the
            // dialog is open.
            if (isDrivingLicense) {
                cameraListClick(position);
            }else if (isItCarMake) {
                updateText(position, eCarMake, carMakeList);
            }else if(isItCarType){
                updateText(position, eCarType, lType);
            }else if(isManufactureClicked){
                updateText(position, eCarYear, manYear);
            }else updateText(position, eCarModel, carModelList);
        }
        //For CarImages
        else cameraListClick(position);
    }

    //Its for Update
    private class Update extends AsyncTask<Void, Void, Void> {

        /**
         * The progress dialog cannot be cancelled, which keeps the form unchanged until the PUT
         * finishes.
         */
        @Override
        protected void onPreExecute() {
            // pd is created here and dismissed in onPostExecute, which runs whether the request
            // succeeded or not.
            pd=new ProgressDialog(getActivity());
            pd.setMessage("Updating car details");
            pd.setIndeterminate(false);
            pd.setCancelable(false);
            pd.show();
        }

        /**
         * Sends one multipart PUT to the user's carDetail endpoint, with the user id and token
         * read from sp. Both connect and read timeouts are 8 seconds.
         */
        @Override
        protected Void doInBackground(Void... URLs) {
            // Creating HTTP client
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            // Creating HTTP Put
            HttpPut httpPut = new HttpPut("https://api.carshare.example/api/v1/user/" + sp.getString("userId", null) + "/carDetail");
            // The token goes in a custom header, not in the body, and the mobile header is always
            // "true".
            httpPut.setHeader("token", sp.getString("tokenId", null));
            httpPut.setHeader("mobile", "true");

            HttpResponse httpResponse;
            HttpEntity httpEntity;
            try {
                MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
                multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                //Images
                if(!CommonFragment.CarPicturePath.isEmpty()){
                    // An image part is added only when its path is non-empty, so an update can
                    // leave either stored image as it is.
                    multipartEntity.addPart("carImg", new FileBody(new File(CommonFragment.CarPicturePath)));
                }
                if(!CommonFragment.DrivingLicensePath.isEmpty()){
                    multipartEntity.addPart("dLicenseImg", new FileBody(new File(CommonFragment.DrivingLicensePath)));
                }

                //Input Values
                multipartEntity.addPart("dLicense", new StringBody(eDrivingLicense.getText().toString().trim(), ContentType.APPLICATION_JSON));
                // Every text field is sent trimmed as a separate part typed application/json, read
                // from the views at send time, not from the values storeValues copied.
                multipartEntity.addPart("carMake", new StringBody(eCarMake.getText().toString().trim(), ContentType.APPLICATION_JSON));
                multipartEntity.addPart("carModel", new StringBody(eCarModel.getText().toString().trim(), ContentType.APPLICATION_JSON));
                multipartEntity.addPart("carFuelType", new StringBody(eCarType.getText().toString().trim(), ContentType.APPLICATION_JSON));
                multipartEntity.addPart("carRegNo", new StringBody(eCarRegNo.getText().toString().trim(), ContentType.APPLICATION_JSON));
                multipartEntity.addPart("carYear", new StringBody(eCarYear.getText().toString().trim(), ContentType.APPLICATION_JSON));
                multipartEntity.addPart("carPolicyNo", new StringBody(eCarPolicy.getText().toString().trim(), ContentType.APPLICATION_JSON));
                multipartEntity.addPart("carPolicyExpiry", new StringBody(ePolicyDate.getText().toString().trim() ,ContentType.APPLICATION_JSON));

                // BROWSER_COMPATIBLE mode was set on the builder above before the entity is built
                // here.
                httpPut.setEntity(multipartEntity.build());
                // Making HTTP Request
                httpResponse = httpClient.execute(httpPut);
                httpEntity = httpResponse.getEntity();
                response = EntityUtils.toString(httpEntity);
                // A non-JSON reply throws JSONException, which is only printed, so status and code
                // keep their earlier values.
                JSONObject json = new JSONObject(response);
                // These fields are read by onPostExecute on the UI thread once this method
                // returns.
                status=json.getString("status");
                code=Integer.parseInt(json.getString("code"));
            }catch (ConnectTimeoutException | SocketTimeoutException ex) {
                // Views may only be changed on the UI thread, so the timeout message and hiding
                // LL_layout are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                        LL_layout.setVisibility(View.INVISIBLE);
                    }
                });
            }catch (IOException e) {
                // writing exception to log
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Nothing is returned; the result travels through the status and code fields.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The progress dialog is dismissed before any checks, so it closes even when the
            // upload failed.
            super.onPostExecute(aVoid);
            pd.dismiss();
            // Success needs code 200 and the text "success"; any other reply leaves the screen
            // open with no message.
            if (code==200&&status.equals("success")){
                ProfileFrag pf=new ProfileFrag();
                pf.clearProfileData();
                SharedPreferences.Editor editor=sp.edit();
                editor.putBoolean("carInfo",true);
                editor.commit();
                // Takes the last character of the trimmed registration number, which isValid has
                // already required to be filled.
                String s=eCarRegNo.getText().toString().trim().substring(eCarRegNo.getText().toString().trim().length()-1);
                // The pattern accepts only digits, so a single digit passes and a letter does not.
                // For "AB1234" the last character is "4", which gives "even"; for "AB123C" it is
                // "C", which gives an empty value.
                String regexStr="^[0-9]*$";//check if string only have numbers
                if (s.matches(regexStr)) {
                    if(Integer.parseInt(s)%2 == 0){
                        editor.putString("carReg","even");
                    }else editor.putString("carReg","odd");
                } else editor.putString("carReg","");
                editor.commit();
                // An update always closes the activity; a new entry closes it only when
                // Constants.fromProfileFrag is false.
                if (update) {
                    snackBarOnly("Updated Car details");
                    getActivity().finish();
                }
                else {
                    if (!Constants.fromProfileFrag){
                        snackBarOnly("Updated Car details");
                        getActivity().finish();
                    }
                }

            }
        }
    }

    /**
     * Empties every catalogue-derived list together so that carList and hcarType stay parallel and
     * the pickers start fresh.
     */
    public void clear(){
        carList.clear();
        carMakeList.clear();
        carModelList.clear();
        lType.clear();
        hcarType.clear();
    }

    /**
     * Downloads the stored licence image bytes into Constants.licimg. It has no onPreExecute and
     * dismisses pd1, which GetCarImage creates, so GetCarImage must be executed first.
     */
    private class GetLicImage extends AsyncTask<Void, Void, Void> {

        /**
         * Uses the same 8-second timeouts and token headers as Update, sent as a GET to the
         * dLicenseImage endpoint.
         */
        @Override
        protected Void doInBackground(Void... URLs) {
            // Creating HTTP client
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Creating HTTP Get
            HttpGet httpGet = new HttpGet("https://api.carshare.example/api/v1/user/"+ sp.getString("userId", null)+"/dLicenseImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            HttpResponse httpResponse;
            HttpEntity httpEntity;
            try {
                // Making HTTP Request
                httpResponse = httpClient.execute(httpGet);
                httpEntity = httpResponse.getEntity();
                // The whole body is stored as the image without a status check; on timeout or I/O
                // failure licimg stays as it was.
                Constants.licimg = EntityUtils.toByteArray(httpEntity);

            }catch (ConnectTimeoutException | SocketTimeoutException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            }catch (IOException e) {
                // writing exception to log
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the shared dialog, so it stays up until the licence download finishes,
            // whichever task ends first.
            pd1.dismiss();
            iDrivingLicense.setImageResource(R.mipmap.image_preview);
        }
    }

    /**
     * Downloads the stored car image bytes into Constants.carimg and owns the shared progress
     * dialog pd1 that GetLicImage later dismisses.
     */
    private class GetCarImage extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pd1 is assigned here, during execute, before GetLicImage is started, so it exists by
            // the time GetLicImage reaches onPostExecute.
            pd1=new ProgressDialog(getActivity());
            pd1.setMessage("Loading Images");
            pd1.setIndeterminate(false);
            pd1.setCancelable(false);
            pd1.show();
        }

        @Override
        protected Void doInBackground(Void... URLs) {
            // Creating HTTP client
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 8000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 8000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

            // Creating HTTP Get
            HttpGet httpGet = new HttpGet("https://api.carshare.example/api/v1/user/"+ sp.getString("userId", null)+"/carImage");
            httpGet.setHeader("token", sp.getString("tokenId", null));
            httpGet.setHeader("mobile", "true");

            HttpResponse httpResponse;
            HttpEntity httpEntity;
            try {
                // Making HTTP Request
                httpResponse = httpClient.execute(httpGet);
                httpEntity = httpResponse.getEntity();
                // Same handling as the licence download: the body becomes the cached bytes, and a
                // failure leaves carimg unchanged.
                Constants.carimg = EntityUtils.toByteArray(httpEntity);

            }catch (ConnectTimeoutException | SocketTimeoutException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snackBarWithButton("Connection Timeout !", "OOPS !");
                    }
                });
            }catch (IOException e) {
                // writing exception to log
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only the preview icon is shown; the dialog is left for GetLicImage to close.
            iCarPicture.setImageResource(R.mipmap.image_preview);
        }
    }

}
