/*
 * Logs a timestamped row each time a contact is recorded. It counts the distinct contacts that
 * appear in time windows, which lets it compare the last seven days with the seven before them.
 * add never merges, so one contact can have many rows.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.pririvik.app.model.online.Contact;

import java.util.List;

import org.joda.time.DateTime;

@Table(name = "contact_pririvik_history", id = "_id")
public class ContactPririvikHistory extends BaseOfflineModel {

    @Column(name = "contact_id")
    public Long contactId;

    @Column(name = "time_stamp")
    public DateTime timestamp = DateTime.now();

    public ContactPririvikHistory() {
    }

    public ContactPririvikHistory(Long contactId) {
        this.contactId = contactId;
    }

    public static void add(Contact contact) {
        add(contact.getId());
    }

    public static void add(Long contactId) {
        ContactPririvikHistory contactPririvikHistory = new ContactPririvikHistory(contactId);
        contactPririvikHistory.save();
    }

    /**
     * Grouping by contact_id gives at most one row per contact, so limit counts contacts rather
     * than log rows.
     */
    public static List<ContactPririvikHistory> getRecent(int limit) {
        return new Select()
                .distinct()
                .from(ContactPririvikHistory.class)
                .orderBy("time_stamp DESC")
                .groupBy("contact_id")
                .limit(limit).execute();
    }

    public static int getAfterCount(DateTime timeStamp) {
        // Counts the distinct contacts with a row strictly after timeStamp by loading the grouped
        // rows and taking the list size.
        return new Select()
                .distinct()
                .from(ContactPririvikHistory.class)
                .where("time_stamp > ?", timeStamp)
                .groupBy("contact_id")
                .execute().size();
    }

    public static int getBetweenCount(DateTime afterTemp, DateTime beforeTemp) {
        // The window is open at the start and closed at the end: a row exactly at beforeTemp
        // counts, and one exactly at afterTemp does not.
        return new Select()
                .distinct()
                .from(ContactPririvikHistory.class)
                .where("time_stamp > ?", afterTemp)
                .and("time_stamp <= ?", beforeTemp)
                .groupBy("contact_id")
                .execute().size();
    }

    public static Float getLastWeekPerformancePercentage() {
        DateTime now = DateTime.now();
        int lastLastWeekCount = getBetweenCount(now.minusDays(14), now.minusDays(7));
        // Returns null when the earlier week had no contacts, because that count is the divisor.
        if (lastLastWeekCount == 0) return null;
        int lastWeekCount = getBetweenCount(now.minusDays(7), now);
        // Example: 4 contacts in the earlier week and 6 in the last week give (6 - 4) / 4 * 100 =
        // 50.
        return (float) (lastWeekCount - lastLastWeekCount) / (float) lastLastWeekCount * 100;
    }

    public static int getTotalCount() {
        // Counts all rows, so repeated entries for one contact each count.
        return new Select("_id").from(ContactPririvikHistory.class).execute().size();
    }

    public static void deleteAll(Long contactId) {
        new Delete().from(ContactPririvikHistory.class).where("contact_id = ?", contactId).execute();
    }
}
