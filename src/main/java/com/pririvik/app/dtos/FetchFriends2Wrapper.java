/*
 * Gson target for a contacts response, where "contacts" becomes complete profiles and the nested
 * "invalidContacts" object supplies a count and a comma-separated id string. The two getters read
 * those nested values directly. Every field is marked with Expose(serialize = false), so Gson only
 * reads it and never writes it out.
 */
package com.pririvik.app.dtos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvik.app.model.dto.ContactCompleteProfile;

import java.util.List;

public class FetchFriends2Wrapper {

    @Expose(serialize = false)
    @SerializedName("contacts")
    public List<ContactCompleteProfile> contactCompleteProfiles;

    private class InvalidContacts {
        @Expose(serialize = false)
        @SerializedName("count")
        public int count;

        @Expose(serialize = false)
        @SerializedName("ids")
        public String ids;
    }

    @Expose(serialize = false)
    @SerializedName("invalidContacts")
    private InvalidContacts invalidContacts;

    public int getInvalidContactsCount() {
        return invalidContacts.count;
    }

    public String getCommaSeparatedInvalidContactIds() {
        return invalidContacts.ids;
    }


}
