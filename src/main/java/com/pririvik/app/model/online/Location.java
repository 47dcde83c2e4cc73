/*
 * Stores a user's locations in the "locations" table, with fields that Gson maps by their
 * serialized names. Server copies are merged through saveFromServer, which overwrites the place
 * fields and then saves. Static queries find rows by user, type, id or cid and filter on is_valid
 * = 1. getLabel and getCityCountry turn a row into display text, the isInSame* helpers give a
 * three-way match result, and deleteExcept prunes a user's CURRENT, HOME and HOMETOWN rows except
 * for listed ids.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.model.BaseModel;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.util.Utils;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Location model of a user
 */
@Table(name = "locations", id = "_id")
@SuppressWarnings("unused")
public class Location extends BaseUserModel implements Serializable{
    private static final long serialVersionUID = 7859015387131848566L;

    /**
     * Alternative key used by fetchByIdOrCid; saveFromServer does not copy it, so a local row
     * keeps its own cid.
     */
    @Expose
    @Column(name = "cid")
    public Long cid;

    @Expose
    @Column(name = "city")
    public String city;

    @SerializedName("country_code")
    @Expose
    @Column(name = "country_code")
    public String countryCode;

    @SerializedName("country_name")
    @Expose
    @Column(name = "country_name")
    public String countryName;

    @SerializedName("last_location_time")
    @Expose
    @Column(name = "last_location_time")
    public DateTime lastLocationTime;

    @Expose
    @Column(name = "latitude")
    public Double latitude;

    @Expose
    @Column(name = "longitude")
    public Double longitude;

    @Expose
    @Column(name = "timezone")
    public String timezone;

    @SerializedName("place_id")
    @Expose
    @Column(name = "place_id")
    public String placeId;

    @SerializedName("phone_number")
    @Expose
    @Column(name = "phone_number")
    public String phoneNumber;

    @SerializedName("place_address")
    @Expose
    @Column(name = "place_address")
    public String placeAddress;

    @SerializedName("place_icon")
    @Expose
    @Column(name = "place_icon")
    public String placeIcon;

    @SerializedName("place_name")
    @Expose
    @Column(name = "place_name")
    public String placeName;

    @SerializedName("place_reference")
    @Expose
    @Column(name = "place_reference")
    public String placeReferenceKey;

    @SerializedName("place_url")
    @Expose
    @Column(name = "place_url")
    public String placeUrl;

    @SerializedName("review_summary")
    @Expose
    @Column(name = "review_summary")
    public Double reviewSummary;

    @Expose
    @Column(name = "state")
    public String state;

    @Expose
    @Column(name = "street")
    public String street;

    @Expose
    @Column(name = "town")
    public String town;

    @SerializedName("location_type")
    @Expose
    @Column(name = "location_type")
    public LocationType locationType;

    @Expose
    @Column(name = "zip")
    public String zip;

    /**
     * Defaults to 1; fetchLocationByTypeAndUser and isAnyLocationAvailable match only rows with
     * is_valid = 1, so any other value hides the row from them.
     */
    @SerializedName("is_valid")
    @Expose
    @Column(name = "is_valid")
    public int isValid = 1;

    // --------------------------------------------------------------------------------------------

    public void saveFromServer(Location serverRecord) {
        // The base class handles its own fields first, and then each place field is overwritten,
        // null values included.
        super.saveFromServer(serverRecord);

        city               = serverRecord.city;
        countryCode        = serverRecord.countryCode;
        countryName        = serverRecord.countryName;
        lastLocationTime   = serverRecord.lastLocationTime;
        latitude           = serverRecord.latitude;
        longitude          = serverRecord.longitude;
        timezone           = serverRecord.timezone;
        placeId            = serverRecord.placeId;
        phoneNumber        = serverRecord.phoneNumber;
        placeAddress       = serverRecord.placeAddress;
        placeIcon          = serverRecord.placeIcon;
        placeName          = serverRecord.placeName;
        placeReferenceKey  = serverRecord.placeReferenceKey;
        placeUrl           = serverRecord.placeUrl;
        reviewSummary      = serverRecord.reviewSummary;
        state              = serverRecord.state;
        street             = serverRecord.street;
        town               = serverRecord.town;
        locationType       = serverRecord.locationType;
        zip                = serverRecord.zip;
        isValid            = serverRecord.isValid;

        // Saved only after all assignments, so the stored row holds the complete server record in
        // one write.
        save();
    }

    /**
     * A null userId returns null without querying; among the matching rows, the one with the
     * highest id is returned.
     */
    public static Location fetchLocationByTypeAndUser(Long userId, LocationType locationType) {
        Location location = null;
        if(userId != null) {
            location = new Select()
                    .from(Location.class)
                    .where("user_id = ? and location_type = ? and is_valid = ?", userId, locationType, 1)
                    .orderBy("id desc")
                    .limit(1).executeSingle();
        }
        return location;
    }

    public String getLabel() {
        String label;

        // HOME and HOMETOWN get a coarse label; every other type gets a detailed address.
        if(LocationType.HOME.equals(this.locationType) || LocationType.HOMETOWN.equals(this.locationType)) {

            // City is preferred over town, and either one needs a country name; otherwise
            // placeAddress is used, even if it is null or empty.
            if(!Utils.isEmpty(this.city) && !Utils.isEmpty(this.countryName)) {
                label = this.city + ", " + this.countryName;
            }
            else if(!Utils.isEmpty(this.town) && !Utils.isEmpty(this.countryName)) {
                label = this.town + ", " + this.countryName;
            }
            else {
                label = this.placeAddress;
            }

        } else {
            // Parts go in from most to least specific, and each one except the country is followed
            // by ", ".
            StringBuilder addressBuff = new StringBuilder();

            // A place name stands in for both street and town.
            if (Utils.isNotEmpty(this.placeName)) {
                addressBuff.append(this.placeName).append(", ");
            }
            else {
                if (Utils.isNotEmpty(this.street)) {
                    addressBuff.append(this.street).append(", ");
                }

                if (Utils.isNotEmpty(this.town)) {
                    addressBuff.append(this.town).append(", ");
                }
            }

            if (Utils.isNotEmpty(this.city)) {
                addressBuff.append(this.city).append(", ");
            }

            if (Utils.isNotEmpty(this.state)) {
                addressBuff.append(this.state).append(", ");
            }

            // The country closes the list without a separator; without it the trailing ", " is
            // trimmed, e.g. placeName "Park" and city "Rome" give "Park, Rome, " and then "Park,
            // Rome".
            if (Utils.isNotEmpty(this.countryName)) {
                addressBuff.append(this.countryName);
            }
            else if (addressBuff.length() > 0) {
                // The length check matters: when every part is empty the buffer is empty, trimming
                // 2 would be negative, and the label stays "".
                addressBuff.setLength(addressBuff.length() - 2);
            }

            label = addressBuff.toString();
        }

        return label;
    }

    /**
     * Gives "Rome, Italy" when both are set, "Rome" or "Italy" when only one is, and "" when
     * neither is.
     */
    public String getCityCountry() {
        String cityCountryLabel = "";

        if (Utils.isNotEmpty(this.city)) {
            cityCountryLabel += this.city;
        }

        if (Utils.isNotEmpty(this.countryName)) {
            if (Utils.isNotEmpty(cityCountryLabel)) {
                cityCountryLabel += ", ";
            }

            cityCountryLabel += this.countryName;
        }

        return cityCountryLabel;
    }

    /**
     * 1 if in same city, 0 if dont know, -1 if not in same
     *
     * @param left   {@link Location}
     * @param right  {@link Location}
     * @return 1 if in same city, 0 if dont know, -1 if not in same
     */
    public static int isInSameCity(Location left, Location right) {
        // A null location or an empty city on either side gives 0; otherwise the names are
        // compared ignoring case, so "rome" and "ROME" give 1.
        if(left != null && right != null) {
            if(!Utils.isEmpty(left.city) && !Utils.isEmpty(right.city)) {
                return left.city.equalsIgnoreCase(right.city)
                        ? 1
                        : -1;
            }
        }

        return 0;
    }

    /**
     * 1 if in same country, 0 if dont know, -1 if not in same
     *
     * @param left   {@link Location}
     * @param right  {@link Location}
     * @return 1 if in same country, 0 if dont know, -1 if not in same
     */
    public static int isInSameCountry(Location left, Location right) {
        // Same rules as isInSameCity, applied to countryName.
        if(left != null && right != null) {
            if(!Utils.isEmpty(left.countryName) && !Utils.isEmpty(right.countryName)) {
                return left.countryName.equalsIgnoreCase(right.countryName)
                        ? 1
                        : -1;
            }
        }
        return 0;
    }

    public static Location fetchById(Long id) {
        return (Location) BaseModel.fetchById(Location.class, id);
    }

    /**
     * When cid is null the lookup is by id; otherwise it is by cid alone, and id is ignored.
     */
    public static Location fetchByIdOrCid(Long id, Long cid) {
        return cid == null ?
                fetchById(id)
                : new Select()
                .from(Location.class)
                .where("cid = ?", cid)
                .executeSingle();
    }

    /**
     * A null userId gives false without a query; otherwise true if the user has at least one valid
     * row of any type.
     */
    public static boolean isAnyLocationAvailable(Long userId) {
        return userId != null
                && new Select()
                .from(Location.class)
                .where("user_id = ? and is_valid = ?", userId, 1)
                .orderBy("id desc")
                .limit(1).executeSingle() != null;
    }

    /**
     * Only CURRENT, HOME and HOMETOWN rows are deleted, so other types survive; a null userId
     * deletes nothing.
     */
    public static void deleteExcept(Long userId, List<Long> excludeLocations) {
        if(userId != null) {
            From from = new Delete().from(Location.class)
                    .where("user_id = ?", userId)
                    .and("location_type IN ('" + LocationType.CURRENT + "','" + LocationType.HOME + "','" + LocationType.HOMETOWN + "')");

            // With a null or empty exclusion list, every row of those three types for the user is
            // deleted.
            if(Utils.isNotEmpty(excludeLocations)) {
                // The ids are joined with commas into the NOT IN clause.
                from.and("id NOT IN (" + Utils.concat(excludeLocations, ",") + ")");
            }

            from.execute();
        }
    }

    /**
     * Loads a row by its primary key through the inherited static load.
     */
    public static Location load(Long id) {
        return Location.load(Location.class, id);
    }
}
