/*
 * Collects the third sign-up step (names, a read-only email, gender, birth year and mobile number)
 * and moves on to FourthPage once every check passes. Values passed in the arguments prefill the
 * name and email fields. The device line number is read in onCreate when READ_PHONE_STATE is
 * already granted and written to the mobile field in onViewCreated; if the grant comes later,
 * onRequestPermissionsResult writes it. Gender and birth year are picked from list dialogs, and
 * static flags route the chosen item through onItemClick. Many fields are static, so their values
 * are shared by every instance and outlive one view.
 */
package com.velmenix.signupfrag;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.velmenix.utilities.CustomTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ThirdPage extends CommonFragment {
    private static final int ACTION_TAKE_PHOTO_P = 1;
    static ImageView mCalDOB;
    ImageView mGend,mProfileImg,mPanCard,pickContact;
    static EditText mDOB, mGender, mFirstName, mLastName, mEmailID,ePanCard,eMobile,eProfile,emergencyContact;
    Button mNext;
    Drawable oldbackground;
    String mailId, firstName, lastName,validateId,profileUri,number="";
    /**
     * Holds the picked birth-year text. isValid reads this rather than mDOB's text, so a birth
     * year counts only once it has been chosen through onItemClick.
     */
    static String dobforserver;
    /**
     * These two flags tell onItemClick which list a tap belongs to. Gender is the starting choice,
     * and when both flags are false the tap goes to cameraListClick.
     */
    static boolean isGenderClicked = true;
    static boolean isdobClicked = false;
    TextView tEnter;
    /**
     * Sized for the 50 birth years that init fills in.
     */
    String[] dYear = new String[50];
    /**
     * isValidAge compares these against today's date moved back 18 years; this class never assigns
     * them.
     */
    public static int day, mon, yr;
    List<String> lGender = new ArrayList<>();
    List<String> dobYear = new ArrayList<>();
   public static String profilePicPath = "";
    static boolean isProfileImgClicked =false;
    static boolean isContactPickClicked =false;
    static final int PICK_CONTACT=1;
    /**
     * Created from sp2 in onCreate and used to record that the phone-state permission was denied.
     */
    SharedPreferences.Editor editor2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_signup3, null);
        // validateId and Uri are not shown on screen; they pass unchanged to storeValues once
        // validation succeeds.
        if (getArguments() != null) {
            firstName = getArguments().getString("firstName");
            lastName = getArguments().getString("lastName");
            mailId = getArguments().getString("mail");
            validateId = getArguments().getString("validateId");
            profileUri = getArguments().getString("Uri");
        }
        viewCoach=1;
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prefill the mobile field with the last ten digits of the line number
        if(number != null){
            // Strips every character other than digits, '+' and '|'. number starts as "", so the
            // empty check below skips a number that was never read.
            number = number.trim().replaceAll("[^0-9|\\+]", "");
            if (!number.isEmpty()){
                // Exactly ten characters are used as they are, fewer leave the field blank, and
                // more keep only the last ten: "+911234567890" has 13 characters, so substring(3)
                // gives "1234567890".
                if(number.length() <=10){
                    if(number.length() >=10){
                        eMobile.setText(number);
                    }
                }else{
                    eMobile.setText(number.substring(number.length()-10));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // editor2 must exist before the permission branches, because both this method and
        // onRequestPermissionsResult write through it.
        editor2 = sp2.edit();
        if(getActivity() != null){
            // When READ_PHONE_STATE is missing, either the explanation dialog is shown and
            // telephonePermDenied is recorded, or a request with code 1 is sent, whose answer
            // arrives in onRequestPermissionsResult.
            if(ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                //Show A Dialog Message Here
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_PHONE_STATE)) {

                    editor2.putBoolean("telephonePermDenied", true);
                    editor2.commit();
                    showPermissionDetailsDialog("Telephone Permission Denied", this,
                            new String[]{Manifest.permission.READ_PHONE_STATE}, 1,
                            "Without this permission you can't make calls from this app. Are you sure you want to deny this permission?");
                }else{
                    //Request Permission Here by calling requestpermissions
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},1);
                }

            }else {
                TelephonyManager tm = ( TelephonyManager ) getActivity().getSystemService( Context.TELEPHONY_SERVICE );
                // Read here, before the view exists, and written to eMobile later in
                // onViewCreated. getLine1Number can return null, which the null checks cover.
                number = tm. getLine1Number();
                if(number != null){
                    number = number.trim().replaceAll("[^0-9|\\+]", "");
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int Requestcode,String[] permissions,int[] grantResults) {
        // Code 1 is the request code onCreate uses when asking for READ_PHONE_STATE.
        switch(Requestcode){
            case 1:
                // The grant is rechecked with checkSelfPermission rather than read from
                // grantResults. A denial for which no rationale is due ends with no dialog and an
                // empty mobile field.
                if(ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    //Show A Dialog Message Here
                    if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_PHONE_STATE)) {

                        editor2.putBoolean("telephonePermDenied", true);
                        editor2.commit();
                        showPermissionDetailsDialog("Telephone Permission Denied", this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, 1,
                                "Without this permission you can't make calls from this app. Are you sure you want to deny this permission?");

                    }

                }else {
                    // The view already exists when this result arrives, so the number goes
                    // straight into eMobile instead of through the number field, using the same
                    // ten-character rule as onViewCreated.
                    TelephonyManager tm = ( TelephonyManager ) getActivity().getSystemService( Context.TELEPHONY_SERVICE );
                    String number1 = tm. getLine1Number();
                    if(number1 != null){
                        number1 = number1.trim().replaceAll("[^0-9|\\+]", "");

                        if (!number1.isEmpty()){
                            if(number1.length() <=10){
                                if(number1.length() >=10){
                                    eMobile.setText(number1);
                                }
                            }else{
                                eMobile.setText(number1.substring(number1.length()-10));
                            }
                        }
                    }
                }

                break;
        }

    }
    @Override
    public void init(View view) {
        mNext = (Button) view.findViewById(R.id.nextPage3);
        mCalDOB = (ImageView) view.findViewById(R.id.calDOB);
        mGend = (ImageView) view.findViewById(R.id.iLocality);
        mDOB = (EditText) view.findViewById(R.id.eDOB);
        mFirstName = (EditText) view.findViewById(R.id.eFirstName);
        mLastName = (EditText) view.findViewById(R.id.eLastName);
        mEmailID = (EditText) view.findViewById(R.id.eEmailID);
        mGender = (EditText) view.findViewById(R.id.eGender);
        eMobile = (EditText) view.findViewById(R.id.emobile);
        tEnter = (TextView) view.findViewById(R.id.tKindlyEnter);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mNext.setOnClickListener(this);
        mCalDOB.setOnClickListener(this);
        mDOB.setOnClickListener(this);
        mGender.setOnClickListener(this);
        mGend.setOnClickListener(this);
        // Builds 50 birth-year choices counting down from the current year minus 18. For current
        // year Y the list runs Y-18, Y-19 … Y-67, newest first.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        currentYear = (currentYear - 18);
        for (int i = 0; i < 50; i++) {
            dYear[i] = String.valueOf(currentYear);
            currentYear--;
        }
        // Arrays.asList wraps dYear as a fixed-size list backed by the array.
        dobYear = Arrays.asList(dYear);
        // Keeps the email field's original drawable, which isValid uses to restore highlighted
        // fields and which is also handed to the text watcher.
        oldbackground = mEmailID.getBackground();
        // The email comes from the previous step and stays read-only: no focus, click or long
        // click.
        mEmailID.setFocusable(false);
        mEmailID.setClickable(false);
        mEmailID.setLongClickable(false);
        mEmailID.addTextChangedListener(new CustomTextWatcher(getActivity(), mEmailID, oldbackground));
        mNext.setTypeface(containerFont);
        eMobile.setTypeface(containerFont);
        eMobile.setHintTextColor(0xffcccccc);
        mDOB.setTypeface(containerFont);
        mFirstName.setTypeface(containerFont);
        mLastName.setTypeface(containerFont);
        mEmailID.setTypeface(containerFont);
        mGender.setTypeface(containerFont);
        tEnter.setTypeface(containerFont);
        lGender = Arrays.asList(sGender);
        Constants.isCarOwner = false;

        // The name fields are filled only when non-empty values arrived; the email is set in every
        // case.
        if(!isEmpty(firstName)){
            mFirstName.setText(firstName);
        }if(!isEmpty(lastName)){
            mLastName.setText(lastName);
        }
        mEmailID.setText(mailId);
    }

    @Override
    public void onClick(View view) {
        // The gender field and its icon both open the gender list, and the DOB field and the
        // calendar icon both open the year list. The flags are set before each dialog so that
        // onItemClick routes the choice.
        switch (view.getId()) {
            case R.id.eGender:
                isGenderClicked = true;
             isdobClicked = false;
                showDialogWithLV(getActivity(), lGender);
                break;
            case R.id.iLocality:
                isGenderClicked = true;
               isdobClicked = false;
                showDialogWithLV(getActivity(), lGender);
                break;
            case R.id.eDOB:
                isdobClicked = true;
                isGenderClicked = false;
                showDialogLV(getActivity(), dobYear);
                break;
            case R.id.calDOB:
                isdobClicked = true;
                isGenderClicked = false;
                showDialogLV(getActivity(), dobYear);
                break;
            case R.id.nextPage3:
                // isValid has already stored the values when it returns true, so the next page
                // opens only after storeValues has run.
                if(isValid()){
                    replaceFragment(new
                            FourthPage(), true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure: required fields, email format,
     * mobile length, then age. Only full success calls storeValues.
     */
    private boolean isValid(){
        boolean valid = false;
        String emailID =  mEmailID.getText().toString().trim();
        String fName = mFirstName.getText().toString().trim();
        String lName = mLastName.getText().toString().trim();
        String dob = dobforserver;
        String gender = mGender.getText().toString().trim();
        String mobile = eMobile.getText().toString().trim();
        // allFields and allIds pair up by position; codeRed gets the ids when any required field
        // is empty.
        String[] allFields = {emailID, fName, lName,dob,gender,mobile};
        int[] allIds = {R.id.eEmailID,R.id.eFirstName,R.id.eLastName,R.id.eDOB,R.id.eGender,R.id.emobile};
        if (isReqFieldsFilled(getActivity(), allFields)){
            if(isValidEmail(getActivity(), mEmailID.getText().toString().trim())){
                // Ten or more characters pass, so "1234567890" restores the original background,
                // while nine digits give a red outline and a message.
                if(mobile.length() >= 10){
                    eMobile.setBackgroundDrawable(oldbackground);
                if(isValidAge()){
                    valid = true;
                    storeValues(emailID,fName,lName,dob,gender,mobile,validateId,profileUri);
                }
                }else{
                        eMobile.setBackgroundResource(R.drawable.red_stroke);
                        snackBarOnly("Please enter valid mobile number");
                }
            }

        }else{
            codeRed(allIds, oldbackground);
        }
        return valid;
    }

    /**
     * The comparison runs only below HONEYCOMB; on later API levels this returns true without
     * checking. Below it, with year = current year - 18, a yr under year passes, a yr over it
     * fails, and an equal yr is decided by month and then day.
     */
    private boolean isValidAge() {
        boolean valid = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Calendar calendar = Calendar.getInstance();
            int year = (calendar.get(Calendar.YEAR) - 18);
            int month = calendar.get(Calendar.MONTH);
            // This local shadows the static field, so the birth day is read as ThirdPage.day
            // below.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (yr <= year) {
                if (yr == year) {
                    if (mon <= month) {
                        if (ThirdPage.day > day) {
                            valid = false;
                            snackBarOnly("Age must be above 18 years");
                        }
                    } else {
                        valid = false;
                        snackBarOnly("Age must be above 18 years");
                    }
                }
            } else {
                snackBarOnly("Age must be above 18 years");
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Copies the validated entries into static fields reached through ThirdPage, plus validId and
     * linkUri, so they outlive this fragment instance. Only a full pass of isValid calls this.
     */
    private void storeValues(String emailID,String fName,String lName,String dob,String gender, String mobile,String validateid, String uri){
        ThirdPage.emailID = emailID;
        ThirdPage.fName = fName;
        ThirdPage.lName = lName;
        ThirdPage.dob = dob;
        ThirdPage.gender = gender;
        ThirdPage.mobile = mobile;
        validId = validateid;
        linkUri = uri;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Routes a tap by the flags set in onClick: the gender list, the year list, or otherwise
        // cameraListClick.
        if(isGenderClicked){
            updateText(i,mGender,lGender);
        }else if (isdobClicked){
            updateText(i,mDOB,dobYear);
            // This sets the value that isValid checks, and the calendar icon switches to its
            // selected image.
            dobforserver = mDOB.getText().toString();
            mCalDOB.setImageResource(R.mipmap.calendar_selected);
        } else {
            cameraListClick(i);
        }



    }

}
