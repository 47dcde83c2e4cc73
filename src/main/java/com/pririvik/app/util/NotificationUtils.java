/*
 * Builds and posts status-bar notifications, and cancels them by id. Each public entry point
 * passes through overloads that fill in defaults until it reaches the thirteen-argument
 * notifyUser. That method loads a large icon, assembles the notification and posts it on a
 * background thread. The tap target comes from getIntent, which opens MainTabsActivity with the
 * caller's extras plus the id. The one exception is notifyStatusUpdate, which targets
 * StatusUpdateActivity directly. The same id is used three ways: as the NotificationManager key
 * for replacing and cancelling, as the PendingIntent request code, and as the notificationId
 * extra.
 */
package com.pririvik.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.StatusUpdateActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.joda.time.DateTime;

public class NotificationUtils {


    /**
     * totalDays decides the branch. Below 30 it uses the invite plural and INVITE_NOTIFICATION_ID;
     * otherwise it uses the expiring plural and EXPIRED_NOTIFICATION_ID. For example, totalDays 14
     * takes the invite branch and 30 takes the other. days both selects the plural form and fills
     * its placeholder.
     */
    public static void generateTrailExpiringNotification(Context context, int days, int totalDays) {
        int notificationId;
        String msg;
        if (totalDays < 30) {
            notificationId = TouchConstants.INVITE_NOTIFICATION_ID;
            msg = context.getResources().getQuantityString(R.plurals.trial_expiring_message_invite, days, days);
        } else {
            notificationId = TouchConstants.EXPIRED_NOTIFICATION_ID;
            msg = context.getResources().getQuantityString(R.plurals.trial_expiring_message, days, days);
        }
        notifyUser(notificationId, context.getString(R.string.trail_expiring_title), msg, null, null, new Bundle());
    }

    /**
     * friendsCount picks the plural form, while the friends string fills the placeholder. The
     * fixed id 127 makes each new alert replace the previous one.
     */
    public static void generateFriendsNearby(Context context, String friends, int friendsCount) {
        String msg = context.getResources().getQuantityString(R.plurals.location_alert_notif_desc, friendsCount, friends);
        notifyUser(127, context.getString(R.string.location_alert_notif_title), msg, null, null, new Bundle());
    }

    /**
     * Shares EXPIRED_NOTIFICATION_ID with the trial notice, so while one is shown, the other
     * replaces it.
     */
    public static void generateHolidayGiftNotification() {
        String title = "Season's Greetings";
        String msg = "In the spirit of this holiday season, please accept our gift of 7 days free access to Touch'd Premium";
        notifyUser(TouchConstants.EXPIRED_NOTIFICATION_ID, title, msg, null, null, new Bundle());
    }

    /**
     * The contact's local id doubles as the notification id, so a newer message for the same
     * contact replaces the older one. intValue keeps only the low 32 bits. The Long must be
     * non-null, because putLong unboxes it.
     */
    public static void notifyContact(Long id, String name, String msg, String photo) {
        Bundle bundle = new Bundle();
        bundle.putLong("contactLocalId", id);
        notifyUser(id.intValue(), name, msg, photo, null, bundle);
    }

    /**
     * The time-derived id usually gives each call its own notification instead of replacing an
     * earlier one.
     */
    public static void notifyUser(String title, String text, String photo) {
        notifyUser(getNotificationId(), title, text, photo, null, new Bundle());
    }

    public static void notifyUser(String title, String text, String photo, Bundle intentBundle) {
        notifyUser(getNotificationId(), title, text, photo, null, intentBundle);
    }

    public static void notifyUser(int id, String title, String text, String photo, Bundle intentBundle) {
        notifyUser(id, title, text, photo, null, intentBundle);
    }

    public static void notifyUser(int id, String title, String text, String photo, String bigText, Bundle intentBundle) {
        Intent intent = getIntent(id, intentBundle);
        notifyUser(id, title, text, photo, bigText, intent);
    }

    /**
     * Passes no contact id and no actions, so a failed photo load falls back to the launcher icon.
     */
    private static void notifyUser(int id, @NonNull String title, @NonNull String text, String photo, String bigText, Intent intent) {
        notifyUser(id, null, title, text, photo, bigText, intent, null, null, null, null, null, null);
    }

    /**
     * Only a non-empty placeName adds the place to the text. contactId is forwarded so that a
     * failed photo load shows the contact's generated placeholder. The analytics event is logged
     * as soon as the post is scheduled.
     */
    public static void meetUpDetectionNotification(Context context, Long contactId, @Nullable String placeName, PendingIntent yesPendingIntent, PendingIntent noPendingIntent) {
        Contact contact = Contact.load(contactId);
		int notificationId = TouchConstants.AUTO_MEET_UP_NOTIFICATION_ID;
        Intent intent = getIntent(notificationId, new Bundle());
        String title = context.getString(R.string.auto_meet_up_title, contact.name);
        String msg = Utils.isNotEmpty(placeName) ? context.getString(R.string.auto_meet_up_description_1, contact.name, placeName)
                : context.getString(R.string.auto_meet_up_description_2, contact.name);
		// Actions are added in the order neutral, negative, positive, so no appears before yes.
		// Both buttons have empty labels and rely on their icons.
		notifyUser(notificationId, contactId, title, msg, contact.photo, null, intent, yesPendingIntent, R.drawable.tick_pink, noPendingIntent, R.drawable.cross_pink_filled, null, null);
        GAUtils.logEvent(NotificationUtils.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Automatic Meetup Detection Push Received");
    }

    public static void notifyPush(int id, String title, String description, String largeIcon, @NonNull Bundle intentBundle) {
        Intent intent = getIntent(id, intentBundle);
        notifyUser(id, title, description, largeIcon, null, intent);
    }

    /**
     * Runs on AsyncTask's thread pool because Picasso's get() blocks while downloading. The caller
     * returns at once, so calls made in sequence may post out of order. Any exception is caught
     * and logged, and in that case nothing is shown.
     */
    static void notifyUser(final int id,
                           @Nullable final Long contactId,
                           @NonNull final String title,
                           @NonNull final String text,
                           final String photo,
                           final String bigText,
                           final Intent intent,
                           final PendingIntent positiveAction,
                           final Integer positiveActionIcon,
                           final PendingIntent negativeAction,
                           final Integer negativeActionIcon,
                           final PendingIntent neutralAction,
                           final Integer neutralActionIcon) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Context context = PririvikApplication.getContext();
                    Bitmap remote_picture = loadPicture(context, photo, contactId);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.notification_logo)
                            .setLargeIcon(remote_picture)
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setDefaults(17)
                            .setLights(ContextCompat.getColor(context, R.color.pink), 500, 2000)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(Utils.isNotEmpty(bigText) ? bigText : text))
                            .setAutoCancel(true);

                    if (Utils.hasLollipop()) {
                        mBuilder.setColor(ContextCompat.getColor(context, R.color.green_pririvik));
                    }

                    if (neutralAction != null) {
                        mBuilder.addAction(neutralActionIcon, "", neutralAction);
                    }

                    if (negativeAction != null) {
                        mBuilder.addAction(negativeActionIcon, "", negativeAction);
                    }

                    if (positiveAction != null) {
                        mBuilder.addAction(positiveActionIcon, "", positiveAction);
                    }

                    // Using id as the request code keeps the PendingIntents of different
                    // notifications apart. FLAG_UPDATE_CURRENT makes a repeat with the same id
                    // refresh the existing extras.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = mBuilder.build();
                    mNotificationManager.notify(id, notification);
                } catch (Exception e) {
                    Utils.logException(e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The hint serves as both the body text and the HINT extra. Because getIntent is skipped, the
     * intent has no notificationId extra and no SINGLE_TOP flag.
     */
    public static void notifyStatusUpdate(String title, String hint) {
        Context context = PririvikApplication.getContext();
        Intent intent = new Intent(context, StatusUpdateActivity.class);
        intent.putExtra("HINT", hint);
        notifyUser(getNotificationId(), title, hint, null, null, intent);
    }


    public static void cancel(Context context, int id) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(id);
    }

    /**
     * Fetches photo as a centre-cropped square of 64 dp, converted to pixels. The placeholder is
     * the contact's generated one when contactId is present, and the launcher icon otherwise. If
     * loading throws, that resource is decoded instead, so a bitmap is still returned.
     */
    private static Bitmap loadPicture(Context context, String photo, Long contactId) {
        Bitmap remote_picture;
        int defaultPhoto = Utils.convertDpToPixel(64);
        int placeholder;
        if (contactId != null) {
            placeholder = PlaceholderGenerator.getInstance().getPlaceholder(contactId);
        } else {
            placeholder = R.drawable.ic_launcher;
        }
        try {
            remote_picture = Picasso.with(context).load(photo)
                    .resize(defaultPhoto, defaultPhoto)
                    .centerCrop()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .get();

        } catch (Exception e) {
            e.printStackTrace();
            remote_picture = BitmapFactory.decodeResource(context.getResources(), placeholder);
        }
        return remote_picture;
    }

    /**
     * Extras are copied first and notificationId is set after, so a notificationId key inside
     * bundle is overwritten by id. SINGLE_TOP delivers the intent to an activity already on top
     * through onNewIntent.
     */
    public static Intent getIntent(int id, Bundle bundle) {
        Context context = PririvikApplication.getContext();
        Intent intent = new Intent(context, MainTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("notificationId", id);
        return intent;
    }

    /**
     * The cast keeps the low 32 bits of the epoch milliseconds, so the id can be negative. Two
     * calls in the same millisecond get the same id, and the later notification replaces the
     * earlier one.
     */
    private static int getNotificationId() {
        return (int) DateTime.now().getMillis();
    }
}
