/*
 * Writes events and attendees into the device calendar through the CalendarContract content
 * provider, and reads the app's own upcoming events back as Meetup objects. Events are marked by
 * storing APP_ACCOUNT_NAME in CUSTOM_APP_PACKAGE, and fetchAllEvents selects only rows with that
 * mark whose end time is still ahead. For each event it finds, it runs a second query through
 * getAttendeesByEventId to build the attendee string. A caller adds an event first, then uses the
 * id it returns to attach attendees.
 */
package com.pririvik.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.pririvik.app.dtos.Meetup;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class CalendarSyncAdapter {

    /**
     * Used both as the mark written on each event and as the filter value when reading, so
     * changing it hides every event created under the old value.
     */
    static final String APP_ACCOUNT_NAME = "Pririvik";

    /**
     * startTime and endTime are epoch milliseconds. The returned id is parsed from the last
     * segment of the inserted row's URI, e.g. a URI ending in "/events/42" yields 42.
     */
    public static Long addAllDayEvent(Context context, int calendarId, String title, String location,
            String organizer, long startTime, long endTime) {

        TimeZone tz = TimeZone.getDefault();

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.DTSTART, startTime);
        event.put(CalendarContract.Events.DTEND, endTime);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.EVENT_LOCATION, location);
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The event is given the device's default time zone ID at insert time.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());

        // When Utils.hasJellybean() is false the mark is not written, so fetchAllEvents' filter on
        // CUSTOM_APP_PACKAGE won't return that event.
        if (Utils.hasJellybean()) event.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, APP_ACCOUNT_NAME);

        event.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
        event.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        event.put(CalendarContract.Events.ORGANIZER, organizer);
        event.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 1);
        event.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 1);
        event.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        long eventId = Long.valueOf(eventUri.getLastPathSegment());

        return eventId;
    }

    /**
     * Each call inserts one attendee row marked as required on the given event, so adding several
     * attendees takes one call each.
     */
    public static void addAttendeesToEventWithId(Context context, long eventId, String attendeeName,
            String attendeeEmail) {

        ContentValues values = new ContentValues();
        values.clear();

        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, attendeeName);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendeeEmail);

        context.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, values);
    }

    public static List<Meetup> fetchAllEvents(Context context) {
        List<Meetup> allPririvikEvents = new ArrayList<Meetup>();

        String[] projectionFields = new String[] {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DTSTART, // Time in millis
                CalendarContract.Events.DTEND, // Time in millis
                CalendarContract.Events.ORGANIZER,
                CalendarContract.Events.CUSTOM_APP_PACKAGE
        };

        // Binds the app mark and the current time in milliseconds as text, keeps only events whose
        // DTEND is after now and sorts them by start time, earliest first.
        Cursor eventCursor = context.getContentResolver().query(
                CalendarContract.Events.CONTENT_URI,
                projectionFields,
                CalendarContract.Events.CUSTOM_APP_PACKAGE + " = ? and " + CalendarContract.Events.DTEND + " > ?",
                new String[] {APP_ACCOUNT_NAME, DateTime.now().getMillis() + ""},
                CalendarContract.Events.DTSTART + " asc");

        while (eventCursor.moveToNext()) {
            Meetup pririvikEvent = new Meetup();
            pririvikEvent.eventId = eventCursor.getLong(eventCursor.getColumnIndex
                    (CalendarContract.Events._ID));
            pririvikEvent.eventTitle = eventCursor.getString(eventCursor.getColumnIndex
                    (CalendarContract.Events.TITLE));
            pririvikEvent.eventLocation = eventCursor.getString(eventCursor.getColumnIndex
                    (CalendarContract.Events.EVENT_LOCATION));
            // DTSTART and DTEND are read as strings and parsed with Long.valueOf into epoch
            // milliseconds.
            pririvikEvent.eventStartTime = Long.valueOf(eventCursor.getString(eventCursor.getColumnIndex
                    (CalendarContract.Events.DTSTART)));
            pririvikEvent.eventEndTime = Long.valueOf(eventCursor.getString(eventCursor.getColumnIndex
                    (CalendarContract.Events.DTEND)));
            // Runs one more provider query per event, so listing N events makes N+1 queries.
            pririvikEvent.eventAttendees = getAttendeesByEventId(context, pririvikEvent.eventId);

            allPririvikEvents.add(pririvikEvent);
        }

        // The cursor is closed after the loop once every row has been read.
        eventCursor.close();
        return allPririvikEvents;
    }

    /**
     * Names are joined with a comma after each one, so two attendees X and Y give "X,Y,". No
     * attendees give "", and a null name is appended as "null,".
     */
    public static String getAttendeesByEventId(Context context, long eventId) {
        StringBuilder attendees = new StringBuilder();

        String[] selectionFields = new String[] {
                CalendarContract.Attendees.EVENT_ID,
                CalendarContract.Attendees.ATTENDEE_NAME,
                CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_TYPE,
                CalendarContract.Attendees.ATTENDEE_STATUS
        };

        // Selects the attendee rows whose EVENT_ID equals the given id, bound as text through
        // selectionValues.
        String selectionQuery = "(" + CalendarContract.Attendees.EVENT_ID + " = ?)";

        String[] selectionValues = new String[] {String.valueOf(eventId)};

        Cursor attendeeCursor = context.getContentResolver().query(
                CalendarContract.Attendees.CONTENT_URI,
                selectionFields,
                selectionQuery,
                selectionValues,
                null);

        while (attendeeCursor.moveToNext())
            attendees.append(attendeeCursor.getString(attendeeCursor.getColumnIndex
                    (CalendarContract.Attendees.ATTENDEE_NAME)) + ",");

        attendeeCursor.close();
        return attendees.toString();
    }
}
