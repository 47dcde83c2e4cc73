/*
 * Names the kinds of feed activity. Gson reads the string form of each id, e.g. "5" for BIRTHDAY,
 * as the matching constant, and getId and getName give the numeric code and the label.
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;

public enum FeedActivityType {
    /**
     * Numbering starts at 3, with no constant for 1 or 2.
     */
    @SerializedName("3")
    JOB_CHANGE(3, "Job Change"),
    @SerializedName("4")
    EDUCATION_CHANGE(4, "Education Change"),
    @SerializedName("5")
    BIRTHDAY(5, "Birthday"),
    @SerializedName("6")
    JOB_ANNIVERSARY(6, "Job Anniversary"),
    @SerializedName("7")
    RELATIONSHIP_STATUS_CHANGE(7, "Relationship Status Change"),
    @SerializedName("8")
    LOCATION_CHANGED(8, "Location Changed"),
    @SerializedName("9")
    STATUS_CHANGED(9, "Status Changed"),
    @SerializedName("10")
    SENTIMENT(10, "Sentiment"),
    @SerializedName("11")
    SEVERE_WEATHER(11, "Severe Weather");


    private final String name;
    private final int id;

    private FeedActivityType(int id, String name) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
