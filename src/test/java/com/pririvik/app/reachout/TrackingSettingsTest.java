package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.dailog.OnOfflineContactDialog;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.places.PlacePicker;
import com.pririvik.app.ui.views.BaseCustomCheckBox;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

@Config(shadows = FakeProviders.NoGeocoder.class)
public class TrackingSettingsTest extends ReachoutTestCase {

    private static final int[] TRACKING = {R.id.option_call, R.id.option_email, R.id.option_text, R.id.option_messaging,
            R.id.option_social, R.id.option_meet_up, R.id.option_manual};
    private static final List<Predicate<Contact>> TRACKED = Arrays.asList(Contact::isTrackingCall, Contact::isTrackingEmail,
            Contact::isTrackingText, Contact::isTrackingMessaging, Contact::isTrackingSocialMedia,
            Contact::isTrackingMeetUpDetection, Contact::isTrackingManual);

    @Test
    public void eachSwitchIsStoredOnTheContactAndPremiumOnesAskFreeUsersToSubscribe() throws Exception {
        register();
        Contact contact = innerCircleContact("Zara Sheikh", "+92 300 7777777");
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("contactId", contact.getId())).setup().get();
        waitFor("contact's profile", () -> Contact.load(contact.getId()).isNotesPopupsEnabled() != null);
        profile.findViewById(R.id.settings_contact).performClick();
        OnOfflineContactDialog dialog = (OnOfflineContactDialog) ShadowDialog.getLatestDialog();

        for (int i = 0; i < TRACKING.length; i++) {
            BaseCustomCheckBox option = dialog.findViewById(TRACKING[i]);
            boolean tracked = TRACKED.get(i).test(Contact.load(contact.getId()));
            assertEquals(tracked, option.isChecked());
            option.performClick();
            assertEquals(!tracked, TRACKED.get(i).test(Contact.load(contact.getId())));
            assertEquals(!tracked, option.isChecked());
        }

        // In the trial: pop-ups go off and on again; a location alert starts with picking the place
        BaseCustomCheckBox popups = dialog.findViewById(R.id.option_popup);
        popups.performClick();
        assertFalse(Contact.load(contact.getId()).isNotesPopupsEnabled());
        popups.performClick();
        assertTrue(Contact.load(contact.getId()).isNotesPopupsEnabled());
        dialog.findViewById(R.id.option_location_alert).performClick();
        assertEquals(PlacePicker.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // Trial over: turning them on asks to subscribe and stores nothing
        UserProfile user = UserProfile.getSuperProfile();
        user.trialExpiryTime = DateTime.now().minusDays(1);
        user.save();
        popups.performClick();
        popups.performClick();
        assertFalse(Contact.load(contact.getId()).isNotesPopupsEnabled());
        assertSubscribePrompt(R.string.on_off_notes_popups_require_subscription);
        dialog.findViewById(R.id.option_location_alert).performClick();
        assertSubscribePrompt(R.string.on_off_location_alert_require_subscription);
        assertFalse(Contact.load(contact.getId()).isLocationAlertEnabled());
    }

    private void assertSubscribePrompt(int message) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(prompt.getContext().getString(message), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.dismiss();
    }
}
