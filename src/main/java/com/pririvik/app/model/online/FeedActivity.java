/*
 * Builds the notification title and description text for one feed activity from its type and a
 * JSON payload kept as text in `data`. getDescription() looks up the owner contact by userId and
 * passes it to getDescription(Contact); each type's branch reads its own payload keys through
 * getData() and fills localized string templates. The severe-weather branch also reads the user's
 * current Location, and types whose required data is missing yield an empty string.
 */
package com.pririvik.app.model.online;

import android.support.annotation.NonNull;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.R;
import com.pririvik.app.model.enums.FeedActivityType;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.enums.MaritalStatus;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.Utils;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONObject;

/**
 * Activity Feeds model
 *
 */
@Table(name = "feed_activity", id = "_id")
public class FeedActivity extends BaseUserModel implements Serializable {

	/**
	 * Selects the branch in both switches; a type with no case in getNotificationTitle gets the
	 * app name as its title.
	 */
	@Column(name = "activity_type_id")
	@SerializedName("activity_type_id")
	@Expose
	public FeedActivityType activityType;

	@Column(name = "time_stamp")
	@SerializedName("time_stamp")
	@Expose
	public DateTime timeStamp;

	/**
	 * Raw JSON text of the type-specific payload; getData parses it again on every call.
	 */
	@Column(name = "data")
	@SerializedName("data")
	@Expose
	public String data;

	/**
	 * A null owner gives the app name for every type; JOB_CHANGE and JOB_ANNIVERSARY share one
	 * title template.
	 */
	@NonNull
	public String getNotificationTitle(Contact activityOwner) {
		String title;

		if (activityOwner == null) {
			title = getString(R.string.app_name);
		} else {
			String name = activityOwner.name;

			// Precondition: activityType must be non-null, because a switch on a null enum throws
			// NullPointerException.
			switch (activityType) {

				case JOB_CHANGE:
				case JOB_ANNIVERSARY:
					title = getString(R.string.ac_job_anniversary_title_notif, name);
					break;

				case EDUCATION_CHANGE:
					title = getString(R.string.ac_education_update_title_notif, name);
					break;

				case BIRTHDAY:
					title = getString(R.string.ac_birthday_title_notif, name);
					break;

				case RELATIONSHIP_STATUS_CHANGE:
					title = getString(R.string.ac_relationship_change_title_notif, name);
					break;

				case LOCATION_CHANGED:
					title = getString(R.string.ac_location_change_title_notif, name);
					break;

				case STATUS_CHANGED:
					title = getString(R.string.ac_status_change_title_notif, name);
					break;

				case SENTIMENT:
					title = getString(R.string.ac_sentiment_title_notif, name);
					break;

				case SEVERE_WEATHER:
					title = getString(R.string.ac_severe_weather_title_notif, name);
					break;

				default:
					title = getString(R.string.app_name);
					break;

			}
		}

		return title;
	}

	@NonNull
	public String getDescription() {
		// The contact lookup may return null, in which case the description uses the default name.
		return getDescription(Contact.findContactByResolvedUserId(userId));
	}

	@NonNull
	public String getDescription(Contact activityOwner) {
		// Fallback name used whenever the owner contact is unknown.
		String name = getString(R.string.ac_default_name);

		if (activityOwner != null) {
			name = activityOwner.name;
		}

		// Parsed once here and shared by the branches below; with a null payload, most branches
		// keep only their base sentence.
		JSONObject payload = getData();

		switch (activityType) {

			case JOB_CHANGE:
				// Built as ": title @ company" plus an optional start-date phrase, e.g. title
				// "Lead" and company "Labs" give ": Lead @ Labs"; a payload with none of the keys
				// still gives ": ".
				String jobPrefix = "";
				if (payload != null) {
					jobPrefix = ": ";
					if (payload.has("title")) {
						jobPrefix += payload.optString("title");
					}

					if (payload.has("company")) {
						jobPrefix += " @ " + payload.optString("company");
					}

					if (payload.has("from_date")) {
						LocalDate fromDate = DateUtils.parseDate(payload.optString("from_date"));

						// A from_date that fails to parse is skipped rather than shown.
						if (fromDate != null) {
							jobPrefix += " " + getString(R.string.ac_job_change_desc_notif_2, DateUtils.formatDate(fromDate));
						}
					}
				}
				return getString(R.string.ac_job_change_desc_notif_1, name, jobPrefix) + "!";


			case EDUCATION_CHANGE:
				String educationPrefix = "";
				if (payload != null) {
					educationPrefix = ": ";
					if (payload.has("title")) {
						educationPrefix += payload.optString("title");
					}

					if (payload.has("institution")) {
						educationPrefix += getString(R.string.ac_education_update_desc_notif_2, payload.optString("institution"));
					}
				}
				return getString(R.string.ac_education_update_desc_notif_1, name, educationPrefix) + "!";


			case JOB_ANNIVERSARY:
				// All three keys are required; otherwise the case breaks out and the method
				// returns "".
				if (payload != null
						&& payload.has("from_date")
						&& payload.has("title")
						&& payload.has("company")) {

					LocalDate joined = DateUtils.parseDate(payload.optString("from_date"));
					String title = payload.optString("title");
					String company = payload.optString("company");

					if (joined != null) {
						// Counts whole completed years only, so 3 years and 2 months gives 3 and
						// the plural template, exactly 1 gives the singular one, and under a year
						// gives 0, which falls through to "".
						int salaryYears = Years.yearsBetween(joined, LocalDate.now()).getYears();

						if (salaryYears > 0) {
							String jobAnn;

							if (salaryYears > 1) {
								jobAnn = getString(R.string.ac_job_anniversary_desc_notif_1, name, salaryYears);
							} else {
								jobAnn = getString(R.string.ac_job_anniversary_desc_notif_2, name, salaryYears);
							}

							// The company and title clauses are each appended only when their text
							// is non-empty.
							jobAnn += Utils.isNotEmpty(company) ?
									" " + getString(R.string.ac_job_anniversary_desc_notif_3, company) : "";

							jobAnn += Utils.isNotEmpty(title) ?
									" " + getString(R.string.ac_job_anniversary_desc_notif_4, title) : "";

							return jobAnn + "!";
						}
					}
				}

				break;

			case BIRTHDAY:
				if (payload != null
						&& payload.has("date")) {

					String bDay = payload.optString("date");

					if (Utils.isNotEmpty(bDay)) {
						DateTime birthDate = DateUtils.parseDateTime(bDay, "yyyy-MM-dd");
						// Keeps the birth month and day but moves them into the current year; the
						// next line truncates the time to midnight.
						DateTime thisYear = birthDate.withYear(DateTime.now().year().get());
						DateTime birthday = new DateTime(thisYear.getYear(), thisYear.getMonthOfYear(), thisYear.getDayOfMonth(), 0, 0);

						String humanTime = Utils.humanTimeBefore(birthday);

						// Chooses among three templates: the birthday is already past, still
						// ahead, or neither, which is the remaining case.
						if (DateUtils.isAPastDate(birthday)) {
							return getString(R.string.ac_birthday_desc_notif_1, name, humanTime);
						} else if (DateUtils.isAFutureDate(birthday)) {
							return getString(R.string.ac_birthday_desc_notif_3, name, humanTime);
						} else {
							return getString(R.string.ac_birthday_desc_notif_2, name, humanTime);
						}
					}
				}

				break;

			case RELATIONSHIP_STATUS_CHANGE:
				String marital = getString(R.string.ac_relationship_change_desc_notif, name);

				if (payload != null
						&& payload.has("marital_status_id")) {
					// The id is read as a long and narrowed to int before the status lookup.
					marital += ": " + MaritalStatus.getMaritalStatusById((int) payload.optLong("marital_status_id")).getName();
				}

				return marital + "!";

			case LOCATION_CHANGED:
				String location = getString(R.string.ac_location_change_desc_notif_1, name);

				if (payload != null) {
					// optString gives "" for a missing key, so one of the pair may be absent. The
					// last city and country, joined by a comma, go in through the second string.
					if (payload.has("last_city") || payload.has("last_country")) {
						String lastLocation = "";

						String city = payload.optString("last_city");
						String country = payload.optString("last_country");

						if (Utils.isNotEmpty(city)) {
							lastLocation = city;
						}

						if (Utils.isNotEmpty(country)) {
							if (Utils.isNotEmpty(lastLocation)) {
								lastLocation += ", ";
							}
							lastLocation += country;
						}

						if (Utils.isNotEmpty(lastLocation)) {
							location += " " + getString(R.string.ac_location_change_desc_notif_2, lastLocation);
						}
					}

					// The recent location is appended after the last one, so the sentence reads
					// from the old place to the new one.
					if (payload.has("recent_city") || payload.has("recent_country")) {
						String recentLocation = "";

						String city = payload.optString("recent_city");
						String country = payload.optString("recent_country");

						if (Utils.isNotEmpty(city)) {
							// A recent city is followed by its country below.
							recentLocation = city;
						}

						if (Utils.isNotEmpty(country)) {
							if (Utils.isNotEmpty(recentLocation)) {
								recentLocation += ", ";
							}
							recentLocation += country;
						}

						if (Utils.isNotEmpty(recentLocation)) {
							location += " " + getString(R.string.ac_location_change_desc_notif_3, recentLocation);
						}

					}
				}

				return location + "!";

			case STATUS_CHANGED:
				if (payload != null
						&& payload.has("status")) {
					// Returns the raw status text as is, without the owner's name.
					return payload.optString("status");
				}

			case SENTIMENT:
				String sentiment = getString(R.string.ac_sentiment_desc_notif, name);

				if (payload != null
						&& payload.has("message")
						&& Utils.isNotEmpty(payload.optString("message"))) {
					// The message follows a blank line, wrapped in double quotes.
					sentiment += "\n\n\"" + payload.optString("message") + "\"";
				}

				return sentiment;

			case SEVERE_WEATHER:
				// Parses the same `data` again, so the result matches the payload read above.
				payload = getData();

				String weather;

				if (payload != null
						&& payload.has("weather_name")
						&& Utils.isNotEmpty(payload.optString("weather_name"))) {

					weather = getString(R.string.ac_severe_weather_desc_notif_1, name, payload.optString("weather_name"));

				} else {
					// With no usable weather name, a generic resource string fills the same
					// template.
					weather = getString(R.string.ac_severe_weather_desc_notif_1, name, getString(R.string.ac_severe_weather_desc_notif_2));
				}

				// Looks up the newest valid CURRENT location of this activity's user; the location
				// clause is left out when there is none.
				Location currentLocation = Location.fetchLocationByTypeAndUser(userId, LocationType.CURRENT);
				if (currentLocation != null) {
					weather += " " + getString(R.string.ac_severe_weather_desc_notif_3, currentLocation.getLabel());
				}

				return weather;
		}

		// Reached by JOB_ANNIVERSARY and BIRTHDAY when their data is insufficient, and by any type
		// with no case above.
		return "";
	}

	public JSONObject getData() {
		return Utils.convertToJsonObject(data);
	}

}
