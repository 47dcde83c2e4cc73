/*
 * Enumerates the post kinds, which Gson reads and writes as the strings "1" through "5".
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;

public enum PostType {
    @SerializedName("1")
    STATUS(1),
    @SerializedName("2")
    PHOTO(2),
    @SerializedName("3")
    VIDEO(3),
    @SerializedName("4")
    LINK(4),
    @SerializedName("5")
    EVENT(5);

    private int id;

    PostType(int id) {
        this.id = id;
    }
}
