/*
 * Stores one phonetic-code row per space-separated word of a contact's name, and deletes those
 * rows for groups of contacts.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.pririvik.app.common.SoundEx;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.util.Utils;

import java.util.List;

@Table(name = "contact_name_soundex", id = "_id")
public class ContactNameSoundex extends BaseOfflineModel {

    @Column(name = "contact_id")
    public Long contactId;

    @Column(name = "name")
    public String name;

    @Column(name = "occurrence")
    public Integer occurrence;

    public static void setContactEncodedNames(Contact contact) {
        // Old rows are removed first so a renamed contact keeps no codes for words it no longer
        // has; an empty name leaves no rows.
        new Delete().from(ContactNameSoundex.class).where("contact_id = ?", contact.getId()).execute();
        if (!Utils.isEmpty(contact.name)) {
            String[] splitNames = contact.name.split(" ");
            for (String name : splitNames) {
                String soundEx = SoundEx.encode(name);
                // When encoding gives an empty result, the raw word is stored instead.
                soundEx = Utils.isEmpty(soundEx) ? name : soundEx;
                ContactNameSoundex contactNameSoundex = new ContactNameSoundex();
                contactNameSoundex.contactId = contact.getId();
                contactNameSoundex.name = soundEx;
                // Every row of the contact gets the total word count: "Anna Marie Lee" gives three
                // rows, each with occurrence 3.
                contactNameSoundex.occurrence = splitNames.length;
                contactNameSoundex.save();
            }
        }
    }

    public static void deleteByContactIds(List<Long> contactIds) {
        new Delete().from(ContactNameSoundex.class).where("contact_id IN (" + Utils.concat(contactIds, ",") + ")").execute();
    }

    public static void deleteExcept(List<Long> exceptContactIds) {
        // Removes the rows of every contact whose id is not in the list.
        new Delete().from(ContactNameSoundex.class).where("contact_id NOT IN (" + Utils.concat(exceptContactIds, ",") + ")").execute();
    }
}
