/*
 * Runs a two-phase sign-up screen. In the register phase it checks the email, country and phone,
 * stores them on the shared super profile and sends them to the server. In the login phase it
 * sends a four-digit PIN, which is typed or taken from a MessageReceivedEvent. The visibility of
 * registerContainer is the phase flag that onClick, onBackPressed and setAuthPhase read or set.
 * While a request runs, setProgress disables the single button, and the editor-action handlers act
 * only while it is enabled. The screen is left through finishAfterLogin after a login or through
 * skip, and fromStart picks where each one goes.
 */
package com.pririvik.app.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.LoginSuccessEvent;
import com.pririvik.app.services.core.events.MessageReceivedEvent;
import com.pririvik.app.ui.intro.IntroductionActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.ui.views.AYTPhoneNumberFormatter;
import com.pririvik.app.ui.views.MePictureView;
import com.pririvik.app.util.AccountUtils;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.LocaleUtils;
import com.pririvik.app.util.UserProfileLoader;
import com.pririvik.app.util.Utils;
import com.pririvik.app.widget.AccountPicker;

import de.greenrobot.event.EventBus;

import java.io.EOFException;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<AccountUtils.UserProfile>, AdapterView.OnItemClickListener, View.OnClickListener {

    private EditText mName;
    private EditText mEmail;
    private AYTPhoneNumberFormatter mPhone;
    private AutoCompleteTextView autoCompleteTextView;
    private TextView titleTextView;


    private View registerContainer;
    private View loginContainer;
    private ProgressBar progressBar;
    private Button mRegister;
    private MePictureView mePictureView;
    /**
     * The shared super profile. register() writes region, email and phoneId into it, and phone
     * parsing uses its region, so the region must be set before any phone check.
     */
    private UserProfile userProfile;
    private EditText mPin;
    /**
     * Read from the launching intent. When true, the default entry animation is kept, the counter
     * and skip controls stay visible, and both exits continue the first-run flow.
     */
    private boolean fromStart = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromStart = getIntent().getBooleanExtra("fromStart", false);
        if (!fromStart) {
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
        }
        setContentView(R.layout.login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Paired with unregister in onDestroy. Without this registration, MessageReceivedEvent
        // would never reach onEventMainThread.
        EventBus.getDefault().register(this);

        userProfile = UserProfile.getSuperProfile();

        View mainView = findViewById(R.id.rootView);
        // Sizes the root view to the visible height recorded by Bootstrapper rather than the
        // height from the layout.
        mainView.getLayoutParams().height = Bootstrapper.screenVisibleHeight;

        // Set up the login form.
        mName = (EditText) findViewById(R.id.textName);
        mEmail = (EditText) findViewById(R.id.textEmail);
        mPhone = (AYTPhoneNumberFormatter) findViewById(R.id.textPhone);
        mPin = (EditText) findViewById(R.id.textPin);

        mePictureView = (MePictureView) findViewById(R.id.imgUserPhoto);
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.countryList);
        titleTextView = (TextView) findViewById(R.id.txtTitle);

        registerContainer = findViewById(R.id.registerContainer);
        loginContainer = findViewById(R.id.loginContainer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        TextView mGeneratePinText = (TextView) findViewById(R.id.generatePinText);
        mRegister = (Button) findViewById(R.id.btnRegister);
        mRegister.setOnClickListener(this);
        mGeneratePinText.setOnClickListener(this);

        // autocomplete
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, LocaleUtils.getCountryNames());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setOnItemClickListener(this);
        // Each inserted chunk that fails the pattern is replaced by "" and so dropped. The pattern
        // accepts any Unicode letter plus space and . , ' ’ & ( ) -, so a typed '7' is rejected.
        // Deletions pass an empty source, which isEnglish also rejects, and returning "" for them
        // still deletes; the length check keeps them from raising the toast.
        autoCompleteTextView.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (!isEnglish(source.toString())) {
                    if (source.length() > 0){
                        showToast("English letters only");
                    }
                    source = "";
                }
                return source;
            }

            private boolean isEnglish(String text) {
                return !Utils.isEmpty(text) && text.matches("^[\\p{L} .,'\u2019&()-]+$");
            }
        }});

        mEmail.setText(userProfile.email);

        // A saved phoneId takes priority; otherwise the device's own number from
        // PririvikApplication is used.
        if (Utils.isNotEmpty(userProfile.phoneId)) {
            mPhone.setText(userProfile.phoneId);
        } else {
            mPhone.setText(PririvikApplication.getMyPhoneNumber());
        }

        // A known region fills in the country name and sets the formatter's locale, so the phone
        // is formatted for that country from the start.
        if (Utils.isNotEmpty(userProfile.region)) {
            autoCompleteTextView.setText(LocaleUtils.getCountryName(userProfile.region));
            mPhone.setCustomLocale(userProfile.region);
        }

        if (Utils.isNotEmpty(userProfile.name)) {
            mName.setText(userProfile.name);
        }


        //register listeners
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mName.getText().toString().equals(getString(R.string.no_name_specified))) {
                        mName.setText("");
                        mName.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.primary_text_color));
                    }
                } else {
                    if (Utils.isEmpty(mName.getText().toString())) {
                        mName.setText(R.string.no_name_specified);
                        mName.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.pink));
                    }
                }
            }
        });
        // The result callback is empty. The email listener instead checks the permission at the
        // moment of focus, so the account picker appears only after the permission has been
        // granted.
        PermissionsRequest.request(this, null, false, new PermissionsCallback() {
            @Override
            public void onResult(Boolean... result) {

            }
        }, Manifest.permission.GET_ACCOUNTS);
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The picker opens only for an empty field, so an address the user already typed
                // is never replaced.
                if (hasFocus && Utils.isEmpty(mEmail.getText().toString()) && PririvikApplication.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
                    AccountPicker.chooseAccountIfNeeded(LoginActivity.this, new Callback<String>() {
                        @Override
                        public void call(String email) {
                            mEmail.setText(email);
                        }
                    });
                }
            }
        });
        mPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either a hardware Enter key or the IME Done action starts registration, but only
                // while the button is enabled. Returning false leaves the event unconsumed.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (id == EditorInfo.IME_ACTION_DONE)) {
                    if (mRegister.isEnabled()) {
                        register();
                    }
                }
                return false;
            }
        });
        // Does the same as the phone field, but starts a login with the PIN.
        mPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (id == EditorInfo.IME_ACTION_DONE)) {
                    if (mRegister.isEnabled()) {
                        login();
                    }
                }
                return false;
            }
        });
        // Outside the first-run flow, the counter is made INVISIBLE, so it keeps its space, and
        // skip is made GONE, so it takes none.
        if (!fromStart) {
            findViewById(R.id.counter).setVisibility(View.INVISIBLE);
            findViewById(R.id.skip).setVisibility(View.GONE);
        }
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Switching to the login phase clears the PIN so that a stale code is not resent. The button
     * label is upper-cased from the same string resource as the title.
     */
    public void setAuthPhase(boolean isRegister) {
        if (isRegister) {
            registerContainer.setVisibility(View.VISIBLE);
            loginContainer.setVisibility(View.GONE);
            mRegister.setText(getString(R.string.register).toUpperCase());
            titleTextView.setText(R.string.register);
        } else {
            mPin.setText("");
            registerContainer.setVisibility(View.GONE);
            loginContainer.setVisibility(View.VISIBLE);
            mRegister.setText(getString(R.string.login).toUpperCase());
            titleTextView.setText(R.string.login);
        }
    }

    /**
     * Only checks that the field is not empty. register() checks separately that the name maps to
     * a country code.
     */
    private boolean isCountryValid() {
        String countryText = autoCompleteTextView.getText().toString();
        boolean isError = false;

        if (countryText.length() == 0) {
            autoCompleteTextView.setError(getText(R.string.empty_country_name));
            isError = true;
        }
        return !isError;
    }


    @Override
    public Loader<AccountUtils.UserProfile> onCreateLoader(int id, Bundle args) {
        return new UserProfileLoader(this);
    }

    /**
     * Fills only fields that are still empty, so values from the saved profile or typed by the
     * user win. The loaded name goes to userProfile.name, not to mName, and the photo is applied
     * only when present.
     */
    @Override
    public void onLoadFinished(Loader<AccountUtils.UserProfile> loader, AccountUtils.UserProfile data) {

        if (Utils.isEmpty(mEmail.getText().toString())) {
            mEmail.setText(data.getEmail());
        }
        if (Utils.isEmpty(mPhone.getText().toString())) {
            mPhone.setText(data.getPhone());
        }
        if (Utils.isEmpty(userProfile.name)) {
            userProfile.name = data.getName();
        }
        if (data.getPhoto() != null) {
            mePictureView.getImageView().selectPictureFromUri(data.getPhoto());
        }
    }

    @Override
    public void onLoaderReset(Loader<AccountUtils.UserProfile> loader) {

    }

    /**
     * In the register phase, back cancels and leaves through skip. In the login phase, it returns
     * to registration instead. The generate-PIN link calls this too, so from the PIN screen it
     * goes back to registration to request a new PIN.
     */
    @Override
    public void onBackPressed() {
        if (registerContainer.getVisibility() == View.VISIBLE) {
            setResult(RESULT_CANCELED);
            skip();
        } else {
            setAuthPhase(true);
        }
    }

    /**
     * Checks run in order: region, then text, then parse, then validity. Only the first failure is
     * reported, as a toast or as an error on the field.
     */
    public boolean isPhoneNumberValid() {
        boolean isValid = false;
        if (Utils.isEmpty(userProfile.region)) {
            showToast(R.string.error_location_detection);
        } else if (Utils.isEmpty(mPhone.getText().toString())) {
            showToast(R.string.error_phone_no);
        } else {
            Phonenumber.PhoneNumber phoneNumber = getParsedPhone();
            if (phoneNumber == null) {
                showToast(R.string.error_unexpected);
            } else {
                isValid = PhoneNumberUtil.getInstance().isValidNumber(getParsedPhone());
                if (!isValid) {
                    mPhone.setError(getText(R.string.invalid_phone_number));
                }
            }
        }
        return isValid;
    }

    /**
     * Returns null for empty text, or when parsing throws (for example, text with no digits). A
     * number without '+' takes its country from the region: "2025550123" with region "US" parses
     * as +1 2025550123.
     */
    public Phonenumber.PhoneNumber getParsedPhone() {
        Phonenumber.PhoneNumber verifiedPhone = null;
        if (mPhone.getText().length() > 0) {
            try {
                verifiedPhone = PhoneNumberUtil.getInstance().parse((mPhone.getText().toString()), userProfile.region);
            } catch (Exception e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }
        }
        return verifiedPhone;
    }

    /**
     * Picking a country updates the region and the phone formatter. Focus is cleared and then
     * requested again, so the phone field takes focus even if it already had it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        userProfile.region = LocaleUtils.getCountryCode(adapterView.getItemAtPosition(position).toString());
        mPhone.setCustomLocale(userProfile.region);
        mPhone.clearFocus();
        mPhone.requestFocus();
        mPhone.setCursorVisible(true);
    }

    /**
     * Returns E.164 form, such as "+12025550123". It needs a parsed number, so register() calls it
     * only after isPhoneNumberValid has passed.
     */
    private String getPhoneNumber() {
        return PhoneNumberUtil.getInstance().format(getParsedPhone(), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Returns the text, or "" when Utils.isValidEmail rejects it, and sets the field error as a
     * side effect. For an empty field, the empty-address error is replaced by the invalid-address
     * error if the validator also rejects "".
     */
    public String getEmailAddress() {
        String verifiedEmail = mEmail.getText().toString();
        if (verifiedEmail.isEmpty()) {
            mEmail.setError(getText(R.string.empty_email_address));
        }
        if (!Utils.isValidEmail(verifiedEmail)) {
            mEmail.setError(getText(R.string.invalid_email_address));
            verifiedEmail = "";
        }
        return verifiedEmail;
    }

    @Override
    public void onClick(View view) {
        // The single button registers or logs in depending on which container is visible.
        switch (view.getId()) {
            case R.id.btnRegister:
                if (registerContainer.getVisibility() == View.VISIBLE) {
                    register();
                } else {
                    login();
                }
                break;
            case R.id.generatePinText:
                onBackPressed();
                break;
        }
    }

    private void login() {
        // The PIN must be exactly four characters; otherwise only an error is shown and no request
        // is made.
        if (mPin.getText().length() != 4) {
            mPin.setError(getText(R.string.pin_length_error));
        } else {
            hideKeyboard();
            setProgress(true);
            api().loginUser(this, Integer.valueOf(mPin.getText().toString()), new SimpleCallback<UserProfile>() {
                @Override
                public void successOnMain(final UserProfile serverRecord, Response response) {
                    // Saves the name online only when it differs from the placeholder, compared
                    // ignoring case. Then it clears the logged-in-elsewhere flag, posts
                    // LoginSuccessEvent and leaves the screen before the analytics step runs.
                    final UserProfile userProfile = UserProfile.getSuperProfile();
                    String name = mName.getText().toString();
                    if (!getString(R.string.no_name_specified).equalsIgnoreCase(name)) {
                        userProfile.name = mName.getText().toString();
                        userProfile.saveOnline();
                    }
                    AppSettings.setLoggedInSomewhereElse(false);
                    EventBus.getDefault().post(new LoginSuccessEvent());
                    finishAfterLogin();
                    // Any failure while building or sending the analytics properties is only
                    // logged, so the login that has already finished is not affected.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("$name", userProfile.name);
                        json.put("$email", userProfile.email);
                        json.put("$phone", userProfile.phoneId);
                        json.put("createdAt", userProfile.createdAt);
                        mixpanelAPI().getPeople().set(json);
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }

                @Override
                public void failureOnMain(RetrofitError retrofitError) {
                    // A null error, or one caused by EOFException, leaves the PIN and the field
                    // untouched. Every other failure clears the PIN and shows the response error.
                    if (retrofitError != null && !(retrofitError.getCause() instanceof EOFException)) {
                        mPin.setText("");
                        mPin.setError(getText(R.string.pin_response_error));
                    }
                }

                @Override
                public void completeOnMain(boolean isSuccess) {
                    // Runs after both success and failure, so the button is always re-enabled.
                    super.completeOnMain(isSuccess);

                    setProgress(false);
                }
            });
            // Starts at the same time as the login request, not after it succeeds.
            apiV2().fetchEmailAccounts(LoginActivity.this);
        }

    }

    /**
     * Always opens IntroductionActivity. In the first-run flow it also sets the intro stage to
     * "intro" and passes fromStart on.
     */
    private void finishAfterLogin() {
        Intent intent = new Intent(LoginActivity.this, IntroductionActivity.class);
        if (fromStart) {
            AppSettings.setIntroStage("intro");
            intent.putExtra("fromStart", true);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Checks, in order: email, a non-empty country, a country name that maps to a code, and the
     * phone. The region is taken again from the typed text, so a typed name works only if
     * LocaleUtils maps it. The profile is saved locally before the network call, so the entries
     * remain even if the request fails.
     */
    private void register() {
        if (Utils.isEmpty(getEmailAddress())) {
            // When the email is invalid, this message replaces the one getEmailAddress just set.
            mEmail.setError(getString(R.string.error_invalid_email));
        } else if (isCountryValid()) {
            String countryText = autoCompleteTextView.getText().toString();
            userProfile.region = LocaleUtils.getCountryCode(countryText);
            if (Utils.isEmpty(userProfile.region)) {
                autoCompleteTextView.setError(getText(R.string.incorrect_country_name));
            } else if (isPhoneNumberValid()) {
                hideKeyboard();
                userProfile.email = getEmailAddress();
                userProfile.phoneId = getPhoneNumber();
                userProfile.save();

                setProgress(true);

                // On success, the screen tells the user to wait for a PIN and switches to the
                // login phase. On failure, it shows a toast and stays on registration.
                api().registerUser(this, userProfile, new SimpleCallback<UserProfile>() {

                    @Override
                    public void successOnMain(UserProfile serverRecord, Response response) {
                        showToast(R.string.pin_waiting_text);
                        setAuthPhase(false);
                    }

                    @Override
                    public void failureOnMain(RetrofitError retrofitError) {
                        showToast(R.string.error_try_again);
                    }

                    @Override
                    public void completeOnMain(boolean isSuccess) {
                        super.completeOnMain(isSuccess);

                        setProgress(false);
                    }
                });

            }
        }
    }

    /**
     * Shows the bar and disables the button together. The editor-action handlers read the enabled
     * state to avoid starting a second request.
     */
    private void setProgress(boolean isProgress) {
        if (isProgress) {
            progressBar.setVisibility(View.VISIBLE);
            mRegister.setEnabled(false);
        } else {
            progressBar.setVisibility(View.GONE);
            mRegister.setEnabled(true);
        }
    }

    // EVENT LISTENERS

    public void onEventMainThread(MessageReceivedEvent e) {
        // A PIN found in an incoming message fills the field. It logs in automatically only while
        // the window has focus and the user is not editing the name.
        String pin = Utils.getPINFromMessage(e.message);
        if (Utils.isNotEmpty(pin)) {
            mPin.setText(pin);
            //if activity is running && focus is there
            if (hasWindowFocus() && !mName.hasFocus())
                login();
        }
    }

    /**
     * Reached from the skip control and from back in the register phase. In the first-run flow, it
     * marks the intro "finished" and opens the main tabs; otherwise, it slides the screen down.
     * Both paths finish this activity.
     */
    private void skip() {
        GAUtils.logEvent(LoginActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Skipping Registration");
        if (fromStart) {
            AppSettings.setIntroStage("finished");
            Intent goToHome = new Intent(LoginActivity.this, MainTabsActivity.class);
            goToHome.putExtra("fromStart", true);
            startActivity(goToHome);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
        }
        finish();
    }
}
