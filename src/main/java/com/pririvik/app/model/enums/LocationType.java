/*
 * Kinds of location, each with a numeric id that Gson reads from its string form, e.g. "4" for
 * WORK, and a display label.
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;

public enum LocationType {
    @SerializedName("1")
    CURRENT(1, "Current"),
    @SerializedName("2")
    HOME(2, "Home"),
    @SerializedName("3")
    HOMETOWN(3, "Home Town"),
    @SerializedName("4")
    WORK(4, "Work"),
    @SerializedName("5")
    EDUCATION(5, "Education");


    private final String name;
    private final int id;

    private LocationType(int id, String name) {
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
