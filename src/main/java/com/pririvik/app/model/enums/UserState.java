/*
 * Lists the account states, which Gson maps to the JSON strings "1", "2" and "3".
 */
package com.pririvik.app.model.enums;

import com.google.gson.annotations.SerializedName;

public enum  UserState {
    @SerializedName("1")
    ANONYMOUS,
    @SerializedName("2")
    VERIFIED,
    @SerializedName("3")
    INVALID

}
