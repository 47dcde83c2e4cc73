package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.offline.ContactHistory;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.services.core.events.ReachoutUpdateEvent;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.ui.dailog.DoneOptionDialog;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.TouchGenUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

@Config(shadows = FakeProviders.NoGeocoder.class)
public class LogInteractionTest extends ReachoutTestCase {

    private final List<ReachoutUpdateEvent> updates = new ArrayList<>();

    public void onEvent(ReachoutUpdateEvent event) {
        updates.add(event);
    }

    @Test
    public void doneFromNotificationStoresTheChosenWayOfContact() throws Exception {
        register();
        Contact contact = innerCircleContact("Bilal Ahmed", "+92 300 3333333");
        TouchGenUtils.createTouch(contact.getId(), TouchObject.TouchTypes.BIRTHDAY);
        EventBus.getDefault().register(this);

        NotificationDialogActivity activity = Robolectric.buildActivity(NotificationDialogActivity.class,
                new Intent(app, NotificationDialogActivity.class).setAction("ACTION_DONE")
                        .putExtra(NotificationDialogActivity.CONTACT_ID, contact.getId())).setup().get();
        DoneOptionDialog dialog = (DoneOptionDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView options = dialog.findViewById(R.id.recycler_view);
        TextView texted = (TextView) options.getChildAt(3);
        assertEquals(app.getString(R.string.done_option_texted), texted.getText().toString());
        texted.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Contact saved = Contact.load(contact.getId());
        assertEquals(ContactMethod.OUTGOING_MESSAGE, saved.lastContactMethod);
        assertTrue(DateUtils.isToday(saved.lastTimeContacted));
        assertEquals(ContactMethod.OUTGOING_MESSAGE, ContactHistory.getDataForRelationshipChart(contact.getId()).get(0).contactMethod);
        assertTrue(TouchObject.getAllForContact(contact.getId()).isEmpty());
        assertEquals(1, updates.size());
        assertTrue(activity.isFinishing());
    }
}
