package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.offline.ContactHistory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.communication.MessagingActivity;
import com.pririvik.app.ui.views.CustomCheckBox;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@Config(shadows = {FakeProviders.NoGeocoder.class, MessagingTest.PhoneSms.class})
public class MessagingTest extends ReachoutTestCase {

    static {
        // Spinners report a selection only when it changes, as Android's do; Robolectric's own
        // shadow reports every setSelection, which sends the label spinners clearing each other
        // round for ever
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Test
    public void templateTextGoesToEachRecipientWithTheLinkAFreeUserCannotRemove() throws Exception {
        register();
        Contact ali = innerCircleContact("Ali Hassan", "+92 300 8888888");
        Contact noor = innerCircleContact("Noor Javed", "+92 300 9999999");
        UserProfile user = UserProfile.getSuperProfile();
        user.trialExpiryTime = DateTime.now().minusDays(1);
        user.save();
        grant(Manifest.permission.SEND_SMS);

        // As a screen listing several people starts it
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MessagingActivity.MessagingActivityIntent.startWithNothing(caller, ali.getId() + "," + noor.getId());
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView selected = activity.findViewById(R.id.no_of_contacts_selected);
        waitFor("recipients", () -> selected.getText().toString().equals("2 selected"));

        CustomCheckBox link = activity.findViewById(R.id.link_check_box);
        link.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.exclude_link_dialog_message), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.dismiss();
        assertTrue(link.isChecked());

        String template = ((TextView) activity.findViewById(R.id.message_fixed)).getText().toString();
        assertTrue(template.contains("<name>"));
        ((EditText) activity.findViewById(R.id.message_edit_text)).setText("Coffee on Friday?");
        activity.findViewById(R.id.message_send_button).performClick();
        assertTrue(activity.isFinishing());

        waitFor("texts sent", () -> app.getResources().getQuantityString(R.plurals.sms_sending_successful, 2, 2)
                .equals(ShadowToast.getTextOfLatestToast()));
        for (Contact contact : new Contact[]{ali, noor}) {
            Contact saved = Contact.load(contact.getId());
            assertEquals(ContactMethod.OUTGOING_MESSAGE, saved.lastContactMethod);
            assertEquals(ContactMethod.OUTGOING_MESSAGE, ContactHistory.getDataForRelationshipChart(contact.getId()).get(0).contactMethod);
        }
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(noor.getUnformattedNumber(), sms.getDestinationAddress());
        assertEquals(template.replace("<name>", "Noor") + "\nCoffee on Friday?\n\n" + app.getString(R.string.sent_via_pririvik),
                String.join("", sms.getParts()));
    }

    @Test
    public void pickingAGirlLabelAfterABoyLabelKeepsTheGirlLabelInTheTemplate() throws Exception {
        register();
        Contact ali = innerCircleContact("Ali Hassan", "+92 300 8888888");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MessagingActivity.MessagingActivityIntent.startWithNothing(caller, String.valueOf(ali.getId()));
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView template = activity.findViewById(R.id.message_fixed);

        ((Spinner) activity.findViewById(R.id.boy_label)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(template.getText().toString(), template.getText().toString().contains("Bro, "));

        // Picking a girl label resets the boy label to Blank, which must not clear the pick
        ((Spinner) activity.findViewById(R.id.girl_label)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(template.getText().toString(), template.getText().toString().contains("Sis, "));
    }

    /**
     * The phone's SMS service, which Robolectric lacks: splits a text into 160-character messages,
     * or 153 with the joining header.
     */
    @Implements(SmsManager.class)
    public static class PhoneSms extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            int size = text.length() <= 160 ? 160 : 153;
            for (int i = 0; i < text.length(); i += size) {
                parts.add(text.substring(i, Math.min(text.length(), i + size)));
            }
            return parts;
        }
    }
}
