/*
 * Gson target whose "data" array becomes email accounts; Expose keeps the field out of serialized
 * output.
 */
package com.pririvik.app.dtos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.model.online.EmailAccount;

import java.util.List;

public class EmailAccountWrapper {

    @Expose(serialize = false)
    @SerializedName("data")
    public List<EmailAccount> data;

}
