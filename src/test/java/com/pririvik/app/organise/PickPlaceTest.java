package com.pririvik.app.organise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.enums.Filter;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.places.PlacePicker;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PickPlaceTest extends OrganiseTestCase {

    @Test
    public void tapOnTheMapGivesTheProfileItsCity() throws Exception {
        registerWithContacts();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.residence_container).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();

        PlacePicker picker = openAt(pick, 52.52, 13.40);
        picker.getFragmentManager().findFragmentById(R.id.mapFragment).getView().performClick();
        assertEquals(app.getString(R.string.select_this_location), title(picker));
        picker.findViewById(R.id.placeListItemContainer).performClick();
        shadowOf(profile).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);

        waitFor("home saved", () -> Location.fetchLocationByTypeAndUser(me, LocationType.HOME) != null);
        Location home = Location.fetchLocationByTypeAndUser(me, LocationType.HOME);
        assertEquals("Berlin", home.city);
        assertEquals("Germany", home.countryName);
        assertEquals("Berlin, Germany", ((TextView) profile.findViewById(R.id.residence)).getText().toString());
    }

    @Test
    public void nearbyCityBecomesTheCityFilter() throws Exception {
        registerWithContacts();
        MainTabsActivity main = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.tabsPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView filters = main.findViewById(R.id.filters_container);
        filters.getChildAt(Filter.IN_CITY.ordinal()).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();

        PlacePicker picker = openAt(pick, 52.51, 13.38);
        RecyclerView nearby = picker.findViewById(R.id.nearbyList);
        waitFor("nearby cities", () -> nearby.getChildCount() == 1);
        nearby.getChildAt(0).performClick();
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);

        Location city = (Location) Filter.IN_CITY.getInput();
        assertEquals("Berlin", city.city);
        assertEquals("Germany", city.countryName);
    }

    /**
     * The picker as started, with the phone's location at the given point.
     */
    private PlacePicker openAt(ShadowActivity.IntentForResult pick, double latitude, double longitude) throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("place shown", () -> picker.findViewById(R.id.nearbyProgressbar).getVisibility() == View.GONE);
        return picker;
    }

    private static String title(PlacePicker picker) {
        return ((TextView) picker.findViewById(R.id.txtPlaceTitle)).getText().toString();
    }
}
