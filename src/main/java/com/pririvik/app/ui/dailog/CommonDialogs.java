/*
 * Shows the app's shared alert dialogs on a caller's activity. These cover session errors that
 * send the user to login or a fresh start, an update prompt, subscription and invite prompts, a
 * rating prompt, an overlay-permission prompt and a share chooser for inviting a contact. Most
 * entry points go through one static gate: they return early when isDialogShowing reports a gated
 * dialog or the activity is finishing, and after show() they set isShowing and remember the
 * activity weakly. The rating flow reads and writes next-show dates and the last star value
 * through AppSettings, and each of its exits logs the rating. showSubscribeDialog and
 * showDrawOverOtherAppsDialog bypass the gate.
 */
package com.pririvik.app.ui.dailog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.LoginActivity;
import com.pririvik.app.ui.ReferFriendActivity;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.ui.views.iml.ShareAppSelection;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import retrofit.client.Response;

/**
 * All members are static; callers use the class only through its static methods and it holds no
 * per-instance state.
 */
public class CommonDialogs {

    /**
     * While true, every gated method below returns without showing anything. Each gated dialog
     * sets it after show() and clears it in every button and cancel handler, so any new way of
     * closing one must clear it too. A dialog whose activity is destroyed or finished, e.g. on
     * rotation, closes without those handlers, so isDialogShowing clears it then.
     */
    private static boolean isShowing = false;
    /**
     * Activity of the gated dialog that set isShowing.
     */
    private static WeakReference<Activity> showingActivity;
    /**
     * Last rating reported by the rating bar listener, which every exit of the rating dialog reads
     * for analytics. It starts at 0 and is not reset when a new rating dialog opens, so it keeps
     * the previous value until the bar reports a new one.
     */
    private static float localRating;

    /**
     * Gated. Tapping the button opens LoginActivity on top of the current activity without
     * finishing it; cancelling by back or outside tap only releases the gate.
     */
    public static void showUserLoggedInElsewhereDialog(final Activity activity) {
        // A second call while any gated dialog is up is dropped silently, and no dialog is built
        // on a finishing or destroyed activity.
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.error)
            .setMessage(R.string.user_logged_in_elsewhere_message)
            .setCancelable(true)
            .setPositiveButton(R.string.user_logged_in_elsewhere_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The gate is cleared before navigating; a button click closes an AlertDialog
                    // without calling onCancel, so each button handler must clear it itself.
                    isShowing = false;
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowing = false;
                }
            })
            .create();

        Utils.setBackgroundToDialog(dialog);

        dialog.show();

        // Set only after show() has run; the weak reference lets isDialogShowing release the gate
        // once this activity is gone, without keeping the activity alive.
        isShowing = true;
        showingActivity = new WeakReference<>(activity);

    }

    /**
     * Gated. The button logs the user out and restarts the app at Bootstrapper in a new task.
     */
    public static void showUserAuthenticationFailedDialog(final Activity activity) {
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.error)
            .setMessage(R.string.user_authentication_failed_message)
            .setCancelable(true)
            .setPositiveButton(R.string.user_authentication_failed_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    PririvikApplication.logoutUser();
                    Intent intent = new Intent(activity, Bootstrapper.class);
                    // NEW_TASK with CLEAR_TASK empties the existing task, so back cannot return to
                    // screens of the logged-out session.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowing = false;
                }
            })
            .create();

        Utils.setBackgroundToDialog(dialog);

        dialog.show();

        isShowing = true;
        showingActivity = new WeakReference<>(activity);

    }

    /**
     * Gated. Update opens the store page for this package; Not now and cancel only release the
     * gate, so the prompt can be shown again on the next call.
     */
    public static void showDeprecatedVersionDialog(final Activity activity) {
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.deprecated_version_title)
            .setMessage(R.string.deprecated_version_message)
            .setCancelable(true)
            .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    // The store link is a format string filled with this app's package name and
                    // opened with ACTION_VIEW by whichever app handles it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_play_store_link, activity.getPackageName()))));
                }
            })
            .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowing = false;
                }
            })
            .create();

        Utils.setBackgroundToDialog(dialog);

        dialog.show();

        isShowing = true;
        showingActivity = new WeakReference<>(activity);

    }

    /**
     * Gated. Offers two ways on: the subscription screen from the primary button, or the
     * refer-a-friend screen from the secondary one.
     */
    public static void showSubscriptionRequiredDialog(final Activity activity) {
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.subscription_dialog_title)
            .setMessage(R.string.subscription_dialog_message)
            .setCancelable(true)
            .setPositiveButton(R.string.subscription_dialog_primary_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    activity.startActivity(new Intent(activity, SubscriptionActivity.class));
                }
            })
            .setNegativeButton(R.string.subscription_dialog_secondary_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    Intent intent = new Intent(activity, ReferFriendActivity.class);
                    activity.startActivity(intent);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowing = false;
                }
            })
            .create();

        Utils.setBackgroundToDialog(dialog);

        dialog.show();

        isShowing = true;
        showingActivity = new WeakReference<>(activity);

    }

    /**
     * Same as the four-argument form with no dismiss listener.
     */
    public static void showSubscribeDialog(final Activity activity, @StringRes final int titleRes, @StringRes final int messageRes) {
        showSubscribeDialog(activity, titleRes, messageRes, null);
    }

    /**
     * Not gated: it neither checks nor sets isShowing, so it can appear over a gated dialog and
     * never blocks one; only a finishing or destroyed activity stops it.
     */
    public static void showSubscribeDialog(final Activity activity, @StringRes final int titleRes, @StringRes final int messageRes, @Nullable DialogInterface.OnDismissListener onDismissListener) {
        if (isActivityFinishingOrDestroyed(activity)) return;

        AlertDialog dialog =
            new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(true)
                .setPositiveButton(R.string.exclude_link_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, SubscriptionActivity.class));
                    }
                })
                .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                    // An empty handler still yields a Not now button; the dialog closes itself
                    // after any button click.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // A dismiss listener fires for every way of closing, buttons and cancel alike, unlike the
        // cancel listeners used by the gated dialogs.
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }

        Utils.setBackgroundToDialog(dialog);

        dialog.show();
    }

    /**
     * Gated. Returns true only when the dialog was actually shown, false when the gate was held or
     * the activity was finishing or destroyed.
     */
    public static boolean showInviteDialog(final Activity activity) {
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return false;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.invite_dialog_title)
            .setMessage(R.string.invite_dialog_message)
            .setPositiveButton(R.string.subscription_dialog_secondary_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    Intent intent = new Intent(activity, ReferFriendActivity.class);
                    activity.startActivity(intent);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowing = false;
                }
            })
            .create();

        Utils.setBackgroundToDialog(dialog);

        dialog.show();

        isShowing = true;
        showingActivity = new WeakReference<>(activity);

        return true;
    }

    /**
     * Decides from the stored install date, open count and scheduled date whether to show the
     * rating dialog. Without an install date nothing happens. With no scheduled date it needs more
     * than 5 opens and more than 7 whole days since install: 6 opens 8 days after install shows
     * it, 6 opens 7 days after does not. With a scheduled date it shows on that date or any later
     * one.
     */
    public static void showRatingDialogIfRequired(final Activity activity) {
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return;
        }

        DateTime appInstallDateTime = AppSettings.getAppInstallDate();

        if (appInstallDateTime == null) {
            return;
        }

        LocalDate whenToShow = AppSettings.whenToShowRatingDialog();
        LocalDate now = LocalDate.now();

        if (whenToShow == null) {
            // Days.daysBetween counts whole days only, so 7 days and 23 hours gives 7 and fails
            // the > 7 test.
            int daysBetween = Days.daysBetween(appInstallDateTime, DateTime.now()).getDays();
            if (AppSettings.timesAppOpened() > 5 && daysBetween > 7) {
                showRatingDialog(activity);
            }
        } else if (now.isAfter(whenToShow) || now.equals(whenToShow)) {
            showRatingDialog(activity);
        }
    }

    /**
     * Gated rating prompt with stars, an action button and a feedback field. Each exit reschedules
     * the next prompt through AppSettings: cancel and Not now in 7 days; Done, store rating and
     * sent feedback in 30 days; Never in 2 years. Each exit also logs localRating.
     */
    public static void showRatingDialog(final Activity activity) {
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return;
        }

        // The inflated layout supplies the rating bar, action button, feedback field and progress
        // bar; these are looked up on this view, not on the dialog.
        final View view = View.inflate(activity, R.layout.view_rating_dialog, null);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.rating_dialog_title)
            .setMessage(R.string.rating_dialog_message)
            .setView(view)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isShowing = false;
                    AppSettings.setWhenToShowRatingDialog(LocalDate.now().plusDays(7));
                    logGoogleAnalytics(localRating);
                }
            })
            .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    AppSettings.setWhenToShowRatingDialog(LocalDate.now().plusDays(30));
                    logGoogleAnalytics(localRating);
                }
            })
            .setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    AppSettings.setWhenToShowRatingDialog(LocalDate.now().plusYears(2));
                    logGoogleAnalytics(localRating);
                }
            })
            .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isShowing = false;
                    AppSettings.setWhenToShowRatingDialog(LocalDate.now().plusDays(7));
                    logGoogleAnalytics(localRating);
                }
            })
            .create();

        final Button button = (Button) view.findViewById(R.id.rating_button);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);

        // On every rating change the action button is reconfigured, and each change replaces the
        // previous click listener. Ratings of 4 or more hide the feedback field and turn the
        // button into a store link; lower ones show the field and make the button send feedback.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, final boolean fromUser) {
                localRating = rating;
                button.setVisibility(View.VISIBLE);

                final EditText editText = (EditText) view.findViewById(R.id.rating_feedback);

                // Stored as an int, so a fractional rating is truncated: 3.5 is stored as 3 and,
                // being below 4, takes the feedback path.
                AppSettings.setUserLocalRating((int) localRating);

                if (localRating >= 4) {
                    editText.setVisibility(View.GONE);
                    button.setText(R.string.rate_on_play_store);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This button lives in the custom view, not the dialog's button bar,
                            // so the dialog does not close on its own. dismiss() also skips the
                            // cancel listener, hence the manual gate reset.
                            isShowing = false;
                            dialog.dismiss();

                            // fromUser was captured when this listener was set; if the button was
                            // configured by restoring a saved rating, no thanks toast appears.
                            if (fromUser) {
                                Toast.makeText(activity, R.string.thanks_for_rating, Toast.LENGTH_SHORT).show();
                            }

                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_play_store_link, activity.getPackageName()))));
                            AppSettings.setWhenToShowRatingDialog(LocalDate.now().plusDays(30));
                            logGoogleAnalytics(localRating);
                        }
                    });
                } else {
                    editText.setVisibility(View.VISIBLE);
                    button.setText(R.string.send_feedback);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String feedback = editText.getText().toString();

                            // An empty feedback text makes the click do nothing and leaves the
                            // dialog open.
                            if (Utils.isNotEmpty(feedback)) {

                                // Disabling the button stops repeated taps from sending duplicate
                                // requests. The next prompt date is set before the request is
                                // made, whatever its outcome.
                                button.setEnabled(false);
                                view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                                AppSettings.setWhenToShowRatingDialog(LocalDate.now().plusDays(30));

                                PririvikApplication.api().sendFeedback(activity, (int) localRating, feedback, new SimpleCallback<JsonObject>() {

                                    @Override
                                    public void completeOnMain(boolean success) {
                                        super.completeOnMain(success);
                                        Toast.makeText(activity, R.string.thanks_for_feedback, Toast.LENGTH_SHORT).show();
                                        isShowing = false;
                                        dialog.dismiss();
                                        logGoogleAnalytics(localRating);
                                    }

                                });

                            }
                        }
                    });
                }
            }
        });

        // The saved rating is restored only after the listener is registered, because setRating
        // fires the listener with fromUser false, and that call sets the button's text and click
        // handler. A stored 0 means no earlier rating, so the bar stays empty.
        int userLocalRating = AppSettings.getUserLocalRating();

        if (userLocalRating > 0) {
            button.setVisibility(View.VISIBLE);
            ratingBar.setRating(userLocalRating);
        }

        Utils.setBackgroundToDialog(dialog);

        dialog.show();

        isShowing = true;
        showingActivity = new WeakReference<>(activity);

    }

    /**
     * Not gated and without an activity-state check. The positive button opens the system
     * overlay-permission screen for this package through BaseFragmentActivity's
     * startActivityForResult, passing request code 1030 and the caller's result listener; the
     * caller's own handler runs on Not now. The TargetApi annotation only silences lint for an
     * action that exists from API 23; nothing here checks the running version.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void showDrawOverOtherAppsDialog(final BaseFragmentActivity activity, final PreferenceManager.OnActivityResultListener onActivityResultListener, DialogInterface.OnClickListener negativeButton) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.permission_required))
            .setMessage(activity.getString(R.string.permission_alert))
            .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())), 1030, onActivityResultListener);
                }
            })
            .setNegativeButton(R.string.not_now, negativeButton)
            .create();

        Utils.setBackgroundToDialog(dialog);

        dialog.show();

        // getButton returns the button only after show() has created the dialog's views, so the
        // grey text color is applied after showing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

    }

    /**
     * Ratings below 1, including the initial 0, are not logged. The value is sent as its float
     * string, so 4 stars become "4.0".
     */
    private static void logGoogleAnalytics(float rating) {
        if (rating < 1) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("Rating", String.valueOf(rating));
        GAUtils.logEvent(CommonDialogs.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Local Rating", params);
    }

    /**
     * Checks the gate but never sets it. It uses the super profile's cached share URL when
     * present. Otherwise, with network, it fetches the profile behind a progress dialog and shares
     * the URL returned, or shows a retry toast when that URL is empty too. The "Invite pressed"
     * event, named after clazz, is logged only on the fetch path.
     */
    public static void sendInvite(final Class clazz, final Activity activity, final Contact contact) {
        if (isDialogShowing() || isActivityFinishingOrDestroyed(activity)) {
            return;
        }

        final String shareUrl = UserProfile.getSuperProfile().shareUrl;

        if (Utils.isNotEmpty(shareUrl)) {
            showAppChooserToShareURLWithContact(activity, shareUrl, contact);
        } else if (Utils.isNetworkAvailable(activity, true)) {
            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading));
            PririvikApplication.api().fetchMeProfile(activity, new SimpleCallback<UserCompleteProfile>() {
                @Override
                public void successOnMain(UserCompleteProfile userCompleteProfile, Response response) {
                    super.successOnMain(userCompleteProfile, response);
                    String shareUrl = userCompleteProfile.userProfile.shareUrl;
                    if (Utils.isNotEmpty(shareUrl)) {
                        showAppChooserToShareURLWithContact(activity, shareUrl, contact);
                        GAUtils.logEvent(clazz.getSimpleName(), GACategory.USER_ENGAGEMENT, "Invite pressed");
                    } else {
                        Toast.makeText(activity, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void completeOnMain(boolean success) {
                    super.completeOnMain(success);
                    // The progress dialog is closed in completeOnMain rather than only in
                    // successOnMain.
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds the invite text: the invite message, a newline, the invite line, a newline and the
     * share URL. It passes that text to ShareAppSelection together with the contact's email and
     * unformatted number.
     */
    private static void showAppChooserToShareURLWithContact(Activity activity, String shareUrl, final Contact contact) {
        Intent communicationLink = new Intent(Intent.ACTION_SEND);
        communicationLink.setType("text/plain");
        String numberOfContact = contact.getUnformattedNumber();
        String message = activity.getString(R.string.refer_friend_invite_message);
        message = message + "\n" + activity.getString(R.string.refer_friend_invite) + "\n" + shareUrl;

        String emailAddress = contact.getEmail();

        ShareAppSelection appSelection = new ShareAppSelection(activity, emailAddress, numberOfContact, "Join Touch'd", message);

        // Logs the channel the user picked, together with the contact's id.
        appSelection.setOnChannelShareListener(new ShareAppSelection.OnChannelShareListener() {
            @Override
            public void sharedOnChannel(String appName) {
                HashMap<String, String> params = new HashMap<>();
                params.put("ContactId", String.valueOf(contact.id));
                params.put("Channel", appName);
                GAUtils.logEvent(CommonDialogs.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Friend Invited", params);
            }
        });

        // The second flag is true only when the contact has an email address.
        appSelection.show(true, Utils.isNotEmpty(emailAddress));
    }

    /**
     * Releases the gate when the remembered activity was never set, has been collected, or is
     * finishing or destroyed, then reports the flag. This recovers from a gated dialog that closed
     * without any of its handlers running.
     */
    private static boolean isDialogShowing() {
        Activity activity = showingActivity != null ? showingActivity.get() : null;
        if (activity == null || isActivityFinishingOrDestroyed(activity)) {
            isShowing = false;
        }
        return isShowing;
    }

    /**
     * Activity.isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
     */
    private static boolean isActivityFinishingOrDestroyed(Activity activity) {
        return Utils.hasJellybeanMR1() ? activity.isFinishing() || activity.isDestroyed() : activity.isFinishing();
    }

}
