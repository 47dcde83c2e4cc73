package com.pririvik.app.background;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.activeandroid.query.Select;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.offline.ContactNameSoundex;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Opening the app reads the phone's address book into the app's contacts and registers them with
 * the server.
 */
public class AddressBookSyncTest extends AppTestCase {

    @Test
    public void startStoresTheAddressBookAndRegistersItWithTheServer() throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        AppSettings.setRegion("US");
        RegisteredUser.register(this, false);
        long ann = FakeProviders.addContact("Ann Lee", "+1 202-555-0101");
        FakeProviders.addEmail(ann, "ann@mail.example");
        FakeProviders.addGroup(ann, "Climbing");
        long bo = FakeProviders.addContact("Bo Tran", "(202) 555-0102", "+1 202 555 0103");
        // The user's own entry, skipped, is the last row
        UserProfile me = UserProfile.getSuperProfile();
        me.phoneId = "+12025550199";
        me.save();
        FakeProviders.addContact("Zoe Self", "+1 202-555-0199");

        Robolectric.buildActivity(Bootstrapper.class).setup();
        waitFor("contacts registered", () -> new Select().from(Contact.class).where("id IS NOT NULL").count() == 2);

        Contact annContact = Contact.fetchByAddressBookId(ann);
        assertEquals("Ann Lee", annContact.name);
        assertEquals("ann@mail.example", annContact.emails);
        assertEquals("Climbing", Tag.fetchByContactId(annContact.getId()).get(0).name);
        Contact boContact = Contact.fetchByAddressBookId(bo);
        assertEquals("+12025550102,+12025550103", boContact.phoneNumbers);
        assertEquals(2, new Select().from(ContactNameSoundex.class).where("contact_id = ?", boContact.getId()).count());
    }
}
