package com.pririvik.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;
import com.flaviofaria.kenburnsview.Transition;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.core.modules.MFacebook;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.model.dto.CountryDto;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.LocationUpdateService;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;
import com.pririvik.app.ui.dailog.PrimingDialog;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.LocaleUtils;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Bootstrapper extends BaseFragmentActivity {

    /**
     * These start as the full screen size. onCreate recomputes the height without the status bar.
     */
    public static int screenVisibleHeight = PririvikApplication.screenHeight;
    public static int screenVisibleWidth = PririvikApplication.screenWidth;
    private View errorContainer;
    private Button retryButton;
    private TextView errorText;
    private View progressBar;
    private UserProfile userProfile;
    private boolean contactUpdating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);

        DateTime appInstallDate = AppSettings.getAppInstallDate();
        // Set only on the first launch, so the install date stays fixed.
        if (appInstallDate == null)
            AppSettings.setAppInstallDate(DateTime.now());

        AppSettings.appOpened();
        screenVisibleHeight = PririvikApplication.screenHeight - Utils.getStatusBarHeight(this);
        screenVisibleWidth = PririvikApplication.screenWidth;
        retryButton = (Button) findViewById(R.id.retry);
        errorText = (TextView) findViewById(R.id.errorText);
        errorContainer = findViewById(R.id.errorContainer);
        progressBar = findViewById(R.id.progressBar);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true marks a request triggered by the user, as opposed to the automatic one
                // after the splash delay.
                requestPermissions(true);
            }
        });

        boolean firstRun = AppSettings.isFirstRun();
        final KenBurnsView kbv = (KenBurnsView) findViewById(R.id.kenBurnView);
        kbv.setVisibility(View.VISIBLE);
        // Each pan or zoom lasts 15000 ms at a constant speed.
        RandomTransitionGenerator generator = new RandomTransitionGenerator(15000, new LinearInterpolator());
        kbv.setTransitionGenerator(generator);
        final ImageView imageView = (ImageView) findViewById(R.id.imageView2);
        final Animation touchLogo = AnimationUtils.loadAnimation(this, R.anim.animation_logo);
        kbv.setTransitionListener(new KenBurnsView.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // The logo animation restarts with each transition and is cleared when the
                // transition ends.
                imageView.startAnimation(touchLogo);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                imageView.clearAnimation();
            }


        });
        getApp().setAlarmsIfNotUp();

        if (AppSettings.getSuperUserId() == null) {
            // Stored only if absent, so an existing id is never overwritten.
            AppSettings.setSuperUserId(UserProfile.getSuperProfileTid());
        }

        userProfile = UserProfile.getSuperProfile();

        if (userProfile != null) {
            userProfile.saveOnline();
            // A returning user's contacts sync here only if all three read permissions are already
            // granted.
            if (checkPermission(android.Manifest.permission.READ_CONTACTS)
                    && checkPermission(android.Manifest.permission.READ_CALL_LOG)
                    && checkPermission(android.Manifest.permission.READ_SMS)) {
                updateContacts();
            }

            mixPanelIdentify();

            PririvikApplication.apiSingleThread().fetchFriendProfiles(PririvikApplication.getContext(), new SimpleCallback<>());
            PririvikApplication.apiV2SingleThread().fetchReplenishment(this);

            if (MFacebook.isConnected()) {
                PririvikApplication.apiSingleThread().fbSync(this, new SimpleCallback<>());
            }
        }

        // The splash stays up 5000 ms on first run and 2000 ms otherwise before the age check or
        // permission request runs.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Only a user with no profile who has not confirmed their age sees this dialog.
                // Declining or cancelling exits through onBackPressed, and accepting is stored so
                // the dialog is not shown again.
                if (userProfile == null && !AppSettings.isAgeConfirmation()) {
                    final AlertDialog alertDialog;
                    if (Utils.hasMarshmallow()) {
                        alertDialog = new PrimingDialog(Bootstrapper.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppSettings.setAgeConfirmation(true);
                                requestPermissions(false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }
                        });
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onBackPressed();
                            }
                        });
                    } else {
                        alertDialog = new AlertDialog.Builder(Bootstrapper.this)
                                .setTitle(R.string.age_confirmation_title)
                                .setMessage(R.string.age_confirmation_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        AppSettings.setAgeConfirmation(true);
                                        requestPermissions(false);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        onBackPressed();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        onBackPressed();
                                    }
                                })
                                .create();
                    }
                    Utils.setBackgroundToDialog(alertDialog);
                    // The delayed runnable can fire after the user has left. Showing a dialog on a
                    // finishing activity would fail.
                    if (!isFinishingOrDestroyed()) alertDialog.show();
                } else {
                    requestPermissions(false);
                }
            }

        }, firstRun ? 5000 : 2000);


        if (PririvikApplication.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Utils.startService(this, LocationUpdateService.class);
        }
    }


    private void mixPanelIdentify() {
        mixpanelAPI().identify(String.valueOf(userProfile.id));
        mixpanelAPI().getPeople().identify(String.valueOf(userProfile.id));
    }

    private void requestPermissions(boolean userInteraction) {
        final PermissionsRequest permissionsRequest = new PermissionsRequest() {
            @Override
            public String getMessage(List<String> declinedPermissions) {
                return getPermissionsDeclinedMessage(declinedPermissions);
            }
        };

        permissionsRequest.request(this, userInteraction, new PermissionsCallback() {
                    @Override
                    public void onResult(Boolean... result) {
                        // The indexes follow the order of the permissions passed below: contacts,
                        // call log, SMS. An existing user reaches the main screen even with
                        // denials. A new user gets the error panel and the retry button.
                        if (result[0] && result[1] && result[2]) {
                            proceedWithPermissions();
                        } else if (userProfile != null) {
                            startMain();
                        } else {
                            errorText.setText(permissionsRequest.getMessage());
                            retryButton.setText(R.string.allow_access);
                            errorContainer.setVisibility(View.VISIBLE);
                        }
                    }
                },
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.READ_SMS
        );

    }

    /**
     * Builds an "A, B and C" style list. Three declines give permission_3, permission_4,
     * permission_2, permission_5. Then permission_6 for one item or permission_7 for several, and
     * finally permission_8.
     */
    private String getPermissionsDeclinedMessage(List<String> declinedPermissions) {
        String message = getString(R.string.permission_1) + " ";
        for (int i = 0; i < declinedPermissions.size(); i++) {
            if (i != 0) {
                if (i == declinedPermissions.size() - 1) {
                    message += " " + getString(R.string.permission_2) + " ";
                } else {
                    message += ", ";
                }
            }

            // Unknown permission names add no text but still count toward the separators.
            switch (declinedPermissions.get(i)) {

                case android.Manifest.permission.READ_CONTACTS:
                    message += getString(R.string.permission_3);
                    break;

                case android.Manifest.permission.READ_CALL_LOG:
                    message += getString(R.string.permission_4);
                    break;

                case android.Manifest.permission.READ_SMS:
                    message += getString(R.string.permission_5);
                    break;
            }
        }

        if (declinedPermissions.size() == 1) {
            message += " " + getString(R.string.permission_6);
        } else {
            message += " " + getString(R.string.permission_7);
        }

        message += " " + getString(R.string.permission_8);
        return message;
    }

    private void proceedWithPermissions() {
        if (userProfile == null) {

            // Debug builds force a region, so the country picker is skipped.
            if (PririvikApplication.isInDebugMode()) {
                AppSettings.setRegion("PK");
            }

            if (Utils.isEmpty(AppSettings.getRegion())) {
                final ItemSelectionDialog dialog = new ItemSelectionDialog(getActivity(), R.style.DialogSlideAnim);
                // Cancelling the picker exits the app. Answering "no" in the confirmation closes
                // only the confirmation and leaves the picker open.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onBackPressed();
                    }
                });
                dialog.show(R.string.country_of_residence, getString(R.string.picker_list_country_message), LocaleUtils.getCountries(true), new ItemSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(final ItemSelectionDialog.Selectable item) {
                        AlertDialog confirmationDialog = new AlertDialog.Builder(Bootstrapper.this)
                                .setMessage(getString(R.string.country_selection_confirmation, item.getItemName()))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialog.dismiss();
                                        // The region must be stored before registration starts.
                                        AppSettings.setRegion(((CountryDto) item).code);
                                        registerNewUser();
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .create();
                        Utils.setBackgroundToDialog(confirmationDialog);
                        confirmationDialog.show();
                    }
                });
            } else {
                registerNewUser();
            }
        } else {
            updateContacts();
            startMain();
        }
    }

    private void updateContacts() {
        // The flag is never cleared, so the background work runs at most once per activity
        // instance. This holds even though onCreate and proceedWithPermissions can both call it.
        if (!contactUpdating) {
            contactUpdating = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    MPhone.processTempData();
                    TouchGenUtils.generateTimeBasedTouches();
                    runServiceIfRequired();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // onPostExecute runs on the main thread, after the temp data and touches above
                    // are generated.
                    ContactProcessor.instance().processUpdates(false);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
    }

    private void runServiceIfRequired() {
        DateTime lastServiceRun = AppSettings.getLastServiceRun();
        // Runs at most once per touch interval, compared in milliseconds. A null timestamp means
        // it has never run.
        if (lastServiceRun == null || DateTime.now().getMillis() - lastServiceRun.getMillis() > AppSettings.getTouchInterval()) {
            // The timestamp is saved before generating, so a failed generation is not retried
            // until the interval passes again.
            AppSettings.setLastServiceRun(DateTime.now());
            TouchGenUtils.generateTouches(this);
        }
    }

    private void registerNewUser() {
        // When offline, the API is not called, and the retry button leads back through the
        // permission request.
        if (Utils.isNetworkAvailable(this)) {
            errorContainer.setVisibility(View.GONE);
            // Disabled while the request is in flight to avoid duplicate registrations.
            retryButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            PririvikApplication.api().registerNewUser(this, getDeviceId(this), new SimpleCallback<UserCompleteProfile>() {
                @Override
                public void successOnMain(UserCompleteProfile userCompleteProfile, Response response) {
                    super.successOnMain(userCompleteProfile, response);
                    ContactProcessor.instance().processUpdates(true);
                    // The progress stays visible through the 10000 ms wait before the main screen
                    // opens. completeOnMain hides it only on failure.
                    progressBar.setVisibility(View.VISIBLE);
                    userProfile = UserProfile.getSuperProfile();
                    mixPanelIdentify();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startMain();
                        }
                    }, 10000);
                }

                @Override
                public void failureOnMain(RetrofitError retrofitError) {
                    super.failureOnMain(retrofitError);
                    errorText.setText(getString(R.string.register_new_connection_error));
                    errorContainer.setVisibility(View.VISIBLE);
                    retryButton.setEnabled(true);
                }

                @Override
                public void completeOnMain(boolean success) {
                    if (!success)
                        progressBar.setVisibility(View.GONE);
                    retryButton.setEnabled(true);
                }
            });
        } else {
            errorText.setText(R.string.register_new_internet_error);
            retryButton.setText(R.string.try_again);
            errorContainer.setVisibility(View.VISIBLE);
        }
    }


    private void startMain() {
        // The activity finishes even when no new activity is started.
        if (!isFinishingOrDestroyed())
            startActivity(new Intent(this, MainTabsActivity.class));
        finish();
        overridePendingTransition(R.anim.abc_fade_in, 0);
    }

    // Builds a device identifier from the telephony device id, SIM serial and Android id.
    private String getDeviceId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text "null", so hashCode() below
        // cannot fail on a missing value.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Each String hash is an int. As an example, hashes 1 and 2 give the low half
        // 0x0000000100000002, and androidId's hash fills the high half. The same inputs give the
        // same UUID.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return deviceUuid.toString();
    }

}
