/*
 * Persists one prompt about a contact as a row of the "touches" table through ActiveAndroid, and
 * marks its fields for Gson with @Expose and @SerializedName. Static queries find, delete or
 * invalidate rows by contact, type, the isValid flag and the activation and expiration window.
 * isValid holds 0 for a live row and 1 once invalidateTouches has run over it, and every read
 * query except getTouchByContactAndType keeps only 0. Instance methods switch on type, read JSON
 * from the data string, the Contact row and profile tables, and build list text, notification text
 * and the Intents behind notification buttons. The nested TouchTypes enum supplies the priority
 * used by compareTo, a relevance span in hours, a label and an icon.
 */
package com.pririvik.app.model.offline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.ArrayRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.IMessage;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EducationProfile;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.model.online.WorkProfile;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.communication.BaseCommunicationActivity;
import com.pririvik.app.ui.communication.MessagingActivity;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONObject;

/**
 * Model of a touch.
 */
@Table(name = "touches", id = "_id")
public class TouchObject extends BaseOfflineModel implements Serializable, Comparable<TouchObject>, ItemSelectionDialog.Selectable, IMessage {

    /**
     * Fixed so that Java serialization of a touch, for example inside an Intent extra, keeps a
     * stable class version.
     */
    private static final long serialVersionUID = 857418395943092715L;

    /**
     * Millisecond spans used only by humanTimeBeforeInTime; a month is taken as 30 days, so
     * MILLIS_IN_MONTH is 2,592,000,000.
     */
    private static final long MILLIS_IN_MINUTE = 60 * 1000;
    private static final long MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60;
    private static final long MILLIS_IN_DAY = MILLIS_IN_HOUR * 24;
    private static final long MILLIS_IN_WEEK = MILLIS_IN_DAY * 7;
    private static final long MILLIS_IN_MONTH = MILLIS_IN_DAY * 30;

    /**
     * Column names shared by the annotations and the hand-written query strings, so one constant
     * keeps both in step.
     */
    private static final String CONTACT_ID = "contact_id";
    private static final String IS_VALID = "is_valid";

    /**
     * Row id of the Contact this touch belongs to; the description methods load the contact by it
     * and the notification intents pass it on as the "CONTACT_ID" extra.
     */
    @Expose
    @SerializedName(CONTACT_ID)
    @Column(name = CONTACT_ID)
    public Long contactId;

    /**
     * 0 keeps the row visible to the queries below and 1 hides it; invalidateTouches is the only
     * place here that sets it to 1.
     */
    @Expose
    @Column(name = IS_VALID)
    public int isValid = 0;

    /**
     * Set to the moment of construction along with the other three times.
     */
    @Expose
    @SerializedName("creation_time")
    @Column(name = "creation_time")
    public DateTime creationTime;

    @SerializedName("activation_time")
    @Column(name = "activation_time")
    public DateTime activationTime;

    @Expose
    @SerializedName("last_action_time")
    @Column(name = "last_action_time")
    public DateTime lastActionTime;

    /**
     * A row counts as live only while this is later than now; getAllForContact and the
     * least-expiration queries filter on it and sort by it.
     */
    @Expose
    @SerializedName("expiration_time")
    @Column(name = "expiration_time")
    public DateTime expirationTime;

    /**
     * Indexed column; no query shown here reads it.
     */
    @SerializedName("presented_time")
    @Column(name = "presented_time", index = true)
    public DateTime presentedTime;

    @Expose
    @Column(name = "name")
    public String name;

    @Expose
    @Column(name = "action")
    public String action;

    /**
     * Picks every type-specific branch in this class; getAllForContact sorts by this column before
     * expiration time.
     */
    @Expose
    @Column(name = "type")
    public TouchTypes type;

    /**
     * JSON text parsed on demand by getData. Its keys depend on the type, for example "title",
     * "company", "wid", "birthday", "call_time", "location", "text" or "short_message".
     */
    @Expose
    @Column(name = "data")
    public String data;

    /**
     * Defaults to 0 in the constructor.
     */
    @Expose
    @SerializedName("parent_touch_id")
    @Column(name = "parent_touch_id")
    public long parentTouchId;

    /**
     * One DateTime.now() value goes into all four times, so a fresh touch is already active and
     * its expiration equals its creation. Queries that require expiration_time > now skip it until
     * the caller moves expirationTime forward.
     */
    public TouchObject() {
        this.lastActionTime = this.activationTime = this.creationTime = this.expirationTime = DateTime.now();
        this.name = "touch";
        this.action = "";
        this.type = TouchTypes.MANUAL;
        this.data = "";
        this.parentTouchId = 0;
    }

    /**
     * Parses the stored string again on each call; every description method checks the result for
     * null before reading keys.
     */
    public JSONObject getData() {
        return Utils.convertToJsonObject(data);
    }

    /**
     * Label shown for this touch in an ItemSelectionDialog, taken from the type's resolved
     * description.
     */
    @Override
    public String getItemName() {
        return type.getDescription();
    }

    /**
     * Narrows the Long row id to int; the PendingIntent builders below also use it as the request
     * code, so different touches get distinct PendingIntents.
     */
    @Override
    public int getItemId() {
        return getId().intValue();
    }

    /**
     * Across all contacts, returns live, unexpired rows of one type whose activation time has
     * already passed.
     */
    public static List<TouchObject> fetchAllValid(TouchObject.TouchTypes touchTypes) {
        return getAllForContact(null, touchTypes, true);
    }

    /**
     * Includes every type and touches that are not active yet, since the activation filter is off.
     */
    public static List<TouchObject> getAllForContact(Long contactId) {
        return getAllForContact(contactId, null, false);
    }

    /**
     * Builds one query step by step: the isValid = 0 and expiration_time > now filters always
     * apply, and a null contactId or touchType simply drops that filter. One captured now serves
     * both time checks, so activation and expiration are judged against the same instant. Results
     * sort by type, then earliest expiration first.
     */
    public static List<TouchObject> getAllForContact(Long contactId, TouchObject.TouchTypes touchType, boolean ignoreNonActiveTouches) {
        DateTime now = DateTime.now();
        From from = new Select().from(TouchObject.class)
                .where(IS_VALID + " = ?", 0)
                .and("expiration_time > ?", now);

        if (contactId != null) {
            from = from.and(CONTACT_ID + " = ?", contactId);
        }

        if (touchType != null) {
            from = from.and("type = ?", touchType);
        }

        if (ignoreNonActiveTouches) {
            from = from.and("activation_time <= ?", now);
        }

        return from
                .orderBy("type ASC, expiration_time ASC")
                .execute();
    }

    /**
     * Scans the contact's live MANUAL touches in query order, earliest expiration first, and
     * returns the first one whose activation falls on today according to DateUtils.isToday;
     * returns null when none match.
     */
    @Nullable
    public static TouchObject getPledgeReminder(Long contactId){
        List<TouchObject> allForContact = getAllForContact(contactId, TouchTypes.MANUAL, false);
        for (TouchObject touchObject: allForContact){
            if (touchObject.isValid == 0 && DateUtils.isToday(touchObject.activationTime)){
                return touchObject;
            }
        }
        return null;
    }

    private static List<TouchObject> getExpiredByContactId(long contactId) {
        DateTime now = DateTime.now();
        return new Select().from(TouchObject.class)
                .where(CONTACT_ID + " = ?", contactId)
                .and("expiration_time <= ?", now.getMillis())
                .or("presented_time < ?", now.withTimeAtStartOfDay())
                .and(IS_VALID + "= ?", 0)
                .execute();
    }

    /**
     * Applies neither the isValid filter nor a time filter and sets no ordering, so it can return
     * an invalidated or expired row. When several rows match, executeSingle gives back just one of
     * them.
     */
    public static TouchObject getTouchByContactAndType(long contactId, TouchTypes type) {
        return new Select().from(TouchObject.class)
                .where(CONTACT_ID + " = ?", contactId)
                .and("type = ?", type)
                .executeSingle();
    }

    /**
     * Returns at once for an empty list, so then no history entry, urgency update or analytics
     * happen. Otherwise the saves, the history entry and the urgency recalculation run inside one
     * database transaction, and analytics are logged after it ends. isUserAction true skips the
     * history entry and all analytics.
     */
    public static void invalidateTouches(Contact contact, List<TouchObject> touches, boolean isUserAction) {
        if (Utils.isEmpty(touches)) {
            return;
        }

        // Read before anything changes so logAnalyticsEvent can tell whether the contact was
        // urgent before this invalidation.
        boolean wasUrgent = contact.isInUrgent();
        // Opens a transaction so every flag change, the history row and the urgency update commit
        // together; an exception before setTransactionSuccessful makes endTransaction roll them
        // all back.
        ActiveAndroid.getDatabase().beginTransactionNonExclusive();
        try {
            for (int i = 0; i < touches.size(); i++) {
                TouchObject touch = touches.get(i);
                // Setting 1 removes the touch from every query here that filters on isValid = 0.
                touch.isValid = 1;
                touch.save();
                // Logs one "Reminder Fulfilled" event for each MANUAL touch in the list, so two
                // manual touches give two events.
                if (!isUserAction && TouchTypes.MANUAL.equals(touch.type)){
                    GAUtils.logEvent(TouchObject.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Reminder Fulfilled");
                }
            }

            if (!isUserAction) {
                ContactPririvikHistory.add(contact.getId());
            }

            // Runs after every touch in the list has been saved and still inside the transaction,
            // so it commits or rolls back with them.
            contact.calculateUrgency();

            // Without this call, endTransaction in the finally block discards all of the changes
            // above.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
            // Sits in the finally block after endTransaction, so it runs whether or not the
            // transaction committed.
            if (!isUserAction) {
                logAnalyticsEvent(contact, wasUrgent);
            }
        }
    }

    /**
     * Logs "Contact Touch'd" under one of two rules. A contact that was urgent needs any of
     * notified, viewed or profile-opened within the last 12 hours. Otherwise the health ratio must
     * be under 0.5 and the profile must have been opened within 12 hours. For example, a
     * non-urgent contact with ratio 0.3 whose profile was opened 5 hours ago logs the event. Joda
     * treats a null instant as now, so a missing timestamp gives 0 hours and passes its check.
     */
    private static void logAnalyticsEvent(Contact contact, boolean wasUrgent) {
        DateTime now = DateTime.now();
        Period periodSinceOpenProfile = new Period(contact.lastProfileViewedTime, now, PeriodType.hours());
        if (wasUrgent) {
            Period periodSinceNotified = new Period(contact.lastNotifiedTime, now, PeriodType.hours());
            Period periodSinceViewed = new Period(contact.lastViewedTime, now, PeriodType.hours());
            // Each period is built in hours only, so getHours() gives its whole length. One of
            // the three timestamps passing the check is enough.
            if (periodSinceNotified.getHours() < 12 || periodSinceViewed.getHours() < 12 || periodSinceOpenProfile.getHours() < 12) {
                GAUtils.logEvent(TouchObject.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Contact Touch'd", contact.id);
            }
        } else if (contact.getHealthRatio() < 0.5F && periodSinceOpenProfile.getHours() < 12) {
            GAUtils.logEvent(TouchObject.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Contact Touch'd", contact.id);
        }
    }

    /**
     * Live, unexpired row of the contact that expires soonest, whether or not it has been
     * activated yet; null when there is none.
     */
    public static TouchObject getTouchWithLeastExpirationTimeByContactId(long contactId) {
        return new Select()
                .from(TouchObject.class)
                .where(CONTACT_ID + " = ?", contactId)
                .and(IS_VALID + " = ?", 0)
                .and("expiration_time > ?", DateTime.now())
                .orderBy("expiration_time ASC")
                .limit(1)
                .executeSingle();
    }

    /**
     * Same as the previous query but also requires activation at or before the same captured now,
     * so touches scheduled for later are skipped.
     */
    public static TouchObject getActiveTouchWithLeastExpirationTimeByContactId(long contactId) {
        DateTime now = DateTime.now();
        return new Select()
                .from(TouchObject.class)
                .where(CONTACT_ID + " = ?", contactId)
                .and(IS_VALID + " = ?", 0)
                .and("expiration_time > ?", now)
                .and("activation_time <= ?", now)
                .orderBy("expiration_time ASC")
                .limit(1)
                .executeSingle();
    }

    /**
     * Deletes the rows outright, whatever their isValid flag or times.
     */
    public static void deleteAllTouchesByContact(Long contactId) {
        new Delete()
                .from(TouchObject.class)
                .where(CONTACT_ID + " = ?", contactId)
                .execute();
    }

    /**
     * Removes only the contact's rows of the given type, live or not.
     */
    public static void deleteAllTouchesByContact(Long contactId, TouchTypes touchType) {
        new Delete()
                .from(TouchObject.class)
                .where(CONTACT_ID + " = ?", contactId)
                .and("type = ?", touchType)
                .execute();
    }

    /**
     * Deletes rows of any listed type across all contacts. The list is joined by Utils.concat
     * straight into the SQL text rather than bound as query arguments.
     */
    public static void deleteAllTouchesByType(TouchTypes... touchType) {
        new Delete()
                .from(TouchObject.class)
                .where("type IN (" + Utils.concat(Arrays.asList(touchType),",",true) + ")")
                .execute();
    }

    /**
     * Defaults isUserAction to false, so the history entry and analytics events do happen.
     */
    public static void archiveMultipleTouches(Contact contact) {
        archiveMultipleTouches(contact, false);
    }

    /**
     * Invalidates every live, unexpired touch of the contact, including ones not active yet; rows
     * that are already expired stay as they are.
     */
    public static void archiveMultipleTouches(Contact contact, boolean isUserAction) {
        invalidateTouches(contact, getAllForContact(contact.getId()), isUserAction);
    }

    /**
     * Suggested message texts for the five types that have a string array; every other type,
     * including those not listed, gets an empty array, never null.
     */
    @Override
    public String[] getMessageArray() {
        String[] messages;
        switch (type) {
            case BIRTHDAY:
                messages = getStringArray(R.array.messages_birthday);
                break;
            case EDUCATION_CHANGE:
                messages = getStringArray(R.array.messages_education_change);
                break;
            case JOB_CHANGE:
                messages = getStringArray(R.array.messages_job_change);
                break;
            case MISSED_CALL:
                messages = getStringArray(R.array.messages_missed_call);
                break;
            case RELATIONSHIP_CHANGE:
                messages = getStringArray(R.array.messages_relationship_change);
                break;
            case IN_FRIENDS_TOWN:
            case FRIEND_IN_TOWN:
            case TIME:
            default:
                messages = new String[]{};
                break;
        }

        return messages;
    }

    @NonNull
    private String[] getStringArray(@ArrayRes int resId) {
        return PririvikApplication.getContext().getResources().getStringArray(resId);
    }

    /**
     * Builds the long, full-name description of the touch. It loads the contact first and returns
     * "" when that row is missing. Each case reads its own JSON keys. Cases that break without
     * returning, and types with no case, end at the final return "".
     */
    public String getLongDescription() {
        Contact contact = Contact.load(contactId);
        if (contact == null) {
            return "";
        }

        String name = contact.name;
        switch (type) {
            case JOB_CHANGE:
                // If "title" is empty, the WorkProfile with the JSON "id" fills in both title and
                // company, replacing any company from the JSON. A title without a company goes to
                // the name-only sentence; for example, title "Engineer" with an empty company
                // fails both earlier checks.
                JSONObject data = getData();
                if (data != null) {
                    String title = data.optString("title");
                    String company = data.optString("company");
                    if (Utils.isEmpty(title)) {
                        Long workProfileId = data.optLong("id");
                        WorkProfile workProfile = WorkProfile.fetchById(workProfileId);
                        if (workProfile != null) {
                            title = workProfile.title;
                            company = workProfile.company;
                        }
                    }
                    String fromDate = data.optString("from_date");
                    if (Utils.isNotEmpty(title) && Utils.isNotEmpty(company)) {
                        return getString(R.string.job_change_long_1, name, title, company) + (Utils.isNotEmpty(fromDate) ? " " + getString(R.string.job_change_long_4, fromDate) : "");
                    } else if (Utils.isNotEmpty(company)) {
                        return getString(R.string.job_change_long_2, name, company) + (Utils.isNotEmpty(fromDate) ? " " + getString(R.string.job_change_long_4, fromDate) : "");
                    } else {
                        return getString(R.string.job_change_long_3, name);
                    }
                }
                break;
            // data was declared in the JOB_CHANGE case, and a switch body is one scope, so this
            // and later cases assign to it without declaring it again.
            case EDUCATION_CHANGE:
                data = getData();
                if (data != null) {
                    String degree = data.optString("title");
                    String school = data.optString("institution");
                    if (Utils.isEmpty(degree)) {
                        Long educationProfileId = data.optLong("id");
                        EducationProfile educationProfile = EducationProfile.fetchById(educationProfileId);
                        if (educationProfile != null) {
                            degree = educationProfile.title;
                            school = educationProfile.institution;
                        }
                    }

                    // Sentences are tried in order: degree and school together, degree alone,
                    // school alone, then the name only.
                    if (Utils.isNotEmpty(degree, school)) {
                        return getString(R.string.education_change_long_1, name, degree, school);
                    } else if (Utils.isNotEmpty(degree)) {
                        return getString(R.string.education_change_long_2, name, degree);
                    } else if (Utils.isNotEmpty(school)) {
                        return getString(R.string.education_change_long_3, name, school);
                    } else {
                        return getString(R.string.education_change_long_4, name);
                    }
                }
                break;
            case RELATIONSHIP_CHANGE:
                UserProfile userProfile = contact.getUserProfile();
                if (userProfile != null && userProfile.maritalStatus != null) {
                    return getString(R.string.relationship_change_long, name, userProfile.maritalStatus.getName());
                }
                break;
            // yearsDiff moves the birthday into the current year for the human-readable text. The
            // same shift, applied backwards to today, gives diff, the days from today to the
            // birthday: two days ahead gives 2, two days ago gives -2. The condition at the next
            // step holds exactly when diff is 0 or more, so a birthday today reads as upcoming and
            // yesterday or earlier as past.
            case BIRTHDAY:
                data = getData();
                if (data != null) {
                    String bDayStr = data.optString("birthday");
                    LocalDate birthday = DateUtils.parseDate(bDayStr);
                    if (birthday != null) {
                        int yearsDiff = LocalDate.now().getYear() - birthday.getYear();
                        String bDay = Utils.humanTimeBefore(birthday.plusYears(yearsDiff).toDateTimeAtStartOfDay(), false).toLowerCase();
                        int diff = Days.daysBetween(DateTime.now().toLocalDate().minusYears(yearsDiff), birthday).getDays();
                        if (diff >= -1 && diff != -1) {
                            return getString(R.string.birthday_is_long, name, bDay);
                        } else {
                            return getString(R.string.birthday_was_long, name, bDay);
                        }
                    }
                }
                break;
            case MISSED_CALL:
                data = getData();
                if (data != null) {
                    String callTimeStr = data.optString("call_time");
                    if (Utils.isNotEmpty(callTimeStr)) {
                        // A call time that is missing or does not parse falls through to the
                        // sentence without a time.
                        DateTime callTime = DateUtils.parseDateTime(callTimeStr, "yyyy-MM-dd HH:mm:ss");
                        if (callTime != null) {
                            return getString(R.string.missed_call_long_1, name, humanTimeBeforeInTime(callTime));
                        }
                    }
                }
                return getString(R.string.missed_call_long_2, name);
            case TIME:
                // -1 marks a contact never reached. A contact reached within the bucket size in
                // days gets only the first sentence. Otherwise the bucket phrase is appended; for
                // example, a bucket of 14 days with a last contact 20 days ago appends "2 weeks".
                int diffTime = -1;
                String timeContact;
                if (contact.lastTimeContacted != null) {
                    timeContact = getString(R.string.time_long_1, contact.getFirstName(), humanTimeBefore(contact.lastTimeContacted));
                    diffTime = Days.daysBetween(contact.lastTimeContacted, DateTime.now()).getDays();
                } else {
                    timeContact = getString(R.string.time_long_2, contact.getFirstName());
                }
                if (diffTime != -1 && diffTime <= contact.getBucketSizeInt()) {
                    return timeContact;
                } else {
                    return timeContact + " " + getString(R.string.time_long_3, getContactBucketInfo(contact));
                }
            case FRIEND_IN_TOWN:
                data = getData();
                String friendInTownLocation = null;
                // A present key with an empty value still appends the location sentence, with an
                // empty location.
                if (data != null && data.has("location")) {
                    friendInTownLocation = data.optString("location");
                }

                return getString(R.string.friend_in_town_long_1, name) +
                        (friendInTownLocation != null ? " " + getString(R.string.friend_in_town_long_2, friendInTownLocation) : "");
            case IN_FRIENDS_TOWN:
                data = getData();
                String inFriendsTownLocation = null;
                if (data != null && data.has("location")) {
                    inFriendsTownLocation = data.optString("location");
                }

                return getString(R.string.in_friends_town_long_1, name) +
                        (inFriendsTownLocation != null ? " " + getString(R.string.in_friends_town_long_2, inFriendsTownLocation) : "");

            case JOB_ANNIVERSARY:
                data = getData();
                if (data != null) {
                    // Here the keys are "fromDate" and "wid". When the date string is empty, the
                    // WorkProfile supplies both start date and company. The year count is calendar
                    // years: started three calendar years ago gives 3 and the plural phrase, one
                    // year gives the singular phrase, and 0 adds nothing and leaves a trailing
                    // space.
                    LocalDate fromDate = null;

                    String fromDateStr = data.optString("fromDate");
                    String company = data.optString("company");
                    if (Utils.isEmpty(fromDateStr)) {
                        Long wid = data.optLong("wid");

                        WorkProfile workProfile = WorkProfile.fetchById(wid);
                        if (workProfile != null) {
                            fromDate = workProfile.fromDate;
                            company = workProfile.company;
                        }
                    } else {
                        fromDate = DateUtils.parseDate(fromDateStr);
                    }

                    String description = getString(R.string.job_anniversary_long_1, name) + " ";
                    if (fromDate != null) {
                        int yearsDiff = LocalDate.now().getYear() - fromDate.getYear();

                        if (yearsDiff > 0) {
                            description += yearsDiff > 1 ? getString(R.string.job_anniversary_long_2, yearsDiff) : getString(R.string.job_anniversary_long_3);
                        }
                    } else {
                        description += getString(R.string.job_anniversary_long_4);
                    }

                    return description + (Utils.isNotEmpty(company) ? " " + getString(R.string.job_anniversary_long_5, company) : "");
                }
                break;
            case RESIDENCE_CHANGE:
                String description = getString(R.string.residence_change_long_1, name);
                data = getData();
                if (data != null) {
                    // optString returns an empty string for a missing key, so both values always
                    // reach the format call.
                    String current = data.optString("current");
                    String old = data.optString("old");
                    description += " " + getString(R.string.residence_change_long_2, current, old);
                }
                return description;
            case SEVERE_WEATHER:
                data = getData();
                if (data != null && Utils.isNotEmpty(data.optString("weather_condition"))) {
                    description = getString(R.string.severe_weather_long_1, name, data.optString("weather_condition"));
                } else {
                    description = getString(R.string.severe_weather_long_2, name);
                }
                
                // The location comes from the contact's resolved user id, not from the touch data;
                // it is appended only when a current location exists.
                Location currentLocation = Location.fetchLocationByTypeAndUser(contact.resolvedUserId, LocationType.CURRENT);
                if (currentLocation != null) {
                    description = description + " " + getString(R.string.severe_weather_long_3, currentLocation.getLabel());
                }
                return description;
            case PUBLIC_HOLIDAY:
                data = getData();
                if (data != null && data.has("name") && Utils.isNotEmpty(data.optString("name"))) {
                    return getString(R.string.public_holiday_long_1, name, data.optString("name"));
                } else {
                    return getString(R.string.public_holiday_long_2, name);
                }
            case MANUAL:
                data = getData();
                description = getString(R.string.manual_long_1);
                // Timing is added only when data and both times are non-null. A touch not yet
                // active names its activation time, and an active unexpired one names its
                // expiration. The custom text is appended directly, with no space.
                if (data != null && activationTime != null && expirationTime != null) {
                    if (activationTime.isAfter(DateTime.now())) {
                        description = description + " " + getString(R.string.manual_long_2, Utils.manualTouchString(activationTime));
                    } else if (expirationTime.isAfter(DateTime.now())) {
                        description = description + " " + getString(R.string.manual_long_3, Utils.manualTouchString(expirationTime));
                    }
                    if (data.has("text") && Utils.isNotEmpty(data.optString("text"))) {
                        return description + getString(R.string.manual_long_4, data.optString("text"));
                    }
                }
                return description;
            case SENTIMENTAL_STATUS:
                data = getData();
                // With no data or no "sentimental_status" key, the same sentence is formatted with
                // an empty status.
                if (data != null && data.has("sentimental_status")) {
                    String sentimentalStatus = data.optString("sentimental_status");
                    if (sentimentalStatus != null) {
                        return getString(R.string.sentimental_status_long, name, sentimentalStatus);
                    }
                }
                return getString(R.string.sentimental_status_long, name, "");
            case TEXT_MESSAGE:
                data = getData();
                // Appends the short message after ": " when present; otherwise the sentence ends
                // after the name.
                description = getString(R.string.text_message_long, name);
                if (data != null) {
                    String shortMessage = data.optString("short_message");
                    if (Utils.isNotEmpty(shortMessage)) {
                        return description + ": " + shortMessage;
                    }
                }
                return description;
            case REFERRAL:
                return getString(R.string.referral_long, name);
        }
        return "";
    }

    /**
     * Loads the contact again on each call and returns its full name as the notification title.
     */
    public String getNotificationTitle() {
        Contact contact = Contact.load(contactId);
        return contact.name;
    }

    /**
     * Short one-line notification text per type; only BIRTHDAY uses the contact name and only
     * PUBLIC_HOLIDAY reads the touch data. Types without a case, such as FRIEND_NEARBY, return "".
     */
    public String getContentNotificationDescription() {
        Contact contact = Contact.load(contactId);
        String name = contact.name;
        String description = "";
        switch (type) {
            case JOB_CHANGE:
                description = getString(R.string.job_change_short_notif);
                break;
            case EDUCATION_CHANGE:
                description = getString(R.string.education_change_short_notif);
                break;
            case RELATIONSHIP_CHANGE:
                description = getString(R.string.relationship_change_short_notif);
                break;
            case BIRTHDAY:
                description = getString(R.string.birthday_short_notif, name);
                break;
            case MISSED_CALL:
                description = getString(R.string.missed_call_short_notif);
                break;
            case TIME:
                description = getString(R.string.time_short_notif);
                break;
            case FRIEND_IN_TOWN:
                description = getString(R.string.friend_in_town_short_notif);
                break;
            case IN_FRIENDS_TOWN:
                description = getString(R.string.in_friends_town_short_notif);
                break;
            case JOB_ANNIVERSARY:
                description = getString(R.string.job_anniversary_short_notif);
                break;
            case RESIDENCE_CHANGE:
                description = getString(R.string.residence_change_short_notif);
                break;
            case SEVERE_WEATHER:
                description = getString(R.string.severe_weather_short_notif);
                break;
            case PUBLIC_HOLIDAY:
                JSONObject data = getData();
                if (data != null && data.has("name") && Utils.isNotEmpty(data.optString("name"))) {
                    description = getString(R.string.public_holiday_short_notif_1, data.optString("name"));
                } else {
                    description = getString(R.string.public_holiday_short_notif_2);
                }
                break;
            case MANUAL:
                description = getString(R.string.manual_short_notif);
                break;
            case SENTIMENTAL_STATUS:
                description = getString(R.string.sentimental_status_short_notif);
                break;
            case TEXT_MESSAGE:
                description = getString(R.string.text_message_short_notif);
                break;
            case REFERRAL:
                description = getString(R.string.referral_short_notif);
                break;
        }

        return description;
    }

    /**
     * Expanded notification text built around the contact's first name. Cases that set description
     * and break return it at the end. Cases that only break, such as SENTIMENTAL_STATUS without
     * its key, TEXT_MESSAGE without a message, or a JOB_ANNIVERSARY with no usable start year,
     * return "".
     */
    public String getBigNotificationDescription() {
        Contact contact = Contact.load(contactId);
        String firstName = contact.getFirstName();
        String description = "";
        JSONObject data;
        switch (type) {
            case JOB_CHANGE:
                data = getData();
                if (data != null) {
                    String title = data.optString("title");
                    String company = data.optString("company");
                    if (Utils.isEmpty(title)) {
                        // This path reads "wid", not "id" as getLongDescription does. A found
                        // profile formats its own title and company and leaves the switch,
                        // skipping the from-date suffix.
                        Long workProfileId = data.optLong("wid");
                        WorkProfile workProfile = WorkProfile.fetchById(workProfileId);
                        if (workProfile != null) {
                            description = getString(R.string.job_change_long_notif_1, firstName,  workProfile.title, workProfile.company);
                            break;
                        }
                    }
                    String fromDate = data.optString("from_date");
                    if (Utils.isNotEmpty(fromDate)) {
                        // The suffix is concatenated with no separating space, so any spacing
                        // comes from the string resource.
                        fromDate = getString(R.string.job_change_long_notif_2, fromDate);
                    } else {
                        fromDate = "";
                    }
                    if (Utils.isNotEmpty(title) && Utils.isNotEmpty(company)) {
                        description = getString(R.string.job_change_long_notif_3, firstName, title, company) + fromDate;
                        break;
                    } else if (Utils.isNotEmpty(company)) {
                        description = getString(R.string.job_change_long_notif_4, firstName, company) + fromDate;
                        break;
                    } else {
                        description = getString(R.string.job_change_long_notif_5, firstName);
                        break;
                    }
                }
                // Reached only when the touch has no parseable data.
                description = getString(R.string.job_change_long_notif_6, firstName);
                break;
            case EDUCATION_CHANGE:
                data = getData();
                if (data != null) {
                    String degree = data.optString("title");
                    String school = data.optString("institution");
                    if (Utils.isEmpty(degree)) {
                        Long educationProfileId = data.optLong("id");
                        EducationProfile educationProfile = EducationProfile.fetchById(educationProfileId);
                        if (educationProfile != null) {
                            degree = educationProfile.title;
                            school = educationProfile.institution;
                        }
                    }

                    // The degree part is appended with no space and the school part after a space,
                    // so the resources carry the remaining punctuation.
                    return getString(R.string.education_change_long_notif_1, firstName) +
                           (Utils.isNotEmpty(degree) ? getString(R.string.education_change_long_notif_2, degree) : "") +
                           (Utils.isNotEmpty(school) ? " " + getString(R.string.education_change_long_notif_3, school) : "");
                }
                return getString(R.string.education_change_long_notif_4, firstName);
            case RELATIONSHIP_CHANGE:
                UserProfile userProfile = contact.getUserProfile();
                if (userProfile != null && userProfile.maritalStatus != null) {
                    return getString(R.string.relationship_change_long_notif_1, firstName, userProfile.maritalStatus.getName());
                }
                return getString(R.string.relationship_change_long_notif_2, firstName);
            case BIRTHDAY:
                return getString(R.string.birthday_long_notif, firstName);
            case MISSED_CALL:
                return getString(R.string.missed_call_long_notif, firstName);
            case TIME:
                if (contact.lastTimeContacted != null) {
                    return getString(R.string.time_long_notif_1, humanTimeBefore(contact.lastTimeContacted));
                }
                return getString(R.string.time_long_notif_2);
            case FRIEND_IN_TOWN:
                data = getData();
                String friendInTownLocation = null;
                if (data != null && data.has("location")) {
                    friendInTownLocation = data.optString("location");
                }

                return getString(R.string.friend_in_town_long_notif_1, firstName) +
                        (Utils.isNotEmpty(friendInTownLocation) ? " " + getString(R.string.friend_in_town_long_notif_2, friendInTownLocation) : "");
            case IN_FRIENDS_TOWN:
                data = getData();
                String inFriendsTownLocation = null;
                if (data != null && data.has("location")) {
                    inFriendsTownLocation = data.optString("location");
                }

                // Always appends a second clause: the location when it is non-empty, otherwise a
                // generic phrase.
                String inFriendsTownDescription = getString(R.string.in_friends_town_long_notif_1, firstName) + " ";
                inFriendsTownDescription += Utils.isNotEmpty(inFriendsTownLocation) ?
                        getString(R.string.in_friends_town_long_notif_2, inFriendsTownLocation) : getString(R.string.in_friends_town_long_notif_3);
                return inFriendsTownDescription;
            case JOB_ANNIVERSARY:
                data = getData();
                if (data != null) {
                    // Reads only the WorkProfile found by "wid" and ignores any date or company in
                    // the JSON. A null start date or a year count of 0 or less breaks out and
                    // returns "". A count of 2 or more uses the numbered phrase, and exactly 1
                    // uses the singular one.
                    Long wid = data.optLong("wid");
                    WorkProfile workProfile = WorkProfile.fetchById(wid);
                    if (workProfile != null && Utils.isNotEmpty(workProfile.company)) {
                        LocalDate fromDate = workProfile.fromDate;
                        if (fromDate == null) break;

                        int yearsDiff = LocalDate.now().getYear() - fromDate.getYear();
                        if (yearsDiff <= 0) break;

                        return yearsDiff > 1 ?
                                getString(R.string.job_anniversary_long_notif_1, yearsDiff, workProfile.company) :
                                getString(R.string.job_anniversary_long_notif_2, workProfile.company);
                    }
                    return getString(R.string.job_anniversary_long_notif_3, firstName);
                }
                return getString(R.string.job_anniversary_long_notif_3, firstName);
            case RESIDENCE_CHANGE:
                data = getData();
                if (data != null) {
                    // Only the new residence is named; "old" is not read here.
                    String current = data.optString("current");
                    return getString(R.string.residence_change_long_notif_1, current);
                }
                return getString(R.string.residence_change_long_notif_2);
            case SEVERE_WEATHER:
                data = getData();
                if (data != null && Utils.isNotEmpty(data.optString("weather_condition"))) {
                    // The raw condition text itself becomes the description, without a resource
                    // wrapper.
                    description = data.optString("weather_condition");
                } else {
                    description = getString(R.string.severe_weather_long_notif_1);
                }
                
                Location currentLocation = Location.fetchLocationByTypeAndUser(contact.resolvedUserId, LocationType.CURRENT);
                if (currentLocation != null) {
                    description = description + " " + getString(R.string.severe_weather_long_notif_2, currentLocation.getLabel());
                }
                return description;
            case PUBLIC_HOLIDAY:
                data = getData();
                if (data != null && data.has("name") && Utils.isNotEmpty(data.optString("name"))) {
                    return getString(R.string.public_holiday_long_notif_1, firstName, data.optString("name"));
                } else {
                    return getString(R.string.public_holiday_long_notif_2, firstName);
                }
            case MANUAL:
                data = getData();
                if (data != null && data.has("text") && Utils.isNotEmpty(data.optString("text"))) {
                    // A MANUAL touch with custom text shows that text unchanged as the
                    // notification body.
                    return data.optString("text");
                } else {
                    return getString(R.string.manual_long_notif);
                }
            case SENTIMENTAL_STATUS:
                data = getData();
                if (data != null && data.has("sentimental_status")) {
                    String sentimentalStatus = data.optString("sentimental_status");
                    if (Utils.isNotEmpty(sentimentalStatus)) {
                        return getString(R.string.sentimental_status_long_notif_1, sentimentalStatus);
                    } else {
                        return getString(R.string.sentimental_status_long_notif_2);
                    }
                }
                break;
            case TEXT_MESSAGE:
                data = getData();
                if (data != null) {
                    String shortMessage = data.optString("short_message");
                    if (Utils.isNotEmpty(shortMessage)) {
                        description = getString(R.string.text_message_long_notif, shortMessage);
                    }
                }
                break;
            case REFERRAL:
                description = getString(R.string.referral_long_notif, firstName);
                break;
        }
        return description;
    }

    /**
     * Where tapping the notification leads: MISSED_CALL opens the call dialog, and the other
     * listed types open messaging for this one contact. A null type or a type with no case, such
     * as FRIEND_NEARBY, returns null.
     */
    @Nullable
    public Intent getIntent(Context context) {
        Intent intent = null;
        if (type == null) {
            return null;
        }

        switch (type) {
            case JOB_CHANGE:
            case EDUCATION_CHANGE:
            case RELATIONSHIP_CHANGE:
            case BIRTHDAY:
            case TIME:
            case FRIEND_IN_TOWN:
            case IN_FRIENDS_TOWN:
            case JOB_ANNIVERSARY:
            case RESIDENCE_CHANGE:
            case SEVERE_WEATHER:
            case PUBLIC_HOLIDAY:
            case MANUAL:
            case SENTIMENTAL_STATUS:
            case TEXT_MESSAGE:
            case REFERRAL:
                intent = MessagingActivity.MessagingActivityIntent.getIntentToStartWithTouchObjectForSingleContact(context, this, BaseCommunicationActivity.ComingFrom.NOTIFICATION);
                break;
            case MISSED_CALL:
                intent = getCallingActivityIntent(context);
                break;
        }
        return intent;
    }

    /**
     * The opposite mapping of getIntent: most types get a call-dialog action, while MISSED_CALL
     * gets messaging with the dismiss action. FLAG_UPDATE_CURRENT with this touch's request code
     * replaces the extras of an existing matching PendingIntent instead of creating another.
     */
    @Nullable
    public PendingIntent getPositivePendingIntent(Context context) {
        PendingIntent contentIntent = null;
        if (type == null){
            return null;
        }

        switch (type) {
            case JOB_CHANGE:
            case EDUCATION_CHANGE:
            case RELATIONSHIP_CHANGE:
            case BIRTHDAY:
            case TIME:
            case FRIEND_IN_TOWN:
            case IN_FRIENDS_TOWN:
            case JOB_ANNIVERSARY:
            case RESIDENCE_CHANGE:
            case SEVERE_WEATHER:
            case PUBLIC_HOLIDAY:
            case MANUAL:
            case SENTIMENTAL_STATUS:
            case TEXT_MESSAGE:
            case REFERRAL:
                contentIntent = PendingIntent.getActivity(context, getItemId(), getCallingActivityIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case MISSED_CALL:
                Intent i = MessagingActivity.MessagingActivityIntent.getIntentToStartWithTouchObjectForSingleContact(context, this, BaseCommunicationActivity.ComingFrom.NOTIFICATION);
                i.setAction("ACTION_DISMISS_URGENT_NOTIFICATION");
                contentIntent = PendingIntent.getActivity(context, getItemId(), i, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }
        return contentIntent;
    }

    /**
     * Matches getPositivePendingIntent: call icon when the action calls, message icon for
     * MISSED_CALL, and 0 for a null or unlisted type.
     */
    @DrawableRes
    public int getPositiveActionIcon() {
        int positiveIcon = 0;
        if (type == null){
            return positiveIcon;
        }
        switch (type) {
            case JOB_CHANGE:
            case EDUCATION_CHANGE:
            case RELATIONSHIP_CHANGE:
            case BIRTHDAY:
            case TIME:
            case FRIEND_IN_TOWN:
            case IN_FRIENDS_TOWN:
            case JOB_ANNIVERSARY:
            case RESIDENCE_CHANGE:
            case SEVERE_WEATHER:
            case PUBLIC_HOLIDAY:
            case MANUAL:
            case SENTIMENTAL_STATUS:
            case TEXT_MESSAGE:
            case REFERRAL:
                positiveIcon = R.drawable.notification_call;
                break;
            case MISSED_CALL:
                positiveIcon = R.drawable.notification_message;
                break;
        }
        return positiveIcon;
    }

    /**
     * Opens SetReminderActivity for this contact. It shares its request code with the positive and
     * neutral intents but targets a different activity, so Android keeps them as separate
     * PendingIntents.
     */
    public PendingIntent getNegativePendingIntent(Context context) {
        Intent notIntent = new Intent(context, SetReminderActivity.class);
        notIntent.putExtra("CONTACT_ID", contactId);
        notIntent.setAction("ACTION_DISMISS_URGENT_NOTIFICATION");
        return PendingIntent.getActivity(context, getItemId(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @DrawableRes
    public int getNegativeActionIcon() {
        return R.drawable.notification_reminder;
    }

    /**
     * Opens the main tabs screen with the dismiss action set and passes no contact.
     */
    @Nullable
    public PendingIntent getNeutralPendingIntent(Context context) {
        Intent notIntent = new Intent(context, MainTabsActivity.class);
        notIntent.setAction("ACTION_DISMISS_URGENT_NOTIFICATION");
        return PendingIntent.getActivity(context, getItemId(), notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @DrawableRes
    public int getNeutralActionIcon() {
        return R.drawable.notification_more;
    }

    /**
     * Carries both action names joined by "|" in one action string, together with the contact id.
     */
    private Intent getCallingActivityIntent(Context context) {
        Intent notIntent = new Intent(context, NotificationDialogActivity.class);
        notIntent.putExtra("CONTACT_ID", contactId);
        notIntent.setAction("ACTION_CALL_DIALOG|ACTION_DISMISS_URGENT_NOTIFICATION");
        return notIntent;
    }

    /**
     * Phrase for how long ago a date was, counted in calendar days: 0 gives "since today", 1
     * "since yesterday", and -1 (tomorrow) "". Otherwise it picks the largest non-zero unit of the
     * period since that day's start and adds one when the next smaller field is past half. For
     * example, 20 days is 2 weeks 6 days, so 2 + 1 gives "in the past 3 weeks", and 1 year 8
     * months gives "2 years".
     */
    private String humanTimeBefore(DateTime date) {
        if (date == null) {
            return null;
        }
        Period diff = new Period(date.withTimeAtStartOfDay(), DateTime.now());
        int ts = Days.daysBetween(date.toLocalDate(), DateTime.now().toLocalDate()).getDays();
        if (ts == 0){
            return "since today";
        }

        if (ts == 1) {
            return "since yesterday";
        }
        if (ts == -1) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("in the past ");
        int count = ts;
        if (diff.getYears() > 0) {
            count = diff.getYears() + (diff.getMonths() > 6 ? 1 : 0);
            sb.append(getCountString(count)).append(" year");
        } else if (diff.getMonths() > 0) {
            count = diff.getMonths() + (diff.getWeeks() > 2 ? 1 : 0);
            sb.append(getCountString(count)).append(" month");
        } else if (diff.getWeeks() > 0) {
            count = diff.getWeeks() + (diff.getDays() > 3 ? 1 : 0);
            sb.append(getCountString(count)).append(" week");
        } else if (diff.getDays() > 0) {
            count = diff.getDays() + (diff.getHours() > 12 ? 1 : 0);
            sb.append(getCountString(count)).append(" day");
        }
        // The plural "s" follows the rounded count, so a count of 1 stays singular.
        if (count > 1) {
            sb.append("s");
        }
        return sb.toString();
    }

    /**
     * Returns "" for a count of 1 so the unit word stands alone.
     */
    private String getCountString(int count) {
        return count > 1 ? String.valueOf(count) : "";
    }

    /**
     * Turns the contact's bucket size in days into a phrase, dividing with integer truncation. For
     * example, 5 gives "5 days", 14 gives "2 weeks", 29 gives "4 weeks", 45 gives "month", 200
     * gives "quarter" (200 / 120 = 1) and 730 gives "2 years".
     */
    private String getContactBucketInfo(Contact contact) {
        int bucketSize = contact.getBucketSizeInt();
        int amount;

        StringBuilder contactBucketInfo = new StringBuilder();
        if (bucketSize < 7) {
            amount = bucketSize;
            contactBucketInfo.append(getScheduleTimeString(amount)).append("day");
        } else if (bucketSize < 30) {
            amount = bucketSize / 7;
            contactBucketInfo.append(getScheduleTimeString(amount)).append("week");
        } else if (bucketSize < 120) {
            amount = bucketSize / 30;
            contactBucketInfo.append(getScheduleTimeString(amount)).append("month");
        } else if (bucketSize < 365) {
            amount = bucketSize / 120;
            contactBucketInfo.append(getScheduleTimeString(amount)).append("quarter");
        } else {
            amount = bucketSize / 365;
            contactBucketInfo.append(getScheduleTimeString(amount)).append("year");
        }

        if (amount > 1) contactBucketInfo.append("s");

        return contactBucketInfo.toString();
    }

    /**
     * Includes the trailing space so the unit can follow directly; a single unit gets no number.
     */
    private String getScheduleTimeString(int amount) {
        return amount > 1 ? amount + " " : "";
    }

    /**
     * Compact age such as "45s", "12m", "3h", "5d" or "2w", truncated to whole units; for example,
     * 90 minutes gives 5400 / 3600 = "1h". Ages of 30 days or more match no branch and give "".
     */
    private String humanTimeBeforeInTime(DateTime date) {
        if (date == null) {
            return null;
        }
        long deltaMS = DateTime.now().getMillis() - date.getMillis();
        StringBuilder sb = new StringBuilder();

        // Whole seconds; every branch that uses it covers under 30 days, about 2.6 million
        // seconds, well inside the int range.
        int diff = (int) (deltaMS / 1000);
        if (deltaMS < MILLIS_IN_MINUTE){
            sb.append(diff).append('s');
        } else if (deltaMS < MILLIS_IN_HOUR){
            sb.append(diff / 60).append('m');
        } else if (deltaMS < MILLIS_IN_DAY){
            sb.append(diff / 3600).append('h');
        } else if (deltaMS < MILLIS_IN_WEEK){
            sb.append(diff / 86400).append('d');
        } else if (deltaMS < MILLIS_IN_MONTH) {
            sb.append(diff / 604800).append('w');
        }

        return sb.toString();
    }

    @Override
    public int compareTo(@NonNull TouchObject another) {
        // Lower priority numbers order first, so MANUAL (0) leads and MISSED_CALL (1) precedes
        // BIRTHDAY (2). Equal priorities yield 0.
        return Integer.compare(type.getPriority(), another.type.getPriority());
    }

    /**
     * Each constant gives a sort priority, a relevance span in days, a label string, an icon and a
     * big-picture drawable, which is 0 for every constant. Several constants share a priority, so
     * compareTo ranks them as equal.
     */
    public enum TouchTypes {
        BIRTHDAY(2, 3.0f, R.string.birthday_short, R.drawable.touch_birthday, 0),
        JOB_ANNIVERSARY(5, 37.0f, R.string.job_anniversary_short, R.drawable.touch_job, 0),
        JOB_CHANGE(5, 30.0f, R.string.job_change_short, R.drawable.touch_job, 0),
        RESIDENCE_CHANGE(5, 30.0f, R.string.residence_change_short, R.drawable.touch_home, 0),
        RELATIONSHIP_CHANGE(3, 30.0f, R.string.relationship_change_short, R.drawable.touch_relationship, 0),
        EDUCATION_CHANGE(5, 30.0f, R.string.education_change_short, R.drawable.touch_education, 0),
        FRIEND_IN_TOWN(2, 0.5f, R.string.friend_in_town_short, R.drawable.touch_friend_nearby, 0),
        IN_FRIENDS_TOWN(2, 0.5f, R.string.in_friends_town_short, R.drawable.touch_friend_nearby, 0),
        FRIEND_NEARBY(3, 0.125f, R.string.friend_nearby_short, R.drawable.touch_friend_nearby, 0),
        SEVERE_WEATHER(3, 1.0f, R.string.severe_weather_short, R.drawable.touch_crisis, 0),
        PUBLIC_HOLIDAY(4, 2.0f, R.string.public_holiday_short, R.drawable.touch_calendar, 0),
        TIME(4, -1.0f, R.string.time_short, R.drawable.touch_time, 0),
        MANUAL(0, 1.0f, R.string.manual_short, R.drawable.touch_reminder, 0),
        SENTIMENTAL_STATUS(4, 3.0f, R.string.sentimental_status_short, R.drawable.touch_sentiment, 0),
        MISSED_CALL(1, 0.25f, R.string.missed_call_short, R.drawable.touch_missed_call, 0),
        TEXT_MESSAGE(1, 0.25f, R.string.text_message_short, R.drawable.touch_message, 0),
        REFERRAL(1, 2.0f, R.string.referral_short, R.drawable.touch_referral, 0);

        private final int priority;
        /**
         * Relevance span in whole hours, derived from the days argument.
         */
        private final int duration;
        private final String description;
        private final int imgResId;
        private final int bigPictureResId;

        /**
         * The label is resolved once, when the enum class first loads, so the application context
         * has to be available by then and the text stays fixed for the life of the process.
         */
        TouchTypes(int priority, float days, @StringRes int resId, @DrawableRes int imgResId, @DrawableRes int bigPicture) {
            this.priority = priority;
            // Rounds days times 24 to whole hours: FRIEND_NEARBY 0.125 gives 3, MISSED_CALL 0.25
            // gives 6, BIRTHDAY 3 gives 72, JOB_ANNIVERSARY 37 gives 888, and TIME -1 gives -24.
            this.duration = Math.round(days * DateTimeConstants.HOURS_PER_DAY);
            this.description = PririvikApplication.getContext().getString(resId);
            this.imgResId = imgResId;
            this.bigPictureResId = bigPicture;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Returns the span in hours, not days.
         */
        public int getRelevanceDuration() {
            return duration;
        }

        public String getDescription() {
            return description;
        }

        public int getIcon() {
            return imgResId;
        }

        public int getBigPicture() {
            return bigPictureResId;
        }
    }
}
