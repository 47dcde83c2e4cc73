/*
 * Email account kinds as Gson reads them, where "GMAIL" in JSON maps to GOOGLE.
 */
package com.pririvik.app.enums;

import com.google.gson.annotations.SerializedName;

public enum EmailAccountType {
    @SerializedName("IMAP") IMAP,
    @SerializedName("POP") POP,
    @SerializedName("GMAIL") GOOGLE;
}
