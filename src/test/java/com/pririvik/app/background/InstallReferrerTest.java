package com.pririvik.app.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.server.ServerUsers;

import org.junit.Test;

public class InstallReferrerTest extends AppTestCase {

    @Test
    public void referrerMediumIsSentAsTheReferByTokenAtRegistration() throws Exception {
        JsonObject friend = ServerUsers.call(server, "POST", "/registerUser", null, "{}").getAsJsonObject("user_profile");
        String token = friend.get("share_url").getAsString().replaceFirst(".*token=", "");

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=invite&utm_medium=" + token + "&utm_campaign=friends"));
        shadowOf(Looper.getMainLooper()).idle();
        UserProfile me = RegisteredUser.register(this, false);

        assertEquals(friend.get("id").getAsLong(), (long) me.referredBy);
    }
}
