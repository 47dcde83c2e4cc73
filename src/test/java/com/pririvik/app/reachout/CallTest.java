package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.NotificationDialogActivity;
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
}
