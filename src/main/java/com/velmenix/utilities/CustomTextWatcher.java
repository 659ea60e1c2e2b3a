/*
 * Restores the field's original background when its trimmed text matches Android's e-mail pattern,
 * and sets the red_stroke drawable otherwise, checking again after every edit.
 */
package com.velmenix.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

import com.velmenix.R;

// Marks the e-mail field red while it does not hold a valid e-mail id
public class CustomTextWatcher implements TextWatcher {
    private EditText editText;
    private Drawable oldBackground;

    public CustomTextWatcher(Context context, EditText editText, Drawable oldBackground) {
        this.editText = editText;
        this.oldBackground = oldBackground;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches())
            editText.setBackgroundDrawable(oldBackground);
        else
            editText.setBackgroundResource(R.drawable.red_stroke);
    }
}
