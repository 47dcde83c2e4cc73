package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.services.core.events.MeetupUpdateEvent;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.meetup.MeetupActivity;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.places.PlacePicker;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import de.greenrobot.event.EventBus;

public class MeetupTest extends OrganiseTestCase {

    private final List<MeetupUpdateEvent> updates = new ArrayList<>();

    public void onEvent(MeetupUpdateEvent event) {
        updates.add(event);
    }

    @Test
    public void reachOutTabPlansAMeetupWithTheContact() throws Exception {
        registerWithContacts("Ann Lee");
        Intent profile = new Intent(app, UserProfileActivity.class).putExtra("contactId", contact("Ann Lee").getId());
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        activity.findViewById(R.id.meetup).performClick();
        Intent plan = shadowOf(activity).getNextStartedActivity();
        MeetupActivity meetup = Robolectric.buildActivity(MeetupActivity.class, plan).setup().get();
        meetup.findViewById(R.id.btn_save_meetup).performClick();

        Cursor event = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertEquals(1, event.getCount());
        event.moveToFirst();
        assertEquals("Meet-up with Ann Lee", event.getString(event.getColumnIndex(CalendarContract.Events.TITLE)));
    }

    @Test
    public void plannedMeetupGoesIntoTheCalendar() throws Exception {
        registerWithContacts("Ann Lee", "Bo Tran", "Cy Diaz");
        MPhone.assessBucketSizeAndAddToInnerCircle(Arrays.asList(contact("Ann Lee").getId(), contact("Bo Tran").getId()));
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "me@mail.example");
        long calendarId = Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());
        EventBus.getDefault().register(this);

        // Opened from Ann's reach-out tab
        Intent intent = new Intent(app, MeetupActivity.class).putExtra("title", "Set Location for Meetup")
                .putExtra("contactId", contact("Ann Lee").getId());
        MeetupActivity meetup = Robolectric.buildActivity(MeetupActivity.class, intent).setup().get();
        DateTime when = DateTime.now().plusDays(3).withTime(19, 30, 0, 0);
        meetup.findViewById(R.id.text_meetup_date_value).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.getDatePicker().updateDate(when.getYear(), when.getMonthOfYear() - 1, when.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        meetup.findViewById(R.id.text_meetup_time_value).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The place, found by typing its name
        meetup.findViewById(R.id.layout_meetup_location).performClick();
        ShadowActivity.IntentForResult pickPlace = shadowOf(meetup).getNextStartedActivityForResult();
        PlacePicker places = Robolectric.buildActivity(PlacePicker.class, pickPlace.intent).setup().get();
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        search.setText("British");
        waitFor("suggestions", () -> search.getAdapter().getCount() == 1);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TextView placeTitle = places.findViewById(R.id.txtPlaceTitle);
        waitFor("place details", () -> placeTitle.getText().toString().equals("British Museum"));
        places.findViewById(R.id.placeListItemContainer).performClick();
        shadowOf(meetup).receiveResult(pickPlace.intent, shadowOf(places).getResultCode(), null);
        String where = ((TextView) meetup.findViewById(R.id.text_meetup_location_name)).getText().toString();

        // Bo from the inner circle; Ann, already in, is not offered again
        meetup.findViewById(R.id.actionAdd).performClick();
        ShadowActivity.IntentForResult pickPeople = shadowOf(meetup).getNextStartedActivityForResult();
        PickerListActivity picker = Robolectric.buildActivity(PickerListActivity.class, pickPeople.intent).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        waitFor("inner circle listed", () -> list.getChildCount() == 1);
        assertEquals("Bo Tran", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        list.getChildAt(0).performClick();
        picker.findViewById(R.id.btnDone).performClick();
        shadowOf(meetup).receiveResult(pickPeople.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        meetup.findViewById(R.id.btn_save_meetup).performClick();
        assertEquals(true, meetup.isFinishing());
        assertEquals(1, updates.size());
        Cursor event = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        assertEquals(1, event.getCount());
        event.moveToFirst();
        assertEquals(calendarId, event.getLong(event.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
        assertEquals("Meet-up with Ann Lee, Bo Tran", event.getString(event.getColumnIndex(CalendarContract.Events.TITLE)));
        assertEquals(where, event.getString(event.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)));
        assertEquals(when.getMillis(), event.getLong(event.getColumnIndex(CalendarContract.Events.DTSTART)));
        assertEquals(TimeZone.getDefault().getID(), event.getString(event.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)));
        Cursor attendees = app.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null,
                CalendarContract.Attendees.EVENT_ID + " = ?", new String[]{event.getString(event.getColumnIndex("_id"))}, "_id");
        assertEquals(2, attendees.getCount());
        attendees.moveToLast();
        assertEquals("bo@mail.example", attendees.getString(attendees.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
        
    }
}
