/*
 * States an email account can be in, each bound by Gson to the same upper-case name.
 */
package com.pririvik.app.enums;

import com.google.gson.annotations.SerializedName;

public enum EmailStatus {
    @SerializedName("ONLINE") ONLINE,
    @SerializedName("VALIDATING") VALIDATING,
    @SerializedName("DISABLED") DISABLED,
    @SerializedName("ERROR") ERROR;
}
