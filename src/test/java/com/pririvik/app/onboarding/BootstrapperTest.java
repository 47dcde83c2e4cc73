package com.pririvik.app.onboarding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.model.dto.CountryDto;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.server.ServerUsers;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.picker.TinderPicker;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.LocaleUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The launcher: the splash, the age and permission questions and the country on first run, the
 * new user's registration; and a returning user's sync.
 */
public class BootstrapperTest extends OnboardingTestCase {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS};

    @Test
    public void firstRunRegistersTheUserAndOpensThePicker() throws Exception {
        long bo = FakeProviders.addContact("Bo Tran", "+44 7400 111222");
        Bootstrapper splash = Robolectric.buildActivity(Bootstrapper.class).setup().get();
        AlertDialog age = afterSplash();
        ((CheckBox) age.findViewById(R.id.checkbox)).setChecked(true);
        age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        grant(PERMISSIONS);
        splash.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, new int[3]);
        chooseCountry("GB");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the address book registered", () -> Contact.fetchByAddressBookId(bo) != null
                && Contact.fetchByAddressBookId(bo).getId() != null);
        JsonObject onServer = RegisteredUser.onServer(this);
        assertEquals(AppSettings.getSuperUserId().longValue(), onServer.get("id").getAsLong());
        assertEquals("GB", onServer.get("region").getAsString());
        assertEquals("Bo Tran", Contact.fetchByAddressBookId(bo).name);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(started(MainTabsActivity.class));
        Robolectric.buildActivity(MainTabsActivity.class, new Intent(app, MainTabsActivity.class)).create();
        assertTrue(started(TinderPicker.class));
    }

    @Test
    public void decliningTheAgeQuestionLeavesTheApp() throws Exception {
        Bootstrapper splash = Robolectric.buildActivity(Bootstrapper.class).setup().get();
        afterSplash().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(splash.isFinishing());
        assertFalse(AppSettings.isAgeConfirmation());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(AppSettings.getSuperUserId());
    }

    @Test
    public void returningUserSyncsAndGoesStraightOn() throws Exception {
        UserProfile user = RegisteredUser.register(this, true);
        grant(PERMISSIONS);
        // A contact kept on the server from an earlier session, fetched then as the app does.
        long cy = ServerUsers.call(server, "POST", "/fetchFriends2", user.apiKey,
                "{\"contacts\":[{\"name\":\"Cy Moss\",\"phone_numbers\":\"+447400333444\"}]}")
                .getAsJsonArray("contacts").get(0).getAsJsonObject().getAsJsonObject("contact").get("id").getAsLong();
        PririvikApplication.apiSingleThread().fetchFriendProfiles(app, new SimpleCallback<>());
        waitFor("the contact fetched", () -> Contact.fetchById(cy) != null);
        // The fetch's answer goes on to register the contacts it found invalid, and those calls
        // read the profile back into the object changed here
        waitForBackgroundWork();
        // Since then: a status changed on the phone only, and an email to Cy that the server saw.
        user.status = "Back again";
        user.save();
        server.contacted(cy, "email");
        // The main screen has been seen before, so the splash is the short one.
        AppSettings.setFirstRun(false);

        Robolectric.buildActivity(Bootstrapper.class).setup();
        waitFor("the status synced", () -> RegisteredUser.onServer(this).has("status"));
        assertEquals("Back again", RegisteredUser.onServer(this).get("status").getAsString());
        waitFor("the email replenished", () -> Contact.fetchById(cy).lastContactMethod == ContactMethod.EMAIL);
        assertEquals(ContactMethod.EMAIL, Contact.fetchById(cy).lastContactMethod);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(started(MainTabsActivity.class));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog afterSplash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void chooseCountry(String code) throws Exception {
        Dialog countries = ShadowDialog.getLatestDialog();
        List<CountryDto> shown = LocaleUtils.getCountries(true);
        int position = 0;
        while (!shown.get(position).code.equals(code)) {
            position++;
        }
        RecyclerView list = (RecyclerView) countries.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        final int row = position;
        waitFor("the country's row", () -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }
}
