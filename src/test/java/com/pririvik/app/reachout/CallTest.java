package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.ui.communication.BaseCommunicationActivity;
import com.pririvik.app.ui.communication.CallingActivity;
import com.pririvik.app.ui.dailog.CallDialog;
import com.pririvik.app.util.TouchGenUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@Config(shadows = FakeProviders.NoGeocoder.class)
public class CallTest extends ReachoutTestCase {

    @Test
    public void reminderNotificationCallsTheChosenNumber() throws Exception {
        register();
        Contact contact = innerCircleContact("Ayesha Khan", "+92 300 1111111", "+92 321 2222222");
        TouchObject touch = TouchGenUtils.createTouch(contact.getId(), TouchObject.TouchTypes.TIME);
        Intent tapped = shadowOf(touch.getPositivePendingIntent(app)).getSavedIntent();
        NotificationDialogActivity activity = Robolectric.buildActivity(NotificationDialogActivity.class, tapped).setup().get();

        CallDialog dialog = (CallDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout numbers = dialog.findViewById(R.id.phone_container);
        assertEquals(3, numbers.getChildCount());
        String second = ((TextView) numbers.getChildAt(2)).getText().toString();
        assertEquals(contact.getUnformattedNumbers().get(1), second);

        grant(Manifest.permission.CALL_PHONE);
        numbers.getChildAt(2).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(second, call.getData().getSchemeSpecificPart());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("Call Made Notification")));
    }

    @Test
    public void callingScreenDialsTheNumberInTheCountryOfTheCard() throws Exception {
        register();
        Contact contact = innerCircleContact("Imran Qureshi", "+92 300 1313131", "+44 7700 900131");
        String british = contact.getUnformattedNumbers().get(1);
        // As the travel card on the home screen opens it
        CallingActivity activity = Robolectric.buildActivity(CallingActivity.class, new Intent(app, CallingActivity.class)
                .putExtra(BaseCommunicationActivity.COMMA_SEPARATED_IDS_STR, String.valueOf(contact.getId()))
                .putExtra(BaseCommunicationActivity.FIND_NUMBERS_BY_COUNTRY, "United Kingdom")
                .putExtra(BaseCommunicationActivity.COMING_FROM, BaseCommunicationActivity.ComingFrom.COUNTRY_CARD)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((RecyclerView) activity.findViewById(R.id.contact_recycler_view)).getChildAt(0);
        assertEquals("Imran Qureshi", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(british, ((TextView) row.findViewById(R.id.contact_number)).getText().toString());

        grant(Manifest.permission.CALL_PHONE);
        row.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(british, call.getData().getSchemeSpecificPart());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains("Call Made Travel Mode")));
    }
}
