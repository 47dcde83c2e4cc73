/*
 * Friends' feed posts, parsed from server JSON and cached in user_feed. findAll loads every row
 * and filters in memory, dropping posts whose linked activity has no activity type.
 */
package com.pririvik.app.model.online;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.model.enums.PostType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "user_feed", id = "_id")
public class Feed extends BaseOnlineModel implements Serializable {
	private static final long serialVersionUID = 453323156111428654L;

	/**
	 * Kept as the raw string from JSON, not parsed as a date.
	 */
	@Column(name = "source_created_dtm")
	@Expose
	@SerializedName("source_created_dtm")
	public String sourceCreatedDtm;

	@Column(name = "friend_user_id")
	@Expose
	@SerializedName("friend_user_id")
	public Long friendUserId;

	@Column(name = "feed_source")
	@Expose
	@SerializedName("feed_source")
	public String feedSource;

	@Column(name = "name")
	@Expose
	@SerializedName("name")
	public String name;

	@Column(name = "message")
	@Expose
	@SerializedName("message")
	public String message;

	@Column(name = "story")
	@Expose
	@SerializedName("story")
	public String story;

	@Column(name = "link")
	@Expose
	@SerializedName("link")
	public String link;

	@Column(name = "large_picture")
	@Expose
	@SerializedName("large_picture")
	public String largePicture;

	@Column(name = "link_caption")
	@Expose
	@SerializedName("link_caption")
	public String linkCaption;

	@Column(name = "link_description")
	@Expose
	@SerializedName("link_description")
	public String linkDescription;

	@Column(name = "width")
	@Expose
	@SerializedName("width")
	public Integer pictureWidth;

	@Column(name = "height")
	@Expose
	@SerializedName("height")
	public Integer pictureHeight;

	@Column(name = "post_type")
	@Expose
	@SerializedName("post_type_id")
	public PostType postType;

	/**
	 * The JSON key "activity" maps to the activity_id column.
	 */
	@Column(name = "activity_id")
	@Expose
	@SerializedName("activity")
	public FeedActivity activity;

	public static List<Feed> findAll() {
		// No orderBy is applied.
		List<Feed> feeds = new Select().from(Feed.class).execute();
		List<Feed> data = new ArrayList<>();
		for (Feed feed : feeds) {
			// A post without an activity is kept; a post with an activity is kept only when its
			// activityType is set. For example, three rows where one has an activity with a null
			// type give two posts.
			if (feed.activity == null || feed.activity.activityType != null) {
				data.add(feed);
			}
		}
		return data;
	}
}
