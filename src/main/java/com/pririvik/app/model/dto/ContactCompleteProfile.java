/*
 * Server payload, read through Gson annotations, that pairs a contact with the full profile of the
 * user behind it. saveFromServer first merges the contact into the local database. It then
 * compares the incoming user profile with the stored one to create touches for relationship,
 * severe weather, sentiment, residence, education and job changes. Only after those comparisons
 * does it call userCompleteProfile.saveFromServer, and then it queries the stored home and current
 * locations of the super user and the friend to create town-visit touches. The contact part and
 * the profile part are each skipped when that piece of the payload is null.
 */
package com.pririvik.app.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EducationProfile;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.model.online.WorkProfile;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.TouchConstants;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactCompleteProfile {

    @SerializedName("contact")
    @Expose
    public Contact contact;

    @SerializedName("user_complete_profile")
    @Expose
    private UserCompleteProfile userCompleteProfile;

    public void saveFromServer() {
        // Local id of the saved contact. It stays null when there is no contact, which turns off
        // the weather, sentiment and residence touches; the relationship, education and job
        // touches use the profile's own getContactId instead.
        Long contactId = null;
        Contact dbContact;

        if (contact != null) {

            // Looks up the stored contact by server id. An existing contact is merged and gets
            // default alert flags only where they are still null. A new contact is the incoming
            // object itself, saved with location alerts on only if it has a resolvedUserId, and
            // with notes popups on.
            dbContact = Contact.fetchById(contact.id);
            if (dbContact != null) {
                dbContact.saveFromServer(contact);
                if (dbContact.isLocationAlertEnabled() == null)
                    dbContact.setLocationAlertEnabled(dbContact.resolvedUserId != null);
                if (dbContact.isNotesPopupsEnabled() == null)
                    dbContact.setNotesPopupsEnabled(true);
            } else {
                dbContact = contact;
                dbContact.setLocationAlertEnabled(contact.resolvedUserId != null);
                dbContact.setNotesPopupsEnabled(true);
                dbContact.save();
            }

            // Moves the last-contacted time and method only forward. They are replaced when
            // nothing is stored or the stored time is before the incoming outgoing interaction, so
            // an older server value never overwrites a newer local one.
            if (contact.lastOutgoingInteractionType != null && contact.lastOutgoingInteractionDate != null) {
                if (dbContact.lastTimeContacted == null || dbContact.lastTimeContacted.isBefore(contact.lastOutgoingInteractionDate)) {
                    dbContact.lastTimeContacted = contact.lastOutgoingInteractionDate;
                    dbContact.lastContactMethod = contact.lastOutgoingInteractionType;
                }
            }

            if (userCompleteProfile != null && userCompleteProfile.userProfile != null) {
                // The profile picture replaces the photo only when the photo is empty or starts
                // with http; any other stored value is kept.
                if (Utils.isEmpty(dbContact.photo) || dbContact.photo.startsWith("http")) dbContact.photo = userCompleteProfile.userProfile.getProfilePic();
            }

            // Saved again because the last-contacted and photo steps above may have changed the
            // contact.
            dbContact.save();

            contactId = dbContact.getId();

        }

        if (userCompleteProfile != null) {

            UserProfile newUserProfile = userCompleteProfile.userProfile;
            if (newUserProfile != null) {

                // Change touches are only made against a profile already stored locally, so the
                // first sync of a user creates none of them.
                UserProfile userProfile = UserProfile.findById(newUserProfile.id);
                if (userProfile != null) {

                    // A relationship touch needs a new non-null status that differs from the
                    // stored one and an update time later than the stored time.
                    if (newUserProfile.maritalStatus != null && !newUserProfile.maritalStatus.equals(userProfile.maritalStatus)
                            && newUserProfile.maritalStatusUpdateTime != null && newUserProfile.maritalStatusUpdateTime.isAfter(userProfile.maritalStatusUpdateTime)) {
                        TouchGenUtils.createTouch(newUserProfile.getContactId(), TouchObject.TouchTypes.RELATIONSHIP_CHANGE);
                    }

                    // Fires only when the new weather id is in the severe set and differs from the
                    // stored id, so an unchanged condition does not repeat the touch.
                    if (contactId != null && newUserProfile.weatherId != null && TouchConstants.SEVERE_WEATHER_IDS.contains(newUserProfile.weatherId)
                            && !newUserProfile.weatherId.equals(userProfile.weatherId)) {

                        JSONObject data = new JSONObject();
                        try {
                            data.putOpt("weather_condition", newUserProfile.weatherCondition);
                            TouchGenUtils.createTouch(contactId, TouchObject.TouchTypes.SEVERE_WEATHER, data);
                        } catch (JSONException e) {
                            Utils.logException(e);
                        }

                    }

                    if (contactId != null && newUserProfile.sentimentValue != null) {
                        // Strength is the absolute value, so -0.9 and 0.9 both pass the 0.8
                        // threshold while 0.5 does not. Both the value and the text must differ
                        // from the stored ones, and a dated sentiment must be less than three days
                        // old.
                        Float sentimentalValue = newUserProfile.sentimentValue;
                        if (sentimentalValue < 0) sentimentalValue *= -1;
                        if (sentimentalValue > 0.8f && Utils.isNotEmpty(newUserProfile.sentimentText)
                                && !newUserProfile.sentimentValue.equals(userProfile.sentimentValue) && !newUserProfile.sentimentText.equals(userProfile.sentimentText)
                                && (newUserProfile.sentimentDate == null || newUserProfile.sentimentDate.isAfter(DateTime.now().minusDays(3)))) {
                            JSONObject data = new JSONObject();
                            try {
                                data.putOpt("sentimental_status", newUserProfile.sentimentText);
                                TouchGenUtils.createTouch(contactId, TouchObject.TouchTypes.SENTIMENTAL_STATUS, data);
                            } catch (JSONException e) {
                                Utils.logException(e);
                            }
                        }
                    }

                    if (contactId != null) {
                        // Uses the first HOME entry of the incoming list and compares it with the
                        // user's stored HOME location. Only a result of -1 from isInSameCity
                        // creates a residence touch, which carries both labels.
                        List<Location> newLocations = userCompleteProfile.locations;
                        if (Utils.isNotEmpty(newLocations)) {
                            Location homeLocation = null;
                            for (Location location : newLocations) {
                                if (LocationType.HOME.equals(location.locationType)) {
                                    homeLocation = location;
                                    break;
                                }
                            }

                            if (homeLocation != null) {
                                Location oldHomeLocation = Location.fetchLocationByTypeAndUser(userProfile.id, LocationType.HOME);
                                if (oldHomeLocation != null) {
                                    if (Location.isInSameCity(homeLocation, oldHomeLocation) == -1) {
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.putOpt("current", homeLocation.getLabel());
                                            data.putOpt("old", oldHomeLocation.getLabel());
                                            TouchGenUtils.createTouch(contactId, TouchObject.TouchTypes.RESIDENCE_CHANGE, data);
                                        } catch (JSONException e) {
                                            Utils.logException(e);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A current education entry gives a touch only if its id is not stored yet, it
                    // started within the last six months or has no start date, and the user has no
                    // stored current entry with the same title. An exception ends the whole loop,
                    // not just that entry.
                    if (!Utils.isEmpty(userCompleteProfile.educationProfiles)) {
                        try {
                            for (EducationProfile eduProfile : userCompleteProfile.educationProfiles) {
                                if (eduProfile.isCurrent == 1) {
                                    if (EducationProfile.fetchById(eduProfile.id) == null) {
                                        if (eduProfile.fromDate == null || eduProfile.fromDate.isAfter(LocalDate.now().minusMonths(6))) {
                                            EducationProfile dbEduProfile = EducationProfile.fetchCurrentByTitle(newUserProfile.id, eduProfile.title);
                                            if (dbEduProfile == null) {
                                                JSONObject data = new JSONObject();
                                                data.putOpt("title", eduProfile.title);
                                                data.putOpt("institution", eduProfile.institution);
                                                data.putOpt("id", eduProfile.id);
                                                TouchGenUtils.createTouch(newUserProfile.getContactId(), TouchObject.TouchTypes.EDUCATION_CHANGE, data);
                                            }
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }

                    // Same rules as education, with the start date formatted as day, full month
                    // name and year in the touch data.
                    if (!Utils.isEmpty(userCompleteProfile.workProfiles)) {
                        try {
                            for (WorkProfile workProfile : userCompleteProfile.workProfiles) {
                                if (workProfile.isCurrent == 1) {
                                    if (WorkProfile.fetchById(workProfile.id) == null) {
                                        if (workProfile.fromDate == null || workProfile.fromDate.isAfter(LocalDate.now().minusMonths(6))) {
                                            WorkProfile dbWorkProfile = WorkProfile.fetchCurrentByTitle(newUserProfile.id, workProfile.title);
                                            if (dbWorkProfile == null) {
                                                JSONObject data = new JSONObject();
                                                data.putOpt("title", workProfile.title);
                                                data.putOpt("company", workProfile.company);
                                                data.putOpt("fromDate", DateUtils.formatDate(workProfile.fromDate, "dd MMMM, yyyy"));
                                                data.putOpt("id", workProfile.id);
                                                TouchGenUtils.createTouch(newUserProfile.getContactId(), TouchObject.TouchTypes.JOB_CHANGE, data);
                                            }
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }

                }
            }

            // Persists the profile only after the comparisons above, which read the previously
            // stored rows.
            userCompleteProfile.saveFromServer();

            if (newUserProfile != null) {
                Location superHomeLocation = Location.fetchLocationByTypeAndUser(PririvikApplication.getSuperUserId(), LocationType.HOME);
                Location superCurrentLocation = Location.fetchLocationByTypeAndUser(PririvikApplication.getSuperUserId(), LocationType.CURRENT);
                Location friendHomeLocation = Location.fetchLocationByTypeAndUser(newUserProfile.id, LocationType.HOME);
                Location friendCurrentLocation = Location.fetchLocationByTypeAndUser(newUserProfile.id, LocationType.CURRENT);


                // Both town touches carry the friend's home label and need a stored home location.
                // FRIEND_IN_TOWN fires when the friend is currently in the super user's current
                // city but away from home; failing that, the same test is made by country.
                if (friendHomeLocation != null) {
                    try {
                        JSONObject data = new JSONObject();
                        data.putOpt("location", friendHomeLocation.getLabel());
                        if (Location.isInSameCity(superCurrentLocation, friendCurrentLocation) == 1 && Location.isInSameCity(superCurrentLocation, friendHomeLocation) == -1) {
                            TouchGenUtils.createTouch(newUserProfile.getContactId(), TouchObject.TouchTypes.FRIEND_IN_TOWN, data);
                        } else if (Location.isInSameCountry(superCurrentLocation, friendCurrentLocation) == 1 && Location.isInSameCountry(superCurrentLocation, friendHomeLocation) == -1) {
                            TouchGenUtils.createTouch(newUserProfile.getContactId(), TouchObject.TouchTypes.FRIEND_IN_TOWN, data);
                        }
                        // IN_FRIENDS_TOWN fires when the friend is at home, the super user is
                        // currently in that place, and it is not the super user's home, tested by
                        // city first and then by country. It is checked separately from the test
                        // above, so one call can create both touches.
                        if (Location.isInSameCity(friendCurrentLocation, friendHomeLocation) == 1
                                && Location.isInSameCity(superCurrentLocation, friendCurrentLocation) == 1 && Location.isInSameCity(superHomeLocation, friendCurrentLocation) == -1) {
                            TouchGenUtils.createTouch(newUserProfile.getContactId(), TouchObject.TouchTypes.IN_FRIENDS_TOWN, data);
                        } else if (Location.isInSameCountry(friendCurrentLocation, friendHomeLocation) == 1
                                && Location.isInSameCountry(superCurrentLocation, friendCurrentLocation) == 1 && Location.isInSameCountry(superHomeLocation, friendCurrentLocation) == -1) {
                            TouchGenUtils.createTouch(newUserProfile.getContactId(), TouchObject.TouchTypes.IN_FRIENDS_TOWN, data);
                        }
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }
            }

        }

    }

}
