/*
 * Holds a user's profile both as a local database row (ActiveAndroid columns) and as a server JSON
 * record (Gson fields marked with Expose), where some fields are only read from the server and
 * others only sent to it. Local edits are saved through the base class and can be followed by an
 * immediate complete-profile request, while records arriving from the server are copied field by
 * field into the local row by saveFromServer. Static helpers find a profile by primary key, by the
 * id column or by the super flag. Instance helpers derive the first name, a picture URL, the quota
 * for the current subscription and the messaging-tracking flag.
 */
package com.pririvik.app.model.online;

import android.support.annotation.Nullable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.enums.Gender;
import com.pririvik.app.model.enums.MaritalStatus;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.enums.UserState;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.util.Utils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@Table(name = "user_profiles", id = "_id")
public class UserProfile extends BaseOnlineModel {
    private static final long serialVersionUID = 3818427783042401655L;
    /**
     * serialize = false: read from server JSON but left out when this object is serialized.
     */
    @Expose(serialize = false)
    @SerializedName("api_key")
    @Column(name = "api_key")
    public String apiKey;
    @Expose
    @SerializedName("name")
    @Column(name = "name")
    public String name;
    @Expose
    @SerializedName("marital_status_id")
    @Column(name = "marital_status_id")
    public MaritalStatus maritalStatus;
    @Expose
    @SerializedName("marital_status_update_time")
    @Column(name = "marital_status_update_time")
    public DateTime maritalStatusUpdateTime;
    /**
     * Has no column, so it is not stored under its own name; saveFromServer copies it into
     * intensity.
     */
    @Expose(serialize = false)
    @SerializedName("mood_id")
    public Mood moodForUpdatedApps;
    /**
     * deserialize = false and no column: only sent outward, never read back or stored.
     */
    @Expose(deserialize = false)
    @SerializedName("app_version_code")
    public Integer appVersionCode;
    @Column(name = "gender_id")
    @SerializedName("gender_id")
    @Expose
    public Gender gender;

    @Expose
    @Column(name = "email")
    public String email;

    @Expose
    @SerializedName("facebook_name")
    @Column(name = "facebook_name")
    public String facebookName;

    @Expose
    @SerializedName("facebook_email")
    @Column(name = "facebook_email")
    public String facebookEmail;

    @Expose
    @SerializedName("facebook_id")
    @Column(name = "facebook_id")
    public String facebookId;

    @Expose
    @SerializedName("facebook_access_token")
    @Column(name = "facebook_access_token")
    public String facebookAccessToken;

    @Expose
    @SerializedName("twitter_id")
    @Column(name = "twitter_id")
    public String twitterId;

    @Expose
    @SerializedName("twitter_email")
    @Column(name = "twitter_email")
    public String twitterEmail;

    @Expose
    @SerializedName("twitter_access_token")
    @Column(name = "twitter_access_token")
    public String twitterAccessToken;

    @SerializedName("twitter_access_token_secret")
    @Expose
    @Column(name = "twitter_access_token_secret")
    public String twitterAccessTokenSecret;

    @Expose
    @Column(name = "birth_date")
    @SerializedName("birth_date")
    public LocalDate birthDate;

    /**
     * Filled from the server's moodForUpdatedApps in saveFromServer, not from the server record's
     * own intensity.
     */
    @Expose
    @Column(name = "intensity")
    public Mood intensity;

    @Expose
    @Column(name = "region")
    public String region;

    @Expose
    @Column(name = "phone_no")
    @SerializedName("phone_no")
    public String phoneId;

    @Expose
    @Column(name = "status")
    public String status;

    @Expose
    @Column(name = "photo")
    public String photo;//url

    /**
     * Only sent to the server, and saveFromServer leaves it untouched, so the local token survives
     * a refresh.
     */
    @Expose(deserialize = false)
    @Column(name = "push_token")
    @SerializedName("push_token")
    public String pushToken;

    @Expose(serialize = false)
    @Column(name = "sentiment_value")
    @SerializedName("sentiment_value")
    public Float sentimentValue;

    @Expose(serialize = false)
    @Column(name = "sentiment_date")
    @SerializedName("sentiment_date")
    public DateTime sentimentDate;

    @Expose(serialize = false)
    @Column(name = "sentiment_text")
    @SerializedName("sentiment_text")
    public String sentimentText;

    @Expose(serialize = false)
    @Column(name = "share_url")
    @SerializedName("share_url")
    public String shareUrl;

    @Expose(serialize = false)
    @Column(name = "is_email_verified")
    @SerializedName("is_email_verified")
    public Integer isEmailVerified;

    @Expose(serialize = false)
    @Column(name = "weather_id")
    @SerializedName("weather_id")
    public Integer weatherId;

    @Expose(serialize = false)
    @Column(name = "weather_condition")
    @SerializedName("weather_condition")
    public String weatherCondition;

    @Expose(serialize = false)
    @Column(name = "weather_temp")
    @SerializedName("weather_temp")
    public Double weatherTemp;

    @Expose(serialize = false)
    @Column(name = "is_test_user")
    @SerializedName("is_test_user")
    public Integer isTestUser;

    @Expose(serialize = false)
    @Column(name = "referred_by")
    @SerializedName("referred_by")
    public Long referredBy;

    @Expose(serialize = false)
    @Column(name = "free_quota")
    @SerializedName("free_quota")
    public Integer freeQuota;

    @Expose(serialize = false)
    @Column(name = "subscription_quota")
    @SerializedName("subscription_quota")
    public Integer professionalQuota;

    @Expose(serialize = false)
    @Column(name = "business_quota")
    @SerializedName("business_quota")
    public Integer businessQuota;

    /**
     * Stored as 1 or 0; read and written only through isTrackingMessaging and
     * setTrackingMessaging.
     */
    @Column(name = "is_tracking_messaging")
    private Integer isTrackingMessaging;

    @Expose(serialize = false)
    @Column(name = "trial_expiry_time")
    @SerializedName("trial_expiry_time")
    public DateTime trialExpiryTime;

    /**
     * The column name and the JSON key differ: the server sends this as total_credit.
     */
    @Expose(serialize = false)
    @Column(name = "total_days")
    @SerializedName("total_credit")
    public Integer totalDays;

    @Expose(serialize = false)
    @Column(name = "created_at")
    @SerializedName("created_at")
    public DateTime createdAt;

    @Expose(serialize = false)
    @Column(name = "user_state")
    @SerializedName("state")
    public UserState userState;

    /**
     * saveFromServer does not copy it, so the local device id is kept across server refreshes.
     */
    @Column(name = "device_id")
    @Expose
    @SerializedName("device_id")
    public String deviceId;

    /**
     * Local-only marker with no JSON mapping; getSuperProfileTid finds the profile by querying
     * this column.
     */
    @Column(name = "super")
    public boolean superProfile;

    /**
     * Not a column: a per-instance cache filled on demand by getContactId.
     */
    private Long contactId;

    @Override
    public void saveOnline() {
        // Passing false means only the base-class save runs, with no server request.
        saveOnline(false);
    }

    public void saveOnline(boolean saveNow) {
        // Supplies a fresh SimpleCallback so callers that need no response can still trigger the
        // request.
        saveOnline(saveNow, new SimpleCallback<UserCompleteProfile>());
    }

    /**
     * This is generally used for saving complete profile.
     *
     * @param saveNow  if true then a complete profile call is made to server.
     * @param callback callback for server response.
     */
    public void saveOnline(boolean saveNow, final SimpleCallback<UserCompleteProfile> callback) {

        // The base-class save runs first, so the local record is updated before any server request
        // starts.
        super.saveOnline();

        if (saveNow) {
            // The request receives only the application context and the callback, not this
            // instance.
            PririvikApplication.apiSingleThread().updateCompleteProfile(PririvikApplication.getContext(), callback);
        }
    }

    /**
     * Copies the fields of the server record into this profile and saves it locally.
     *
     * @param serverObject record from server which we want to save locally.
     */
    public void saveFromServer(UserProfile serverObject) {

        // The base class copies its own fields first; the lines below cover the fields declared
        // here.
        super.saveFromServer(serverObject);
        this.apiKey = serverObject.apiKey;
        this.email = serverObject.email;
        this.facebookAccessToken = serverObject.facebookAccessToken;
        this.facebookEmail = serverObject.facebookEmail;
        this.facebookId = serverObject.facebookId;
        this.facebookName = serverObject.facebookName;
        this.name = serverObject.name;
        // The mood the server sends under mood_id is stored in the persisted intensity column.
        this.intensity = serverObject.moodForUpdatedApps;
        this.phoneId = serverObject.phoneId;
        this.photo = serverObject.photo;
        this.status = serverObject.status;
        this.sentimentValue = serverObject.sentimentValue;
        this.sentimentDate = serverObject.sentimentDate;
        this.sentimentText = serverObject.sentimentText;
        this.birthDate = serverObject.birthDate;
        this.gender = serverObject.gender;
        this.maritalStatus = serverObject.maritalStatus;
        this.maritalStatusUpdateTime = serverObject.maritalStatusUpdateTime;
        this.twitterEmail = serverObject.twitterEmail;
        this.twitterId = serverObject.twitterId;
        this.twitterAccessToken = serverObject.twitterAccessToken;
        this.twitterAccessTokenSecret = serverObject.twitterAccessTokenSecret;
        this.shareUrl = serverObject.shareUrl;
        this.isEmailVerified = serverObject.isEmailVerified;
        this.weatherId = serverObject.weatherId;
        this.weatherCondition = serverObject.weatherCondition;
        this.weatherTemp = serverObject.weatherTemp;
        this.isTestUser = serverObject.isTestUser;
        this.referredBy = serverObject.referredBy;
        this.freeQuota = serverObject.freeQuota;
        this.professionalQuota = serverObject.professionalQuota;
        this.businessQuota = serverObject.businessQuota;
        this.trialExpiryTime = serverObject.trialExpiryTime;
        this.totalDays = serverObject.totalDays;
        this.userState = serverObject.userState;
        this.region = serverObject.region;
        // A single save after every assignment, so the row is written once with all the new
        // values.
        this.save();
    }

    /**
     * Looks up by local primary key through the shared BaseModel helper.
     */
    public static UserProfile findById(Long id) {
        return BaseModel.fetchById(UserProfile.class, id);
    }

    /**
     * A null result is not cached, so the contact lookup repeats on every call until a contact
     * resolves.
     */
    public Long getContactId() {
        if (contactId == null) {
            contactId = Contact.findIdByResolvedUserId(id);
        }
        return contactId;
    }

    /**
     * Split and return first name. If name is empty return empty string
     */
    public String getFirstName() {
        // Takes text up to the first space: "Ana Maria Lee" gives "Ana", "Ana" gives "Ana", and a
        // name with a leading space gives "". An empty name also gives "".
        String firstName;
        if (Utils.isEmpty(name)) {
            firstName = "";
        } else {

            int spaceindex = name.indexOf(" ", 0);

            //no space, so the whole name is the first name
            if (spaceindex == -1) {
                firstName = name;
            } else {
                firstName = name.substring(0, spaceindex);
            }

        }
        return firstName;
    }

    //Fetch the profile given its server id
    static UserProfile fetchByServerId(Long tid) {
        // A null id returns null without running a query.
        if (tid == null) {
            return null;
        }

        // Matches the id column rather than the table's _id key; executeSingle returns null when
        // no row matches.
        return new Select().
                from(UserProfile.class).
                where("id = ?", tid).executeSingle();
    }

    public static UserProfile getSuperProfile() {
        // The id comes from the application, not from the super column that getSuperProfileTid
        // queries.
        return UserProfile.findById(PririvikApplication.getSuperUserId());
    }

    @Nullable
    public static Long getSuperProfileTid() {
        UserProfile superProfile;

        // Takes the row whose super column is true; if several match, executeSingle returns only
        // one of them.
        superProfile = new Select().
                from(UserProfile.class).
                where("super = ?", true).executeSingle();

        // Returns the id field, or null when no row is flagged super.
        return superProfile == null ? null : superProfile.id;
    }

    public boolean isTrackingMessaging() {
        // Null, and any stored value other than 1, count as not tracking.
        return isTrackingMessaging != null && isTrackingMessaging == 1;
    }

    public void setTrackingMessaging(boolean isTracking) {
        // Changes only the in-memory value; it is persisted on the next save.
        this.isTrackingMessaging = isTracking ? 1 : 0;
    }

    public String getProfilePic() {

        String profilePic;

        // Order of preference: a stored photo URL, then a Facebook Graph picture URL built from
        // facebookId, otherwise null.
        if (!Utils.isEmpty(this.photo)) {
            profilePic = this.photo;
        } else if (!Utils.isEmpty(this.facebookId)) {
            profilePic = "https://graph.facebook.com/" + this.facebookId + "/picture?type=large";
        } else {
            profilePic = null;
        }

        return profilePic;
    }

    public int getQuota() {
        int quota;

        // Maps the current subscription to its quota field; trial, no subscription and any other
        // value use freeQuota. The chosen field is an Integer unboxed into an int, so a null value
        // throws NullPointerException.
        switch (Utils.checkSubscriptions()) {
            case BUSINESS:
                quota = businessQuota;
                break;
            case PROFESSIONAL:
                quota = professionalQuota;
                break;
            case NO_SUBSCRIPTION:
            case TRIAL:
                quota = freeQuota;
                break;
            default:
                quota = freeQuota;
                break;
        }

        return quota;
    }

    public boolean isAnonymous() {
        // Calling equals on the constant makes a null userState return false instead of throwing.
        return UserState.ANONYMOUS.equals(userState);
    }

}
