package com.pririvik.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The phone's contacts, call log, SMS and calendar providers, which Robolectric lacks: each keeps
 * an in-memory SQLite database in the shape of Android's contract (columns and URIs the app uses)
 * and runs the app's projection, selection and sort order unchanged on the table or view that the
 * URI names. Every change notifies observers of the URI and of the provider's main collection.
 * Also a phone whose geocoder finds no address (NoGeocoder).
 */
public final class FakeProviders {

    private static final String NOW = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)";
    // A data row's contact counts as changed when the row is added or edited
    private static final String TOUCH = " ON data BEGIN UPDATE contacts SET contact_last_updated_timestamp = " + NOW
            + " WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = NEW.raw_contact_id); END";
    private static final String CONTACTS = "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
            + " display_name TEXT, photo_uri TEXT, photo_thumb_uri TEXT, starred INTEGER DEFAULT 0,"
            + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0,"
            + " contact_last_updated_timestamp INTEGER, in_visible_group INTEGER DEFAULT 1, is_user_profile INTEGER DEFAULT 0);\n"
            + "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER);\n"
            + "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
            + " is_primary INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
            + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT);\n"
            + "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT, deleted INTEGER DEFAULT 0);\n"
            + "CREATE VIEW view_data AS SELECT data.*, contact_id, display_name, lookup, photo_uri, photo_thumb_uri, starred,"
            + " times_contacted, last_time_contacted, in_visible_group, is_user_profile"
            + " FROM data JOIN raw_contacts r ON r._id = raw_contact_id JOIN contacts c ON c._id = contact_id;\n"
            + "CREATE VIEW view_phones AS SELECT *, data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number"
            + " FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "';\n"
            + "CREATE VIEW view_emails AS SELECT *, data1 AS address, data2 AS type, data3 AS label"
            + " FROM view_data WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "';\n"
            + "CREATE VIEW view_contacts AS SELECT *, display_name AS sort_key,"
            + " EXISTS (SELECT 1 FROM view_phones p WHERE p.contact_id = c._id) AS has_phone_number FROM contacts c;\n"
            + "CREATE TRIGGER data_added AFTER INSERT" + TOUCH + ";\n"
            + "CREATE TRIGGER data_edited AFTER UPDATE" + TOUCH;
    private static final String CALLS = "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
            + " duration INTEGER, type INTEGER, name TEXT, new INTEGER DEFAULT 1)";
    private static final String SMS = "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
            + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
            + " type INTEGER, body TEXT)";
    private static final String CALENDAR = "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " calendar_displayName TEXT, account_name TEXT, account_type TEXT, ownerAccount TEXT);\n"
            + "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
            + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, organizer TEXT, customAppPackage TEXT,"
            + " accessLevel INTEGER, availability INTEGER, selfAttendeeStatus INTEGER, guestsCanInviteOthers INTEGER,"
            + " guestsCanModify INTEGER);\n"
            + "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
            + " attendeeEmail TEXT, attendeeType INTEGER, attendeeStatus INTEGER)";
    // A number with its spaces, dashes, brackets and plus sign dropped
    private static final String DIGITS = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '(', ''), ')', ''), '+', '')";

    private static Provider contacts, calls, sms, calendar;

    private FakeProviders() {
    }

    /**
     * Registers fresh, empty providers with the content resolver.
     */
    public static void install() {
        contacts = new Provider(ContactsContract.AUTHORITY, ContactsContract.Contacts.CONTENT_URI, CONTACTS);
        calls = new Provider(CallLog.AUTHORITY, CallLog.Calls.CONTENT_URI, CALLS);
        sms = new Provider("sms", Uri.parse("content://sms"), SMS);
        calendar = new Provider(CalendarContract.AUTHORITY, CalendarContract.Events.CONTENT_URI, CALENDAR);
    }

    /**
     * A contact with one raw contact, a lookup key and the phones as mobile numbers; its id.
     */
    public static long addContact(String name, String... phones) {
        long contactId = contacts.row("contacts", "display_name", name, "contact_last_updated_timestamp", System.currentTimeMillis());
        long rawId = contacts.row("raw_contacts", "contact_id", contactId);
        contacts.db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", new Object[]{"0r" + rawId + "-" + contactId, contactId});
        for (String phone : phones) {
            contacts.row("data", "raw_contact_id", rawId, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", phone, "data2", Phone.TYPE_MOBILE);
        }
        contacts.changed(null);
        return contactId;
    }

    public static void addEmail(long contactId, String email) {
        contacts.row("data", "raw_contact_id", rawContactId(contactId), "mimetype", Email.CONTENT_ITEM_TYPE, "data1", email, "data2", Email.TYPE_HOME);
        contacts.changed(null);
    }

    /**
     * Puts the contact in the group of this title, made if missing; the group's id.
     */
    public static long addGroup(long contactId, String title) {
        Cursor cursor = contacts.db.rawQuery("SELECT _id FROM groups WHERE title = ?", new String[]{title});
        long groupId = cursor.moveToFirst() ? cursor.getLong(0) : contacts.row("groups", "title", title, "account_type", "com.google");
        cursor.close();
        contacts.row("data", "raw_contact_id", rawContactId(contactId), "mimetype", GroupMembership.CONTENT_ITEM_TYPE, "data1", groupId);
        contacts.changed(null);
        return groupId;
    }

    public static void addCall(String number, long dateMillis, long durationSeconds, int callLogType) {
        calls.row("calls", "number", number, "date", dateMillis, "duration", durationSeconds, "type", callLogType);
        calls.changed(null);
    }

    /**
     * type 1 is a received message (unread), 2 a sent one.
     */
    public static void addSms(String address, String body, long dateMillis, int type) {
        sms.row("sms", "address", address, "body", body, "date", dateMillis, "date_sent", dateMillis, "type", type, "read", type == 1 ? 0 : 1);
        sms.changed(null);
    }

    /**
     * Geocoding answers at once with no address. Robolectric's own Geocoder waits 15 s for a
     * location service that never answers.
     */
    @Implements(Geocoder.class)
    public static class NoGeocoder {

        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            listener.onGeocode(Collections.emptyList());
        }
    }

    private static long rawContactId(long contactId) {
        Cursor cursor = contacts.db.rawQuery("SELECT _id FROM raw_contacts WHERE contact_id = ?", new String[]{"" + contactId});
        cursor.moveToFirst();
        long rawId = cursor.getLong(0);
        cursor.close();
        return rawId;
    }

    private static class Provider extends ContentProvider {

        final SQLiteDatabase db = SQLiteDatabase.create(null);
        private final Uri main;

        Provider(String authority, Uri main, String schema) {
            this.main = main;
            for (String sql : schema.split(";\n")) {
                db.execSQL(sql);
            }
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            attachInfo(RuntimeEnvironment.getApplication(), info);
            ShadowContentResolver.registerProviderInternal(authority, this);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The table (for writes) or view (for reads) a URI names, the rows it picks and the
         * argument of that selection.
         */
        private String[] route(Uri uri, boolean write) {
            List<String> path = uri.getPathSegments();
            String first = path.isEmpty() ? uri.getAuthority() : path.get(0), last = path.isEmpty() ? "" : path.get(path.size() - 1);
            String where = last.matches("\\d+") ? "_id = ?" : null;
            String arg = where != null ? last : null;
            switch (first) {
                case "phone_lookup":
                    return new String[]{"view_contacts",
                            "_id IN (SELECT contact_id FROM view_phones WHERE substr(" + DIGITS + ", -7) = substr(?, -7))", last.replaceAll("\\D", "")};
                case "profile":
                    return new String[]{"view_data", "is_user_profile = 1", null};
                case "contacts":
                    if (path.size() > 2 && path.get(1).equals("lookup")) {
                        where = "lookup = ?";
                        arg = path.get(2);
                    }
                    return new String[]{write ? "contacts" : "view_contacts", where, arg};
                case "data":
                    String kind = path.size() > 1 && !path.get(1).matches("\\d+") ? path.get(1) : "data";
                    return new String[]{write ? "data" : "view_" + kind, where, arg};
                case "inbox":
                case "sent":
                    return new String[]{"sms", "type = " + (first.equals("inbox") ? 1 : 2), null};
                default:
                    return new String[]{first, where, arg};
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] route = route(uri, false);
            return db.query(route[0], projection, and(route[1], selection), args(route[2], selectionArgs), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insertOrThrow(route(uri, true)[0], null, values);
            changed(uri);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            String[] route = route(uri, true);
            int count = db.update(route[0], values, and(route[1], selection), args(route[2], selectionArgs));
            changed(uri);
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            String[] route = route(uri, true);
            int count = db.delete(route[0], and(route[1], selection), args(route[2], selectionArgs));
            changed(uri);
            return count;
        }

        /**
         * Inserts a row without notifying; values go in as text and the columns' types convert them.
         */
        long row(String table, Object... columnsAndValues) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
            }
            return db.insertOrThrow(table, null, values);
        }

        void changed(Uri uri) {
            if (uri != null && !uri.equals(main)) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            getContext().getContentResolver().notifyChange(main, null);
        }

        private static String and(String a, String b) {
            return a == null ? b : b == null || b.isEmpty() ? a : "(" + a + ") AND (" + b + ")";
        }

        private static String[] args(String arg, String[] selectionArgs) {
            if (arg == null) {
                return selectionArgs;
            }
            List<String> all = new ArrayList<>();
            all.add(arg);
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            return all.toArray(new String[0]);
        }
    }
}
