/*
 * Stores one user's visibility choice for each profile field as a persisted row that also maps to
 * and from JSON, and turns those choices into a fixed eight-entry tree of PrivacyView items for
 * display and editing. fetchPrivacy loads the current user's row, or builds an unsaved default
 * one. getPrivacySettings groups the fields into top-level entries, some with children.
 * savePrivacySettings reads the edited values back out of that same array shape and calls
 * saveOnline(true). saveFromServer copies every field from a server copy and saves locally. The
 * index constants are the shared contract between building and reading the array, so both methods
 * must change together.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.dto.PrivacyView;
import com.pririvik.app.model.enums.PrivacyStatus;

import java.io.Serializable;

@Table(name = "privacy", id = "_id")
public class Privacy extends BaseUserModel implements Serializable {

    /**
     * Positions of each top-level entry in the array built by getPrivacySettings and read by
     * savePrivacySettings. There are eight constants, 0 through 7, matching the array size of 8.
     * Adding an entry means growing the array and updating both methods.
     */
    private static final int STATUS_INDEX = 0;
    private static final int PROFILE_INDEX = 1;
    private static final int CONTACT_INDEX = 2;
    private static final int LOCATION_INDEX = 3;
    private static final int INNER_CIRCLE_INDEX = 4;
    private static final int WORK_INDEX = 5;
    private static final int EDUCATION_INDEX = 6;
    private static final int SOCIAL_INDEX = 7;

    @Expose
    @SerializedName("academics")
    @Column(name = "academics")
    public PrivacyStatus academics;

    @Expose
    @SerializedName("professionals")
    @Column(name = "professionals")
    public PrivacyStatus professionals;

    /**
     * Serialized and stored under the name relationship, but shown to the user as the Favorites
     * entry at INNER_CIRCLE_INDEX.
     */
    @Expose
    @SerializedName("relationship")
    @Column(name = "relationship")
    public PrivacyStatus innerCircle;

    @Expose
    @SerializedName("home_location")
    @Column(name = "home_location")
    public PrivacyStatus homeLocation;

    @Expose
    @SerializedName("home_town")
    @Column(name = "home_town")
    public PrivacyStatus homeTown;

    @Expose
    @SerializedName("current_location")
    @Column(name = "current_location")
    public PrivacyStatus currentLocation;

    @Expose
    @SerializedName("twitter")
    @Column(name = "twitter")
    public PrivacyStatus twitter;

    @Expose
    @SerializedName("facebook")
    @Column(name = "facebook")
    public PrivacyStatus facebook;

    @Expose
    @SerializedName("email")
    @Column(name = "email")
    public PrivacyStatus email;

    @Expose
    @SerializedName("phone")
    @Column(name = "phone")
    public PrivacyStatus phone;

    @Expose
    @SerializedName("marital_status")
    @Column(name = "marital_status")
    public PrivacyStatus maritalStatus;

    @Expose
    @SerializedName("gender")
    @Column(name = "gender")
    public PrivacyStatus gender;

    @Expose
    @SerializedName("birth_date")
    @Column(name = "birth_date")
    public PrivacyStatus birthDate;

    @Expose
    @SerializedName("status")
    @Column(name = "status")
    public PrivacyStatus status;

    /********************************************************************************************
     * Model Setting Methods
     ********************************************************************************************/
    public void saveFromServer(Privacy serverDate) {
        // The base class takes its share of the server copy first. Then every privacy field is
        // overwritten, so a null field on the server copy becomes null here, and save() persists
        // the merged row.
        super.saveFromServer(serverDate);
        status = serverDate.status;
        birthDate = serverDate.birthDate;
        gender = serverDate.gender;
        maritalStatus = serverDate.maritalStatus;
        phone = serverDate.phone;
        email = serverDate.email;
        facebook = serverDate.facebook;
        twitter = serverDate.twitter;
        currentLocation = serverDate.currentLocation;
        homeTown = serverDate.homeTown;
        homeLocation = serverDate.homeLocation;
        innerCircle = serverDate.innerCircle;
        professionals = serverDate.professionals;
        academics = serverDate.academics;
        save();
    }

    public PrivacyView[] getPrivacySettings() {
        // One slot per index constant. Each child is attached to its parent PrivacyView and also
        // receives that parent in its constructor, so each group is linked both ways.
        PrivacyView[] items = new PrivacyView[8];
        items[STATUS_INDEX] = new PrivacyView("Status Update", status);

        // Create personal privacy tree
        PrivacyStatus personalCollapsedStatus = PrivacyStatus.CUSTOM;
        // The parent shows a single value only when all its children agree, otherwise CUSTOM. For
        // example, if birthday, gender and marital status are all EXTENDED_CIRCLE, Personal shows
        // EXTENDED_CIRCLE; changing gender alone turns it to CUSTOM.
        if (birthDate == gender && birthDate == maritalStatus) {
            personalCollapsedStatus = birthDate;
        }
        PrivacyView personalTree = new PrivacyView("Personal", personalCollapsedStatus);

        PrivacyView[] personalSubItems = new PrivacyView[3];
        // Child order here (Birthday, Gender, Marital Status) is the order savePrivacySettings
        // reads back at indexes 0, 1 and 2.
        personalSubItems[0] = new PrivacyView("Birthday", birthDate, personalTree);
        personalSubItems[1] = new PrivacyView("Gender", gender, personalTree);
        personalSubItems[2] = new PrivacyView("Marital Status", maritalStatus, personalTree);
        personalTree.setSubPrivacyViewOptions(personalSubItems);
        items[PROFILE_INDEX] = personalTree;

        // Create Contact privacy tree
        PrivacyStatus contactCollapsedStatus = PrivacyStatus.CUSTOM;
        // In this two-child group, the parent shows the shared value only if phone and email
        // match.
        if (phone == email) {
            contactCollapsedStatus = phone;
        }
        PrivacyView contactPrivacyView = new PrivacyView("Contact", contactCollapsedStatus);

        PrivacyView[] contactSubItems = new PrivacyView[2];
        contactSubItems[0] = new PrivacyView("Phone", phone, contactPrivacyView);
        contactSubItems[1] = new PrivacyView("Email", email, contactPrivacyView);

        contactPrivacyView.setSubPrivacyViewOptions(contactSubItems);
        items[CONTACT_INDEX] = contactPrivacyView;

        // Create Location privacy tree
        PrivacyStatus locationCollapsedStatus = PrivacyStatus.CUSTOM;
        // Same rule across current location, hometown and home; any mismatch among the three makes
        // Location CUSTOM.
        if (currentLocation == homeTown && currentLocation == homeLocation) {
            locationCollapsedStatus = currentLocation;
        }
        PrivacyView locationPrivacyView = new PrivacyView("Location", locationCollapsedStatus);

        PrivacyView[] locationSubItems = new PrivacyView[3];
        locationSubItems[0] = new PrivacyView("Current", currentLocation, locationPrivacyView);
        locationSubItems[1] = new PrivacyView("Hometown", homeTown, locationPrivacyView);
        locationSubItems[2] = new PrivacyView("Home", homeLocation, locationPrivacyView);

        locationPrivacyView.setSubPrivacyViewOptions(locationSubItems);
        items[LOCATION_INDEX] = locationPrivacyView;

        // Create Inner Circle
        PrivacyView innerCirclePrivacy = new PrivacyView("Favorites", innerCircle);
        // Favorites, Professional and Academic are single entries with no children, so
        // savePrivacySettings reads their status directly from the top-level view.
        items[INNER_CIRCLE_INDEX] = innerCirclePrivacy;

        // Create Professionals
        PrivacyView professionalsPrivacyView = new PrivacyView("Professional", professionals);
        items[WORK_INDEX] = professionalsPrivacyView;

        // Create Academics
        PrivacyView academicPrivacyView = new PrivacyView("Academic", academics);
        items[EDUCATION_INDEX] = academicPrivacyView;

        // Create Social media tree
        PrivacyStatus socialCollapsedStatus = PrivacyStatus.CUSTOM;
        // Social follows the two-child rule. Facebook is child 0 and Twitter child 1, matching the
        // reads in savePrivacySettings.
        if (facebook == twitter) {
            socialCollapsedStatus = facebook;
        }
        PrivacyView socialMediaTree = new PrivacyView("Social", socialCollapsedStatus);

        PrivacyView[] socialSubItems = new PrivacyView[2];
        socialSubItems[0] = new PrivacyView("Facebook", facebook, socialMediaTree);
        socialSubItems[1] = new PrivacyView("Twitter", twitter, socialMediaTree);

        socialMediaTree.setSubPrivacyViewOptions(socialSubItems);
        items[SOCIAL_INDEX] = socialMediaTree;

        return items;
    }

    /**
     * Every field starts at EXTENDED_CIRCLE, so a fresh record shows every group as
     * EXTENDED_CIRCLE rather than CUSTOM.
     */
    private void setDefaults() {
        PrivacyStatus defaultStatus = PrivacyStatus.EXTENDED_CIRCLE;
        academics = defaultStatus;
        professionals = defaultStatus;
        innerCircle = defaultStatus;
        homeLocation = defaultStatus;
        homeTown = defaultStatus;
        currentLocation = defaultStatus;
        twitter = defaultStatus;
        facebook = defaultStatus;
        email = defaultStatus;
        phone = defaultStatus;
        maritalStatus = defaultStatus;
        gender = defaultStatus;
        birthDate = defaultStatus;
        status = defaultStatus;
    }

    /********************************************************************************************
     * About Change Method
     ********************************************************************************************/
    public void savePrivacySettings(PrivacyView[] privacyViews) {
        // Expects the exact array shape produced by getPrivacySettings. For grouped entries only
        // the children's statuses are read; the parent's collapsed value is not read at all.
        status = privacyViews[STATUS_INDEX].getPrivacyStatus();
        birthDate = privacyViews[PROFILE_INDEX].getSubPrivacyViewOptions()[0].getPrivacyStatus();
        gender = privacyViews[PROFILE_INDEX].getSubPrivacyViewOptions()[1].getPrivacyStatus();
        maritalStatus = privacyViews[PROFILE_INDEX].getSubPrivacyViewOptions()[2].getPrivacyStatus();
        phone = privacyViews[CONTACT_INDEX].getSubPrivacyViewOptions()[0].getPrivacyStatus();
        email = privacyViews[CONTACT_INDEX].getSubPrivacyViewOptions()[1].getPrivacyStatus();
        currentLocation = privacyViews[LOCATION_INDEX].getSubPrivacyViewOptions()[0].getPrivacyStatus();
        homeTown = privacyViews[LOCATION_INDEX].getSubPrivacyViewOptions()[1].getPrivacyStatus();
        homeLocation = privacyViews[LOCATION_INDEX].getSubPrivacyViewOptions()[2].getPrivacyStatus();
        innerCircle = privacyViews[INNER_CIRCLE_INDEX].getPrivacyStatus();
        professionals = privacyViews[WORK_INDEX].getPrivacyStatus();
        academics = privacyViews[EDUCATION_INDEX].getPrivacyStatus();
        facebook = privacyViews[SOCIAL_INDEX].getSubPrivacyViewOptions()[0].getPrivacyStatus();
        twitter = privacyViews[SOCIAL_INDEX].getSubPrivacyViewOptions()[1].getPrivacyStatus();
        // Runs only after all fourteen fields have been reassigned, so the row passed on is
        // complete.
        saveOnline(true);
    }

    /********************************************************************************************
     * Static Getter Methods
     ********************************************************************************************/
    public static Privacy fetchPrivacy() {
        // Looks up the row for the current super user id; executeSingle yields one record or null.
        Privacy privacy = new Select().from(Privacy.class).where("user_id = ?", PririvikApplication.getSuperUserId()).executeSingle();
        // With no stored row, this builds one with defaults and the user id but does not save it.
        // The caller gets a usable object, and nothing is written unless it is saved later, for
        // example through savePrivacySettings.
        if (privacy == null) {
            privacy = new Privacy();
            privacy.setDefaults();
            privacy.userId = PririvikApplication.getSuperUserId();
        }
        return privacy;
    }

}
