/*
 * Persists the app's small settings, counters and timestamps in one private SharedPreferences
 * file, using one static getter and setter pair per key. Each getter supplies its own default when
 * the key is absent, and several turn that default into null so callers can tell "never set" apart
 * from a real value. Timestamps are kept in one of three text forms: ISO text from
 * DateTime.toString(), "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", plus one stored as epoch
 * milliseconds. The getter for a key must read the same form its setter wrote. resetAppSettings
 * wipes every key except the push token.
 */
package com.pririvik.app.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.HelpType;
import com.pririvik.app.enums.SubscriptionStatus;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Responsible for saving/retrieving some settings from SharedPrefs
 */
public class AppSettings {

    /**
     * Opened once, when the class is first loaded, so the first call must come after
     * PririvikApplication can supply a context. Every setter uses apply(), which updates the
     * in-memory values at once and writes to disk in the background, so a read right after a set
     * already sees the new value.
     */
    private static SharedPreferences preferences = PririvikApplication.getContext().getSharedPreferences("touchPreferences", Context
            .MODE_PRIVATE);

    /**
     * Each constant's string is the on-disk key, so changing one makes the matching getter fall
     * back to its default for users who already have data stored under the old name.
     */
    private static final String INTRO_STAGE = "introStage";
    private static final String FIRST_RUN = "firstRun";
    private static final String TOUCH_INTERVAL = "touchInterval";
    private static final String POSITION_ALERT_FACTOR = "positionAlertFactor";
    private static final String LAST_TOUCHES_CHECK_TIME = "LAST_TOUCHES_CHECK_TIME";
    private static final String LAST_SOCIAL_REPLENISHMENT_TIMESTAMP = "LAST_SOCIAL_REPLENISHMENT_TIMESTAMP";
    private static final String LAST_CONTACTS_TEMP_PROCESS_TIME = "LAST_CONTACTS_TEMP_PROCESS_TIME";
    private static final String LAST_CONTACTS_UPDATE_PROCESS_TIME = "LAST_CONTACTS_UPDATE_PROCESS_TIME";
    private static final String SUGGESTED_FRIENDS = "SUGGESTED_FRIENDS";
    private static final String LAST_SERVICE_RUN = "LAST_SERVICE_RUN";
    private static final String LAST_ALARM_RUN = "LAST_ALARM_RUN";
    private static final String ALARM_RESET = "ALARM_RESET";
    private static final String PREMIUM_TESTING_VALUE = "PREMIUM_TESTING_VALUE";
    private static final String REFER_BY_TOKEN = "REFER_BY_TOKEN";
    private static final String PUSH_TOKEN = "PUSH_TOKEN";
    private static final String APP_INSTALL_DATE = "APP_INSTALL_DATE";
    private static final String TEMPERATURE_UNIT = "TEMPERATURE_UNIT";
    private static final String INVITE_DIALOG_SHOWN = "INVITE_DIALOG_SHOWN";
    private static final String TIMES_APP_OPENED = "TIMES_APP_OPENED";
    private static final String WHEN_TO_SHOW_RATING_DIALOG = "WHEN_TO_SHOW_RATING_DIALOG";
    private static final String QUOTA_LEFT_NEXT_SHOWTIME = "QUOTA_LEFT_NEXT_SHOWTIME";
    private static final String USER_LOCAL_RATING = "USER_LOCAL_RATING";
    private static final String TIMES_QUOTA_LEFT_SHOWN = "TIMES_QUOTA_LEFT_SHOWN";
    /**
     * Used as a suffix, not a whole key: isPermissionAsked and setPermissionAsked append it to the
     * permission string passed in.
     */
    private static final String PERMISSION_KEY = "PERMISSION_ASKED";
    private static final String VERSION = "VERSION";
    private static final String STATUS_UPDATE_NOTIFICATION_TIME = "STATUS_UPDATE_NOTIFICATION_TIME";
    private static final String SUPER_USER_ID = "SUPER_USER_ID";
    private static final String SHOW_IN_FRIENDS_COUNTRY = "SHOW_IN_FRIENDS_COUNTRY";
    private static final String REGION = "REGION";
    private static final String AGE_CONFIRMATION = "AGE_CONFIRMATION";
    private static final String LOGGED_IN_SOMEWHERE_ELSE = "LOGGED_IN_SOMEWHERE_ELSE";
    private static final String MULTI_SELECTION_HELP_SHOWN = "MULTI_SELECTION_HELP_SHOWN";
    private static final String CONTACT_PROCESSOR_VERSION = "CONTACT_PROCESSOR_VERSION";
    private static final String TINDER_DIALOG_SHOWN = "TINDER_DIALOG_SHOWN";
    private static final String LAUNCH_COUNT = "LAUNCH_COUNT";
    /**
     * Suffix appended to a HelpType constant's name(), giving one boolean key per help screen.
     */
    private static final String HELP_KEY = "_HELP_SHOWN";
    private static final String CONTACT_LIST_HELP_STEP = "CONTACT_LIST_HELP_STEP";
    private static final String URGENT_LIST_HELP_STEP = "URGENT_LIST_HELP_STEP";
    private static final String FREE_DAYS_GIFT_NOTIFICATION_SHOWN = "FREE_DAYS_GIFT_NOTIFICATION_SHOWN";
    /**
     * The three *_NOT_SHOWN keys hold inverted flags: they read true until their setter writes
     * false, and only resetAppSettings brings them back to true.
     */
    private static final String STATUS_CHANGE_DELAYED_NOTIFICATION_NOT_SHOWN = "STATUS_CHANGE_DELAYED_NOTIFICATION_NOT_SHOWN";
    private static final String RELATIONSHIP_DELAYED_NOTIFICATION_NOT_SHOWN = "RELATIONSHIP_DELAYED_NOTIFICATION_NOT_SHOWN";
    private static final String FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION_NOT_SHOWN = "FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION_NOT_SHOWN";


    public static Long getSuperUserId() {
        // Zero is the "unset" marker, so an id of 0 can't be told apart from no id and reads back
        // as null.
        Long superUserId = preferences.getLong(SUPER_USER_ID, 0L);
        return superUserId == 0L ? null : superUserId;
    }

    /**
     * A null argument writes nothing rather than clearing the key, so an id once stored stays
     * until resetAppSettings clears everything.
     */
    public static void setSuperUserId(Long superUserId) {
        if (superUserId != null) {
            preferences.edit().putLong(SUPER_USER_ID, superUserId).apply();
        }
    }

    /**
     * A fresh install, or any install after resetAppSettings, starts at the "picker" stage.
     */
    public static String getIntroStage() {
        return preferences.getString(INTRO_STAGE, "picker");
    }

    public static void setIntroStage(String introStage) {
        preferences.edit().putString(INTRO_STAGE, introStage).apply();
    }

    /**
     * Defaults to AlarmManager.INTERVAL_DAY, which is one day in milliseconds (86,400,000).
     */
    public static long getTouchInterval() {
        return preferences.getLong(TOUCH_INTERVAL, AlarmManager.INTERVAL_DAY);
    }

    /**
     * The Long parameter is unboxed by putLong, so passing null throws a NullPointerException.
     */
    public static void setTouchInterval(Long touchInterval) {
        preferences.edit().putLong(TOUCH_INTERVAL, touchInterval).apply();
    }

    public static boolean isFirstRun() {
        return preferences.getBoolean(FIRST_RUN, true);
    }

    public static void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean(FIRST_RUN, firstRun).apply();
    }

    /**
     * Stored as DateTime.toString() ISO text, which keeps the zone offset, and
     * getLastTouchesCheckTime parses it back with the DateTime(String) constructor; a null
     * dateTime throws before anything is written.
     */
    static void setLastTouchesCheckTime(DateTime dateTime) {
        preferences.edit().putString(LAST_TOUCHES_CHECK_TIME, dateTime.toString()).apply();
    }

    /**
     * Returns null until the setter has run once; the same pattern is used for LAST_SERVICE_RUN
     * and LAST_ALARM_RUN.
     */
    static DateTime getLastTouchesCheckTime() {
        String lastTouchesCheckTime = preferences.getString(LAST_TOUCHES_CHECK_TIME, null);
        return lastTouchesCheckTime != null ? new DateTime(lastTouchesCheckTime) : null;
    }

    public static void setSuggestedFriends(String commaSeparatedNumbers) {
        preferences.edit().putString(SUGGESTED_FRIENDS, commaSeparatedNumbers).apply();
    }

    public static String getSuggestedFriends() {
        return preferences.getString(SUGGESTED_FRIENDS, null);
    }

    public static void setLastServiceRun(DateTime dateTime) {
        preferences.edit().putString(LAST_SERVICE_RUN, dateTime.toString()).apply();
    }

    @Nullable
    public static DateTime getLastServiceRun() {
        String lastTouchesCheckTime = preferences.getString(LAST_SERVICE_RUN, null);
        return lastTouchesCheckTime != null ? new DateTime(lastTouchesCheckTime) : null;
    }

    public static void setLastAlarmRun(DateTime dateTime) {
        preferences.edit().putString(LAST_ALARM_RUN, dateTime.toString()).apply();
    }

    public static DateTime getLastAlarmRun() {
        String lastTouchesCheckTime = preferences.getString(LAST_ALARM_RUN, null);
        return lastTouchesCheckTime != null ? new DateTime(lastTouchesCheckTime) : null;
    }

    public static void setAlarmReset(boolean alarmReset) {
        preferences.edit().putBoolean(ALARM_RESET, alarmReset).apply();
    }

    public static boolean getAlarmReset() {
        return preferences.getBoolean(ALARM_RESET, false);
    }

    public static void setPremiumTestingValue(@Nullable SubscriptionStatus premium) {
        // Stores the enum constant's name(); passing null stores a null string, which
        // SharedPreferences treats as removing the key, so the getter then returns null.
        preferences.edit().putString(PREMIUM_TESTING_VALUE, premium != null ? premium.name() : null).apply();
    }

    @Nullable
    public static SubscriptionStatus getPremiumTestingValue() {
        // An absent key reads as "" and maps to null. A stored name that no longer matches any
        // SubscriptionStatus constant makes valueOf throw IllegalArgumentException.
        String subscriptionTestString = preferences.getString(PREMIUM_TESTING_VALUE, "");
        return Utils.isEmpty(subscriptionTestString) ? null : SubscriptionStatus.valueOf(subscriptionTestString);
    }

    public static void setReferByToken(String token) {
        preferences.edit().putString(REFER_BY_TOKEN, token).apply();
    }

    public static String getReferByToken() {
        return preferences.getString(REFER_BY_TOKEN, null);
    }

    public static void setPushToken(String gcmToken) {
        preferences.edit().putString(PUSH_TOKEN, gcmToken).apply();
    }

    public static String getPushToken() {
        return preferences.getString(PUSH_TOKEN, null);
    }

    public static void setTemperatureUnitFahrenheit(boolean temperatureUnit) {
        preferences.edit().putBoolean(TEMPERATURE_UNIT, temperatureUnit).apply();
    }

    public static boolean isTemperatureUnitFahrenheit() {
        return preferences.getBoolean(TEMPERATURE_UNIT, false);
    }

    public static void setInviteDialogShown(boolean inviteDialogShown) {
        preferences.edit().putBoolean(INVITE_DIALOG_SHOWN, inviteDialogShown).apply();
    }

    public static boolean inviteDialogShown() {
        return preferences.getBoolean(INVITE_DIALOG_SHOWN, false);
    }

    /**
     * Read-then-write counter: the first call reads the default 0 and stores 1.
     */
    public static void appOpened() {
        preferences.edit().putInt(TIMES_APP_OPENED, timesAppOpened() + 1).apply();
    }

    public static int timesAppOpened() {
        return preferences.getInt(TIMES_APP_OPENED, 0);
    }

    /**
     * Unlike the DateTime.toString() keys, this "yyyy-MM-dd HH:mm:ss" text holds no zone offset.
     * The reading getter must use the same pattern.
     */
    public static void setAppInstallDate(DateTime appInstallDate) {
        preferences.edit().putString(APP_INSTALL_DATE, DateUtils.formatDateTime(appInstallDate,
                "yyyy-MM-dd HH:mm:ss")).apply();
    }

    @Nullable
    public static DateTime getAppInstallDate() {
        // An empty or absent value gives null. This null also reaches the two getters that fall
        // back to the install date.
        String appInstallDate = preferences.getString(APP_INSTALL_DATE, "");
        return Utils.isNotEmpty(appInstallDate) ? DateUtils.parseDateTime(appInstallDate, "yyyy-MM-dd HH:mm:ss") :
                null;
    }

    /**
     * Day-only "yyyy-MM-dd" value; null when never set.
     */
    public static LocalDate whenToShowRatingDialog() {
        String date = preferences.getString(WHEN_TO_SHOW_RATING_DIALOG, "");
        return Utils.isNotEmpty(date) ? DateUtils.parseDate(date, "yyyy-MM-dd") : null;
    }

    /**
     * Null is ignored, so once a date is set it can only be moved to another date, not cleared,
     * short of resetAppSettings.
     */
    public static void setWhenToShowRatingDialog(LocalDate showOnDate) {
        if (showOnDate != null) {
            preferences.edit().putString(WHEN_TO_SHOW_RATING_DIALOG, DateUtils.formatDate(showOnDate, "yyyy-MM-dd"))
                    .apply();
        }
    }

    public static int getUserLocalRating() {
        return preferences.getInt(USER_LOCAL_RATING, 0);
    }

    public static void setUserLocalRating(int userRating) {
        preferences.edit().putInt(USER_LOCAL_RATING, userRating).apply();
    }

    /**
     * Same "yyyy-MM-dd" storage and null-when-absent rule as the rating dialog date.
     */
    public static LocalDate getQuotaLeftShowtime() {
        String date = preferences.getString(QUOTA_LEFT_NEXT_SHOWTIME, "");
        return Utils.isNotEmpty(date) ? DateUtils.parseDate(date, "yyyy-MM-dd") : null;
    }

    public static void setQuotaLeftShowtime(LocalDate date) {
        if (date != null) {
            preferences.edit().putString(QUOTA_LEFT_NEXT_SHOWTIME, DateUtils.formatDate(date, "yyyy-MM-dd")).apply();
        }
    }

    public static int getTimesQuotaLeftShown() {
        return preferences.getInt(TIMES_QUOTA_LEFT_SHOWN, 0);
    }

    /**
     * Adds one to the stored count, starting from 0, so the first call stores 1.
     */
    public static void incrementQuotaLeftShown() {
        preferences.edit().putInt(TIMES_QUOTA_LEFT_SHOWN, getTimesQuotaLeftShown() + 1).apply();
    }

    /**
     * The key is the permission string followed by "PERMISSION_ASKED", e.g.
     * "android.permission.CAMERA" gives "android.permission.CAMERAPERMISSION_ASKED". Any
     * permission never marked reads false.
     */
    public static boolean isPermissionAsked(String permission) {
        return preferences.getBoolean(permission + PERMISSION_KEY, false);
    }

    public static void setPermissionAsked(String permission) {
        preferences.edit().putBoolean(permission + PERMISSION_KEY, true).apply();
    }

    /**
     * Defaults to 1 when no version was ever stored.
     */
    public static int getVersion() {
        return preferences.getInt(VERSION, 1);
    }

    public static void setVersion(int version) {
        preferences.edit().putInt(VERSION, version).apply();
    }

    /**
     * Read the token first, because clear() removes it along with everything else.
     */
    public static void resetAppSettings() {
        String gcmToken = getPushToken();

        // The clear and the put in setPushToken are separate apply() calls, and the clear is
        // queued first, so the token written afterwards survives. If the token was null,
        // setPushToken leaves the key absent.
        preferences.edit().clear().apply();
        setPushToken(gcmToken); // Keep the push token across resets
    }

    public static void setLastSocialReplenishmentTimestamp(DateTime socialReplenishmentTimestamp) {
        preferences.edit().putString(LAST_SOCIAL_REPLENISHMENT_TIMESTAMP, DateUtils.formatDateTime
                (socialReplenishmentTimestamp,
                        "yyyy-MM-dd HH:mm:ss")).apply();
    }

    @Nullable
    public static DateTime getLastSocialReplenishmentTimestamp() {
        String timestamp = preferences.getString(LAST_SOCIAL_REPLENISHMENT_TIMESTAMP, "");
        // With no stored timestamp it falls back to the install date, so the result is null only
        // when that is also missing.
        return Utils.isNotEmpty(timestamp) ? DateUtils.parseDateTime(timestamp, "yyyy-MM-dd HH:mm:ss") :
                getAppInstallDate();
    }

    public static void setLastContactsTempProcessTime(DateTime lastContactsTempProcessTime) {
        preferences.edit().putString(LAST_CONTACTS_TEMP_PROCESS_TIME, DateUtils.formatDateTime
                (lastContactsTempProcessTime,
                        "yyyy-MM-dd HH:mm:ss")).apply();
    }

    /**
     * Unlike the temp process time below, this getter has no fallback and returns null when unset.
     */
    @Nullable
    public static DateTime getLastContactsUpdateProcessTime() {
        String timestamp = preferences.getString(LAST_CONTACTS_UPDATE_PROCESS_TIME, "");
        return Utils.isNotEmpty(timestamp) ? DateUtils.parseDateTime(timestamp, "yyyy-MM-dd HH:mm:ss") :
                null;
    }

    public static void setLastContactsUpdateProcessTime(DateTime time) {
        preferences.edit().putString(LAST_CONTACTS_UPDATE_PROCESS_TIME, DateUtils.formatDateTime
                        (time, "yyyy-MM-dd HH:mm:ss")).apply();
    }

    /**
     * Falls back to getAppInstallDate() when unset, the same as the social replenishment
     * timestamp.
     */
    public static DateTime getLastContactsTempProcessTime() {
        String timestamp = preferences.getString(LAST_CONTACTS_TEMP_PROCESS_TIME, "");
        return Utils.isNotEmpty(timestamp) ? DateUtils.parseDateTime(timestamp, "yyyy-MM-dd HH:mm:ss") :
                getAppInstallDate();
    }

    public static boolean shouldShowInFriendsCountry() {
        return preferences.getBoolean(SHOW_IN_FRIENDS_COUNTRY, true);
    }

    public static void setShowInFriendsCountry(boolean showInFriendsCountry) {
        preferences.edit().putBoolean(SHOW_IN_FRIENDS_COUNTRY, showInFriendsCountry).apply();
    }

    public static String getRegion() {
        return preferences.getString(REGION, null);
    }

    public static void setRegion(String region) {
        preferences.edit().putString(REGION, region).apply();
    }

    public static boolean isAgeConfirmation() {
        return preferences.getBoolean(AGE_CONFIRMATION, false);
    }

    public static void setAgeConfirmation(boolean ageConfirmation) {
        preferences.edit().putBoolean(AGE_CONFIRMATION, ageConfirmation).apply();
    }

    public static boolean isLoggedInSomewhereElse() {
        return preferences.getBoolean(LOGGED_IN_SOMEWHERE_ELSE, false);
    }

    public static void setLoggedInSomewhereElse(boolean loggedInSomewhereElse) {
        preferences.edit().putBoolean(LOGGED_IN_SOMEWHERE_ELSE, loggedInSomewhereElse).apply();
    }

    public static boolean hasMultiSelectionHelpShown() {
        return preferences.getBoolean(MULTI_SELECTION_HELP_SHOWN, false);
    }

    public static void setMultiSelectionHelpShown(boolean shown) {
        preferences.edit().putBoolean(MULTI_SELECTION_HELP_SHOWN, shown).apply();
    }

    /**
     * Defaults to 1 when unset, the same default as getVersion.
     */
    public static int getContactProcessorVersion() {
        return preferences.getInt(CONTACT_PROCESSOR_VERSION, 1);
    }

    public static void setContactProcessorVersion(int version) {
        preferences.edit().putInt(CONTACT_PROCESSOR_VERSION, version).apply();
    }

    public static boolean isTinderDialogShown() {
        return preferences.getBoolean(TINDER_DIALOG_SHOWN, false);
    }

    public static void setTinderDialogShown(boolean shown) {
        preferences.edit().putBoolean(TINDER_DIALOG_SHOWN, shown).apply();
    }

    public static int getLaunchCount() {
        return preferences.getInt(LAUNCH_COUNT, 0);
    }

    /**
     * The pre-increment stores the read value plus one, so 0 becomes 1.
     */
    public static void launchCountPlusPlus() {
        int count = getLaunchCount();
        preferences.edit().putInt(LAUNCH_COUNT, ++count).apply();
    }

    @Nullable
    public static DateTime getStatusUpdateNotificationTime() {
        // -1 is the "never set" marker; any other stored value is read as epoch milliseconds.
        Long msTime = preferences.getLong(STATUS_UPDATE_NOTIFICATION_TIME, -1);
        return msTime != -1 ? new DateTime(msTime) : null;
    }

    /**
     * Takes no argument and always stamps the current time.
     */
    public static void setStatusUpdateNotificationTime() {
        preferences.edit().putLong(STATUS_UPDATE_NOTIFICATION_TIME, DateTime.now().getMillis()).apply();
    }

    /**
     * The key is helpType.name() + "_HELP_SHOWN", so a constant named FOO uses "FOO_HELP_SHOWN".
     * Renaming a HelpType constant loses its stored flag.
     */
    public static boolean isHelpShown(HelpType helpType) {
        return preferences.getBoolean(helpType.name() + HELP_KEY, false);
    }

    /**
     * There is no setter for false, so a help screen stays marked as shown until resetAppSettings.
     */
    public static void setHelpShownTrue(HelpType helpType) {
        preferences.edit().putBoolean(helpType.name() + HELP_KEY, true).apply();
    }

    public static int getContactListHelpStep() {
        return preferences.getInt(CONTACT_LIST_HELP_STEP, 0);
    }

    public static void setContactListHelpStep(int contactListHelpStep) {
        preferences.edit().putInt(CONTACT_LIST_HELP_STEP, contactListHelpStep).apply();
    }

    public static int getUrgentListHelpStep() {
        return preferences.getInt(URGENT_LIST_HELP_STEP, 0);
    }

    public static void setUrgentListHelpStep(int urgentListHelpStep) {
        preferences.edit().putInt(URGENT_LIST_HELP_STEP, urgentListHelpStep).apply();
    }

    /**
     * Getter and setter share one name and differ only in arity: no argument reads, a boolean
     * argument writes.
     */
    public static boolean freeDaysGiftNotificationShown() {
        return preferences.getBoolean(FREE_DAYS_GIFT_NOTIFICATION_SHOWN, false);
    }

    public static void freeDaysGiftNotificationShown(boolean shown) {
        preferences.edit().putBoolean(FREE_DAYS_GIFT_NOTIFICATION_SHOWN, shown).apply();
    }

    /**
     * Reads true when the key is absent, so a new install counts as "not shown yet".
     */
    public static boolean statusNotificationNotShown() {
        return preferences.getBoolean(STATUS_CHANGE_DELAYED_NOTIFICATION_NOT_SHOWN, true);
    }

    /**
     * Only ever writes false, which flips statusNotificationNotShown to false for good.
     */
    public static void setStatusNotificationShown() {
        preferences.edit().putBoolean(STATUS_CHANGE_DELAYED_NOTIFICATION_NOT_SHOWN, false).apply();
    }

    public static boolean relationshipNotificationNotShown() {
        return preferences.getBoolean(RELATIONSHIP_DELAYED_NOTIFICATION_NOT_SHOWN, true);
    }

    public static void setRelationshipNotificationShown() {
        preferences.edit().putBoolean(RELATIONSHIP_DELAYED_NOTIFICATION_NOT_SHOWN, false).apply();
    }

    public static boolean feedbackNotificationNotShown() {
        return preferences.getBoolean(FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION_NOT_SHOWN, true);
    }

    public static void setFeedbackNotificationShown() {
        preferences.edit().putBoolean(FEEDBACK_NEXT_DAY_DELAYED_NOTIFICATION_NOT_SHOWN, false).apply();
    }

}
