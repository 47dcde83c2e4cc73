/*
 * Stores each of the current user's address-book contacts as an ActiveAndroid row in the contacts
 * table, and offers static query builders that select them by address-book id or lookup key, by
 * active touches and urgency, by notification schedule, by location, by soundex name match, and by
 * tags and filters. Most queries are limited to PririvikApplication.getSuperUserId() and return
 * null or an empty list when that id is null. Instance methods derive display values from
 * comma-separated text columns and compute a bucket status and an urgency score from bucket size,
 * touches and AppSettings; calculateUrgency saves that score. manualReplenishment records an
 * interaction by archiving touches, updating last-contact fields, saving, adding history and
 * optionally posting ContactsProcessedEvent. Boolean settings are kept as 0/1 integer columns
 * behind boolean accessors.
 */
package com.pririvik.app.model.online;

import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.SoundEx;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.dtos.ABContact;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.enums.Filter;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.offline.ContactHistory;
import com.pririvik.app.model.offline.ContactNameSoundex;
import com.pririvik.app.model.offline.ContactPririvikHistory;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.Equal;
import com.pririvik.app.util.LocaleUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Rows use _id as the local key. The separate id column is only tested here for NULL or NOT NULL
 * by fetchUnregistered and fetchNeedsSync, so it is a second identifier distinct from _id.
 */
@Table(name = "contacts", id = "_id")
public class Contact extends BaseUserModel implements Comparable<Contact>, SociableNotification {

    private static final String BUCKET_SIZE = "bucket_size";
    /**
     * Column name shared by the is_valid field's serialized name and the query strings in
     * fetchByAddressBookId and markDeletedExcept, so renaming the column means changing it here as
     * well.
     */
    private static final String IS_VALID = "is_valid";

    /**
     * Weights summed by calculateUrgency. urgentQuery sorts urgency ascending, so a component with
     * a negative weight moves a contact toward the top as its input grows, while positive weights
     * push it down.
     */
    private static final float RELEVANCE_DURATION_MULTIPLIER = -6;
    private static final float CONTACT_PRIORITY_MULTIPLIER = 2;
    private static final float TYPE_PRIORITY_MULTIPLIER = 3;
    private static final float EXPIRATION_MULTIPLIER = -5;
    private static final float RELATIONSHIP_HEALTH_MULTIPLIER = 1;
    private static final float STACKING_MULTIPLIER = -4;

    /**
     * Read by fetchByOldBucketSizeQuery, which only picks rows where this is above 0 and lbat
     * falls within the last day.
     */
    @Column(name = "old_bucket_size")
    public float oldBucketSize;

    /**
     * Written only through setLastBucketAdjustedTime, which first moves the current value into
     * previousToLastBucketAdjustedTime.
     */
    @Column(name = "lbat")
    private DateTime lastBucketAdjustedTime;

    @Column(name = "plbat")
    private DateTime previousToLastBucketAdjustedTime;

    /**
     * Length of the contact's bucket in days. getBucketStatus subtracts elapsed days from its
     * rounded value, and getFrequencyBucket maps it to a rank from 0 to 4.
     */
    @Column(name = "bucket_size")
    public float bucketSize;

    @Column(index = true, name = "name")
    @Expose
    public String name;

    @Column(name = "first_interaction")
    public LocalDate firstInteraction;

    @Column(name = "last_time_contacted")
    public DateTime lastTimeContacted;

    /**
     * Initialised to the construction time, so a freshly built Contact already has a processed
     * time before it is stored.
     */
    @Column(name = "last_processed_time")
    public DateTime lastProcessedTime = DateTime.now();

    /**
     * Stored as 0/1 and set together with wasNearByTime by setNearby; fetchAllRecentlyNear needs
     * both the flag and a time within two hours.
     */
    @Column(name = "was_nearby")
    private int wasNearBy;

    @Column(name = "was_nearby_time")
    private DateTime wasNearByTime;

    @Column(name = "notification_time")
    public DateTime notificationTime;

    /**
     * Compared with the start of today by fetchToBeNotified and fetchByTouchPriorityQuery, so a
     * contact is notified at most once per calendar day through those queries.
     */
    @Column(name = "last_notified_time", index = true)
    public DateTime lastNotifiedTime;

    @Column(name = "card_ignored_time")
    public DateTime cardIgnoredTime;

    /**
     * fetchByCardIgnoredCountQuery selects contacts ignored at least twice whose cardIgnoredTime
     * is within the last day.
     */
    @Column(name = "card_ignored_count")
    public int cardIgnoredCount;

    /**
     * Defaults to 1; queries across the class treat 0 as a deleted row, which markDeletedExcept
     * sets instead of removing the row.
     */
    @Expose
    @Column(index = true, name = "is_valid")
    @SerializedName(IS_VALID)

    private int isValid = 1;

    /**
     * Kept as 0/1 and read through isInnerCircle; urgentQuery sorts on it descending so
     * inner-circle contacts come before the rest.
     */
    @Expose
    @Column(index = true, name = "is_inner_circle")
    @SerializedName("is_inner_circle")
    public int isInnerCircle = 0;

    @Column(name = "photo")
    public String photo;

    /**
     * Defaults to thirty days before construction, expressed in epoch milliseconds rather than a
     * DateTime like the other time columns.
     */
    @Column(name = "lbac")
    private long lastBucketAdjustmentChecked = DateTime.now().minusDays(30).getMillis();

    @Column(name = "times_contacted")
    public int timesContacted = 0;

    /**
     * Tracking flags are nullable Integer columns read with == 1; every channel defaults to on
     * except manual tracking, which starts at 0.
     */
    @Column(name = "is_tracking_call")
    private Integer isTrackingCall = 1;
    @Column(name = "is_tracking_email")
    private Integer isTrackingEmail = 1;
    @Column(name = "is_tracking_text")
    private Integer isTrackingText = 1;
    @Column(name = "is_tracking_messaging")
    private Integer isTrackingMessaging = 1;
    @Column(name = "is_tracking_social_media")
    private Integer isTrackingSocialMedia = 1;
    @Column(name = "is_tracking_meet_up_detection")
    private Integer isTrackingMeetUpDetection = 1;
    @Column(name = "is_tracking_manual")
    private Integer isTrackingManual = 0;
    /**
     * Only rows with picker_status 0 are offered by fetchForTinderPicker.
     */
    @Column(name = "picker_status")
    public int pickerStatus;
    @Expose
    @Column(name = "city")
    @SerializedName("city")
    public String city;
    @Expose
    @Column(name = "country")
    @SerializedName("country")
    public String country;
    /**
     * Comma-separated list split by getPhoneNumbers; unformattedNumbers holds the list used for
     * country matching and fetchByUnformattedNumber.
     */
    @Expose
    @Column(name = "phone_numbers")
    @SerializedName("phone_numbers")
    public String phoneNumbers;
    @Column(name = "unformatted_numbers")
    public String unformattedNumbers;
    @Expose
    @Column(name = "emails")
    @SerializedName("emails")
    public String emails;
    /**
     * Time zone ID used by getTimeZone only when the resolved user's current location has no zone.
     */
    @Column(name = "timezone")
    public String timezone;
    /**
     * Stored as one string and split on ", " by getGroups.
     */
    @Column(name = "groups", index = true)
    public String groups;

    /**
     * Unique only together with the other columns sharing the uniqueUserContactGroups group; on
     * conflict the existing row is replaced.
     */
    @Column(name = "address_book_id", index = true, onUniqueConflict = Column.ConflictAction.REPLACE, uniqueGroups = "uniqueUserContactGroups")
    @Expose
    @SerializedName("address_book_id")
    public Long addressBookId;

    /**
     * Unique across the table; inserting a row whose key already exists replaces the older row.
     */
    @Column(name = "look_up_key", index = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @SerializedName("address_book_key")
    @Expose
    public String lookUpKey;


    @Column(name = "relationship_type_id")
    @Expose
    @SerializedName("relationship_type_id")
    public Long relationshipTypeId;

    /**
     * Read from server JSON but not written back (serialize = false); null or 0 counts as
     * unresolved in fetchAllValidQuery.
     */
    @Column(index = true, name = "resolved_user_id")
    @Expose(serialize = false)
    @SerializedName("resolved_user_id")
    public Long resolvedUserId;

    @Column(name = "last_viewed_time")
    public DateTime lastViewedTime;

    @Column(name = "last_profile_viewed_time")
    public DateTime lastProfileViewedTime;

    /**
     * No Column annotation, so this and lastOutgoingInteractionType only travel through JSON and
     * are not stored in the table.
     */
    @Expose(serialize = false)
    @SerializedName("last_outgoing_interaction_date")
    public DateTime lastOutgoingInteractionDate;

    @Expose(serialize = false)
    @SerializedName("last_outgoing_interaction_type")
    public ContactMethod lastOutgoingInteractionType;

    @Column(name = "last_contact_method")
    public ContactMethod lastContactMethod;

    @Column(name = "birthday")
    public LocalDate birthday;

    @Column(name = "is_offline")
    private int isOffline = 0;

    /**
     * Nullable so isLocationAlertEnabled can report "never set" as null, separate from explicitly
     * off.
     */
    @Column(name = "location_alert_enabled")
    private Integer locationAlertEnabled;

    @Column(name = "last_time_location_alert")
    public DateTime lastTimeLocationAlert;

    /**
     * Alert coordinates compared against a square bound by fetchAllInSquareBound.
     */
    @Column(name = "location_alert_lat")
    public Double locationAlertLat;

    @Column(name = "location_alert_lon")
    public Double locationAlertLon;

    /**
     * Written by calculateUrgency; a lower value sorts earlier in urgentQuery.
     */
    @Column(name = "urgency")
    private float urgency;

    @Column(name = "last_time_popped_up")
    public DateTime lastTimePoppedUp;

    /**
     * Nullable for the same tri-state reason as locationAlertEnabled.
     */
    @Column(name = "notes_popups_enabled")
    private Integer notesPopupsEnabled;

    /**
     * Looks up the valid row for the current user; returns null when either id is missing.
     */
    public static Contact fetchByAddressBookId(Long addressBookId) {
        return fetchByAddressBookId(addressBookId, PririvikApplication.getSuperUserId());
    }

    /**
     * executeSingle returns one matching row, which only considers rows still marked valid.
     */
    private static Contact fetchByAddressBookId(Long addressBookId, Long superUserId) {
        if (addressBookId != null && superUserId != null) {
            return new Select()
                    .from(Contact.class)
                    .where("address_book_id = ?", addressBookId)
                    .and(IS_VALID + " = ?", 1)
                    .and("user_id = ?", superUserId)
                    .executeSingle();
        } else {
            return null;
        }
    }

    /**
     * Removes the row outright, unlike markDeletedExcept which only clears is_valid; rows already
     * marked invalid are deleted too.
     */
    public static void deleteByAddressBookId(Long addressBookId) {
        Long userId = PririvikApplication.getSuperUserId();
        if (addressBookId != null && userId != null) {
            new Delete()
                    .from(Contact.class)
                    .where("address_book_id = ?", addressBookId)
                    .and("user_id = ?", userId)
                    .execute();
        }
    }

    /**
     * Matches on either identifier and ignores is_valid, so a soft-deleted row can be returned;
     * all three inputs must be present or the result is null.
     */
    public static Contact fetchByAddressBookIdOrKey(Long addressBookId, String lookupKey) {
        if (addressBookId == null || Utils.isEmpty(lookupKey) || PririvikApplication.getSuperUserId() == null) {
            return null;
        } else {
            return new Select()
                    .from(Contact.class)
                    .where("(address_book_id = ? or look_up_key = ?)", addressBookId, lookupKey)
                    .and("user_id = ?", PririvikApplication.getSuperUserId())
                    .executeSingle();
        }
    }

    /**
     * Returns null rather than an empty list when either list is empty or no user is signed in.
     */
    public static List<Long> fetchIdsByAddressBookIdsOrKeys(List<Long> addressBookIds, List<String> lookupKeys) {
        if (Utils.isEmpty(addressBookIds) || Utils.isEmpty(lookupKeys) || PririvikApplication.getSuperUserId() == null) {
            return null;
        } else {
            // The opening parenthesis in where() is closed by the "))" in or(), so the result
            // reads "(address_book_id IN (...) OR look_up_key IN (...)) AND user_id = ?" and the
            // user filter applies to both alternatives.
            return ids(new Select()
                    .from(Contact.class)
                    .where("(address_book_id IN (" + Utils.concat(addressBookIds, ",") + ")")
                    .or("look_up_key IN (" + Utils.concat(lookupKeys, ",", true) + "))")
                    .and("user_id = ?", PririvikApplication.getSuperUserId()));
        }
    }

    /**
     * ActiveAndroid builds rows through this no-argument constructor, so it must stay public.
     */
    public Contact() {
        // Default constructor for Android DB
    }

    /**
     * Builds a placeholder contact identified only by cid; the values -1 to -5 map to bucket sizes
     * 2, 7, 30, 120 and 365, which line up with the thresholds in getFrequencyBucket, while any
     * other cid leaves bucketSize at 0.
     */
    public Contact(Long cid) {
        this();
        this.cid = cid;
        if (cid == -1) {
            this.bucketSize = 2;
        } else if (cid == -2) {
            this.bucketSize = 7;
        } else if (cid == -3) {
            this.bucketSize = 30;
        } else if (cid == -4) {
            this.bucketSize = 120;
        } else if (cid == -5) {
            this.bucketSize = 365;
        }
    }

    /**
     * Fraction of the bucket still left; for bucketSize 7 and a status of 4 days this gives about
     * 0.57.
     */
    public float getHealthRatio() {
        return ((float) getBucketStatus() / bucketSize);
    }

    /**
     * Rounds to the nearest whole day, so 7.5 becomes 8; getBucketStatus and compareTo work on
     * this rounded value.
     */
    public int getBucketSizeInt() {
        return Math.round(bucketSize);
    }

    public boolean isOffline() {
        return isOffline == 1;
    }

    public boolean isOnline() {
        return !isOffline();
    }

    /**
     * setNearby records the time alongside the flag and clears it when the contact is no longer
     * nearby.
     */
    public boolean wasNearby() {
        return wasNearBy == 1;
    }

    public void setNearby(boolean isNearby) {
        this.wasNearBy = isNearby ? 1 : 0;
        this.wasNearByTime = isNearby ? DateTime.now() : null;
    }

    /**
     * Returns null when the setting was never stored, so callers can fall back to a default.
     */
    @Nullable
    public Boolean isLocationAlertEnabled() {
        return locationAlertEnabled != null ? locationAlertEnabled == 1 : null;
    }

    public void setLocationAlertEnabled(boolean enabled) {
        locationAlertEnabled = enabled ? 1 : 0;
    }

    @Nullable
    public Boolean isNotesPopupsEnabled() {
        return notesPopupsEnabled != null ? notesPopupsEnabled == 1 : null;
    }

    public void setNotesPopupsEnabled(boolean enabled) {
        notesPopupsEnabled = enabled ? 1 : 0;
    }

    /**
     * Each tracking getter compares the boxed Integer with 1, so anything other than 1 reads as
     * false.
     */
    public boolean isTrackingCall() {
        return isTrackingCall == 1;
    }

    public void setTrackingCall(boolean trackingCall) {
        isTrackingCall = trackingCall ? 1 : 0;
    }

    public boolean isTrackingEmail() {
        return isTrackingEmail == 1;
    }

    public void setTrackingEmail(boolean trackingEmail) {
        isTrackingEmail = trackingEmail ? 1 : 0;
    }

    public boolean isTrackingText() {
        return isTrackingText == 1;
    }

    public void setTrackingText(boolean trackingText) {
        isTrackingText = trackingText ? 1 : 0;
    }

    public boolean isTrackingMessaging() {
        return isTrackingMessaging == 1;
    }

    public void setTrackingMessaging(boolean trackingMessaging) {
        isTrackingMessaging = trackingMessaging ? 1 : 0;
    }

    public boolean isTrackingSocialMedia() {
        return isTrackingSocialMedia == 1;
    }

    public void setTrackingSocialMedia(boolean trackingSocialMedia) {
        isTrackingSocialMedia = trackingSocialMedia ? 1 : 0;
    }

    public boolean isTrackingMeetUpDetection() {
        return isTrackingMeetUpDetection == 1;
    }

    public void setTrackingMeetUpDetection(boolean trackingMeetUpDetection) {
        isTrackingMeetUpDetection = trackingMeetUpDetection ? 1 : 0;
    }

    public boolean isTrackingManual() {
        return isTrackingManual == 1;
    }

    public void setTrackingManual(boolean trackingManual) {
        isTrackingManual = trackingManual ? 1 : 0;
    }

    /**
     * Joins whichever parts are present: "Paris" and "France" give "Paris, France", only "France"
     * gives "France", and neither gives "".
     */
    public String getCityCountry() {
        String output = "";
        if (Utils.isNotEmpty(city)) {
            output += city;
        }
        if (Utils.isNotEmpty(country)) {
            if (Utils.isNotEmpty(output)) {
                output += ", ";
            }
            output += country;
        }
        return output;
    }

    /**
     * Returns the text before the first space, so "Mary Ann Smith" gives "Mary"; a name without
     * spaces comes back whole, and name must not be null.
     */
    public String getFirstName() {
        int spaceIndex = name.indexOf(" ", 0);
        String firstName;
        if (spaceIndex == -1) {
            firstName = name;
        } else {
            firstName = name.substring(0, spaceIndex);
        }
        return firstName;
    }

    public boolean isValid() {
        return isValid == 1;
    }

    public void setValid(boolean valid) {
        isValid = (valid) ? 1 : 0;
    }

    /**
     * Splits on ", " exactly, so "work, family" gives two groups; an empty column gives null
     * rather than an empty array.
     */
    @Nullable
    public String[] getGroups() {
        String[] groupsArray = null;
        if (!Utils.isEmpty(groups)) {
            groupsArray = groups.split(", ");
        }
        return groupsArray;
    }

    public List<Note> getNotes() {
        return Note.fetchAllByContactId(getId());
    }

    public Note getLatestNote() {
        return Note.fetchLatestByContactId(getId());
    }

    public boolean hasNotes() {
        return Note.hasNotes(getId());
    }

    /**
     * Returns ids of the three most urgent contacts followed by any other urgent contact whose
     * notification falls today.
     */
    public static List<Long> fetchUrgent() {
        From urgent = urgentQuery();
        if (urgent == null) {
            return new ArrayList<>();
        }
        // urgentQuery already orders by inner circle then urgency, so the limit keeps the three
        // highest-ranked rows.
        List<Contact> contacts = urgent.limit(3).execute();
        DateTime now = DateTime.now();
        // A second, fresh urgentQuery is built because adding a condition to the first would
        // change it; this one keeps rows scheduled between today's midnight and tomorrow's.
        List<Contact> todayNotified = urgentQuery()
                .and("(contacts.notification_time >= ? and contacts.notification_time < ?)",
                        now.withTimeAtStartOfDay(), now.plusDays(1).withTimeAtStartOfDay())
                .execute();
        // contains relies on equals, which matches on addressBookId and userId, so a contact
        // already among the top three is not added again.
        for (Contact contact : todayNotified) {
            if (!contacts.contains(contact)) {
                contacts.add(contact);
            }
        }
        return Utils.ids(contacts);
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add to the result when the column
     * is non-empty; the empty case returns a growable ArrayList.
     */
    public List<String> getPhoneNumbers() {
        List<String> out = new ArrayList<>();
        if (Utils.isNotEmpty(phoneNumbers)) {
            out = Arrays.asList(phoneNumbers.split(","));
        }
        return out;
    }

    public List<String> getUnformattedNumbers() {
        List<String> out = new ArrayList<>();
        if (Utils.isNotEmpty(unformattedNumbers)) {
            out = Arrays.asList(unformattedNumbers.split(","));
        }
        return out;
    }

    /**
     * First entry of the unformatted list, or null when there are none.
     */
    @Nullable
    public String getUnformattedNumber() {
        List<String> numbers = getUnformattedNumbers();
        return numbers.size() > 0 ? numbers.get(0) : null;
    }

    /**
     * Prefers the country of the resolved user's current location over the stored country when
     * choosing the calling code.
     */
    @Nullable
    public String getUnformattedCountryNumber() {
        if (resolvedUserId == null) {
            return getUnformattedCountryNumber(null);
        } else {
            Location currentLocation = Location.fetchLocationByTypeAndUser(resolvedUserId, LocationType.CURRENT);
            return currentLocation == null ? getUnformattedCountryNumber(null) : getUnformattedCountryNumber(currentLocation.countryName);
        }
    }

    /**
     * A non-empty argument wins over this.country; the chosen country name is turned into a
     * country code and then into a calling code through the reversed phone-code map.
     */
    @Nullable
    public String getUnformattedCountryNumber(@Nullable String localityCountry) {
        Map<String, Integer> phoneCodes = PririvikApplication.getCountryPhoneCodesReversed();
        String country = null;
        if (Utils.isNotEmpty(localityCountry)) {
            country = localityCountry;
        } else if (Utils.isNotEmpty(this.country)) {
            country = this.country;
        }
        String callingCode = String.valueOf(phoneCodes.get(LocaleUtils.getCountryCode(country)));
        return !Utils.isEmpty(callingCode) ? getCountryNumberByCallingCode(callingCode) : null;
    }

    /**
     * Returns the first number starting with "+" or "00" plus the calling code; with code "44" and
     * numbers "07700,+447700" it returns "+447700". With no match it falls back to the first
     * number, and with no numbers it returns null.
     */
    @Nullable
    private String getCountryNumberByCallingCode(String callingCode) {
        List<String> numbers = getUnformattedNumbers();
        if (Utils.isNotEmpty(numbers)) {
            for (String number : numbers) {
                if (number.startsWith("+" + callingCode) || number.startsWith("00" + callingCode)) {
                    return number;
                }
            }
            return numbers.get(0);
        }
        return null;
    }

    public List<String> getEmails() {
        List<String> out = new ArrayList<>();
        if (Utils.isNotEmpty(emails)) {
            out = Arrays.asList(emails.split(","));
        }
        return out;
    }

    @Nullable
    public String getEmail() {
        List<String> emails = getEmails();
        return emails.size() > 0 ? emails.get(0) : null;
    }

    /**
     * A contact whose time zone is unknown counts as reachable; otherwise the local hour must be
     * from 8 through 22 inclusive.
     */
    public boolean isInSocial() {
        DateTime time = getCurrentTime();
        return time == null || (time.getHourOfDay() >= 8 && time.getHourOfDay() <= 22);
    }

    /**
     * Returns null when getTimeZone finds no zone, which isInSocial and getOverlappingSocialHours
     * treat as unknown.
     */
    public DateTime getCurrentTime() {
        TimeZone timeZone = getTimeZone();
        DateTime time = null;
        if (timeZone != null) {
            time = DateTime.now(DateTimeZone.forTimeZone(timeZone));
        }
        return time;
    }

    /**
     * The resolved user's current location zone comes first; the stored timezone column is used
     * only when that gives nothing.
     */
    @Nullable
    private TimeZone getTimeZone() {
        TimeZone timeZone = null;
        if (resolvedUserId != null) {
            Location currentLocation = Location.fetchLocationByTypeAndUser(resolvedUserId, LocationType.CURRENT);
            if (currentLocation != null && Utils.isNotEmpty(currentLocation.timezone)) {
                timeZone = TimeZone.getTimeZone(currentLocation.timezone);
            }
        }
        if (timeZone == null && Utils.isNotEmpty(this.timezone)) {
            timeZone = TimeZone.getTimeZone(this.timezone);
        }
        return timeZone;
    }

    /**
     * Sets today's date at the given hour with zero minutes and seconds, matching the top-of-hour
     * time that fetchToBeNotified looks for.
     */
    @Override
    public void setNotificationTime(int hour) {
        this.notificationTime = DateTime.now().withTime(hour, 0, 0, 0);
    }

    /**
     * Copies fields from the device address book without saving; callers must save afterwards. If
     * the entry is gone nothing changes.
     */
    public void refreshContactFromAddressBook() {
        ABContact contact = MPhone.getABContact(addressBookId);
        if (contact != null) {
            name = contact.name;
            photo = contact.photo;
            lookUpKey = contact.lookup;
            timesContacted = contact.timesContacted;
            lastTimeContacted = contact.lastTimeContacted;
        }
    }

    /**
     * Requires unformattedNumbers to be non-null, since split is called on it directly.
     */
    public void refreshCountryFromNumber() {
        country = Utils.getCountryFromNumber(Arrays.asList(unformattedNumbers.split(",")));
    }

    private void addHistory() {
        ContactHistory.add(this);
    }

    /**
     * Clearing the flag and deleting TIME touches go together, so the contact no longer appears
     * through time-based touches once it leaves the inner circle.
     */
    public void removeFromInnerCircle() {
        this.isInnerCircle = 0;
        TouchObject.deleteAllTouchesByContact(getId(), TouchObject.TouchTypes.TIME);
        saveOnline();
    }

    public boolean isInnerCircle() {
        return isInnerCircle == 1;
    }

    /**
     * Guards against a null id before loading.
     */
    public static Contact load(Long id) {
        return id == null ? null : BaseModel.load(Contact.class, id);
    }

    /**
     * Rows with no value in the id column, oldest local rows first, up to limit; null when no user
     * is signed in.
     */
    @Nullable
    public static List<Contact> fetchUnregistered(int limit) {
        Long superUserId = PririvikApplication.getSuperUserId();
        return superUserId == null ? null : new Select()
                .from(Contact.class)
                .where("id IS NULL AND user_id = ?", superUserId)
                .orderBy("_id ASC")
                .limit(limit)
                .execute();
    }

    public static List<Contact> load(List<Long> ids, @Nullable String order) {
        return BaseModel.load(Contact.class, ids, order);
    }

    public static int fetchTodayScheduledCount() {
        return queryTodayScheduled().count();
    }

    public static List<Long> fetchIdsByOldBucketSize() {
        return ids(Contact.class, fetchByOldBucketSizeQuery());
    }

    /**
     * Inner-circle contacts whose bucket changed within the last day and still have an old size
     * recorded; orderBy replaces the bucket_size order set by fetchAllValidQuery.
     */
    private static From fetchByOldBucketSizeQuery() {
        return fetchAllValidQuery(PririvikApplication.getSuperUserId(), true, null)
                .and("old_bucket_size > ? AND lbat > ?", 0, DateTime.now().minusDays(1))
                .orderBy("photo DESC");
    }

    /**
     * Contacts whose notification time is now or later.
     */
    public static List<Contact> fetchFutureScheduled() {
        return queryUserValid()
                .and("notification_time >= ?", DateTime.now())
                .execute();
    }

    @NonNull
    private static From queryUserValid() {
        return new Select()
                .from(Contact.class)
                .where("is_valid = ? and user_id = ?", 1, PririvikApplication.getSuperUserId());
    }

    /**
     * Matches every notification_time from today's midnight on, so later days are included too.
     */
    @NonNull
    private static From queryTodayScheduled() {
        return queryUserValid()
                .and("notification_time >= ?", DateTime.now().withTimeAtStartOfDay());
    }

    /**
     * Picks a contact scheduled for the current hour slot that has not been notified yet today.
     */
    public static Contact fetchToBeNotified() {
        // Five minutes are added before truncating to the hour, so at 09:56 the slot is 10:00
        // while at 09:54 it is still 09:00.
        DateTime dateTime = DateTime.now().plusMinutes(5).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        return queryUserValid()
                .and("notification_time = ? and (last_notified_time < ? or last_notified_time is null)",
                        dateTime, DateTime.now().withTimeAtStartOfDay())
                .executeSingle();
    }

    /**
     * The TreeSet sorts the hours and drops duplicates, so three contacts at 9, 9 and 14 give [9,
     * 14].
     */
    public static TreeSet<Integer> fetchScheduledHours() {
        List<Contact> contacts = queryTodayScheduled().execute();
        TreeSet<Integer> scheduledHours = new TreeSet<>();
        for (Contact contact : contacts) {
            scheduledHours.add(contact.notificationTime.getHourOfDay());
        }
        return scheduledHours;
    }

    /**
     * Lists device-local hours from 8 to 22 that fall inside the contact's own 8-to-22 window.
     */
    @Override
    public Set<Integer> getOverlappingSocialHours() {
        DateTime date = getCurrentTime();
        if (date == null) {
            date = DateTime.now();
        }
        // Starts at 08:00 in the contact's zone and converts to the device zone; if the contact is
        // three hours ahead this is 05:00 on the device.
        date = date.withHourOfDay(8).toDateTime(DateTimeZone.getDefault());
        Set<Integer> hours = new TreeSet<>();
        // Fifteen hourly steps cover contact hours 8 through 22; in the example they give device
        // hours 5 to 19, of which 8 to 19 are kept.
        for (int i = 1; i <= 15; i++) {
            int hour = date.getHourOfDay();
            if (hour >= 8 && hour <= 22) {
                hours.add(hour);
            }
            date = date.plusHours(1);
        }
        return hours;
    }

    /**
     * Substring match over the comma list with no user or validity filter, returning the first row
     * found.
     */
    public static Contact fetchByUnformattedNumber(String number) {
        return new Select()
                .from(Contact.class)
                .where("unformatted_numbers LIKE ?", "%" + number + "%")
                .executeSingle();
    }

    /**
     * Inner-circle contacts ignored at least twice, with the latest ignore in the past 24 hours.
     */
    @NonNull
    private static From fetchByCardIgnoredCountQuery() {
        return fetchAllValidQuery(PririvikApplication.getSuperUserId(), true, null)
                .and("card_ignored_count >= ? AND card_ignored_time > ?", 2, DateTime.now().minusDays(1));
    }

    public static List<Long> fetchByCardIgnoredCount() {
        return ids(Contact.class, fetchByCardIgnoredCountQuery());
    }

    /**
     * Contacts whose alert point lies inside a square around the given point and whose last alert
     * was before lastTimeLocationAlert or never sent.
     */
    public static List<Contact> fetchAllInSquareBound(double lat, double lon, float distanceKilometers, DateTime lastTimeLocationAlert) {
        // The bounds are used as minimum and maximum latitude at indexes 0 and 1 and minimum and
        // maximum longitude at 2 and 3.
        double[] bounds = Utils.getSquareBoundCoordinates(new LatLng(lat, lon), distanceKilometers);
        From query = fetchAllValidQuery(PririvikApplication.getSuperUserId(), true, "");
        query.and("(contacts.location_alert_lat BETWEEN " + bounds[0] + " AND " + bounds[1] + ")")
                .and("(contacts.location_alert_lon BETWEEN " + bounds[2] + " AND " + bounds[3] + ")")
                .and("(contacts.last_time_location_alert IS NULL OR contacts.last_time_location_alert < ?)", lastTimeLocationAlert);
        return query.execute();
    }

    /**
     * Joins today's history entries and groups by contact, so each contact appears once however
     * many entries it has today.
     */
    @NonNull
    private static From fetchPririvikTodayQuery() {
        return new Select()
                .from(Contact.class)
                .innerJoin(ContactPririvikHistory.class).on("contacts._id = contact_id")
                .where("time_stamp > ?", DateTime.now().withTimeAtStartOfDay())
                .orderBy("photo DESC")
                .groupBy("contact_id");
    }

    public static List<Contact> fetchPririvikToday() {
        return fetchPririvikTodayQuery().execute();
    }

    /**
     * Runs the full grouped query and counts the rows, giving the number of distinct contacts.
     */
    public static int fetchPririvikTodayCount() {
        return fetchPririvikTodayQuery().execute().size();
    }

    public static List<Contact> fetchByTouchPriority(int limit, boolean todayNotified, boolean todayScheduled) {
        From query = fetchByTouchPriorityQuery(todayNotified, todayScheduled);
        return query != null ? query.limit(limit).execute() : new ArrayList<Contact>();
    }

    public static List<Long> fetchByTouchPriority() {
        return ids(Contact.class, fetchByTouchPriorityQuery(false, false));
    }

    /**
     * Null when no user is signed in; the flags drop contacts notified today and contacts
     * scheduled for today or later.
     */
    @Nullable
    public static From fetchByTouchPriorityQuery(boolean excludeTodayNotified, boolean excludeTodayScheduled) {
        From query = urgentQuery();
        if (query != null) {
            if (excludeTodayNotified) {
                DateTime now = DateTime.now();
                query = query.and("(contacts.last_notified_time < ? or contacts.last_notified_time is null)", now.withTimeAtStartOfDay());
            }
            if (excludeTodayScheduled) {
                DateTime now = DateTime.now();
                query = query.and("(contacts.notification_time < ? or contacts.notification_time is null)", now.withTimeAtStartOfDay());
            }
        }
        return query;
    }

    /**
     * Includes contacts whose resolved user's current location is in the country as well as those
     * whose stored country matches; no validity filter is applied.
     */
    public static List<Long> fetchByCountry(String country) {
        return ids(fetchByCountryQuery(country));
    }

    @NonNull
    public static From fetchByCountryQuery(String country) {
        return new Select()
                .from(Contact.class)
                .where("(resolved_user_id IN (SELECT user_id FROM locations WHERE country_name = ? AND location_type = ?) OR country = ?) AND user_id = ?",
                        country, LocationType.CURRENT, country, PririvikApplication.getSuperUserId())
                .orderBy("photo DESC");
    }

    /**
     * Candidates whose time zone can be derived from a known country.
     */
    public static List<Contact> fetchWhereTimezoneIsEmpty() {
        return new Select()
                .from(Contact.class)
                .where("(timezone IS NULL OR timezone = '')")
                .and("country is not null and country != ''")
                .and("user_id = ?", PririvikApplication.getSuperUserId())
                .execute();
    }

    /**
     * Searches by this contact's own name and always excludes its own id, adding any ids already
     * in excludeIds.
     */
    public List<Long> search(String excludeIds) {
        return Utils.isEmpty(excludeIds) ? search(name, "" + getId()) : search(name, excludeIds + "," + getId());
    }

    /**
     * An empty input gives an empty list without running a query.
     */
    private static List<Long> search(String input, @Nullable String excludeIds) {
        List<Long> contactIds;
        if (Utils.isEmpty(input)) {
            contactIds = new ArrayList<>();
        } else {
            From query = searchSoundExQuery(input, excludeIds);
            List<ContactNameSoundex> contactNamesSoundEx = query.execute();
            contactIds = new ArrayList<>();
            for (ContactNameSoundex soundEx : contactNamesSoundEx) {
                contactIds.add(soundEx.contactId);
            }
        }
        return contactIds;
    }

    /**
     * Restricted to inner-circle contacts, with results loaded in the order given by the ids.
     */
    public static List<Contact> searchSoundExForContacts(String name) {
        List<Contact> contacts;
        if (Utils.isEmpty(name)) {
            contacts = new ArrayList<>();
        } else {
            List<Long> ids = searchSoundEx(name, null, true);
            contacts = Utils.isEmpty(ids) ? new ArrayList<Contact>() : (List<Contact>) Contact.load(ids, null);
        }
        return contacts;
    }

    /**
     * Searches across all contacts, unlike searchSoundExForContacts.
     */
    public static List<Long> searchSoundExForContactIds(String name, @Nullable String excludeIds) {
        List<Long> contactIds;
        if (Utils.isEmpty(name)) {
            contactIds = new ArrayList<>();
        } else {
            contactIds = searchSoundEx(name, excludeIds, false);
        }
        return contactIds;
    }

    /**
     * The optional join keeps only soundex rows whose contact is in the inner circle; only the
     * contact_id column is returned.
     */
    private static List<Long> searchSoundEx(String name, @Nullable String excludeIds, boolean innerCircleOnly) {
        From query = searchSoundExQuery(name, excludeIds);
        if (innerCircleOnly) {
            query = query.innerJoin(Contact.class)
                    .on("contact_name_soundex.contact_id = contacts._id")
                    .and("contacts.is_inner_circle = 1");
        }
        return column(ContactNameSoundex.class, query, "contact_id");
    }

    /**
     * Encodes each space-separated word and ORs the codes, so "Anna Lopez" matches rows whose code
     * equals either word's code.
     */
    private static From searchSoundExQuery(String name, @Nullable String excludeIds) {
        String[] names = name.split(" ");

        From query = new Select()
                .from(ContactNameSoundex.class);

        String subQuery = "(";
        for (int i = 0; i < names.length; i++) {
            String soundEx = SoundEx.encode(names[i]);
            subQuery += "contact_name_soundex.name = '" + soundEx + "'";
            if (i < names.length - 1) {
                subQuery += " OR ";
            }
        }
        subQuery += ")";
        // Grouping per contact and sorting by match count puts contacts matching more words first.
        query.where(subQuery).groupBy("contact_name_soundex.contact_id").orderBy("COUNT(contact_name_soundex.contact_id) DESC");
        // For multi-word input a contact needs more than one matching row, or a row whose
        // occurrence value is 1.
        if (names.length > 1) {
            query.having("COUNT(contact_name_soundex.contact_id) > 1 OR contact_name_soundex.occurrence = 1");
        }
        // excludeIds is placed as-is inside NOT IN, so it must already be a comma-separated id
        // list.
        if (Utils.isNotEmpty(excludeIds)) {
            query.and("contact_name_soundex.contact_id NOT IN (" + excludeIds + ")");
        }

        return query;
    }

    /**
     * Keeps only the given ids that belong to valid rows of the current user, and logs the SQL
     * before running it.
     */
    public static List<Long> getValidContactIdsFromGivenContactIds(List<Long> contactIds) {
        String contactsInIn = Utils.concat(contactIds, ",");
        From query = new Select()
                .from(Contact.class)
                .where("_id IN (" + contactsInIn + ")")
                .and("is_valid = ?", 1)
                .and("user_id = ?", PririvikApplication.getSuperUserId());
        log(query.toSql());
        return ids(query);
    }

    /**
     * Adds this contact's id to the urgent query; true when at least one row comes back.
     */
    public boolean isInUrgent() {
        From query = urgentQuery();
        return query != null && query.and("contacts._id = ?", getId()).execute().size() > 0;
    }

    /**
     * Contacts with a currently active touch: a touch row with is_valid 0, activation at or before
     * now and expiration after now.
     */
    @Nullable
    private static From urgentQuery() {
        Long superUserId = PririvikApplication.getSuperUserId();
        if (superUserId == null) {
            return null;
        } else {
            DateTime time = DateTime.now();
            // distinct and groupBy keep one row per contact when it has several active touches.
            return new Select()
                    .distinct()
                    .from(Contact.class)
                    .innerJoin(TouchObject.class).on("contacts._id = touches.contact_id")
                    .and("touches.is_valid = ? AND touches.expiration_time > ? AND touches.activation_time <= ?", 0, time, time)
                    .and("contacts.is_valid = ?", 1)
                    .and("contacts.user_id = ?", superUserId)
                    .groupBy("contacts._id")
                    .orderBy("contacts.is_inner_circle DESC, contacts.urgency ASC");
        }
    }

    /**
     * At most 500 rows per call, each with an id value and needs_sync set.
     */
    public static List<Contact> fetchNeedsSync(Long userId) {
        return new Select().from(Contact.class)
                .where("user_id = ? AND needs_sync = ? AND id IS NOT NULL", userId, true)
                .limit(500)
                .execute();
    }

    /**
     * Inner-circle contacts whose resolved_user_id is null or 0.
     */
    private static From fetchNonResolvedInnerCircleQuery() {
        return fetchAllValidQuery(PririvikApplication.getSuperUserId(), true, true, null);
    }

    public static int fetchNonResolvedInnerCircleCount() {
        return fetchNonResolvedInnerCircleQuery().count();
    }

    public static List<Long> fetchNonResolvedInnerCircleIds() {
        return ids(fetchNonResolvedInnerCircleQuery());
    }

    public static List<Contact> fetchNonResolved() {
        return fetchNonResolved(null);
    }

    /**
     * All valid unresolved contacts; orderBy replaces the bucket_size order so inner-circle
     * contacts come first.
     */
    public static List<Contact> fetchNonResolved(Integer limit) {
        From query = fetchAllValidQuery(PririvikApplication.getSuperUserId(), null, true, null)
                .orderBy("is_inner_circle DESC");
        if (limit != null) {
            query.limit(limit);
        }
        return query.execute();
    }

    /**
     * Unresolved contacts outside the inner circle that have at least one phone column filled.
     */
    public static List<Contact> fetchFakePririvikUsers(@Nullable Integer limit) {
        From query = fetchAllValidQuery(PririvikApplication.getSuperUserId(), false, true, null)
                .and("((phone_numbers IS NOT NULL AND phone_numbers != '')"
                        + " OR (unformatted_numbers IS NOT NULL AND unformatted_numbers != ''))");
        if (limit != null) {
            query.limit(limit);
        }
        query.orderBy("photo DESC");
        return query.execute();
    }

    /**
     * Contacts flagged nearby within the past two hours, from any circle.
     */
    public static List<Long> fetchAllRecentlyNear() {
        return ids(fetchAllValidQuery(PririvikApplication.getSuperUserId(), null, null)
                .and("was_nearby = 1").and("was_nearby_time > '" + DateTime.now().minusHours(2) + "'"));
    }

    public static List<Long> fetchInnerCircleIds() {
        return ids(fetchAllValidQuery(PririvikApplication.getSuperUserId(), true, null));
    }

    /**
     * Despite the name, the null innerCircle argument means contacts of any circle are matched;
     * each needs an active touch of the given type.
     */
    public static List<Long> fetchInnerCircleIdsByTouchType(TouchObject.TouchTypes type) {
        DateTime noTime = DateTime.now();
        return ids(Contact.class, fetchAllValidQuery(PririvikApplication.getSuperUserId(), null, null)
                .innerJoin(TouchObject.class).on("contacts._id = touches.contact_id")
                .where("touches.is_valid = 0").and("expiration_time > '" + noTime + "'")
                .and("activation_time <= '" + noTime + "'").and("type = '" + type + "'"));
    }

    /**
     * Matches the current user's row without checking is_valid; null when none is found.
     */
    @Nullable
    static Long findIdByResolvedUserId(Long resolvedUserId) {
        Contact contact = (Contact) new Select()
                .from(Contact.class)
                .where("resolved_user_id = ?", resolvedUserId)
                .and("user_id = ?", PririvikApplication.getSuperUserId())
                .executeSingle();

        return contact != null ? contact.getId() : null;
    }

    /**
     * Returns null directly for a null id instead of querying.
     */
    public static Contact findContactByResolvedUserId(Long resolvedUserId) {
        return resolvedUserId == null ? null : (Contact) new Select()
                .from(Contact.class)
                .where("resolved_user_id = ?", resolvedUserId)
                .and("user_id = ?", PririvikApplication.getSuperUserId())
                .executeSingle();
    }

    /**
     * Number of touches of every kind stored for this contact.
     */
    public int getStack() {
        List<TouchObject> touches = TouchObject.getAllForContact(getId());
        return touches.size();
    }

    public static int innerCircleCount() {
        return fetchAllValidQuery(PririvikApplication.getSuperUserId(), true, null).count();
    }

    public static List<Contact> fetchInnerCircle() {
        return fetchAllValid(true, null);
    }

    public static List<Contact> fetchInnerCircle(String searchTerm) {
        return fetchAllValid(true, searchTerm);
    }

    public static List<Contact> fetchInnerCircle(Long superUserId) {
        return fetchAllValid(superUserId, true, null);
    }

    private static List<Contact> fetchAllValid(boolean innerCircle, String searchTerm) {
        return fetchAllValid(PririvikApplication.getSuperUserId(), innerCircle, searchTerm);
    }

    private static List<Contact> fetchAllValid(Long superUserId, Boolean innerCircle, String searchTerm) {
        return fetchAllValidQuery(superUserId, innerCircle, searchTerm).execute();
    }

    /**
     * Shorthand with no resolved-user filter.
     */
    private static From fetchAllValidQuery(Long userId, Boolean innerCircle, String searchTerm) {
        return fetchAllValidQuery(userId, innerCircle, null, searchTerm);
    }

    /**
     * Returns null when userId is null; innerCircle null means either circle, and unresolved true
     * keeps rows with resolved_user_id null or 0.
     */
    private static From fetchAllValidQuery(Long userId, Boolean innerCircle, Boolean unresolved, String searchTerm) {
        if (userId == null) {
            return null;
        } else {
            From query = new Select()
                    .from(Contact.class)
                    .where("contacts.is_valid = 1")
                    .and("contacts.user_id = " + userId);
            // Values are written into the SQL text rather than bound as ? arguments.
            if (innerCircle != null) {
                query.and("contacts.is_inner_circle = " + (innerCircle ? 1 : 0));
            }
            if (unresolved != null && unresolved) {
                query.and("(contacts.resolved_user_id IS NULL OR contacts.resolved_user_id = 0)");
            }
            if (Utils.isNotEmpty(searchTerm)) {
                // Quotes are doubled so the term stays inside the SQL string literal
                String term = searchTerm.toLowerCase().replace("'", "''");
                // Matches a name starting with the term or any word after a space starting with
                // it, so "an" matches "Anna Lee" and "Lee Andrews" but not "Joan".
                query = query.and("(LOWER(contacts.name) LIKE '" + term + "%' OR LOWER(contacts.name) LIKE '% " + term + "%')");
            }
            query.orderBy("bucket_size");
            return query;
        }
    }

    /**
     * Returns an empty list when no user is signed in.
     */
    public static List<Long> fetchEveryOne(String searchTerm, String selectedIds) {
        From query = fetchEveryOneQuery(searchTerm, selectedIds);
        return query != null ? ids(query) : new ArrayList<Long>();
    }

    /**
     * Valid contacts of the current user in any circle, minus selectedIds, optionally narrowed by
     * a name term.
     */
    @Nullable
    private static From fetchEveryOneQuery(String searchTerm, String selectedIds) {
        Long superUserId = PririvikApplication.getSuperUserId();
        if (superUserId == null) {
            return null;
        } else {
            From from = new Select()
                    .from(Contact.class)
                    .where("contacts.user_id = " + superUserId)
                    .and("contacts.is_valid = 1");

            if (Utils.isNotEmpty(selectedIds)) {
                from.and("contacts._id NOT IN (" + selectedIds + ")");
            }

            if (Utils.isNotEmpty(searchTerm)) {
                String term = searchTerm.toLowerCase().replace("'", "''");
                from = from.and("(LOWER(contacts.name) LIKE '" + term + "%' OR LOWER(contacts.name) LIKE '% " + term + "%')");
            }
            // Most-contacted first; SQLite sorts NULL lowest, so within a tie resolved contacts
            // come before unresolved ones, then names alphabetically.
            from.orderBy("contacts.times_contacted DESC, contacts.resolved_user_id desc, contacts.name");

            return from;
        }
    }

    /**
     * Inner-circle contacts narrowed by name, tags and filters.
     */
    public static List<Contact> fetchInnerCircleByTagsAndFilters(@Nullable String tags, @Nullable List<Filter> filterList, String searchTerm) {
        From query = addFilterQuery(fetchAllValidQuery(PririvikApplication.getSuperUserId(), true, searchTerm), tags, filterList);
        return query.execute();
    }

    public static List<Long> fetchEveryoneByTag(String searchTerm, String selectedIds, @Nullable String tags, @Nullable List<Filter> filterList) {
        From query = addFilterQuery(fetchEveryOneQuery(searchTerm, selectedIds), tags, filterList);
        return ids(Contact.class, query);
    }

    /**
     * Adds tag and filter conditions in list order; the location filters replace the query with a
     * new one built around the old one's SQL.
     */
    private static From addFilterQuery(From query, @Nullable String tags, @Nullable List<Filter> filterList) {
        if (Utils.isNotEmpty(tags)) {
            // tags is inserted as-is into IN, and HAVING requires the count to equal the number of
            // comma-separated tags, so a contact must carry every listed tag: two tags need two
            // matching rows.
            query.and("contacts._id IN (SELECT contact_id FROM tag WHERE name IN (" + tags + ") GROUP BY contact_id HAVING COUNT(contact_id) = " + tags.split(",").length + ")");
        }
        // orderBy keeps the order taken from the inner query so the rebuilt query keeps the
        // caller's sorting.
        if (!Utils.isEmpty(filterList)) {
            String orderBy = null;
            for (Filter filter : filterList) {
                switch (filter) {
                    case NO_EMAIL:
                        query.and("(contacts.emails IS NULL OR contacts.emails = '')");
                        break;
                    case WITH_EMAIL:
                        query.and("(contacts.emails IS NOT NULL AND contacts.emails != '')");
                        break;
                    case NO_PHONE:
                        // Both phone columns must be empty for NO_PHONE, and both must be filled
                        // for WITH_PHONE.
                        query.and("(phone_numbers IS NULL OR phone_numbers = '')")
                                .and("(unformatted_numbers IS NULL OR unformatted_numbers = '')");
                        break;
                    case WITH_PHONE:
                        query.and("(phone_numbers IS NOT NULL AND phone_numbers != '')")
                                .and("(unformatted_numbers IS NOT NULL AND unformatted_numbers != '')");
                        break;
                    // Keeps contacts never contacted or last contacted on or before the given
                    // date; a null date adds no condition.
                    case NO_CONTACT:
                        LocalDate time = (LocalDate) filter.getInput();
                        if (time != null) {
                            query.and("(last_time_contacted IS NULL OR last_time_contacted = '' OR last_time_contacted <= '" + time + "')");
                        }
                        break;
                    // Matches the city either through the resolved user's current location or the
                    // contact's own columns; each side matches when equal or when either text
                    // contains the other, so "new york" matches "New York City".
                    case IN_CITY:
                        Location cityLocation = (Location) filter.getInput();
                        if (cityLocation != null && !Utils.isEmpty(cityLocation.city)) {
                            String cityName = cityLocation.city.toLowerCase().replace("'", "''");
                            String countryName = cityLocation.countryName != null ? cityLocation.countryName.toLowerCase().replace("'", "''") : "";
                            // The current query becomes a subquery of ids so its earlier
                            // conditions still apply after the query is replaced.
                            String cityQuery = createInnerQuery(query);
                            orderBy = findOrderBy(cityQuery);

                            // A new Select is needed because the join has to come right after
                            // FROM, which the existing query already passed.
                            query = new Select().from(Contact.class);
                            // A left join keeps contacts without a current location, letting them
                            // still match on their own city and country.
                            query.leftJoin(Location.class)
                                    .on("contacts.resolved_user_id = locations.user_id AND locations.location_type = '" + LocationType.CURRENT + "'")
                                    .and("((LOWER(locations.city) = '" + cityName + "'"
                                            + " OR '" + cityName + "' LIKE '%'||LOWER(locations.city)||'%' OR LOWER(locations.city) LIKE '%" + cityName + "%')"
                                            + " AND (LOWER(locations.country_name) = '" + countryName + "'"
                                            + " OR '" + countryName + "' LIKE '%'||LOWER(locations.country_name)||'%' OR LOWER(locations.country_name) LIKE '%" + countryName + "%'))"
                                            + " OR ((LOWER(contacts.city) = '" + cityName + "'"
                                            + " OR '" + cityName + "' LIKE '%'||LOWER(contacts.city)||'%' OR LOWER(contacts.city) LIKE '%" + cityName + "%')"
                                            + " AND (LOWER(contacts.country) = '" + countryName + "'"
                                            + " OR '" + countryName + "' LIKE '%'||LOWER(contacts.country)||'%' OR LOWER(contacts.country) LIKE '%" + countryName + "%'))")
                                    .and("contacts._id IN (" + cityQuery + ")")
                                    .orderBy(orderBy);
                        }
                        break;
                    // Uses the location's country when the resolved user has a current location,
                    // otherwise the contact's stored country.
                    case IN_COUNTRY:
                        String cCountry = (String) filter.getInput();
                        if (Utils.isNotEmpty(cCountry)) {
                            String currentCountry = cCountry.toLowerCase().replace("'", "''");
                            String countryQuery = createInnerQuery(query);
                            orderBy = findOrderBy(countryQuery);

                            query = new Select().from(Contact.class);
                            // The locations._id checks decide which country source applies for
                            // each contact.
                            query.leftJoin(Location.class)
                                    .on("contacts.resolved_user_id = locations.user_id AND locations.location_type = '" + LocationType.CURRENT + "'")
                                    .and("((locations._id IS NOT NULL AND LOWER(locations.country_name) = '" + currentCountry + "')"
                                            + " OR (locations._id IS NULL AND LOWER(contacts.country) = '" + currentCountry + "'))")
                                    .and("contacts._id IN (" + countryQuery + ")")
                                    .orderBy(orderBy);
                        }
                        break;
                    // Needs the signed-in user's own current location; without it this filter adds
                    // nothing.
                    case NEARBY:
                        Location currentLocation = Location.fetchLocationByTypeAndUser(PririvikApplication.getSuperUserId(), LocationType.CURRENT);
                        if (currentLocation != null) {
                            // Square of 2 km around the user; only locations updated within the
                            // last two hours count.
                            double[] bounds = Utils.getSquareBoundCoordinates(new LatLng(currentLocation.latitude, currentLocation.longitude), 2);
                            String nearQuery = createInnerQuery(query);
                            orderBy = findOrderBy(nearQuery);

                            query = new Select().from(Contact.class);
                            // An inner join, so only resolved contacts with a location can be
                            // nearby.
                            query.innerJoin(Location.class).on("contacts.resolved_user_id = locations.user_id")
                                    .and("locations.last_location_time > '" + DateTime.now().minusHours(2) + "'")
                                    .and("(locations.latitude BETWEEN " + bounds[0] + " AND " + bounds[1] + ")")
                                    .and("(locations.longitude BETWEEN " + bounds[2] + " AND " + bounds[3] + ")")
                                    .and("contacts._id IN (" + nearQuery + ")")
                                    .orderBy(orderBy);
                        }
                        break;
                }
            }
        }
        return query;
    }

    /**
     * Keeps everything from the first FROM onward, swapping the select list for contacts._id so
     * the SQL can sit inside IN (...).
     */
    private static String createInnerQuery(From query) {
        String sql = query.toSql();
        return "SELECT contacts._id " + sql.substring(sql.indexOf("FROM"));
    }

    /**
     * Takes the text after "ORDER BY ", or "_id" when there is none.
     */
    private static String findOrderBy(String input) {
        String ORDER_BY = "ORDER BY ";
        String orderBy;
        if (input.contains(ORDER_BY) || input.contains(ORDER_BY.toLowerCase())) {
            orderBy = input.substring(input.indexOf(ORDER_BY) + ORDER_BY.length());
            // After an earlier location filter the SQL looks like "... IN (SELECT ... ORDER BY x)
            // ORDER BY x"; the first ORDER BY lies inside the parentheses, so cutting at ")"
            // leaves "x".
            if (orderBy.contains(")")) {
                orderBy = orderBy.substring(0, orderBy.indexOf(")"));
            }
        } else {
            orderBy = "_id";
        }
        return orderBy;
    }

    /**
     * Valid resolved contacts ordered by bucket size, optionally limited; null when no user is
     * signed in.
     */
    @Nullable
    private static From fetchResolvedQuery(Integer limit) {
        Long superUserId = PririvikApplication.getSuperUserId();
        if (superUserId == null) {
            return null;
        } else {
            From query = new Select()
                    .from(Contact.class)
                    .where("is_valid = ?", 1)
                    .and("resolved_user_id IS NOT NULL")
                    .and("user_id = ?", superUserId);
            if (limit != null) {
                query.limit(limit);
            }
            query.orderBy("bucket_size");
            return query;
        }
    }

    public static List<Contact> fetchResolved() {
        return fetchResolved(null);
    }

    public static List<Contact> fetchResolved(Integer limit) {
        From query = fetchResolvedQuery(limit);
        return query != null ? query.execute() : new ArrayList<Contact>();
    }

    public static int fetchResolvedCount() {
        From query = fetchResolvedQuery(null);
        return query != null ? query.count() : 0;
    }

    /**
     * Pages through valid non-inner-circle contacts not yet handled by the picker, size rows at a
     * time.
     */
    public static List<Contact> fetchForTinderPicker(Long previousId, int size) {
        Long superUserId = PririvikApplication.getSuperUserId();
        if (superUserId == null) {
            return new ArrayList<>();
        } else {
            From query = new Select()
                    .from(Contact.class)
                    .where("is_valid = ?", 1)
                    .and("user_id = ?", superUserId)
                    .and("is_inner_circle = ?", 0)
                    .and("picker_status = ?", 0)
                    .and("unformatted_numbers != ?", "");
            // Passing the last id of the previous page gives the next page, since rows are sorted
            // by _id ascending.
            if (previousId != null) {
                query = query.and("_id > ?", previousId);
            }
            return query.orderBy("_id ASC").limit(size).execute();
        }
    }

    /**
     * Default order puts contacts outside the inner circle first, then the most contacted.
     */
    public static List<Long> fetchForPicker(String searchTerm, Integer isInnerCircle, List<Long> excludeKeys) {
        return fetchForPicker(searchTerm, isInnerCircle, excludeKeys, "is_inner_circle, times_contacted DESC");
    }

    private static List<Long> fetchForPicker(String searchTerm, Integer isInnerCircle, List<Long> excludeKeys, String orderBy) {
        return fetchForPicker(searchTerm, isInnerCircle, excludeKeys, orderBy, null);
    }

    /**
     * Selects only _id; excludeKeys are address book ids, and isInnerCircle null means either
     * circle.
     */
    private static List<Long> fetchForPicker(String searchTerm, Integer isInnerCircle, List<Long> excludeKeys, String orderBy, Integer limit) {
        Long superUserId = PririvikApplication.getSuperUserId();
        if (superUserId == null) {
            return new ArrayList<>();
        } else {
            From query = new Select("_id")
                    .from(Contact.class)
                    .where("is_valid = ?", 1)
                    .and("user_id = ?", superUserId);
            if (isInnerCircle != null) {
                query.and("is_inner_circle = ?", isInnerCircle);
            }
            if (Utils.isNotEmpty(excludeKeys)) {
                query = query.and("address_book_id NOT IN (" + Utils.concat(excludeKeys, ",", true) + ")");
            }
            if (Utils.isNotEmpty(searchTerm)) {
                String term = searchTerm.toLowerCase().replace("'", "''");
                query = query.and("(LOWER(name) LIKE '" + term + "%' OR LOWER(name) LIKE '% " + term + "%')");
            }
            if (limit != null) {
                query.limit(limit);
            }
            return ids(query.orderBy(orderBy));
        }
    }

    public static Contact fetchById(Long id) {
        return (Contact) BaseUserModel.fetchById(Contact.class, id);
    }

    public static List<Contact> fetchById(List<Long> ids) {
        return (List<Contact>) BaseUserModel.fetchById(Contact.class, ids);
    }

    /**
     * Only inner-circle contacts get a new score and are saved; others keep their stored urgency.
     */
    public void calculateUrgency() {
        if (isInnerCircle()) {
            float rankByStack = getRankByStack();
            long touchInterval = AppSettings.getTouchInterval();
            urgency = getRelationshipHealthComponent() + getContactPriorityComponent() + getContactTouchTypePriorityComponent() +
                    rankByStack + getExpirationMultiplier(touchInterval) + getReminderComponent(touchInterval);
            save();
        }
    }

    /**
     * Days left over bucket length: bucketSize 30 with 20 days left gives 0.67.
     */
    private float getRelationshipHealthComponent() {
        return RELATIONSHIP_HEALTH_MULTIPLIER * (getBucketStatus() / bucketSize);
    }

    /**
     * A 30-day bucket has rank 2, giving 2 × 2 / 4 = 1.0.
     */
    private float getContactPriorityComponent() {
        return CONTACT_PRIORITY_MULTIPLIER * (getFrequencyBucket() / 4F);
    }

    /**
     * Ranks 365+, 120+, 30+, 7+ and below as 4, 3, 2, 1 and 0.
     */
    private int getFrequencyBucket() {
        return bucketSize >= 365 ? 4 : bucketSize >= 120 ? 3 : bucketSize >= 30 ? 2 : bucketSize >= 7 ? 1 : 0;
    }

    /**
     * No touches gives 0; otherwise it is three times the mean touch-type priority divided by the
     * number of touch types.
     */
    private float getContactTouchTypePriorityComponent() {
        float typePriority;
        List<TouchObject> touches = TouchObject.getAllForContact(getId());
        if (touches.size() == 0) {
            typePriority = 0;
        } else {
            int aggregate = 0;
            // Aggregate the priorities of the touch types in the stack
            for (TouchObject touch : touches) {
                aggregate += touch.type.getPriority();
            }
            // With priorities 2 and 4 and five touch types this gives 3 × (6 / 2 / 5) = 1.8.
            typePriority = TYPE_PRIORITY_MULTIPLIER * ((float) aggregate / touches.size() / TouchObject.TouchTypes.values().length);
        }
        return typePriority;
    }

    /**
     * Uses the touch that expires soonest; without one the component is 0.
     */
    private float getExpirationMultiplier(long touchInterval) {
        float expireMultiplier;
        TouchObject touchObject = TouchObject.getTouchWithLeastExpirationTimeByContactId(getId());
        if (touchObject != null) {
            long timeLeftToExpire = touchObject.expirationTime.getMillis() - DateTime.now().getMillis();
            // Time left is divided by three touch intervals and clamped to 0..1 before the weight
            // of -5: 1.5 intervals left gives -2.5, and an expired touch gives -5.
            expireMultiplier = Math.max(Math.min((1 - timeLeftToExpire / (3.0F * touchInterval)), 1), 0) * EXPIRATION_MULTIPLIER;
        } else {
            expireMultiplier = 0;
        }
        return expireMultiplier;
    }

    /**
     * Integer division: stacks of 0, 1 or 2 give 0, 3 or 4 give -4, and 5 gives -8.
     */
    private float getRankByStack() {
        return STACKING_MULTIPLIER * ((getStack() - 1) / 2);
    }

    /**
     * Uses the MANUAL touch's activation and expiration; without one the component is 0.
     */
    private float getReminderComponent(long touchInterval) {
        float reminderMultiplier = 0;
        TouchObject touchObject = TouchObject.getTouchByContactAndType(getId(), TouchObject.TouchTypes.MANUAL);
        if (touchObject != null) {
            long currentTime = DateTime.now().getMillis();
            long reminderStartTime = touchObject.activationTime.getMillis();
            long reminderStopTime = touchObject.expirationTime.getMillis();
            if (currentTime >= reminderStartTime) {
                if (reminderStopTime > reminderStartTime) {
                    // Once active, the elapsed fraction of the reminder window is divided by
                    // touchInterval; a window with equal start and end adds nothing.
                    reminderMultiplier = (float) (currentTime - reminderStartTime) / (reminderStopTime - reminderStartTime) / touchInterval;
                }
            } else {
                // The long division runs before the float one, so only whole intervals until
                // activation count.
                reminderMultiplier = -(reminderStartTime - currentTime) / touchInterval / RELEVANCE_DURATION_MULTIPLIER;
            }
        }
        return RELEVANCE_DURATION_MULTIPLIER * reminderMultiplier;
    }

    /**
     * Shifts the current value into previousToLastBucketAdjustedTime before storing the new one,
     * so both times are kept.
     */
    public void setLastBucketAdjustedTime(DateTime lastBucketAdjustedTime) {
        previousToLastBucketAdjustedTime = this.lastBucketAdjustedTime;
        this.lastBucketAdjustedTime = lastBucketAdjustedTime;
    }

    @Nullable
    public UserProfile getUserProfile() {
        return UserProfile.fetchByServerId(resolvedUserId);
    }

    /**
     * Rounded bucket days minus days since last contact, never below 0: a 7-day bucket contacted 3
     * days ago gives 4, and no recorded contact gives 0.
     */
    public int getBucketStatus() {
        int difference = 0;
        if (lastTimeContacted != null) {
            int bsi = getBucketSizeInt();
            // Days.daysBetween counts whole days, so 47 hours counts as 1.
            difference = bsi - Days.daysBetween(this.lastTimeContacted, DateTime.now()).getDays();
            if (difference < 0) {
                difference = 0;
            }
        }
        return difference;
    }

    @Override
    public String toString() {
        return "{" + "Name: " + name + ", BucketSize=" + bucketSize + '}';
    }

    /**
     * Copies the server-owned fields and saves; local fields such as bucket size, urgency and
     * tracking flags are left as they were.
     */
    public void saveFromServer(Contact contact) {
        super.saveFromServer(contact);
        userId = contact.userId;
        resolvedUserId = contact.resolvedUserId;
        name = contact.name;
        relationshipTypeId = contact.relationshipTypeId;
        phoneNumbers = contact.phoneNumbers;
        emails = contact.emails;
        isValid = contact.isValid;
        country = contact.country;
        save();
    }

    /**
     * Content URI for the address-book entry; null without an id.
     */
    @Nullable
    public Uri getLookupUri() {
        return addressBookId != null ? Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + addressBookId) : null;
    }

    /**
     * Sorts by rounded bucket size ascending, so a 7-day contact comes before a 30-day one.
     */
    @Override
    public int compareTo(@NonNull Contact compareContact) {
        return this.getBucketSizeInt() - compareContact.getBucketSizeInt();
    }

    /**
     * Two different instances are equal only when both have the same non-null addressBookId and
     * the same userId; instances without an addressBookId equal only themselves.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = o == this;
        if (!isEqual && o instanceof Contact) {
            Contact other = (Contact) o;
            if (addressBookId != null && addressBookId.equals(other.addressBookId) && Equal.is(userId, other.userId)) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Built from the same two fields as equals, so equal contacts share a hash.
     */
    @Override
    public int hashCode() {
        int result = addressBookId != null ? addressBookId.hashCode() : 0;
        result += (userId != null ? userId.hashCode() : 0);
        return result;
    }

    /**
     * Set only by the Contact(Long cid) constructor.
     */
    private Long cid;

    /**
     * Falls back to the database id when no cid was given.
     */
    public Long getCid() {
        return cid == null ? getId() : cid;
    }

    /**
     * Marks invalid every row of the current user whose address book id and lookup key both fall
     * outside the given lists; a row matching either list stays valid.
     */
    public static void markDeletedExcept(List<Long> addressBookIds, List<String> lookupKeys) {
        new Update(Contact.class).set(IS_VALID + " = ?", 0)
                .where("user_id = " + PririvikApplication.getSuperUserId() + " AND address_book_id NOT IN (" + Utils.concat(addressBookIds, ",") + ") AND " +
                        "look_up_key NOT IN (" + Utils.concat(lookupKeys, ",", true) + ")").execute();
    }

    public static void manualReplenishment(Contact contact, ContactMethod method, DateTime dateTime) {
        manualReplenishment(contact, method, dateTime, true);
    }

    /**
     * Does nothing for a null contact; postEvent false lets callers update several contacts before
     * posting one event.
     */
    public static void manualReplenishment(Contact contact, ContactMethod method, DateTime dateTime, boolean postEvent) {
        if (contact != null) {
            // Touches are archived before the new contact time is saved, and history is added only
            // after save so it records the updated fields.
            TouchObject.archiveMultipleTouches(contact);
            contact.lastContactMethod = method;
            contact.lastTimeContacted = dateTime;
            contact.save();
            contact.addHistory();
            if (postEvent) {
                EventBus.getDefault().post(new ContactsProcessedEvent());
            }
        }
    }
}
