/*
 * Keeps daily snapshots of a contact's bucket status, bucket size and contact method, and returns
 * the latest seven for a chart. add looks up the row for the contact and today's date, updates it
 * in place when found and inserts a new one otherwise. So writes through add leave one row per
 * contact per day.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.online.Contact;

import java.util.List;

import org.joda.time.LocalDate;

@Table(name = "contacts_history", id = "_id")
public class ContactHistory extends BaseOfflineModel {

    @Column(name = "contact_id")
    public Long contactId;

    @Column(name = "time_stamp")
    public LocalDate timeStamp = LocalDate.now();

    @Column(name = "bucket_status")
    public float bucketStatus;

    @Column(name = "bucket_size")
    public float bucketSize;

    @Column(name = "contact_method")
    public ContactMethod contactMethod;

    public ContactHistory() {
    }

    public ContactHistory(Contact contact) {
        contactId = contact.getId();
        bucketStatus = contact.getBucketStatus();
        bucketSize = contact.bucketSize;
        contactMethod = contact.lastContactMethod;
    }

    public static void add(Contact contact) {
        ContactHistory contactHistory = new ContactHistory(contact);
        ContactHistory dbContactHistory = fetchByContactIdAndTimestamp(contactHistory.contactId, contactHistory.timeStamp);
        if (dbContactHistory != null) {
            dbContactHistory.bucketStatus = contact.getBucketStatus();
            dbContactHistory.bucketSize = contact.bucketSize;
            if (contact.lastContactMethod != null) {
                // The lower priority value wins. If the stored method has priority 2 and the new
                // one has 1, the new one replaces it; a null new method never clears a stored one.
                if (dbContactHistory.contactMethod == null ||
                        contact.lastContactMethod.getPriority() < dbContactHistory.contactMethod.getPriority()) {
                    dbContactHistory.contactMethod = contact.lastContactMethod;
                }
            }
            dbContactHistory.save();
        } else {
            contactHistory.save();
        }
    }

    private static ContactHistory fetchByContactIdAndTimestamp(Long contactId, LocalDate localDate) {
        return new Select().from(ContactHistory.class).where("contact_id = ?", contactId).and("time_stamp = ?", localDate).executeSingle();
    }

    public static List<ContactHistory> getDataForRelationshipChart(Long contactId) {
        // Returns up to seven rows, newest date first. Days with no row are skipped, so the dates
        // need not be consecutive.
        return new Select().from(ContactHistory.class).where("contact_id = ?", contactId).orderBy("time_stamp DESC").limit(7).execute();
    }

    public static void deleteAll(Long contactId) {
        // Removes only this contact's history, unlike the inherited deleteAll, which empties the
        // whole table.
        new Delete().from(ContactHistory.class).where("contact_id = ?", contactId).execute();
    }
}
