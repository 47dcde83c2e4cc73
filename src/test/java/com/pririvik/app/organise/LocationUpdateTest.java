package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.receivers.NetworkChangeReceiver;
import com.pririvik.app.services.LocationUpdateService;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.me.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Config(shadows = LocationUpdateTest.CityGeocoder.class)
public class LocationUpdateTest extends AppTestCase {

    @Test
    public void allowedLocationIsSavedWithCityAndZoneAndSynced() throws Exception {
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<>());
        waitFor("registration", () -> UserProfile.getSuperProfile() != null);
        long me = UserProfile.getSuperProfile().id;

        // The own profile offers the location prompt a second after it opens
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(LocationUpdateService.class.getName()));
        Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("current location", () -> Location.fetchLocationByTypeAndUser(me, LocationType.CURRENT) != null);
        Location current = Location.fetchLocationByTypeAndUser(me, LocationType.CURRENT);
        assertEquals("Berlin", current.city);
        assertEquals("Etc/GMT-1", current.timezone);

        // The next sync, on a network change, sends it
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("location on the server", () -> server.account(me).getAsJsonArray("locations").size() == 1);
        JsonObject sent = server.account(me).getAsJsonArray("locations").get(0).getAsJsonObject();
        assertEquals("Berlin", sent.get("city").getAsString());
        assertEquals("Etc/GMT-1", sent.get("timezone").getAsString());
        // The sync's answer is saved over the stored location, so it must land before the next fix
        waitForBackgroundWork();

        // A fix two hours newer, in another city, replaces it
        android.location.Location later = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        later.setLatitude(48.8566);
        later.setLongitude(2.3522);
        later.setTime(fix.getTime() + 2 * 3600_000L);
        later.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + Duration.ofHours(2).toNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(later);
        waitFor("the newer city", () -> "Paris".equals(Location.fetchLocationByTypeAndUser(me, LocationType.CURRENT).city));
    }

    /**
     * The phone's geocoder, which Robolectric leaves unanswered: it knows Berlin.
     */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lowerLat, double lowerLng,
                                                    double upperLat, double upperLng) {
            Address address = new Address(Locale.UK);
            address.setLatitude(52.52);
            address.setLongitude(13.405);
            return name.startsWith("Berlin") ? Collections.singletonList(address) : Collections.emptyList();
        }
    }
}
