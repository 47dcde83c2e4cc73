package com.pririvik.app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonPrimitive;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.enums.EmailStatus;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.PririvikGcmListenerService;
import com.pririvik.app.services.PririvikInstanceIDListenerService;
import com.pririvik.app.services.PushRegistrationService;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushMessagesTest extends BackgroundTestCase {

    private Contact bea;

    @Before
    public void signUpWithAFriend() throws Exception {
        signUp();
        Contact contact = contact("Bea", "+44 7700 900123", 0);
        contact.country = "United Kingdom";
        contact.save();
        long addressBookId = contact.addressBookId;
        registerContacts();
        bea = Contact.fetchByAddressBookId(addressBookId);
    }

    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(PririvikGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void contactAndConversionPushesNotifyAboutTheContact() throws Exception {
        push("type", "1", "contactId", "" + bea.id, "title", "Bea is in town", "message", "Say hello");
        push("type", "2", "contactId", "" + bea.id, "daysEarned", "3");

        Notification contactNews = notification("Bea is in town");
        assertEquals("Say hello", text(contactNews));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(contactNews, shadowOf(manager).getNotification(bea.id.intValue()));
        assertNotNull(Contact.fetchById(bea.id).lastNotifiedTime);
        assertEquals("Bea joined Pririvik thanks to you! You earned 3 free days.", text(notification("Congratulations!")));
    }

    @Test
    public void urlFeedEmergencyAndEmailPushesPostTheirNotifications() throws Exception {
        EmailAccount account = new EmailAccount();
        account.email = "me@example.invalid";
        PririvikApplication.apiV2().registerEmailAccount(app, account, new SimpleCallback<>());
        waitFor("email account", () -> EmailAccount.fetchByEmail(account.email) != null);
        long accountId = EmailAccount.fetchByEmail(account.email).id;
        long now = System.currentTimeMillis() / 1000;
        server.addEmergency("Flood", null, "United Kingdom", now - 3600, now + 2 * 86400);

        // Each is checked before the next push: pushes handled within one millisecond share a
        // notification id, so a later one can replace an earlier one
        push("type", "3", "title", "News", "message", "Read this", "url", "http://example.invalid/a");
        assertEquals("Read this\nhttp://example.invalid/a", text(notification("News")));
        push("type", "6", "contactId", "" + bea.id, "feed_activity",
                "{\"activity_type_id\":\"9\",\"data\":\"{\\\"status\\\":\\\"At the beach\\\"}\"}");
        assertEquals("At the beach", text(notification("Bea updated their status")));
        push("type", "20", "title", "Emergency", "message", "Flood near your friends");
        assertEquals("Flood near your friends", text(notification("Emergency")));
        push("emailClientId", "" + accountId, "status", "online", "title", "Mail", "message", "Your account is connected");
        assertEquals("Your account is connected", text(notification("Mail")));
        assertEquals(EmailStatus.ONLINE, EmailAccount.fetchById(accountId).status);
        waitFor("emergency fetched", () -> Emergency.fetchAllActiveCount() == 1);
    }

    @Test
    public void meetUpPushArmsThePromptAskingAboutTheMeeting() throws Exception {
        push("type", "5", "contactId", "" + bea.id, "epoch", "" + System.currentTimeMillis() / 1000,
                "lat", "51.5074", "lon", "-0.1278");
        // The push's worker sets the flag on the contact it loaded, then saves it; the store gives
        // every load of the row that same object, read back from the row, so a load from here in
        // between would undo the flag before it is saved: the app's own query reads the row alone
        waitFor("contact nearby", () -> Contact.fetchAllRecentlyNear().contains(bea.getId()));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm prompt = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("ACTION_AUTO_MEET_UP_DETECTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                prompt = alarm;
            }
        }
        assertTrue(prompt.getTriggerAtMs() > System.currentTimeMillis() + 3500_000L);
        prompt.operation.send();

        assertEquals("It looks like you met Bea at London.", text(notification("Did you meet Bea?")));
    }

    @Test
    public void appStartFetchesAPushToken() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.filterEquals(new Intent(app, PushRegistrationService.class))) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(PushRegistrationService.class, started).create().startCommand(0, 1);
        waitFor("token stored", () -> AppSettings.getPushToken() != null);
    }

    @Test
    public void refreshedTokenIsStoredAndSentToTheServer() throws Exception {
        shadowOf(app).clearStartedServices();
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID");
        Robolectric.buildService(PririvikInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushRegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushRegistrationService.class, started).create().startCommand(0, 1);

        // The service sets the token on the profile object it loaded, then saves it, and keeps the
        // token in the settings last: a load of the profile before that would read the row back
        // over the token before it is saved
        waitFor("token stored", () -> AppSettings.getPushToken() != null && UserProfile.getSuperProfile().pushToken != null);
        String token = UserProfile.getSuperProfile().pushToken;
        waitFor("token on the server", () -> new JsonPrimitive(token).equals(RegisteredUser.onServer(this).get("push_token")));
    }
}
