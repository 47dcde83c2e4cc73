/*
 * Shared model for dated, country-bound events that carry a comma-separated list of contact ids.
 * Subclasses pass their own class to the package-level static helpers. Those helpers query for
 * events active today that have a non-empty contact list, then return the ids or recompute and
 * save the inner-circle subset. contactIds arrives from server JSON, while innerCircleContactIds
 * is built locally from the matching Contact rows, so it must be rebuilt after contactIds changes.
 */
package com.pririvik.app.model.online;

import android.support.annotation.NonNull;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class BaseEvent extends BaseOnlineModel {

	@Column(name = "name")
	@Expose
	@SerializedName("name")
	public String name;

	@Column(name = "start_date")
	@Expose
	@SerializedName("start_date")
	public LocalDate startDate;

	@Column(name = "end_date")
	@Expose
	@SerializedName("end_date")
	public LocalDate endDate;

	@Column(name = "country")
	@Expose
	@SerializedName("country")
	public String country;

	/**
	 * Not exposed to JSON; defaults to 1, the value queryFetchAllActive requires, so new events
	 * count as active.
	 */
	@Column(name = "is_active")
	public Integer isActive = 1;

	@Column(name = "contact_ids")
	@Expose
	@SerializedName("contact_ids")
	public String contactIds;

	/**
	 * Stored but never serialized: a comma-joined subset of contactIds, rebuilt by
	 * replaceContactIds and updateContactIds and copied in saveFromServer.
	 */
	@Column(name = "inner_circle_contact_ids")
	private String innerCircleContactIds;

	public List<Long> getContactIds() {
		return getContactIds(null);
	}

	/**
	 * Splits contactIds on commas and parses each piece with Long.valueOf, so a non-numeric piece
	 * throws NumberFormatException. A null limit returns every id; limit 2 on "5,9,12" yields [5,
	 * 9].
	 */
	List<Long> getContactIds(Integer limit) {
		List<Long> longList = new ArrayList<>();

		if (!Utils.isEmpty(contactIds)) {

			String[] arr = contactIds.split(",");
			int count = 0;
			for (String contactIdStr : arr) {
				if (limit != null && count == limit) {
					break;
				}
				longList.add(Long.valueOf(contactIdStr));
				count++;
			}
		}
		return longList;
	}

	public List<Long> getInnerCircleContactIds() {
		List<Long> longList = new ArrayList<>();
		if (!Utils.isEmpty(innerCircleContactIds)) {
			String[] arr = innerCircleContactIds.split(",");
			for (String contactIdStr : arr) {
				longList.add(Long.valueOf(contactIdStr));
			}
		}
		return longList;
	}

	@NonNull
	static From queryFetchAllActive(Class<? extends BaseEvent> clazz) {
		LocalDate now = LocalDate.now();
		// An event is active when start_date <= today and end_date > today, so end_date is
		// exclusive: an event whose end_date is today is already left out.
		return new Select().from(clazz).where("start_date <= ? AND end_date > ? AND is_active = ? AND contact_ids != '' AND contact_ids IS NOT NULL", now, now, 1);
	}

	@NonNull
	static From queryFetchAllActiveWithInnerCircles(Class<? extends BaseEvent> clazz) {
		return queryFetchAllActive(clazz).and("inner_circle_contact_ids != '' AND inner_circle_contact_ids IS NOT NULL");
	}

	static List<Long> fetchAllActive(Class<? extends BaseEvent> clazz) {
		return ids(queryFetchAllActive(clazz));
	}

	static List<Long> fetchAllActiveWithInnerCircles(Class<? extends BaseEvent> clazz) {
		return ids(queryFetchAllActiveWithInnerCircles(clazz));
	}

	static BaseEvent fetchByNameAndStartDateAndCountry(Class<? extends BaseEvent> clazz, String name, LocalDate startDate, String country) {
		return new Select().from(clazz).where("name = ? AND start_date = ? AND country = ?", name, startDate, country).executeSingle();
	}

	static void updateAllActive(Class<? extends BaseEvent> clazz) {
		// Each active event has its inner-circle ids recomputed from the current Contact rows and
		// is saved one at a time.
		List<BaseEvent> baseEvents = queryFetchAllActive(clazz).execute();
		for (BaseEvent baseEvent : baseEvents) {
			baseEvent.updateContactIds();
			baseEvent.save();
		}
	}

	// orders inner circle contacts first and moves the first contact with a photo to the front
	public final void replaceContactIds() {
		// Contacts come inner circle first, then by name, and the first one starts the list. The
		// first later contact with a photo moves to the front: A (no photo), B (photo), C (photo)
		// gives "B,A,C", but if A has a photo the order stays "A,B,C". Ids without a Contact drop
		// out, and the caller must save.
		if (!Utils.isEmpty(contactIds)) {
			this.innerCircleContactIds = "";
			boolean pictureFound = false;
			String newIds = "";
			List<Contact> contacts = new Select().from(Contact.class).where("id IN (" + Utils.concat(getContactIds(), ",") + ")").orderBy("is_inner_circle DESC, name ASC").execute();
			for (Contact contact : contacts) {
				if (contact != null) {
					if (newIds.length() == 0) {
						newIds = newIds + contact.getId();
					} else if (pictureFound == false && Utils.isNotEmpty(contact.photo)) {
						newIds = contact.getId() + "," + newIds;
					} else {
						newIds += "," + contact.getId();
					}
					if (Utils.isNotEmpty(contact.photo)) {
						pictureFound = true;
					}
					if (contact.isInnerCircle()) {
					    if (innerCircleContactIds.length() == 0) {
						    innerCircleContactIds += contact.getId();
					    } else {
						    innerCircleContactIds += "," + contact.getId();
					    }
					}
				}
			}
			this.contactIds = newIds;
		}
	}

	/**
	 * Copies every event field, including the derived inner-circle ids, and saves, keeping this
	 * row's own id.
	 */
	public void saveFromServer(BaseEvent baseEvent) {
		this.name = baseEvent.name;
		this.startDate = baseEvent.startDate;
		this.endDate = baseEvent.endDate;
		this.country = baseEvent.country;
		this.contactIds = baseEvent.contactIds;
		this.innerCircleContactIds = baseEvent.innerCircleContactIds;
		save();
	}

	private void updateContactIds() {
	    this.innerCircleContactIds = "";
		List<Contact> contacts = new Select().from(Contact.class).where("_id IN (" + Utils.concat(getContactIds(), ",") + ")").orderBy("is_inner_circle DESC, photo DESC, name ASC").execute();
		for (Contact contact : contacts) {
			if (contact.isInnerCircle()) {
				if (innerCircleContactIds.length() == 0) {
					innerCircleContactIds += contact.getId();
				} else {
					innerCircleContactIds += "," + contact.getId();
				}
			}
		}
	}
}
