/*
 * Turns each incoming push payload into a local notification and, for some payload kinds, into a
 * change to stored data. The integer "type" value chooses the branch. Payloads without a type are
 * treated as email account status updates when they carry "emailClientId", or as link pushes when
 * they carry a non-empty "url". The bundle helpers at the bottom read the contact, title, message
 * and notification id that the branches share. Every branch then ends in
 * NotificationUtils.notifyPush, apart from contact-based branches whose contact is not found. The
 * notification id starts as the milliseconds of the current day (0 to 86,399,999). A branch can
 * replace it with a contact id, a payload "id" or a fixed constant.
 */
package com.pririvik.app.services;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.gcm.GcmListenerService;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.EmailStatus;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.googleapis.PlaceFinder;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.FeedActivity;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.receivers.AlarmReceiver;
import com.pririvik.app.services.core.events.EmailRegistrationEvent;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.Hours;

import java.util.Locale;

public class PririvikGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // An absent or empty payload produces no notification and no data change.
        if (data == null || data.isEmpty()) return;
        // Notification ID
        int notificationId = DateTime.now().getMillisOfDay();
        // Values are read as Object and parsed from toString(), so a number sent as text or as a
        // numeric type works alike. A non-numeric "type" makes parseInt throw, and nothing in this
        // method catches that.
        Object typeObj = data.get("type");
        if (typeObj != null) {
            int type = Integer.parseInt(typeObj.toString());
            switch (type) {
                case 2: { // Friend converted
                    Contact contact = getContactFromBundle(data);
                    if (contact != null) {
                        Object daysEarnedObj = data.get("daysEarned");
                        if (daysEarnedObj != null) {
                            String notif;
                            // A count above 1 selects the string that shows the days earned. Any
                            // other count selects the plain "friend joined" string.
                            Integer daysEarned = Integer.parseInt(daysEarnedObj.toString());
                            if (daysEarned > 1)
                                notif = getString(R.string.friend_joined_pririvik_days_earned, contact.name, daysEarned);
                            else
                                notif = getString(R.string.friend_joined_pririvik, contact.name);
                            // An empty Bundle is passed, so this notification carries no payload
                            // extras.
                            NotificationUtils.notifyPush(notificationId, getString(R.string.congrats), notif, null, new Bundle());
                            GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Converted a contact");
                        }
                    }
                    break;
                }
                case 1: { // Contact notification
                    Contact contact = getContactFromBundle(data);
                    if (contact != null) {
                        // The contact's last-notified time is saved before the notification is
                        // built, so the update is kept even if notifyPush fails afterwards.
                        contact.lastNotifiedTime = DateTime.now();
                        contact.save();
                        String photo = contact.photo;

                        // Notification id
                        notificationId = contact.id.intValue();

                        // Required to fetch the contact
                        data.putLong("contactLocalId", contact.getId());

                        // From here the notification id is the contact's row id narrowed to int.
                        // The full payload, now holding "contactLocalId", goes with the
                        // notification.
                        String title = getTitleFromBundle(data);
                        String message = getMessageFromBundle(data);

                        NotificationUtils.notifyPush(notificationId, title, message, photo, data);
                    } else {
                        // Without a matching local contact no notification is shown, and
                        // "contactId" is dropped from the payload.
                        data.remove("contactId");
                    }

                    break;
                }

                case 20: {

                    String title = getTitleFromBundle(data);
                    String message = getMessageFromBundle(data);
                    // The title never comes back empty because it falls back to the app name, so
                    // in practice this check turns on the message. Emergencies are refetched only
                    // when a notification was shown.
                    if (Utils.isNotEmpty(title, message)) {
                        notificationId = getNotificationIdFromBundle(data, notificationId);
                        NotificationUtils.notifyPush(notificationId, title, message, null, new Bundle());
                        PririvikApplication.apiV2().fetchEmergencies(this);
                    }
                    break;
                }
                // Types 3 and 4 are handled identically, as link pushes that use the
                // day-millisecond notification id.
                case 3:
                    handlePushWithUrl(notificationId, data);
                    break;
                case 4:
                    handlePushWithUrl(notificationId, data);
                    break;
                case 5: { // Meet-up prompt

                    Contact contact = getContactFromBundle(data);
                    if (contact != null) {

                        AlarmReceiver alarmReceiver = new AlarmReceiver();

                        // Required to validate the time
                        Object epochObj = data.get("epoch");
                        if (epochObj != null) {
                            // "epoch" is in seconds, hence the multiplication by 1000.
                            Long epoch = Long.parseLong(epochObj.toString());
                            DateTime probableMeetUpTime = new DateTime(epoch * 1000L);
                            // hoursBetween counts whole hours, so a gap of 1 h 59 min gives 1 and
                            // passes the check, while 2 h 0 min gives 2 and fails. The order of
                            // the arguments only changes the sign, which Math.abs removes.
                            int diff = Hours.hoursBetween(probableMeetUpTime, DateTime.now()).getHours();
                            if (Math.abs(diff) < 2) { // Check if within 2hrs
                                Location location = null;
                                // Get the location details if any
                                Object latObj = data.get("lat");
                                Object lonObj = data.get("lon");
                                // A place lookup happens only when both coordinates are present.
                                // Otherwise the alarm is scheduled with a null location.
                                if (latObj != null && lonObj != null) {
                                    Double lat = Double.parseDouble(latObj.toString());
                                    Double lon = Double.parseDouble(lonObj.toString());
                                    // Fetch the place details
                                    location = PlaceFinder.findPlace(lat, lon);
                                }
                                // Finally add the alarm
                                alarmReceiver.scheduleMeetUpAlarm(contact.getId(), location, probableMeetUpTime);
                                // The contact is marked nearby only once the alarm has been
                                // scheduled for a time within the window.
                                contact.setNearby(true);
                                contact.save();
                            }
                        }

                    }

                    break;
                }
                case 6: { // Feed activity
                    String feedActivityStr = data.getString("feed_activity");

                    try {
                        FeedActivity feedActivity = PririvikApplication.getGson().
                                fromJson(feedActivityStr, FeedActivity.class);
                        // Make sure the feed activity exists
                        if (feedActivity != null && feedActivity.activityType != null) {
                            // Get Contact
                            Contact contact = getContactFromBundle(data);
                            // When no contact matches, the notification gets no photo and an empty
                            // Bundle. The payload extras are attached only when a contact was
                            // found.
                            String photo = null;
                            Bundle bundle = new Bundle();
                            if (contact != null) {
                                // Required to fetch the contact
                                data.putLong("contactLocalId", contact.getId());
                                photo = contact.photo;
                                bundle = data;
                            }

                            // The contact may be null here, so title and message come from the
                            // feed activity alone.
                            String title = feedActivity.getNotificationTitle(contact);
                            String message = feedActivity.getDescription(contact);
                            if (Utils.isNotEmpty(title, message)) {
                                notificationId = getNotificationIdFromBundle(data, notificationId);
                                NotificationUtils.notifyPush(notificationId, title, message, photo, bundle);
                            }

                        }
                    } catch (Exception e) {
                        // Malformed JSON, or any failure while building this notification, is
                        // logged and the push is dropped.
                        Utils.logException(e);
                    }

                    break;
                }
                case 22: {
                    // Type 22 always uses notification id 109, whatever id the payload carries.
                    handlePushWithUrl(109, data);
                    break;
                }
                default:
                    break;
            }
        } else if (data.get("emailClientId") != null) { // Email account status updated
            Object emailIdObj = data.get("emailClientId");
            if (emailIdObj != null) {
                String title = getTitleFromBundle(data);
                String message = getMessageFromBundle(data);
                // Stores the fixed value 106 under "notificationId" in the payload that travels
                // with the notification. The displayed id still comes from the payload's "id" or
                // the day-millisecond default.
                data.putInt("notificationId", 106);
                // Update the account
                Long emailAccountId = Utils.parseLong(emailIdObj.toString());
                if (emailAccountId != null) {
                    // Status
                    String statusStr = data.getString("status");
                    if (Utils.isNotEmpty(statusStr)) {
                        try {
                            // The status text is upper-cased with Locale.ROOT so the device locale
                            // cannot change the letters. An unknown status name makes valueOf
                            // throw, and the catch below logs it.
                            EmailStatus status = EmailStatus.valueOf(statusStr.toUpperCase(Locale.ROOT));
                            EmailAccount emailAccount = EmailAccount.fetchById(emailAccountId);
                            if (emailAccount != null) {
                                emailAccount.status = status;
                                emailAccount.save();
                                // Listeners learn of the change through the event bus only when a
                                // stored account was actually updated.
                                EventBus.getDefault().post(new EmailRegistrationEvent(emailAccount.getId()));
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }
                }
                // The notification is shown even when the id or status could not be parsed or no
                // account was found.
                notificationId = getNotificationIdFromBundle(data, notificationId);
                NotificationUtils.notifyPush(notificationId, title, message, null, data);
            }
        } else if (Utils.isNotEmpty(data.getString("url"))) {
            handlePushWithUrl(notificationId, data);
        }

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
    }

    @Nullable
    private Contact getContactFromBundle(Bundle data) {
        // Returns null when "contactId" is absent, when it does not parse as a long, or when no
        // row has that id.
        Object contactIdObj = data.get("contactId");
        if (contactIdObj != null) {
            Long contactId = Utils.parseLong(contactIdObj.toString());
            if (contactId != null) {
                return (Contact) Contact.fetchById(Contact.class, contactId);
            }
        }
        return null;
    }

    @NonNull
    private String getTitleFromBundle(Bundle data) {
        // A missing or empty "title" falls back to the app name, which is why callers can rely on
        // a non-null result.
        String title = data.getString("title");
        if (!Utils.isNotEmpty(title))
            title = getResources().getString(R.string.app_name);
        return title;
    }

    @Nullable
    private String getMessageFromBundle(Bundle data) {
        return data.getString("message");
    }

    @NonNull
    private Integer getNotificationIdFromBundle(Bundle data, int currentNotificationId) {
        // A payload "id" overrides the given default. If it does not parse as an int, the
        // exception is logged and the default is kept.
        Object pushNotificationId = data.get("id");
        if (pushNotificationId != null) {
            try {
                currentNotificationId = Integer.parseInt(pushNotificationId.toString());

            } catch (Exception e) {
                Utils.logException(e);
            }
        }
        return currentNotificationId;
    }

    /**
     * This is common for multiple notifications
     *
     * @param notificationId
     * @param data
     */
    private void handlePushWithUrl(int notificationId, Bundle data) {

        // The URL is appended on a new line: message "Hi" with url "x" gives "Hi\nx", and a null
        // message gives just "x". The payload rides with the notification only when a URL is
        // present.
        String title = getTitleFromBundle(data);
        String message = getMessageFromBundle(data);
        String url = data.getString("url");
        if (Utils.isNotEmpty(url)) {
            message = (message != null ? message + "\n" : "") + url;
            NotificationUtils.notifyPush(notificationId, title, message, null, data);
        } else {
            NotificationUtils.notifyPush(notificationId, title, message, null, new Bundle());
        }

    }

}
