package com.pririvik.app.organise;

import android.Manifest;

import com.activeandroid.query.Select;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.util.AppSettings;

/**
 * A registered user past the intro whose address book, read by the app, holds the given people,
 * each with a phone number and an email address.
 */
abstract class OrganiseTestCase extends AppTestCase {

    protected long me;

    protected void registerWithContacts(String... names) throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        AppSettings.setRegion("US");
        me = RegisteredUser.register(this, false).id;
        for (int i = 0; i < names.length; i++) {
            long id = FakeProviders.addContact(names[i], "+1 202-555-01" + (10 + i));
            FakeProviders.addEmail(id, names[i].split(" ")[0].toLowerCase() + "@mail.example");
        }
        ContactProcessor.instance().processUpdates(false);
        waitFor("contacts read", () -> new Select().from(Contact.class).where("id IS NOT NULL").count() == names.length);
        // The processor's sync of the changed rows and the fetches after the registration answer
        // later, and save over the profile and contacts a test goes on to change
        waitForBackgroundWork();
    }

    protected static Contact contact(String name) {
        return new Select().from(Contact.class).where("name = ?", name).executeSingle();
    }
}
