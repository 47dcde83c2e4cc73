package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.services.core.events.ReachoutUpdateEvent;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.util.TouchGenUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@Config(shadows = FakeProviders.NoGeocoder.class)
public class ReminderTest extends ReachoutTestCase {

    private final List<ReachoutUpdateEvent> updates = new ArrayList<>();

    public void onEvent(ReachoutUpdateEvent event) {
        updates.add(event);
    }

    @Test
    public void pledgeFromNotificationRemindsOfEachPersonChosen() throws Exception {
        register();
        Contact omar = innerCircleContact("Omar Farooq", "+92 300 5555555");
        Contact hina = innerCircleContact("Hina Raza", "+92 300 6666666");
        TouchObject birthday = TouchGenUtils.createTouch(omar.getId(), TouchObject.TouchTypes.BIRTHDAY);
        grant(Manifest.permission.SYSTEM_ALERT_WINDOW);
        EventBus.getDefault().register(this);

        // "Later" on the touch's notification
        Intent later = shadowOf(birthday.getNegativePendingIntent(app)).getSavedIntent();
        SetReminderActivity reminder = Robolectric.buildActivity(SetReminderActivity.class, later).setup().get();
        reminder.findViewById(R.id.textPledgeToMeetWhenValue).performClick();
        Menu when = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
        for (int i = 0; i < when.size(); i++) {
            if ("Next Week".equals(when.getItem(i).getTitle().toString())) {
                listener.onMenuItemClick(when.getItem(i));
            }
        }
        assertEquals("Next Week", ((TextView) reminder.findViewById(R.id.textPledgeToMeetWhenValue)).getText().toString());
        ((EditText) reminder.findViewById(R.id.textPledgeToMeetWhyValue)).setText("Plan the trip");

        // Hina is added through the picker, which offers the inner circle not yet chosen
        reminder.findViewById(R.id.actionAddPledge).performClick();
        Intent pick = shadowOf(reminder).getNextStartedActivity();
        PickerListActivity picker = Robolectric.buildActivity(PickerListActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        waitFor("picker list", () -> list.getChildCount() == 1);
        assertEquals("Hina Raza", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        list.getChildAt(0).performClick();
        picker.findViewById(R.id.btnDone).performClick();
        shadowOf(reminder).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        reminder.findViewById(R.id.btnPledgeToMeetOk).performClick();
        for (Contact contact : new Contact[]{omar, hina}) {
            TouchObject pledge = TouchObject.getTouchByContactAndType(contact.getId(), TouchObject.TouchTypes.MANUAL);
            assertEquals("Plan the trip", pledge.getData().optString("text"));
            assertEquals(TouchGenUtils.getReminderStartTimeByPledgeTime("Next Week"), pledge.activationTime);
            assertEquals(app.getString(R.string.reminder_added, "Plan the trip"), Contact.load(contact.getId()).getLatestNote().note);
        }
        assertEquals(2, updates.size());
        assertTrue(reminder.isFinishing());
    }
}
