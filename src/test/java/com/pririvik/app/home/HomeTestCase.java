package com.pririvik.app.home;

import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.provider.CallLog;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.core.modules.TimezoneProcessor;
import com.pririvik.app.services.APIService;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.AppSettings;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;

/**
 * A user registered with the stand-in server through the app's own calls, past onboarding.
 */
public abstract class HomeTestCase extends AppTestCase {

    /**
     * Registers this install; a phone number (else null) is then verified with the PIN the
     * server texts to it.
     */
    protected UserProfile register(String phone) throws Exception {
        AppSettings.setRegion("US");
        AtomicBoolean registered = new AtomicBoolean(), sent = new AtomicBoolean(), verified = new AtomicBoolean();
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<UserCompleteProfile>() {
            @Override
            public void successOnMain(UserCompleteProfile profile, Response response) {
                registered.set(true);
            }
        });
        waitFor("registration", registered::get);
        if (phone != null) {
            UserProfile user = UserProfile.getSuperProfile();
            user.phoneId = phone;
            user.email = "me@example.com";
            user.name = "Me";
            user.save();
            PririvikApplication.api().registerUser(app, user, new SimpleCallback<UserProfile>() {
                @Override
                public void successOnMain(UserProfile profile, Response response) {
                    sent.set(true);
                }
            });
            waitFor("PIN", sent::get);
            int pin = Integer.parseInt(server.lastSms(phone).replaceAll("\\D", ""));
            PririvikApplication.api().loginUser(app, pin, new SimpleCallback<UserProfile>() {
                @Override
                public void successOnMain(UserProfile profile, Response response) {
                    verified.set(true);
                }
            });
            waitFor("login", verified::get);
        }
        // The registration's answer goes on to fetch the relationship types and email accounts,
        // whose calls read the profile back into the object a test would change
        waitForBackgroundWork();
        AppSettings.setIntroStage("finished");
        assertNotNull(UserProfile.getSuperProfile());
        return UserProfile.getSuperProfile();
    }

    /**
     * An address book contact whose number was called on each of the given days ago.
     */
    protected static long contact(String name, String phone, int... callDaysAgo) {
        long id = FakeProviders.addContact(name, phone);
        for (int days : callDaysAgo) {
            FakeProviders.addCall(phone, System.currentTimeMillis() - days * 86400000L, 60, CallLog.Calls.OUTGOING_TYPE);
        }
        return id;
    }

    /**
     * Reads the address book as the app does at start, then puts these contacts in the inner
     * circle as the picker does; their stored ids.
     */
    protected List<Long> addToCircle(long... addressBookIds) throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        AtomicBoolean processed = new AtomicBoolean();
        ContactProcessor.instance().processUpdates(false, processed::set);
        waitFor("contacts processed", processed::get);
        // The server's copy of each, saved when it answers, would undo a change made sooner
        waitFor("contacts registered", () -> Contact.fetchUnregistered(50).isEmpty());
        // So would the answer to the changed rows the processor sent, and the profile in it
        waitForBackgroundWork();
        List<Long> ids = new ArrayList<>();
        for (long addressBookId : addressBookIds) {
            Contact contact = Contact.fetchByAddressBookId(addressBookId);
            MPhone.calculateBucketSize(contact);
            MPhone.addToInnerCircle(contact);
            ids.add(contact.getId());
        }
        return ids;
    }

    /**
     * Lets the app's background queues run dry, so that none of their work lands in the next
     * test's database.
     */
    @After
    public void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            drain(APIService.singleThreadExecutor);
            drain(ContactProcessor.instance());
            drain(TimezoneProcessor.instance());
        }
    }

    private void drain(Object owner) throws Exception {
        Executor executor;
        if (owner instanceof Executor) {
            executor = (Executor) owner;
        } else {
            Field field = owner.getClass().getDeclaredField("executor");
            field.setAccessible(true);
            executor = (Executor) field.get(owner);
        }
        AtomicBoolean ran = new AtomicBoolean();
        executor.execute(() -> ran.set(true));
        waitFor("queued work", ran::get);
    }

    protected ActivityController<MainTabsActivity> startHome() {
        return Robolectric.buildActivity(MainTabsActivity.class).setup();
    }
}
