/*
 * Gathers shared constants as interface fields, which makes each one implicitly public, static and
 * final, so no caller can reassign them. The groups are notification and request ids, day counts,
 * labels, preference keys, Android package names of other apps, chain start values, plan and
 * product identifiers, date patterns, action strings, Facebook permission names and an id list.
 */
package com.pririvik.app.util;

import java.util.Arrays;
import java.util.List;

/**
 * Contains all constants
 */

public interface TouchConstants {

	String IMAGE_DIRECTORY_NAME = "Pririvik";
	String IMAGE_SHARED_DIRECTORY_NAME = "Shared";

	/**
	 * The positive values in this block are distinct from one another. That matters because
	 * NotificationManager replaces any notification posted again under the same id.
	 */
	int ADD_NEW_CONTACT_REQUEST_CODE = 9;
	int ACTIVITY_PICTURE_REQUEST = 101;
	int OPEN_LINK_IN_BROWSER = 109;
	int FB_LOGIN_NOTIFICATION_ID = 102;
	int RELATIONSHIP_SUMMARY_NOTIFICATION_ID = 103;
	int USER_PROFILE_NOTIFICATION_ID = 104;
	int QUOTA_LEFT_NOTIFICATION_ID = 105;
	int EMAIL_ACCOUNT_NOTIFICATION_ID = 106;
	int AUTO_MEET_UP_NOTIFICATION_ID = 107;
	int FEEDBACK_NOTIFICATION_ID = 108;
	int PROBABLE_MEET_UP_EXPIRES_AFTER_HOURS = 2;
	/**
	 * The negative ids cannot collide with the positive fixed ids. NotificationUtils uses EXPIRED
	 * and INVITE for the trial notices.
	 */
	int URGENT_NOTIFICATION_ID = -999;
	int EXPIRED_NOTIFICATION_ID = -998;
	int INVITE_NOTIFICATION_ID = -997;

	/**
	 * Day counts are round approximations; for example, a month is taken as 30 days.
	 */
	int YEAR_HAS_DAYS = 365;
	int QUARTER_HAS_DAYS = 90;
	int MONTH_HAS_DAYS = 30;
	int WEEK_HAS_DAYS = 7;
	int DAYS_TO_SHOW_RATING_DIALOG = 7;
	int TIMES_APP_OPENED_TO_SHOW_RATING_DIALOG = 5;

	String NEXT_MONTH = "Next Month";
	String THIS_MONTH = "This Month";
	String TOMORROW = "Tomorrow";
	String THIS_WEEKEND = "This Weekend";
	String THIS_WEEK = "This Week";
	String NEXT_WEEKEND = "Next Weekend";
	String NEXT_WEEK = "Next Week";

	String MORNING = "Morning (9 AM)";
	String AFTERNOON = "Afternoon (12 PM)";
	String EVENING = "Evening (5 PM)";
	String LATE_EVENING = "Late Evening (9 PM)";


	/**
	 * Each key's value is its own name, for example adjustmentFactor equals "adjustmentFactor".
	 */
	String touchPreferences = "touchPreferences";
	String adjustmentFactor = "adjustmentFactor";
	String windowSizeFactor = "windowSizeFactor";
	String thresholdFactor = "thresholdFactor";
	String relativeFactoring = "relativeFactoring";
	String pririvikDeviceId = "pririvikDeviceId";

	String CONTACT_ID = "contactId";

	/**
	 * These are Android package names of other apps. KEY_FROM_START sits among them but is a plain
	 * key string, not a package name.
	 */
	String TWITTER = "com.twitter.android";
	String WHATSAPP = "com.whatsapp";
	String INSTAGRAM = "com.instagram.android";
	String LINKEDIN = "com.linkedin.android";
	String SNAPCHAT = "com.snapchat.android";
	String FACEBOOK = "com.facebook.katana";
	String FACEBOOK_LITE = "com.facebook.lite";
	String DEFAULT_SMS_MMS = "com.android.mms";
	String DEFAULT_EMAIL = "com.android.email";
	String MESSENGER = "com.facebook.orca";
	String ASK_FM = "com.askfm";
	String SKYPE = "com.skype.raider";
	String HANGSOUT = "com.google.android.talk";
	String LINE = "jp.naver.line.android";
	String MEETME = "com.myyearbook.m";
	String VK = "com.vkontakte.android";
	String VINE = "co.vine.android";
	String KEY_FROM_START = "fromStart";
	String VIBER = "com.viber.voip";
	String PINTEREST = "com.pinterest";
	String TAGGED = "com.taggedapp";
	String THUMBLR = "com.tumblr";
	String FLICKR = "com.yahoo.mobile.client.android.flickr";
	String GOOGLE_PLUS = "com.google.android.apps.plus";
	String GMAIL = "com.google.android.gm";
	String MEETUP = "com.meetup";
	String BLUETOOTH = "com.android.bluetooth";
	String IMO = "com.imo.android.imoim";




	// birthday staircase chain starts with
	int SV_BIRTHDAY = 0;

	// dp staircase chain starts with
	int SV_DP = 1;

	// status staircase chain starts with
	int SV_MOOD = 2;

	// stay in touch staircase chain starts with
	int SV_INNER_CIRCLE = 3;

	/**
	 * Continues the numbering from the commented chain values above, so the values run 0 to 7
	 * without repeats.
	 */
	int SV_OPTION = 4;
	int SV_MEETUP = 5;
	int SV_OFFLINE = 6;
	int SV_URGENT_REMOVE = 7;


	//list help chain starts here
	int CONTACT_LIST_HELP_CHAIN_STARTS_WITH = 0;
	/**
	 * Both help chains start at 0. The bucket default of 30 days lies inside the range from
	 * BUCKET_LOWER_MARGIN 2 to BUCKET_UPPER_MARGIN 365.
	 */
	int URGENT_LIST_HELP_CHAIN_STARTS_WITH = 0;
	int BUCKET_LOWER_MARGIN = 2; //days
	int BUCKET_UPPER_MARGIN = 365; //days
	int BUCKET_DEFAULT = 30;
	int TEXT_LENGTH_LIMIT_FOR_LOCATION_DISPLAY = 23;
	/**
	 * Plan indices go from shortest to longest, but they are declared out of order: six months is
	 * 1 and annual is 2.
	 */
	int MONTHLY_PLAN = 0;
	int ANNUAL_PLAN = 2;
	int SIX_MONTHS_PLAN = 1;

	/**
	 * Each identifier below has a counterpart that differs only by the .low suffix.
	 */
	String ANNUAL_PROFESSIONAL_LOW = "com.pririvik.annual.pro.low";
	String SIX_MONTHS_PROFESSIONAL_LOW = "com.pririvik.6month.pro.low";
	String MONTH_PROFESSIONAL_LOW = "com.pririvik.month.pro.low";
	String ANNUAL_BUSINESS_LOW = "com.pririvik.annual.business.low";
	String SIX_MONTHS_BUSINESS_LOW = "com.pririvik.6month.business.low";
	String MONTH_BUSINESS_LOW = "com.pririvik.month.business.low";

	String ANNUAL_PROFESSIONAL = "com.pririvik.annual.pro";
	String SIX_MONTHS_PROFESSIONAL = "com.pririvik.6month.pro";
	String MONTH_PROFESSIONAL = "com.pririvik.month.pro";
	String ANNUAL_BUSINESS = "com.pririvik.annual.business";
	String SIX_MONTHS_BUSINESS = "com.pririvik.6month.business";
	String MONTH_BUSINESS = "com.pririvik.month.business";
	int MAX_WIDTH_OF_IMAGE = 800;
	int MAX_HEIGHT_OF_IMAGE = 800;
	/**
	 * Being an interface field, height is the constant 0 and cannot be set.
	 */
	int height = 0;


	String IS_FORCED_TOUCH = "is_forced_touch";
	String TO_DATE = "To";
	/**
	 * The patterns use the standard Java date-format letters. yyyy-MM-dd gives a four-digit year
	 * and a two-digit month and day. TIME_SHOW_FORMAT and TIME_FORMAT are the same 12-hour pattern
	 * with AM/PM.
	 */
	String DATE_FORMAT = "yyyy-MM-dd";
	String DATE_SHOW_FORMAT = "dd MMMM, yyyy";
	String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	String TIME_SHOW_FORMAT = "h:mm a";
	String TIME_FORMAT = "h:mm a";
	String CONTACT_JOINS_NAME = "CONTACT_JOINS_NAME";
	String CONTACT_JOINS_PHONE_NO = "CONTACT_JOINS_PHONE_NO";
	int INTERVAL_SIZE_IN_DAYS = 30;
	int MEDIA_TYPE_IMAGE = 1;
	int NO_OF_DAYS_TO_NOTIFY = 7;
	/**
	 * Declares two constants in one statement, both as hours on the 24-hour clock: 22 for the end
	 * and 8 for the start.
	 */
	int socialEndingHour = 22, socialStartingHour = 8;

	String ACTION_DONE = "ACTION_DONE";
	String ACTION_SNOOZE = "ACTION_SNOOZE";
	String ACTION_IGNORE = "ACTION_IGNORE";

	String ACTION_CALL_DIALOG = "ACTION_CALL_DIALOG";
	String ACTION_MISSED_CALL = "ACTION_MISSED_CALL";
	String ACTION_SUBSCRIBE = "ACTION_SUBSCRIBE";

	String ACTION_PROCESS_REMINDER_TOUCHES = "ACTION_PROCESS_REMINDER_TOUCHES";
	String ACTION_PROCESS_ALL = "ACTION_PROCESS_ALL";
	String ACTION_PROCESS_TOUCHES = "ACTION_PROCESS_TOUCHES";
	String ACTION_PROCESS_QUOTA_LEFT="ACTION_PROCESS_QUOTA_LEFT";
    String ACTION_PROCESS_RELATIONSHIP_SUMMARY="ACTION_PROCESS_RELATIONSHIP_SUMMARY";
    String ACTION_PROCESS_CONTACTS="ACTION_PROCESS_CONTACTS";

	String ACTION_DISMISS_URGENT_NOTIFICATION = "ACTION_DISMISS_URGENT_NOTIFICATION";
    String ACTION_SHOW_COPY_TO_CLIPBOARD="ACTION_SHOW_COPY_TO_CLIPBOARD";
    String ACTION_AUTO_MEET_UP_YES="ACTION_AUTO_MEET_UP_YES";
	String ACTION_AUTO_MEET_UP_NO="ACTION_AUTO_MEET_UP_NO";
	String ACTION_AUTO_MEET_UP_DISMISS="ACTION_AUTO_MEET_UP_DISMISS";
	String ACTION_AUTO_MEET_UP_DETECTION="ACTION_AUTO_MEET_UP_DETECTION";

    int HOUR_OF_DAY_TO_SHOW_RELATIONSHIP_SUMMARY = 21;//9 PM

	float SENTIMENTAL_VALUE_LIMIT = 0.8f;

	/**
	 * Arrays.asList returns a fixed-size list, so add or remove throws
	 * UnsupportedOperationException, while set can still change an element.
	 */
	List<String> PERMISSIONS = Arrays.asList("email", "public_profile",
			"user_posts", "user_about_me", "user_birthday", "user_education_history",
			"user_work_history", "user_events", "user_friends", "user_managed_groups",
			"user_hometown", "user_location", "user_likes", "user_photos",
			"user_relationships", "user_relationship_details", "user_status",
			"user_videos", "user_tagged_places", "user_actions.music",
			"user_actions.books", "user_actions.video");

	/**
	 * The list holds boxed Integers, so contains with an int argument autoboxes it before
	 * comparing.
	 */
	List<Integer> SEVERE_WEATHER_IDS = Arrays.asList(622, 762, 771, 781, 900, 901, 902, 903, 904, 905, 906, 959, 960, 961, 962);

}
