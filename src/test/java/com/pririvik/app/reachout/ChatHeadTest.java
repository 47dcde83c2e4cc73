package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.ChatHeadService;
import com.pririvik.app.ui.NotificationDialogActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@Config(shadows = FakeProviders.NoGeocoder.class)
public class ChatHeadTest extends ReachoutTestCase {

    @Test
    public void afterACallTheNotesPanelTakesNotesAndFreeUsersAreAskedToSubscribe() throws Exception {
        register();
        Contact contact = innerCircleContact("Kamran Ali", "+92 300 1212121");
        grant(Manifest.permission.SYSTEM_ALERT_WINDOW);

        // An answered call from the contact
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, contact.getUnformattedNumber());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.filterEquals(new Intent(app, ChatHeadService.class))) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(Contact.load(contact.getId()).lastTimePoppedUp);

        List<View> windows = startChatHead(started);
        View panel = window(windows, R.id.add_notes);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(app.getString(R.string.notes) + ": Kamran Ali", ((TextView) panel.findViewById(R.id.contact_name)).getText().toString());
        panel.findViewById(R.id.add_notes).performClick();
        ((EditText) ((ViewGroup) panel.findViewById(R.id.more_views)).getChildAt(0)).setText("Ask about the new job");
        panel.findViewById(R.id.add_notes).performClick();
        assertEquals("Ask about the new job", Contact.load(contact.getId()).getLatestNote().note);

        // Trial over: only the head shows, and a tap on it asks to subscribe
        UserProfile user = UserProfile.getSuperProfile();
        user.trialExpiryTime = DateTime.now().minusDays(1);
        user.save();
        windows = startChatHead(started);
        assertEquals(View.GONE, window(windows, R.id.add_notes).getVisibility());
        View head = window(windows, R.id.chat_head_image);
        long now = SystemClock.uptimeMillis();
        head.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 200, 0));
        Intent subscribe = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION_SUBSCRIBE", subscribe.getAction());
        Robolectric.buildActivity(NotificationDialogActivity.class, subscribe).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.chat_head_require_subscribe), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
    }

    private List<View> startChatHead(Intent intent) {
        ChatHeadService service = Robolectric.buildService(ChatHeadService.class, intent).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static View window(List<View> windows, int child) {
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).findViewById(child) != null) {
                return windows.get(i);
            }
        }
        throw new AssertionError("no window with " + child);
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
