/*
 * Shows one stored document picture and lets the user delete it. onCreateView reads a file path
 * and a document code from the arguments, but only when edit_profile is "false". onViewCreated
 * then loads the preview either from that file or from a byte array in the arguments, chosen by
 * clicked ("lic", "car" or other), the mode, and the deleteLic/deleteCar preference flags.
 * Pressing bDelete resets those flags, clears the static images in Constants or the stored path
 * and file, and then navigates back. The mode, clicked, sp and the path fields are shared through
 * CommonFragment.
 */
package com.velmenix.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.velmenix.CommonFragment;
import com.velmenix.Constants;
import com.velmenix.ProfileActivity;
import com.velmenix.R;

import java.io.File;
import java.io.IOError;

@SuppressWarnings("ALL")
public class ViewPicture extends CommonFragment {

    ImageView iPreview;
    Button bDelete;
    String path;
    /**
     * Selects which stored path setEmptyPath clears. It stays 0, meaning none, in edit mode or
     * when the argument is absent, since getInt then returns 0.
     */
    int code = 0;
    ProfileActivity pa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_picture, null);
        // In edit mode path stays null and code stays 0, so setImageView and onClick rely only on
        // byte arrays and flags there.
        if (!edit_profile.equals("false")) {

        }
        else {
            if (getArguments() != null) {
                path = getArguments().getString("path");
                code = getArguments().getInt("code");
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // pa receives enteredCarDetail in onClick and nameProfilefrag in onResume.
        pa = new ProfileActivity();
        setImageView(view);
    }

    @Override
    public void init(View view) {
        iPreview = (ImageView) view.findViewById(R.id.iPreviewImage);
        bDelete = (Button) view.findViewById(R.id.bDelete);
        coordinatorLayout=(CoordinatorLayout)view.findViewById(R.id.coordinatorLayout);
        // Registering this fragment as the listener routes bDelete taps to onClick below.
        bDelete.setOnClickListener(this);
    }

    private void setImageView(View view) {

        // "false" selects the file-or-bytes logic. Any other value shows only the byte arrays
        // passed in the arguments.
        if (edit_profile.equals("false")) {


            if (clicked.equals("lic")) {
                // An absent deleteLic flag counts as true, so the file at path is shown. A stored
                // false switches the source to the licImg bytes in the arguments.
                if (sp.getBoolean("deleteLic", true)) {
                    File imgFile = new File(path);
                    if (imgFile.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        iPreview.setImageBitmap(myBitmap);
                        long l = imgFile.length() / 1024;

                    }
                }
                else {
                    byte[] licimg = getArguments().getByteArray("licImg");
                    Bitmap img = BitmapFactory.decodeByteArray(licimg, 0, licimg.length);
                    iPreview.setImageBitmap(img);
                }
            }
            else if (clicked.equals("car")) {
                // Same rule as the lic branch, with deleteCar and the carImg bytes.
                if (sp.getBoolean("deleteCar", true)) {
                    File imgFile = new File(path);
                    if (imgFile.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        iPreview.setImageBitmap(myBitmap);
                        long l = imgFile.length() / 1024;

                    }
                }
                else {
                    byte[] carimg = getArguments().getByteArray("carImg");
                    Bitmap img = BitmapFactory.decodeByteArray(carimg, 0, carimg.length);
                    iPreview.setImageBitmap(img);
                }
            }
            else {

                // Any other document type always reads from path. A missing file leaves the
                // preview empty.
                File imgFile = new File(path);

                if (imgFile.exists()) {
                    try {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        iPreview.setImageBitmap(myBitmap);
                        long l = imgFile.length() / 1024;
                    }
                    catch (IOError io) {
                        snackBarOnly("Error in Image!");
                    }
                }
            }

        } else {
            if (clicked.equals("car")) {
                byte[] carimg = getArguments().getByteArray("carImg");
                // If no carImg bytes were passed, the preview stays empty.
                if (carimg != null) {
                    Bitmap img = BitmapFactory.decodeByteArray(carimg, 0, carimg.length);
                    iPreview.setImageBitmap(img);
                }
            }

            else if (clicked.equals("lic")) {
                byte[] licimg = getArguments().getByteArray("licImg");
                Bitmap img = BitmapFactory.decodeByteArray(licimg, 0, licimg.length);
                iPreview.setImageBitmap(img);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only bDelete is handled. Other ids neither change state nor navigate back.
        switch (v.getId()) {
            case R.id.bDelete:
                // One editor serves every branch. It is committed only where a flag is written.
                SharedPreferences.Editor editor = sp.edit();
                if (edit_profile.equals("false")) {
                    pa.enteredCarDetail = false;
                    if (clicked.equals("car")) {
                        boolean flag = sp.getBoolean("deleteCar", true);

                        // A false deleteCar means the preview came from bytes. Deleting therefore
                        // hides it, sets the flag back to true so the next view reads from path,
                        // and drops Constants.carimg.
                        if (!flag) {
                            iPreview.setVisibility(View.INVISIBLE);
                            editor.putBoolean("deleteCar", true);
                            editor.commit();
                            Constants.carimg = null;
                        } else {
                            // Clears the stored path for code first. The file is removed only when
                            // path is non-empty and the picture was not picked from the gallery,
                            // so gallery files remain.
                            setEmptyPath();
                            if (!isEmpty(path) && !fromGallery) {
                                File image = new File(path);
                                if (image.exists()) {
                                    image.delete();
                                }

                            }
                        }
                    }

                    else if (clicked.equals("lic")) {
                        // Mirrors the car branch with deleteLic and Constants.licimg. The path
                        // case here also clears Constants.isPathAvailable.
                        boolean flag = sp.getBoolean("deleteLic", true);

                        if (!flag) {
                            iPreview.setVisibility(View.INVISIBLE);
                            editor.putBoolean("deleteLic", true);
                            editor.commit();
                            Constants.licimg = null;
                        } else {
                            Constants.isPathAvailable = false;
                            setEmptyPath();
                            if (!isEmpty(path) && !fromGallery) {
                                File image = new File(path);
                                if (image.exists()) {
                                    image.delete();
                                }

                            }
                        }
                    }

                    else {
                        // Any other document type has no flag. Deleting always clears the
                        // availability flag, the stored path and, under the same conditions, the
                        // file.
                        Constants.isPathAvailable = false;
                        setEmptyPath();
                        if (!isEmpty(path) && !fromGallery) {
                            File image = new File(path);
                            if (image.exists()) {
                                image.delete();
                            }

                        }
                    }
                }
                else {
                    // Deleting in edit mode also leaves edit mode by setting edit_profile to
                    // "false". It marks car details as entered and resets the matching flag so
                    // later views read from path.
                    pa.enteredCarDetail = true;
                    edit_profile = "false";
                    iPreview.setVisibility(View.INVISIBLE);
                    if (clicked.equals("car")) {
                        editor.putBoolean("deleteCar", true);
                        editor.commit();
                        Constants.carimg = null;
                    } else if (clicked.equals("lic")) {
                        editor.putBoolean("deleteLic", true);
                        editor.commit();
                        Constants.licimg = null;
                    }
                }
                // Every delete ends by returning to the previous screen, whichever branch ran.
                getActivity().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's class name on pa each time it becomes visible.
        pa.nameProfilefrag = getClass().getName();
    }

    // Clears the stored path of the document type identified by code
    private void setEmptyPath() {
        // A code of 0 or outside 1–5 clears nothing. For example, code 3 blanks CarPicturePath and
        // leaves the other four paths untouched.
        if (code != 0) {
            switch (code) {
                case 1:
                    OfficeIdPath = "";
                    break;
                case 2:
                    PancardPath = "";
                    break;
                case 3:
                    CarPicturePath = "";
                    break;
                case 4:
                    DrivingLicensePath = "";
                    break;
                case 5:
                    ProfileImgPath = "";
                    break;
            }
        }

    }

}
