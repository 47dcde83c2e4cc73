/*
 * Shows either a blank form for registering a new email account or the details of a stored one,
 * depending on whether the launching intent carries an account id. A new account is validated on
 * the form and registered through apiV2(). A stored IMAP account can have its password and
 * incoming server patched. Other stored account types are re-authorised through Google sign-in and
 * then patched. Any stored account can be deleted. The emailAccount field carries the account from
 * loading or registration into these later calls, and each server call shows progressDialog,
 * dismisses it in completeOnMain, and sets RESULT_OK and finishes on success.
 */
package com.pririvik.app.ui.email;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.pririvik.app.R;
import com.pririvik.app.enums.EmailAccountType;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.EmailRegistrationEvent;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every button's clicks come to onClick here, dispatched by view id, so a button acts only once
 * its listener has been set to this activity.
 */
public class EmailDetailsActivity extends BaseEmailActivity implements View.OnClickListener {

    /**
     * Intent extra holding the stored account's id. When the extra is absent it reads as -1, which
     * selects the registration form.
     */
    public static final String EMAIL_ACCOUNT_ID = "EMAIL_ACCOUNT_ID";
    /**
     * Intent extra with a type label. It becomes the heading text when non-empty and is sent as
     * the EmailType analytics parameter on registration.
     */
    public static final String EMAIL_TYPE = "EMAIL_TYPE";
    /**
     * Request code that onActivityResult matches to recognise the Google sign-in result.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 1010;

    private ViewGroup showPasswordContainer;
    private ViewGroup accountTypeContainer;
    private ViewGroup accountStatusContainer;
    private EditText incomingEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button signIn;
    private Button saveChanges;
    private Button signOut;
    /**
     * True while the password is shown as plain text; flipped by each handled click on the
     * show-password container.
     */
    private boolean isShowingPassword;
    /**
     * Account being shown or edited. It stays null until setEmailDetails, registerEmail or
     * editGmailAccount assigns it, and it is read by the save, sign-out and sign-in-again actions.
     */
    private EmailAccount emailAccount;
    /**
     * Address the account had when sign-in-again was tapped, so the Google account chosen
     * afterwards can be compared with it.
     */
    private String tempEmailAddress;
    /**
     * Timer that delays the password-change analytics event. It is replaced on every edit and
     * cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    /**
     * Kept so setEmailDetails can detach the previous watcher before setting the password text
     * programmatically, which would otherwise count as an edit, and so repeated calls do not stack
     * watchers.
     */
    private TextWatcher passwordWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_details);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

        // Paired with unregister in onDestroy, so onEventMainThread receives registration events
        // only while this screen exists.
        EventBus.getDefault().register(this);

        emailEditText = (EditText) findViewById(R.id.email);
        signIn = (Button) findViewById(R.id.sign_in);
        saveChanges = (Button) findViewById(R.id.save_changes);
        signOut = (Button) findViewById(R.id.sign_out);
        passwordEditText = (EditText) findViewById(R.id.password);
        incomingEditText = (EditText) findViewById(R.id.incoming_mail_server);
        showPasswordContainer = (ViewGroup) findViewById(R.id.show_password_container);
        accountTypeContainer = (ViewGroup) findViewById(R.id.account_type_container);
        accountStatusContainer = (ViewGroup) findViewById(R.id.account_status_container);

        // If any of these core views is missing from the layout, the activity closes at once
        // instead of touching a null view later.
        if (emailEditText == null || passwordEditText == null || signIn == null || saveChanges == null || signOut == null) {
            finish();
        } else {
            // Clears the hint while the field has focus and restores it when focus leaves.
            incomingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) incomingEditText.setHint("");
                    else incomingEditText.setHint(R.string.incoming_mail_server_hint);
                }
            });

            showPasswordContainer.setOnClickListener(this);

            // A launch without an id gets the default -1 and therefore opens the registration
            // form.
            Long id = getIntent().getLongExtra(EMAIL_ACCOUNT_ID, -1L);

            if (id == -1) setForNewEmailRegistration();
            else setEmailDetails(id);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops a pending password-change log so it cannot fire after the screen is destroyed.
        if (timer != null) timer.cancel();
    }

    /**
     * The type and status rows have no value before registration, so they are hidden and only the
     * sign-in button is shown and wired up.
     */
    private void setForNewEmailRegistration() {
        accountTypeContainer.setVisibility(View.GONE);
        accountStatusContainer.setVisibility(View.GONE);

        signIn.setVisibility(View.VISIBLE);
        signIn.setOnClickListener(this);
    }

    /**
     * Fills the form from the stored account with this id and makes the email field read-only.
     * IMAP accounts keep editable password and server fields with a Save button; other types hide
     * them and offer sign-in-again instead. Sign-out is offered for both. The screen closes if the
     * account or a needed view is missing.
     */
    private void setEmailDetails(final Long emailId) {
        TextView heading = (TextView) findViewById(R.id.heading);
        TextView accountType = (TextView) findViewById(R.id.account_type);
        TextView accountStatus = (TextView) findViewById(R.id.account_status);
        Button signInAgain = (Button) findViewById(R.id.sign_in_again);

        emailAccount = EmailAccount.load(emailId);

        if (heading == null || accountType == null || accountStatus == null || signInAgain == null || emailAccount == null) {
            finish();
        } else {
            String type = getIntent().getStringExtra(EMAIL_TYPE);

            // When the type label is empty or absent, the layout's own heading is kept.
            if (Utils.isNotEmpty(type)) {
                heading.setText(type);
            }

            emailEditText.setText(emailAccount.email);
            emailEditText.setEnabled(false);
            // Detaching before setText keeps the loaded password from triggering the watcher,
            // since it is not a user edit.
            if (passwordWatcher != null) passwordEditText.removeTextChangedListener(passwordWatcher);
            passwordEditText.setText(emailAccount.password);
            accountType.setText(emailAccount.accountType.toString());

            // A null status is shown with the not_found text rather than failing on toString.
            if (emailAccount.status != null) {
                accountStatus.setText(emailAccount.status.toString());
            } else {
                accountStatus.setText(R.string.not_found);
            }

            signOut.setVisibility(View.VISIBLE);

            if (EmailAccountType.IMAP.equals(emailAccount.accountType)) {
                saveChanges.setVisibility(View.VISIBLE);
                saveChanges.setOnClickListener(this);

                incomingEditText.setText(emailAccount.incomingMailServer);

                // Each edit restarts a 5000 ms delay, so one burst of typing gives one event:
                // edits at 0, 1 and 2 s log "Password changed" once, near 7 s.
                passwordWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Log the change only once typing has paused for a while
                        if (timer != null) timer.cancel();

                        // A cancelled java.util.Timer rejects new tasks, so a fresh Timer is
                        // created for every edit.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer's own background thread, not the UI thread.
                                GAUtils.logEvent(EmailDetailsActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Password changed");
                            }
                        }, 5000);
                    }
                };
                passwordEditText.addTextChangedListener(passwordWatcher);
            } else {
                // For non-IMAP types the password, show-password toggle and server field are
                // hidden; re-authorisation goes through sign-in-again instead.
                passwordEditText.setVisibility(View.GONE);
                showPasswordContainer.setVisibility(View.GONE);
                incomingEditText.setVisibility(View.GONE);
                signInAgain.setVisibility(View.VISIBLE);
                signInAgain.setOnClickListener(this);
            }

            signOut.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_password_container:
                ImageView passwordImageView = (ImageView) findViewById(R.id.image_view);

                if (showPasswordContainer != null && passwordImageView != null) {
                    // A PasswordTransformationMethod masks the text and null shows it plainly,
                    // while the tick image mirrors the choice. The flag flips only when the image
                    // view exists, so the flag and the display stay in step.
                    if (isShowingPassword) {
                        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
                        passwordImageView.setImageResource(R.drawable.tick_unselected);
                    } else {
                        passwordEditText.setTransformationMethod(null);
                        passwordImageView.setImageResource(R.drawable.tick_selected);
                    }

                    isShowingPassword = !isShowingPassword;
                }

                break;
            case R.id.sign_in:
                // Checks run in order: both fields non-empty, then email format, then network. The
                // first failure shows its toast and stops; only a form that passes all three
                // reaches registerEmail.
                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                if (Utils.isEmpty(email) || Utils.isEmpty(password)) {
                    showToast(R.string.email_password_empty_message);
                } else {
                    if (!Utils.isValidEmail(email)) {
                        showToast(R.string.email_invalid);
                    } else if (Utils.isNetworkNotAvailable(this)) {
                        showToast(R.string.internet_required);
                    } else {
                        registerEmail(email, password);
                    }
                }

                break;
            case R.id.sign_in_again:
                if (emailAccount != null) {
                    // The current address is recorded before Google sign-in starts so the result
                    // can be compared with it. The progress dialog stays open until
                    // onActivityResult dismisses it or hands on to a patch.
                    tempEmailAddress = emailAccount.email;
                    progressDialog = ProgressDialog.show(this, null, getString(R.string.signing_in));
                    startGmailAuthentication(REQUEST_GOOGLE_SIGN_IN);
                }

                break;
            case R.id.save_changes:
                String incoming = incomingEditText.getText().toString();

                // An empty server blocks the save. Otherwise the edited values are written into
                // emailAccount first, because patchEmailAccount sends that field.
                if (Utils.isEmpty(incoming)) {
                    showToast(R.string.incoming_empty_message);
                } else {
                    emailAccount.password = passwordEditText.getText().toString();
                    emailAccount.incomingMailServer = incoming;
                    progressDialog = ProgressDialog.show(this, null, getString(R.string.saving_changes));
                    patchEmailAccount();
                }

                break;
            case R.id.sign_out:
                // Deletes the stored account. On success the screen closes with RESULT_OK; on
                // failure it shows the error and stays open. The dialog is dismissed in
                // completeOnMain either way.
                progressDialog = ProgressDialog.show(this, null, getString(R.string.signing_out));

                apiV2().deleteEmailAccount(this, emailAccount, new SimpleCallback<EmailAccount>() {
                    @Override
                    public void successOnMain(EmailAccount emailAccount, Response response) {
                        super.successOnMain(emailAccount, response);
                        setResultOKAndFinish();
                    }

                    @Override
                    public void failureOnMain(RetrofitError retrofitError) {
                        super.failureOnMain(retrofitError);
                        showError(retrofitError);
                    }

                    @Override
                    public void completeOnMain(boolean success) {
                        super.completeOnMain(success);
                        dismissProgressDialog();
                    }
                });

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_GOOGLE_SIGN_IN:
                // A non-OK result code, an unsuccessful sign-in or a null account each dismiss the
                // dialog, the last two with a toast. Otherwise the chosen Google account decides
                // between a direct patch and a replace prompt.
                if (resultCode == RESULT_OK) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                    if (!result.isSuccess()) {
                        showToast(R.string.gmail_access_failed);
                        dismissProgressDialog();
                    } else {
                        GoogleSignInAccount acct = result.getSignInAccount();

                        if (acct == null) {
                            showToast(R.string.gmail_access_failed);
                            dismissProgressDialog();
                        } else {
                            final String email = acct.getEmail();
                            // The server auth code becomes the account's authCode in
                            // editGmailAccount.
                            final String serverToken = acct.getServerAuthCode();

                            // For example, if a@x was recorded and b@x is chosen, the dialog names
                            // both addresses. Yes loads the account stored as a@x and patches it
                            // with address b@x; No or cancelling the dialog only dismisses the
                            // progress dialog.
                            if (tempEmailAddress.equals(email)) {
                                editGmailAccount(tempEmailAddress, serverToken);
                            } else {
                                new AlertDialog.Builder(this)
                                        .setTitle(R.string.replace_account_title)
                                        .setMessage(getString(R.string.replace_account_message, tempEmailAddress, email))
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                editGmailAccount(tempEmailAddress, email, serverToken);
                                            }
                                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissProgressDialog();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dismissProgressDialog();
                                    }
                                }).create().show();
                            }
                        }
                    }
                } else {
                    dismissProgressDialog();
                }

                break;
        }
    }

    /**
     * Builds a new IMAP account from the form, with the incoming server exactly as typed, even if
     * empty, and registers it. On success a DISABLED status shows a toast and ONLINE logs an
     * analytics event. Every successful response, including one with a null status, then closes
     * with RESULT_OK.
     */
    private void registerEmail(String emailStr, String password) {
        emailAccount = new EmailAccount();
        emailAccount.email = emailStr;
        emailAccount.password = password;
        emailAccount.accountType = EmailAccountType.IMAP;
        emailAccount.incomingMailServer = incomingEditText.getText().toString();

        final HashMap<String, String> params = new HashMap<>();
        // The extra may be absent, in which case the parameter value is null.
        params.put("EmailType", getIntent().getStringExtra(EMAIL_TYPE));

        progressDialog = ProgressDialog.show(this, null, getString(R.string.signing_in));

        apiV2().registerEmailAccount(this, emailAccount, new SimpleCallback<EmailAccount>() {
            @Override
            public void successOnMain(EmailAccount emailAccount, Response response) {
                super.successOnMain(emailAccount, response);

                // This emailAccount is the callback parameter, which hides the field, so the
                // status tested here is the one from the server response.
                if (emailAccount.status != null) switch (emailAccount.status) {
                    case DISABLED:
                        showToast(R.string.status_disabled_message, true);
                        break;
                    case ONLINE:
                        GAUtils.logEvent(EmailDetailsActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Email successfully registered", params);
                        break;
                    default:
                        break;
                }

                setResultOKAndFinish();
            }

            @Override
            public void failureOnMain(RetrofitError retrofitError) {
                super.failureOnMain(retrofitError);
                showError(retrofitError);
            }

            @Override
            public void completeOnMain(boolean success) {
                super.completeOnMain(success);
                dismissProgressDialog();
            }
        });
    }

    /**
     * Used when the same address signed in again: previous and new address are equal, so only the
     * auth code changes.
     */
    private void editGmailAccount(String email, String serverToken) {
        editGmailAccount(email, email, serverToken);
    }

    private void editGmailAccount(String previousEmail, String newerEmail, String serverToken) {
        // The lookup uses the old address and must happen before the email is overwritten. If no
        // stored account matches, the dialog is dismissed and nothing is sent.
        emailAccount = EmailAccount.fetchByEmail(previousEmail);

        if (emailAccount == null) {
            dismissProgressDialog();
        } else {
            emailAccount.email = newerEmail;
            emailAccount.authCode = serverToken;
            patchEmailAccount();
        }
    }

    /**
     * Sends whatever the emailAccount field holds; callers set its new values and show the
     * progress dialog first. Success closes with RESULT_OK and failure shows the error, with the
     * dialog dismissed in completeOnMain in both cases.
     */
    private void patchEmailAccount() {
        apiV2().patchEmailAccount(this, emailAccount, new SimpleCallback<EmailAccount>() {
            @Override
            public void successOnMain(EmailAccount emailAccount, Response response) {
                super.successOnMain(emailAccount, response);
                setResultOKAndFinish();
            }

            @Override
            public void failureOnMain(RetrofitError retrofitError) {
                super.failureOnMain(retrofitError);
                showError(retrofitError);
            }

            @Override
            public void completeOnMain(boolean success) {
                super.completeOnMain(success);
                dismissProgressDialog();
            }
        });
    }

    /**
     * The progress dialog is dismissed before finishing, so it is not left over the closing
     * window.
     */
    public void setResultOKAndFinish() {
        setResult(RESULT_OK);
        dismissProgressDialog();
        finish();
    }

    /**
     * greenrobot EventBus delivers onEventMainThread on the main thread. Reloading by the event's
     * id switches the screen to the details view of that account.
     */
    public void onEventMainThread(EmailRegistrationEvent registrationEvent) {
        setEmailDetails(registrationEvent.id);
    }
}
