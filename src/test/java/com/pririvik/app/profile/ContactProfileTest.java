package com.pririvik.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.server.ServerUsers;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.ui.communication.MessagingActivity;
import com.pririvik.app.ui.dailog.CallDialog;
import com.pririvik.app.ui.dailog.DoneOptionDialog;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.views.NoteView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import me.gujun.android.taggroup.TagGroup;

public class ContactProfileTest extends ProfileTestCase {

    private Contact bo;

    /**
     * Bo is on the app with a status and a current location whose clock shows noon, and is in the
     * user's phone contacts.
     */
    private String boWithStatus() throws Exception {
        int offset = 12 - DateTime.now(DateTimeZone.UTC).getHourOfDay();
        String zone = offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
        ServerUsers.call(server, "POST", "/user/update", friendJoins("Bo Tran", "+12025550102"), "{\"user_profile\":{\"status\":\"Climbing today\",\"intensity\":\"4\"},"
                + "\"locations\":[{\"cid\":1,\"location_type\":\"1\",\"city\":\"Tokyo\",\"timezone\":\"" + zone + "\"}]}");
        RegisteredUser.register(this, false);
        bo = addContact("Bo Tran", "+1 202-555-0102");
        return zone;
    }

    @Test
    public void statusAndBestTimeShowAndNotesAndTagsAreKept() throws Exception {
        String zone = boWithStatus();
        UserProfileActivity activity = openProfile(bo.getId()).get();
        TextView status = activity.findViewById(R.id.contact_status);
        waitFor("Bo's status", () -> "Climbing today".equals(status.getText().toString()));
        int hoursLeft = 22 - DateTime.now(DateTimeZone.forID(zone)).getHourOfDay();
        assertEquals(app.getString(R.string.reachout_tip, hoursLeft), ((TextView) activity.findViewById(R.id.tip)).getText().toString());

        click(activity, R.id.add_notes);
        LinearLayout notes = activity.findViewById(R.id.layout_notes_list);
        TextView note = (TextView) notes.getChildAt(notes.getChildCount() - 1);
        note.setText("Ask about the trip");
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ask about the trip", Contact.load(bo.getId()).getLatestNote().note);

        TagGroup tags = activity.findViewById(R.id.tag_group);
        TextView input = (TextView) tags.getChildAt(tags.getChildCount() - 1);
        input.setText("climber");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Climber", Tag.fetchByContactId(bo.getId()).get(0).name);
        tags.getChildAt(0).performClick();
        tags.getChildAt(0).performClick();
        assertTrue(Tag.fetchByContactId(bo.getId()).isEmpty());

        activity = openProfile(bo.getId()).get();
        notes = activity.findViewById(R.id.layout_notes_list);
        ((NoteView) notes.getChildAt(0)).findViewById(R.id.removeItem).performClick();
        List<Note> left = Contact.load(bo.getId()).getNotes();
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void tagsAreNotKeptOnceTheTrialIsOver() throws Exception {
        boWithStatus();
        UserProfile me = UserProfile.getSuperProfile();
        me.trialExpiryTime = DateTime.now().minusMinutes(1);
        me.save();
        UserProfileActivity activity = openProfile(bo.getId()).get();
        TagGroup tags = activity.findViewById(R.id.tag_group);
        TextView input = (TextView) tags.getChildAt(tags.getChildCount() - 1);
        input.setText("climber");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(Tag.fetchByContactId(bo.getId()).isEmpty());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.adding_tag_require_subscription_not_saved)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reachOutActionsOpenTheirScreens() throws Exception {
        boWithStatus();
        UserProfileActivity activity = openProfile(bo.getId()).get();
        click(activity, R.id.call);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CallDialog);
        click(activity, R.id.text);
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), text.getComponent().getClassName());
        assertEquals(String.valueOf(bo.getId()), text.getStringExtra("COMMA_SEPARATED_IDS_STR"));
        click(activity, R.id.layout_reminder);
        Intent reminder = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetReminderActivity.class.getName(), reminder.getComponent().getClassName());
        assertEquals(bo.getId(), (Long) reminder.getLongExtra("CONTACT_ID", 0));
        click(activity, R.id.layout_update_interaction);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DoneOptionDialog);
    }

    @Test
    public void editInContactsAndStarUseTheAddressBook() throws Exception {
        boWithStatus();
        UserProfileActivity activity = openProfile(bo.getId()).get();
        click(activity, R.id.img_edit_contact);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The contacts app saves a new name
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Contacts.DISPLAY_NAME, "Bo T. Tran");
        assertEquals(1, app.getContentResolver().update(edit.getData(), name, null, null));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        assertEquals("Bo T. Tran", ((TextView) activity.findViewById(R.id.text_user_name)).getText().toString());

        grant(Manifest.permission.WRITE_CONTACTS);
        click(activity, R.id.img_star_contact);
        Cursor cursor = app.getContentResolver().query(edit.getData(), new String[]{ContactsContract.Contacts.STARRED}, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
    }
}
