/*
 * Stand-in for Twitter Kit's Twitter entry point: no Twitter sign-in exists here, so there is
 * never a session to keep or end.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;

public class Twitter {
    private static final SessionManager sessionManager = new SessionManager();

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static void logOut() {
    }
}
