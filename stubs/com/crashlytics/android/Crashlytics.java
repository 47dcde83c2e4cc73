/*
 * Stand-in for Crashlytics: no crash reporting service exists here, so everything goes to the
 * Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.d(TAG, "user " + userIdentifier);
    }
}
