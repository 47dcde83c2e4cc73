package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.ui.dailog.MissedCallDialog;
import com.pririvik.app.util.TouchGenUtils;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@Config(shadows = FakeProviders.NoGeocoder.class)
public class MissedCallTest extends ReachoutTestCase {

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void missedCallFromInnerCircleOffersCallBackDoneAndSnooze() throws Exception {
        register();
        Contact contact = innerCircleContact("Sara Malik", "+92 300 4444444");
        String number = contact.getUnformattedNumber();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        TouchObject missed = TouchObject.getTouchByContactAndType(contact.getId(), TouchObject.TouchTypes.MISSED_CALL);
        assertNotNull(missed.getData().optString("call_time", null));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION_MISSED_CALL", shown.getAction());

        // Call back
        grant(Manifest.permission.CALL_PHONE);
        NotificationDialogActivity activity = show(shown);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.contact_number);
        assertTrue(title.getText().toString().startsWith("Sara (" + number + ") called you at"));
        click(R.id.missed_call_now);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(number, call.getData().getSchemeSpecificPart());
        assertTrue(activity.isFinishing());

        // Done: reached by phone, the missed call touch is spent
        show(shown);
        click(R.id.missed_call_done);
        assertEquals(ContactMethod.OUTGOING_CALL, Contact.load(contact.getId()).lastContactMethod);
        assertTrue(TouchObject.getAllForContact(contact.getId()).isEmpty());

        // Snooze to the evening: a reminder and a note
        show(shown);
        MissedCallDialog dialog = (MissedCallDialog) ShadowDialog.getLatestDialog();
        click(R.id.missed_call_snooze);
        assertTrue(dialog.findViewById(R.id.snooze_options).isShown());
        click(R.id.missed_call_evening);
        List<TouchObject> reminders = TouchObject.getAllForContact(contact.getId());
        assertEquals(TouchObject.TouchTypes.MANUAL, reminders.get(0).type);
        assertEquals("Call back!", reminders.get(0).getData().optString("text"));
        assertEquals(TouchGenUtils.getReminderStartTimeByPledgeTime("Evening (5 PM)"), reminders.get(0).activationTime);
        assertEquals(app.getString(R.string.reminder_added, "Call back!"), Contact.load(contact.getId()).getLatestNote().note);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snoozeToTheEveningStopsTheReminderAfterItStarts() throws Exception {
        register();
        Contact contact = innerCircleContact("Sara Malik", "+92 300 4444444");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact.getUnformattedNumber());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        show(shadowOf(app).getNextStartedActivity());

        // Snoozed in the morning, the reminder starts at 16:50 and must stop after that
        DateTimeUtils.setCurrentMillisFixed(LocalDate.now().toDateTime(new LocalTime(10, 10)).getMillis());
        click(R.id.missed_call_snooze);
        click(R.id.missed_call_evening);
        TouchObject reminder = TouchObject.getTouchByContactAndType(contact.getId(), TouchObject.TouchTypes.MANUAL);
        assertTrue(reminder.expirationTime + " is not after " + reminder.activationTime,
                reminder.expirationTime.isAfter(reminder.activationTime));
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int option) {
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationDialogActivity show(Intent intent) {
        NotificationDialogActivity activity = Robolectric.buildActivity(NotificationDialogActivity.class, intent).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MissedCallDialog);
        return activity;
    }
}
