package com.pririvik.app.background;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.activeandroid.query.Select;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.components.ContactsRegistration;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.util.AppSettings;

import org.joda.time.DateTime;

/**
 * A user who signed up through the app a day ago, finished the intro and granted contacts, call
 * log and SMS, as the background jobs find the phone.
 */
abstract class BackgroundTestCase extends AppTestCase {

    void signUp() throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        AppSettings.setAppInstallDate(DateTime.now().minusDays(1));
        RegisteredUser.register(this, false);
    }

    /**
     * An address-book contact and the app's contact for it, as the address-book sync left it a
     * day ago; in the inner circle when bucketDays is above 0.
     */
    Contact contact(String name, String phone, float bucketDays) {
        Contact contact = new Contact();
        contact.addressBookId = FakeProviders.addContact(name, phone);
        contact.name = name;
        contact.phoneNumbers = phone.replaceAll("[ ()-]", "");
        contact.unformattedNumbers = phone;
        contact.userId = PririvikApplication.getSuperUserId();
        contact.lastProcessedTime = DateTime.now().minusDays(1);
        contact.setValid(true);
        contact.isInnerCircle = bucketDays > 0 ? 1 : 0;
        contact.bucketSize = bucketDays;
        contact.save();
        return contact;
    }

    /**
     * Registers the contacts with the server as the sync does; the stored rows, with server ids.
     */
    void registerContacts() throws Exception {
        ContactsRegistration.sync();
        waitFor("contacts registered", () -> new Select().from(Contact.class).where("id IS NULL").count() == 0);
        // The sync goes on to fetch the holidays and emergencies, whose answers read contacts back
        // into the objects that a push or a test is changing
        waitForBackgroundWork();
    }

    /**
     * The posted notification with this title, waited for.
     */
    Notification notification(String title) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        waitFor("notification " + title, () -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                    found[0] = notification;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
