/*
 * Stores public holidays as events with an optional notification time, and supplies the queries
 * and text used to schedule and show a reminder about them. The selection queries build on the
 * base class's active-with-inner-circle query and filter by notification_time. setNotificationTime
 * stores today at a whole hour, which lets fetchToBeNotified's exact top-of-hour match find it.
 * The notification text names the holiday and a contact, and getMessageArray picks message
 * templates by holiday name.
 */
package com.pririvik.app.model.online;

import android.support.annotation.NonNull;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.IMessage;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Table(name = "public_holiday", id = "_id")
public class PublicHoliday extends BaseEvent implements SociableNotification, IMessage {

    @Column(name = "notification_time")
    public DateTime notificationTime;

    public static PublicHoliday load(long id) {
        return load(PublicHoliday.class, id);
    }

    public static PublicHoliday fetchByNameAndStartDateAndCountry(String name, LocalDate date, String country) {
        return (PublicHoliday) BaseEvent.fetchByNameAndStartDateAndCountry(PublicHoliday.class, name, date, country);
    }

    public static List<Long> fetchAllActive() {
        return BaseEvent.fetchAllActive(PublicHoliday.class);
    }

    public static int fetchAllActiveIdsWithInnerCircleCount() {
        return queryFetchAllActiveWithInnerCircles(PublicHoliday.class).count();
    }

    public static void updateAllActive() {
        BaseEvent.updateAllActive(PublicHoliday.class);
    }

    @NonNull
    public static From fetchAllActiveWithInnerCircleQuery() {
        return queryFetchAllActiveWithInnerCircles(PublicHoliday.class);
    }

    public static List<PublicHoliday> fetchAllActiveNotScheduled() {
        DateTime now = DateTime.now();
        // Unscheduled means no notification time, or one from before today's midnight, so a
        // holiday already scheduled earlier today is excluded.
        return fetchAllActiveWithInnerCircleQuery().and("(notification_time < ? OR notification_time IS NULL)", now.withTimeAtStartOfDay()).execute();
    }

    public static List<PublicHoliday> fetchFutureScheduled() {
        return new Select().from(PublicHoliday.class).where("notification_time >= ?", DateTime.now()).execute();
    }

    /********************************************************************************************
     * Notifiable Methods
     ********************************************************************************************/
    public Long getFirstContactId() {
        // Takes the first of the ids returned by getContactIds(1) and expects at least one, since
        // get(0) on an empty list throws.
        return getContactIds(1).get(0);
    }

    public String getNotificationTitle() {
        return getString(R.string.ph_notif_title, name);
    }

    public String getNotificationDescription() {
        return getString(R.string.ph_notif_desc_1, this.name, Contact.load(getFirstContactId()).name);
    }

    public String getNotificationLongDescription() {
        List<Long> contactIds = getInnerCircleContactIds();
        Contact contact = Contact.load(contactIds.get(0));
        // Counts the contacts beyond the first. One contact adds nothing, two append
        // ph_notif_desc_3, and four append ph_notif_desc_2 with the number 3.
        int secondaryCount = contactIds.size() - 1;
        String baseDescription = getString(R.string.ph_notif_desc_1, this.name, contact.name);
        if (secondaryCount > 0) {
            baseDescription += " ";
            baseDescription += secondaryCount > 1 ? getString(R.string.ph_notif_desc_2, secondaryCount) : getString(R.string.ph_notif_desc_3);
        }
        return baseDescription;
    }

    public static PublicHoliday fetchToBeNotified() {
        // Rounds five minutes ahead down to the hour. At 13:57 this gives 14:02, then 14:00; at
        // 13:50 it gives 13:55, then 13:00. The equality match works because setNotificationTime
        // stores whole hours.
        DateTime now = DateTime.now().plusMinutes(5).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        return (PublicHoliday) fetchAllActiveWithInnerCircleQuery().and("notification_time = ?", now).executeSingle();
    }

    public static int fetchTodayScheduledCount() {
        return queryTodayScheduled().count();
    }

    @NonNull
    private static From queryTodayScheduled() {
        // Matches everything from the start of today onward, including later days.
        return fetchAllActiveWithInnerCircleQuery().and("notification_time >= ?", DateTime.now().withTimeAtStartOfDay());
    }

    public static TreeSet<Integer> fetchScheduledHours() {
        List<PublicHoliday> todayScheduled = queryTodayScheduled().execute();
        // A TreeSet keeps the hours sorted and unique, so two holidays at 9 give a single 9.
        TreeSet<Integer> hourList = new TreeSet<>();
        for (PublicHoliday publicHoliday : todayScheduled) {
            hourList.add(publicHoliday.notificationTime.getHourOfDay());
        }
        return hourList;
    }

    /********************************************************************************************
     * Notification Time Methods
     ********************************************************************************************/
    @Override
    public Set<Integer> getOverlappingSocialHours() {
        Contact contact = Contact.load(getFirstContactId());
        return contact.getOverlappingSocialHours();
    }

    @Override
    public void setNotificationTime(int time) {
        // Uses today's date at the given hour, with minutes, seconds and milliseconds set to zero.
        // Joda-Time throws for an hour outside 0 to 23.
        notificationTime = DateTime.now().withTime(time, 0, 0, 0);
    }

    /********************************************************************************************
     * Message Templates Methods
     ********************************************************************************************/
    @Override
    public String[] getMessageArray() {
        String[] messages;
        // Matches after trimming and lowercasing, so " Christmas " selects the Christmas array.
        // Unknown names return an empty array, not null.
        switch (name.trim().toLowerCase()) {
            case "christmas":
                messages = PririvikApplication.getContext().getResources().getStringArray(R.array.messages_christmas);
                break;
            case "new year":
                messages = PririvikApplication.getContext().getResources().getStringArray(R.array.messages_new_year);
                break;
            case "republic day":
                messages = PririvikApplication.getContext().getResources().getStringArray(R.array.messages_indian_republic_day);
                break;
            default:
                messages = new String[]{};
                break;
        }
        return messages;
    }

}
