package com.pririvik.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.server.ServerUsers;
import com.pririvik.app.ui.picker.TinderPicker;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The first screen after registration: address book contacts as cards, swiped into the inner
 * circle or past it.
 */
public class TinderPickerTest extends OnboardingTestCase {

    private TinderPicker picker;
    private SwipeFlingAdapterView cards;

    @Test
    public void swipesFillTheInnerCircleAndDoneMovesOn() throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        UserProfile user = RegisteredUser.register(this, false);
        for (int i = 0; i < 9; i++) {
            FakeProviders.addContact("Friend " + i, "+44 7400 1000" + (10 + i));
        }
        ContactProcessor.instance().processUpdates(true);
        waitFor("the address book read", () -> new Select().from(Contact.class).where("id IS NOT NULL").count() == 9);
        // BaseFragmentActivity.checkState opens the picker this way at the first stage.
        AppSettings.setIntroStage("picker");
        picker = Robolectric.buildActivity(TinderPicker.class,
                new Intent(app, TinderPicker.class).putExtra("fromStart", true)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cards = (SwipeFlingAdapterView) picker.findViewById(R.id.tinder);
        waitFor("the cards", () -> cards.getSelectedView() != null);

        Contact first = topContact();
        topCard().findViewById(R.id.week).performClick();
        swipe(R.id.tick);
        Contact second = topContact();
        swipe(R.id.cross);
        picker.findViewById(R.id.btnDone).performClick();
        assertEquals(picker.getResources().getQuantityString(R.plurals.picker_select_more_contacts, 4, 4),
                ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        for (int i = 0; i < 4; i++) {
            swipe(R.id.tick);
        }
        assertEquals(picker.getString(R.string.tinder_title, 5, 30),
                ((TextView) picker.findViewById(R.id.headingText)).getText().toString());
        picker.findViewById(R.id.btnDone).performClick();

        assertTrue(started(MainTabsActivity.class));
        assertEquals("init", AppSettings.getIntroStage());
        waitFor("the inner circle on the server", () -> innerCircleOnServer(user) == 5);
        Contact firstNow = Contact.fetchByAddressBookId(first.addressBookId);
        assertEquals(1, firstNow.isInnerCircle);
        assertEquals(10, (int) firstNow.bucketSize);
        Contact secondNow = Contact.fetchByAddressBookId(second.addressBookId);
        assertEquals(0, secondNow.isInnerCircle);
        assertEquals(1, secondNow.pickerStatus);
    }

    private View topCard() {
        return cards.getSelectedView();
    }

    private Contact topContact() {
        return (Contact) cards.getAdapter().getItem(0);
    }

    private void swipe(int button) {
        topCard().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int innerCircleOnServer(UserProfile user) throws Exception {
        int count = 0;
        for (JsonElement contact : ServerUsers.call(server, "POST", "/fetchFriends2", user.apiKey, "{}").getAsJsonArray("contacts")) {
            JsonElement inner = contact.getAsJsonObject().getAsJsonObject("contact").get("is_inner_circle");
            count += inner != null && inner.getAsInt() == 1 ? 1 : 0;
        }
        return count;
    }
}
