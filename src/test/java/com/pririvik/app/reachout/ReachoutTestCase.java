package com.pririvik.app.reachout;

import android.Manifest;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.core.modules.TimezoneProcessor;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;

/**
 * Registers the phone's user through the app's own API classes against the stand-in server.
 */
public abstract class ReachoutTestCase extends AppTestCase {

    /**
     * A new install's user: anonymous, in its trial.
     */
    protected UserProfile register() throws Exception {
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<UserCompleteProfile>());
        waitFor("registration", () -> UserProfile.getSuperProfile() != null);
        return UserProfile.getSuperProfile();
    }

    /**
     * Registered, then verified with the PIN the server texted to the phone.
     */
    protected UserProfile registerVerified() throws Exception {
        UserProfile user = register();
        user.email = "me@example.com";
        user.phoneId = "+923001234567";
        user.save();
        AtomicBoolean sent = new AtomicBoolean();
        PririvikApplication.api().registerUser(app, user, new SimpleCallback<UserProfile>() {
            @Override
            public void successOnMain(UserProfile profile, Response response) {
                sent.set(true);
            }
        });
        waitFor("PIN", sent::get);
        int pin = Integer.parseInt(server.lastSms(user.phoneId).replaceAll("\\D", ""));
        PririvikApplication.api().loginUser(app, pin, new SimpleCallback<UserProfile>());
        waitFor("login", () -> !UserProfile.getSuperProfile().isAnonymous());
        return UserProfile.getSuperProfile();
    }

    /**
     * A phone contact, read in by the app's contact processor and put in the inner circle as the
     * picker does. Needs a registered user.
     */
    protected Contact innerCircleContact(String name, String... phones) throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        long addressBookId = FakeProviders.addContact(name, phones);
        AtomicBoolean processed = new AtomicBoolean();
        ContactProcessor.instance().processUpdates(false, processed::set);
        waitFor("contacts processed", processed::get);
        // The processor then queues a time zone lookup per contact, which saves the contact again
        Field field = TimezoneProcessor.class.getDeclaredField("executor");
        field.setAccessible(true);
        Executor lookups = (Executor) field.get(TimezoneProcessor.instance());
        AtomicBoolean looked = new AtomicBoolean();
        lookups.execute(() -> lookups.execute(() -> looked.set(true)));
        waitFor("time zone lookups", looked::get);
        Contact contact = Contact.fetchByAddressBookId(addressBookId);
        MPhone.calculateBucketSize(contact);
        MPhone.addToInnerCircle(contact);
        return contact;
    }
}
