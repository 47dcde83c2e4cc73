package com.pririvik.app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.activeandroid.query.Select;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.offline.ContactHistory;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.receivers.AlarmReceiver;
import com.pririvik.app.receivers.BootReceiver;
import com.pririvik.app.server.ServerUsers;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.TouchGen;
import com.pririvik.app.util.AppSettings;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.concurrent.CountDownLatch;

/**
 * The hourly alarm and what TouchGen does at the hours it names.
 */
public class RemindersTest extends BackgroundTestCase {

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void clockAt(int hour) {
        DateTimeUtils.setCurrentMillisFixed(LocalDate.now().toDateTime(new LocalTime(hour, 10)).getMillis());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The repeating alarm that starts TouchGen (the one without an action), or null.
     */
    private ScheduledAlarm touchAlarm() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getAction() == null && AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private void cancelAll() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
    }

    /**
     * The alarm goes off at this hour; the service its receiver starts runs.
     */
    private void alarmRingsAt(int hour) throws Exception {
        clockAt(hour);
        shadowOf(app).clearStartedServices();
        touchAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TouchGen.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(TouchGen.class, service).create().startCommand(0, 1);
    }

    @Test
    public void alarmIsArmedHourlyAndArmedAgainAfterABoot() {
        app.setAlarms();
        ScheduledAlarm alarm = touchAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertEquals(55, new DateTime(alarm.triggerAtTime).getMinuteOfHour());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));

        // A reboot drops every alarm
        cancelAll();
        assertNull(touchAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(touchAlarm());
    }

    @Test
    public void oneShotNoticesAreShownOnceFromTheirAlarms() throws Exception {
        signUp();
        contact("Carl", "+44 7700 900456", 7);
        app.setAlarms();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction() != null) {
                alarm.operation.send();
            }
        }

        assertEquals("Tap through awesomely clever status updates and post / tweet", text(notification("Status Update Presets")));
        assertEquals("Who calls more, you or Carl", text(notification("Relationship Analytics")));
        notification("How was your experience?");
        cancelAll();
        app.setAlarms();
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void nineOClockRunTracksCallsMakesTouchesAndPostsTheReachOut() throws Exception {
        clockAt(9);
        String birthday = LocalDate.now().minusYears(30).toString();
        ServerUsers.verified(server, "Bea Stone", "+447700900123", "\"birth_date\":\"" + birthday + "\"");
        signUp();
        app.setAlarms();
        Contact bea = contact("Bea", "+44 7700 900123", 0);
        Contact carl = contact("Carl", "+44 7700 900456", 7);
        carl.lastTimeContacted = DateTime.now().minusDays(10);
        carl.save();
        registerContacts();
        // Bea was called this morning
        DateTime call = DateTime.now().minusMinutes(40);
        FakeProviders.addCall("+447700900123", call.getMillis(), 120, CallLog.Calls.OUTGOING_TYPE);
        ContentValues contacted = new ContentValues();
        contacted.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, call.getMillis());
        contacted.put(ContactsContract.Contacts.TIMES_CONTACTED, 1);
        app.getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, bea.addressBookId), contacted, null, null);

        // The run's friend-profile, holiday and emergency answers come on the single API thread and
        // read contacts back into the objects that the run is scheduling, which can undo a schedule
        // not yet saved; a phone's network answers after the run, so they are held until it posted
        CountDownLatch answers = new CountDownLatch(1);
        APIService.singleThreadExecutor.execute(() -> {
            try {
                answers.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            alarmRingsAt(9);
            assertEquals("It's been a while. Reach out today!", text(notification("Carl")));
        } finally {
            answers.countDown();
        }
        waitFor("birthday touch", () -> TouchObject.getTouchByContactAndType(bea.getId(), TouchObject.TouchTypes.BIRTHDAY) != null);
        Contact tracked = Contact.load(bea.getId());
        assertEquals(call.getMillis(), tracked.lastTimeContacted.getMillis());
        assertEquals(ContactMethod.OUTGOING_CALL, tracked.lastContactMethod);
        ContactHistory history = new Select().from(ContactHistory.class).where("contact_id = ?", bea.getId()).executeSingle();
        assertEquals(ContactMethod.OUTGOING_CALL, history.contactMethod);
    }

    @Test
    public void trialEndAndFreeRoomAreNotifiedAtTheirHours() throws Exception {
        clockAt(9);
        signUp();
        app.setAlarms();
        UserProfile me = UserProfile.getSuperProfile();
        me.trialExpiryTime = DateTime.now().plusDays(1).plusHours(5);
        me.save();
        contact("Carl", "+44 7700 900456", 7);

        alarmRingsAt(9);
        assertEquals("Your premium trial ends in 1 day. Invite friends to earn more free days.",
                text(notification("Your trial is ending")));

        alarmRingsAt(10);
        assertEquals("You can still add people to your inner circle. Add them now!", text(notification("Room in your inner circle")));
        waitFor("next showing in 3 days", () -> LocalDate.now().plusDays(3).equals(AppSettings.getQuotaLeftShowtime()));
    }
}
