/*
 * Builds a meetup from a form: the contact passed in the arguments, plus any chosen in the picker,
 * fill a three-column people grid, while date, time and place pickers edit the shared
 * meetupDateTime and location fields. On save it writes a one-hour calendar event, adds contacts
 * having both a name and an email as attendees, logs analytics, posts a MeetupUpdateEvent and
 * finishes the activity. Contact picker results return through onActivityResult, which appends
 * contacts and redraws the grid.
 */
package com.pririvik.app.ui.meetup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.dtos.ABContact;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.MeetupUpdateEvent;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.views.FontEditText;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.ui.views.PririvikImageView;
import com.pririvik.app.util.CalendarSyncAdapter;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.PririvikDatePicker;
import com.pririvik.app.util.PririvikTimePicker;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Fragment Implementation for Meetup Screen.
 */
public class MeetupFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Invited contacts in the order added; the grid and the event title show them in this order,
     * and nothing here removes duplicates.
     */
    private List<Contact> contacts = new ArrayList<>();
    private Context context;
    private FontTextView textMeetupWhenDateValue, textMeetupWhenTimeValue, textMeetupWhereValue;
    private FontEditText textMeetupWhyValue;
    private LinearLayout gridMeetupPeople;
    private Location location;
    private PririvikImageView imgMeetupPlaceIcon;
	/**
	 * Chosen meetup date and time; the pickers replace its date or time part, and save reads its
	 * instant.
	 */
	private DateTime meetupDateTime;
	{
		meetupDateTime = DateUtils.getMeetupInitTime();
	}

    /**
     * Request code for the contact picker started from the grid's add item.
     */
    final static public int PICKER_RESULT = 1003;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meetup, container, false);
        context = getActivity();
        // Starts as a new Location and is replaced only when the place picker returns a non-null
        // result.
        location = new Location();

        textMeetupWhenDateValue = (FontTextView) view
                .findViewById(R.id.text_meetup_date_value);
		textMeetupWhenTimeValue = (FontTextView) view
				.findViewById(R.id.text_meetup_time_value);
        textMeetupWhereValue = (FontTextView) view.findViewById(R.id.text_meetup_location_name);
        imgMeetupPlaceIcon = (PririvikImageView) view.findViewById(R.id.img_meeting_location_selection);
        textMeetupWhyValue = (FontEditText) view.findViewById(R.id.text_meetup_title);
        FloatingActionButton btnMeetupOk = (FloatingActionButton) view.findViewById(R.id.btn_save_meetup);
        RelativeLayout layoutMeetupLocation = (RelativeLayout) view.findViewById(R.id.layout_meetup_location);

        textMeetupWhenDateValue.setOnClickListener(this);
		textMeetupWhenTimeValue.setOnClickListener(this);
        layoutMeetupLocation.setOnClickListener(this);
        btnMeetupOk.setOnClickListener(this);

        // A missing contactId reads as 0; the loaded contact is added only when non-null.
        long contactId = getArguments().getLong("contactId", 0);
        Contact contact = Contact.load(contactId);
        if(contact!=null)
        {
            this.contacts.add(contact);
        }

        gridMeetupPeople = (LinearLayout) view.findViewById(R.id.grid_meetup_people);
        // These run after the views are found, drawing the title, date and time labels and the
        // grid from the current fields.
        setTextMeetupWhy();
		updateMeetupTimeUI();
        updateFriendsUI();

        // Replaces the listener set above, so onClick never receives this view; the place picker
        // is given the current location.
        layoutMeetupLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlacePickerActivity(location, new Callback<Location>() {
                    @Override
                    public void call(Location newLocation) {
                        if (newLocation != null) {
                            location = newLocation;
                            textMeetupWhereValue.setText(newLocation.getLabel());
                            // When the new place has no icon, the icon view is left as it was.
                            if (!Utils.isEmpty(location.placeIcon)) {
                                imgMeetupPlaceIcon.setVisibility(View.VISIBLE);
                                imgMeetupPlaceIcon.displayImage(location.placeIcon, R.drawable.icon_map_arrow);
                            }
                        }
                    }
                });
            }
        });

        return view;
    }

    /**
     * Rebuilds the people grid from scratch: rows of three weighted cells holding every contact
     * followed by one add item.
     */
    private void updateFriendsUI() {
        int rows;
        LinearLayout parent;
        LayoutInflater inflater;
        View add, friend;
		int columnCount = 3;

        gridMeetupPeople.removeAllViews();
        // The +1 is the add cell. Example: 4 contacts give 5 cells, ceil(5/3) = 2 rows; indexes 0
        // to 3 are friends, 4 is the add item, 5 is skipped.
        rows = (int) Math.ceil(((double) contacts.size() + 1) / columnCount);

        inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < rows; i++) {
            parent = new LinearLayout(getActivity());
            parent.setWeightSum(columnCount);
            gridMeetupPeople.addView(parent, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < columnCount; j++) {
                int index = i * columnCount + j;
                if (index < contacts.size() + 1) {
                    if (index == contacts.size()) {
                        add = inflater.inflate(R.layout.meetup_add_friends_grid_item, parent, false);
                        add.findViewById(R.id.actionAdd).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Address-book ids of the contacts already chosen are sent as
                                // PICKER_EXCLUDE_KEYS, a long[] as the picker reads it.
                                long[] contactList = new long[contacts.size()];
                                for (int i = 0; i < contacts.size(); i++) {
                                    contactList[i] = contacts.get(i).addressBookId;
                                }
                                Intent intent = new Intent(context, PickerListActivity.class);
                                intent.putExtra("PICKER_ACTION", 2);
                                intent.putExtra("PICKER_HEADING", context.getString(R.string.picker_heading_meetup));
                                intent.putExtra("PICKER_EXCLUDE_KEYS", contactList);
                                // Started from the fragment, so the result returns to this
                                // fragment's onActivityResult.
                                startActivityForResult(intent,PICKER_RESULT);
                            }
                        });
                        parent.addView(add);
                    } else {
                        Contact contact = contacts.get(index);
                        friend = inflater.inflate(R.layout.list_item_user_friend, parent, false);
                        // The relations part of the shared friend item layout is hidden for this
                        // grid.
                        friend.findViewById(R.id.userFriendsRelations).setVisibility(View.GONE);
                        ((TextView) friend.findViewById(R.id.userFriendsName)).setText(contact.name);
						((PririvikImageView) friend.findViewById(R.id.usersFriendPhoto)).displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
                        parent.addView(friend);
                    }
                }
            }
        }
    }

	/**
	 * Both labels come from meetupDateTime, so this is called after each change to it.
	 */
	private void updateMeetupTimeUI() {
		textMeetupWhenDateValue.setText(DateUtils.formatDate(meetupDateTime.toLocalDate()));
		textMeetupWhenTimeValue.setText(DateUtils.formatTime(meetupDateTime.toLocalTime()));
	}

    /**
     * Prefills the title with the action text of every TouchObject for the argument contact,
     * joined with no separator; the field keeps its layout text when the id is 0 or the joined
     * text is empty.
     */
    private void setTextMeetupWhy() {
        Bundle data = getArguments();
        if (data != null) {
            long contactId = data.getLong("contactId", 0);
            StringBuilder meetupDescription = new StringBuilder();
            if (contactId != 0) {
                List<TouchObject> chats = TouchObject.getAllForContact(contactId);
                for (TouchObject chat : chats) {
                    meetupDescription.append(chat.action);
                }
                if (!meetupDescription.toString().isEmpty()) {
                    textMeetupWhyValue.setText(meetupDescription.toString());
                }
            }
        }
    }

    /**
     * Get the last calendar whose display name contains "@"
     *
     * @return calendarId, or -1 if none matches
     */
    private int getCalendarId() {
        int i = -1;
        ContentResolver contentResolver = context.getContentResolver();
        // Reading the calendar provider needs the READ_CALENDAR permission.
        Cursor cursor = contentResolver.query(Uri.parse("content://com.android.calendar/calendars"),
                new String[]{"_id", "calendar_displayName"},
                null, null, null);
        // Later matches overwrite earlier ones, so the result depends on the provider's row order.
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(1);
            if (displayName.contains("@")) {
                i = cursor.getInt(0);
            }
        }
        cursor.close();
        return i;
    }

    /**
     * Builds the event title: the typed title, or the new-meetup string when empty, then the with
     * string and the contact names. Example: title Lunch and contacts X and Y give "Lunch with X,
     * Y" when the with string is "with".
     */
    private String getMeetupDescription() {
        StringBuilder builder = new StringBuilder();
        if (Utils.isNotEmpty(textMeetupWhyValue.getText().toString())) {
            builder.append(textMeetupWhyValue.getText().toString());
        } else {
            builder.append(getString(R.string.new_meetup));
        }
        if (contacts.size() > 0) {
            builder.append(" " + getString(R.string.with) + " ");
            // first turns true once a name is written, so commas fall only between names.
            boolean first = false;
            for (Contact contact : contacts) {
                if (first) {
                    builder.append(", ");
                }
                builder.append(contact.name);
                first = true;
            }
        }
        return builder.toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
			case R.id.btn_save_meetup:
				// Saving needs at least one contact; otherwise a toast is shown and nothing is
				// written.
				if (contacts.size() == 0) {
					showToast(R.string.sms_sending_select_contact);
					break;
				}
				// Converting to UTC keeps the same instant, so getMillis is unchanged; a start of
				// 1,000,000 ms gives an end of 4,600,000 ms, one hour later.
				DateTime utcMeetUp = meetupDateTime.toDateTime(DateTimeZone.UTC);
				long meetupStartTime = utcMeetUp.getMillis();
				long meetupEndTime = meetupStartTime + 1 * 60 * 60 * 1000;
				// The returned event id links each attendee added below.
				long eventId = CalendarSyncAdapter.addAllDayEvent(context, getCalendarId(), getMeetupDescription(),
						location.getLabel(), UserProfile.getSuperProfile().name,
						meetupStartTime, meetupEndTime);
				for (Contact contact : contacts) {
					String name = contact.name;
					String email = contact.getEmail();
					// Contacts lacking a name or email still appear in the title but are not added
					// as attendees.
					if (name != null && email != null) {
						CalendarSyncAdapter.addAttendeesToEventWithId(context, eventId, name, email);
					}
				}
				HashMap<String, String> map = new HashMap<>();
				map.put("No. of Contacts Invited", String.valueOf(contacts.size()));
				// location.id is the picked place's id, or that of the new Location set in
				// onCreateView when no place was picked.
				map.put("LocationId", String.valueOf(location.id));
				// Joda numbers days 1 for Monday to 7 for Sunday.
				map.put("Day of Week", String.valueOf(meetupDateTime.dayOfWeek().get()));
				GAUtils.logEvent(MeetupFragment.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Meetup Created", map);
				// Subscribers on the default bus learn of the change before the activity closes.
				EventBus.getDefault().post(new MeetupUpdateEvent());
				getActivity().finish();

				break;
			case R.id.text_meetup_date_value:
				PririvikDatePicker.show(getActivity(), meetupDateTime, new PririvikDatePicker.OnDateSelectListener() {
					@Override
					public void onDateSelect(LocalDate date) {
						// Only the date parts change; the chosen hour and minute are kept.
						meetupDateTime = meetupDateTime.withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
						updateMeetupTimeUI();
					}
				});
				break;
			case R.id.text_meetup_time_value:
				PririvikTimePicker.show(getActivity(), meetupDateTime, new PririvikTimePicker.OnTimeSelectListener() {
					@Override
					public void onTimeSelect(LocalTime time) {
						// Seconds and milliseconds are zeroed; the date part is kept.
						meetupDateTime = meetupDateTime.withTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0);
						updateMeetupTimeUI();
					}
				});
				break;
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with extras is handled whatever its request or result code; a missing
        // addressBookIds array changes nothing.
        if (data != null && data.getExtras() != null) {
            long[] contacts = data.getExtras().getLongArray("addressBookIds");
			if (contacts != null) {
				for (long id : contacts) {
					// An id with no stored Contact gets a new Contact holding the id, with name
					// and photo from the address book when found there.
					Contact contact = Contact.fetchByAddressBookId(id);
					if (contact == null) {
						ABContact abContact = MPhone.getABContact(id);
						contact = new Contact();
						contact.addressBookId = id;
						if (abContact != null) {
							contact.name = abContact.name;
							contact.photo = abContact.photo;
						}
					}
					// this. is needed because the local array named contacts shadows the field.
					this.contacts.add(contact);
				}
                // The grid is redrawn once after all picked contacts are appended.
                updateFriendsUI();
            }
        }
    }
}
