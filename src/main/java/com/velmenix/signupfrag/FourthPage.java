/*
 * Runs the fourth sign-up screen, which collects a PAN number (hidden for corporate users), an
 * emergency contact chosen from the phone's contacts, a profile photo, and a choice between two
 * drive options and a ride option, then moves on to PreferenceFrag. onViewCreated attaches field
 * watchers and may show a one-time PAN coach dialog; init binds the views and sends every click to
 * onClick. Photo and contact actions first pass through a permission chain that
 * onRequestPermissionsResult resumes, then launch an external activity whose result
 * onActivityResult routes using the static isProfileImgClicked and isContactPickClicked flags.
 * Images go through beginCrop and come back for compression and display, and isValid gates Next
 * and copies accepted values into inherited fields.
 */
package com.velmenix.signupfrag;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FourthPage extends CommonFragment {

    /**
     * Profile field: init makes it non-focusable so a tap reaches onClick instead of opening the
     * keyboard, though onClick has no case for its id.
     */
    TextView eProfile;
    /**
     * Original background of the PAN field, saved in init before any highlighting, so codeRed can
     * pass it along when it marks empty fields in isValid.
     */
    Drawable oldbackground;

    boolean isPanClicked = false;
    TextView tRole;
    public final String coachHead = "<b><u>Why PAN ?</u></b>";
    public final String coachInfo = "VelmeNix will NEVER share your PAN details to anyone.<br>It will be used only for identity verification.<br>If you register through your corporate email id, PAN is not required ";
    /**
     * Static routing flags, set just before the camera or contact picker is launched;
     * onActivityResult reads them to decide which kind of result arrived. Being static, they
     * belong to the class rather than to one fragment instance.
     */
    static boolean isProfileImgClicked = false;
    static boolean isContactPickClicked = false;
    Button next;
    static EditText ePanCard;
    TextView emergencyContact;
    RadioButton rDrive1, rDrive2, rRide;
    ImageView mProfileImg;
    /**
     * Request code for the contact picker started in contactPick and matched again in
     * onActivityResult.
     */
    static final int PICK_CONTACT = 1;
    ImageView pickContact, iPanQues, iConQues;
    /**
     * Condensed font loaded in onCreateView and applied to the three text lines that showCoach
     * builds in code.
     */
    Typeface font;
    RelativeLayout Pancard;
    /**
     * Editor over sp2, created in onViewCreated and used to commit the camPermDenied,
     * storagePermDenied and contactPermDenied flags read in the permission branches.
     */
    SharedPreferences.Editor editor;
    LinearLayout r1, r2, r3;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.frag_signup4, null);
        // Loaded here so the font is ready before onViewCreated can call showCoach.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/robotocondensedregular.ttf");
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The editor must exist before any click handler runs, because each permission branch
        // writes a denied flag through it.
        editor = sp2.edit();
        // Corporate users never see the coach because init hides their PAN row. Otherwise it
        // appears only while viewCoach is exactly 1, and the increment keeps it from showing again
        // while the counter stays above 1.
        if (!Constants.isCorporateUser && viewCoach == 1) {
            showCoach();
            viewCoach++;
        }


        // ePanCard and emergencyContact are used right after the super call, so they must already
        // be bound by init at this point; nothing in this class calls init directly.
        ePanCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the help icon on every edit; afterTextChanged then shows it again only if
                // the field ended up empty, so the icon is visible only while the field is blank.
                iPanQues.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ePanCard.getText().toString().isEmpty())
                    iPanQues.setVisibility(View.VISIBLE);
                else
                    iPanQues.setVisibility(View.GONE);
            }
        });


        // Same visibility rule as the PAN watcher, for the contact help icon. The field is filled
        // by onActivityResult or cleared before a new pick rather than typed into, and both of
        // those changes fire this watcher.
        emergencyContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                iConQues.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emergencyContact.getText().toString().isEmpty())
                    iConQues.setVisibility(View.VISIBLE);
                else
                    iConQues.setVisibility(View.GONE);

            }
        });


    }

    @Override
    public void init(View view) {
        next = (Button) view.findViewById(R.id.bNext);
        // The radio ids are not in layout order: id r1 is the first drive option, r3 is the second
        // drive option, and r2 is the ride option. The row layouts LL_r1, LL_r2 and LL_r3 follow
        // the same mapping in onClick.
        rDrive1 = (RadioButton) view.findViewById(R.id.r1);
        rDrive2 = (RadioButton) view.findViewById(R.id.r3);
        rRide = (RadioButton) view.findViewById(R.id.r2);
        ePanCard = (EditText) view.findViewById(R.id.ePanCard);
        pickContact = (ImageView) view.findViewById(R.id.pickContact);
        iPanQues = (ImageView) view.findViewById(R.id.i_pan_ques);
        iConQues = (ImageView) view.findViewById(R.id.i_con_ques);
        eProfile = (TextView) view.findViewById(R.id.eProfile);
        mProfileImg = (ImageView) view.findViewById(R.id.iProfileImg);
        emergencyContact = (TextView) view.findViewById(R.id.eEmergencymobile);
        Pancard = (RelativeLayout) view.findViewById(R.id.RL_PanCard);
        r1 = (LinearLayout) view.findViewById(R.id.LL_r1);
        r2 = (LinearLayout) view.findViewById(R.id.LL_r2);
        r3 = (LinearLayout) view.findViewById(R.id.LL_r3);
        // coordinatorLayout is an inherited field; it is bound here, likely so the inherited
        // snackBarOnly has a host view on this screen.
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mProfileImg.setOnClickListener(this);
        rDrive1.setOnClickListener(this);
        rDrive2.setOnClickListener(this);
        rRide.setOnClickListener(this);
        eProfile.setFocusable(false);
        emergencyContact.setOnClickListener(this);
        pickContact.setOnClickListener(this);
        iPanQues.setOnClickListener(this);
        iConQues.setOnClickListener(this);
        // The surrounding rows are also clickable, so a tap anywhere on a row selects its option,
        // just like tapping the button itself.
        r1.setOnClickListener(this);
        r2.setOnClickListener(this);
        r3.setOnClickListener(this);
        eProfile.setOnClickListener(this);
        oldbackground = ePanCard.getBackground();
        next.setOnClickListener(this);
        next.setTypeface(containerFont);
        setGothicFont(view, new int[]{R.id.tKindlyEnter, R.id.ePanCard, R.id.eProfile, R.id.eEmergencymobile, R.id.tr1, R.id.tr2, R.id.tr3});
        // Resets the shared car-owner flag each time the views are bound, so it is true only after
        // the user picks one of the two drive options on this screen.
        Constants.isCarOwner = false;

        // Corporate users skip PAN entirely; isValid follows the same flag and does not check the
        // PAN field for them.
        if(Constants.isCorporateUser)
            Pancard.setVisibility(View.GONE);

        // Re-enables touch focus on the PAN field, so it still takes input whatever the layout
        // sets.
        ePanCard.setFocusableInTouchMode(true);

    }

    /**
     * Builds and shows the PAN coach: a translucent, title-less dialog whose header is HTML
     * bold-underlined text and whose body is three text lines added in code to LL_info. The dialog
     * can be cancelled with Back or closed with OK.
     */
    private void showCoach() {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        // requestFeature must come before setContentView; Android rejects window features
        // requested after content has been added.
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        hintDialog.setContentView(layoutInflater.inflate(R.layout.coach_facebook, null));
        // Sets the animation style on the window attributes before show, which is when the style
        // is read.
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        final LinearLayout infoLayout = (LinearLayout) hintDialog.findViewById(R.id.LL_info);
        final ImageView infoImage = (ImageView) hintDialog.findViewById(R.id.i_info_image);
        setGothicFont(hintDialog, new int[]{R.id.header, R.id.info, R.id.okButton});
        Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
        heading.setText(Html.fromHtml(coachHead));


        infoImage.setImageResource(R.mipmap.pan_card);

        // Each line is its own TextView so the three statements stack vertically in LL_info,
        // assuming that layout is vertical.
        TextView tv1= new TextView(getActivity());
        TextView tv2=new TextView(getActivity());
        TextView tv3=new TextView(getActivity());

        tv1.setText("VelmeNix will NEVER share your PAN details to anyone.");
        tv1.setTextColor(getResources().getColor(R.color.white));
        tv1.setTextSize(15f);
        tv1.setGravity(Gravity.START);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTypeface(font);

        tv2.setText("It will be used only for identity verification.");
        tv2.setTextColor(getResources().getColor(R.color.white));
        tv2.setTextSize(15f);
        tv2.setGravity(Gravity.START);
        tv2.setTypeface(Typeface.DEFAULT_BOLD);
        tv2.setTypeface(font);

        tv3.setText("If you register through your corporate email id, PAN is not required.");
        tv3.setTextColor(getResources().getColor(R.color.white));
        tv3.setTextSize(15f);
        tv3.setGravity(Gravity.START);
        tv3.setTypeface(Typeface.DEFAULT_BOLD);
        tv3.setTypeface(font);

        infoLayout.addView(tv1);
        infoLayout.addView(tv2);
        infoLayout.addView(tv3);
        hintDialog.show();
    }

    /**
     * Single click handler for every view registered in init. It covers the photo and contact
     * permission chains, the two help dialogs, the three-way option selection and the Next button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iProfileImg:
                // Camera is checked before storage, so a photo is taken only when both are
                // granted. Each denial takes one of three paths: if a rationale should be shown,
                // record a denied flag and explain; if no rationale and no flag, ask the system;
                // if the flag is already set and no rationale is shown, send the user to app
                // settings.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.CAMERA)) {
                        editor.putBoolean("camPermDenied", true);
                        editor.commit();
                        showPermissionDetailsDialog("Camera Permission Denied", FourthPage.this, new String[]{Manifest.permission.CAMERA}, 1, "Without this permission the app is unable to capture image. Are you sure you want to deny this permission?");
                    } else {
                        // The saved flag tells apart the two cases where no rationale is shown:
                        // never asked yet (flag false, so request) and denied after a rationale
                        // was shown (flag true, so only the settings dialog helps).
                        if (!sp2.getBoolean("camPermDenied", false))
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        else
                            showDialogForDeniedPerm(getActivity(), "To select or capture image, turn on camera permissions in app settings.");
                    }
                } else if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        editor.putBoolean("storagePermDenied", true);
                        editor.commit();
                        showPermissionDetailsDialog("Storage Permission Denied", FourthPage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2, "Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                    } else {
                        if (!sp2.getBoolean("storagePermDenied", false))
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        else
                            showDialogForDeniedPerm(getActivity(), "To store captured image, turn on storage permissions in app settings.");
                    }
                } else {
                    // Set the routing flags before launching so onActivityResult treats the result
                    // as a photo; 5 is the same slot number that setPathName receives after
                    // cropping.
                    isProfileImgClicked = true;
                    isContactPickClicked = false;
                    onCameraImageClick(ProfileImgPath, 5);
                }
                break;
            case R.id.i_pan_ques:
                showInfoDialog("PAN Card", "PAN is used for Identity verification and hence improve mutual trust among carpoolers. This will be NEVER shared with anyone or used for any other purpose");
                break;
            // Tapping the contact field and tapping the pick icon run the same code, with the same
            // request code 3 and the same contactPermDenied flag.
            case R.id.eEmergencymobile:
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_CONTACTS)) {
                        editor.putBoolean("contactPermDenied", true);
                        editor.commit();
                        showPermissionDetailsDialog("Contacts Permission Denied", FourthPage.this, new String[]{Manifest.permission.READ_CONTACTS}, 3, "Without this permission the app is unable to select your emergency contacts. Are you sure you want to deny this permission?");
                    } else {
                        if (!sp2.getBoolean("contactPermDenied", false))
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 3);
                        else
                            showDialogForDeniedPerm(getActivity(), "To select contact from your contact list, turn on contacts permissions in app settings.");
                    }
                } else {
                    isProfileImgClicked = false;
                    isContactPickClicked = true;
                    // Clearing first means that if the pick fails or is cancelled, the field stays
                    // empty and the help icon reappears through the watcher.
                    emergencyContact.setText("");
                    contactPick();
                }
                break;
            case R.id.i_con_ques:
                showInfoDialog("Emergency Contact", "A message will be sent to this contact when you hit the Panic Button during emergency");
                break;
            case R.id.pickContact:
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.READ_CONTACTS)) {
                        editor.putBoolean("contactPermDenied", true);
                        editor.commit();
                        showPermissionDetailsDialog("Contacts Permission Denied", FourthPage.this, new String[]{Manifest.permission.READ_CONTACTS}, 3, "Without this permission the app is unable to select your emergency contacts. Are you sure you want to deny this permission?");
                    } else {
                        if (!sp2.getBoolean("contactPermDenied", false))
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 3);
                        else
                            showDialogForDeniedPerm(getActivity(), "To select contact from your contact list, turn on contacts permissions in app settings.");
                    }
                } else {
                    isProfileImgClicked = false;
                    isContactPickClicked = true;
                    emergencyContact.setText("");
                    contactPick();
                }
                break;
            // Each option clears the other two by hand. A row and its radio button do the same
            // thing, and both drive options set isCarOwner to true while ride sets it to false.
            case R.id.LL_r1:
                rDrive1.setChecked(true);
                rDrive2.setChecked(false);
                rRide.setChecked(false);
                Constants.isCarOwner = true;
                break;
            case R.id.r1:
                rDrive1.setChecked(true);
                rDrive2.setChecked(false);
                rRide.setChecked(false);
                Constants.isCarOwner = true;
                break;
            case R.id.LL_r2:
                rDrive1.setChecked(false);
                rDrive2.setChecked(false);
                rRide.setChecked(true);
                Constants.isCarOwner = false;
                break;
            case R.id.r2:
                rDrive1.setChecked(false);
                rDrive2.setChecked(false);
                rRide.setChecked(true);
                Constants.isCarOwner = false;
                break;
            case R.id.LL_r3:
                rDrive1.setChecked(false);
                rDrive2.setChecked(true);
                rRide.setChecked(false);
                Constants.isCarOwner = true;
                break;
            case R.id.r3:
                rDrive1.setChecked(false);
                rDrive2.setChecked(true);
                rRide.setChecked(false);
                Constants.isCarOwner = true;
                break;

            // Next runs isValid first, which also stores the values, and only then checks that an
            // option is chosen. If the fields pass but no option is picked, a message is shown and
            // the screen stays.
            case R.id.bNext:
                if (isValid()) {
                    if ((!rDrive1.isChecked()) && !rDrive2.isChecked() && (!rRide.isChecked()))
                        snackBarOnly("Please select any one option");
                    else
                        replaceFragment(new PreferenceFrag(), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Generic help dialog using the coach_info layout, filled with the given header and text. It
     * is built the same way as showCoach, with requestFeature before setContentView.
     */
    private void showInfoDialog(String header, String inform) {
        final Dialog hintDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        hintDialog.setCancelable(true);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        hintDialog.setContentView(layoutInflater.inflate(R.layout.coach_info, null));
        hintDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        TextView heading = (TextView) hintDialog.findViewById(R.id.header);
        TextView info = (TextView) hintDialog.findViewById(R.id.info);
        setGothicFont(hintDialog, new int[]{R.id.header, R.id.info, R.id.okButton});
        Button ok = (Button) hintDialog.findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintDialog.dismiss();
            }
        });
        heading.setText(header);
        info.setText(inform);
        hintDialog.show();
    }

    /**
     * Resumes the click-time chain after the system permission prompt. Code 1 is camera, code 2 is
     * storage, and any other code is handled as contacts. Permission state is checked again
     * instead of reading grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // After a fresh camera denial, a rationale case records the flag and explains again; a
            // denial with no rationale to show goes straight to the settings dialog, without
            // checking a saved flag.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    editor.putBoolean("camPermDenied", true);
                    editor.commit();
                    showPermissionDetailsDialog("Camera Permission Denied", FourthPage.this, new String[]{Manifest.permission.CAMERA}, 1, "Without this permission the app is unable to capture image. Are you sure you want to deny this permission?");
                } else
                    showDialogForDeniedPerm(getActivity(), "To select or capture image, turn on camera permissions in app settings.");
            } else {
                // Camera is granted, so continue to storage, using the same three-way handling as
                // in onClick, before launching the camera.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        editor.putBoolean("storagePermDenied", true);
                        editor.commit();
                        showPermissionDetailsDialog("Storage Permission Denied", FourthPage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2, "Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                    } else {
                        if (!sp2.getBoolean("storagePermDenied", false))
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        else
                            showDialogForDeniedPerm(getActivity(), "To store captured image, turn on storage permissions in app settings.");
                    }
                } else {
                    isProfileImgClicked = true;
                    isContactPickClicked = false;
                    onCameraImageClick(ProfileImgPath, 5);
                }
            }
        } else if (requestCode == 2) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    editor.putBoolean("storagePermDenied", true);
                    editor.commit();
                    showPermissionDetailsDialog("Storage Permission Denied", FourthPage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2, "Without this permission the app is unable to store captured image. Are you sure you want to deny this permission?");
                } else
                    showDialogForDeniedPerm(getActivity(), "To store captured image, turn on storage permissions in app settings.");
            } else {
                isProfileImgClicked = true;
                isContactPickClicked = false;
                onCameraImageClick(ProfileImgPath, 5);
            }
        } else {
            // Contacts path: once granted, the field is cleared and the picker opens, exactly as a
            // click would do.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS)) {
                    editor.putBoolean("contactPermDenied", true);
                    editor.commit();
                    showPermissionDetailsDialog("Contacts Permission Denied", FourthPage.this, new String[]{Manifest.permission.READ_CONTACTS}, 3, "Without this permission the app is unable to select your emergency contacts. Are you sure you want to deny this permission?");
                } else
                    showDialogForDeniedPerm(getActivity(), "To select contact from your contact list, turn on contacts permissions in app settings.");
            } else {
                isProfileImgClicked = false;
                isContactPickClicked = true;
                emergencyContact.setText("");
                contactPick();
            }
        }
    }


    /**
     * Returns true only when every required check passes, and then copies the values through
     * storeValues. Non-corporate users need a PAN and a number, a PAN that isValidPanCard accepts,
     * and a profile image file. Corporate users need only the number and the image. Only empty
     * fields get highlighted here; other failures return false without calling codeRed.
     */
    private boolean isValid() {
        if (!Constants.isCorporateUser) {
            String pancard = ePanCard.getText().toString().trim();
            // Uppercased before validation and storage, so a PAN typed in lower case is checked
            // and saved in capitals.
            pancard = pancard.toUpperCase();
            String eNumber = emergencyContact.getText().toString().trim();
            String[] allFields = new String[]{pancard, eNumber};
            int[] allIds = new int[]{R.id.ePanCard, R.id.eEmergencymobile};
            if (isReqFieldsFilled(getActivity(), allFields)) {
                if (isValidPanCard(pancard)) {
                    // The profile photo is required: without a file at ProfileImgPath the form
                    // does not pass, even when all text fields are valid.
                    if (isFileExists(ProfileImgPath, "prof_Pic")) {
                        storeValues(pancard, eNumber);
                        return true;
                    } else
                        return false;
                } else
                    return false;
            } else {
                // Passes the saved original background so codeRed can mark the empty fields
                // without losing their normal look.
                codeRed(allIds, oldbackground);
                return false;
            }
        } else {
            String eNumber = emergencyContact.getText().toString().trim();
            String[] allFields = new String[]{eNumber};
            int[] allIds = new int[]{R.id.eEmergencymobile};
            if (isReqFieldsFilled(getActivity(), allFields)) {
                if (isFileExists(ProfileImgPath, "prof_Pic")) {
                    // No PAN is read on this branch; the pancard field already held by the
                    // fragment is passed back, so storeValues leaves it unchanged.
                    storeValues(pancard, eNumber);
                    return true;
                } else
                    return false;
            } else {
                codeRed(allIds, oldbackground);
                return false;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the tapped list position to cameraListClick from the base fragment.
        cameraListClick(position);
    }

    /**
     * Copies the accepted values into fields held by the fragment; profileImg takes the path that
     * isValid has just checked with isFileExists.
     */
    private void storeValues(String pancard, String emergency) {
        this.pancard = pancard;
        emergencyNumber = emergency;
        profileImg = ProfileImgPath;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the profile image from the stored path on each resume, including when
        // returning from the camera, gallery or crop activities.
        changeImage(ProfileImgPath, null, mProfileImg);
    }

    /**
     * Opens the system contact picker; the chosen contact's Uri comes back to onActivityResult
     * under PICK_CONTACT.
     */
    private void contactPick() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The contact branch needs both the request code and the flag. Any other result goes to
        // the photo branch only when isProfileImgClicked is set.
        if ((requestCode == PICK_CONTACT) && isContactPickClicked) {
            if (data != null) {
                Uri contactData = data.getData();
                // Queries the picked contact's row for its id and whether it has a phone number; a
                // null or empty cursor gives the "Cant able to get mobile number" message.
                Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);

                if (c != null && c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // HAS_PHONE_NUMBER is read as a string, and the number lookup runs only when
                    // it equals "1".
                    if (hasPhone.equalsIgnoreCase("1")) {
                        // Looks up phone rows for this contact id and reads column data1 of the
                        // first row, which for phone rows holds the number.
                        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                        if (phones != null) {
                            phones.moveToFirst();
                        }

                        String cNumber = null;
                        if (phones != null) {
                            cNumber = phones.getString(phones.getColumnIndex("data1"));
                        }
                        String contactNumber = null;
                        if (cNumber != null) {
                            contactNumber = cNumber.trim();
                            // Keeps only digits, '+' and '|'. For example, "+91 98765-43210"
                            // becomes "+919876543210" (13 characters), and the branch below cuts
                            // it to its last ten, "9876543210". A result of exactly ten characters
                            // is used as is, and a shorter one is rejected as invalid.
                            contactNumber = contactNumber.replaceAll("[^0-9|\\+]", "");
                        }
                        if (contactNumber != null) {
                            int length = contactNumber.length();
                            if (length <= 10) {
                                if (length < 10)
                                    snackBarOnly("Invalid number");
                                else
                                    emergencyContact.setText(contactNumber);
                            } else {
                                // Longer numbers keep only their last 10 digits
                                String recDigit = contactNumber.substring(contactNumber.length() - 10);
                                emergencyContact.setText(recDigit);
                            }
                        }
                    } else
                        snackBarOnly("This contact didn't have phone number.");

                } else {
                    snackBarOnly("Cant able to get mobile number");
                }
            } else {
                snackBarOnly("No number found");
            }


        } else if (isProfileImgClicked) {
            // This inner check repeats the outer contact condition; reaching it means that
            // condition was already false, so the else branch does the photo handling.
            if ((requestCode == PICK_CONTACT) && isContactPickClicked) {

            } else {

                // Request code 9162 with an OK result carries the chosen image's Uri in data, and
                // request code 100 uses the fileUri field from the base class; both go to
                // beginCrop. The cropped image then comes back under 6709.
                if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
                    Uri selectedImageUri = data.getData();
                    beginCrop(selectedImageUri);
                } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                    if (fileUri != null)
                        beginCrop(fileUri);
                } else if (requestCode == 6709) {
                    // A successful crop is compressed, the new path is saved in mCurrentPhotoPath
                    // and set for slot 5, and the image is shown at once. A crop error is shown as
                    // a message, and other result codes, such as a cancel, do nothing.
                    if (resultCode == Activity.RESULT_OK) {
                        Uri choosedImageUri = Crop.getOutput(data);
                        String imagePath = choosedImageUri.toString();
                        imagePath = compressImage(imagePath);
                        mCurrentPhotoPath = imagePath;
                        setPathName(5, mCurrentPhotoPath);
                        changeImage(mCurrentPhotoPath, null, mProfileImg);
                    } else if (resultCode == Crop.RESULT_ERROR) {
                        snackBarOnly(Crop.getError(data).getMessage());
                    }
                }
            }
        }

    }

    /**
     * Starts a square crop of the source image, capped at 300 by 300 pixels, writing to a new
     * cache file named "cropped" plus a yyyyMMdd_HHmmss stamp. Crop activities started in
     * different seconds get different files, and the result comes back to onActivityResult under
     * 6709.
     */
    private void beginCrop(Uri source) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        Uri destination = Uri.fromFile(new File(getContext().getCacheDir(), "cropped" + timeStamp));
        Crop.of(source, destination).asSquare().withMaxSize(300, 300).start(getContext(), this, 6709);
    }
}
