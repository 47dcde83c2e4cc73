package com.pririvik.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.server.ServerUsers;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The invite screen at the end of onboarding: friends not yet on the app, texted the invite.
 */
@Config(shadows = InviteTest.OneSimSmsManager.class)
public class InviteTest extends OnboardingTestCase {

    /**
     * A phone with one SIM: Robolectric has no SMS service to name the SIM that texts go out on.
     * Every text sent is kept, not only the last.
     */
    @Implements(SmsManager.class)
    public static class OneSimSmsManager extends ShadowSmsManager {
        static final List<String> sentTo = new ArrayList<>();

        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
                                                ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
            sentTo.add(destination);
            super.sendMultipartTextMessage(destination, scAddress, parts, sent, delivered);
        }
    }

    @Test
    public void invitingTextsEachChosenContactAndCreditsTheUser() throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        RegisteredUser.register(this, true);
        ServerUsers.verified(server, "Dee", "+447400200300", null);
        FakeProviders.addContact("Dee Shah", "+44 7400 200300");
        FakeProviders.addContact("Gus Ray", "+44 7400 200301");
        FakeProviders.addContact("Hal Orr", "+44 7400 200302");
        ContactProcessor.instance().processUpdates(true);
        waitFor("Dee found on the app", () -> Contact.fetchResolvedCount() == 1);

        InviteActivity invite = open();
        RecyclerView friends = (RecyclerView) invite.findViewById(R.id.friends_recycler);
        waitFor("friends to invite", () -> friends.getChildCount() == 2);
        friends.getChildAt(0).performClick();
        friends.getChildAt(1).performClick();
        EditText message = (EditText) invite.findViewById(R.id.message_edit_text);
        message.setText("Come along: " + message.getText());
        grant(Manifest.permission.SEND_SMS);
        invite.findViewById(R.id.invite_button).performClick();

        waitFor("the invites credited", () -> RegisteredUser.onServer(this).get("total_credit").getAsInt() == 9);
        assertEquals(new HashSet<>(Arrays.asList("+447400200301", "+447400200302")), new HashSet<>(OneSimSmsManager.sentTo));
        assertEquals(2, OneSimSmsManager.sentTo.size());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(message.getText().toString(), String.join("", sms.getParts()));
        assertTrue(sms.getParts().get(0).startsWith("Come along: "));
        assertTrue(((TextView) invite.findViewById(R.id.already_on_pririvik)).getText().toString().contains("Dee Shah"));
        assertTrue(started(MainTabsActivity.class));
    }

    @Test
    public void theOfferRunsOutAfterItsCountdown() throws Exception {
        RegisteredUser.register(this, false);
        InviteActivity invite = open();
        // Setting the message pauses the countdown; it starts again two seconds later.
        waitFor("the countdown to end", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return invite.isFinishing();
        });

        assertTrue(started(MainTabsActivity.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the gift notification", () -> shadowOf(notifications).size() == 1);
        assertEquals(7, RegisteredUser.onServer(this).get("total_credit").getAsInt());
    }

    @Test
    public void atMostThirtyFriendsAreChosen() throws Exception {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        RegisteredUser.register(this, false);
        for (int i = 0; i < 31; i++) {
            FakeProviders.addContact("Friend " + i, "+44 7400 3000" + (10 + i));
        }
        ContactProcessor.instance().processUpdates(true);
        waitFor("the address book read", () -> Contact.fetchNonResolved().size() == 31);

        InviteActivity invite = open();
        RecyclerView friends = (RecyclerView) invite.findViewById(R.id.friends_recycler);
        waitFor("friends to invite", () -> friends.getAdapter().getItemCount() == 31);
        for (int i = 0; i < 31; i++) {
            friends.scrollToPosition(i);
            final int row = i;
            waitFor("row " + i, () -> friends.findViewHolderForAdapterPosition(row) != null);
            friends.findViewHolderForAdapterPosition(i).itemView.performClick();
        }

        assertEquals(invite.getString(R.string.invite_contacts_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(invite.getResources().getQuantityString(R.plurals.invite_description, 30, 30, "9.99"),
                ((TextView) invite.findViewById(R.id.invite_how_many)).getText().toString());
    }

    private InviteActivity open() {
        OneSimSmsManager.sentTo.clear();
        // IntroductionActivity opens the screen this way when onboarding ends.
        return Robolectric.buildActivity(InviteActivity.class, new Intent(app, InviteActivity.class)
                .putExtra("fromStart", true).putExtra(InviteActivity.LANDED_FIRST_TIME, true)).setup().get();
    }
}
