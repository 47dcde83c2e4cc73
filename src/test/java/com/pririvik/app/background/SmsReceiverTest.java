package com.pririvik.app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.widget.EditText;

import com.android.internal.telephony.GsmAlphabet;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.model.enums.UserState;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.LoginActivity;
import com.pririvik.app.ui.intro.IntroductionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class SmsReceiverTest extends BackgroundTestCase {

    /**
     * The SMS arrives as the radio hands it over: one GSM SMS-DELIVER PDU a part.
     */
    private void receiveSms(String from, String... parts) throws Exception {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00); // no service centre address
            pdu.write(0x04); // SMS-DELIVER
            pdu.write(from.replaceAll("\\D", "").length());
            pdu.write(PhoneNumberUtils.networkPortionToCalledPartyBCD(from));
            pdu.write(0x00); // protocol
            pdu.write(0x00); // GSM 7-bit text
            pdu.write(new byte[]{0x62, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00}); // 2026-01-01 00:00 UTC
            pdu.write(GsmAlphabet.stringToGsm7BitPacked(parts[i]));
            pdus[i] = pdu.toByteArray();
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pinMessageLogsInFromTheLoginScreen() throws Exception {
        signUp();
        UserProfile me = UserProfile.getSuperProfile();
        me.email = "me@example.invalid";
        me.phoneId = "+447700900777";
        // Its answer, saved when it comes, would undo the verification that the PIN brings
        AtomicBoolean answered = new AtomicBoolean();
        PririvikApplication.api().registerUser(app, me, new SimpleCallback<UserProfile>() {
            @Override
            public void completeOnMain(boolean success) {
                answered.set(true);
            }
        });
        waitFor("PIN sent", () -> answered.get() && server.lastSms(me.phoneId) != null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().windowFocusChanged(true).get();

        receiveSms("+447700900100", server.lastSms(me.phoneId));

        waitFor("phone verified", () -> UserState.VERIFIED.equals(UserProfile.getSuperProfile().userState));
        assertEquals(server.lastSms(me.phoneId).replaceAll("\\D", ""), ((EditText) login.findViewById(R.id.textPin)).getText().toString());
        waitFor("introduction", () -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && IntroductionActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void textFromTheInnerCircleMakesATouchUnlessAnsweredLately() throws Exception {
        signUp();
        Contact carl = contact("Carl", "+44 7700 900456", 7), dan = contact("Dan", "+44 7700 900789", 7);
        FakeProviders.addSms("+447700900789", "On my way", System.currentTimeMillis() - 3600_000L, 2);

        receiveSms("+447700900456", "Are we still on for dinner tonight?");
        receiveSms("+447700900789", "See you soon");

        waitFor("text touch", () -> TouchObject.getTouchByContactAndType(carl.getId(), TouchObject.TouchTypes.TEXT_MESSAGE) != null);
        TouchObject touch = TouchObject.getTouchByContactAndType(carl.getId(), TouchObject.TouchTypes.TEXT_MESSAGE);
        assertEquals("Are we still on for dinne...", touch.getData().getString("short_message"));
        assertNull(TouchObject.getTouchByContactAndType(dan.getId(), TouchObject.TouchTypes.TEXT_MESSAGE));
    }

    @Test
    public void aTextInTwoPartsMakesOneTouchFromTheWholeMessage() throws Exception {
        signUp();
        Contact carl = contact("Carl", "+44 7700 900456", 7);

        receiveSms("+447700900456", "Running late,", " be there at eight");

        waitFor("text touch", () -> TouchObject.getTouchByContactAndType(carl.getId(), TouchObject.TouchTypes.TEXT_MESSAGE) != null);
        assertEquals("Running late, be there at...", TouchObject.getTouchByContactAndType(carl.getId(), TouchObject.TouchTypes.TEXT_MESSAGE).getData().getString("short_message"));
    }
}
