/*
 * Base for Facebook items stored per user id. Each subclass maps to its own table with the id, a
 * name and a cover photo URL, which constructFromJson fills from a JSON object.
 */
package com.pririvik.app.model.offline;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import java.util.List;

public abstract class FBModel extends BaseOfflineModel {

    /**
     * The fields start as empty strings, so a key absent from the JSON leaves "" rather than null.
     */
    @Column(name = "fbid")
    public String fbId = "";

    @Column(name = "name")
    public String name = "";

    @Column(name = "photo")
    public String coverPhoto = "";

    public static <T extends FBModel> List<T> fetchThreeByFbId(Class<T> classType, String fbId) {
        // Returns up to three rows for the user, with no ordering given.
        return new Select()
                .from(classType)
                .where("fbid = ?", fbId)
                .limit(3).execute();
    }

    public static void deleteByUser(Class<? extends FBModel> classType, String facebookId) {
        new Delete().from(classType).where("fbid = ?", facebookId).execute();
    }

    public void constructFromJson(String _fbid, JsonObject item) {
        fbId = _fbid;
        if (item.has("name"))
            name = item.get("name").getAsString();

        if (item.has("cover")) {
            JsonObject cover = item.getAsJsonObject("cover");
            if (cover.has("source")) {
                coverPhoto = cover.get("source").getAsString();
            }
        }
    }
}
