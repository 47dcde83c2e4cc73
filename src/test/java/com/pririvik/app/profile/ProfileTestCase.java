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
import com.google.gson.JsonParser;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.FakeProviders;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.places.PlacePicker;
import com.pririvik.app.util.AppSettings;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers the user through the app's own registration call, opens profiles as the app does, and
 * reads the account back from the stand-in server.
 */
public abstract class ProfileTestCase extends AppTestCase {

    @Before
    public void logToStdout() {
        ShadowLog.stream = System.out;
    }

    protected UserProfile register() throws Exception {
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<>());
        waitFor("registration", () -> UserProfile.getSuperProfile() != null);
        return UserProfile.getSuperProfile();
    }

    /**
     * The user verifies their number with the texted PIN, through the app's calls.
     */
    protected void verifyPhone(String phone) throws Exception {
        UserProfile me = UserProfile.getSuperProfile();
        me.phoneId = phone;
        me.email = "me@mail.example";
        me.save();
        PririvikApplication.api().registerUser(app, me, new SimpleCallback<>());
        waitFor("the PIN text", () -> server.lastSms(phone) != null);
        PririvikApplication.api().loginUser(app, Integer.parseInt(server.lastSms(phone).replaceAll("\\D", "")), new SimpleCallback<>());
        waitFor("the verified state", () -> !UserProfile.getSuperProfile().isAnonymous());
    }

    /**
     * Another phone's user joins with this number and verifies it with the texted PIN; their api
     * key.
     */
    protected String friendJoins(String phone) throws Exception {
        String key = http("/registerUser", null, "{\"device_id\":\"" + phone + "\",\"region\":\"US\"}")
                .getAsJsonObject("user_profile").get("api_key").getAsString();
        http("/user", key, "{\"phone_no\":\"" + phone + "\"}");
        http("/user/login", key, "pin=" + server.lastSms(phone).replaceAll("\\D", ""));
        return key;
    }

    /**
     * A phone contact, read into the app by its contact processing and registered with the
     * server once the intro is over; the app's contact.
     */
    protected Contact addContact(String name, String phone) throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        AppSettings.setRegion("US");
        AppSettings.setIntroStage("finished");
        long addressBookId = FakeProviders.addContact(name, phone);
        AtomicBoolean processed = new AtomicBoolean();
        ContactProcessor.instance().processUpdates(false, done -> processed.set(true));
        waitFor("the contact registered", () -> processed.get() && Contact.fetchByAddressBookId(addressBookId) != null
                && Contact.fetchByAddressBookId(addressBookId).id != null);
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
        return http("/user/me", UserProfile.getSuperProfile().apiKey, body == null ? "{}" : body);
    }

    /**
     * A POST of JSON, or of a form when the body is not JSON.
     */
    protected JsonObject http(String path, String apiKey, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (apiKey != null) {
            connection.setRequestProperty("Authorization", apiKey);
        }
        connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JsonParser().parse(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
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
     * Taps the row showing the text in the latest dialog, as a finger on its nearest clickable view.
     */
    protected void tapInDialog(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    protected void tap(View root, String text) {
        layout(root);
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the place picker the app started: the phone's location fix is at the point, and the
     * user accepts it.
     */
    protected void pickPlace(Activity activity, double latitude, double longitude) {
        grant(android.Manifest.permission.ACCESS_FINE_LOCATION);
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

    protected static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
