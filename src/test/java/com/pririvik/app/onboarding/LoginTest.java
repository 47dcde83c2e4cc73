package com.pririvik.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.services.core.events.LoginSuccessEvent;
import com.pririvik.app.ui.LoginActivity;
import com.pririvik.app.ui.intro.IntroductionActivity;
import com.pririvik.app.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import de.greenrobot.event.EventBus;

/**
 * An anonymous user registers a phone number on LoginActivity and logs in with the PIN that the
 * server sends by SMS.
 */
public class LoginTest extends OnboardingTestCase {

    private static final String PHONE = "+447400123456";
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        RegisteredUser.register(this, false);
        // BaseFragmentActivity.checkState opens the screen this way at stage "init".
        AppSettings.setIntroStage("init");
        login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("fromStart", true)).setup().windowFocusChanged(true).get();
    }

    @Test
    public void pinArrivingBySmsLogsInAndOpensIntroduction() throws Exception {
        LoginEvents events = new LoginEvents();
        EventBus.getDefault().register(events);
        register("ann@example.com", "United Kingdom", "07400 123456");
        waitFor("PIN SMS", () -> server.lastSms(PHONE) != null);
        waitFor("PIN form", () -> login.findViewById(R.id.loginContainer).isShown());

        receiveSms("+15550100", server.lastSms(PHONE));
        waitFor("IntroductionActivity", () -> started(IntroductionActivity.class));
        assertEquals(1, events.count);
        assertEquals("intro", AppSettings.getIntroStage());
        JsonObject onServer = RegisteredUser.onServer(this);
        assertEquals("2", onServer.get("state").getAsString());
        assertEquals("ann@example.com", onServer.get("email").getAsString());
        assertEquals(PHONE, onServer.get("phone_no").getAsString());
    }

    @Test
    public void wrongPinShowsTheErrorAndStays() throws Exception {
        register("ann@example.com", "United Kingdom", "07400 123456");
        waitFor("PIN form", () -> login.findViewById(R.id.loginContainer).isShown());
        EditText pin = (EditText) login.findViewById(R.id.textPin);
        pin.setText("0000");
        login.findViewById(R.id.btnRegister).performClick();
        waitFor("PIN error", () -> pin.getError() != null);

        assertEquals(login.getString(R.string.pin_response_error), pin.getError().toString());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.loginContainer).isShown());
        assertEquals("1", RegisteredUser.onServer(this).get("state").getAsString());
    }

    @Test
    public void emptyOrInvalidEmailOrPhoneIsRefused() throws Exception {
        EditText email = (EditText) login.findViewById(R.id.textEmail);
        EditText phone = (EditText) login.findViewById(R.id.textPhone);
        register("", "United Kingdom", "07400 123456");
        assertNotNull(email.getError());
        register("ann@", "United Kingdom", "07400 123456");
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());
        register("ann@example.com", "United Kingdom", "12345");
        assertEquals(login.getString(R.string.invalid_phone_number), phone.getError().toString());

        waitFor("requests to settle", () -> true);
        assertNull(server.lastSms("12345"));
        assertTrue(login.findViewById(R.id.registerContainer).isShown());
        assertFalse(started(IntroductionActivity.class));
    }

    private void register(String email, String country, String phone) {
        ((EditText) login.findViewById(R.id.textEmail)).setText(email);
        ((EditText) login.findViewById(R.id.countryList)).setText(country);
        ((EditText) login.findViewById(R.id.textPhone)).setText(phone);
        login.findViewById(R.id.btnRegister).performClick();
    }

    /**
     * Hands the text to the app as the system does with an incoming SMS: an SMS_RECEIVED broadcast
     * carrying a 3GPP deliver PDU (a zero SMSC length byte, then the TPDU).
     */
    private void receiveSms(String from, String text) {
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, text,
                System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    public static class LoginEvents {
        int count;

        public void onEvent(LoginSuccessEvent event) {
            count++;
        }
    }
}
