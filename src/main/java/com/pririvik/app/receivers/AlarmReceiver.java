/*
 * Schedules the app's alarms and handles them when they fire, dispatching in onReceive on the
 * intent action. setAlarm arms the repeating touch alarm, which has no action, and arms any
 * one-shot status, relationship and feedback notifications not yet shown; it also enables
 * BootReceiver. scheduleMeetUpAlarm arms a detection alarm for one hour later and a dismiss alarm
 * for two hours later. The detection branch posts Yes/No actions that come back into this
 * receiver. Every PendingIntent uses request code 0 and targets this class, so Android tells them
 * apart only by action, because intent extras are ignored when matching.
 */
package com.pririvik.app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.services.TouchGen;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;

import org.joda.time.DateTime;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Action names for the one-shot notification alarms; each is matched in onReceive and set by
     * its own intent builder below.
     */
    private final String STATUS_CHANGE_DELAYED_NOTIFICATION = "STATUS_CHANGE_DELAYED_NOTIFICATION";
    private final String FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION = "FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION";
    private final String RELATIONSHIP_DELAYED_NOTIFICATION = "RELATIONSHIP_DELAYED_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // contactId falls back to -1 when the extra is absent, and -1 means there is nothing
            // to do.
            if (intent != null && "ACTION_AUTO_MEET_UP_DETECTION".equals(intent.getAction())) {
                Long contactId = intent.getLongExtra("contactId", -1L);

                if (contactId != -1L) {
                    Contact contact = Contact.load(contactId);
                    // The prompt appears only if the contact is still flagged nearby; otherwise no
                    // answer will come, so the pending dismiss alarm is dropped.
                    if (contact.wasNearby()) {
                        // Yes and No share request code 0 but differ in action, so they stay
                        // distinct; the meet-up time string is passed to Yes unchanged, to be
                        // parsed when the user confirms.
                        PendingIntent yesIntent = PendingIntent.getBroadcast(context, 0, getMeetUpYesIntent(context, contactId, intent.getStringExtra("probableMeetUpTime")), PendingIntent.FLAG_CANCEL_CURRENT);
                        PendingIntent noIntent = PendingIntent.getBroadcast(context, 0, getMeetUpNoIntent(context, contactId), PendingIntent.FLAG_CANCEL_CURRENT);

                        NotificationUtils.meetUpDetectionNotification(context, contactId, intent.getStringExtra("placeName"), yesIntent, noIntent);
                    } else {
                        cancelMeetUpDismissAlarm(context);
                    }
                }

            } else if (intent != null && "ACTION_AUTO_MEET_UP_YES".equals(intent.getAction())) {
                // The user answered, so notification 107 and the dismiss alarm due two hours after
                // scheduling are both cleared.
                NotificationUtils.cancel(context, 107);
                cancelMeetUpDismissAlarm(context);

                Long contactId = intent.getLongExtra("contactId", -1L);
                // The pattern must match the one scheduleMeetUpAlarm formats with; a null result
                // falls back to the current time below.
                DateTime probableMeetUpTime = DateUtils.parseDateTime(intent.getStringExtra("probableMeetUpTime"), "yyyy/MM/dd HH:mm:ss");

                if (contactId != -1L) {
                    Contact contact = Contact.load(contactId);
                    // The nearby flag is cleared and the meet-up recorded before the single save
                    // persists the contact.
                    contact.setNearby(false);
                    ContactMethod contactMethod = ContactMethod.MET_UP;

                    Contact.manualReplenishment(contact, contactMethod, probableMeetUpTime == null ? DateTime.now() : probableMeetUpTime);
                    contact.save();

                    GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Automatic Meetup Confirmed");
                }

            } else if (intent != null && ("ACTION_AUTO_MEET_UP_NO".equals(intent.getAction())
                    || "ACTION_AUTO_MEET_UP_DISMISS".equals(intent.getAction()))) {
                // No and Dismiss are handled the same way: the prompt is removed and a rejection
                // is logged, with no change to the contact.
                NotificationUtils.cancel(context, 107);

                GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Automatic Meetup Rejected");

            } else if (intent != null && STATUS_CHANGE_DELAYED_NOTIFICATION.equals(intent.getAction())) {
                NotificationUtils.notifyUser(104, "Status Update Presets", "Tap through awesomely clever status updates and post / tweet", null, new Bundle());
                // Once this flag is set, setAlarm stops re-arming this notification.
                AppSettings.setStatusNotificationShown();

            } else if (intent != null && FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION.equals(intent.getAction())) {
                NotificationUtils.notifyUser(108, "How was your experience?", "We wanna hear from you. What did you like and what did you hate?", null, new Bundle());
                AppSettings.setFeedbackNotificationShown();

            } else if (intent != null && RELATIONSHIP_DELAYED_NOTIFICATION.equals(intent.getAction())) {
                // Only the contact with id 1 is used; if it does not exist, the shown flag stays
                // unset and the next setAlarm re-arms this alarm.
                Contact firstContact = Contact.load(1L);

                if (firstContact != null) {
                    NotificationUtils.notifyContact(firstContact.getId(), "Relationship Analytics", "Who calls more, you or " + firstContact.name, firstContact.photo);
                    AppSettings.setRelationshipNotificationShown();
                }
            } else {
                // Any other action ends up here, including the action-less repeating alarm built
                // by getIntent, so unknown actions also start TouchGen; startWakefulService holds
                // a wake lock while the service starts.
                Intent service = new Intent(context, TouchGen.class);
                startWakefulService(context, service);

                // Records when the periodic work last ran.
                AppSettings.setLastAlarmRun(DateTime.now());
            }
        } catch (Exception e) {
            // Any failure in a branch is logged and swallowed, so the wakeful completion below
            // still runs.
            Utils.logException(e);
        }

        if (intent != null) {
            completeWakefulIntent(intent);
        }
    }

    public void setAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier repeating alarm, so calling setAlarm again
        // reschedules it instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, getIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

        long intervalSize = AppSettings.getTouchInterval();
        DateTime nextUpdateTime = DateTime.now().plus(intervalSize);

        // For daily intervals, run hourly at minute 55 instead
        if (intervalSize >= 86400000L) {
            // Example: at 14:20 the first run is 14:55, and at 14:58 it is 15:55; after that the
            // alarm repeats hourly.
            DateTime now = DateTime.now();
            if (now.getMinuteOfHour() < 55) {
                nextUpdateTime = now.withTime(now.getHourOfDay(), 55, 0, 0);
            } else {
                // At 23:55 or later, adding one to the hour would give hour 24, which Joda's
                // withTime rejects, so the run moves to 00:55 on the next day.
                if (now.getHourOfDay() == 23) {
                    nextUpdateTime = now.plusDays(1).withTime(0, 55, 0, 0);
                } else {
                    nextUpdateTime = now.withTime(now.getHourOfDay() + 1, 55, 0, 0);
                }
            }

            // With a daily or longer setting, the repeat period becomes one hour.
            intervalSize = 3600000L;
        }

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, nextUpdateTime.getMillis(), intervalSize, alarmIntent);

        if (AppSettings.statusNotificationNotShown()) {
            PendingIntent statusNotificationIntent = PendingIntent.getBroadcast(context, 0, getStatusNotificationIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

            DateTime now = DateTime.now();
            DateTime alarmTime;
            // Examples: 23:00 gives 10:00 the next day, 03:00 gives 10:00 the same day, 14:00
            // gives 15:00 and 21:00 gives 21:30.
            int hourOfDay = now.getHourOfDay();
            // At night, postpone to 10:00
            if (hourOfDay >= 22 || hourOfDay < 9) {
                if (hourOfDay >= 0 && hourOfDay < 9) {
                    alarmTime = now.withTime(10, 0, 0, 0);
                } else {
                    alarmTime = now.plusDays(1).withTime(10, 0, 0, 0);
                }
            } else {
                if (hourOfDay >= 9 && hourOfDay < 20) {
                    alarmTime = now.plusHours(1);
                } else {
                    alarmTime = now.plusMinutes(30);
                }
            }

            // setExact exists only from KitKat on; on older releases plain set already fires at
            // the exact time.
            if (Utils.hasKitKat()) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), statusNotificationIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getMillis(), statusNotificationIntent);
            }
        }

        // Each setAlarm call replaces this one-shot alarm, so its one-day delay starts again until
        // the notification is shown; the feedback alarm below works the same way with two days.
        if (AppSettings.relationshipNotificationNotShown()) {
            PendingIntent relationshipNotificationIntent = PendingIntent.getBroadcast(context, 0, getRelationshipNotificationIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

            if (Utils.hasKitKat()) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, DateTime.now().plusDays(1).getMillis(), relationshipNotificationIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, DateTime.now().plusDays(1).getMillis(), relationshipNotificationIntent);
            }
        }

        if (AppSettings.feedbackNotificationNotShown()) {
            PendingIntent feedbackNotificationIntent = PendingIntent.getBroadcast(context, 0, getFeedbackNotificationIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

            if (Utils.hasKitKat()) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, DateTime.now().plusDays(2).getMillis(), feedbackNotificationIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, DateTime.now().plusDays(2).getMillis(), feedbackNotificationIntent);
            }
        }

        //Enable the boot receiver
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Only the action-less repeating alarm is cancelled; the notification and meet-up alarms have
     * other actions and stay armed.
     */
    public void cancelAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isAlarmUp(context)) {
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, getIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
            alarmMgr.cancel(alarmIntent);
            // Cancelling the PendingIntent itself makes isAlarmUp report false afterwards.
            alarmIntent.cancel();
        }
    }

    public boolean isAlarmUp(Context context) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks that
        // the PendingIntent exists, not what AlarmManager holds.
        return (PendingIntent.getBroadcast(context, 0, getIntent(context), PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * Scheduling again, even for another contact, replaces the pending detection and dismiss
     * alarms, because contactId is an extra and extras are ignored when matching.
     */
    public void scheduleMeetUpAlarm(Long contactId, @Nullable Location location, @NonNull DateTime probableMeetUpTime) {
        Context context = PririvikApplication.getContext();

        Intent intent = getMeetUpIntent(context, contactId);

        // The place name is preferred and the address is the fallback; with no location, the
        // detection branch receives a null placeName.
        if (location != null) {
            if (Utils.isNotEmpty(location.placeName)) {
                intent.putExtra("placeName", location.placeName);
            } else {
                intent.putExtra("placeName", location.placeAddress);
            }
        }

        // This string travels unchanged through the detection and Yes intents and is parsed back
        // in the Yes branch with the same pattern.
        intent.putExtra("probableMeetUpTime", DateUtils.formatDateTime(probableMeetUpTime, "yyyy/MM/dd HH:mm:ss"));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        DateTime now = DateTime.now();

        if (Utils.hasKitKat()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, now.plusHours(1).getMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, now.plusHours(1).getMillis(), pendingIntent);
        }

        // The dismiss intent reuses the meet-up extras but overrides the action, so it reaches the
        // No/Dismiss branch.
        Intent intentDismiss = getMeetUpIntent(context, contactId);
        intentDismiss.setAction("ACTION_AUTO_MEET_UP_DISMISS");
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, 0, intentDismiss, PendingIntent.FLAG_CANCEL_CURRENT);
        if (Utils.hasKitKat()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, now.plusHours(2).getMillis(), pendingIntentDismiss);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, now.plusHours(2).getMillis(), pendingIntentDismiss);
        }
    }

    /**
     * Base intent for every alarm here; with no action added, it is the repeating touch alarm.
     */
    private Intent getIntent(Context context) {
        return new Intent(context, AlarmReceiver.class);
    }

    private void cancelMeetUpDismissAlarm(Context context) {
        // No contactId is added because extras do not affect matching; this still finds the
        // dismiss alarm set in scheduleMeetUpAlarm.
        Intent intentDismiss = getIntent(context);
        intentDismiss.setAction("ACTION_AUTO_MEET_UP_DISMISS");
        // FLAG_NO_CREATE yields null when no dismiss alarm is pending, so there is then nothing to
        // cancel.
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, 0, intentDismiss, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntentDismiss != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntentDismiss);
            pendingIntentDismiss.cancel();
        }
    }

    private Intent getMeetUpIntent(Context context, Long contactId) {
        Intent intent = getIntent(context);
        intent.putExtra("contactId", contactId);
        intent.setAction("ACTION_AUTO_MEET_UP_DETECTION");
        return intent;
    }

    private Intent getMeetUpYesIntent(Context context, Long contactId, String probableMeetUpTimeStr) {
        Intent intent = getIntent(context);
        intent.putExtra("contactId", contactId);
        intent.putExtra("probableMeetUpTime", probableMeetUpTimeStr);
        intent.setAction("ACTION_AUTO_MEET_UP_YES");
        return intent;
    }

    private Intent getMeetUpNoIntent(Context context, Long contactId) {
        Intent intent = getIntent(context);
        intent.putExtra("contactId", contactId);
        intent.setAction("ACTION_AUTO_MEET_UP_NO");
        return intent;
    }

    private Intent getStatusNotificationIntent(Context context) {
        Intent intent = getIntent(context);
        intent.setAction(STATUS_CHANGE_DELAYED_NOTIFICATION);
        return intent;
    }

    private Intent getRelationshipNotificationIntent(Context context) {
        Intent intent = getIntent(context);
        intent.setAction(RELATIONSHIP_DELAYED_NOTIFICATION);
        return intent;
    }

    private Intent getFeedbackNotificationIntent(Context context) {
        Intent intent = getIntent(context);
        intent.setAction(FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION);
        return intent;
    }
}
