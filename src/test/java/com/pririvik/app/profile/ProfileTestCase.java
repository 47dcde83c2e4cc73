package com.pririvik.app.profile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.core.modules.TimezoneProcessor;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.server.ServerUsers;
import com.pririvik.app.services.APIService;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.places.PlacePicker;
import com.pririvik.app.util.AppSettings;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens profiles as the app does, with contacts read in by the app's contact processing, and
 * reads the user's account back from the stand-in server.
 */
public abstract class ProfileTestCase extends AppTestCase {

    /**
     * Lets the app's background queues run dry, so none of their work lands in the next test.
     */
    @After
    public void settle() throws Exception {
        for (Object queue : new Object[]{ContactProcessor.instance(), TimezoneProcessor.instance(), APIService.singleThreadExecutor}) {
            Executor executor = queue instanceof Executor ? (Executor) queue : null;
            if (executor == null) {
                Field field = queue.getClass().getDeclaredField("executor");
                field.setAccessible(true);
                executor = (Executor) field.get(queue);
            }
            AtomicBoolean ran = new AtomicBoolean();
            executor.execute(() -> ran.set(true));
            waitFor("queued work", ran::get);
        }
    }

    /**
     * Another phone's user, verified with this number; their api key.
     */
    protected String friendJoins(String name, String phone) throws Exception {
        return ServerUsers.verified(server, name, phone, null).get("api_key").getAsString();
    }

    /**
     * A phone contact, read into the app by its contact processing and registered with the
     * server; the app's contact.
     */
    protected Contact addContact(String name, String phone) throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        AppSettings.setRegion("US");
        long addressBookId = FakeProviders.addContact(name, phone);
        AtomicBoolean processed = new AtomicBoolean();
        ContactProcessor.instance().processUpdates(false, processed::set);
        waitFor("the contact registered", () -> processed.get() && Contact.fetchByAddressBookId(addressBookId) != null
                && Contact.fetchByAddressBookId(addressBookId).id != null);
        // The processor's sync of the changed rows and the fetches after the registration answer
        // later, and save over the profile and contacts a test goes on to change
        waitForBackgroundWork();
        return Contact.fetchByAddressBookId(addressBookId);
    }

    protected ActivityController<UserProfileActivity> openProfile(long contactId) {
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(app, UserProfileActivity.class).putExtra("contactId", contactId)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The user's complete profile as the server holds it; a body given is applied first, as a
     * change made from another install.
     */
    protected JsonObject serverAccount(String body) throws Exception {
        return ServerUsers.call(server, "POST", "/user/me", UserProfile.getSuperProfile().apiKey, body == null ? "{}" : body);
    }

    /**
     * Answers the place picker the app started: the phone's location fix is at the point, and the
     * user accepts it.
     */
    protected void pickPlace(Activity activity, double latitude, double longitude) {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.placeListItemContainer).performClick();
        shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the row showing the text in the latest dialog.
     */
    protected void tapInDialog(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Taps the text as a finger would: on its nearest clickable view.
     */
    protected void tap(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
