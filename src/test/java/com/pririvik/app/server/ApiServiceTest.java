package com.pririvik.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.dto.ContactCompleteProfile;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.me.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ApiServiceTest extends AppTestCase {

    private static Contact contact(long addressBookId, String name, String phones) {
        Contact contact = new Contact();
        contact.addressBookId = addressBookId;
        contact.name = name;
        contact.phoneNumbers = phones;
        contact.userId = PririvikApplication.getSuperUserId();
        contact.setValid(true);
        contact.save();
        return contact;
    }

    @Test
    public void registeredFriendsAreResolvedToTheUserWithTheirPhone() throws Exception {
        long friendId = ServerUsers.verified(server, "Bea Stone", "+447700900123", null).get("id").getAsLong();
        RegisteredUser.register(this, false);
        List<Contact> friends = Arrays.asList(contact(11, "Bea", "+44 7700 900123"), contact(12, "Carl", "+447700900999"));

        AtomicReference<List<ContactCompleteProfile>> answer = new AtomicReference<>();
        PririvikApplication.api().registerFriends(app, friends, new SimpleCallback<List<ContactCompleteProfile>>() {
            @Override
            public void success(List<ContactCompleteProfile> profiles, retrofit.client.Response response) {
                answer.set(profiles);
            }
        });
        waitFor("friends registered", () -> answer.get() != null);

        Contact bea = Contact.fetchByAddressBookId(11L), carl = Contact.fetchByAddressBookId(12L);
        assertEquals(Long.valueOf(friendId), bea.resolvedUserId);
        assertNotNull(bea.id);
        assertNotNull(carl.id);
        assertNull(carl.resolvedUserId);
        assertEquals("Bea Stone", bea.getUserProfile().name);
        assertEquals(bea.id, Contact.findContactByResolvedUserId(friendId).id);
    }

    @Test
    public void unknownApiKeyLogsTheUserOut() throws Exception {
        RegisteredUser.register(this, false);
        UserProfile me = UserProfile.getSuperProfile();
        me.apiKey = "forgotten-by-the-server";
        me.save();

        Robolectric.buildActivity(UserProfileActivity.class).setup();
        waitFor("authentication failed dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("logged out", () -> PririvikApplication.getSuperUserId() == null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Bootstrapper.class.getName(), started.getComponent().getClassName());
    }
}
