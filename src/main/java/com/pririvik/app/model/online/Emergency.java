/*
 * Emergency events stored in the emergency table, adding incident time, city and message to the
 * shared event fields. Its static methods pass Emergency.class to the BaseEvent helpers, so every
 * query runs against this table.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Table(name = "emergency", id = "_id")
public class Emergency extends BaseEvent {

	@Column(name = "incident_time")
	@Expose
	@SerializedName("incident_time")
	public DateTime incidentTime;

	@Column(name = "city")
	@Expose
	@SerializedName("city")
	public String city;

	@Column(name = "message")
	@Expose
	@SerializedName("message")
	public String message;

	public static Emergency load(long id) {
		return load(Emergency.class, id);
	}

	public static List<Long> fetchAllActive() {
		return BaseEvent.fetchAllActive(Emergency.class);
	}

	public static int fetchAllActiveCount() {
		// Counts the matching rows in SQL without loading them.
		return BaseEvent.queryFetchAllActive(Emergency.class).count();
	}

	public static Emergency fetchByNameAndStartDateAndCountry(String name, LocalDate startDate, String country) {
		// When no row matches, the null result passes through the cast.
		return (Emergency) BaseEvent.fetchByNameAndStartDateAndCountry(Emergency.class, name, startDate, country);
	}

	public static void updateAllActive() {
		BaseEvent.updateAllActive(Emergency.class);
	}

}
