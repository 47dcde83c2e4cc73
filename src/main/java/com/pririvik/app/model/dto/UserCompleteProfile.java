/*
 * Bundles a user's profile, privacy, locations, education and work entries and contacts as one
 * Gson-mapped unit that moves both ways between the local store and a server. fetchNeedsSync
 * gathers the super user's records flagged for sync on a background thread, and updateSync writes
 * a new flag value onto whatever records the instance holds. saveFromServer merges a server copy
 * into local storage and deletes local list entries the server no longer lists. For the super
 * user's own data it also raises notifications for phone numbers the server reports.
 */
package com.pririvik.app.model.dto;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.dtos.ABContact;
import com.pririvik.app.model.online.BaseUserModel;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EducationProfile;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.Privacy;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.model.online.WorkProfile;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UserCompleteProfile {

    /**
     * A single worker thread, so fetchNeedsSync calls run one at a time in submission order, and
     * the callback is invoked on this thread rather than the caller's.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * With serialize = false the field is filled when parsing server JSON but left out of outgoing
     * JSON, provided the Gson instance honors Expose; phoneNumbers and suggestedFriend follow the
     * same rule.
     */
    @SerializedName("contact_complete_profiles")
    @Expose(serialize = false)
    public List<ContactCompleteProfile> contactCompleteProfiles;

    @SerializedName("user_profile")
    @Expose
    public UserProfile userProfile;

    @SerializedName("locations")
    @Expose
    public List<Location> locations;

    @SerializedName("education_profiles")
    @Expose
    public List<EducationProfile> educationProfiles;

    @SerializedName("work_profiles")
    @Expose
    public List<WorkProfile> workProfiles;

    @SerializedName("contacts")
    @Expose
    public List<Contact> contacts;

    @SerializedName("privacy")
    @Expose
    public Privacy privacy;

    /**
     * Comma-separated numbers, split without trimming, so "111, 222" yields "111" and " 222" with
     * the space kept.
     */
    @SerializedName("phone_numbers")
    @Expose(serialize = false)
    public String phoneNumbers;

    @SerializedName("suggestedFriends")
    @Expose(serialize = false)
    public String suggestedFriend;

    /**
     * Has no Expose annotation, so under Expose filtering it never reaches JSON; only
     * fetchNeedsSync sets it, to say whether anything is worth sending.
     */
    public boolean needSync = false;

    public static void fetchNeedsSync(final Callback<UserCompleteProfile> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                UserCompleteProfile userCompleteProfile = new UserCompleteProfile();
                UserProfile userProfile = UserProfile.getSuperProfile();
                // With no super profile there is nothing to sync, and the callback receives null
                // rather than an empty instance, so callers must check for null.
                if (userProfile == null) {
                    callback.call(null);
                } else {
                    // The profile is attached only when its own flag is set, but its id is still
                    // used below to query the other record types.
                    if (userProfile.needsSync) {
                        userCompleteProfile.userProfile = userProfile;
                        userCompleteProfile.userProfile.appVersionCode = PririvikApplication.getAppVersionCode();
                    }
                    Privacy privacy = Privacy.fetchPrivacy();
                    if (privacy != null && privacy.needsSync) {
                        userCompleteProfile.privacy = privacy;
                    }

                    userCompleteProfile.locations = Location.fetchNeedsSync(Location.class, userProfile.id);

                    userCompleteProfile.educationProfiles = EducationProfile.fetchNeedsSync(EducationProfile.class, userProfile.id);

                    userCompleteProfile.workProfiles = WorkProfile.fetchNeedsSync(WorkProfile.class, userProfile.id);

                    userCompleteProfile.contacts = Contact.fetchNeedsSync(userProfile.id);

                    // A single flagged part is enough: a clean profile with one flagged location
                    // still sets needSync to true.
                    if (userCompleteProfile.userProfile != null
                            || Utils.isNotEmpty(userCompleteProfile.locations)
                            || Utils.isNotEmpty(userCompleteProfile.educationProfiles)
                            || Utils.isNotEmpty(userCompleteProfile.workProfiles)
                            || Utils.isNotEmpty(userCompleteProfile.contacts)
                            || userCompleteProfile.privacy != null) {
                        userCompleteProfile.needSync = true;
                    }
                    callback.call(userCompleteProfile);
                }
            }
        });
    }

    /**
     * Sets needsSync on every record held and saves each one, skipping null parts and empty lists.
     * For userProfile and privacy these are the flags fetchNeedsSync checks, so passing false
     * keeps them out of the next fetch.
     */
    public void updateSync(boolean needsSync) {
        if (userProfile != null) {
            userProfile.needsSync = needsSync;
            userProfile.save();
        }
        if (privacy != null) {
            privacy.needsSync = needsSync;
            privacy.save();
        }
        if (Utils.isNotEmpty(locations)) {
            for (Location location : locations) {
                location.needsSync = needsSync;
                location.save();
            }
        }

        if (Utils.isNotEmpty(educationProfiles)) {
            for (EducationProfile profile : educationProfiles) {
                profile.needsSync = needsSync;
                profile.save();
            }
        }

        if (Utils.isNotEmpty(workProfiles)) {
            for (WorkProfile profile : workProfiles) {
                profile.needsSync = needsSync;
                profile.save();
            }
        }

        if (Utils.isNotEmpty(contacts)) {
            for (Contact contact : contacts) {
                contact.needsSync = needsSync;
                contact.save();
            }
        }
    }

    /**
     * For each part, an existing local row takes the server values through its own saveFromServer,
     * otherwise the server object is saved as new. For list types, the ids handled are then passed
     * to deleteExcept with userId.
     */
    public void saveFromServer() {
        Long userId = null;
        if (userProfile != null) {
            userId = userProfile.id;
            UserProfile dbUserProfile = UserProfile.findById(userProfile.id);
            if (dbUserProfile != null) {
                dbUserProfile.saveFromServer(userProfile);
            } else {
                // A new local profile gets intensity copied from moodForUpdatedApps before its
                // first save, while the update path leaves this to dbUserProfile.saveFromServer.
                userProfile.intensity = userProfile.moodForUpdatedApps;
                userProfile.save();
            }
        }

        // Privacy is stored only when it belongs to the super user, and anyone else's privacy is
        // dropped.
        if (privacy != null && privacy.userId.equals(PririvikApplication.getSuperUserId())) {
            Privacy dbPrivacy = Privacy.fetchPrivacy();
            if (dbPrivacy != null) {
                dbPrivacy.saveFromServer(privacy);
            } else {
                privacy.save();
            }
        }

        // One list is reused for each record type and cleared before the next, so ids of one type
        // never reach another type's deleteExcept.
        List<Long> updateIds = new ArrayList<>();

        if (Utils.isNotEmpty(educationProfiles)) {
            for (EducationProfile educationProfile : educationProfiles) {
                EducationProfile dbEducationProfile = EducationProfile.fetchByIdOrCid(educationProfile.id, educationProfile.cid);
                if (dbEducationProfile != null) {
                    dbEducationProfile.saveFromServer(educationProfile);
                } else {
                    educationProfile.save();
                }
                updateIds.add(educationProfile.id);
            }
        }
        // Runs even when educationProfiles is null or empty, and then deleteExcept gets an empty
        // id list; work profiles below behave the same.
        BaseUserModel.deleteExcept(EducationProfile.class, userId, updateIds);
        updateIds.clear();
        if (Utils.isNotEmpty(workProfiles)) {

            for (WorkProfile workProfile : workProfiles) {
                WorkProfile dbWorkProfile = WorkProfile.fetchByIdOrCid(workProfile.id, workProfile.cid);
                if (dbWorkProfile != null) {
                    dbWorkProfile.saveFromServer(workProfile);
                } else {
                    workProfile.save();
                }
                updateIds.add(workProfile.id);
            }
        }
        BaseUserModel.deleteExcept(WorkProfile.class, userId, updateIds);

        // Unlike education and work, a null list skips this block and its deleteExcept entirely,
        // while an empty list still calls deleteExcept with no ids.
        if (locations != null) {
            updateIds.clear();

            if (Utils.isNotEmpty(locations)) {
                for (Location location : locations) {
                    Location dbLocation = Location.fetchByIdOrCid(location.id, location.cid);
                    if (dbLocation != null) {
                        dbLocation.saveFromServer(location);
                    } else {
                        location.save();
                    }
                    updateIds.add(location.id);
                }
            }
            Location.deleteExcept(userId, updateIds);
        }

        // Contacts are merged only for someone other than the super user and only when the server
        // sent the list. They are matched by id alone, with no cid.
        if (!isMe() && contacts != null) {
            updateIds.clear();
            if (Utils.isNotEmpty(contacts)) {
                for (Contact contact : contacts) {
                    Contact dbContact = Contact.fetchById(contact.id);
                    if (dbContact != null) {
                        dbContact.saveFromServer(contact);
                    } else {
                        contact.save();
                    }
                    updateIds.add(contact.id);
                }
            }
            BaseUserModel.deleteExcept(Contact.class, userId, updateIds);
        }

        if (suggestedFriend != null) {
            AppSettings.setSuggestedFriends(suggestedFriend);
        }

        if (isMe()) {
            generateNotificationIfAContactJoins();
        }
    }

    /**
     * Looks up the address-book entries for each reported number. The first entry linked to a
     * stored Contact gets a contact notification. Otherwise the first entry's name and photo go
     * into a generic notification whose Bundle carries the number and name. A number with no
     * address-book match, or whose fallback entry has no name, produces nothing.
     */
    private void generateNotificationIfAContactJoins() {
        if (Utils.isEmpty(phoneNumbers)) {
            return;
        }

        String[] arrayOfContactNo = phoneNumbers.split(",");
        for (String contactNo : arrayOfContactNo) {
            List<Long> addressBookIds = MPhone.getContactAddressBookIdsForNumber(contactNo);
            if (Utils.isNotEmpty(addressBookIds)) {
                boolean notified = false;
                // Stops at the first address-book id with a stored Contact, so one number raises
                // at most one notification even when several entries share it.
                for (Long addressBookId : addressBookIds) {
                    // contact with PririVik
                    Contact contact = Contact.fetchByAddressBookId(addressBookId);
                    if (contact == null) {
                        continue;
                    }
                    Context context = PririvikApplication.getContext();
                    String title = context.getString(R.string.contact_joins_title, contact.name);
                    String message = context.getString(R.string.contact_joins_message);
                    NotificationUtils.notifyContact(contact.getId(), title, message, contact.photo);
                    notified = true;
                    break;
                }
                if (!notified) {
                    // contact without PririVik
                    ABContact abContact = MPhone.getABContact(addressBookIds.get(0));
                    if (abContact == null || Utils.isEmpty(abContact.name)) {
                        continue;
                    }

                    Context context = PririvikApplication.getContext();
                    String title = context.getString(R.string.contact_joins_title, abContact.name);
                    String message = context.getString(R.string.contact_joins_message);
                    Bundle bundle = new Bundle();
                    bundle.putString("CONTACT_JOINS_PHONE_NO", contactNo);
                    bundle.putString("CONTACT_JOINS_NAME", abContact.name);

                    NotificationUtils.notifyUser(title, message, abContact.photo, bundle);
                }
            }
        }
    }

    /**
     * True only when the profile and the super user id are both present and the ids are equal, so
     * an instance without a profile is never the super user.
     */
    public boolean isMe() {
        return userProfile != null && PririvikApplication.getSuperUserId() != null && PririvikApplication.getSuperUserId().equals(userProfile.id);
    }

}
