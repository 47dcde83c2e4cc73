/*
 * Stand-in for Google Play services' analytics Tracker: no analytics service exists here, so each
 * hit is written to the Android log with the current screen name.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "screen=" + screenName + " hit=" + hit);
    }
}
