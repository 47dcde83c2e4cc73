/*
 * Stores free-text notes per contact along with their creation time, and fetches them newest
 * first.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

import org.joda.time.DateTime;

@Table(name = "note", id = "_id")
public class Note extends BaseOfflineModel {

    @Column
    public String note;

    @Column(name = "contact_id")
    public Long contactId;

    @Column
    public DateTime timestamp;

    public Note() {
    }

    /**
     * Only this constructor stamps the time; the empty one leaves timestamp null.
     */
    public Note(Long contactId, String note) {
        this.contactId = contactId;
        this.note = note;
        timestamp = DateTime.now();
    }

    public static void deleteById(Long id) {
        // Removes the single note with this row id; an unknown id deletes nothing.
        new Delete().from(Note.class).where("_id = ?", id).execute();
    }

    /**
     * Shared query, so that the list fetch and hasNotes use the same filter and order.
     */
    private static From fetchAllByContactIdQuery(Long contactId) {
        return new Select().from(Note.class)
                .where("contact_id = ?", contactId).orderBy("timestamp DESC");
    }

    public static List<Note> fetchAllByContactId(Long contactId) {
        return fetchAllByContactIdQuery(contactId).execute();
    }

    public static boolean hasNotes(Long contactId) {
        // Counts the matching rows instead of loading them.
        return fetchAllByContactIdQuery(contactId).count() > 0;
    }

    public static Note fetchLatestByContactId(Long contactId) {
        // Returns the newest note by timestamp, or null when the contact has none.
        return new Select().from(Note.class)
                .where("contact_id = ?", contactId).orderBy("timestamp DESC").limit(1).executeSingle();
    }

}
