/*
 * Base activity for the app. It sends a screen view to the analytics tracker and Mixpanel on each
 * resume, passes activity results and permission results to stored listeners, and redirects to
 * setup screens based on the saved intro stage. For permissions,
 * requestPermissions(PermissionsRequest) stores the request and then does one of three things:
 * asks the system, shows a dialog that leads to the app settings screen, or reports back at once.
 * It reports by calling permissionsRequest.callResult(), which is reached from the permission
 * result, from coming back from settings, or from the dialog's buttons. It also keeps its own
 * destroyed and stopped flags and offers helpers for toasts, the keyboard, search-view styling, a
 * mood picker and login.
 */
package com.pririvik.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.APIServiceV2;
import com.pririvik.app.ui.interfaces.BaseActivity;
import com.pririvik.app.ui.intro.IntroductionActivity;
import com.pririvik.app.ui.picker.TinderPicker;
import com.pririvik.app.ui.views.MoodsView;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.FontUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;

import java.util.HashMap;

import net.londatiga.android.QuickAction;

public class BaseFragmentActivity extends AppCompatActivity implements BaseActivity {
    /**
     * Two request codes keep the system permission prompt (this one) apart from the app settings
     * screen launch (the next one) when their results arrive.
     */
    private static final int PERMISSION_REQUEST_CODE = 2658;
    private static final int SETTINGS_REQUEST_CODE = 2268;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the launch action equals or contains the dismiss marker, a fixed notification id is
        // cancelled before the subclass does anything.
        final String action = getIntent().getAction();
        if ("ACTION_DISMISS_URGENT_NOTIFICATION".equals(action)
                || Utils.isNotEmpty(action) && action.contains("ACTION_DISMISS_URGENT_NOTIFICATION")) {
            NotificationUtils.cancel(this, -999);
        }
    }

    /**
     * @return false if another activity was started and this one finished, true otherwise
     */
    protected boolean checkState() {
        boolean returnValue = true;
        String introStage = AppSettings.getIntroStage();
        UserProfile superUser = UserProfile.getSuperProfile();
        Class nextActivityClass = null;
        Bundle data = new Bundle();
        // The order matters. A missing super profile wins over any stage and sends the user to the
        // Bootstrapper. Otherwise, "init" goes to login only for an anonymous user, "picker" goes
        // to the picker and "intro" goes to the introduction. Any other stage, or "init" with a
        // non-anonymous user, leaves the class null and keeps this activity. The comparison
        // ignores case, but introStage must not be null.
        if (superUser == null) {
            Utils.logException(new RuntimeException("User is Null and users count: " + UserProfile.count(UserProfile.class)));
            nextActivityClass = Bootstrapper.class;
        } else if (introStage.equalsIgnoreCase("init") && superUser != null
                && superUser.isAnonymous()) {
            nextActivityClass = LoginActivity.class;
        } else if (introStage.equalsIgnoreCase("picker")) {
            nextActivityClass = TinderPicker.class;
        } else if (introStage.equalsIgnoreCase("intro")) {
            nextActivityClass = IntroductionActivity.class;
        }
        // The class check stops an activity from relaunching itself. For example,
        // IntroductionActivity calling this with stage "intro" gets true and stays open.
        if (nextActivityClass != null && getClass() != nextActivityClass) {
            Intent intent = new Intent(this, nextActivityClass);
            intent.putExtra("fromStart", true);
            // data is still the empty Bundle made above, so "fromStart" is the only extra added.
            intent.putExtras(data);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
            finish();
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * A single listener for every request code except the settings one. Setting a new listener
     * replaces the old one, and it is not cleared after a result is delivered.
     */
    private PreferenceManager.OnActivityResultListener onActivityResultListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Coming back from the app settings screen triggers the stored permission request's
            // callResult(), whatever the result code.
            case SETTINGS_REQUEST_CODE:
                if (permissionsRequest != null) {
                    permissionsRequest.callResult();
                }
                break;
            default:
                if (onActivityResultListener != null) {
                    onActivityResultListener.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker mTracker = PririvikApplication.getDefaultTracker();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        MixpanelAPI mixpanelAPI = PririvikApplication.getMixPanelAPI();
        // Besides the tracker screen view, each resume records a Mixpanel event named after the
        // runtime class.
        mixpanelAPI.track(getClass().getSimpleName());
    }

    @Override
    public void setOnActivityResultListener(PreferenceManager.OnActivityResultListener onActivityResultListener) {
        this.onActivityResultListener = onActivityResultListener;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, PreferenceManager.OnActivityResultListener onActivityResultListener) {
        this.onActivityResultListener = onActivityResultListener;
        startActivityForResult(intent, requestCode);
    }

    protected PririvikApplication getApp() {
        return (PririvikApplication) getApplicationContext();
    }

    protected APIService api() {
        return PririvikApplication.api();
    }

    protected APIServiceV2 apiV2() {
        return PririvikApplication.apiV2();
    }

    protected MixpanelAPI mixpanelAPI() {
        return PririvikApplication.getMixPanelAPI();
    }

    /**
     * Reused by every showToast overload. The previous toast is cancelled first, so only the
     * newest message is visible.
     */
    private Toast toast = null;

    protected void showToast(String messages) {
        showToast(messages, false);
    }

    protected void showToast(String messages, boolean showForLong) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, messages, showForLong ? Toast.LENGTH_LONG :
                Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showToast(@StringRes int resId) {
        showToast(resId, false);
    }

    protected void showToast(@StringRes int resId, boolean showForLong) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, resId, showForLong ? Toast.LENGTH_LONG :
                Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void log(String string) {
        log("ABCD", string);
    }

    protected void log(String tag, String string) {
        Log.d(tag, string);
    }

    protected int getColorById(@ColorRes int colorResId) {
        return ContextCompat.getColor(this, colorResId);
    }

    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput hides the keyboard instead of showing it if the keyboard is already up.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    protected void hideKeyboard() {
        hideKeyboard(getCurrentFocus());
    }

    protected void hideKeyboard(View currentFocusView) {
        if (currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    /**
     * Answers from a flag that onDestroy sets, not from the framework's own state.
     */
    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    /**
     * mDestroyed only ever changes from false to true. mStopped is true from onStop until the next
     * onStart, which is what isFinishingOrDestroyedOrStopped reads.
     */
    private boolean mDestroyed;
    private boolean mStopped;

    public boolean isFinishingOrDestroyedOrStopped() {
        return (isFinishingOrDestroyed() || isStopped());
    }

    private boolean isStopped() {
        return mStopped;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStopped = false;
    }

    public boolean checkPermission(@NonNull String permission) {
        return PririvikApplication.hasPermission(permission);
    }

    private PermissionsRequest permissionsRequest;

    /**
     * Does nothing when no request is stored. Otherwise it records each declined permission as
     * asked in AppSettings and then asks the system for that same list. The answer arrives in
     * onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
     */
    private void requestPermissions() {
        if (permissionsRequest != null) {
            for (String declinedPermission : permissionsRequest.getDeclinedPermissions()) {
                AppSettings.setPermissionAsked(declinedPermission);
            }
            ActivityCompat.requestPermissions(this, permissionsRequest.getDeclinedPermissions()
                            .toArray(new String[permissionsRequest.getDeclinedPermissions().size()]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    public void requestPermissions(final PermissionsRequest permissionsRequest) {
        this.permissionsRequest = permissionsRequest;
        // The cancel listener makes dismissing the dialog by back or an outside tap report the
        // result, just as the Cancel button does.
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionsRequest.callResult();
                    }
                };
        // If a rationale should be shown, or the permissions were never asked before, the system
        // prompt is used. If they were asked before, there are three cases. A non-empty message
        // opens a dialog whose Settings button opens the app settings screen. No message on a
        // user-initiated request goes straight to settings. Otherwise the result is reported at
        // once.
        if (permissionsRequest.shouldShowRequestPermissionRationale()) {
            requestPermissions();
        } else if (permissionsRequest.isPermissionAsked()) {
            if (Utils.isNotEmpty(permissionsRequest.getMessage())) {
                // When the activity is finishing or destroyed, no dialog is shown and this path
                // does not call callResult().
                if (!isFinishingOrDestroyed()) {
                    new AlertDialog.Builder(this).setTitle(R.string.permissions_required)
                            .setMessage(permissionsRequest.getMessage())
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startSettingsActivity();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            permissionsRequest.callResult();
                        }
                    }).setOnCancelListener(onCancelListener).show();
                }
            } else if (permissionsRequest.isUserInteraction()) {
                startSettingsActivity();
            } else {
                permissionsRequest.callResult();
            }
        } else {
            requestPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only results with this class's request code and a stored request are consumed here; all
        // others go to the superclass handling.
        if (requestCode == PERMISSION_REQUEST_CODE && permissionsRequest != null) {
            permissionsRequest.callResult();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startSettingsActivity() {
        // Opens the system details page for this app's package. It is launched for a result, so
        // coming back runs the SETTINGS_REQUEST_CODE branch of onActivityResult.
        Intent myAppSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(myAppSettings, SETTINGS_REQUEST_CODE);
    }

    public void setSearchView(SearchView searchView) {
        // The search view's inner EditText is found by resolving the platform's resource name at
        // runtime, then given the heading colour, the primary typeface, 17sp text and a search IME
        // action.
        int searchPlateId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText searchPlate = (EditText) searchView.findViewById(searchPlateId);
        searchPlate.setTextColor(ContextCompat.getColor(this, R.color.heading));
        searchPlate.setHintTextColor(ContextCompat.getColor(this, R.color.heading));
        searchPlate.setTypeface(FontUtils.getPrimaryTypeface());
        searchPlate.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchPlate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // This replaces the field's editor-action listener. Every action only hides the keyboard
        // and returns true to mark the event as handled.
        searchPlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard(v);
                return true;
            }
        });
    }

    /**
     * Wires a button to a popup list of moods. A tap on the button shows the popup anchored to it
     * and hides the keyboard. Choosing a mood sets the button's background to that mood's icon,
     * closes the popup, and logs a mood-change event with the mood id under clazz's simple name.
     * It then calls the callback if one was given. Closing the popup returns the mood view's
     * search to its iconified state.
     */
    public void setupQuickAction(final Button btnSetMood, final Class clazz, final Callback<Mood> callback) {
        final QuickAction quickAction = new QuickAction(this, 1);

        final MoodsView moodsView = new MoodsView(this);
        moodsView.setMoodSelectedListener(new MoodsView.MoodSelectedListener() {
            @Override
            public void onSelect(Mood mood) {
                btnSetMood.setBackgroundResource(mood.getIcon());
                quickAction.dismiss();
                HashMap<String, String> params = new HashMap<>();
                params.put("Mood Selected", String.valueOf(mood.getId()));
                GAUtils.logEvent(clazz.getSimpleName(), GACategory.USER_PROFILE, "Mood Changed", params);
                if (callback != null) {
                    callback.call(mood);
                }
            }
        });
        quickAction.setContentView(moodsView);
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                moodsView.setSearchIconified();
            }
        });
        btnSetMood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickAction.show(view);
                hideKeyboard();
            }
        });
    }

    /**
     * Returns this, so that code in the anonymous listeners below can reach the activity as
     * getActivity().
     */
    protected BaseFragmentActivity getActivity() {
        return this;
    }

    public void startLogin() {
        startLogin("");
    }

    /**
     * The resource is turned into its string, so a non-empty string leads to the confirmation
     * dialog.
     */
    public void startLogin(int stringResId) {
        startLogin(getString(stringResId));
    }

    /**
     * An empty or null description, as passed by startLogin(), skips the dialog and opens login
     * directly. A non-empty one asks first, and Cancel only closes the dialog.
     */
    public void startLogin(String description) {
        if (Utils.isNotEmpty(description)) {
            Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.register)
                    .setMessage(description)
                    .setCancelable(true)
                    .setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).create();
            Utils.setBackgroundToDialog(dialog);
            dialog.show();
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

}
