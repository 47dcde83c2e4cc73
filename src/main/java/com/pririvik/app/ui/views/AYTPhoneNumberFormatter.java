/*
 * The region used for parsing comes from the first two styled attributes at construction or from
 * setCustomLocale later. A two-letter code is used as is; otherwise the system country is used if
 * the second attribute is set, and no region if not. A text watcher attached in init re-checks the
 * whole text after every change and updates IsValid. When the formatted form differs from the
 * text, the watcher replaces the text with it. getIsValid reports the result of the latest check.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pririvik.app.R;

import java.util.Locale;

/**
 * EditText that validates its text with libphonenumber as the user types, and rewrites valid
 * numbers into national format, or international format when outside the region's country code.
 */
public class AYTPhoneNumberFormatter extends FontEditText {
    /**
     * Used as the region only when exactly two characters long.
     */
    protected String CustomLocale = "";
    protected String ResultingLocale = "";
    protected Boolean UseSystemLocale = false;

    /**
     * Set only by the constructors that get an AttributeSet; init recycles it, so it is read once.
     */
    protected TypedArray AttrsArray;
    protected PhoneNumberUtil PhoneUtil = PhoneNumberUtil.getInstance();
    /**
     * False for empty, unparsable or invalid text; recomputed on every edit.
     */
    protected Boolean IsValid = false;

    public AYTPhoneNumberFormatter(Context context) {
        super(context);
        init();

    }

    public AYTPhoneNumberFormatter(Context context, AttributeSet attrs) {
        super(context, attrs);
        AttrsArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AYTPhoneNumberFormatter,
                0, 0);
        init();
    }

    public AYTPhoneNumberFormatter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AttrsArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AYTPhoneNumberFormatter,
                0, 0);
        init();
    }

    public Boolean getIsValid() {
        return IsValid;
    }

    private void init() {
        // No attributes when created without an AttributeSet
        if (AttrsArray != null) {
            try {
                CustomLocale = AttrsArray.getString(0);
                CustomLocale = (CustomLocale != null) ? CustomLocale.trim() : "";
                UseSystemLocale = AttrsArray.getBoolean(1, false);
            } finally {
                AttrsArray.recycle();
            }
        }

        // E.g. "US" is used directly, while "USA" or a blank value falls back to the system
        // country or to no region.
        if (CustomLocale.length() != 2) {
            if (UseSystemLocale) {
                ResultingLocale = Locale.getDefault().getCountry();
            } else {
                // With no region, libphonenumber parses only numbers starting with +, and
                // getCountryCodeForRegion gives 0, so valid numbers get international format.
                ResultingLocale = "";
            }
        } else {
            ResultingLocale = CustomLocale;
        }

        this.addTextChangedListener(new CustomTextWatcher(this));
    }

    /**
     * Recomputes the region the same way init does, but does not re-check text already in the
     * field.
     */
    public void setCustomLocale(String customLocale) {
        CustomLocale = customLocale;

        if (CustomLocale.length() != 2) {
            if (UseSystemLocale) {
                ResultingLocale = Locale.getDefault().getCountry();
            } else {
                ResultingLocale = "";
            }
        } else {
            ResultingLocale = CustomLocale;
        }
    }


    private class CustomTextWatcher implements TextWatcher {

        private EditText mEditText;

        CustomTextWatcher(EditText e) {
            mEditText = e;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reset first so each early return below leaves the field marked invalid.
            IsValid = false;

            String rawPhoneNumber = s.toString();

            if (rawPhoneNumber.isEmpty()) {
                return;
            }

            Phonenumber.PhoneNumber phNumber;
            try {
                phNumber = PhoneUtil.parse(rawPhoneNumber, ResultingLocale);
            } catch (NumberParseException e) {
                return;
            }

            IsValid = PhoneUtil.isValidNumber(phNumber);

            if (!IsValid)
                return;
            // Numbers in the region's own country code use national format and others
            // international, e.g. a +44 number typed with region US keeps its country code.
            PhoneNumberUtil.PhoneNumberFormat numberFormat =
                    phNumber.getCountryCode() == PhoneUtil.getCountryCodeForRegion(ResultingLocale)
                            ? PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                            : PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
            String phNumberNationalFormat = PhoneUtil.format(phNumber, numberFormat);
            // setText re-enters this watcher; on that pass the text already equals its formatted
            // form, so no further setText happens and the loop ends. The cursor is moved to the
            // end so typing continues after the number.
            if (!phNumberNationalFormat.equals(rawPhoneNumber)) {
                mEditText.setText(phNumberNationalFormat);
                mEditText.setSelection(mEditText.getText().length());
            }
        }
    }
}
