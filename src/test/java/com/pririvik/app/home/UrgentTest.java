package com.pririvik.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.offline.ContactHistory;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.ui.LoginActivity;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.communication.CallingActivity;
import com.pririvik.app.ui.communication.MessagingActivity;
import com.pririvik.app.ui.tabs.PagerFragmentAdapter;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class UrgentTest extends HomeTestCase {

    private MainTabsActivity home;
    private RecyclerView list;

    @Test
    public void cardsForTouchesEmergenciesAndHolidaysAndTheirActions() throws Exception {
        register("+12025550100");
        List<Long> circle = addToCircle(contact("Ann Lee", "+1 202 555 0111"), contact("Bob Stone", "+1 202 555 0122"));
        long ann = circle.get(0), bob = circle.get(1);
        server.addHoliday("Kindness Day", LocalDate.now().toString("MM-dd"), "United States");
        long now = System.currentTimeMillis() / 1000;
        server.addEmergency("Flood", null, "United States", now - 3600, now + 2 * 86400);
        ContactProcessor.instance().processUpdates(false);
        waitFor("events", () -> PublicHoliday.fetchAllActive().size() == 1 && Emergency.fetchAllActive().size() == 1);
        grant(Manifest.permission.CALL_PHONE);
        openUrgent();

        // header, country slot, emergency, holiday, then the two touched contacts
        waitFor("cards", () -> list.getAdapter().getItemCount() == 6);
        assertTrue(text(card(2), R.id.event_text).contains("Flood"));
        assertTrue(text(card(3), R.id.event_text).contains("Kindness Day"));
        assertEquals("Ann Lee", text(card(4), R.id.name));
        assertEquals("Bob Stone", text(card(5), R.id.name));

        card(2).findViewById(R.id.call).performClick();
        Intent call = started(CallingActivity.class);
        assertEquals(Emergency.load(Emergency.fetchAllActive().get(0)).contactIds, call.getStringExtra("COMMA_SEPARATED_IDS_STR"));
        card(3).findViewById(R.id.text).performClick();
        started(MessagingActivity.class);

        card(4).findViewById(R.id.actionPledge).performClick();
        assertEquals(ann, started(SetReminderActivity.class).getLongExtra("CONTACT_ID", 0));
        card(4).findViewById(R.id.text).performClick();
        assertEquals(ann, started(MessagingActivity.class).getLongExtra("SELECT_CONTACT_ID", 0));
        card(4).findViewById(R.id.call).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.phone_container)).getChildAt(0).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("+12025550111", dial.getData().getSchemeSpecificPart());

        card(4).findViewById(R.id.actionDone).performClick();
        Dialog done = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) done.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(ContactMethod.MET_UP, ContactHistory.getDataForRelationshipChart(ann).get(0).contactMethod);
        assertTrue(TouchObject.getAllForContact(ann, TouchObject.TouchTypes.TIME, true).isEmpty());

        waitFor("Ann done", () -> list.getAdapter().getItemCount() == 5);

        assertEquals("Bob Stone", text(card(4), R.id.name));
        card(4).findViewById(R.id.imgClose).performClick();
        assertTrue(TouchObject.getAllForContact(bob, TouchObject.TouchTypes.TIME, true).isEmpty());
        waitFor("Bob dismissed", () -> list.getAdapter().getItemCount() == 4);
        assertFalse(Contact.fetchUrgent().contains(bob));
    }

    @Test
    public void anAnonymousUserIsAskedToRegister() throws Exception {
        register(null);
        addToCircle(contact("Ann Lee", "+1 202 555 0111"));
        openUrgent();
        // header, register card, country slot, then Ann
        waitFor("cards", () -> list.getAdapter().getItemCount() == 4);
        card(3).findViewById(R.id.actionDone).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.register_dialog_urgent_options_text), text(ask.getWindow().getDecorView(), android.R.id.message));
        card(1).findViewById(R.id.register_btn).performClick();
        started(LoginActivity.class);
    }

    @Test
    public void aSecondMeetUpCardAnsweredBeforeTheReloadActsOnItsOwnContact() throws Exception {
        register("+12025550100");
        List<Long> circle = addToCircle(contact("Ann Lee", "+1 202 555 0111"), contact("Bob Stone", "+1 202 555 0122"));
        waitForBackgroundWork();
        for (long id : circle) {
            Contact contact = Contact.load(id);
            contact.setNearby(true);
            contact.save();
        }
        openUrgent();
        // header, the two meet-up cards, the country slot, then the two touched contacts
        waitFor("cards", () -> list.getAdapter().getItemCount() == 6);

        // Bob's card answered at once, as it moves up and before the list reloads
        card(1).findViewById(R.id.reject).performClick();
        View bobCard = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bob Stone", text(bobCard, R.id.name));
        bobCard.findViewById(R.id.approve).performClick();

        assertTrue(Contact.load(circle.get(1)).isInnerCircle());
        assertEquals(ContactMethod.MET_UP, ContactHistory.getDataForRelationshipChart(circle.get(1)).get(0).contactMethod);
        // header, the country slot, then Ann, whose rejected meet-up card stays away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("reloaded", () -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void aDismissedCountryCardCollapsesAndNoEventCardTakesItsHeight() throws Exception {
        register("+12025550100");
        // Ann lives in Germany, where the user is now; Bob at home
        contact("Bob Stone", "+1 202 555 0122");
        addToCircle(contact("Ann Lee", "+49 30 12345678"));
        for (int day = 1; day <= 12; day++) {
            server.addHoliday("Holiday " + day, LocalDate.now().toString("MM-dd"), "United States");
        }
        ContactProcessor.instance().processUpdates(false);
        waitFor("holidays", () -> PublicHoliday.fetchAllActive().size() == 12);
        waitForBackgroundWork();
        for (LocationType type : new LocationType[]{LocationType.HOME, LocationType.CURRENT}) {
            Location location = new Location();
            location.userId = PririvikApplication.getSuperUserId();
            location.locationType = type;
            location.countryName = LocationType.CURRENT.equals(type) ? "Germany" : "United States";
            location.saveOnline();
        }
        openUrgent();
        // header, the country card, twelve holidays, then Ann
        waitFor("cards", () -> list.getAdapter().getItemCount() == 15);
        assertTrue(text(card(1), R.id.event_text).contains("Germany"));

        card(1).findViewById(R.id.imgClose).performClick();
        assertEquals(0, card(1).getHeight());
        for (int position = 2; position < 14; position++) {
            assertTrue("holiday " + position, card(position).getHeight() > 0);
        }
        assertEquals("Ann Lee", text(card(14), R.id.name));
        for (int position = 13; position > 1; position--) {
            assertTrue("holiday " + position, card(position).getHeight() > 0);
        }

        // The next holiday dismissed at once, as it moves up and before the list reloads
        String first = text(card(2), R.id.event_text);
        card(2).findViewById(R.id.imgClose).performClick();
        View next = list.findViewHolderForAdapterPosition(2).itemView;
        String second = text(next, R.id.event_text);
        next.findViewById(R.id.imgClose).performClick();
        assertEquals(10, PublicHoliday.fetchAllActive().size());
        for (long id : PublicHoliday.fetchAllActive()) {
            String name = PublicHoliday.load(id).name;
            assertFalse(name, first.contains(name + " ") || second.contains(name + " "));
        }
    }

    @Test
    public void aTouchNearItsExpiryRanksItsContactFirst() throws Exception {
        register("+12025550100");
        List<Long> circle = addToCircle(contact("Ann Lee", "+1 202 555 0111"), contact("Bob Stone", "+1 202 555 0122"));
        waitForBackgroundWork();
        // Ann's touch has a week left, Bob's a day
        int[] daysLeft = {7, 1};
        for (int i = 0; i < circle.size(); i++) {
            TouchObject touch = TouchObject.getAllForContact(circle.get(i), TouchObject.TouchTypes.TIME, true).get(0);
            touch.expirationTime = DateTime.now().plusDays(daysLeft[i]);
            touch.save();
            Contact.load(circle.get(i)).calculateUrgency();
        }
        assertEquals(Arrays.asList(circle.get(1), circle.get(0)), Contact.fetchUrgent());
    }

    private void openUrgent() {
        home = startHome().get();
        ViewPager pager = home.findViewById(R.id.tabsPager);
        assertEquals(0, pager.getCurrentItem());
        list = ((PagerFragmentAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.urgentContactList);
    }

    private View card(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
