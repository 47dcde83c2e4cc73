package com.pririvik.app.background;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonPrimitive;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;

import org.junit.Test;

public class NetworkChangeTest extends BackgroundTestCase {

    @Test
    public void networkBackSendsPendingChangesAndRegistersContacts() throws Exception {
        signUp();
        UserProfile me = UserProfile.getSuperProfile();
        me.status = "Back on the grid";
        me.saveOnline();
        Contact carl = contact("Carl", "+44 7700 900456", 7);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        waitFor("contact registered", () -> Contact.load(carl.getId()).id != null);
        waitFor("status on the server", () -> new JsonPrimitive("Back on the grid").equals(RegisteredUser.onServer(this).get("status")));
    }
}
