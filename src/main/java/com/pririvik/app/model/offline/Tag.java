/*
 * Stores labels attached to contacts, each flagged as added by hand or automatically, and lists
 * distinct labels by how often they are used. Labels pass through Utils.capitalizeString before
 * every create, lookup or delete by label, so each of these compares against the same stored form.
 */
package com.pririvik.app.model.offline;

import android.database.Cursor;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

@Table(name = "tag", id = "_id")
public class Tag extends BaseOfflineModel {

    @Column(name = "contact_id")
    public Long contactId;

    @Column
    public String name;

    /**
     * Holds 1 for automatically added tags and 0 otherwise; deleteAutoAddedByContactId removes
     * only the 1s.
     */
    @Column(name = "auto_added")
    public int autoAdded;

    public Tag() {
    }

    private Tag(String name, Long contactId, boolean autoAdded) {
        this.name = name;
        this.contactId = contactId;
        this.autoAdded = autoAdded ? 1 : 0;
    }

    public static List<String> fetchAllUnique() {
        // Names come out most-used first, with ties sorted alphabetically.
        String sql = new Select()
                .distinct()
                .from(Tag.class)
                .groupBy("name")
                .orderBy("COUNT(name) DESC, name ASC").toSql();
        // The builder's own column list is cut off at the first "FROM" and replaced by name alone,
        // which keeps its grouping and ordering.
        sql = "SELECT name " + sql.substring(sql.indexOf("FROM"));
        // The edited SQL runs directly on the ActiveAndroid database with no bind arguments.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, null);
        List<String> tags = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tags.add(cursor.getString(0));
            }
            cursor.close();
        }

        return tags;
    }

    public static List<Pair<String, Integer>> fetchAllUniqueWithCount(boolean onlyInnerCircle) {
        From from = new Select()
                .distinct()
                .from(Tag.class)
                .groupBy("tag.name")
                .orderBy("COUNT(tag.name) DESC, tag.name ASC");
        // With onlyInnerCircle set, only tags of contacts whose is_inner_circle is 1 are counted.
        if (onlyInnerCircle)
            from.innerJoin(Contact.class).on("contacts._id = tag.contact_id").and("contacts.is_inner_circle = 1");
        String sql = from.toSql();
        // Example: Friend on three tag rows, Work on three and Gym on one give (Friend, 3), (Work,
        // 3), (Gym, 1).
        sql = "SELECT tag.name, COUNT(tag.name) AS count " + sql.substring(sql.indexOf("FROM"));
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, null);
        List<Pair<String, Integer>> tags = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tags.add(new Pair(cursor.getString(0), cursor.getInt(1)));
            }
            cursor.close();
        }

        return tags;
    }

    public static void createTag(Long contactId, String label, boolean autoAdded) {
        label = Utils.capitalizeString(label);
        // The capitalized label is checked first, so adding the same label twice to one contact
        // stores it only once.
        if (!contactHasTag(contactId, label)) {
            Tag tag = new Tag(label, contactId, autoAdded);
            tag.save();
        }
    }

    /**
     * Returns all tags of one contact, in no stated order.
     */
    public static List<Tag> fetchByContactId(long contactId) {
        return new Select().from(Tag.class)
                .where("contact_id = ?", contactId)
                .execute();
    }

    private static boolean contactHasTag(long contactId, String label) {
        label = Utils.capitalizeString(label);
        return new Select().from(Tag.class)
                .where("contact_id = ?", contactId)
                .and("name = ?", label)
                .count() > 0;
    }

    public static void deleteByTagAndContactId(String tagLabel, long contactId) {
        // The label is capitalized to match how createTag stored it.
        tagLabel = Utils.capitalizeString(tagLabel);
        new Delete().from(Tag.class).where("name = ?", tagLabel).and("contact_id = ?", contactId).execute();
    }

    public static void deleteByTag(String tagLabel) {
        tagLabel = Utils.capitalizeString(tagLabel);
        // Removes the label from every contact.
        new Delete().from(Tag.class).where("name = ?", tagLabel).execute();
    }

    public static void deleteAutoAddedByContactId(long contactId) {
        new Delete().from(Tag.class).where("contact_id = ?", contactId).and("auto_added = ?", 1).execute();
    }
}
