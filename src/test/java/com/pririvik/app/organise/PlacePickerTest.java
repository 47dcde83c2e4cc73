package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.places.PlacePicker;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PlacePickerTest extends AppTestCase {

    @Test
    public void explore() throws Exception {
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<>());
        waitFor("registration", () -> UserProfile.getSuperProfile() != null);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.52);
        fix.setLongitude(-0.127);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TextView title = picker.findViewById(R.id.txtPlaceTitle);
        waitFor("fix shown", () -> { System.out.println("T title " + title.getText()); return title.getText().toString().equals(app.getString(R.string.select_this_location)); });
        waitFor("nearby", () -> picker.findViewById(R.id.nearbyList).getVisibility() == 0);
        AutoCompleteTextView search = picker.findViewById(R.id.autocomplete_places);
        search.setText("Brit");
        waitFor("suggestions", () -> search.getAdapter().getCount() > 0);
        System.out.println("T sugg " + search.getAdapter().getItem(0));
    }
}
