/*
 * Finds a timezone id for coordinates through the Google Time Zone API, or for an address string.
 * For an address it first checks the AddressTimezone store, then geocodes with Android's Geocoder,
 * then calls the API, and it saves each newly found id. A Joda DateTimeZone turns an id into the
 * current offset in minutes.
 */
package com.pririvik.app.googleapis;

import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.offline.AddressTimezone;
import com.pririvik.app.util.DataLoader;
import com.pririvik.app.util.Utils;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class TimezoneFinder {

    private static final String TIMEZONE_API_URL = "https://maps.googleapis.com/maps/api/timezone/json" +
            "?key=" + PririvikApplication.getContext().getString(R.string.google_api_server_key);

    /**
     * Returns timeZoneId only when status is "OK". If either coordinate is exactly 0, no request
     * is made and the result is null, for example for any point on the equator.
     */
    @Nullable
    public static String findTimezone(double latitude, double longitude) {
        String timezone = null;
        if (latitude != 0 && longitude != 0) {
            // Seconds since the epoch, as the API's timestamp parameter expects.
            long timestamp = DateTime.now(DateTimeZone.UTC).getMillis() / 1000;
            String url = TIMEZONE_API_URL + "&location=" + latitude + "," + longitude + "&timestamp=" + timestamp;
            JSONObject response = DataLoader.getJsonObject(url);
            if (response != null && "OK".equalsIgnoreCase(response.optString("status")) && response.has("timeZoneId")) {
                timezone = response.optString("timeZoneId");
            }
        }
        return timezone;
    }

    /**
     * getOffset gives milliseconds for the current instant, including daylight saving, and integer
     * division turns them into minutes. For example, +05:30 is 19800000 ms, which gives 330, and
     * -05:00 gives -300. DateTimeZone.forID throws for an unrecognised id, and nothing here
     * catches it.
     */
    @Nullable
    private static Integer findTimezoneOffsetInMinutes(String timezoneString) {
        Integer offsetInMinutes = null;
        if (!Utils.isEmpty(timezoneString)) {
            DateTimeZone dateTimeZone = DateTimeZone.forID(timezoneString);
            offsetInMinutes = dateTimeZone.getOffset(DateTime.now().getMillis()) / (1000 * 60);
        }

        return offsetInMinutes;
    }

    /**
     * Returns null without geocoding when no network is available. Only the first match is used,
     * and both exception branches also leave the result null.
     */
    @Nullable
    private static LatLng getLatLngFromAddress(String inputtedAddress) {
        LatLng latLng = null;
        if (Utils.isNetworkAvailable(PririvikApplication.getContext())) {
            try {
                Geocoder coder = new Geocoder(PririvikApplication.getContext());
                List<Address> addressList = coder.getFromLocationName(inputtedAddress, 1);
                if (Utils.isNotEmpty(addressList)) {
                    latLng = new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        return latLng;
    }

    /**
     * Returns null when no timezone id is found by address.
     */
    @Nullable
    public static Integer findTimezoneOffsetInMinutesByAddress(String street) {
        String timezoneString = findTimezone(street);
        return Utils.isEmpty(timezoneString) ? null : findTimezoneOffsetInMinutes(timezoneString);
    }

    /**
     * An empty street returns null without any lookup. Only non-empty ids are saved, so a failed
     * lookup is tried again on the next call.
     */
    @Nullable
    public static String findTimezone(String street) {
        String timezoneString = null;
        if (!Utils.isEmpty(street)) {
            timezoneString = AddressTimezone.fetchByAddress(street);
            // The cache missed, so the slower geocoder and API path runs.
            if (!Utils.isNotEmpty(timezoneString)) {
                LatLng latLng = getLatLngFromAddress(street);
                if (latLng != null) {
                    timezoneString = findTimezone(latLng.latitude, latLng.longitude);
                    if (Utils.isNotEmpty(timezoneString)) {
                        new AddressTimezone(street, timezoneString).save();
                    }
                }
            }
        }

        return timezoneString;
    }
}
