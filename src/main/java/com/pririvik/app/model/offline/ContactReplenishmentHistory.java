/*
 * Records a snapshot of a contact's bucket size, bucket status and contact method with the current
 * time. It also reads back a contact's snapshots within one day of a start time.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.online.Contact;

import java.util.List;

import org.joda.time.DateTime;

@Table(name = "contact_replenishment_history", id = "_id")
public class ContactReplenishmentHistory extends BaseOfflineModel {

    @Column(name = "contact_id")
    public Long contactId;

    @Column(name = "new_bucket_size")
    public float newBucketSize;

    @Column(name = "new_bucket_status")
    public float newBucketStatus;

    @Column(name = "timestamp")
    public DateTime timestamp;

    @Column(name = "contact_method")
    public ContactMethod contactMethod;

    public static List<ContactReplenishmentHistory> getLastHistory(long contactId, DateTime timestamp) {
        // Runs from timestamp, inclusive, to timestamp plus one day, exclusive. Passing midnight
        // selects exactly that calendar day.
        return new Select()
                .from(ContactReplenishmentHistory.class).where("contact_id = ?", contactId)
                .and("timestamp >= ?", timestamp)
                .and("timestamp < ?", timestamp.plusDays(1)).execute();
    }

    public static void createHistory(Contact contact, ContactMethod contactMethod) {
        ContactReplenishmentHistory history = new ContactReplenishmentHistory();
        history.contactId = contact.getId();
        history.newBucketSize = contact.bucketSize;
        history.newBucketStatus = contact.getBucketStatus();
        history.contactMethod = contactMethod;
        // Each call inserts a new row, so several replenishments on one day stay as separate rows.
        history.timestamp = DateTime.now();
        history.save();
    }
}
