package com.pririvik.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pririvik.app.util.FontUtils;

/**
 * EditText whose typeface comes from the Font styleable through FontUtils.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        applyFont(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context, attrs);
    }

    /**
     * Private, so subclasses such as AYTPhoneNumberFormatter keep their own init.
     */
    private void applyFont(Context context, AttributeSet attrs) {
        setTypeface(FontUtils.getTypeface(context, attrs));
    }
}
