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

import com.google.gson.JsonObject;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.EmailStatus;
import com.pririvik.app.model.dto.ContactCompleteProfile;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.server.ServerUsers;
import com.pririvik.app.services.PririvikGcmListenerService;
import com.pririvik.app.services.PririvikInstanceIDListenerService;
import com.pririvik.app.services.PushRegistrationService;
import com.pririvik.app.services.SimpleCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushMessagesTest extends AppTestCase {

    private Contact bea;

    @Before
    public void signUpWithAFriend() throws Exception {
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<>());
        waitFor("registration", () -> UserProfile.getSuperProfile() != null);
        bea = new Contact();
        bea.addressBookId = 11L;
        bea.name = "Bea";
        bea.phoneNumbers = "+447700900123";
        bea.userId = PririvikApplication.getSuperUserId();
        bea.setValid(true);
        bea.save();
        AtomicBoolean done = new AtomicBoolean();
        PririvikApplication.api().registerFriends(app, Collections.singletonList(bea), new SimpleCallback<List<ContactCompleteProfile>>() {
            @Override
            public void complete(boolean success) {
                done.set(true);
            }
        });
        waitFor("friend registered", done::get);
        bea = Contact.fetchByAddressBookId(11L);
    }

    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(PririvikGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The posted notification with this title, waited for.
     */
    private Notification notification(String title) throws Exception {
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

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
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

        push("type", "3", "title", "News", "message", "Read this", "url", "http://example.invalid/a");
        push("type", "6", "contactId", "" + bea.id, "feed_activity",
                "{\"activity_type_id\":\"9\",\"data\":\"{\\\"status\\\":\\\"At the beach\\\"}\"}");
        push("type", "20", "title", "Emergency", "message", "Flood near your friends");
        push("emailClientId", "" + accountId, "status", "online", "title", "Mail", "message", "Your account is connected");

        assertEquals("Read this\nhttp://example.invalid/a", text(notification("News")));
        assertEquals("At the beach", text(notification("Bea updated their status")));
        assertEquals("Flood near your friends", text(notification("Emergency")));
        assertEquals("Your account is connected", text(notification("Mail")));
        assertEquals(EmailStatus.ONLINE, EmailAccount.fetchById(accountId).status);
    }

    @Test
    public void meetUpPushArmsThePromptAskingAboutTheMeeting() throws Exception {
        push("type", "5", "contactId", "" + bea.id, "epoch", "" + System.currentTimeMillis() / 1000,
                "lat", "51.5074", "lon", "-0.1278");
        waitFor("contact nearby", () -> Contact.fetchById(bea.id).wasNearby());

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
    public void refreshedTokenIsStoredAndSentToTheServer() throws Exception {
        shadowOf(app).clearStartedServices();
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID");
        Robolectric.buildService(PririvikInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushRegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushRegistrationService.class, started).create().startCommand(0, 1);

        waitFor("token stored", () -> UserProfile.getSuperProfile().pushToken != null);
        String token = UserProfile.getSuperProfile().pushToken;
        String key = UserProfile.getSuperProfile().apiKey;
        waitFor("token on the server", () -> token.equals(str(ServerUsers.call(server, "POST", "/user/me", key, "{}")
                .getAsJsonObject("user_profile"), "push_token")));
    }

    private static String str(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }
}
