package com.pririvik.app.reachout;

import android.Manifest;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A registered user (in the trial) and contacts put in the inner circle through the app's own code.
 */
public abstract class ReachoutTestCase extends AppTestCase {

    protected UserProfile register() throws Exception {
        return RegisteredUser.register(this, false);
    }

    /**
     * A phone contact, read in by the app's contact processor and put in the inner circle as the
     * picker does.
     */
    protected Contact innerCircleContact(String name, String... phones) throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        long addressBookId = FakeProviders.addContact(name, phones);
        AtomicBoolean processed = new AtomicBoolean();
        ContactProcessor.instance().processUpdates(false, processed::set);
        waitFor("contacts processed", processed::get);
        // The processor then registers the contact with the server, sends the changed rows and
        // queues a time zone lookup; the answers save the contact and the profile again, and the
        // profile's would bring back a trial that a test has just ended
        waitFor("contact registered", () -> Contact.fetchByAddressBookId(addressBookId).id != null);
        waitForBackgroundWork();
        Contact contact = Contact.fetchByAddressBookId(addressBookId);
        MPhone.calculateBucketSize(contact);
        MPhone.addToInnerCircle(contact);
        return contact;
    }
}
