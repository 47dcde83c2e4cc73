/*
 * Static methods that pass log messages and the user identifier unchanged to the Crashlytics
 * Android SDK class of the same name.
 */
package com.pririvik.app.fabric;

public class Crashlytics {

    public static void log(String msg) {
        com.crashlytics.android.Crashlytics.log(msg);
    }

    public static void setUserIdentifier(String userIdentifier) {
        com.crashlytics.android.Crashlytics.setUserIdentifier(userIdentifier);
    }

    public static void log(int priority, String tag, String msg) {
        com.crashlytics.android.Crashlytics.log(priority, tag, msg);
    }
}
