/*
 * Sends requests through an IPririvikAPI for registration, login, profile sync, friends, feed,
 * holidays, photo upload and social data, and writes each response into the local ActiveAndroid
 * database. Every request is preceded by a network check. Several sync methods first load the
 * local UserCompleteProfile through UserCompleteProfile.fetchNeedsSync, clear its sync flag, send
 * it, and set the flag back if the request fails so a later call retries. Authorization is the
 * stored super profile's API key, and that profile is the one registerNewUser marks as super.
 * Results go back through SimpleCallback success, failure or complete, and a few methods take no
 * callback at all.
 */
package com.pririvik.app.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.components.ContactsRegistration;
import com.pririvik.app.core.IPririvikAPI;
import com.pririvik.app.dtos.FetchFriends2Wrapper;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.fabric.Crashlytics;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.model.dto.ContactCompleteProfile;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.offline.FBModel;
import com.pririvik.app.model.offline.FbBook;
import com.pririvik.app.model.offline.FbGroup;
import com.pririvik.app.model.offline.FbLikes;
import com.pririvik.app.model.offline.FbMovie;
import com.pririvik.app.model.offline.FbMusic;
import com.pririvik.app.model.offline.FbPlace;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Feed;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.RelationshipType;
import com.pririvik.app.model.online.SocialFeed;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.UserPictureUpdatedEvent;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Wraps IPririvikAPI calls. Most methods call complete when there is no network. On success they
 * persist the server response before notifying the callback.
 */
public class APIService {

    /**
     * Static, so one executor is shared by every APIService instance; a single-thread executor
     * runs submitted tasks one at a time, in submission order.
     */
    public static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set once in the constructor; every request in this class goes through it.
     */
    private IPririvikAPI mApi;

    public APIService(IPririvikAPI api) {
        this.mApi = api;
    }

    /**
     * Returns the super profile's apiKey, or null when no super profile is stored yet, as before
     * registerNewUser has succeeded.
     */
    private String getAuthorizationHeader() {
        String authorization = null;
        UserProfile userProfile = UserProfile.getSuperProfile();

        if (userProfile != null) {
            authorization = userProfile.apiKey;
        }

        return authorization;
    }

    public IPririvikAPI getApi(){return mApi;}

    /**
     * Creates the account for this device; on success the returned profile becomes the local super
     * profile whose apiKey every later request sends.
     */
    public void registerNewUser(final Context context, final String deviceId, final SimpleCallback<UserCompleteProfile> callback) {

        if (!Utils.isNetworkAvailable(context, true)) {
            callback.complete(context);
        } else {
            // The social-account fields are always sent as empty strings; only device id, region
            // and push token carry values here.
            JsonObject data = new JsonObject();
            data.addProperty("device_id", deviceId);
            data.addProperty("region", AppSettings.getRegion());
            data.addProperty("push_token", AppSettings.getPushToken());
            data.addProperty("facebook_access_token", "");
            data.addProperty("facebook_email", "");
            data.addProperty("facebook_id", "");
            data.addProperty("facebook_name", "");
            data.addProperty("twitter_email", "");
            data.addProperty("twitter_access_token", "");
            data.addProperty("twitter_id", "");
            data.addProperty("twitter_access_token_secret", "");
            // The referral token is added only when one is stored, so the key is absent rather
            // than empty for users who were not referred.
            if (Utils.isNotEmpty(AppSettings.getReferByToken())) {
                data.addProperty("refer_by_token", AppSettings.getReferByToken());
            }
            mApi.registerNewUser(data, new Callback<UserCompleteProfile>() {

                @Override
                public void success(UserCompleteProfile serverRecord, Response response) {
                    // These fields are set on the server record before saveFromServer, so that
                    // call sees the super flag, device id, current push token and intensity, which
                    // is copied from moodForUpdatedApps.
                    serverRecord.userProfile.setTrackingMessaging(true);
                    serverRecord.userProfile.superProfile = true;
                    serverRecord.userProfile.deviceId = deviceId;
                    serverRecord.userProfile.pushToken = AppSettings.getPushToken();
                    serverRecord.userProfile.intensity = serverRecord.userProfile.moodForUpdatedApps;
                    // The new user id is stored in AppSettings and passed to
                    // Crashlytics.setUserIdentifier before the profile is saved and before the
                    // caller is notified.
                    AppSettings.setSuperUserId(serverRecord.userProfile.id);
                    Crashlytics.setUserIdentifier(serverRecord.userProfile.id.toString());
                    serverRecord.saveFromServer();
                    callback.success(context, serverRecord, response);

                    // Runs after callback.success, so the caller is not made to wait for these two
                    // follow-up fetches. fetchRelationshipTypes is private, so apiSingleThread()
                    // must return an APIService; the call goes through that instance, with a fresh
                    // SimpleCallback.
                    PririvikApplication.apiSingleThread().fetchRelationshipTypes(context, new SimpleCallback<RelationshipType>());
                    PririvikApplication.apiV2SingleThread().fetchEmailAccounts(context);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(context, error);
                }
            });
        }
    }

    /**
     * Sends the edited profile and merges the server's copy into the passed local userProfile
     * through saveFromServer(userProfileServer).
     */
    public void registerUser(final Context context, final UserProfile userProfile, final SimpleCallback<UserProfile> callback) {

        if (!Utils.isNetworkAvailable(context, true)) {
            callback.complete(context);
        } else {
            mApi.registerUser(getAuthorizationHeader(), userProfile, new Callback<UserProfile>() {
                @Override
                public void success(UserProfile userProfileServer, Response response) {
                    userProfile.saveFromServer(userProfileServer);

                    // Analytics Event: Log Join via Referral Event
                    if (userProfile.referredBy != null) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("ReferredBy", String.valueOf(userProfile.referredBy));
                        GAUtils.logEvent(APIService.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Joined via Referral", params);
                    }

                    // The caller receives the server's object, not the merged local userProfile.
                    callback.success(context, userProfileServer, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(context, error);
                }
            });
        }
    }

    /**
     * Expects a super profile to exist: on success the response is merged into
     * UserProfile.getSuperProfile() with no null check.
     */
    public void loginUser(final Context context, final int passcode, final SimpleCallback<UserProfile> callback) {
        if (!Utils.isNetworkAvailable(context, true)) {
            callback.complete(context);
        } else {
            mApi.loginUser(getAuthorizationHeader(), passcode, new Callback<UserProfile>() {

                @Override
                public void success(UserProfile userProfile, Response response) {
                    UserProfile.getSuperProfile().saveFromServer(userProfile);

                    // Analytics Event: Log Join via Referral Event
                    if (userProfile.referredBy != null) {
                        HashMap<String, String> params = new HashMap<>();
                        // Unlike registerUser, the referral id here comes from the server response
                        // and is logged under the key ProfileId.
                        params.put("ProfileId", String.valueOf(userProfile.referredBy));
                        GAUtils.logEvent(APIService.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Joined via Referral", params);
                    }
                    callback.success(context, userProfile, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(context, error);
                }
            });
        }
    }

    /**
     * Sends the local complete profile and saves the server's full version of it; complete is
     * reported when offline or when there is no local profile.
     */
    public void fetchMeProfile(final Context context, final SimpleCallback<UserCompleteProfile> callBack) {

        if(Utils.isNetworkAvailable(context)) {

            // fetchNeedsSync hands its result to this callback; the request is made only from
            // inside it, after the local profile has been loaded.
            UserCompleteProfile.fetchNeedsSync(new com.pririvik.app.Callback<UserCompleteProfile>() {

                @Override
                public void call(UserCompleteProfile needSync) {

                    // Only a null result is checked here, so the request goes out whether or not
                    // the needSync flag is set.
                    if(needSync != null) {
                        // Reset needSync before calling
                        needSync.updateSync(false);

                        // The flag was cleared before sending, so edits made while the request is
                        // in flight can set it again; the failure branch sets it back to true.
                        mApi.fetchMeProfile(getAuthorizationHeader(), needSync, new Callback<UserCompleteProfile>() {
                            @Override
                            public void success(UserCompleteProfile userCompleteProfile, Response response) {

                                userCompleteProfile.saveFromServer();
                                callBack.success(context, userCompleteProfile, response);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // restart the needSync for the next call.
                                needSync.updateSync(true);
                                callBack.failure(context, error);
                            }
                        });
                    } else {
                        callBack.complete(context);
                    }
                }
            });

        }  else {
            callBack.complete(context);
        }
    }

    /**
     * Overload that uses the application context and a fresh SimpleCallback, for callers that need
     * no result.
     */
    public void updateCompleteProfile() {
        updateCompleteProfile(PririvikApplication.getContext());
    }

    /**
     * Overload that supplies a fresh, non-null SimpleCallback.
     */
    public void updateCompleteProfile(Context context) {
        updateCompleteProfile(context, new SimpleCallback<UserCompleteProfile>());
    }

    /**
     * Pushes local profile edits only when the needSync flag is set; the callback may be null, so
     * every notification below is guarded.
     */
    public void updateCompleteProfile(final Context context, final SimpleCallback<UserCompleteProfile> callback) {

	    if(Utils.isNetworkAvailable(context)){
            UserCompleteProfile.fetchNeedsSync(new com.pririvik.app.Callback<UserCompleteProfile>() {

                @Override
                public void call(UserCompleteProfile needSync) {
                    // Both a loaded profile and needSync == true are required; otherwise the
                    // method reports complete without calling the server.
                    if(needSync != null && needSync.needSync) {
                        // Reset needSync before calling
                        needSync.updateSync(false);

                        mApi.updateUser(getAuthorizationHeader(), needSync, new Callback<UserCompleteProfile>() {
                            @Override
                            public void success(UserCompleteProfile userCompleteProfile, Response response) {
                                userCompleteProfile.saveFromServer();

                                if(callback != null) {
                                    callback.success(context, userCompleteProfile, response);
                                }
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // restart the needSync for the next call.
                                needSync.updateSync(true);
                                if(callback != null) {
                                    callback.failure(context, retrofitError);
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.complete(context);
                    }
                }
            });
        } else if (callback != null) {
            callback.complete(context);
        }
    }

    /**
     * The super profile must exist, since its referredBy and createdAt are read without a null
     * check.
     */
    public void registerFriends(final Context context, List<Contact> friends, @NonNull final SimpleCallback<List<ContactCompleteProfile>> callback) {

        if(!Utils.isNetworkAvailable(context)) {
            callback.complete(context);
        } else {
            // referredBy and the registered-today test are captured before the request, so the
            // referral rule below uses the values as they were when the call was made.
            final UserProfile userProfile = UserProfile.getSuperProfile();

            final Long referredBy = userProfile.referredBy;
            final boolean isUserRegisteredToday = DateUtils.isToday(userProfile.createdAt);

            mApi.registerFriend(getAuthorizationHeader(), friends, new Callback<List<ContactCompleteProfile>>() {

                @Override
                public void success(List<ContactCompleteProfile> contactCompleteProfiles, Response response) {
                    if (Utils.isNotEmpty(contactCompleteProfiles)) {
                        // All writes for the returned list share one non-exclusive transaction,
                        // which is committed only after the loop.
                        ActiveAndroid.getDatabase().beginTransactionNonExclusive();
                        for (ContactCompleteProfile contactCompleteProfile : contactCompleteProfiles) {
                            Contact contact = contactCompleteProfile.contact;
                            // A contact the server returns as invalid is removed locally by
                            // addressBookId, and its profile is not saved.
                            if(!contact.isValid()) {
                                // We don't want invalid contacts
                                Contact.deleteByAddressBookId(contact.addressBookId);
                                continue;
                            }

                            // Returned contacts are matched to local rows by addressBookId,
                            // because the local row may not have a server id yet.
                            Contact contactDb = Contact.fetchByAddressBookId(contact.addressBookId);
                            if(contactDb != null) {
                                // A local row without a server id means the server created the
                                // contact in this call; that is what decides whether a referral
                                // touch can be made.
                                boolean contactCreatedAtServer = (contactDb.id == null);
                                contactDb.id = contact.id;
                                contactDb.saveFromServer(contact);

                                // Example: referredBy is 42, the returned contact has
                                // resolvedUserId 42, the local row had no id, and createdAt is
                                // today, so a REFERRAL touch is made for that contact. If any one
                                // of the four conditions fails, no touch is made.
                                if (contactCreatedAtServer && referredBy != null && referredBy.equals(contact.resolvedUserId) && isUserRegisteredToday) {
                                    TouchGenUtils.createTouch(contactDb.getId(),TouchObject.TouchTypes.REFERRAL);
                                }

                            }

                            // The contact was already saved through contactDb, so it is detached
                            // before saveFromServer; callers then get these profiles with contact
                            // set to null, while invalid ones keep theirs.
                            contactCompleteProfile.contact = null;
                            contactCompleteProfile.saveFromServer();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                        ActiveAndroid.endTransaction();
                    }
                    // Called even when the returned list is empty or null, after any transaction
                    // has been ended.
                    callback.success(context, contactCompleteProfiles, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(context, error);
                }
            });
        }
    }

    /**
     * The server response is not persisted; both outcomes are handed on as raw objects.
     */
    public void verifyEmail(final Context context, final SimpleCallback<JsonObject> callback){
		if (!Utils.isNetworkAvailable(context, true)) {
            callback.complete(context);
        } else {
            mApi.verifyEmail(getAuthorizationHeader(), new Callback<JsonObject>() {
                @Override
                public void success(final JsonObject jsonObject, final Response response) {
                    // Posting to the context's main looper makes successOnMain and failureOnMain
                    // run on the main thread, whichever thread delivers the Retrofit callback.
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.successOnMain(jsonObject, response);
                        }
                    });
                }

                @Override
                public void failure(final RetrofitError retrofitError) {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failureOnMain(retrofitError);
                        }
                    });
                }
            });
        }
	}

    /**
     * Follows the same clear-send-restore pattern as fetchMeProfile, using mApi.fbSync, and sends
     * the local profile whether or not its needSync flag is set.
     */
    public void fbSync(final Context context, final SimpleCallback<UserCompleteProfile> callback) {

        if (!Utils.isNetworkAvailable(context, true)) {
            callback.complete(context);
        } else {

            UserCompleteProfile.fetchNeedsSync(new com.pririvik.app.Callback<UserCompleteProfile>() {
                @Override
                public void call(final UserCompleteProfile userCompleteProfile) {
                    if (userCompleteProfile != null) {
                        userCompleteProfile.updateSync(false);
                        // Inside success the name userCompleteProfile is the server's response,
                        // which shadows the outer variable; inside failure it is the captured
                        // local record, whose flag is set back to true.
                        mApi.fbSync(getAuthorizationHeader(), userCompleteProfile, new Callback<UserCompleteProfile>() {
                            @Override
                            public void success(UserCompleteProfile userCompleteProfile, Response response) {
                                userCompleteProfile.saveFromServer();
                                callback.success(context, userCompleteProfile, response);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // restart the needSync for the next call.
                                userCompleteProfile.updateSync(true);
                                callback.failure(context, retrofitError);
                            }
                        });
                    } else {
                        callback.complete(context);
                    }
                }
            });
        }
    }

    /**
     * Posts a JSON object with rating and feedback; the response body is ignored.
     */
    public void sendFeedback(final Context context, int rating, String comment, final SimpleCallback<JsonObject> callBack) {

        if (!Utils.isNetworkAvailable(context, true)) {
            callBack.complete(context);
        } else {

            JsonObject data = new JsonObject();
            data.addProperty("rating", rating);
            data.addProperty("feedback", comment);

            mApi.sendFeedback(getAuthorizationHeader(), data, new Callback<JsonObject>() {

                @Override
                public void success(JsonObject jsonObject, Response response) {
                    // Callers get complete in every case, whether offline, on success or on
                    // failure, so they cannot tell the outcomes apart.
                    callBack.complete(context);
                }

                @Override
                public void failure(RetrofitError error) {
                    callBack.complete(context);
                }
            });
        }
    }

    /**
     * Sends the contact id together with the local complete profile and persists the friend's
     * returned profile; it uses the same sync-flag handling as fetchMeProfile.
     */
    public void fetchFriendProfile(final Context context, final Long contactId, final SimpleCallback<ContactCompleteProfile> callBack) {

        if(Utils.isNetworkAvailable(context)) {

            UserCompleteProfile.fetchNeedsSync(new com.pririvik.app.Callback<UserCompleteProfile>() {

                @Override
                public void call(UserCompleteProfile needSync) {

                    if(needSync != null) {

                        // Reset needSync before calling
                        needSync.updateSync(false);

                        mApi.fetchFriendProfile(getAuthorizationHeader(), contactId, needSync, new Callback<ContactCompleteProfile>() {
                            @Override
                            public void success(ContactCompleteProfile contactCompleteProfile, Response response) {

                                contactCompleteProfile.saveFromServer();
                                callBack.success(context, contactCompleteProfile, response);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // restart the needSync for the next call.
                                needSync.updateSync(true);
                                callBack.failure(context, error);
                            }
                        });
                    } else {
                        callBack.complete(context);
                    }
                }
            });

        }  else {
            callBack.complete(context);
        }
    }

    /**
     * Downloads all friend profiles via fetchFriendProfiles2, saves them, and re-registers
     * contacts the server reports as invalid; the callback may be null.
     */
    public void fetchFriendProfiles(final Context context, final SimpleCallback<FetchFriends2Wrapper> callBack) {

        if(Utils.isNetworkAvailable(context)) {

            UserCompleteProfile.fetchNeedsSync(new com.pririvik.app.Callback<UserCompleteProfile>() {

                @Override
                public void call(UserCompleteProfile needSync) {

                    if(needSync != null) {

                        // Reset needSync before calling
                        needSync.updateSync(false);

                        mApi.fetchFriendProfiles2(getAuthorizationHeader(), needSync, new Callback<FetchFriends2Wrapper>() {
                            @Override
                            public void success(FetchFriends2Wrapper fetchFriends2Wrapper, Response response) {
                                // The replenishment timestamp is written as soon as the response
                                // arrives, before and regardless of whether the saves below
                                // succeed.
                                AppSettings.setLastSocialReplenishmentTimestamp(DateTime.now());
                                ActiveAndroid.getDatabase().beginTransactionNonExclusive();
                                // Each save has its own try so one bad record is logged and
                                // skipped while the rest still commit in the shared transaction.
                                for (int i = 0; i < fetchFriends2Wrapper.contactCompleteProfiles.size(); i++) {
                                    try {
                                        fetchFriends2Wrapper.contactCompleteProfiles.get(i).saveFromServer();
                                    }
                                    catch (Exception exception){
                                        Utils.logException(exception);
                                    }
                                }
                                ActiveAndroid.setTransactionSuccessful();
                                ActiveAndroid.endTransaction();

                                // Invalid ids arrive as one comma-separated string; for example
                                // "12,15" is split into the ids 12 and 15, which are loaded from
                                // the local database.
                                String invalidContactIds = fetchFriends2Wrapper.getCommaSeparatedInvalidContactIds();
                                if (Utils.isNotEmpty(invalidContactIds)){
                                    // Each invalid contact gets its country re-derived from its
                                    // number and its data re-read from the address book, then is
                                    // saved before the whole list goes to
                                    // ContactsRegistration.sync.
                                    List<Contact> invalidContacts = Contact.fetchById(Utils.splitToLong(invalidContactIds, ","));
                                    for (Contact contact : invalidContacts) {
                                        try{
                                            contact.refreshCountryFromNumber();
                                            contact.refreshContactFromAddressBook();
                                            contact.save();
                                        }
                                        catch (Exception exception){
                                            Utils.logException(exception);
                                        }
                                    }
                                    ContactsRegistration.sync(invalidContacts);
                                }

                                if(callBack != null) {
                                    callBack.success(context, fetchFriends2Wrapper, response);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // restart the needSync for the next call.
                                needSync.updateSync(true);
                                if(callBack != null) {
                                    callBack.failure(context, error);
                                }
                            }
                        });
                    } else if (callBack != null) {
                        callBack.complete(context);
                    }
                }
            });

        }  else if (callBack != null) {
            callBack.complete(context);
        }
    }

    /**
     * Callback may be null; success notifies with complete rather than success, and a failure
     * notifies no one.
     */
    private void fetchRelationshipTypes(final Context context, final SimpleCallback<RelationshipType> callback) {

        if(Utils.isNetworkNotAvailable(context)) {
            if(callback != null) {
                callback.complete(context);
            }
        } else {
            mApi.fetchRelationshipTypes(getAuthorizationHeader(), new Callback<List<RelationshipType>>() {
                @Override
                public void success(List<RelationshipType> relationshipTypes, Response response) {
                    if (Utils.isNotEmpty(relationshipTypes)) {
                        ActiveAndroid.getDatabase().beginTransactionNonExclusive();
                        for (RelationshipType relationshipType : relationshipTypes) {
                            // Each returned type is saved as is, with no lookup of an existing
                            // row.
                            relationshipType.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                        ActiveAndroid.endTransaction();
                    }

                    if(callback != null) {
                        // Also reached when the server returns an empty list, in which case
                        // nothing is written.
                        callback.complete(context);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Fail Silently
                }
            });
        }

    }

    /**
     * Takes no callback; holidays are written to the database only, and failures are dropped.
     */
    public void fetchPublicHolidays(final Context context) {
        if(Utils.isNetworkAvailable(context)) {
            mApi.fetchPublicHolidays(getAuthorizationHeader(), new Callback<List<PublicHoliday>>() {
                @Override
                public void success(List<PublicHoliday> publicHolidays, Response response) {
                    if (Utils.isNotEmpty(publicHolidays)) {

                        ActiveAndroid.getDatabase().beginTransactionNonExclusive();

                        for (PublicHoliday publicHoliday : publicHolidays) {
                            try {
                                // replaceContactIds runs before the lookup and save, so the stored
                                // row holds the replaced ids.
                                publicHoliday.replaceContactIds();

                                // Name, start date and country together identify a holiday, so an
                                // existing row is updated instead of a second copy being inserted.
                                PublicHoliday localPublicHoliday =
                                        PublicHoliday.fetchByNameAndStartDateAndCountry(publicHoliday.name, publicHoliday.startDate, publicHoliday.country);
                                if(localPublicHoliday != null){
                                    localPublicHoliday.saveFromServer(publicHoliday);
                                }
                                else{
                                    publicHoliday.save();
                                }
                            }
                            catch (Exception exception){
                                Utils.logException(exception);
                            }
                        }

                        ActiveAndroid.setTransactionSuccessful();
                        ActiveAndroid.endTransaction();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Fail Silently
                }
            });
        }
    }

    /**
     * Does nothing unless a super user id is stored and the network is available, and reports to
     * no callback; the result shows up only as the saved photo URL and a posted event.
     */
    public void uploadUserPhoto(final Context context, final Bitmap photo) {
        final Long userId = PririvikApplication.getSuperUserId();

        if(userId != null) {
            if(Utils.isNetworkAvailable(context)){
                // The bitmap is compressed to a file on a thread-pool thread, and the upload
                // starts from onPostExecute, which AsyncTask runs on the main thread.
                new AsyncTask<Void, Void, File>(){
                    @Override
                    protected File doInBackground(Void... params) {
                        try {
                            File photoFile = Utils.getOutputMediaFile(context);
                            if (photoFile != null){
                                OutputStream os = new FileOutputStream(photoFile);
                                // Quality 100 is the highest JPEG quality; the stream is flushed
                                // and closed before the file is returned for upload.
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                os.flush();
                                os.close();
                                return photoFile;
                            }
                        }
                        catch (Exception e) {}
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final File photoFile) {
                        // A null file, from no output path or a failed write, means nothing is
                        // uploaded.
                        if (photoFile != null){
                            TypedFile photoToUpload = new TypedFile("application/octet-stream",photoFile);

                            // userId was captured when the method was called, so the upload
                            // targets that user even if the stored id changes during compression.
                            mApi.uploadPhoto(getAuthorizationHeader(), userId, photoToUpload, new Callback<JsonObject>() {

                                @Override
                                public void success(JsonObject jsonObject, Response response) {
                                    // The temporary file is deleted on both success and failure.
                                    photoFile.delete();
                                    UserProfile userProfile = UserProfile.getSuperProfile();
                                    if(userProfile != null) {
                                        // The server's url field becomes the super profile's
                                        // photo, and UserPictureUpdatedEvent is posted only after
                                        // that save.
                                        userProfile.photo = jsonObject.get("url").getAsString();
                                        userProfile.save();
                                        EventBus.getDefault().post(new UserPictureUpdatedEvent());
                                    }
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    photoFile.delete();
                                }
                            });
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Saves one page of the feed; when offline nothing happens and the callback is not called.
     */
    public void fetchFeed(final Context context,final Integer pageNumber, final SimpleCallback<List<Feed>> callback) {
        if (Utils.isNetworkAvailable(context)) {
            mApi.fetchFeed(getAuthorizationHeader(),pageNumber,new Callback<List<Feed>>() {

                @Override
                public void success(List<Feed> feeds, Response response) {
                    // Page 1 clears every stored Feed first, so a refresh replaces the feed, while
                    // later pages are appended to it.
                    if (pageNumber == 1){
                        BaseModel.deleteAll(Feed.class);
                    }

                    if (feeds != null) {
                        for (Feed feed : feeds) {
                            // A feed item with an activity is kept only if the activity has a type
                            // and its author is a known contact; in that case the activity row is
                            // saved before the feed row.
                            if (feed.activity != null) {
                                if (feed.activity.activityType != null){
                                    Contact contact = Contact.findContactByResolvedUserId(feed.activity.userId);
                                    if (contact != null){
                                        feed.activity.save();
                                    } else {
                                        continue;
                                    }
                                } else {
                                    continue;
                                }
                            } else {
                                // A feed item without an activity is kept only if friendUserId
                                // resolves to a known contact.
                                Contact contact = Contact.findContactByResolvedUserId(feed.friendUserId);
                                if (contact == null){
                                    continue;
                                }
                            }
                            feed.save();
                        }
                    }

                    if (callback != null) {
                        // The callback gets the full server list, including items that were
                        // skipped and not saved.
                        callback.success(context, feeds, response);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if (callback != null) {
                        callback.failure(context, retrofitError);
                    }
                }
            });
        }
    }

    /**
     * callback must be non-null once the request is sent; when offline the method returns without
     * notifying it.
     */
    public void fetchSocialInfoApi(final Context context ,final UserProfile userProfile, final SimpleCallback<JsonObject> callback){

        // The offline case just returns and does not call callback.complete.
        if(!Utils.isNetworkAvailable(context)) {return;}

        mApi.fetchSocialInfoApi(getAuthorizationHeader(),userProfile.id, new Callback<JsonObject>() {
            @Override
            public void success(final JsonObject jsonObject, Response response) {

                parseFBModels(userProfile, jsonObject, FbGroup.class, "groups");
                parseFBModels(userProfile, jsonObject, FbMovie.class, "movies");
                parseFBModels(userProfile, jsonObject, FbMusic.class, "music");
                parseFBModels(userProfile, jsonObject, FbBook.class, "books");
                parseFBModels(userProfile, jsonObject, FbLikes.class, "likes");
                parseFBModels(userProfile, jsonObject, FbPlace.class, "places");

                // The user's stored social feed is cleared even when the response has no
                // social_feed key, so it ends up empty in that case.
                SocialFeed.deleteAll(userProfile.id);
                if (jsonObject.has("social_feed")){
                    JsonArray array = jsonObject.getAsJsonArray("social_feed");
                    Gson gson = PririvikApplication.getGson();
                    for (int i = 0; i < array.size(); i++) {
                        try {
                            // Each entry is parsed on its own and tagged with the profile's id; an
                            // entry that fails is logged and skipped.
                            SocialFeed socialFeed = gson.fromJson(array.get(i),SocialFeed.class);
                            socialFeed.userId = userProfile.id;
                            socialFeed.save();
                        }
                        catch (Exception exception){
                            Utils.logException(exception);
                        }
                    }
                }

                callback.success(context, jsonObject, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(context,retrofitError);
            }
        });
    }

    /**
     * Fire-and-forget: takes no callback, persists the returned complete profile, and drops
     * failures.
     */
    public void sendTotalInvited(final Context context , final int totalInvited){
        if(!Utils.isNetworkNotAvailable(context)) {
            JsonObject jsonObject = new JsonObject();
            // The count is sent under the key contactsInvited.
            jsonObject.addProperty("contactsInvited", totalInvited);
            mApi.sendTotalInvited(getAuthorizationHeader(),jsonObject, new Callback<UserCompleteProfile>() {
                @Override
                public void success(com.pririvik.app.model.dto.UserCompleteProfile userCompleteProfile, Response response) {
                    userCompleteProfile.saveFromServer();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Fail Silently
                }
            });
        }
    }

    /**
     * Replaces one category of stored items for the user's facebookId with the entries from the
     * named JSON array; any exception is logged, not thrown.
     */
    private void parseFBModels(UserProfile userProfile, JsonObject jsonObject, Class<? extends FBModel> contructorClass, String jsonArrayName){

        try{

            if (jsonObject.has(jsonArrayName)) {
                if (!jsonObject.get(jsonArrayName).isJsonNull()) {
                    JsonArray jro = jsonObject.getAsJsonArray(jsonArrayName);
                    if (jro != null) {
                        // Rows are deleted only when the array has entries, so a missing, null or
                        // empty array leaves the stored items as they are.
                        if (jro.size() > 0) {
                            FBModel.deleteByUser(contructorClass, userProfile.facebookId);
                            for (int i = 0; i < jro.size(); i++) {
                                JsonObject item = jro.get(i).getAsJsonObject();
                                // newInstance needs an accessible no-argument constructor on the
                                // given FBModel subclass; each JSON object then fills its own new
                                // model, which is saved.
                                FBModel model = (FBModel) contructorClass.newInstance();
                                model.constructFromJson(userProfile.facebookId, item);
                                model.save();
                            }
                        }
                    }
                }
            }

        }
        catch (Exception exception){
            Utils.logException(exception);
        }
    }

}
