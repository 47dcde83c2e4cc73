/*
 * Parses a JSON string into its first top-level value, with typed wrappers that return null when
 * the value is not the wanted kind. It also maps a JSONObject's country, city and coordinates onto
 * a Location.
 */
package com.pririvik.app.util;

import com.pririvik.app.model.online.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtil {

    public static JSONArray convertToJsonArray(String jsonString) {
        Object json = convertToJson(jsonString);

        // instanceof is already false for null, so the first check changes nothing.
        return json != null && json instanceof JSONArray ? (JSONArray) json : null;
    }

    public static JSONObject convertToJsonObject(String jsonString) {
        Object json = convertToJson(jsonString);

        return json != null && json instanceof JSONObject ? (JSONObject) json : null;
    }

    public static Object convertToJson(String jsonString) {
        Object json = null;

        if (!Utils.isEmpty(jsonString)) {
            try {
                // nextValue reads only the first value, which can be a JSONObject, a JSONArray, a
                // String, a number, a Boolean or JSONObject.NULL; "[1,2]" gives a JSONArray, and
                // "42" gives an Integer.
                json = new JSONTokener(jsonString).nextValue();
            } catch (JSONException e) {
                // Malformed input prints a stack trace and leaves json null.
                e.printStackTrace();
            }
        }

        return json;
    }

    public static Location converToLocation(JSONObject jsonObject) {
        Location location = null;

        if (jsonObject != null) {
            location = new Location();

            // A missing key gives "" for the strings and NaN for latitude and longitude.
            location.countryName = jsonObject.optString("country");
            location.city = jsonObject.optString("city");
            location.latitude = jsonObject.optDouble("latitude");
            location.longitude = jsonObject.optDouble("longitude");
        }

        return location;
    }

}
