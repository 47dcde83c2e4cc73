/*
 * Persists feed entries tagged with a user id, and lists or deletes them by that id.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Table(name = "social_feed", id = "_id")
public class SocialFeed extends Feed implements Serializable {

    /**
     * A fixed value so that serialized instances stay readable across changes to the class.
     */
    private static final long serialVersionUID = 453323156111428654L;

    @Expose
    @SerializedName("user_id")
    @Column(name = "user_id")
    public Long userId;


    public static void deleteAll(Long userId) {
        // A null id skips deletion entirely; findAll has no such check.
        if (userId != null) {
            new Delete().from(SocialFeed.class).where("user_id = ?", userId).execute();
        }
    }

    public static List<SocialFeed> findAll(Long userId) {
        return new Select().from(SocialFeed.class).where("user_id = ?", userId).execute();
    }
}
