/*
 * Facebook tagged places, which add street, city and country to FBModel's fields.
 * constructFromJson fills them from the item's place object, and getLabel joins them into one
 * string.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import java.util.List;

@Table(name = "tagged_places", id = "_id")
public class FbPlace extends FBModel {

    @Column(name = "city")
    public String city = "";

    @Column(name = "country")
    public String country = "";

    @Column(name = "street")
    public String street = "";

    public static FbPlace fetchSinglePlaceByFbId(String fbId) {
        // Returns the first matching row, or null when the user has no places.
        return new Select().from(FbPlace.class).where("fbid = ?", fbId).limit(1).executeSingle();
    }

    @Override
    public void constructFromJson(String _fbid, JsonObject item) {
        // The base call sets fbId, name and cover first. A place name, when present, then
        // overrides the item's own name.
        super.constructFromJson(_fbid, item);
        if (item.has("place")) {
            JsonObject place = item.getAsJsonObject("place");
            if (place.has("name"))
                name = place.get("name").getAsString();

            if (place.has("location")) {
                JsonObject loc = place.getAsJsonObject("location");

                if (loc.has("street"))
                    street = loc.get("street").getAsString();

                if (loc.has("city"))
                    city = loc.get("city").getAsString();

                if (loc.has("country"))
                    country = loc.get("country").getAsString();
            }
        }
    }

    /**
     * Joins the non-empty parts with commas. Street "Main St", city "" and country "France" give
     * "Main St,France"; with an empty country, "Main St,Paris," keeps its trailing comma.
     */
    public String getLabel() {
        StringBuilder label = new StringBuilder();
        if (!street.isEmpty())
            label.append(street).append(",");
        if (!city.isEmpty())
            label.append(city).append(",");
        if (!country.isEmpty())
            label.append(country);
        return label.toString();
    }

    public static List<FbPlace> getTravelledLocations(String facebookId) {
        // Returns one row per distinct non-empty country for the user, so each country is listed
        // once.
        return new Select()
                .distinct()
                .from(FbPlace.class)
                .where("fbid = ?", facebookId)
                .and("country != ?", "")
                .groupBy("country").execute();
    }
}
