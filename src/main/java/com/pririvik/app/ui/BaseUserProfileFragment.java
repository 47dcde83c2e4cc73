/*
 * Fragment base that picks whose profile to show from the host activity's intent. A "contactId"
 * extra of 0, or no extra at all, means the signed-in super profile. Any other id loads that
 * contact and its profile. setData runs in onCreate and again on reload, so the fields are filled
 * again from the same intent.
 */
package com.pririvik.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.pririvik.app.Callback;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.UserProfile;

public class BaseUserProfileFragment extends BaseFragment {

    protected UserProfile userProfile;
    protected LayoutInflater layoutInflater;
    protected Long contactId;
    protected Contact contact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflater = getLayoutInflater(savedInstanceState);
        setData();
    }

    public void setData() {
        if (getActivity().getIntent() != null) {
            // getLongExtra returns 0 when the extra is missing, so an intent without it counts as
            // the user's own profile.
            contactId = getActivity().getIntent().getLongExtra("contactId", 0L);
            if (isMe()) {
                userProfile = UserProfile.getSuperProfile();
            } else {
                contact = Contact.load(contactId);
                // An unknown contact id leaves userProfile unchanged: null on the first load, or
                // the earlier profile on a reload.
                if (contact != null) {
                    userProfile = contact.getUserProfile();
                }
            }
        }
    }

    @Override
    public void reload() {
        super.reload();
        setData();
    }

    protected Long getContactId() {
        return contactId;
    }

    protected boolean isMe() {
        return contactId == 0;
    }

    private static final int PLACE_PICKER_REQUEST = 20021;
    private Callback<Location> placePickerCallback;
}
