/*
 * Does the scheduled background work for the signed-in user each time a wakeful broadcast starts
 * this service. In daily-touch mode, the hour of the run decides which single job runs. Contact
 * processing, touch processing, reminder touches, bucket-size and quota notifications, and the
 * relationship summary each have their own fixed hours. On top of that, every run checks the
 * status-update notification and processes touches between 07:00 and 21:00. In the other mode
 * every run just processes touches. Dates kept in AppSettings (install date, last status update,
 * next quota reminder) let separate runs limit how often each notification appears. Every run ends
 * by releasing the wake lock taken by the broadcast receiver.
 */
package com.pririvik.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Generate all the various types of touches
 */
public class TouchGen extends IntentService {

    /**
     * Also serves as the worker thread name and as the analytics label for contact processing.
     */
    private static final String LOG_TAG = TouchGen.class.getSimpleName();

    public TouchGen() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            // Nothing runs until a super user id is known, and nothing runs for a null intent.
            if (PririvikApplication.getSuperUserId() != null && intent != null) {

                // "now" is read once so every hour check in this run agrees. A touch interval of
                // 86,400,000 ms (24 hours) or more selects daily mode.
                DateTime now = DateTime.now();

                /*
                If user is using daily touch
                 */
                if (AppSettings.getTouchInterval() >= 86400000L) {

                    /*
                    TIMING FOR CONTACTS PROCESSING
                    ==============================
                    9.00
                    23.00
                     */
                    if (now.getHourOfDay() == 9 || now.getHourOfDay() == 23) {
                        // Hours 9 and 23 run full contact processing instead of any other
                        // hour-specific job.
                        processData(TouchGen.this);
                    }

                    /*
                    TIMING FOR PROCESS TOUCHES
                    ==========================
                    8.00
                    18.00
                     */
                    else if(now.getHourOfDay() == 8 || now.getHourOfDay() == 18) {
                        TouchGenUtils.processTouches();
                    }

                    /*
                    TIMING FOR REMINDER TOUCH
                    ==========================
                    13.00
                    17.00
                    20.00
                    (9.00 is taken by contacts processing)
                     */
                    else if(now.getHourOfDay() == 9 || now.getHourOfDay() == 13
                            || now.getHourOfDay() == 17 || now.getHourOfDay() == 20) {
                        TouchGenUtils.processReminderTouches();
                    }

                    /*
                    TIMING FOR NOTIFICATION GENERATION
                    ==================================
                    10.00 - Bucket size change, Quota Left
                    21.00 - Contacts pririvik today, Relationship summary
                     */
                    else if (now.getHourOfDay() == 10) {
                        // Hour 10 sends the bucket-size notice first, then the quota reminder.
                        // Each decides for itself whether to show anything.
                        generateBucketSizeChangeNotification();
                        generateQuotaLeftNotificationIfNecessary();
                    } else if (now.getHourOfDay() == 21) {
                        generateContactsPririvik();
                        generateRelationshipSummaryIfNecessary();
                    }

                    /*
                    TIMING FOR STATUS UPDATE
                    ========================
                    Notify user at most once a day, at 10.00, 14.00 or 18.00
                     */
                    generateStatusUpdateNotificationIfNecessary(now);

                    // Independently of the chain above, touches are processed on every run from
                    // 07:00 through 21:59. At 22:00 they stop.
                    if (now.getHourOfDay() >= 7 && now.getHourOfDay() <= 21)
                        TouchGenUtils.processTouches();

                } else {

                    TouchGenUtils.processTouches();

                }

            }

        } catch (Exception e) {
            // Any exception from the jobs is logged rather than thrown, so the wake lock release
            // after this block is still reached.
            Utils.logException(e);
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }

    /**
     * Steps run in this order: trial check, last-run stamp, temporary phone data, time-based
     * touches, generated touches, then the processed event. An exception stops the remaining steps
     * but is logged here, so it never reaches onHandleIntent.
     */
    private void processData(Context context) {
        try {
            checkTrailExpiry(context);

            AppSettings.setLastServiceRun(DateTime.now());

            MPhone.processTempData();
            TouchGenUtils.generateTimeBasedTouches();
            TouchGenUtils.generateTouches(context);

            EventBus.getDefault().post(new ContactsProcessedEvent());
            GAUtils.logEvent(LOG_TAG, GACategory.BACKGROUND, "Process Contacts");

        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    /**
     * Trial expiring in 2 days
     * Trial expiring in 1 day
     * @param context
     */
    private void checkTrailExpiry(Context context) {

        // Only a trial subscription leads to any action here.
        switch (Utils.checkSubscriptions()) {
            case TRIAL:
                UserProfile userProfile = UserProfile.getSuperProfile();
                if(userProfile.trialExpiryTime != null) {
                    // daysBetween(expiry, now) is negative while the trial is still running. With
                    // two days left it gives -2, which becomes a "2 days" notice.
                    int noOfDaysRemaining = Days.daysBetween(userProfile.trialExpiryTime, DateTime.now()).getDays();
                    if (noOfDaysRemaining == -2 || noOfDaysRemaining == -1) {
                        int days = -noOfDaysRemaining;
                        NotificationUtils.generateTrailExpiringNotification(context, days, userProfile.totalDays);
                    }
                    // If trial has expired, remove friends that are beyond free quota
                    if(noOfDaysRemaining > 0) {
                        // The first freeQuota contacts in fetchInnerCircle order are kept. With a
                        // quota of 3 and 5 contacts, the ones at indexes 3 and 4 leave the inner
                        // circle. The profile is then synced and listeners are told the contacts
                        // changed.
                        List<Contact> contacts = Contact.fetchInnerCircle();
                        if((contacts.size() > userProfile.freeQuota)) {
                            for (int i = userProfile.freeQuota; i < contacts.size(); i++) {
                                Contact c = contacts.get(i);
                                c.removeFromInnerCircle();
                            }
                            PririvikApplication.api().updateCompleteProfile(context);
                            EventBus.getDefault().post(new ContactsProcessedEvent());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Notify the user about contacts whose bucket size was adjusted
     */
    private void generateBucketSizeChangeNotification() {

        // The first id in the list supplies the title contact and the photo, whether one contact
        // or several were adjusted.
        List<Long> contactIds = Contact.fetchIdsByOldBucketSize();
        if (!Utils.isEmpty(contactIds)) {

            Contact contact = Contact.load(contactIds.get(0));
            String title;
            String description;

            if (contactIds.size() == 1) {

                title = contact.name;

                // The sentence is assembled from five string pieces. A size above 1 uses the
                // counted form, and a size of 1 or less uses the singular form. Old size 3 and new
                // size 1, for example, give counted then singular.
                int oldBucketSize = (int) contact.oldBucketSize;
                int currentBucketSize = (int) contact.bucketSize;
                description = getString(R.string.bucket_adjust_notification_single_1) + " ";
                description += (oldBucketSize > 1 ?
                        getString(R.string.bucket_adjust_notification_single_2, oldBucketSize) :
                        getString(R.string.bucket_adjust_notification_single_3));
                description += " " + getString(R.string.bucket_adjust_notification_single_4) + " ";
                description += (currentBucketSize > 1 ?
                        getString(R.string.bucket_adjust_notification_single_2, currentBucketSize) :
                        getString(R.string.bucket_adjust_notification_single_3));
                description += " " + getString(R.string.bucket_adjust_notification_single_5);

            } else {

                title = getString(R.string.bucket_adjust_notification_multi_title);
                description = getString(R.string.bucket_adjust_notification_multi_1, contact.name) + " ";
                // With 3 adjusted contacts, the first is named and the other 2 take the plural
                // string. With 2 contacts the single other one takes the singular string.
                int numberOfOtherContacts = contactIds.size() - 1;
                description += (numberOfOtherContacts > 1 ?
                        getString(R.string.bucket_adjust_notification_multi_2, numberOfOtherContacts) :
                        getString(R.string.bucket_adjust_notification_multi_3));
                description += " " + getString(R.string.bucket_adjust_notification_multi_4);

            }

            NotificationUtils.notifyUser(title, description, contact.photo);

        }

    }

    private void generateStatusUpdateNotificationIfNecessary(DateTime now) {

        // Check for the date and assign push date number to each time period
        if (!DateUtils.isToday(AppSettings.getStatusUpdateNotificationTime())) {

            // Once a notice has been recorded today, nothing happens. Otherwise the list keeps
            // only the slots not yet passed: 10, 14 and 18 before 14:00; 14 and 18 until 18:00;
            // then only 18.
            List<Integer> numbers = new ArrayList<>();

            // get the current date and:
            if (now.getHourOfDay() >= 18) {            //from 6pm: only the last push is left
                numbers.add(18);
            } else if (now.getHourOfDay() >= 14) {       //between 2-6pm: select one of 2 pushes
                numbers.add(18);
                numbers.add(14);
            } else {                                    //before 2pm: select randomly from all 3
                numbers.add(18);
                numbers.add(14);
                numbers.add(10);
            }

            // pick one of the remaining hours at random
            Random random = new Random(now.getMillis());
            // A slot is drawn at random on every run, seeded with the current millisecond, and the
            // notice is sent only when the draw equals the current hour. A run at 10:00 fires with
            // chance 1/3, a run at 14:00 with chance 1/2, and a run at 18:00 always fires if
            // nothing was sent earlier. Runs after 18:59 never match.
            int index = random.nextInt(numbers.size());
            int generatedNumber = numbers.get(index);

            // If current time matches the number, fetch the notification string
            if (now.getHourOfDay() == generatedNumber) {

                String notificationText;

                // Joda's ISO day numbers are used: 1 Monday, 5 Friday, 6 Saturday, 7 Sunday.
                // Tuesday to Thursday fall through to the weekday strings.
                if (1 == now.get(DateTimeFieldType.dayOfWeek())) {

                    // Only 10, 14 or 18 can reach this switch, so the default case is the 18:00
                    // text.
                    switch (now.getHourOfDay()) {
                        case 10:
                            notificationText = getString(R.string.status_update_desc_m_mor);
                            break;
                        case 14:
                            notificationText = getString(R.string.status_update_desc_m_mid);
                            break;
                        default:
                            notificationText = getString(R.string.status_update_desc_m_eve);
                            break;
                    }

                } else if (5 == now.get(DateTimeFieldType.dayOfWeek())) {

                    switch (now.getHourOfDay()) {
                        case 10:
                            notificationText = getString(R.string.status_update_desc_f_mor);
                            break;
                        case 14:
                            notificationText = getString(R.string.status_update_desc_f_mid);
                            break;
                        default:
                            notificationText = getString(R.string.status_update_desc_f_eve);
                            break;
                    }

                } else if (6 == now.get(DateTimeFieldType.dayOfWeek())) {

                    switch (now.getHourOfDay()) {
                        case 10:
                            notificationText = getString(R.string.status_update_desc_s_mor);
                            break;
                        case 14:
                            notificationText = getString(R.string.status_update_desc_s_mid);
                            break;
                        default:
                            notificationText = getString(R.string.status_update_desc_s_eve);
                            break;
                    }

                } else if (7 == now.get(DateTimeFieldType.dayOfWeek())) {

                    switch (now.getHourOfDay()) {
                        case 10:
                            notificationText = getString(R.string.status_update_desc_su_mor);
                            break;
                        case 14:
                            notificationText = getString(R.string.status_update_desc_su_mid);
                            break;
                        default:
                            notificationText = getString(R.string.status_update_desc_su_eve);
                            break;
                    }

                } else {

                    switch (now.getHourOfDay()) {
                        case 10:
                            notificationText = getString(R.string.status_update_desc_w_mor);
                            break;
                        case 14:
                            notificationText = getString(R.string.status_update_desc_w_mid);
                            break;
                        default:
                            notificationText = getString(R.string.status_update_desc_w_eve);
                            break;
                    }

                }

                NotificationUtils.notifyStatusUpdate(getString(R.string.status_update_title), notificationText);
                // Recording the send time makes the isToday check above skip every later run on
                // the same day.
                AppSettings.setStatusUpdateNotificationTime();

            }

        }

    }

    /**
     * Show notification for contacts pririvik today
     * Runs only if there're contacts pririvik today
     */
    private void generateContactsPririvik() {
        // The work is handed to AsyncTask's background executor, so this method returns before the
        // contacts are read.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                List<Contact> contacts = Contact.fetchPririvikToday();
                if (!Utils.isEmpty(contacts)) {

                    int namesLimit = 2;
                    int j;
                    String s = getString(R.string.contacts_pririvik_today_notif_1);
                    String firstContactPhoto = "";

                    // At most two first names are listed. With A, B, C: j=0 adds " A", j=1 adds
                    // "," and " B", and j=2 reaches the limit, appends the joining word and stops.
                    // With only A and B, the joining word goes before " B" and the loop simply
                    // ends.
                    for (j = 0; j <  contacts.size(); j++) {

                        if (j >= namesLimit) {
                            s += " " + getString(R.string.contacts_pririvik_today_notif_2);
                            break;
                        }

                        if (j != 0 && j == contacts.size() -1)
                            s += " " + getString(R.string.contacts_pririvik_today_notif_2);
                        else if (j != 0)
                            s += ",";

                        Contact contact = contacts.get(j);
                        if (j == 0)
                            firstContactPhoto = contact.photo;
                        s += " " + contact.getFirstName();

                    }

                    // j is how many names were listed, so 3 contacts leave 1 remaining, which
                    // takes the singular string. Four or more contacts take the plural.
                    int countRemaining = contacts.size() - j;

                    if (countRemaining > 0) {
                        s += " " + countRemaining + " "
                                + (countRemaining > 1 ?
                                getString(R.string.contacts_pririvik_today_notif_3) :
                                getString(R.string.contacts_pririvik_today_notif_4));
                    }

                    s += " " + getString(R.string.contacts_pririvik_today_notif_5);

                    // Uses notification id 103, the same id the relationship summary passes to
                    // notifyUser at the same 21:00 hour.
                    NotificationUtils.notifyUser(
                            103,
                            getString(R.string.contacts_pririvik_today_title), s,
                            firstContactPhoto, null, null);

                }

            }
        });


    }

    /**
     * Relationship summary on install day, 3rd, 5th and 7th day, then weekly
     */
    private void generateRelationshipSummaryIfNecessary() {

        // An empty summary means there is nothing to report, and it also skips the install-day
        // schedule check.
        String summary = getRelationshipSummary();
        if (Utils.isNotEmpty(summary)) {

            int numberOfDaysSinceInstallation = getDaysBetweenInstallationAndToday();

            // On the 1st day, don't count the install day if the app was installed after 21.00
            if (numberOfDaysSinceInstallation == 1) {
                DateTime installDateTime = AppSettings.getAppInstallDate();
                if (installDateTime == null)
                    return;
                DateTime checkDateTime = installDateTime.withTime(21, 0, 0, 0);
                if (installDateTime.isAfter(checkDateTime))
                    numberOfDaysSinceInstallation--;
            }

            // Days 0, 3, 5 and 7 use the regular title. Later multiples of 7 (14, 21, 28…) use the
            // weekly title, and every other day sends nothing.
            if (numberOfDaysSinceInstallation == 0 || numberOfDaysSinceInstallation == 3 ||
                    numberOfDaysSinceInstallation == 5 || numberOfDaysSinceInstallation == 7) {
                // Immediate, 3rd, 5th, and 7th day
                NotificationUtils.notifyUser(103,
                        getString(R.string.relationship_summary), summary, null, null, null);
            } else if ((numberOfDaysSinceInstallation) % 7 == 0) {
                // Weekly
                NotificationUtils.notifyUser(103,
                        getString(R.string.weekly_relationship_summary), summary, null, null, null);
            }

        }

    }

    /**
     * Method that does the check of relationship health
     * @return the summary String, or an empty String if there is nothing to show
     */
    private String getRelationshipSummary() {

        int healthyRelationsCount = 0;
        int weakRelationsCount = 0;

        List<Contact> listOfAllContacts = Contact.fetchInnerCircle();
        for (Contact contact : listOfAllContacts) {
            // A ratio below 0.33 counts as weak and one of 0.66 or more as healthy. Ratios in
            // between count only toward the total.
            float healthRatio = contact.getHealthRatio();
            if (healthRatio < 0.33) { // weak relations
                ++weakRelationsCount;
            } else if (healthRatio >= 0.66) {
                ++healthyRelationsCount; // healthy relations
            }
        }

        int healthyRelationsPercentage, weakRelationsPercentage;
        int totalRelationshipsCount = listOfAllContacts.size();

        if (totalRelationshipsCount > 0) {

            healthyRelationsPercentage = healthyRelationsCount * 100 / totalRelationshipsCount;
            // Integer division truncates the percentages. With 7 contacts, 4 of them healthy,
            // 400/7 gives 57, which selects the healthy message. With 4 contacts, 1 healthy and 2
            // weak, the results are 25 and 50, and neither message is chosen.
            weakRelationsPercentage = weakRelationsCount * 100 / totalRelationshipsCount;

            //check if healthy relationships percentage is more than half
            if (healthyRelationsPercentage > 50)
                return getString(R.string.healthy_relationship, healthyRelationsPercentage);

            //check if weak relationships percentage is less than half
            if (weakRelationsPercentage < 50)
                return getString(R.string.weak_relationship, weakRelationsPercentage);

        }

        // Also the result when the inner circle is empty, which avoids dividing by zero.
        return "";

    }

    /**
     * Compute and show slots notification
     */
    private void generateQuotaLeftNotificationIfNecessary() {

        // There is no reminder without a super profile, or once the inner circle has reached the
        // quota.
        UserProfile userProfile = UserProfile.getSuperProfile();

        if (userProfile != null) {

            int quota = userProfile.getQuota();
            int totalCount = Contact.innerCircleCount();

            // Show notification only if the quota is not used up
            if (totalCount < quota) {

                LocalDate nextShowTime = AppSettings.getQuotaLeftShowtime();
                LocalDate now = LocalDate.now();

                // Shown when the scheduled date is today or already past. If no date has been
                // scheduled yet, it is shown only when exactly one full day has passed since
                // install.
                if ((nextShowTime != null && (now.isEqual(nextShowTime) || now.isAfter(nextShowTime))) ||
                        (nextShowTime == null && getDaysBetweenInstallationAndToday() == 1)) {

                    String inviteFriendDesc = getString(R.string.quota_left_description_without_credit);
                    NotificationUtils.notifyUser(105,
                            getString(R.string.quota_left_title), inviteFriendDesc, null, null, null);

                    GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Add Favorite Notification Sent");

                    // Update times
                    int days;
                    // The wait before the next reminder grows with each display: 3, 5, 7, 9, 11,
                    // 13, then 15 days for the seventh display and later. The count is read before
                    // it is incremented, so the first display schedules the next one 3 days out.
                    switch (AppSettings.getTimesQuotaLeftShown()) {
                        case 0:
                            days = 3;
                            break;
                        case 1:
                            days = 5;
                            break;
                        case 2:
                            days = 7;
                            break;
                        case 3:
                            days = 9;
                            break;
                        case 4:
                            days = 11;
                            break;
                        case 5:
                            days = 13;
                            break;
                        default:
                            days = 15;
                            break;
                    }
                    AppSettings.incrementQuotaLeftShown();
                    AppSettings.setQuotaLeftShowtime(LocalDate.now().plusDays(days));

                }

            }

        }

    }

    /**
     * Counts whole 24-hour periods since install. A missing install date returns 0, which the
     * summary schedule treats as the install day.
     */
    private int getDaysBetweenInstallationAndToday() {
        DateTime installTime = AppSettings.getAppInstallDate();
        if (installTime != null)
            return Days.daysBetween(installTime, DateTime.now()).getDays();
        return 0;
    }

}
