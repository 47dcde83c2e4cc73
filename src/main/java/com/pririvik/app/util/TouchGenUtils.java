/*
 * Builds reminder "touches" (TouchObject records, one per contact and type) and turns them into
 * device notifications. generateTouches refreshes friend profiles and, on success, derives
 * birthday and job-anniversary touches; other entry points create time-based, pledge and
 * severe-weather touches. Every creation path ends in the private createTouch(Contact, type,
 * data), which reuses an existing touch of the same type unless it has expired or is MANUAL.
 * processTouches then shares a budget of three daily notification slots between public holidays
 * and contacts, picks a free hour for each, and fires at most one notification per run. The pledge
 * helpers map a label such as "Tomorrow" to an activation and expiration window.
 */
package com.pririvik.app.util;

import android.content.Context;
import android.support.annotation.Nullable;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.dtos.FetchFriends2Wrapper;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.SociableNotification;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.model.online.WorkProfile;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class TouchGenUtils {

    /**
     * Does nothing unless a super profile exists; contact touches are built only in the success
     * callback of the friend fetch, so they use refreshed dates.
     */
    public static void generateTouches(Context context) {
        UserProfile superUserProfile = UserProfile.getSuperProfile();
        if (superUserProfile != null) {
            APIService apiService = PririvikApplication.apiSingleThread();
            //fetch updated contact dates
            apiService.fetchFriendProfiles(context, new SimpleCallback<FetchFriends2Wrapper>() {

                @Override
                public void success(FetchFriends2Wrapper response, Response response2) {
                    super.success(response, response2);

                    // Only resolved contacts are scanned for birthdays and anniversaries.
                    List<Contact> contacts = Contact.fetchResolved();
                    TouchGenUtils.generateContactTouches(contacts);
                }
            });
            // Holidays and emergencies are requested straight away and do not wait for the friend
            // fetch to finish.
            apiService.fetchPublicHolidays(context);

            //Get Emergency Profiles
            PririvikApplication.apiV2SingleThread().fetchEmergencies(context);

        }
    }

    /**
     * Creates a TIME touch for each inner-circle contact whose bucket status is zero or below.
     */
    public static void generateTimeBasedTouches() {
        List<Contact> contactsToProcess = Contact.fetchInnerCircle();
        for (Contact contact : contactsToProcess) {
            if (contact.getBucketStatus() <= 0) {
                createTouch(contact.getId(), TouchObject.TouchTypes.TIME);
            }
        }
    }

    /**
     * Creates BIRTHDAY and JOB_ANNIVERSARY touches for dates within one day of today; an empty or
     * null list does nothing, not even the processed event.
     */
    private static void generateContactTouches(List<Contact> contacts) {
        if (!Utils.isEmpty(contacts)) {
            for (Contact contact : contacts) {
                UserProfile userProfile = contact.getUserProfile();

                //Birthday Touches
                {
                    // A birth date from the linked user profile wins over the contact's own
                    // birthday field.
                    LocalDate birthDayDate = null;
                    if (userProfile != null && userProfile.birthDate != null) {
                        birthDayDate = userProfile.birthDate;
                    } else if (contact.birthday != null) {
                        birthDayDate = contact.birthday;
                    }

                    if (birthDayDate != null) {
                        try {
                            LocalDate currentDate = LocalDate.now();
                            int yearsOfDiff = currentDate.getYear() - birthDayDate.getYear();

                            DateTime now = DateTime.now();
                            LocalDate todayForBirthDay = now.toLocalDate().minusYears(yearsOfDiff);
                            // Moves today back into the birth year: today 2024-03-10, birthday
                            // 1990-03-11 gives 34 years, 1990-03-10, and a difference of 1 day.
                            int dateDiff = Days.daysBetween(todayForBirthDay, birthDayDate).getDays();

                            // Fires from the day before to the day after the birthday; a failure
                            // for one contact is logged and the loop goes on.
                            if (dateDiff >= -1 && dateDiff <= 1) {
                                JSONObject data = new JSONObject();
                                data.putOpt("birthday", DateUtils.formatDate(birthDayDate, "yyyy-MM-dd"));

                                createTouch(contact.getId(), TouchObject.TouchTypes.BIRTHDAY, data);
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }
                }

                //Anniversary Touches
                if (userProfile != null) {
                    // Anniversaries are only checked for contacts with a user profile, against
                    // that profile's current work entries.
                    List<WorkProfile> workProfiles = WorkProfile.fetchCurrent(userProfile.id);
                    for (WorkProfile workProfile : workProfiles) {
                        if (workProfile != null) {
                            try {
                                if (workProfile.fromDate != null) {
                                    LocalDate fromDate = workProfile.fromDate;
                                    DateTime now = DateTime.now();
                                    int yearsDiff = now.getYear() - fromDate.getYear();
                                    // A start date in the current year has no anniversary yet, so
                                    // it is skipped.
                                    if (yearsDiff > 0) {
                                        LocalDate comparisionDate = DateTime.now().toLocalDate().minusYears(yearsDiff);
                                        // Same shift as for birthdays: started 2019-06-02, today
                                        // 2024-06-01 gives 5 years, 2019-06-01, and a difference
                                        // of 1 day.
                                        int dateDiff = Days.daysBetween(comparisionDate, fromDate).getDays();

                                        if (dateDiff >= -1 && dateDiff <= 1) {
                                            JSONObject data = new JSONObject();
                                            data.putOpt("fromDate", DateUtils.formatDate(workProfile.fromDate));
                                            data.putOpt("company", workProfile.company);
                                            data.putOpt("wid", workProfile.id);

                                            createTouch(contact.getId(), TouchObject.TouchTypes.JOB_ANNIVERSARY, data);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Utils.logException(e);
                            }
                        }
                    }
                }
            }

            // Listeners are told the contacts changed and the check time is stored only after the
            // whole list is processed.
            EventBus.getDefault().post(new ContactsProcessedEvent());
            AppSettings.setLastTouchesCheckTime(DateTime.now());
        }
    }

    /**
     * Clears stale future schedules, splits three notification slots between holidays and
     * contacts, assigns hours, then fires the one item that is due now, if any.
     */
    public static void processTouches() {
        MPhone.processTempData();

        //Reset notification times scheduled for the future
        {
            // Contacts' future notification times are cleared each run, so their hours are chosen
            // again below.
            List<Contact> showNSafeContacts = Contact.fetchFutureScheduled();
            for (Contact contact : showNSafeContacts) {
                contact.notificationTime = null;
                contact.save();
            }

            List<PublicHoliday> upcomingPublicHolidays = PublicHoliday.fetchFutureScheduled();
            for (PublicHoliday publicHoliday : upcomingPublicHolidays) {
                // Only inactive holidays lose their future time; active ones keep their slot.
                if (publicHoliday.isActive == 0) {
                    publicHoliday.notificationTime = null;
                    publicHoliday.save();
                }
            }
        }

        final int maxNotifications = 3;

        int noPublicHolidaysToNotify = 0;
        {
            int noInnerCircleContacts = Contact.fetchByTouchPriorityQuery(false, false).count();
            int noActivePublicHolidays = PublicHoliday.fetchAllActiveWithInnerCircleQuery().count();
            if (noActivePublicHolidays > 0) {
                // More than two inner-circle contacts leave one holiday slot; otherwise holidays
                // get the rest, capped by active holidays: 1 contact and 5 holidays gives 2, 0
                // contacts and 1 holiday gives 1.
                noPublicHolidaysToNotify = noInnerCircleContacts > 2 ? 1 : maxNotifications - noInnerCircleContacts;
                noPublicHolidaysToNotify = noPublicHolidaysToNotify > noActivePublicHolidays ? noActivePublicHolidays : noPublicHolidaysToNotify;
            }
        }

        schedulePublicHolidaysForNotification(noPublicHolidaysToNotify);
        // Contacts get whatever the holidays leave, e.g. 3 - 2 = 1.
        scheduleContactsForNotification(maxNotifications - noPublicHolidaysToNotify);

        //Time to fire notifications
        {
            boolean generated = false;
            // A due holiday takes precedence over a due contact, and only one notification is
            // produced per run.
            PublicHoliday publicHoliday = PublicHoliday.fetchToBeNotified();
            if (publicHoliday != null) {
                generatePublicHolidayNotification(publicHoliday.getId());
                generated = true;
            } else {
                Contact contact = Contact.fetchToBeNotified();
                if (contact != null) {
                    List<TouchObject> touchObjects = TouchObject.getAllForContact(contact.getId(), null, true);
                    if (!Utils.isEmpty(touchObjects)) {
                        // Sorting uses TouchObject's own ordering; only the first touch is shown.
                        Collections.sort(touchObjects);

                        TouchObject touchObject = touchObjects.get(0);
                        generateTouchNotification(touchObject);
                        generated = true;
                    }
                }
            }

            if (generated) {
                GAUtils.logEvent(TouchGenUtils.class.getSimpleName(), GACategory.BACKGROUND, "Notification Generated");
            }
        }
    }

    /**
     * Schedules' holidays already set for today count toward the quota; the rest are filled from
     * active unscheduled holidays in list order, and a holiday with no free hour does not use a
     * slot.
     */
    private static void schedulePublicHolidaysForNotification(int noPublicHolidays) {
        //Pick Public Holidays to Notify
        if (noPublicHolidays >= 1) {
            int scheduledHolidays = PublicHoliday.fetchTodayScheduledCount();

            if (scheduledHolidays < noPublicHolidays) {
                List<PublicHoliday> publicHolidays = PublicHoliday.fetchAllActiveNotScheduled();
                if (publicHolidays.size() > 0) {

                    for (PublicHoliday publicHoliday : publicHolidays) {
                        boolean result = scheduleSociableNotification(publicHoliday);
                        if (result) {
                            scheduledHolidays++;
                            if (scheduledHolidays == noPublicHolidays) {
                                break;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Same quota rule as for holidays, but candidates come in touch-priority order.
     */
    private static void scheduleContactsForNotification(int noContacts) {
        //Pick Contacts to Notify
        if (noContacts >= 1) {
            int scheduledContacts = Contact.fetchTodayScheduledCount();

            if (scheduledContacts < noContacts) {
                // Integer.MAX_VALUE lifts the result limit so the loop can skip contacts that
                // cannot get an hour.
                List<Contact> contacts = Contact.fetchByTouchPriority(Integer.MAX_VALUE, true, true);
                if (contacts.size() > 0) {

                    for (Contact contact : contacts) {
                        boolean result = scheduleSociableNotification(contact);
                        if (result) {
                            scheduledContacts++;
                            if (scheduledContacts == noContacts) {
                                break;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Picks the hour, from now to 22, that lies in the item's social hours, is not yet taken, and
     * is farthest from the nearest taken hour; returns false and saves nothing when no hour fits.
     */
    private static boolean scheduleSociableNotification(SociableNotification publicHoliday) {
        boolean scheduled = false;
        {
            Set<Integer> socialHours = publicHoliday.getOverlappingSocialHours();
            if(socialHours.size() > 0) {
                // Contact and holiday hours share one set, so the two kinds are spread apart from
                // each other too.
                TreeSet<Integer> occupiedHours = Contact.fetchScheduledHours();
                occupiedHours.addAll(PublicHoliday.fetchScheduledHours());

                Integer bestHour = null;
                int bestHourDiff = 0;

                // The five-minute margin skips an hour that is about to end: at 10:57 the search
                // starts at 11.
                int currentHour = DateTime.now().plusMinutes(5).getHourOfDay();
                for (int i = currentHour; i <= 22; i++) {
                    if (socialHours.contains(i) && !occupiedHours.contains(i)) {

                        Integer beforeIndex = occupiedHours.lower(i);
                        // A missing neighbour counts as infinitely far, so with nothing taken the
                        // first free hour wins at once.
                        int beforeDiff = beforeIndex == null ? Integer.MAX_VALUE : i - beforeIndex;

                        Integer afterIndex = occupiedHours.higher(i);
                        int afterDiff = afterIndex == null ? Integer.MAX_VALUE : afterIndex - i;

                        int diff = Math.min(beforeDiff, afterDiff);

                        // Strict comparison keeps the earlier hour on ties.
                        if (bestHour == null || diff > bestHourDiff) {
                            bestHour = i;
                            bestHourDiff = diff;
                        }

                        // Four hours of spacing is enough: taken {12} with social hours 10–17 from
                        // 10 scores 2,1,1,2,3,4 and stops at 16.
                        if (bestHourDiff >= 4) {
                            break;
                        }
                    }
                }
                if (bestHour != null) {
                    publicHoliday.setNotificationTime(bestHour);
                    publicHoliday.save();
                    scheduled = true;
                }
            }
        }
        return scheduled;
    }

    /**
     * Fires every valid MANUAL touch whose payload has is_forced_touch set to true.
     */
    public static void processReminderTouches() {
        List<TouchObject> validManualTouches = TouchObject.fetchAllValid(TouchObject.TouchTypes.MANUAL);
        for (TouchObject touchObject : validManualTouches) {
            JSONObject payload = touchObject.getData();

            // A payload without the key counts as not forced.
            if (payload != null && payload.optBoolean("is_forced_touch", false)) {
                //Reminder touch with a fixed time
                generateTouchNotification(touchObject);
            }
        }
    }

    /**
     * The holiday notification uses its first contact's id and photo.
     */
    private static void generatePublicHolidayNotification(Long id) {
        PublicHoliday publicHoliday = PublicHoliday.load(id);
        Contact contact = Contact.load(publicHoliday.getFirstContactId());
        NotificationUtils.notifyUser(contact.getId().intValue(), publicHoliday.getNotificationTitle(), publicHoliday.getNotificationDescription(), contact.photo, publicHoliday.getNotificationLongDescription(),
                null);
    }

    /**
     * Posts a notification for the touch and stamps the contact's last-notified time and the
     * touch's presented time; a touch with empty description is skipped and left unstamped.
     */
    private static void generateTouchNotification(TouchObject touchObject) {
        if (touchObject != null) {
            String contentTitle = touchObject.getNotificationTitle();
            if (Utils.isEmpty(contentTitle)) {
                // An empty touch title falls back to the app name.
                contentTitle = PririvikApplication.getContext().getString(R.string.app_name);
            }
            String content = touchObject.getContentNotificationDescription();
            if (Utils.isNotEmpty(content)) {
                String longContent = touchObject.getBigNotificationDescription();

                // These defaults are used when the touch's contact cannot be loaded.
                long contactId = 1L;
                String profilePhoto = "";

                Contact contact = Contact.load(touchObject.contactId);
                if (contact != null) {
                    contactId = contact.getId();
                    profilePhoto = contact.photo;

                    // Both timestamps are saved before the notification is posted.
                    contact.lastNotifiedTime = DateTime.now();
                    contact.save();
                }

                touchObject.presentedTime = DateTime.now();
                touchObject.save();

                Context context = PririvikApplication.getContext();

                NotificationUtils.notifyUser(-999, Long.valueOf(contactId), contentTitle, content, profilePhoto, longContent, touchObject.getIntent (context),
                        touchObject.getPositivePendingIntent(context), Integer.valueOf(touchObject.getPositiveActionIcon()),
                        touchObject.getNegativePendingIntent(context), Integer.valueOf(touchObject.getNegativeActionIcon()),
                        touchObject.getNeutralPendingIntent(context), Integer.valueOf(touchObject.getNeutralActionIcon()));
            }

        }
    }

    @Nullable
    public static TouchObject createTouchForPledge(long memberId, TouchObject.TouchTypes touchType, String pledgeTime, String pledgeText) {
        TouchObject touchObject = null;
        try {
            Contact contact = Contact.load(memberId);
            touchObject = TouchGenUtils.createTouch(contact, touchType);

            JSONObject data = new JSONObject();
            data.putOpt("text", pledgeText);

            // Only the four fixed-hour labels are marked forced, which is what
            // processReminderTouches looks for when it fires them.
            if ("Morning (9 AM)".equalsIgnoreCase(pledgeTime) ||
                    "Afternoon (12 PM)".equalsIgnoreCase(pledgeTime) ||
                    "Evening (5 PM)".equalsIgnoreCase(pledgeTime) ||
                    "Late Evening (9 PM)".equalsIgnoreCase(pledgeTime)) {

                data.putOpt("is_forced_touch", true);
            } else {
                data.putOpt("is_forced_touch", false);
            }

            // This replaces any data createTouch stored.
            touchObject.data = data.toString();
            touchObject.activationTime = getReminderStartTimeByPledgeTime(pledgeTime);
            touchObject.expirationTime = getReminderStopTimeByPledgeTime (pledgeTime);

            contact.save();
            touchObject.save();

            // Every touch of this member, the new one included, is moved to the pledge's
            // activation time.
            List<TouchObject> allTouches = TouchObject.getAllForContact(memberId);
            for(TouchObject to : allTouches) {
                to.activationTime = touchObject.activationTime;
                to.save();
            }

            EventBus.getDefault().post(new ContactsProcessedEvent());
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.logException(e);
            touchObject = null;
        }
        return touchObject;
    }

    /**
     * The push payload is set on the returned touch but not saved by this method.
     */
    public static TouchObject createTouchForSevereWeather(Long id, TouchObject.TouchTypes severeWeather, JSONObject pushObject) {
        Contact contact = Contact.load(id);
        TouchObject touchObject = TouchGenUtils.createTouch(contact, severeWeather);
        touchObject.data = pushObject.toString();
        return touchObject;
    }

    public static TouchObject createTouch(Long id, TouchObject.TouchTypes type) {
        return createTouch(id, type, null);
    }

    public static TouchObject createTouch(Long id, TouchObject.TouchTypes type, JSONObject data) {
        Contact contact = Contact.load(id);
        return createTouch(contact, type, data);
    }

    private static TouchObject createTouch(Contact contact, TouchObject.TouchTypes type) {
        return createTouch(contact, type, null);
    }

    /**
     * Returns the existing unexpired touch unchanged, a refreshed one, or null when no contact was
     * loaded or a TIME touch targets a contact outside the inner circle.
     */
    private static TouchObject createTouch(Contact contact, TouchObject.TouchTypes type, JSONObject data) {
        TouchObject touchObject = null;
        if(contact != null && (contact.isInnerCircle() || !TouchObject.TouchTypes.TIME.equals(type))) {
            DateTime nowTime = DateTime.now();
            touchObject = TouchObject.getTouchByContactAndType(contact.getId(), type);
            // An existing touch is reset only when its expiration is not after now; MANUAL touches
            // are reset each time.
            if (touchObject == null || !touchObject.expirationTime.isAfter(nowTime) || TouchObject.TouchTypes.MANUAL.equals(type)) {
                if (touchObject == null) {
                    touchObject = new TouchObject();
                    touchObject.contactId = contact.getId();
                    touchObject.type = type;
                }

                // A reused touch restarts from scratch: invalid, fresh times, and its data
                // replaced even by null.
                touchObject.isValid = 0;
                touchObject.data = data != null ? data.toString() : null;
                touchObject.activationTime = nowTime;
                touchObject.creationTime = nowTime;

                long touchInterval = AppSettings.getTouchInterval();
                if (TouchObject.TouchTypes.TIME.equals(type)) {
                    // interval is in milliseconds
                    int touchHours = (int) (touchInterval / 3600000L);
                    touchObject.expirationTime = nowTime.plusHours((int) (contact.bucketSize * touchHours));
                } else {
                    if (TouchObject.TouchTypes.PUBLIC_HOLIDAY.equals(type)) {
                        if (data != null) {
                            // The day label carries no year, so one is chosen below.
                            LocalDate date = DateUtils.parseDate(data.optString("day"), "MMM dd");
                            if (date != null) {
                                DateTime now = DateTime.now();
                                // A month earlier than now means next year: "Jan 05" read in
                                // December gets next year; the same month stays this year.
                                if (date.getMonthOfYear() < now.getMonthOfYear()) {
                                    date = date.withYear(now.getYear() + 1);
                                } else {
                                    date = date.withYear(now.getYear());
                                }

                                // Expires five minutes before the start of the second day after:
                                // "Dec 25" expires Dec 26 at 23:55.
                                touchObject.expirationTime = date.plusDays(2).toDateTimeAtStartOfDay().minusMinutes(5);
                            } else {
                                touchObject.expirationTime = nowTime.plusHours(touchObject.type.getRelevanceDuration());
                            }
                        }
                    } else {
                        touchObject.expirationTime = nowTime.plusHours(touchObject.type.getRelevanceDuration());
                    }
                }

                touchObject.save();
                // Urgency is recalculated only when a touch was created or refreshed.
                contact.calculateUrgency();
            }
        }
        return touchObject;
    }


    /**
     * Fixed-hour options stop at the whole hour before their label, on the day after their start.
     * Unknown labels return now.
     */
    private static DateTime getReminderStopTimeByPledgeTime(String pledgeTime) {
        DateTime now = DateTime.now();
        DateTime dateTime = now;
        DateTime start = getReminderStartTimeByPledgeTime(pledgeTime);
        switch (pledgeTime) {
            case "Morning (9 AM)":
                // With a start of 8:50, the same day's 8:00 is earlier, so the stop moves to 8:00
                // the next day.
                dateTime = start.withTime(8, 0, 0, 0);
                if (start.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            case "Afternoon (12 PM)":
                dateTime = start.withTime(11, 0, 0, 0);
                if (start.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            case "Evening (5 PM)":
                dateTime = start.withTime(16, 0, 0, 0);
                if (start.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            case "Late Evening (9 PM)":
                dateTime = start.withTime(20, 0, 0, 0);
                if (start.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            // Ends at 23:59 tomorrow.
            case "Tomorrow":
                dateTime = dateTime.plusDays(1);
                dateTime = dateTime.withTime(23, 59, 0, 0);
                break;
            case "This Week":
                // During the weekend the window ends Sunday 23:59, otherwise Friday 17:59 of the
                // current ISO week.
                if(isWeekend()) {
                    dateTime = dateTime.withDayOfWeek(7);
                    dateTime = dateTime.withTime(23, 59, 0, 0);
                } else {
                    dateTime = dateTime.withDayOfWeek(5);
                    dateTime = dateTime.withTime(17, 59, 0, 0);
                }
                break;
            case "This Weekend":
                dateTime = dateTime.withDayOfWeek(7);
                dateTime = dateTime.withTime(23, 59, 0, 0);
                break;
            case "Next Week":
                // Next week's Friday at 17:59.
                dateTime = dateTime.plusWeeks(1);
                dateTime = dateTime.withDayOfWeek(5);
                dateTime = dateTime.withTime(17, 59, 0, 0);
                break;
            case "Next Weekend":
                dateTime = dateTime.plusWeeks(1);
                dateTime = dateTime.withDayOfWeek(7);
                dateTime = dateTime.withTime(23, 59, 0, 0);
                break;
            case "This Month":
                // Last day of the current month at 23:59, e.g. 30 in April and 28 or 29 in
                // February.
                dateTime = dateTime.withDayOfMonth(dateTime.dayOfMonth().getMaximumValue());
                dateTime = dateTime.withTime(23, 59, 0, 0);
                break;
            case "Next Month":
                dateTime = dateTime.plusMonths(1);
                // The month is moved first, so the last day is taken from next month.
                dateTime = dateTime.withDayOfMonth(dateTime.dayOfMonth().getMaximumValue());
                dateTime = dateTime.withTime(23, 59, 0, 0);
                break;
            default:
                dateTime = DateTime.now();
                break;
        }
        return dateTime;
    }

    /**
     * Maps a pledge label to the time its reminder becomes active; an unknown label gives now.
     */
    public static DateTime getReminderStartTimeByPledgeTime(String pledgeTime) {
        DateTime now = DateTime.now();
        DateTime dateTime = now;
        switch (pledgeTime) {
            case "Morning (9 AM)":
                // Ten minutes before the named hour, today if still ahead, else tomorrow: at 10:00
                // this gives tomorrow 8:50.
                dateTime = dateTime.withTime(8, 50, 0, 0);
                if (now.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            case "Afternoon (12 PM)":
                dateTime = dateTime.withTime(11, 50, 0, 0);
                if (now.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            case "Evening (5 PM)":
                dateTime = dateTime.withTime(16, 50, 0, 0);
                if (now.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            case "Late Evening (9 PM)":
                dateTime = dateTime.withTime(20, 50, 0, 0);
                if (now.isAfter(dateTime)) {
                    dateTime = dateTime.plusDays(1);
                }
                break;
            case "Tomorrow":
                dateTime = dateTime.plusDays(1);
                // Midnight at the start of tomorrow.
                dateTime = dateTime.withTimeAtStartOfDay();
                break;
            case "This Week":
                //now
                break;
            case "This Weekend":
                // Outside the weekend the window opens Friday 18:00 of this ISO week; during the
                // weekend it opens now.
                if(!isWeekend()) {
                    dateTime = dateTime.withDayOfWeek(5);
                    dateTime = dateTime.withTime(18, 0, 0, 0);
                }
                break;
            case "Next Week":
                dateTime = dateTime.plusWeeks(1);
                // Monday midnight of next week.
                dateTime = dateTime.withDayOfWeek(1);
                dateTime = dateTime.withTimeAtStartOfDay();
                break;
            case "Next Weekend":
                dateTime = dateTime.plusWeeks(1);
                dateTime = dateTime.withDayOfWeek(5);
                dateTime = dateTime.withTime(18, 0, 0, 0);
                break;
            case "This Month":
                // Monday two weeks ahead if still in this month, else Monday one week ahead, else
                // now: Wednesday 2024-03-06 gives 2024-03-18, Wednesday 2024-03-27 gives now.
                DateTime startDate = dateTime.plusWeeks(2).withDayOfWeek(1).withTimeAtStartOfDay();

                if(dateTime.getMonthOfYear() == startDate.getMonthOfYear()) {
                    dateTime = startDate;
                } else {
                    startDate = dateTime.plusWeeks(1).withDayOfWeek(1).withTimeAtStartOfDay();
                    if(dateTime.getMonthOfYear() == startDate.getMonthOfYear()) {
                        dateTime = startDate;
                    }
                }
                break;
            case "Next Month":
                // Midnight on the first of next month.
                dateTime = dateTime.plusMonths(1);
                dateTime = dateTime.withDayOfMonth(1);
                dateTime = dateTime.withTimeAtStartOfDay();
                break;
            default:
                dateTime = DateTime.now();
                break;
        }
        return dateTime;
    }

    /**
     * ISO weekdays count Monday as 1, so the weekend runs from Friday 18:00 through Sunday.
     */
    private static boolean isWeekend() {
        boolean weekend = false;
        DateTime dateTime = DateTime.now();
        int dayOfWeek = dateTime.getDayOfWeek();
        if((dayOfWeek == 5 && dateTime.getHourOfDay() >= 18) ||
                (dayOfWeek == 6) ||
                (dayOfWeek == 7)) {
            weekend = true;
        }
        return weekend;
    }
}
