/*
 * Looks up places through the Google Geocoding and Places web APIs. It builds request URLs
 * carrying the server key from string resources, fetches JSON through DataLoader either with a
 * callback or synchronously, and converts each result object into a Location in toLocation.
 * Single-place lookups hand over one Location, nearby search hands over a list, and a missing or
 * empty response gives null.
 */
package com.pririvik.app.googleapis;

import android.support.annotation.Nullable;
import android.util.Log;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.util.DataLoader;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceFinder {

    /**
     * Base for the "details/json" and "nearbysearch/json" endpoints. Each caller appends its own
     * query string and key.
     */
    private static final String BASE_PLACES_URL = "https://maps.googleapis.com/maps/api/place/";

    /**
     * Built once at class initialization, so the application context must be available by the
     * first use of this class. The query already starts with "?key=", so callers append further
     * parameters with "&".
     */
    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json" +
            "?key=" + PririvikApplication.getContext().getString(R.string.google_api_server_key);

    /**
     * Pipe-separated list sent as the types parameter when citiesOnly is false.
     */
    private static final String PLACE_TYPES = "accounting|airport|amusement_park|aquarium|art_gallery|atm|" +
            "bakery|bank|bar|beauty_salon|bicycle_store|book_store|bowling_alley|bus_station|" +
            "cafe|campground|car_dealer|car_rental|car_repair|car_wash|casino|cemetery|church|" +
            "city_hall|clothing_store|convenience_store|courthouse|dentist|department_store|doctor|" +
            "electrician|electronics_store|embassy|establishment|finance|fire_station|florist|" +
            "food|funeral_home|furniture_store|gas_station|general_contractor|grocery_or_supermarket|" +
            "gym|hair_care|hardware_store|health|hindu_temple|home_goods_store|hospital|" +
            "insurance_agency|jewelry_store|laundry|lawyer|library|liquor_store|" +
            "local_government_office|locksmith|lodging|meal_delivery|meal_takeaway|" +
            "mosque|movie_rental|movie_theater|moving_company|museum|night_club|" +
            "painter|park|parking|pet_store|pharmacy|physiotherapist|" +
            "place_of_worship|plumber|police|post_office|real_estate_agency|" +
            "restaurant|roofing_contractor|rv_park|school|shoe_store|" +
            "shopping_mall|spa|stadium|storage|store|subway_station" +
            "|synagogue|taxi_stand|train_station|travel_agency|university|" +
            "veterinary_care|zoo";

    /**
     * Reverse-geocodes the coordinates. Because onlyFirst is true, the callback receives the first
     * result as a single Location, or null.
     */
    public static void findPlace(double latitude, double longitude, final Callback<Location> callback) {
        String url = GEOCODE_URL + "&latlng=" + latitude + "," + longitude;
        findPlaces(url, true, callback);
    }

    /**
     * Synchronous counterpart with the same parsing as the callback path with onlyFirst true.
     * Returns null when the response is null or has neither a "result" object nor a non-empty
     * "results" array.
     */
    @Nullable
    public static Location findPlace(double latitude, double longitude) {
        String url = GEOCODE_URL + "&latlng=" + latitude + "," + longitude;
        JSONObject jsonObject = DataLoader.getJsonObject(url);
        if (jsonObject != null) {
            // Details responses carry one "result" object and geocode responses a "results" array.
            // Checking "result" first lets one branch handle both.
            if (jsonObject.has("result")) {
                return toLocation(jsonObject.optJSONObject("result"));
            } else {
                JSONArray results = jsonObject.optJSONArray("results");
                if (results != null && results.length() > 0) {
                    return toLocation(results.optJSONObject(0));
                }
            }
        }

        return null;
    }

    /**
     * The details response holds a single "result", so the callback receives one Location or null.
     */
    public static void findPlaceDetail(String googleMapPlaceId, Callback<Location> callback) {
        String url = BASE_PLACES_URL + "details/json" +
                "?placeid=" + googleMapPlaceId +
                "&key=" + PririvikApplication.getContext().getString(R.string.google_api_server_key);
        findPlaces(url, true, callback);
    }

    /**
     * The radius is in meters. onlyFirst is false, so the callback receives a List<Location> built
     * from every result.
     */
    public static void findNearbyPlaces(double latitude, double longitude, boolean citiesOnly, final Callback<List<Location>> callback) {
        String url = BASE_PLACES_URL + "nearbysearch/json" +
                "?location=" + latitude + "," + longitude +
                "&radius=5000" +
                "&rankBy=distance" +
                "&key=" + PririvikApplication.getContext().getString(R.string.google_api_server_key) +
                "&types=" + (citiesOnly ? "locality" : PLACE_TYPES);
        findPlaces(url, false, callback);
    }

    /**
     * callback is a raw Callback: it receives a Location when the response has "result" or
     * onlyFirst is true, a List<Location> otherwise, and null on no data. Each caller's Callback
     * type must match the value passed.
     */
    private static void findPlaces(String url, final boolean onlyFirst, final Callback callback) {
        // The API key is masked so it does not end up in the log
        Log.d("Call Log", url.replaceAll("key=[^&]*", "key=***"));

        DataLoader.getJsonObject(url, new Callback<JSONObject>() {

            @Override
            public void call(JSONObject jsonObject) {
                if (jsonObject != null) {
                    if (jsonObject.has("result")) {
                        callback.call(toLocation(jsonObject.optJSONObject("result")));
                    } else {
                        JSONArray results = jsonObject.optJSONArray("results");
                        if (results != null && results.length() > 0) {
                            if (onlyFirst) {
                                callback.call(toLocation(results.optJSONObject(0)));
                            } else {
                                // Entries that toLocation turns into null, such as non-object
                                // array items, are skipped, so the list can be shorter than
                                // results.
                                List<Location> locations = new ArrayList<>();
                                for (int i = 0; i < results.length(); i++) {
                                    Location location = toLocation(results.optJSONObject(i));
                                    if (location != null) {
                                        locations.add(location);
                                    }
                                }
                                callback.call(locations);
                            }
                        } else {
                            // A missing or empty results array gives null, not an empty list.
                            callback.call(null);
                        }
                    }

                } else {
                    callback.call(null);
                }
            }
        });
    }

    /**
     * Null input gives null. Missing string keys become empty strings through optString, and a
     * missing rating becomes 0.0.
     */
    private static Location toLocation(JSONObject result) {
        if (result == null) {
            return null;
        }

        Location location = new Location();
        // cid comes from the current time in milliseconds, not from the response.
        location.cid = DateTime.now().getMillis();
        location.placeId = result.optString("place_id");
        location.phoneNumber = result.optString("formatted_phone_number");
        location.placeAddress = result.optString("formatted_address");
        location.placeIcon = result.optString("icon");
        location.placeName = result.optString("name");
        location.placeReferenceKey = result.optString("reference");
        location.placeUrl = result.optString("url");
        location.reviewSummary = result.optDouble("rating", 0.0);
        location.lastLocationTime = DateTime.now();

        // When present, vicinity replaces formatted_address as placeAddress.
        if (result.has("vicinity")) {
            location.placeAddress = result.optString("vicinity");
        }

        JSONObject geometry = result.optJSONObject("geometry");
        if (geometry != null) {
            JSONObject latlang = geometry.optJSONObject("location");
            if (latlang != null) {
                // optDouble without a default yields NaN when lat or lng is missing. Without a
                // geometry object, latitude and longitude keep their defaults from Location.
                location.latitude = latlang.optDouble("lat");
                location.longitude = latlang.optDouble("lng");
            }
        }

        JSONArray addressComponents = result.optJSONArray("address_components");
        if (addressComponents != null) {
            // Walks the components from last to first, so when several components match the same
            // field, the earliest one in the array is written last and wins. For example, with
            // locality at index 1 and administrative_area_level_1 at index 3, city ends up as the
            // locality's long_name.
            for (int i = addressComponents.length() - 1; i >= 0; i--) {
                JSONObject component = addressComponents.optJSONObject(i);
                if (component != null) {
                    JSONArray componentTypeArray = component.optJSONArray("types");
                    if (componentTypeArray != null) {
                        for (int j = 0; j < componentTypeArray.length(); j++) {
                            String type = componentTypeArray.optString(j);
                            if ("locality".equals(type) || "administrative_area_level_1".equals(type) || "administrative_area_level_2".equals(type)) {
                                location.city = component.optString("long_name");
                            } else if ("country".equals(type)) {
                                location.countryName = component.optString("long_name");
                                location.countryCode = component.optString("short_name");
                            } else if ("route".equals(type)) {
                                location.street = component.optString("long_name");
                            }
                        }
                    }
                }
            }
        }

        return location;
    }
}
